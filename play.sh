#!/usr/bin/env bash
# Builds the MIDlet jar when it is missing or older than its sources, then runs the game in
# MicroEmulator as a window on $DISPLAY, with a 240x320 screen.
# Extra arguments are passed to the emulator (before the MIDlet class name).
# Record stores (settings, saved game, high scores) are kept by the emulator in
# ~/.microemulator/suite-null/ and survive between starts.
set -euo pipefail
cd "$(dirname "$0")"

JAR=target/game.jar
JAD=target/game.jad
CPFILE=target/emulator.classpath

if [ ! -f "$JAR" ] || [ ! -f "$JAD" ] \
	|| [ -n "$(find pom.xml src stubs tools -newer "$JAR" -print -quit 2>/dev/null)" ]; then
	echo "Building $JAR ..."
	mvn -q -B -Dstyle.color=never -DskipTests package
fi

# The emulator's own jars (microemu-javase-swing and what it needs), resolved by Maven.
if [ ! -s "$CPFILE" ] || [ pom.xml -nt "$CPFILE" ]; then
	mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$CPFILE"
fi

if [ -z "${DISPLAY:-}" ]; then
	echo "DISPLAY is not set: the emulator needs an X display (e.g. Xvfb :99 & DISPLAY=:99 $0)." >&2
	exit 1
fi

# --appclasspath + class name starts the MIDlet at once (given a jar, the emulator shows its
# launcher first); --propertiesjad supplies the MIDlet attributes (GMGUrl, MIDlet-Version).
exec java -cp "$(cat "$CPFILE")" org.microemu.app.Main \
	--resizableDevice 240 320 \
	--appclasspath "$JAR" \
	--propertiesjad "$JAD" \
	"$@" \
	GameApp

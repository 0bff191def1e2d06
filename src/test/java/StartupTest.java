/*
 * Drives the game through GameDriver in two cases. The first is a first start walked from the
 * language and sound menus to the main menu, checking the music track and each menu label against
 * the game's text. The second starts from resources that lack file "3" in a child JVM, made
 * through SaveTest.runInNewJvm so the game's static state is fresh, and checks the error screen
 * and how the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

/** A first start with no save: splashes, language, sound, main menu; a loading step that fails. */
public class StartupTest
{
	@Test
	public void languageAndSoundLeadToTheMainMenu() throws Exception
	{
		GameDriver.start();
		GameDriver.waitFor("the second splash after the loading steps", () -> GameEngine.state == 7);
		assertEquals(Boolean.TRUE, GameDriver.get(null, "assetsLoaded"));
		GameDriver.waitForMenu(24);
		GameDriver.press(56);
		GameDriver.press(53);
		GameDriver.waitForMenu(17);
		assertEquals("second language chosen", 1, GameDriver.get(null, "language"));
		GameDriver.select(38);
		GameDriver.waitForMenu(9);
		assertEquals(Boolean.TRUE, GameDriver.get(null, "soundOn"));
		Field track = MidiPlayer.class.getDeclaredField("currentTrack");
		track.setAccessible(true);
		assertEquals("the main menu's sound", 26, track.get(GameDriver.get(null, "midiPlayer")));

		// Walks the items with key 8 (the menu wraps) and checks each label against the text block.
		MessageBox menu = GameEngine.instance.getCurrentMenu();
		int first = menu.selectedAction();
		int shown = 0;
		// The loop ends when the wrap brings back the first selection, so shown counts each item
		// once.
		do
		{
			int cmd = menu.selectedAction();
			// Command 120 reads text 400 and any other command reads 460 plus it; command 9, for
			// example, reads text 469.
			String label = GameEngine.getText(cmd == 120 ? 400 : 460 + cmd);
			assertTrue(label.length() > 0);
			assertEquals(label, menu.labels[menu.itemIndexFor(shown++)]);
			GameDriver.press(56);
		}
		while (menu.selectedAction() != first);
		assertTrue("items shown: " + shown, shown >= 6);
	}

	@Test
	public void fontThatFailsToLoadShowsItsErrorAndKey0EndsTheMidlet() throws Exception
	{
		// home empties the directory first, because Files.copy without a replace option fails on a
		// file left by an earlier run.
		File res = SaveTest.home("target/resources-without-ui-font");
		for (File f : new File("target/generated-resources").listFiles())
		{
			if (!f.getName().equals("3"))
			{
				Files.copy(f.toPath(), new File(res, f.getName()).toPath());
			}
		}
		// A non-null res makes runInNewJvm swap this JVM's --patch-module option for one naming
		// the copy.
		SaveTest.runInNewJvm(NoUiFont.class, "target", res.getPath());
	}

	public static class NoUiFont
	{
		@Test
		public void errorScreen() throws Exception
		{
			GameDriver.start();
			GameDriver.waitForState(10);
			assertEquals("UI font init failure", GameDriver.get(null, "errorMessage"));
			GameDriver.press(53);
			// Key 53 leaves the game in error state 10.
			assertEquals(10, GameEngine.state);
			GameDriver.press(48);
			GameDriver.waitFor("the MIDlet to end", () -> GameDriver.get(GameEngine.instance, "destroyed") == Boolean.TRUE);
		}
	}
}

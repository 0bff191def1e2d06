import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Saves in record stores kept as files (emulator option --rms file, under user.home). The game
 * keeps static state, so a start that reads a save written by an earlier run gets a JVM of its
 * own: the nested classes run in child JVMs. a_ and b_ run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	private static final String SUITE = ".microemulator/suite-null/";

	@Test
	public void a_corruptSaveIsResetToTheDefaults() throws Exception
	{
		File home = home("target/save-home");
		System.setProperty("user.home", home.getPath());
		// Holding the lock keeps the loading steps, and so the save's reading, waiting.
		synchronized (GameEngine.lock)
		{
			start();
			RecordStore rs = RecordStore.openRecordStore("cm2~0", true);
			byte[] garbage = "not a save".getBytes();
			rs.addRecord(garbage, 0, garbage.length);
			rs.closeRecordStore();
		}
		GameDriver.waitForMenu(24);
		for (int i = 0; i < 10; i++)
		{
			assertEquals("-", ((String[])GameDriver.get(null, "highScoreNames"))[i]);
			assertEquals(0, ((int[])GameDriver.get(null, "highScores"))[i]);
		}
		assertNull("the corrupt store is deleted", RecordStore.listRecordStores());
	}

	@Test(timeout = 60000)
	public void b_roundSavedAfterADayComesBackWithContinueAfterARestart() throws Exception
	{
		GameDriver.press(53);
		GameDriver.waitForMenu(17);
		GameDriver.select(39);
		GameDriver.waitForMenu(9);
		GameState.levelUnlocked[1] = true;
		GameState.levelUnlocked[2] = true;
		GameDriver.select(4);
		GameDriver.waitForMenu(23);
		GameDriver.select(55);
		GameDriver.waitForGameState(7);
		key(53, 200);
		GameDriver.waitForGameState(2);
		key(-7, 200);
		GameDriver.waitForMenu(35);
		GameDriver.select(9);
		GameDriver.waitForGameState(11);
		key(53, 600);
		GameDriver.waitFor("the day", () -> GameState.currentState == 0 && GameEngine.state == -5);
		synchronized (GameEngine.lock)
		{
			GameState.runnerLevel = 2;
			GameState.scoreA = GameState.levelStats[4];
			GameState.timeLeft = 25;
		}
		GameDriver.waitForGameState(9);
		key(53, 600);
		GameDriver.waitForGameState(7);
		int money = GameState.money;

		// Quit to the main menu through the shop, then Exit.
		key(53, 200);
		GameDriver.waitForGameState(2);
		key(-7, 200);
		GameDriver.waitForMenu(35);
		GameDriver.select(43);
		GameDriver.waitForMenu(9);
		GameDriver.select(8);
		GameDriver.waitFor("the MIDlet to end", () -> GameDriver.get(GameEngine.instance, "destroyed") == Boolean.TRUE);
		runInNewJvm(Restarted.class, "target/save-home", null, "-Dmoney=" + money);
	}

	/** Second start on the stores b_ left. */
	public static class Restarted
	{
		@Test
		public void continueBringsTheRoundBackAtTheZoneMap() throws Exception
		{
			start();
			GameDriver.waitForMenu(17);
			assertEquals("the saved sound setting", 39, GameEngine.instance.getCurrentMenu().selectedAction());
			GameDriver.select(39);
			GameDriver.waitForMenu(9);
			GameDriver.select(98);
			GameDriver.waitForGameState(7);
			assertEquals(Integer.getInteger("money").intValue(), GameState.money);
			assertEquals(2, GameState.runnerLevel);
			assertEquals(2, GameState.levelIndex);
			assertEquals("the next day", 1, GameState.stage);
		}
	}

	@Test
	public void c_saveThatCannotBeWrittenShowsMessage277AndStopsSaving() throws Exception
	{
		File home = home("target/save-home-unwritable");
		// A directory where the first store's file belongs: every write of it fails.
		assertTrue(new File(home, SUITE + "cm2~0.rs/x").mkdirs());
		runInNewJvm(Unwritable.class, home.getPath(), null);
	}

	public static class Unwritable
	{
		@Test
		public void messageUntilSelectThenNoMoreSaves() throws Exception
		{
			start();
			GameDriver.waitForMenu(24);
			GameDriver.press(53);
			GameDriver.waitForMenu(17);
			MessageBox menu = GameEngine.instance.getCurrentMenu();
			assertEquals("the language save failed", Boolean.TRUE,
					GameDriver.get(GameEngine.instance, "saveErrorShown"));
			int selected = menu.selectedAction();
			GameDriver.press(56);
			assertEquals("keys are held by the message", selected, menu.selectedAction());
			GameDriver.press(53);
			assertEquals(Boolean.FALSE, GameDriver.get(GameEngine.instance, "saveErrorShown"));
			assertEquals(selected, menu.selectedAction());

			File store = new File(System.getProperty("user.home"), SUITE + "cm2~0.rs");
			assertTrue(new File(store, "x").delete() && store.delete());
			GameDriver.select(39);
			GameDriver.waitForMenu(9);
			GameDriver.select(8);
			GameDriver.waitFor("the MIDlet to end", () -> GameDriver.get(GameEngine.instance, "destroyed") == Boolean.TRUE);
			assertFalse("no save tried on exit", store.exists());
		}
	}

	/**
	 * Starts the game as GameDriver.start does, with record stores in files. It reads the game's
	 * own Display: Display.getDisplay from this thread while the game thread makes its own could
	 * leave two.
	 */
	private static void start() throws Exception
	{
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
				"--propertiesjad", "target/game.jad", "--rms", "file", "GameApp"});
		GameDriver.waitFor("the canvas", () -> GameEngine.instance != null
				&& GameDriver.get(GameEngine.instance, "display") != null
				&& ((Display)GameDriver.get(GameEngine.instance, "display")).getCurrent() instanceof GameCanvas);
		GameDriver.canvas = (GameCanvas)GameDriver.get(GameEngine.instance, "canvas");
	}

	/** Presses a key in play once the game state is older than ms. */
	private static void key(int code, int ms) throws Exception
	{
		GameDriver.waitFor("the key guard", () ->
		{
			synchronized (GameEngine.lock)
			{
				return GameEngine.state == -5 && GameState.stateTime > ms;
			}
		});
		GameDriver.press(code);
	}

	/** An empty directory. */
	static File home(String path) throws Exception
	{
		File home = new File(path).getAbsoluteFile();
		new ProcessBuilder("rm", "-rf", home.getPath()).start().waitFor();
		home.mkdirs();
		return home;
	}

	/**
	 * Runs the tests of c in a new JVM with this JVM's class path and options, the given home and,
	 * unless null, another directory of game resources.
	 */
	static void runInNewJvm(Class<?> c, String home, String resources, String... options) throws Exception
	{
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			cmd.add(resources != null && a.startsWith("--patch-module") ? "--patch-module=java.base=" + resources : a);
		}
		cmd.add("-Duser.home=" + new File(home).getAbsolutePath());
		cmd.addAll(java.util.Arrays.asList(options));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("org.junit.runner.JUnitCore");
		cmd.add(c.getName());
		File log = new File("target/" + c.getName() + ".log");
		int exit = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		int i = out.indexOf("There w");
		assertEquals(i < 0 ? out : out.substring(i), 0, exit);
	}
}

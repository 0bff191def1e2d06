import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * During play: the in-game menu (right soft key), the help key (*), the pause while the canvas is
 * hidden, and the canvas watchdog. Tests run in name order on one running game; play starts from
 * the main menu's "Challenge", whose first day runs as the tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.startToMainMenu();
	}

	@Test
	public void a_inGameMenuResumesTheSameMomentHelpReturnsAndQuitLeaves() throws Exception
	{
		play();
		key(-7);
		GameDriver.waitForMenu(27);
		int time = stateTime();
		Thread.sleep(600);
		assertEquals("play stands still under the menu", time, stateTime());
		GameDriver.select(9);
		GameDriver.waitForState(-5);
		assertEquals(0, GameState.currentState);
		assertTrue("resume goes on from where play stopped", stateTime() >= time);
		key(42);
		GameDriver.waitForMenu(1);
		assertTrue(GameEngine.helpFromPlay);
		GameDriver.press(-7);
		GameDriver.waitForState(-5);
		assertEquals("back from help goes straight to play", 0, GameState.currentState);
		assertFalse(GameEngine.helpFromPlay);
		key(-7);
		GameDriver.waitForMenu(27);
		GameDriver.select(43);
		GameDriver.waitForMenu(9);
	}

	@Test
	public void b_hiddenCanvasPausesPlayUntilFive() throws Exception
	{
		play();
		GameDriver.canvas.hideNotify();
		assertTrue(GameEngine.suspended);
		GameDriver.waitFor("the pause screen", () -> pixel(2, 2) == 0xFFDF63);
		int time = stateTime();
		Object frames = GameDriver.get(null, "frameCount");
		Thread.sleep(500);
		assertEquals("play stands still", time, stateTime());
		assertEquals("only the pause screen is drawn", frames, GameDriver.get(null, "frameCount"));
		assertEquals(0xFFDF63, pixel(2, 2));
		GameDriver.canvas.showNotify();
		GameDriver.press(56);
		GameDriver.press(-7);
		assertTrue("only 5 resumes", GameEngine.suspended);
		assertEquals(-5, GameEngine.state);
		// A watchdog repaint between 5 and the next full frame leaves paint free to show frames
		synchronized (GameEngine.lock)
		{
			GameDriver.canvas.keyPressed(53);
			GameEngine.instance.repaintNow();
			GameDriver.waitFor("paint to be free", () -> !rendering());
		}
		GameDriver.canvas.keyReleased(53);
		assertFalse(GameEngine.suspended);
		GameDriver.waitFor("play to go on", () -> stateTime() > time + 300);
		GameDriver.waitFor("a play frame", () -> pixel(2, 2) != 0xFFDF63);
	}

	@Test
	public void c_restartFromTheMenuStartsTheDayAgainWithoutTutorial() throws Exception
	{
		key(-7);
		GameDriver.waitForMenu(27);
		GameDriver.select(100);
		GameDriver.waitForGameState(11);
		assertEquals(-5, GameEngine.state);
		assertFalse(GameState.tutorialMode);
	}

	@Test
	public void d_watchdogDrawsAFrameWhenTheLoopStalls() throws Exception
	{
		synchronized (GameEngine.lock)
		{
			long stall = System.currentTimeMillis();
			Thread.sleep(2600);
			// The main loop draws at most one more frame before it waits for the lock.
			assertTrue(GameEngine.instance.lastActivityTime > stall + 500);
		}
	}

	/** "Challenge" from the main menu, then waits for play to take keys. */
	private static void play() throws Exception
	{
		GameDriver.select(2);
		GameDriver.waitForGameState(0);
		key(0);
	}

	/** Presses a key in play once the game takes keys (a new state ignores them for 200 ms). */
	private static void key(int code) throws Exception
	{
		GameDriver.waitFor("the key guard", () -> GameEngine.state == -5 && stateTime() >= 200);
		if (code != 0)
		{
			GameDriver.press(code);
		}
	}

	private static int stateTime()
	{
		synchronized (GameEngine.lock)
		{
			return GameState.stateTime;
		}
	}

	private static boolean rendering() throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField("rendering");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	/**
	 * A pixel of the canvas's back buffer, as 0xRRGGBB, read from the emulator's own image
	 * (Image.getRGB there keeps the pixels of its first call).
	 */
	private static int pixel(int x, int y) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField("backBuffer");
		f.setAccessible(true);
		return ((BufferedImage)((J2SEMutableImage)f.get(null)).getImage()).getRGB(x, y) & 0xFFFFFF;
	}
}

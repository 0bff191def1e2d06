import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The place menu (23) that "Story" opens once a place is unlocked, and the unlock code. Tests run
 * in name order on one running game; each starts and ends in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest
{
	/** The unlock code, typed as digit keys. */
	private static final int[] CODE = {56, 52, 56, 51, 50, 50, 54, 50};

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.startToMainMenu();
	}

	@Test
	public void a_pickingAnUnlockedPlaceOpensItsZoneMapAndPlays() throws Exception
	{
		GameState.levelUnlocked[1] = true;
		GameDriver.select(4);
		GameDriver.waitForMenu(23);
		assertEquals("only the unlocked place is offered", ".x....", places());
		GameDriver.select(54);
		GameDriver.waitForGameState(7);
		assertEquals(1, GameState.currentLevel);
		assertTrue("the first two places keep the tutorial", GameState.tutorialMode);
		key(53);
		GameDriver.waitForGameState(0);
		quit(27);
	}

	@Test
	public void b_codeOffersAllPlacesAndItsMoney() throws Exception
	{
		int selected = GameEngine.instance.getCurrentMenu().selectedAction();
		typeCode();
		assertTrue(GameEngine.cheatMode);
		assertEquals("the code's last key is not a move", selected, GameEngine.instance.getCurrentMenu().selectedAction());
		GameDriver.select(4);
		GameDriver.waitForMenu(23);
		assertEquals("xxxxxx", places());
		GameDriver.select(58);
		GameDriver.waitForGameState(7);
		assertEquals(5, GameState.currentLevel);
		assertEquals(GameState.budgetPresets[3], GameState.money);
		assertFalse(GameState.tutorialMode);
		key(53);
		GameDriver.waitForGameState(2);
		assertEquals("the code's money in the shop", 90000, GameState.money);
		key(42);
		GameDriver.waitForMenu(1);
		GameDriver.press(53);
		key(0);
		assertEquals("OK on the help goes back to the shop", 2, GameState.currentState);
		quit(35);
	}

	@Test
	public void c_storyWithNothingUnlockedAndNoCodeStartsAtOnce() throws Exception
	{
		typeCode();
		assertFalse("typed again, the code is off", GameEngine.cheatMode);
		for (int i = 0; i < 6; i++)
		{
			GameState.levelUnlocked[i] = false;
		}
		GameDriver.select(4);
		GameDriver.waitForGameState(3);
		assertEquals(-5, GameEngine.state);
	}

	/** Which of the places (items 53-58) the open menu shows: "x" shown, "." hidden. */
	private static String places() throws Exception
	{
		MessageBox box = GameEngine.instance.getCurrentMenu();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 6; i++)
		{
			String label = GameEngine.getText(460 + 53 + i);
			boolean shown = false;
			for (int v = 0; box.itemIndexFor(v) >= 0; v++)
			{
				shown |= box.labels[box.itemIndexFor(v)].equals(label);
			}
			s.append(shown ? 'x' : '.');
		}
		return s.toString();
	}

	private static void typeCode() throws Exception
	{
		for (int i = 0; i < CODE.length; i++)
		{
			GameDriver.press(CODE[i]);
		}
	}

	/** Right soft key into the given in-play menu, then "Quit to menu". */
	private static void quit(int menu) throws Exception
	{
		key(-7);
		GameDriver.waitForMenu(menu);
		GameDriver.select(43);
		GameDriver.waitForMenu(9);
	}

	/** Presses a key in play once the game takes keys (a new state ignores them for 200 ms). */
	private static void key(int code) throws Exception
	{
		GameDriver.waitFor("the key guard", () ->
		{
			synchronized (GameEngine.lock)
			{
				return GameEngine.state == -5 && GameState.stateTime >= 200;
			}
		});
		if (code != 0)
		{
			GameDriver.press(code);
		}
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A story day from its start to its result: customers come, order, are served or run out of
 * patience, and the day ends passed or failed. Tests run in name order on one running game; each
 * starts a fresh day through the game's own menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/** Keys for selector directions 0 left, 1 up, 2 right, 3 down. */
	private static final int[] DIRS = {52, 50, 54, 56};

	/** New story game through its menus, story pages and zone choice; the tutorial is skipped. */
	@BeforeClass
	public static void startStory() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.select(4);
		GameDriver.waitFor("the story or the place menu", () -> GameState.currentState == 3 || GameDriver.menu() == 23);
		if (GameState.currentState != 3)
		{
			GameDriver.select(3);
		}
		for (int i = 0; i < 40 && GameState.currentState != 0; i++)
		{
			waitLocked("a story screen", () -> GameEngine.state == -5
					&& GameState.stateTime >= (GameState.currentState == 5 ? 2000 : 200));
			GameDriver.press(53);
		}
		assertTrue(GameState.tutorialMode);
		key(35);
		GameDriver.waitForMenu(34);
		GameDriver.select(100);
		startDay();
		assertTrue(!GameState.tutorialMode);
	}

	@Test
	public void orderServedAtTheSeatPaysItsValueAndPatienceReward() throws Exception
	{
		freshDay();
		GameDriver.waitFor("a customer", () -> GameState.unitIds[0] >= 0);
		goTo(12);
		key(53);
		GameDriver.waitFor("the order", () -> GameState.unitStates[0] == 2);
		int type = GameState.unitIds[0];
		byte[] order = GameState.unitOrders[0].clone();
		byte[] wrong = order.clone();
		wrong[1] = order[1] == GameState.spawnLevels[0] ? GameState.spawnLevels[1] : GameState.spawnLevels[0];
		hold(wrong);
		key(53);
		waitForQueue();
		assertEquals("a wrong item is refused", 2, GameState.unitStates[0]);
		assertArrayEquals(wrong, GameState.heldItem);
		hold(order);
		key(53);
		GameDriver.waitFor("the served customer", () -> GameState.unitStates[0] == 4);
		int reward = GameState.unitHp[0];
		int step = GameState.customerTable[type][5];
		assertEquals(GameState.orderBase[0], GameState.unitTip[0]);
		assertTrue("reward " + reward, reward % step == 0 && reward >= step && reward <= 5 * step);
		assertArrayEquals(GameState.emptyItem, GameState.heldItem);
		key(53);
		GameDriver.waitFor("the payment", () -> GameState.scoreA != 0);
		assertEquals(GameState.orderBase[0], GameState.scoreA);
		assertEquals(reward, GameState.scoreB);
		assertEquals(0, GameState.scoreC);
	}

	@Test
	public void patienceRunningOutMakesTheCustomerLeaveAtACost() throws Exception
	{
		freshDay();
		GameDriver.waitFor("a customer", () -> GameState.unitIds[0] >= 0);
		synchronized (GameEngine.lock)
		{
			GameState.unitHp[0] = 50;
		}
		GameDriver.waitFor("the customer to give up", () -> GameState.unitStates[0] == 5);
		assertEquals(-20, GameState.scoreC);
		GameDriver.waitFor("the seat to clear", () -> GameState.unitIds[0] == -1 || GameState.unitStates[0] != 5);
		assertEquals(-20, GameState.scoreC);
	}

	@Test
	public void timeUpBelowTheTargetFailsTheDayAndRetryRestartsIt() throws Exception
	{
		freshDay();
		synchronized (GameEngine.lock)
		{
			GameState.timeLeft = 25;
		}
		GameDriver.waitForGameState(10);
		assertTrue(GameState.scoreA + GameState.scoreB + GameState.scoreC < GameState.levelStats[4]);
		key(53);
		GameDriver.waitForMenu(32);
		GameDriver.select(100);
		startDay();
		assertTrue(GameState.timeLeft > (GameState.levelStats[3] - 5) * 1000);
		assertEquals(0, GameState.scoreA + GameState.scoreB + GameState.scoreC);
	}

	/**
	 * Plays through keys: takes orders, makes each at base maker 1 and flavour machine 4, serves
	 * and collects. Once the orders in hand reach the target, the day's clock is let run out (no
	 * customer comes after closing time), so the test does not wait the whole day.
	 */
	@Test
	public void userPlaysTheFirstDayThroughKeysToItsPassedResult() throws Exception
	{
		freshDay();
		for (int i = 0; i < 40 && GameState.currentState == 0; i++)
		{
			GameDriver.waitFor("a customer to serve", () -> GameState.currentState != 0
					|| GameState.headIndex == GameState.tailIndex && seat() >= 0);
			int seat = seat();
			if (GameState.currentState != 0)
			{
				break;
			}
			int inHand = GameState.scoreA + GameState.scoreB + GameState.scoreC;
			for (int s = 0; s < 4; s++)
			{
				int type = GameState.unitIds[s];
				int state = GameState.unitStates[s];
				inHand += type < 0 || state == 0 || state == 5 ? 0 : state == 4 ? GameState.unitTip[s] + GameState.unitHp[s]
						: GameState.orderBase[0] + GameState.customerTable[type][5];
			}
			if (inHand >= GameState.levelStats[4])
			{
				synchronized (GameEngine.lock)
				{
					GameState.timeLeft = Math.min(GameState.timeLeft, 25);
				}
			}
			if (GameState.unitStates[seat] == 2)
			{
				makeAndServe(seat);
			}
			else
			{
				goTo(12 + seat);
				key(53);
			}
			waitForQueue();
		}
		GameDriver.waitForGameState(9);
		int money = GameState.money;
		int total = GameState.scoreA + GameState.scoreB + GameState.scoreC;
		assertTrue(total >= GameState.levelStats[4]);
		waitLocked("the result screen", () -> GameState.stateTime > 600);
		key(53);
		assertEquals(money + total, GameState.money);
		assertEquals(1, GameState.stage);
	}

	/** The seat to act on: a served customer to collect, an order to take, then one to serve. */
	private static int seat()
	{
		for (int state : new int[] {4, 0, 2})
		{
			for (int s = 0; s < 4; s++)
			{
				if (GameState.unitIds[s] >= 0 && GameState.unitStates[s] == state)
				{
					return s;
				}
			}
		}
		return -1;
	}

	/** Makes the seat's one-layer order at base maker 1 and flavour machine 4 and serves it. */
	private static void makeAndServe(int seat) throws Exception
	{
		byte[] order = GameState.unitOrders[seat];
		goTo(1);
		key(53);
		key(DIRS[indexOf(GameState.spawnTypes, order[0])]);
		key(53);
		goTo(4);
		key(53);
		key(DIRS[indexOf(GameState.spawnLevels, order[1])]);
		key(53);
		goTo(12 + seat);
		key(53);
	}

	private static int indexOf(byte[] values, byte value)
	{
		for (int i = 0; i < 4; i++)
		{
			if (values[i] == value)
			{
				return i;
			}
		}
		throw new AssertionError("no choice " + value);
	}

	/** Moves the cursor to the cell: up to the top row, along it, then down its column. */
	private static void goTo(int cell) throws Exception
	{
		int row = -1;
		int col = -1;
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 5; c++)
			{
				if (GameState.selectionMap[r][c] == cell)
				{
					row = r;
					col = c;
				}
			}
		}
		for (int i = 0; i < 5 && GameState.selY != 0; i++)
		{
			key(50);
		}
		for (int i = 0; i < 5 && GameState.selX != col; i++)
		{
			key(54);
		}
		for (int i = 0; i < 5 && GameState.selY != row; i++)
		{
			key(56);
		}
		assertEquals(cell, GameState.selectionMap[GameState.selY][GameState.selX]);
	}

	/** Presses a key once the game takes keys again (a new state or selector ignores 200 ms). */
	private static void key(int code) throws Exception
	{
		waitLocked("the key guard", () -> GameEngine.state == -5 && GameState.stateTime >= 200);
		GameDriver.press(code);
	}

	/** Waits for a condition checked under the game's lock, so a state's entry code is over. */
	private static void waitLocked(String what, GameDriver.Condition c) throws Exception
	{
		GameDriver.waitFor(what, () ->
		{
			synchronized (GameEngine.lock)
			{
				return c.holds();
			}
		});
	}

	private static void waitForQueue() throws Exception
	{
		GameDriver.waitFor("the queued actions", () -> GameState.headIndex == GameState.tailIndex);
	}

	private static void hold(byte[] item)
	{
		synchronized (GameEngine.lock)
		{
			System.arraycopy(item, 0, GameState.heldItem, 0, 6);
		}
	}

	/** Restarts the day from the pause menu, or retries it from the failed result. */
	private static void freshDay() throws Exception
	{
		if (GameState.currentState == 10)
		{
			key(53);
			GameDriver.waitForMenu(32);
		}
		else
		{
			key(-7);
			GameDriver.waitForMenu(27);
		}
		GameDriver.select(100);
		startDay();
	}

	/** From the day's intro (state 11) into play (state 0). */
	private static void startDay() throws Exception
	{
		waitLocked("the day's intro", () -> GameState.currentState == 11 && GameEngine.state == -5
				&& GameState.stateTime > 600);
		GameDriver.press(53);
		waitLocked("the day", () -> GameState.currentState == 0 && GameEngine.state == -5);
	}
}

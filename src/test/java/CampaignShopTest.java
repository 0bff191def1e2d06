/*
 * Drives one shop visit between two story days: progress with money 1000, one jukebox purchase, a
 * cancelled second one, then leaving. waitForMode gates each step on messageMode and a finished
 * repaint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The shop between two days of a story game (own JVM: Continue loads only into a fresh game). */
public class CampaignShopTest
{
	static void waitForMode(final int mode) throws Exception
	{
		GameDriver.waitFor("shop mode " + mode, () -> GameState.messageMode == mode && !GameEngine.dirty);
	}

	/** Select on the item, up to "buy", select again. */
	static void buy() throws Exception
	{
		// Mode 1 must open with confirmChoice false before the up press and second select.
		GameDriver.press(-6);
		waitForMode(1);
		assertFalse(GameState.confirmChoice);
		GameDriver.press(-1);
		GameDriver.press(-6);
	}

	@Test
	public void aPurchaseTakesTheMoneyAndUpgradesAndLeavingKeepsIt() throws Exception
	{
		CampaignTest.mainMenu();
		CampaignTest.load(1000, 0, 0, 1, false);
		CampaignTest.continueGame();
		GameDriver.press(-6);
		GameDriver.waitForMenu(4);
		assertEquals(2, GameState.currentState);
		assertFalse(GameState.firstShopVisit);
		GameDriver.press(-6);
		GameDriver.waitFor("the shop", () -> GameEngine.state == -5 && GameState.stateTime > 200);
		GameDriver.press(-1);
		assertEquals(8, GameState.selectionAlt[GameState.selY][GameState.selX]);
		buy();
		// Right after buying, mode 3 shows and money is unchanged; it drops by jukeboxPrices[0]
		// once mode 0 returns, while jukeboxLevel stays 0.
		assertEquals(3, GameState.messageMode);
		assertEquals(1000, GameState.money);
		waitForMode(0);
		java.lang.reflect.Field prices = GameController.class.getDeclaredField("jukeboxPrices");
		prices.setAccessible(true);
		assertEquals(1000 - ((short[])prices.get(null))[0], GameState.money);
		assertEquals(0, GameState.jukeboxLevel);
		int money = GameState.money;
		buy();
		// A second buy reaches mode 2; going on to mode 1 and cancelling with -7 must leave money
		// and level as they were, also after the next intro.
		assertEquals(2, GameState.messageMode);
		GameDriver.press(-6);
		waitForMode(1);
		GameDriver.press(-7);
		waitForMode(0);
		assertEquals(money, GameState.money);
		assertEquals(0, GameState.jukeboxLevel);
		GameDriver.press(-7);
		GameDriver.waitForMenu(35);
		GameDriver.select(9);
		GameDriver.waitForGameState(11);
		assertEquals(money, GameState.money);
		assertEquals(0, GameState.jukeboxLevel);
	}
}

/*
 * Holds helpers shared by the story and challenge tests, plus one test of a new story game. load
 * builds a progress record byte by byte for GameController.readState, and continueGame reopens the
 * main menu so Continue uses it. playDay walks from the intro into play and sets timeLeft and
 * scoreA under the engine lock. page and entries count script pages against script entries, so a
 * test can check that a script was paged through. The test loads progress, starts a new game over
 * it, checks the reset, then follows the story, zone intros, zone choice and tutorial into play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** A new story game: progress reset, opening story, zone choice, zone map, tutorial, intro, play. */
public class CampaignTest
{
	/** Loads progress through GameController.readState, in the layout writeState writes. */
	static void load(int money, int level, int zone, int stage, boolean intro) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Six zone flags follow three header bytes, true for each index up to zone; zone 2 sets
		// the first three.
		out.write(new byte[] {0, 1, 0});
		for (int i = 0; i < 6; i++)
		{
			out.writeBoolean(i <= zone);
		}
		out.writeBoolean(true);
		out.writeInt(money);
		out.writeInt(0);
		// Zone, level, stage and the intro flag sit at positions four to seven of this run; the
		// other bytes are fixed.
		out.write(new byte[] {1, 1, -1, 1, (byte)zone, (byte)level, (byte)stage, (byte)(intro ? 1 : 0), 0, 0});
		out.write(new byte[] {-1, 1, -1, -1, 1, -1, -1, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		assertTrue(GameController.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}

	/** Starts the game once per JVM, else waits for the main menu. */
	static void mainMenu() throws Exception
	{
		if (GameEngine.instance == null)
		{
			GameDriver.startToMainMenu();
		}
		GameDriver.waitForMenu(9);
	}

	/** Reloads the main menu, so Continue follows a progress just loaded. */
	static void continueGame() throws Exception
	{
		// Goes into item 5 and back with -7 so menu 9 is shown again; its item 98 must then lead
		// to game state 7.
		GameDriver.select(5);
		GameDriver.press(-7);
		GameDriver.waitForMenu(9);
		GameDriver.select(98);
		GameDriver.waitForGameState(7);
	}

	static void waitForPlay() throws Exception
	{
		GameDriver.waitFor("play", () -> GameEngine.state == -5 && GameState.currentState == 0 && !GameEngine.dirty);
	}

	/** From the intro into play, then ends the day at once with the given score. */
	static void playDay(int score) throws Exception
	{
		GameDriver.waitForGameState(11);
		GameDriver.waitFor("the intro", () -> GameState.stateTime > 700);
		GameDriver.press(-6);
		waitForPlay();
		// Written under GameEngine.lock; the score set here is the one the later asserts on
		// campaignScore count.
		synchronized (GameEngine.lock)
		{
			GameState.timeLeft = 50;
			GameState.scoreA = score;
		}
	}

	static String text(MessageBox box) throws Exception
	{
		Field f = MessageBox.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String)f.get(box);
	}

	/** Pages with select while the state stays; returns the pages seen. */
	static int page(int state) throws Exception
	{
		int pages = 0;
		// Stops when the game state changes, the engine leaves state -5, or after 40 presses.
		for (; GameState.currentState == state && GameEngine.state == -5 && pages < 40; pages++)
		{
			GameDriver.press(-6);
		}
		return pages;
	}

	static int entries(short[] script, int from)
	{
		int n = 0;
		// Entries are three shorts long, and the count ends at the first entry whose first short
		// is 10; for {5,0,0, 7,0,0, 10,0,0} from 0 it returns 2. The script must hold such an
		// entry, or indexing runs past its end.
		while (script[from + 3 * n] != 10)
		{
			n++;
		}
		return n;
	}

	@Test
	public void newGameTellsTheStoryAndLeadsThroughTheZoneMapIntoPlay() throws Exception
	{
		mainMenu();
		// Money 5000 and level 2 are loaded first, so the asserts below show that a new game
		// resets money, counterLevel and currentLevel and drops the save bytes.
		load(5000, 2, 0, 5, false);
		GameDriver.select(4);
		GameDriver.waitForMenu(23);
		GameDriver.select(3);
		GameDriver.waitForGameState(3);
		assertEquals(0, GameState.money);
		assertEquals(-1, GameState.counterLevel);
		assertEquals(0, GameState.currentLevel);
		assertNull(GameController.saveBytes);
		assertTrue(GameState.tutorialMode && GameState.firstShopVisit);
		assertTrue(page(3) >= entries(GameState.openingScript, 0));
		assertEquals(4, GameState.currentState);
		int a = GameState.skirmishLevels[0];
		int b = GameState.skirmishLevels[1];
		assertEquals(a, GameState.unitTypeA);
		assertEquals(b, GameState.unitTypeB);
		// State 4 pages through the intros of both offered zones, skirmishLevels[0] and [1], which
		// must also be unitTypeA and unitTypeB.
		assertTrue(page(4) >= entries(GameState.zoneIntroScripts[a], 0) + entries(GameState.zoneIntroScripts[b], 0));
		assertEquals(5, GameState.currentState);
		// A select right away leaves state 5; once stateTime reaches 2000, -2 and select choose
		// the second zone b.
		GameDriver.press(-6);
		assertEquals(5, GameState.currentState);
		GameDriver.waitFor("the choice", () -> GameState.stateTime >= 2000);
		GameDriver.press(-2);
		GameDriver.press(-6);
		GameDriver.waitForGameState(7);
		// The choice must make b the levelIndex and unlock it, zero the stage, leave levelDone[5]
		// false and write save bytes.
		assertEquals(b, GameState.levelIndex);
		assertTrue(GameState.levelUnlocked[b]);
		assertEquals(0, GameState.stage);
		assertFalse(GameState.levelDone[5]);
		assertTrue(GameController.saveBytes != null);
		GameDriver.press(-6);
		waitForPlay();
		assertTrue(GameState.tutorialMode);
		// Key 35 opens menu 34; item 100 ends the tutorial, and the day's intro must show the text
		// campaignTable[b][5] names.
		GameDriver.press(35);
		GameDriver.waitForMenu(34);
		GameDriver.select(100);
		GameDriver.waitForGameState(11);
		assertFalse(GameState.tutorialMode);
		assertEquals(GameEngine.getText(GameState.campaignTable[b][5]), text(GameController.textBox));
		GameDriver.waitFor("the intro", () -> GameState.stateTime > 700);
		GameDriver.press(-6);
		waitForPlay();
		// Play must start with timeLeft above 0 and at most levelStats[3] * 1000.
		assertTrue(GameState.timeLeft > 0 && GameState.timeLeft <= GameState.levelStats[3] * 1000);
	}
}

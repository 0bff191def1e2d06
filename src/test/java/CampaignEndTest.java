/*
 * Plays the ends of a story game and of a challenge through GameDriver and CampaignTest's helpers,
 * then checks GameState and private engine fields. Each test starts from the main menu and ends
 * each day through playDay, which sets the score. It waits until stateTime passes 600 on each
 * result screen before pressing -6. The challenge tests finish in submitAndCheckTheTable, where
 * the entered name and score must lead the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ends of the games: the story's ending, the challenge's final result and name entry. */
public class CampaignEndTest
{
	/**
	 * Reads GameEngine's static nameEntryState by reflection, as a Number so any integral field
	 * type works.
	 */
	static int nameState() throws Exception
	{
		return ((Number)GameDriver.get(null, "nameEntryState")).intValue();
	}

	/** Challenge from the main menu; a first start has the tutorial, left through its menu. */
	static void startChallenge() throws Exception
	{
		CampaignTest.mainMenu();
		GameDriver.select(2);
		// The tutorial runs only on a first start, so a later call in the same JVM goes straight
		// into the challenge; key 35 opens menu 34, whose item 100 leaves it.
		if (GameState.tutorialMode)
		{
			CampaignTest.waitForPlay();
			GameDriver.press(35);
			GameDriver.waitForMenu(34);
			GameDriver.select(100);
		}
	}

	/**
	 * Key 56 must bring nameEntryState to 2 and key 53 engine state 5, where the new entry sits at
	 * index 0 with this name and score; the last -6 must then show menu next.
	 */
	static void submitAndCheckTheTable(String name, int score, int next) throws Exception
	{
		GameDriver.press(56);
		assertEquals(2, nameState());
		GameDriver.press(53);
		GameDriver.waitForState(5);
		assertEquals(0, ((Number)GameDriver.get(null, "highlightIndex")).intValue());
		assertEquals(name, ((String[])GameDriver.get(null, "highScoreNames"))[0]);
		assertEquals(score, ((int[])GameDriver.get(null, "highScores"))[0]);
		GameDriver.press(-6);
		GameDriver.waitForMenu(next);
	}

	@Test
	public void theLastStoryDayEndsWithTheEndingStory() throws Exception
	{
		CampaignTest.mainMenu();
		// Money 1000, level 4, zone 5, stage 11, intro set; the day played then is scored with
		// levelStats[4].
		CampaignTest.load(1000, 4, 5, 11, true);
		CampaignTest.continueGame();
		GameDriver.press(-6);
		CampaignTest.playDay(GameState.levelStats[4]);
		GameDriver.waitForGameState(9);
		GameDriver.waitFor("the result", () -> GameState.stateTime > 600);
		GameDriver.press(-6);
		GameDriver.waitForGameState(6);
		assertEquals(0, GameState.storyLine);
		// The ending must use script A, and the run must block saving and hold no save bytes.
		assertTrue(GameState.endingScript == GameState.endingScriptA);
		assertTrue(GameState.noSave);
		assertNull(GameController.saveBytes);
		// Pages while game state 6 lasts; at least the script's entry count plus two must pass,
		// and page stops at 40.
		assertTrue(CampaignTest.page(6) >= CampaignTest.entries(GameState.endingScriptA, 0) + 2);
		assertEquals(382, GameState.messageIndex);
		GameDriver.waitForMenu(9);
	}

	@Test
	public void aFailedChallengeGivesTheRankThenNameEntryAndTheTable() throws Exception
	{
		startChallenge();
		// The first day scores 5000 and the second levelStats[4] - 1, which the test name treats
		// as a failed challenge.
		CampaignTest.playDay(5000);
		GameDriver.waitForGameState(9);
		GameDriver.waitFor("the result", () -> GameState.stateTime > 600);
		GameDriver.press(-6);
		CampaignTest.playDay(GameState.levelStats[4] - 1);
		GameDriver.waitForGameState(12);
		// Game state 12 still holds only the first day's 5000; the second day's score is added by
		// the time menu 5 shows.
		assertEquals(5000, GameState.campaignScore);
		GameDriver.waitFor("the result", () -> GameState.stateTime > 600);
		GameDriver.press(-6);
		GameDriver.waitForMenu(5);
		int total = 5000 + GameState.levelStats[4] - 1;
		assertEquals(total, GameState.campaignScore);
		String result = CampaignTest.text(GameEngine.instance.getCurrentMenu());
		assertTrue(result, result.indexOf(" " + total + "\n") > 0);
		// Text 208 plus one for each of the eight thresholds that 5000 reaches; reaching three
		// gives 211, and at least one must be reached.
		int rank = 208;
		for (int i = 0; i < 8; i++)
		{
			rank += 5000 >= GameState.scoreThresholds[i] ? 1 : 0;
		}
		assertTrue(result, rank > 208 && result.endsWith(GameEngine.getText(rank)));
		GameDriver.press(-6);
		GameDriver.waitForState(3);
		GameDriver.press(-6);
		// Keys -6, -6 and 50 walk nameEntryState from 3 to 2 to 0 before any letter is typed.
		assertEquals(3, nameState());
		GameDriver.press(-6);
		assertEquals(2, nameState());
		GameDriver.press(50);
		assertEquals(0, nameState());
		char[] chars = (char[])GameDriver.get(null, "charTable");
		int cursor = ((Number)GameDriver.get(null, "cursorIndex")).intValue();
		// These presses and -7 must leave enteredName as the charTable characters at the cursor
		// and just after it.
		GameDriver.press(53);
		GameDriver.press(54);
		GameDriver.press(53);
		GameDriver.press(53);
		GameDriver.press(-7);
		String name = "" + chars[cursor] + chars[cursor + 1];
		assertEquals(name, GameDriver.get(null, "enteredName"));
		// Menu 33 follows the table here; its item 95 returns to main menu 9.
		submitAndCheckTheTable(name, total, 33);
		GameDriver.select(95);
		GameDriver.waitForMenu(9);
	}

	@Test
	public void theLastChallengeDayLeadsThroughNameEntryToTheMainMenu() throws Exception
	{
		startChallenge();
		GameDriver.waitForGameState(11);
		// Jumps the challenge to level 11, stage 2 under the engine lock, then scores 900000 so
		// the result lands first in the table.
		synchronized (GameEngine.lock)
		{
			GameState.currentLevel = 11;
			GameState.stage = 2;
		}
		int score = GameState.campaignScore + 900000;
		CampaignTest.playDay(900000);
		GameDriver.waitForGameState(9);
		GameDriver.waitFor("the result", () -> GameState.stateTime > 600);
		GameDriver.press(-6);
		GameDriver.waitForMenu(6);
		assertEquals(score, GameState.campaignScore);
		GameDriver.press(-6);
		GameDriver.waitForState(3);
		// Whatever name 50 and 53 leave is read back and checked, and the last -6 must reach main
		// menu 9.
		GameDriver.press(50);
		GameDriver.press(53);
		submitAndCheckTheTable("" + GameDriver.get(null, "enteredName"), score, 9);
	}
}

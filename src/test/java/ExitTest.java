import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest
{
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		GameDriver.startToMainMenu();
		assertEquals(1, MainMenuTest.saved()[3]);
		GameState.tutorialMode = false;
		GameDriver.select(8);
		GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition()
		{
			public boolean holds() throws Exception
			{
				return GameDriver.get(GameEngine.instance, "destroyed") == Boolean.TRUE;
			}
		});
		assertEquals("saved on the way out", 0, MainMenuTest.saved()[3]);
	}
}

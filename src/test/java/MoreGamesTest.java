/*
 * Checks that the main menu's third item is the More games command 120 with its text, that back
 * from its page returns to menu 9, and that confirming it ends the MIDlet and asks the platform to
 * open the JAD's GMGUrl. The emulator's message listener records that request, and the wait ends
 * only once the destroyed flag and a request are both seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** More games ends the MIDlet, so it has a JVM of its own. */
public class MoreGamesTest
{
	@Test
	public void moreGamesOpensItsPageAndHandsGMGUrlToThePlatform() throws Exception
	{
		final StringBuffer requests = new StringBuffer();
		// The headless emulator does not open the URL, it only reports the request.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable t)
			{
				// One line per message, so the URL request is the last line.
				requests.append(text).append('\n');
			}
		});
		GameDriver.startToMainMenu();
		MessageBox main = GameEngine.instance.getCurrentMenu();
		short[] cmds = (short[])MainMenuTest.field(MessageBox.class, main, "commands");
		assertEquals(120, cmds[2]);
		assertEquals(GameEngine.getText(400), main.labels[2]);
		GameDriver.select(120);
		GameDriver.waitForState(120);
		GameDriver.press(-7);
		GameDriver.waitForMenu(9);
		GameDriver.select(120);
		GameDriver.waitForState(120);
		GameDriver.press(53);
		GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition()
		{
			public boolean holds() throws Exception
			{
				return GameDriver.get(GameEngine.instance, "destroyed") == Boolean.TRUE
						&& requests.length() > 0;
			}
		});
		assertTrue(requests.toString(), requests.toString().endsWith(" URL: " + MainMenuTest.jad("GMGUrl") + "\n"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A first start with no save: splashes, language, sound, main menu. */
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
		assertEquals("second language chosen", 1, GameDriver.get(null, "level"));
		GameDriver.select(38);
		GameDriver.waitForMenu(9);
		assertEquals(Boolean.TRUE, GameDriver.get(null, "saveValid"));
		Field track = MidiPlayer.class.getDeclaredField("currentTrack");
		track.setAccessible(true);
		assertEquals("the main menu's sound", 26, track.get(GameDriver.get(null, "midiPlayer")));

		// Walks the items with key 8 (the menu wraps) and checks each label against the text block.
		MessageBox menu = GameEngine.instance.getCurrentMenu();
		int first = menu.selectedAction();
		int shown = 0;
		do
		{
			int cmd = menu.selectedAction();
			String label = GameEngine.getText(cmd == 120 ? 400 : 460 + cmd);
			assertTrue(label.length() > 0);
			assertEquals(label, menu.labels[menu.itemIndexFor(shown++)]);
			GameDriver.press(56);
		}
		while (menu.selectedAction() != first);
		assertTrue("items shown: " + shown, shown >= 6);
	}
}

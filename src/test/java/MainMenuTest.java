/*
 * Walks the main menu's screens by key presses through GameDriver, then checks what the current
 * MessageBox shows, the GameEngine and GameState fields, and the save record. Private fields are
 * read by reflection through field and box, and saved decodes the stored record so that each
 * option can be seen written at once, not only applied in memory. choose steps through menus that
 * do not wrap, and back leaves a screen with the right soft key and waits for the menu it returns
 * to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's help, about, options and high scores, through the menus of one running game;
 * every test starts and ends in menu 9. More games and Exit end the MIDlet: MoreGamesTest,
 * ExitTest.
 */
public class MainMenuTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.startToMainMenu();
	}

	@Test
	public void helpAndAboutPagesShowTheirTextsScrollAndGoBack() throws Exception
	{
		GameDriver.select(27);
		GameDriver.waitForMenu(3);
		// The page must equal the resource file's raw bytes, decoded with the platform's default
		// charset by resource.
		assertEquals(resource(13 + 3), box("text"));
		GameDriver.select(6);
		GameDriver.waitForMenu(2);
		// The second page is expected with each "OK" swapped for "Center D-Pad", so the game
		// rewrites key names before it shows this text.
		assertEquals(GameEngine.replaceAll(resource(13 + 2), "OK", "Center D-Pad"), box("text"));
		assertEquals("a long page opens at its top", 0, box("scroll"));
		GameDriver.press(56);
		assertTrue("8 scrolls down", ((Integer)box("scroll")).intValue() > 0);
		GameDriver.press(50);
		assertEquals("2 scrolls up", 0, box("scroll"));
		back(3);
		back(9);
		GameDriver.select(5);
		GameDriver.waitForMenu(22);
		choose(7);
		GameDriver.waitForMenu(0);
		String about = (String)box("text");
		// The version comes from the built JAD through jad and must end a line that is not at the
		// very start of the text (indexOf > 0).
		assertTrue(about, about.indexOf("Version " + jad("MIDlet-Version") + "\n") > 0);
		back(22);
		back(9);
	}

	@Test
	public void optionsTakeEffectAndAreSavedAtOnce() throws Exception
	{
		GameDriver.select(5);
		GameDriver.waitForMenu(22);
		choose(13);
		GameDriver.waitForMenu(14);
		assertEquals(1, GameState.mode);
		// saved()[4] is the stored control-mode byte, read straight after the choice, before any
		// menu is left.
		assertEquals("control mode saved", 1, saved()[4]);
		assertTrue(((String)box("text")).endsWith(GameEngine.getText(264)));
		GameDriver.press(53);
		GameDriver.waitForMenu(22);

		// Sound is not saved at once: menu 17 asks for it at every start.
		Object midi = GameDriver.get(null, "midiPlayer");
		choose(23);
		assertEquals(Boolean.TRUE, GameDriver.get(null, "soundOn"));
		// The MidiPlayer kept from before the toggles lets the test watch its private player
		// appear and go.
		assertNotNull("turning sound on plays", field(MidiPlayer.class, midi, "player"));
		choose(24);
		assertEquals(Boolean.FALSE, GameDriver.get(null, "soundOn"));
		assertNull("sound off stops the music", field(MidiPlayer.class, midi, "player"));

		((String[])GameDriver.get(null, "highScoreNames"))[0] = "ANN";
		((int[])GameDriver.get(null, "highScores"))[0] = 500;
		// A first score row is planted above, so the clear shows in memory and as a zero sum of
		// all ten saved scores.
		choose(15);
		GameDriver.waitForMenu(13);
		choose(31);
		GameDriver.waitForMenu(22);
		assertEquals(0, ((int[])GameDriver.get(null, "highScores"))[0]);
		assertEquals("-", ((String[])GameDriver.get(null, "highScoreNames"))[0]);
		assertEquals("scores cleared in the save", 0, saved()[2]);

		// Progress is dirtied first, so the reset must lock place 2 again, turn the tutorial back
		// on and save tutorial 1 with zero places open.
		GameState.levelUnlocked[2] = true;
		GameState.tutorialMode = false;
		choose(16);
		GameDriver.waitForMenu(12);
		choose(30);
		GameDriver.waitForMenu(22);
		assertFalse(GameState.levelUnlocked[2]);
		assertTrue(GameState.tutorialMode);
		assertEquals("progress reset in the save", 1, saved()[3]);
		assertEquals(0, saved()[5]);

		// The old menu object is kept to prove that a language change builds a new menu 9 rather
		// than relabelling the old one.
		MessageBox oldMain = GameEngine.instance.getCurrentMenu();
		choose(17);
		GameDriver.waitForMenu(24);
		choose(19);
		GameDriver.waitForMenu(17);
		assertEquals(1, GameDriver.get(null, "language"));
		assertEquals("language saved", 1, saved()[1]);
		GameDriver.select(39);
		GameDriver.waitForMenu(9);
		MessageBox main = GameEngine.instance.getCurrentMenu();
		assertTrue("menu 9 rebuilt", main != oldMain);
		short[] cmds = (short[])field(MessageBox.class, main, "commands");
		// Command 120 takes text 400, any other command text 460 plus its id; the loop stops at
		// the first null label.
		for (int i = 0; i < main.labels.length && main.labels[i] != null; i++)
		{
			assertEquals(GameEngine.getText(cmds[i] == 120 ? 400 : 460 + cmds[i]), main.labels[i]);
		}
		GameDriver.select(27);
		GameDriver.waitForMenu(3);
		// The help resource id moves on by 4 for language 1: 13 + 3 becomes 13 + 3 + 4.
		assertEquals("help in the new language", resource(13 + 3 + 4), box("text"));
		back(9);
	}

	@Test
	public void highScoresShowTheTableAndBackReturnsToTheMainMenu() throws Exception
	{
		GameDriver.select(11);
		GameDriver.waitForState(5);
		assertEquals("back key shown", 50, GameEngine.rightSoftKey);
		GameDriver.press(53);
		assertEquals("select does nothing here", 5, GameEngine.state);
		GameDriver.press(56);
		GameDriver.waitForState(5);
		GameDriver.press(50);
		GameDriver.waitForState(5);
		assertEquals("all ten rows fit 320 pixels: nothing to scroll", 0, GameDriver.get(null, "scrollIndex"));
		back(9);
	}

	private static void back(int menu) throws Exception
	{
		GameDriver.press(-7);
		GameDriver.waitForMenu(menu);
	}

	/** Like GameDriver.select, but also moves up: only menu 9 wraps round. */
	private static void choose(int cmd) throws Exception
	{
		MessageBox box = GameEngine.instance.getCurrentMenu();
		// Twelve presses of 8 go down, then up to eighteen of 2 go up, so an item above the cursor
		// is still reached in a menu that stops at its ends; the assert fails if thirty presses
		// never land on cmd.
		for (int i = 0; i < 30 && box.selectedAction() != cmd; i++)
		{
			GameDriver.press(i < 12 ? 56 : 50);
		}
		assertEquals(cmd, box.selectedAction());
		GameDriver.press(53);
	}

	private static Object box(String name) throws Exception
	{
		return field(MessageBox.class, GameEngine.instance.getCurrentMenu(), name);
	}

	static Object field(Class<?> c, Object owner, String name) throws Exception
	{
		// A null owner reads a static field; MoreGamesTest reads through this method too.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static String resource(int id) throws Exception
	{
		InputStream in = MainMenuTest.class.getResourceAsStream("/" + id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
		{
			out.write(b);
		}
		return new String(out.toByteArray());
	}

	static String jad(String key) throws Exception
	{
		// The JAD is read from the build output, so the packaged game must be built first; a
		// missing key gives null.
		BufferedReader r = new BufferedReader(new FileReader("target/game.jad"));
		for (String line; (line = r.readLine()) != null;)
		{
			if (line.startsWith(key + ": "))
			{
				return line.substring(key.length() + 2).trim();
			}
		}
		return null;
	}

	/** Store cm2 as saved: {sound on, language, sum of scores, tutorial on, control mode, places open}. */
	static int[] saved() throws Exception
	{
		// Only record 1 of the first chunk store is read; the twelve skipped bytes are the
		// container header of three ints, and the fields after it must be read in their written
		// order, with one unused boolean dropped between the tutorial flag and the control mode.
		RecordStore rs = RecordStore.openRecordStore("cm2~0", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		in.skipBytes(12);
		int[] s = {in.readBoolean() ? 1 : 0, in.readByte(), 0, 0, 0, 0};
		for (int i = 0; i < 10; i++)
		{
			in.readUTF();
			s[2] += in.readInt();
		}
		s[3] = in.readBoolean() ? 1 : 0;
		in.readBoolean();
		s[4] = in.readByte();
		for (int i = 0; i < 6; i++)
		{
			s[5] += in.readBoolean() ? 1 : 0;
		}
		return s;
	}
}

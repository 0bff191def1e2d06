/*
 * Drives the whole game from one background thread: run() loads assets one step per frame behind
 * splash screens. It then loops until destroyed, draining queued key events, advancing timers by a
 * clamped frame delta and repainting through GameCanvas, with the static byte state choosing which
 * input, update and paint branch runs. Menus come from a script block loaded from resource 12 that
 * gives each menu's texts, soft keys and commands, and a stack of menu ids tracks the open menus.
 * Resources come from numbered bundle files, text from a byte block indexed by id, images are
 * rebuilt as in-memory PNGs, and the save and high-score table go to chunked record stores. Event
 * dispatch and timer updates both run while holding lock.
 */
import com.movaya.M123456;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

////////////////////////////////////////////////////////////////////////////////////////////////////
/// class GameEngine
////////////////////////////////////////////////////////////////////////////////////////////////////
public class GameEngine extends M123456 implements Runnable
{
	private boolean paused;
	/**
	 * Milliseconds spent in the current state: setState zeroes it and each loop pass adds the
	 * clamped delta, so the 600 ms menu input gate and the 2500 ms splash waits count from the
	 * last state change.
	 */
	protected static int elapsedTime;
	/**
	 * Set by setState and cleared at the end of paintScreen; while it is true run() ignores key
	 * events, so no key acts on a state whose first frame has not been painted.
	 */
	public static boolean dirty;
	private static int timer;
	/**
	 * While true drawKeyHint draws nothing; the static initializer sets it and run() clears it
	 * before the first state change.
	 */
	private static boolean keyHintsHidden;
	/**
	 * leftSoftKey and rightSoftKey hold the current soft-key pair given to setSoftKeys, and the
	 * pair before it is kept in prevLeftSoftKey and prevRightSoftKey.
	 */
	public static int leftSoftKey;
	public static int rightSoftKey;
	/**
	 * Held by run() while it dispatches queued events and again while it advances the timers.
	 */
	protected static final Object lock;
	private Thread thread;
	private Display display;
	private GameCanvas canvas;
	private long lastTime;
	private long lastDelta;
	/**
	 * Current screen: -5 hands input, updates and drawing to GameController, -3 is the menu stack,
	 * 2 a timed transition, 3 name entry, 5 the high-score table, 4 and 7 the loading splashes, 10
	 * the error screen and -2 shutdown. Change it only through setState so the per-state setup and
	 * the counters reset.
	 */
	public static byte state;
	public static int screenWidth;
	public static int screenHeight;
	private boolean running;
	private boolean destroyed;
	public static GameEngine instance;
	/**
	 * Raw stream of the last opened bundle; openResource closes it before opening the next, so a
	 * stream returned directly for a bundle id is usable only until the following openResource
	 * call.
	 */
	private static DataInputStream resIs;
	/**
	 * Parallel to cheatValues: the code at an index triggers the value at the same index;
	 * maxCodeLength is the longest code and decides how much of typedInput is kept.
	 */
	private Vector cheatCodes;
	private Vector cheatValues;
	private int maxCodeLength;
	/**
	 * Digits typed so far, with any other key stored as '-', so a code matches only when its
	 * digits were the most recent keys.
	 */
	private StringBuffer typedInput;
	/**
	 * Set once requestPlatformExit starts or tryDestroy runs; pauseApp returns early while it is
	 * set, and it ends GameCanvas's watchdog thread.
	 */
	public static boolean exitPending;
	private static String gmgUrl;
	private static boolean canPlaySound;
	public static boolean repainting;
	static final Object frameLock;
	public long lastActivityTime;
	private int animTick;
	/**
	 * eventTypes and eventData form the key and command queue, a type of 0 marking a free slot;
	 * the constructor makes both one slot long, so readIndex and writeIndex always end at 0.
	 */
	private int[] eventTypes;
	private Object[] eventData;
	private int readIndex;
	private int writeIndex;
	private static Random random;
	/**
	 * Must stay in ascending order: openResource scans it from the end and takes the first id not
	 * above the requested one.
	 */
	private static short[] resourceIds;
	private static String errorMessage;
	/**
	 * Image drawn by the splash states: "/1" during loading and "/2" in state 7; drawSpinner moves
	 * down by half its height.
	 */
	private static Image splashImage;
	public static BitmapFont titleFont;
	public static BitmapFont uiFont;
	public static BitmapFont comicFont;
	/**
	 * Flipped by the cheat with value 1; while true menu 23 enables all six items and action 7
	 * always goes to menu 23.
	 */
	public static boolean cheatMode;
	/**
	 * Set by the last loading step; saveData does nothing before it, and the save-error message is
	 * drawn only after it.
	 */
	private static boolean assetsLoaded;
	/**
	 * Set by the first paint of a splash state; the loading steps in updateTimers wait for it, so
	 * the splash is on screen before the slow loads start.
	 */
	private static boolean splashPainted;
	/**
	 * Keeps the menu 9 sound from replaying on each visit; cleared when gameplay starts and by
	 * setSoundOn with confirm.
	 */
	private static boolean menuSoundPlayed;
	/**
	 * While set, message 277 is drawn over every screen and only the select key is accepted, which
	 * clears it; saveData sets it when saving fails.
	 */
	private boolean saveErrorShown;
	private boolean saveError;
	/**
	 * Chosen language 0 to 4, kept in the save; -1 means none chosen, which sends start-up to menu
	 * 24 instead of 17.
	 */
	private static int language;
	/**
	 * pendingState is the state that a transition (state 2) enters when transitionProgress
	 * reaches 0; pendingScreen chooses the overlay GameController draws meanwhile, and
	 * pendingGameState, when not negative, is passed to GameController.changeState at the switch.
	 */
	private static byte pendingState;
	private static byte pendingScreen;
	private static byte pendingGameState;
	private static byte splashType;
	/**
	 * Created by loading step 3; applyMenuFlags refreshes the condition flags only once it exists.
	 */
	private static GameController controller;
	public static Sprite logoSprite;
	public static Sprite backgroundSprite;
	public static Sprite buttonSprite;
	static Sprite iconSprite;
	static Sprite cursorSprite;
	public static Sprite digitSprite;
	public static Sprite letterSprite;
	public static Sprite symbolSprite;
	private static Sprite panelSprite;
	/**
	 * Screen-sized offscreen image created in loading step 6; its Graphics is also handed to
	 * GameState.
	 */
	public static Image backBuffer;
	private static Graphics backGraphics;
	public static boolean helpFromPlay;
	/**
	 * Scratch {x, y, width, height} filled by UiLayer.getElementRect; several draw methods
	 * overwrite it, so its contents last only until the next such call.
	 */
	private static short[] rectBuffer;
	private static int frameCount;
	/**
	 * Milliseconds since the last soft-key change; setSoftKeys zeroes it and drawKeyHint times its
	 * slide animation from it.
	 */
	private static int softKeyTimer;
	public static int prevLeftSoftKey;
	public static int prevRightSoftKey;
	/**
	 * Title of the top menu, captured in paintScreen and drawn by drawMenuText; startTransition can
	 * replace it with a text by id.
	 */
	private static String statusText;
	/**
	 * Runs between 0 and 600 ms. updateTimers counts it down in menu 9, state 2 and gameplay and
	 * up everywhere else, and drawProgressBar uses it to slide in the top bar.
	 */
	public static int transitionProgress;
	/**
	 * Frames since the last setState; in state 4 it is the number of the loading step.
	 */
	private static int stateFrames;
	/**
	 * Top-bar y position, from minus the bar height when hidden up to 0 when fully shown;
	 * drawMenuText adds it so the title moves with the bar.
	 */
	public static int scrollOffset;
	/**
	 * clipX and clipWidth describe the column opened by drawProgressBar, which re-applies it as
	 * the clip before returning.
	 */
	private static int clipX;
	private static int clipWidth;
	/**
	 * Ten names and scores kept in descending order; submitHighScore inserts into them, and
	 * loadSaveData and saveData persist them.
	 */
	private static String[] highScoreNames;
	private static int[] highScores;
	/**
	 * Table row of the score just entered, which blinks; -1 when the table was opened without a
	 * new entry, which also switches the soft keys and what select and back do in state 5.
	 */
	private static int highlightIndex;
	/**
	 * First table row shown; paintScreen clamps it to the rows that fit.
	 */
	private static int scrollIndex;
	private Image anyKeyImage;
	public static boolean suspended;
	/**
	 * 65 selectable characters laid out 13 per row; moveCursor's constants 64 and 65 and the row
	 * math in setState depend on this length.
	 */
	private static char[] charTable;
	private static String enteredName;
	private static boolean nameEntry;
	private static short[] boxRect;
	private static UiLayer namePanel;
	/**
	 * 0 while the cursor is on the character grid, 1 and 2 for the two options below it (1 removes
	 * a character, 2 submits), 3 while the empty-name message shows.
	 */
	private static byte nameEntryState;
	private static int nameLength;
	private static int cursorIndex;
	private static int charsPerRow;
	private static int rowCount;
	private static int lastRowStart;
	private static int lastRowLength;
	/**
	 * Area of element 29 of the name panel; the character grid is centred across it and starts at
	 * its top.
	 */
	private static short[] titleRect;
	private int charCount;
	/**
	 * spriteTable, fontTable, constantTable and panelTable are sized by the header of resource 11
	 * and read through the static getters; setSprite fills sprite slots by number.
	 */
	private static Sprite[] spriteTable;
	private static BitmapFont[] fontTable;
	private static int[] constantTable;
	private static byte constantCount;
	private static short panelCount;
	private static UiLayer[] panelTable;
	/**
	 * Text block of the current language; getText reads string offsets and zero-terminated strings
	 * from it.
	 */
	private static byte[] dataBytes;
	/**
	 * Fourth header field of the text block; hasExtraData is true when it is positive, which turns
	 * on the loading text and the drawn any-key text.
	 */
	private static short dataCount;
	/**
	 * First byte of the save. Besides choosing items through conditions -2 and -3, it gates
	 * playSound, and clearing it stops the music.
	 */
	private static boolean soundOn;
	private static String[] midiFiles;
	private static MidiPlayer midiPlayer;
	/**
	 * Menu boxes indexed by menu id; menuItemOwned marks those enterMenuById created, which
	 * clearMenus drops so they are rebuilt next time.
	 */
	private MessageBox[] menuItems;
	private boolean[] menuItemOwned;
	/**
	 * Ids of the open menus with menuDepth indexing the top, -1 when empty.
	 */
	private short[] menuStack;
	private short menuDepth;
	/**
	 * Menu script: a table of record offsets by menu id at its start, a second table by command id
	 * at scriptOffset, and the records they point to.
	 */
	private byte[] scriptData;
	/**
	 * Read position shared by every script reader; nested calls move it, so callers save and
	 * restore it around them.
	 */
	private int scriptPos;
	private int scriptOffset;
	private byte menuCount;
	/**
	 * Bits tested by checkCondition; applyMenuFlags sets bits 2, 4, 8, 16 and 32 from the game
	 * state before a menu is shown.
	 */
	private int flags;
	/**
	 * One box shared by every menu id opened through setMenuItemType that has no box of its own.
	 */
	private MessageBox tempMenuItem;
	private static int[] crcTable;
	/**
	 * Output buffer for buildPng, written through writeInt32 at pngPos; buildPng releases it in
	 * its finally block.
	 */
	private static byte[] pngBuffer;
	private static int pngPos;
	/**
	 * Palette read by the first portion of a sheet, kept across loadImageSheetPart calls until the
	 * portion that reaches the last sprite releases it.
	 */
	private static byte[] paletteData;
	/**
	 * Returned by readRecordChunks when the header is present but its length field disagrees;
	 * loadSaveData then runs out of data and resets the save.
	 */
	private static byte[] emptyBytes;

	///////////////////////////////////////////////////////////////////////////////////////////////
	/// static{ ... }
	///////////////////////////////////////////////////////////////////////////////////////////////
	static
	{
		keyHintsHidden = true;
		leftSoftKey = -1;
		rightSoftKey = -1;
		lock = new Object();
		state = -1;
		resIs = null;
		exitPending = false;
		gmgUrl = null;
		canPlaySound = true;
		repainting = false;
		frameLock = new Object();
		// Seeded from the clock, so randomInt differs between runs.
		random = new Random(System.currentTimeMillis());
		resourceIds = new short[]
		{
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 300, 
		    301, 302, 303, 304, 305, 500, 501, 502, 503, 504, 505, 600, 700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710, 711, 712, 713, 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
		    1011, 1012, 1013, 1014, 1015, 1016, 1017, 2000, 3000, 5000, 6000
		};
		errorMessage = "Error";
		language = -1;
		pendingScreen = -1;
		pendingGameState = -1;
		splashType = 0;
		rectBuffer = new short[4];
		softKeyTimer = 200;
		prevLeftSoftKey = -1;
		prevRightSoftKey = -1;
		stateFrames = -1;
		highScoreNames = new String[10];
		highScores = new int[10];
		highlightIndex = -1;
		suspended = false;
		charTable = new char[]
		{
			'A', 'Æ', 'Â', 'À', 'Á', 'Ä', 'B', 'C', 'Ç', 'D', 'E', 'Ê', 'È', 'É', 'Ë', 'F', 'G', 'H', 'I', 'Î', 'Ì', 'Í', 'Ï', 'J', 'K', 'L', 'M', 'N', 'Ñ', 'O', 'Ô', 'Ò', 'Ó', 'Ö', '\\', 'P', 'Q', 'R', 'S', 'T', 'U', 'Û', 'Ù', 'Ú', 'Ü', 'V', 'W', 'X', 'Y', 'Z', 'ß', '-', '&', '?', '!', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
		};
		boxRect = new short[4];
		titleRect = new short[4];
		midiFiles = new String[]
		{
			"1.mid", "2.mid", "3.mid", "4.mid", "5.mid", "6.mid", "7.mid", "8.mid", "9.mid", "10.mid", "11.mid", "12.mid", "13.mid", "14.mid", "15.mid", "16.mid", "17.mid", "18.mid", "19.mid", "20.mid",
		    "21.mid", "22.mid", "23.mid", "24.mid", "25.mid", "26.mid", "27.mid", "28.mid", "29.mid"
		};
		// MidiPlayer receives the 29 file names; sounds are later requested by number through
		// playSound.
		midiPlayer = new MidiPlayer(midiFiles);
		emptyBytes = new byte[1];
	}

	// Replaces the "$VERSION" placeholder with the MIDlet version
    private String insertVersion(String str)
    {
        int i;
        // Tries the placeholder as written, then in lower case; only the first occurrence is
        // replaced, keeping the text before and after it.
        if( (i = str.indexOf("$VERSION")) == -1 )
            i = str.indexOf("$VERSION".toLowerCase());
        if( i == -1 )
            return str;
        String before = str.substring(0, i);
        String version;
        try
        {
            version = getAppProperty("MIDlet-Version");
        }
        catch (Exception exception)
        {
        	// Used when reading the property throws.
        	version = "1.0.0";
        }
        String after = str.substring(i + "$VERSION".length());
        return before + version + after;
    }
	/**
	 * Copies a whole resource into memory in 256-byte reads. An unknown id returns null, because
	 * the null stream from openResource throws inside the try.
	 */
	private static byte[] loadResourceBytes(int resId)
	{
		try
		{
			DataInputStream instream =  GameEngine.openResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer [] = new byte[256];
			int len = 0;
			while ((len = instream.read(buffer,0, 256)) > 0) 
			{
					out.write(buffer, 0, len);
			}
			instream.close();
			return out.toByteArray();
		} catch (Exception exception)
		{
			return null;
		}
	}
	/**
	 * Opens resource id. Ids listed in resourceIds are files named by the id and come back as the
	 * raw stream; any other id is an entry inside the bundle named by the largest listed id below
	 * it, copied into memory. E.g. 700 opens file 700 directly, 218 looks up entry 218 in bundle
	 * 217. Returns null for -1 or on any error.
	 */
	public static DataInputStream openResource(int id)
	{
		if (id == -1)
			return null;
		try
		{
			short bundleId = -1;
			// Scanning from the top down makes the first id not above the request win; for 1500
			// the scan stops at 1017.
			for (int i = resourceIds.length -1; i >= 0; i--)
			{
				if (id >= resourceIds[i])
				{
					bundleId = resourceIds[i];
					break;
				}
			}
			// Closing the previous raw stream here is why only one directly returned stream can be
			// open at a time.
			if (resIs != null)
			{
				try
				{
					resIs.close();
				} catch (Exception exception)
				{
				}
			}
			resIs = null;
			// The class of a string literal is used only to reach getResourceAsStream with an
			// absolute path.
			resIs = new DataInputStream("".getClass().getResourceAsStream("/" + bundleId));
			if (bundleId != id)
			{
				// bundle header: size, entry count, entry ids, entry offsets
				resIs.readInt();
				byte numEntries = resIs.readByte();
				int foundOffset = -1;
				// Every id is read so the stream ends at the offset table; a repeated id resolves
				// to its last index, and foundOffset stays -1 when the id is absent.
				for (int i = 0; i < numEntries; i++)
				{
					if (id == resIs.readShort())
					{
						foundOffset = i;
					}
				}
				// Skipping foundOffset 4-byte entries makes the next two ints this entry's start
				// and the next entry's start; their difference is the size.
				if (foundOffset > 0)
				{
					int skipBytes = foundOffset << 2;
					while ((skipBytes = (int)(skipBytes - resIs.skip(skipBytes))) > 0)
					{
					}
				}
				int offset, offset2, size;
				offset = resIs.readInt();
				offset2 = resIs.readInt();
				size = offset2 - offset;
				// Offsets count from the start of the bundle, so the bytes already read are
				// subtracted: 4 for the size, 1 for the count, 2 per id, 4 per skipped offset and
				// 8 for the two offsets read. With 3 ids and foundOffset 1 that is 23, so the skip
				// is offset - 23.
				int skipBytes = offset - (foundOffset << 2) - 1 - 4 - 4 - (numEntries << 1) - 4;
				while ((skipBytes = (int)(skipBytes - resIs.skip(skipBytes))) > 0)
				{
				}
				byte buffer[] = new byte[size];
				resIs.readFully(buffer);
				// A sub-entry is copied so its stream stays valid after resIs is closed by a later
				// call.
				return new DataInputStream(new ByteArrayInputStream(buffer));
			}
			return resIs;
		}
		catch (Exception exception) 
		{
			return null;
		}
	}
	
	/**
	 * State 10 paints the message with a prompt, and its key handler exits on key code 48.
	 */
	public static void showError(String errorMessage)
	{
		GameEngine.errorMessage = errorMessage;
		GameEngine.instance.setState((byte)10);
	}
	
	/**
	 * The first call creates and starts the game thread, which sets up the canvas itself; later
	 * calls only put the existing canvas back on the display, so run() is never started twice.
	 */
	public void startApp_123456()
	{
		running = false;
		GameCanvas.hidden = false;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
		else
		{
			if (display == null)
			{
				display = Display.getDisplay(this);
			}
			display.setCurrent(canvas);
		}
	}
	
    /**
     * Errors from destroyApp are ignored so notifyDestroyed is always reached; setting destroyed
     * ends run()'s loop, and exitPending the canvas watchdog.
     */
    private boolean tryDestroy()
    {
        try
        {
            destroyApp(true);
        }
        catch (Exception e)
        {
        }
        destroyed = true;
        exitPending = true;
        notifyDestroyed();
        return true;
    }
	/**
	 * Stops the music and clears running; the main loop keeps going until tryDestroy sets
	 * destroyed.
	 */
	public void destroyApp(boolean deleteApp)
	{
        midiPlayer.stop();
        running = false;
	}
	
	public void pauseApp()
	{
        if (exitPending)
            return;
	}
	
    /**
     * Stops the music and waits 300 ms, hands url to platformRequest when one is set (run() reads
     * it from the GMGUrl property), then waits 500 ms and shuts down through tryDestroy.
     */
    private void requestPlatformExit(String url)
    {
        exitPending = true;
        try
        {
            midiPlayer.stop();
            Thread.sleep(300L);
        }
        catch (Exception exception) {}
        if (url != null)
            try
            {
                platformRequest(url);
            }
            catch (Exception exception) {}
        try
        {
            Thread.sleep(500L);
            tryDestroy();
        }
        catch (Exception exception) {}
    }
    
	/**
	 * Main thread body: reads GMGUrl, creates the full-screen canvas, enters loading state 4 and
	 * loops until destroyed. Each pass drains the event queue under lock, advances timers by the
	 * clamped delta under lock, sleeps 10 ms and repaints; while suspended it only repaints every
	 * 100 ms. Throwables inside a pass are swallowed, so one failed frame does not end the loop.
	 */
	public void run()
	{
		int keyCode;
		Object args [];
		try
		{
			gmgUrl = getAppProperty("GMGUrl");
		}
		catch (Exception exception)
		{
			gmgUrl = null;
		}
		try
		{
			instance = this;
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
			assetsLoaded = false;
			setSoftKeys(-1, -1);
			softKeyTimer = 200;
		}
		catch (Throwable ex)
		{
		}
		try
		{
			// From here on drawKeyHint draws.
			keyHintsHidden = false;
			setState((byte)4);
			if (display == null)
			{
				display = Display.getDisplay(this);
			}
			display.setCurrent(canvas);
			lastTime = System.currentTimeMillis();
		}
		catch (Throwable ex)
		{
			showError(ex.toString());
		}
		while (!destroyed)
		{
				try
				{
					if (suspended)
					{
						repaintFrame();
						Thread.sleep(100);
						continue;
					}
					synchronized (GameEngine.lock)
					{
						while ((args = dequeueEvent()) != null)
						{
							switch (((Integer)args[0]).intValue())
							{
								default:
									break;
									
								case 1:
									{
										keyCode = ((Integer)args[1]).intValue();
										// Keys arriving before a new state has been painted are
										// dropped, digits for the cheat buffer included.
										if (dirty)
											break;
										// Digits 48 to 57 are stored as themselves; any other key
										// is stored as '-', which breaks a partly typed code.
										typedInput.append(((keyCode >= 48 && keyCode <= 57) ? (char)keyCode : '-'));
										// Past 12 characters the oldest 12 - maxCodeLength are
										// removed; with an 8-digit code a 13-character buffer
										// loses 4 and keeps 9, still enough to end with a whole
										// code.
										if (typedInput.length() > 12)
										{
											typedInput.delete(0, 12 - maxCodeLength);
										}
										int cheatValue = -1;
										for (int i = 0; i < cheatCodes.size(); i++)
										{
											String cheatString = (String)cheatCodes.elementAt(i);
											if (typedInput.toString().endsWith(cheatString))
											{
												cheatValue = ((Integer)cheatValues.elementAt(i)).intValue();
												break;
											}
										}
										// A matched code consumes the key, so it is not also
										// handled as navigation.
										if (cheatValue != -1)
										{
											if (cheatValue == 1)
											{
												playSound((short)1);
												cheatMode = !cheatMode;
											}
											break;
										}
										// map the number keys to the directional and fire codes
										switch (keyCode)
										{
											default:
												break;
												
											// Key 2 becomes -1, 4 becomes -3, 5 becomes -6, 6
											// becomes -4 and 8 becomes -2, the codes the handlers
											// below treat as up, left, select, right and down.
											case 50:
												keyCode = -1;
												break;
												
											case 52:
												keyCode = -3;
												break;
												
											case 53:
												keyCode = -6;
												break;
												
											case 54:
												keyCode = -4;
												break;
												
											case 56:
												keyCode = -2;
												break;
										}
										// While the save-error message is up every key but select
										// is swallowed; select hides it and restores the soft
										// keys.
										if (saveErrorShown)
										{
											if (keyCode == -6)
											{
												saveErrorShown = false;
												updateSoftKeys();
											}
											break;
										}
										switch (state)
										{
											default:
												break;
											
											case -5:
												GameController.handleKey(keyCode);
												break;
												
											case -3:
												// Menu keys act only after the first 600 ms in the
												// menu state.
												if (elapsedTime > 600)
												{
													switch (getCurrentMenuId())
													{
														case 1:
															// In menu 1 with helpFromPlay set, the back key
															// returns straight to gameplay instead of running
															// the menu's back action.
															if (helpFromPlay && keyCode == -7)
															{
																helpFromPlay = false;
																setState((byte)-5);
															} else
															{
																handleMenuKey(keyCode);
															}
															break;
															
														case 4:
															// In menu 4, select goes to gameplay through a
															// transition (startTransition) and back does nothing.
															if (keyCode == -6)
															{
																startTransition((byte)2, (byte)2, (short)-1);
															}
															else if (keyCode != -7)
															{
																handleMenuKey(keyCode);
															}
															break;
															
														case 5:
															if (keyCode == -6)
															{
																// Only a positive score at least equal to the tenth
																// entry opens name entry; otherwise menu 33 follows.
																if (GameState.campaignScore >= highScores[9] && GameState.campaignScore > 0)
																{
																	setState((byte)3);
																} else
																{
																	startMenuScreen(33);
																}
															}
															break;
															
														default:
															handleMenuKey(keyCode);
															break;
													}
												}
												break;
												
											case 3:
												{
													// Select dismisses the empty-name message and puts
													// the focus back on the submit option.
													if (nameEntryState == 3 && keyCode == -6)
													{
														nameEntryState = 2;
														nameEntry = true;
														break;
													}
													switch (keyCode)
													{
														default:
															break;
														
														case -7:
															// Back always removes the last character, wherever
															// the focus is.
															if (nameLength > 0)
															{
																nameLength--;
																trimEnteredName();
															}
															break;
															
														case -6:
															switch (nameEntryState)
															{
																case 0:
																	enteredName = enteredName + charTable[cursorIndex];
																	nameLength++;
																	trimEnteredName();
																	// Six characters is the limit; reaching it moves the
																	// focus to submit, and the up key then no longer
																	// returns to the grid.
																	if (nameLength >= 6)
																	{
																		nameEntryState = 2;
																	}
																	break;
	
																case 1:
																	if (nameLength > 0)
																	{
																		nameLength--;
																		trimEnteredName();
																	}
																	break;
	
																case 2:
																	// An empty name is not submitted; message 48 is
																	// shown instead.
																	if (nameLength == 0)
																	{
																		nameEntryState = 3;
																		break;
																	}
																	submitHighScore();
																	break;
															}
															break;
														
														case -4:
															switch (nameEntryState)
															{
																case 0:
																	moveCursor(1);
																	break;
	
																case 1:
																	nameEntryState = 2;
																	break;
															}
															break;
															
														case -3:
															switch (nameEntryState)
															{
																case 0:
																	moveCursor(-1);
																	break;
	
																case 2:
																	nameEntryState = 1;
																	break;
															}
															break;
															
														case -2:
															if (nameEntryState == 0)
															{
																int newIndex;
																// Moving down past the last row leaves the grid: the
																// left half of the row goes to option 1, the right
																// half to option 2. With 13 per row and 5 rows,
																// cursor 55 gives 68, row 5 is past row 4 and column
																// 3 is in the left half, so option 1.
																if ((newIndex = cursorIndex + charsPerRow) >= charCount)
																{
																	if (newIndex / charsPerRow > rowCount - 1)
																	{
																		if (newIndex % charsPerRow < charsPerRow / 2)
																		{
																			nameEntryState = 1;
																		} else {
																			nameEntryState = 2;
																		}
																	} else
																	{
																		// Reached only when the row below is partly filled;
																		// the cursor lands on the last character.
																		cursorIndex = charCount - 1;
																	}
																} else
																{
																	cursorIndex = newIndex;
																}
															}
															break;
	
														case -1:
															{
																int newIndex = cursorIndex - charsPerRow;
																switch (nameEntryState)
																{
																	case 0:
																		if (newIndex >= 0)
																		{
																			cursorIndex = newIndex;
																		}
																		break;
																	case 1:
																	case 2:
																		if (nameLength < 6)
																		{
																			// Going back up puts the cursor under the option it
																			// left: from option 2 with the old column in the
																			// left half it goes to 52 + 3 * 13 / 4 = 61, from
																			// option 1 with the old column in the right half to
																			// 52 + 13 / 4 = 55; otherwise it keeps its old
																			// position.
																			if (newIndex % charsPerRow < charsPerRow / 2)
																			{
																				if (nameEntryState == 2)
																				{
																					cursorIndex = lastRowStart + 3 * lastRowLength / 4;
																				}
																			} else if (nameEntryState == 1)
																			{
																				cursorIndex = lastRowStart + lastRowLength / 4;
																			}
																			nameEntryState = 0;
																		}
																		break;
																}
																break;
															}
													}
													// After each key the soft keys are refreshed, the
													// right one shown only while the name is not empty.
													if (state == 3)
													{
														int command = -1;
														if (nameLength > 0)
														{
															command = 55;
														}
														setSoftKeys(49, command);
													}
													break;
												}
												
											case 5:
												switch (keyCode)
												{
													case -7:
														// Back leaves the table only when it was opened
														// without a new entry; select acts only after a new
														// entry.
														if (highlightIndex < 0)
														{
															startMenuScreen(9);
														}
														break;
														
													case -6:
														if (highlightIndex >= 0)
														{
															// After an entry the table leads to menu 9 when menu
															// 6 is on the stack, otherwise to menu 33 with the
															// transition already complete.
															if (isInMenuStack(6))
															{
																clearMenus();
																startMenuScreen(9);
															} else
															{
																startMenuScreen(33);
																transitionProgress = 600;
																elapsedTime = 600;
															}
														}
														break;
														
													case -2:
														// Not bounded here; paintScreen clamps scrollIndex
														// before drawing.
														scrollIndex++;
														break;
														
													case -1:
														scrollIndex--;
														break;
												}
												break;
												
											case 10:
												if (keyCode == 48)
												{
													exitGame();
												}
												break;
												
											case 120:
												// Back returns to menu 9; select leaves the game
												// through requestPlatformExit with the GMGUrl link.
												if (keyCode == -7)
												{
													startMenuScreen(9);
												} else if (keyCode == -6)
												{
													requestPlatformExit(gmgUrl);
												}
												break;
										}
										break;
									}
									
								// Command events are dequeued and dropped.
								case 2:
									break;
							}
						}
					}
					if (state == -2)
					{
						repaintFrame();
					}
					synchronized (GameEngine.lock)
					{
						long newTime = System.currentTimeMillis();
						long delta;
						// A negative delta means the clock went backwards; the last good delta, or
						// 250 ms if there is none, is used instead.
						if ((delta = newTime - lastTime) < 0L)
						{
							if (lastDelta > 0L)
							{
								delta = lastDelta;
							} else
							{
								delta = 250L;
							}
						}
						else
						{
							// Long stalls count as 250 ms, so a 900 ms pause advances every timer
							// by only 250.
							if (delta > 250L)
							{
								delta = 250L;
							}
							lastDelta = delta;
						}
						lastTime = newTime;
						elapsedTime += (int)delta;
						timer -= (int)delta;
						updateTimers((int)delta);
					}
					Thread.sleep(10);
					repaintFrame();
				} catch (Throwable t)
				{
				}
			}
	}
	/**
	 * Calls canvas.renderFrame, then forces the repaint and waits for it with serviceRepaints,
	 * sleeping 20 ms before and after; every loop pass paces itself through this.
	 */
	private void repaintFrame()
	{
        if( canvas == null )
            return;
        canvas.renderFrame();
        try
        {
            Thread.sleep(20L);
        }
        catch (Exception exception) { }
        canvas.repaint();
        canvas.serviceRepaints();
        try
        {
            Thread.sleep(20L);
        }
        catch (Exception exception) { }
	}
	/**
	 * Marks the opened box as type 1, so the next menu opened is stacked on top of it instead of
	 * replacing it.
	 */
	public final void startMenuScreen(int screen)
	{
		setState((byte)-3);
		enterMenuById((short)screen, true);
		MessageBox mb = getCurrentMenu();
		mb.type = 1;
	}

	/**
	 * screen is not read: this always switches to the menu state and opens menu 6 as type 3.
	 */
	public final void setMenuSequence(short screen)
	{
		setState((byte)-3);
		setMenuItemType((short)6, (byte)3);
	}
	
	/**
	 * Select runs the script of the highlighted item, back runs the menu's backAction when it is
	 * not negative, and any other key goes to the box for navigation.
	 */
	private boolean handleMenuKey(int keyCode)
	{
		final MessageBox mb = getCurrentMenu();
		switch(keyCode)
		{
			case -6:
				runScript((short)mb.selectedAction());
				break;
			case -7:
				if (mb.backAction >= 0)
				{
					runScript(mb.backAction);
				}
				break;
			default:
				mb.handleKey(keyCode); 
				break;
		}
		return true;
	}
	public final void resetActivityTimer()
	{
		lastActivityTime = System.currentTimeMillis();
	}
	
	/**
	 * Draws the loading box centred on screen, lowered by half the splash height in states 4 and
	 * 7: two 7-pixel squares, black and grey, swap corners inside a 14-pixel frame, followed by
	 * text 5 when the text block has entries. animTick grows by 30 per call, so each of the four
	 * poses lasts three calls.
	 */
	public final void drawSpinner(Graphics g)
	{
		final BitmapFont font = uiFont;
		animTick += 30;
		int textWidth = 0;
		short fontHeight = 0;
		String str = "";
		int width = 20;
		if (font != null)
		{
			fontHeight = font.glyphHeight;
			if (hasExtraData())
			{
				str = GameEngine.getText(5).trim() + " ";
				if ((textWidth = font.getTextWidth(str)) > 0)
				{
					// 20 pixels for the squares plus the text width plus 3 padding; text 40 wide
					// gives a box 63 wide.
					width = 20 + (textWidth + 3);
				}
			}
		}
		int splashOffset = 0;
		if ((state == 4 || state == 7) && splashImage != null)
		{
			splashOffset = splashImage.getHeight() / 2;
		}
		int height = Math.max(fontHeight, 14) + 6;
		int left = (screenWidth - width) >> 1;
		int top = ((screenHeight - height) >> 1) + splashOffset;
		g.setColor(16777215);
		g.fillRect(left, top, width, height);
		g.setColor(0);
		g.drawRect(left, top, width - 1, height - 1);
		int x = 0;
		int y = 0;
		// Phase 0 puts black top-left, 1 bottom-left, 2 bottom-right and 3 top-right, with grey
		// always opposite at (7 - x, 7 - y).
		switch ((animTick % 360) / 90)
		{
			default:
				break;
				
			case 1:
				y = 7;
				break;
				
			case 2:
				x = 7;
				y = 7;
				break;
				
			case 3:
				x = 7;
				break;
		}
		int boxLeft = left + 3;
		int boxTop = top + 3;
		g.setColor(0);
		g.fillRect(boxLeft + x, boxTop + y, 7, 7);
		g.setColor(11184810);
		g.fillRect(boxLeft + (7 - x), boxTop + (7 - y), 7, 7);
		g.setColor(0);
		g.drawRect(boxLeft, boxTop, 13, 13);
		if (font != null && textWidth > 0)
		{
			font.drawTextAligned(g, str, boxLeft + 14 + 6, top + 3 + (14 - font.glyphHeight >> 1), textWidth, (short)1);
		}
	}
	public final void repaintNow()
	{
		repainting = true;
		repaintFrame();
		repainting = false;
	}
	
	protected final void postKeyEvent(int keyCode)
	{
		enqueueEvent(1, new Integer(keyCode));
	}
	
	protected final void postCommand(int command)
	{
		enqueueEvent(2, new Integer(command));
	}
	
	/**
	 * The loop always leaves index at 0, the only slot of the one-slot queue; if that slot still
	 * holds an event not yet dispatched, the new event is dropped.
	 */
	private void enqueueEvent(int type, Object data)
	{
		synchronized (eventTypes)
		{
			int index;
			// wrap the write index into the queue
			for (index = writeIndex + 1; index >= 1; index--)
			{
				;
			}
			if (eventTypes[index] != 0)
			{
				return;
			}
			eventTypes[index] = type;
			eventData[index] = data;
			writeIndex = index;
		}
	}
	
	/**
	 * Returns {type, data} from the read slot and frees it, or null when it is empty; run() calls
	 * it until null. As in enqueueEvent, the index loop brings readIndex back to 0.
	 */
	private Object[] dequeueEvent()
	{
		synchronized (eventTypes)
		{
			int eventType;
			if ((eventType = eventTypes[readIndex]) == 0)
			{
				return null;
			}
			Object args[] = new Object[2];
			args[0] = new Integer(eventType);
			args[1] = eventData[readIndex];
			eventTypes[readIndex] = 0;
			eventData[readIndex] = null;
			readIndex++;
			// wrap the read index into the queue
			while (readIndex >= 1)
			{
				readIndex--;
			}
			
			return args;
		}
	}
	
	public static int randomInt()
	{
		return Math.abs(random.nextInt());
	}
	
	/**
	 * Does one frame of per-state work for timeOffset milliseconds, then moves the shared
	 * transition counter and advances stateFrames and softKeyTimer; run() calls it once per pass
	 * under lock.
	 */
	private void updateTimers(int timeOffset)
	{
		switch (state)
		{
			case -5:
				if (timeOffset > 250) timeOffset = 250;
				GameController.tick(timeOffset);
				break;
			case -3:
				if (!isOverlayMenu(getCurrentMenuId()))
				{
					if (transitionProgress > 300)
						transitionProgress = 300;
				}
				break;
			case -2:
				// Shutdown happens on the update after the one that entered state -2, once
				// stateFrames has advanced.
				if (stateFrames >= 1)
				{
					tryDestroy();
				}
				break;
			case -1:
				setState((byte)-4);
				break;
			case 2:
				// transitionProgress, set to 600 by startTransition and counted down below, reaching 0
				// ends the transition: the pending state is entered and the pending game state
				// handed to GameController.
				if (transitionProgress == 0)
				{
					setState(pendingState);
					if (pendingGameState >= 0)
					{
						GameController.changeState(pendingGameState);
						pendingGameState = -1;
					}
					pendingScreen = -1;
				}
				break;
			case 4:
				// Nothing loads until paintScreen has drawn a splash; each following pass runs the
				// one step numbered by stateFrames, after a garbage collection.
				if (!splashPainted)
				{
					return;
				}
				try
				{
					Thread.sleep(20);
				} 
				catch (Exception exception)
				{
				}
				// assets are loaded one step per frame
				if (!assetsLoaded)
				{
					System.gc();
					switch (stateFrames)
					{
						// Steps 0 and 2 do nothing.
						case 1:
							{
								// Registers the only cheat code, with value 1, and widens
								// maxCodeLength to its 8 digits.
								String cheatCode = "84832262";
								cheatCodes.addElement(cheatCode);
								cheatValues.addElement(new Integer(1));
								int codeLength = cheatCode.length();
								if (codeLength > maxCodeLength)
								{
									maxCodeLength = codeLength;
								}
								break;
							}
						
						case 3:
							// Creates the controller, then reads the save, which
							// also sets the language used by step 5.
							controller = new GameController();
							loadSaveData();
							break;
							
						case 4:
							uiFont = new BitmapFont();
							if (!uiFont.load(GameEngine.openResource(3)))
							{
								showError("UI font init failure");
							}
							comicFont = new BitmapFont();
							if (!comicFont.load(GameEngine.openResource(5)))
							{
								showError("Comic font init failure");
							}
							titleFont = new BitmapFont();
							if (!titleFont.load(GameEngine.openResource(4)))
							{
								showError("Title font init failure");
							}
							break;
	
						case 5:
							try
							{
								// Without a saved language the language 0 text block, resource 6,
								// is loaded.
								int tempLanguage = language;
								if (tempLanguage < 0)
								{
									tempLanguage = 0;
								}
								loadDataBlock(tempLanguage + 6);
							} catch (Exception exception)
							{
							}
							break;
	
						case 6:
							{
								GameState.backBufferGraphics = backGraphics = (backBuffer = Image.createImage(screenWidth, screenHeight)).getGraphics();
								backgroundSprite = new Sprite();
								backgroundSprite.load(GameEngine.openResource(200));
								try {Thread.sleep(20);} catch (Exception e) {}
								logoSprite = new Sprite();
								logoSprite.load(GameEngine.openResource(700));
								DataInputStream dis = GameEngine.openResource(217);
								panelSprite = new Sprite();
								panelSprite.load(dis, 1);
								break;
							}
	
						case 7:
							{
								// Resource 11 must come first: it allocates spriteTable, which the
								// setSprite calls below fill.
								DataInputStream dis = GameEngine.openResource(11);
								try {Thread.sleep(20);} catch (Exception e){}
								loadPanels(dis);
								try {Thread.sleep(20);} catch (Exception e){}
								buttonSprite = new Sprite();
								buttonSprite.load(GameEngine.openResource(303));
								iconSprite = new Sprite();
								iconSprite.load(GameEngine.openResource(304));
								cursorSprite = new Sprite();
								cursorSprite.load(GameEngine.openResource(305));
								digitSprite = new Sprite();
								digitSprite.load(GameEngine.openResource(300), 2);
								letterSprite = new Sprite();
								letterSprite.load(GameEngine.openResource(301), 2);
								symbolSprite = new Sprite();
								symbolSprite.load(GameEngine.openResource(302), 2);
								GameEngine.setSprite((short)1, buttonSprite);
								GameEngine.setSprite((short)7, iconSprite);
								GameEngine.setSprite((short)8, cursorSprite);
								GameEngine.setSprite((short)3, digitSprite);
								GameEngine.setSprite((short)4, letterSprite);
								GameEngine.setSprite((short)5, symbolSprite);
								GameEngine.setSprite((short)6, panelSprite);
								GameEngine.setSprite((short)0, backgroundSprite);
								try {Thread.sleep(20);} catch (Exception e){}
								break;
							}
	
						case 8:
							// Resource 12 sizes menuItems and supplies the script; flag 64 starts
							// cleared.
							loadMenuHeader(GameEngine.openResource(12));
							try {Thread.sleep(20);} catch (Exception e){}
							setFlag((short)64, false);
							break;
							
						case 9:
							GameController.loadAssets();
							try {Thread.sleep(20);} catch (Exception e){}
							GameController.offsetLayout();
							try {Thread.sleep(20);} catch (Exception e){}
							// Ends the loading sequence and enables saving.
							assetsLoaded = true;
							break;
					}
				}
				// The splash stays at least 2500 ms in state 4 even when loading finishes sooner.
				if (elapsedTime > 2500 && assetsLoaded)
				{
					setState((byte)7);
				}
				break;
				
			case 7:
				if (elapsedTime > 2500)
				{
					// Without a chosen language the first menu is 24; with one it is 17.
					if (language == -1)
					{
						startMenuScreen(24);
					} else
					{
						if (language == -1)
						{
							language = 0;
						}
						startMenuScreen(17);
					}
					// Releases the splash image once the menus start.
					splashImage = null;
				}
				break;
		}
		// In menu 9, state 2 and gameplay the counter runs down to 0, everywhere else up to 600; a
		// 250 ms frame takes it from 600 to 350 in state 2.
		if (state == -3 && getCurrentMenuId() == 9 ||
			state == 2 ||
			state == -5)
		{
			if ((transitionProgress -= timeOffset) < 0)
			{
				transitionProgress = 0;
			}
		}
		else if ((transitionProgress += timeOffset) > 600)
		{
			transitionProgress = 600;
		}
		stateFrames++;
		softKeyTimer += timeOffset;
	}
	/**
	 * Recomputes the soft-key pair through setSoftKeys. The save-error message comes first;
	 * otherwise the pair comes from GameController in gameplay, from the top box's leftSoftKey and
	 * rightSoftKey in menus, and from fixed pairs in states 120 and 5, where a table with a new
	 * entry shows only the left key.
	 */
	private void updateSoftKeys()
	{
		if (saveErrorShown)
		{
			setSoftKeys(53, -1);
		}
		else
		{
			switch (state)
			{
				default:
					break;
				
				case -5:
					GameController.refreshSoftKeys();
					break;
					
				case -3:
					MessageBox item;
					if ((item = getCurrentMenu()) != null)
					{
						setSoftKeys(item.leftSoftKey, item.rightSoftKey);
					}
					break;
					
				case 120:
					setSoftKeys(49, 50);
					break;
					
				case 5:
					if (highlightIndex >= 0)
					{
						setSoftKeys(53, -1);
					} else
					{
						setSoftKeys(-1, 50);
					}
					break;
			}
		}
	}
	
	/**
	 * Records a new soft-key pair, keeping the old one and zeroing softKeyTimer so drawKeyHint
	 * animates the change; the same pair again changes nothing, so the animation is not restarted.
	 */
	public final void setSoftKeys(int left, int right)
	{
			if (leftSoftKey == left && rightSoftKey == right)
			{
				return;
			}
			softKeyTimer = 0;
			prevLeftSoftKey = leftSoftKey;
			prevRightSoftKey = rightSoftKey;
			rightSoftKey = right;
			leftSoftKey = left;
	}
	
	public static int getState()
	{
		return (state);
	}
	/**
	 * Enters state. Leaving gameplay stops the music, then the per-state setup runs; elapsedTime
	 * and stateFrames restart at 0, and dirty blocks input until the next paint. Setting the
	 * current state again does nothing at all.
	 */
	public final void setState(byte state)
	{
		if (state == GameEngine.state)
		{
			return;
		}
		int oldState = GameEngine.state;
		if (oldState == -5)
		{
			midiPlayer.stop();
		} else if (oldState == -3)
		{
			paused = false;
		}
		oldState = GameEngine.state;
		GameEngine.state = state;
		elapsedTime = 0;
		switch (state)
		{
			case 3:
				// The focus starts on the submit option with an empty name.
				nameEntry = true;
				nameEntryState = 2;
				enteredName = "";
				nameLength = 0;
				(namePanel = GameEngine.panelTable[31]).setBounds(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				namePanel.getElementRect(29, GameEngine.titleRect);
				charsPerRow = 13;
				// With 65 characters and 13 per row this gives 5 rows, the last starting at 52 and
				// holding 13.
				rowCount = charCount / charsPerRow;
				lastRowStart = (rowCount - 1) * charsPerRow;
				lastRowLength = charCount - lastRowStart;
				break;
				
			case 4:
				setSplashType((byte)1);
				break;
				
			case 5:
				scrollIndex = 0;
				updateSoftKeys();
				break;
				
			case 7:
				try {
					splashImage = Image.createImage("/2");
				} catch (Throwable exception) {
				}
				break;
			
			case 120:
				updateSoftKeys();
				break;
					
			case -5:
				running = false;
				clearMenus();
				menuSoundPlayed = false;
				setSprite((short)6, panelSprite);
				updateSoftKeys();
				setSplashType((byte)4);
				break;
				
			case -3:
				setSprite((short)6, panelSprite);
				// Coming from the score table keeps the current transitionProgress; from anywhere
				// else it restarts at 0.
				if (oldState != 5)
				{
					transitionProgress = 0;
				}
				setSplashType((byte)3);
				break;
		}
		stateFrames = 0;
		dirty = true;
	}
	/**
	 * State -2 is entered first, so a failing save does not bring up the save-error message; the
	 * thread shuts down a frame later in updateTimers.
	 */
	private void exitGame()
	{
		setState((byte)-2);
		saveData();
	}

	public static void stopMusic()
	{
		midiPlayer.stop();
	}
	
	public final void showInGameMenu()
	{
		startMenuScreen(27);
	}
	/**
	 * Styles 2 to 4 get the plain list setup. Style 1 boxes are framed by panel 39 for menu 9,
	 * panel 24 for the listed ids and panel 21 otherwise, then laid out full screen as type 1 with
	 * the UI font.
	 */
	private MessageBox createMenuItem(short id, byte style)
	{
		MessageBox item = new MessageBox();
		switch (style)
		{
			case 2:
			case 3:
			case 4:
				setupMenuItem(item, false);
				break;
				
			case 1:
				switch (id)
				{
					case 9:
						item.setFrame(panelTable[39], (short)-1, (short)16, (short)16, (short)18, (short)17);
						break;
						
					case 12:
					case 13:
					case 14:
					case 15:
					case 21:
					case 29:
					case 31:
						item.setFrame(panelTable[24], (short)29, (short)22, (short)22, (short)24, (short)23);
						item.setWrap(false);
						break;
						
					default:
						item.setFrame(panelTable[21], (short)29, (short)22, (short)22, (short)24, (short)23);
						item.setWrap(false);
						break;
				}
				item.setup((byte)1, uiFont, "", 3, 0, 0, screenWidth, screenHeight, 2);
				item.autoSize = true;
				item.layout();
				item.lineHeight = uiFont.glyphHeight;
				break;
		}
		return item;
	}
	
	/**
	 * True when the game is neither cleared nor in practice mode, or when a saved round exists;
	 * condition -4 uses it, and its negation sets flag 4.
	 */
	private static boolean canContinue()
	{
		return !GameState.noSave && !GameState.campaignMode || GameController.saveBytes != null;
	}
	/**
	 * Runs a menu action from script op 15. 9 and 10 start gameplay, 10 with hints and tips on; 17
	 * to 21 pick languages 0 to 4; 2 to 4 pass modes 0 to 2 to the controller; 11 to 16 start a
	 * game via action 10 and pass action - 11 to playLevel. 5, 7 and 8 reset scores or progress;
	 * most changes are saved at once.
	 */
	private void handleMenuAction(int action)
	{
		switch (action)
		{
			default:
				break;
				
			case 9:
				GameController.startGame(true);
				setState((byte)-5);
				break;
				
			case 10:
				GameController.startGame(false);
				GameState.tutorialMode = true;
				GameState.firstShopVisit = true;
				setState((byte)-5);
				break;
				
			case 0:
				// Unlike the key path in menu 5, a score of 0 still opens name entry when the
				// tenth score is also 0.
				if (GameState.campaignScore >= GameEngine.highScores[9])
				{
					setState((byte)3);
				} else
				{
					clearMenus();
					startMenuScreen(9);
				}
				break;
				 
			case 5:
				clearHighScores();
				saveData();
				break;

			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
				language = action - 17;
				try
				{
    				loadDataBlock(6 + language);
				}
				catch (Throwable e)
				{
					showError("Error loading CSL");
				}
				// When menu 9 is open, every existing box is reloaded so its labels come from the
				// new text block.
				if (isInMenuStack(9))
				{
					for (short i = 0; i < menuCount; i++)
					{
						if (menuItems[i] != null)
						{
							loadMenuItem(menuItems[i], i);
						}
					}
				}
				saveData();
				break;

			case 2:
			case 3:
			case 4:
				GameController.setMode(action - 2);
				saveData();
				break;
				
			case 8:
				GameState.noSave = true;
				GameController.saveBytes = null;
				GameState.tutorialMode = true;
				GameState.firstShopVisit = true;
				for(int i = 0; i < 6; i++)
				{
					GameState.levelUnlocked[i] = false;
				}
				saveData();
				break;
				
			case 7:
				GameState.noSave = true;
				GameController.saveBytes = null;
				saveData();
				// With neither of the first two items unlocked and no cheat the game starts at
				// once; otherwise menu 23 offers the choices.
				if (!GameState.levelUnlocked[0] && !GameState.levelUnlocked[1] && !cheatMode)
				{
					handleMenuAction(10);
				}
				else
				{
					enterMenuById((short)23, true);
				}
				break;
				
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				handleMenuAction(10);
				GameController.playLevel(action - 11);
				// Actions 13 to 16 also turn off the timer, hints and tips and take
				// budgetPresets[0] to [3] as the starting budget; action 15 uses budgetPresets[2].
				if (action >= 13)
				{
					GameState.introPending = false;
					GameState.tutorialMode = false;
					GameState.firstShopVisit = false;
					GameState.money = GameState.budgetPresets[action - 13];
				}
				GameController.changeState((byte)7);
				break;
		}
	}
	/**
	 * Replaces every occurrence, searching again from the start after each one; "a-b-c" with "-"
	 * replaced by "+" gives "a+b+c".
	 */
	public static String replaceAll(String string, String old, String replacement)
	{
		int i;
		for (; (i = string.indexOf(old, 0)) != -1; string = string.substring(0, i) + replacement + string.substring(i + old.length()));
		return string;
	}
	/**
	 * Type 1 loads splash image "/1", and leaving type 1 releases it; other types only record the
	 * value.
	 */
	private void setSplashType(byte splashType)
	{
		if (GameEngine.splashType == splashType)
		{
			return;
		}
		if (GameEngine.splashType == 1)
		{
			splashImage = null;
		}
		GameEngine.splashType = splashType;
		if (splashType == 1)
		{
			try
			{
				splashImage = Image.createImage("/1");
			} catch (Throwable exception) { }
		}
	}
	private static void clearHighScores()
	{
		for (int i = 0; i < 10; i++)
		{
			highScoreNames[i] = "-";
			highScores[i] = 0;
		}
	}
	/**
	 * Reads store "cm2" as the soundOn flag, the language byte, ten name and score pairs, then
	 * GameController's data. Any failure, including no save at all, deletes every "cm2" store,
	 * blanks the table, turns sound off, clears the language (so start-up asks for it) and marks
	 * the game cleared. Returns false in both cases.
	 */
	private boolean loadSaveData()
	{
		DataInputStream dis = null;
		try
		{
			byte data[] = readRecordChunks("cm2", true);
			dis = new DataInputStream(new ByteArrayInputStream(data));
			setSoundOn(dis.readBoolean(), false);
			GameEngine.language = dis.readByte();
			for (int i = 0; i < 10; i++)
			{
				highScoreNames[i] = dis.readUTF();
				highScores[i] = dis.readInt();
			}
			GameController.readState(dis);
			try
			{
				dis.close();
			} catch (Exception e) {}
			return false;
			
		} catch (Throwable err)
		{
		}
		deleteRecordStores("cm2");
		clearHighScores();
		// The sound flag and language may already hold bytes of the bad save; a language out of
		// 0 to 4 would make loading step 5 read another resource as a text block.
		setSoundOn(false, false);
		language = -1;
		GameState.noSave = true;
		if (dis != null)
		{
			try
			{
				dis.close();
			} catch (Exception e) {}
		}
		return false;
	}
	
	/**
	 * Writes the layout loadSaveData reads, but only after loading has finished and while no
	 * earlier save has failed; returns true when it skipped, false after trying. A failure removes
	 * the partial save and, outside shutdown, blocks further saves and shows the save-error
	 * message.
	 */
	protected final boolean saveData()
	{
		if (assetsLoaded && !saveError)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				dos.writeBoolean(soundOn);
				dos.writeByte(language);
				for (int i = 0; i < 10; i++)
				{
					dos.writeUTF(highScoreNames[i]);
					dos.writeInt(highScores[i]);
				}
				GameController.writeState(dos);
				// writeRecordStores catches its own errors and returns false; that is a failed
				// save too.
				if (!writeRecordStores("cm2", baos.toByteArray(), true, true, true))
				{
					throw new IOException();
				}
			} catch (Exception exception)
			{
				deleteRecordStores("cm2");
				if (state != -2)
				{
					saveError = true;
					saveErrorShown = true;
					updateSoftKeys();
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Draws the menu chrome. Unless fullScreen, reveal (0 to 300) opens a centred column of panel
	 * 16 whose width is that fraction of element 5, then clips to it; progress (0 to 300) slides
	 * panel 22 down from above. With reveal 150 and an element 200 wide the column is 100 wide at
	 * x 70 on a 240-pixel screen, then clipped to 91 wide from x 74.
	 */
	public static void drawProgressBar(Graphics g, int progress, int reveal, boolean fullScreen)
	{
		final UiLayer topBar = GameEngine.panelTable[22];
		clipWidth = 0;
		clipX = 0;
		if (!fullScreen && reveal > 0)
		{
			if (reveal > 300)
			{
				reveal = 300;
			}
			UiLayer frame = GameEngine.panelTable[21];
			frame.setBounds(0, 0, GameEngine.screenWidth, screenHeight);
			UiLayer background = GameEngine.panelTable[16];
			// Element 11 is hidden only while the column is drawn.
			background.setElementVisible(11, false);
			frame.getElementRect(5, GameEngine.rectBuffer);
			clipWidth = reveal * GameEngine.rectBuffer[2] / 300;
			clipX = (GameEngine.screenWidth - clipWidth) / 2;
			background.setBounds(clipX, 0, clipWidth, screenHeight);
			background.draw(g);
			clipX += 4;
			clipWidth -= 9;
			g.setClip(clipX, 0, clipWidth, screenHeight);
			GameEngine.panelSprite.draw(g, (short)0, (screenWidth - 165) / 2, (screenHeight - 157) / 2, false);
			if (progress >= 300)
			{
				frame.getElementRect(18, GameEngine.rectBuffer);
				GameEngine.iconSprite.drawStretched(g, (short)0, GameEngine.rectBuffer[0] - 1, GameEngine.rectBuffer[1] - 1, GameEngine.rectBuffer[2] + 1, 8);
			}
			background.setElementVisible(11, true);
		}
		if (progress != 0)
		{
			g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			if (progress >= 300)
			{
				progress = 300;
			}
			// Progress 150 with a bar 40 high gives -20, half the bar showing.
			GameEngine.scrollOffset = progress * topBar.height / 300 - topBar.height;
			topBar.setBounds(0, GameEngine.scrollOffset, GameEngine.screenWidth, topBar.height);
			topBar.draw(g);
		}
		// The column clip stays in force for whatever the caller draws next.
		if (!fullScreen)
		{
			g.setClip(clipX, 0, clipWidth, screenHeight);
		}
	}
	
	/**
	 * Fills a fixed 240x320 area and draws text 403 when the text block has entries, otherwise the
	 * any-key image, loaded on first use and kept.
	 */
	public final void drawAnyKeyScreen(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(16768867);
		g.fillRect(0, 0, 240, 320);
		if (uiFont != null && hasExtraData())
		{
			uiFont.drawTextInBox(g, getText(403), new short[] {1, 0, 238, 320});
		} else
		{
			try
			{
				if (anyKeyImage == null)
				{
					anyKeyImage = Image.createImage("/anykey.png");
				}
				g.drawImage(anyKeyImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Paints the current state, then resets the clip, overlays the save-error message and clears
	 * dirty, which lets run() accept keys again.
	 */
	protected final void paintScreen(Graphics g)
	{
		frameCount++;
		switch (state)
		{
			case -4:
			case 4:
			case 7:
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (splashImage != null)
				{
					int top = 0;
					if (state != 7)
					{
						top = -14;
					}
					g.drawImage(splashImage, screenWidth / 2, screenHeight / 2 + top, Graphics.HCENTER | Graphics.VCENTER);
				}
				// The first paint of a splash is what lets the loading steps in updateTimers
				// begin.
				splashPainted = true;
				if (state == 4)
				{
					drawSpinner(g);
				}
				break;
				
			case 10:
				g.setColor(16777215);
				g.fillRect(0, 0, 2048, 2048);
				g.setColor(0);
				g.drawString(errorMessage, 10, 10, Graphics.TOP|Graphics.LEFT);
				g.drawString("Press 0 to exit", 10, 10 + g.getFont().getHeight() + 2, Graphics.TOP|Graphics.LEFT);
				break;
				
			case -5:
				GameController.drawCurrent(g);
				break;
			case -3:
				{
					final int mid = getCurrentMenuId();
					MessageBox item;
					statusText = (item = getCurrentMenu()).title;
					switch (mid)
					{
						case 9:
							item.draw(g);
							drawProgressBar(g, transitionProgress, 600, true);
							break;
							
						default:
							if (isOverlayMenu(mid))
							{
								GameController.drawCurrent(g);
								// Overlay menus draw the game behind them and open the column only
								// after 300 ms in the state, since reveal is elapsedTime - 300.
								drawProgressBar(g, transitionProgress, elapsedTime - 300, false);
								item.draw(g);
							}
							else
							{
								panelTable[23].drawInBounds(g, 0, 0, screenWidth, screenHeight);
								drawProgressBar(g, transitionProgress, 600, false);
								item.draw(g);
							}
							break;
					}
					item.drawSoftKeys(g);
					break;
				}
			case 2:
				{
					MessageBox item = getCurrentMenu();
					if (pendingScreen >= 0)
					{
						GameController.drawScreen(g, pendingScreen);
					}
					else
					{
						GameController.drawCurrent(g);
					}
					// In GameState phases 11 and 7 the menu is not drawn over the transition.
					if (GameState.currentState == 11 || GameState.currentState == 7)
					{
						item = null;
					}
					// The column closes as the state ages: reveal is 300 at 0 ms and 0 at 300 ms.
					drawProgressBar(g, transitionProgress, 300 - elapsedTime, false);
					if (item != null)
					{
						item.draw(g);
					}
					break;
				}
			case 3:
				drawNameEntry(g);
				break;
			case 5:
				{
					final UiLayer frame1;
			        panelTable[23].drawInBounds(g, 0, 0, screenWidth, screenHeight);
			        drawProgressBar(g, transitionProgress, 600, false);
					(frame1 = panelTable[21]).getElementRect(29, GameEngine.rectBuffer);
			        GameController.drawBanner(g, (short)14);
			        frame1.getElementRect(22, GameEngine.rectBuffer);
			        short width = GameEngine.rectBuffer[2];
			        int x;
			        int y = GameEngine.rectBuffer[1];
			        x = (screenWidth - width) / 2;
			        y += 3;
			        int a1 = uiFont.getTextWidth("10 ");
			        // Rows that fit the element's height, at most 10; 60 pixels at 12 per line
			        // gives 5, and scrollIndex is then held within 0 to 5.
			        int i = GameEngine.rectBuffer[3] / uiFont.getLineHeight();
			        if (i > 10)
			        {
			            i = 10;
			        }
			        if (scrollIndex < 0)
			        {
			            scrollIndex = 0;
			        } else
			        if (scrollIndex + i >= 10)
			        {
			            scrollIndex = 10 - i;
			        }
			        for (int v1 = scrollIndex; v1 < scrollIndex + i; v1++)
			        {
			            // the new entry blinks
			            if (highlightIndex != v1 || elapsedTime % 400 >= 200)
			            {
			                uiFont.drawText(g, (new StringBuffer("")).append(v1 + 1).append('.').toString(), x, y);
			                uiFont.drawText(g, GameEngine.highScoreNames[v1], x + a1, y);
			                uiFont.drawTextAligned(g, (new StringBuffer("$")).append(GameEngine.highScores[v1]).toString(), x, y, width, (short)2);
			            }
			            y += uiFont.glyphHeight + uiFont.lineSpacing;
			        }
			
			        // Scroll arrows appear only when fewer than ten rows fit.
			        if (i < 10)
			        {
			            if (scrollIndex > 0)
			            {
			                frame1.drawElement(g, 24);
			            }
			            if (scrollIndex < 10 - i)
			            {
			                frame1.drawElement(g, 23);
			            }
			        }
			        break;
				}
				
			case 120:
				{
					UiLayer frame1;
			        panelTable[23].drawInBounds(g, 0, 0, screenWidth, screenHeight);
			        drawProgressBar(g, transitionProgress, 600, false);
					(frame1 = panelTable[21]).getElementRect(29, GameEngine.rectBuffer);
			        GameController.drawBanner(g, (short)120);
			        g.setClip(0, 0, 240, 320);
			        frame1.getElementRect(22, GameEngine.rectBuffer);
			        rectBuffer[0] -= 2;
			        uiFont.drawTextInBox(g, getText(401), rectBuffer);
				    break;
				}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (saveErrorShown && assetsLoaded)
		{
			GameController.drawMessage(g, getText(277));
		}
		dirty = false;
		
	}
	/**
	 * Turns a soft-key id into the backgroundSprite frame drawKeyHint draws; unknown ids give -1.
	 */
	private static int softKeyFrame(int key)
	{
		switch (key)
		{
			case 1:
				return -19;
			case 11:
			case 49:
			case 53:
				return -17;
			case 17:
			case 18:
				return -15;
			case 50:
				return -23;
			case 52:
			case 55:
				return -13;
			case 172:
				return -11;
		}
		return -1;
	}
	/**
	 * Slides soft-key hints along the bottom edge after each setSoftKeys. For the first 200 ms of
	 * softKeyTimer oldKey slides out (p from 0 to -100 percent of its width), from 200 to 400 ms
	 * nothing shows, and from 400 to 600 ms newKey slides in until p reaches 0. When both keys map
	 * to the same frame the hint is drawn at rest at once. Right-side hints use the preceding
	 * frame and a mirrored x.
	 */
	public final void drawKeyHint(Graphics g, boolean isLeft, int newKey, int oldKey)
	{
		if (keyHintsHidden)
		{
			return;
		}
		int time = softKeyTimer;
		if (softKeyFrame(newKey) == softKeyFrame(oldKey))
			time = 600;
		int key = newKey;
		int p = (time - 400) * 100 / 200 - 100;
		if (time < 200)
		{
			key = oldKey;
			p = -(time * 100) / 200;
		}
		if (key < 0)
			return;
		if (p > 0)
		{
			p = 0;
		}
		short frame = (short)softKeyFrame(key);
		int x = p * backgroundSprite.getWidth(frame) / 100;
		if (!isLeft)
		{
			frame--;
			x = screenWidth - x - backgroundSprite.getWidth(frame);
		}
		backgroundSprite.draw(g, frame, x, screenHeight - backgroundSprite.getHeight(frame), false);
	}
	/**
	 * Clears box and lays it out as a full-screen type 2 list in the UI font, at least four lines
	 * tall, framed by panel 24 when highlight is set and by panel 21 otherwise.
	 */
	public static void setupMenuItem(MessageBox item, boolean highlight)
	{
		item.clear();
		item.setup((byte)2, uiFont, "", 3, 0, 0, screenWidth, screenHeight, 2);
		int minHeight = uiFont.getLineHeight() << 2;
		item.layout();
		// If the font reports no positive line height, the laid-out height is used as the minimum.
		if (minHeight > 0)
		{
			item.minHeight = minHeight;
		}
		else
		{
			item.minHeight = item.bounds[3];
		}
		if (highlight)
		{
			item.setFrame(panelTable[24], (short)29, (short)22, (short)22, (short)24, (short)23);
		}
		else
		{
			item.setFrame(panelTable[21], (short)29, (short)22, (short)22, (short)24, (short)23);
		}
		item.setWrap(false);
	}
	/**
	 * Draws the menu title centred in the given area and shifted with the top bar by scrollOffset;
	 * returns 0 without drawing in menu 9, for the HUD box or without a title. The clip is widened
	 * to the screen for the title and restored afterwards.
	 */
	public final int drawMenuText(Graphics g, MessageBox item, int x, int y, int w, int h)
	{
		if (getCurrentMenuId() == 9 || item == GameController.textBox || statusText == null)
		{
			return 0;
		}
		int cx = 0;
		int cy = 0;
		int cw = 0;
		int ch = 0;
		if (g != null)
		{
			cx = g.getClipX();
			cy = g.getClipY();
			cw = g.getClipWidth();
			ch = g.getClipHeight();
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		y = y + scrollOffset + (h - titleFont.getWrappedHeight(statusText, w)) / 2;
		x = titleFont.drawTextAligned(g, statusText, x, y, w, (short)3);
		if (g != null)
		{
			g.setClip(cx, cy, cw, ch);
		}
		return x;
	}
	/**
	 * Draws msg in element 31 of panel 24, stretched to the 240-pixel screen less twice its left
	 * margin and made 20 pixels taller; a left margin of 10 gives width 220.
	 */
	public static void drawMessageBox(Graphics g, String msg)
	{
		if (msg == null)
		{
			return;
		}
		final UiLayer f;
		(f = GameEngine.panelTable[24]).getElementRect(31, GameEngine.rectBuffer);
		g.setClip(0, 0, 1000, 1000);
		GameEngine.rectBuffer[2] = (short)(240 - (GameEngine.rectBuffer[0] << 1));
		GameEngine.rectBuffer[3] += 20;
		GameEngine.uiFont.drawTextInBox(g, msg, GameEngine.rectBuffer);
	}
	
	/**
	 * Returns the drawn height of one item label, or with g null only measures it. A highlighted
	 * label gets panel 27 behind it, sized to the measured text width, except in state 2, in type
	 * 2 and 3 boxes and in overlay menus still opening.
	 */
	public final int drawMenuItemLabel(Graphics g, MessageBox item, int index, int x, int y, int width, int clipTop, int clipHeight, boolean highlight)
	{
		index = item.itemIndexFor(index);
		String text = item.labels[index];
		if (g != null && highlight)
		{
			int center = x + width / 2;
			uiFont.drawWrapped(null, text, 0, 0, width, (short)1, 10000, 0, 32767, true);
			int textWidth = uiFont.textWidth;
			int top = y + uiFont.glyphHeight / 2;
			if (state != 2 && (!isOverlayMenu(getCurrentMenuId()) || transitionProgress >= 600))
			{
				if (item.type != 3 && item.type != 2)
				{
					int cx = g.getClipX();
					int cy = g.getClipY();
					int cw = g.getClipWidth();
					int ch = g.getClipHeight();
					g.setClip(0, 0, screenWidth, screenHeight);
					UiLayer f;
					(f = panelTable[27]).setBounds(center - textWidth / 2 - 3, top - 3, textWidth + 4, f.height);
					f.draw(g);
					g.setClip(cx, cy, cw, ch);
				}
			}
		}
		if (g != null)
		{
			g.setClip(g.getClipX(), clipTop, g.getClipWidth(), clipHeight);
			int skipLines = 0;
			// Lines wholly above clipTop are skipped rather than drawn under the clip; with
			// clipTop 100, y 76 and 12-pixel lines, two lines are skipped and drawing starts at
			// 100.
			if (y < clipTop)
			{
				skipLines = (clipTop - y) / uiFont.getLineHeight();
				y += skipLines * uiFont.getLineHeight();
			}
			int align = 3;
			// Type 2 boxes draw labels with alignment 1, all others with 3.
			if (item.type == 2)
			{
				align = 1;
			}
			return uiFont.drawWrapped(g, text, x, y, width, (short)align, clipHeight, skipLines, 32767, false);
		}
		return uiFont.getWrappedHeight(text, width);
	}
	
	/**
	 * Starts a 600 ms transition into gameplay: screen becomes pendingScreen, choosing the overlay
	 * drawn meanwhile, and gameState the game state set when it ends; a non-negative titleId also
	 * replaces the title text.
	 */
	public final void startTransition(byte screen, byte gameState, short titleId)
	{
		if (titleId >= 0)
		{
			statusText = getText(titleId);
		}
		setState((byte)2);
		transitionProgress = 600;
		pendingScreen = screen;
		pendingState = -5;
		pendingGameState = gameState;
	}
	/**
	 * Overlay menus draw over the running game: 4 to 6 and 27 to 35 always, and 1 to 3, 12 to 15
	 * and 26 only when in-game menu 27 is on the stack.
	 */
	private boolean isOverlayMenu(int mid)
	{
		switch (mid)
		{
			case 1:
			case 2:
			case 3:
			case 26:
			case 12:
			case 13:
			case 14:
			case 15:
				return (isInMenuStack(27));

			case 4:
			case 5:
			case 6:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
				return true;
		}
		return false;
	}
	
	/**
	 * Inserts the name at the first row whose score is not above the new one, so a tie goes ahead
	 * of the old entry; the rows below shift down and the last drops off. Scores [500, 400, 300]
	 * and a new 400 put it at row 1 and the old 400 at row 2. Callers open name entry only when
	 * the score reaches the tenth row, so the index stays below 10.
	 */
	private void submitHighScore()
	{
		highlightIndex = 0;
		while (highlightIndex < 10 && GameState.campaignScore < highScores[highlightIndex] != false)
		{
			highlightIndex++;
		}
		for (int i = 9; i > highlightIndex; i--)
		{
			highScores[i] = highScores[i - 1];
			highScoreNames[i] = highScoreNames[i - 1];
		}
		highScores[highlightIndex] = GameState.campaignScore;
		highScoreNames[highlightIndex] = enteredName;
		setState((byte)5);
		saveData();
	}
	/**
	 * Draws the name panel, title text 197, the name so far, the character grid in 12-pixel cells
	 * centred by its widest full row, the cursor highlight, the two options under the grid with
	 * the focused one highlighted, and message 48 in state 3.
	 */
	private void drawNameEntry(Graphics g)
	{
		if (nameEntry)
		{
			namePanel.setBounds(0, 0, screenWidth, screenHeight);
			namePanel.draw(g);
			namePanel.getElementRect(25, boxRect);
			titleFont.drawTextInBox(g, getText(197), boxRect);
		}
		namePanel.getElementRect(30, boxRect);
		if (enteredName != null)
		{
			uiFont.drawTextInBox(g, enteredName, boxRect);
		}
		int i = 0;
		int offY = titleRect[1];
		int chW = 0;
		for (int n = 0; n < rowCount - 1; n++)
		{
			// A full row measures 12 pixels per cell for all but its last character, plus that
			// character's own width.
			char c = charTable[(n + 1) * charsPerRow - 1];
			chW = Math.max(12 * (charsPerRow - 1) + uiFont.glyphWidths[c], chW);
		}
		int chX = titleRect[0] + (titleRect[2] - chW) / 2;
		for (int row = 0; row < rowCount; row++)
		{
			int x = chX;
			for (int col = 0; col < charsPerRow && i < charCount; col++)
			{
				char c = charTable[i];
				byte charW = uiFont.glyphWidths[c];
				int offX = (12 - charW) / 2;
				if (nameEntryState == 0 && i == cursorIndex)
				{
					// The highlight is as wide as character code 87 ('W') plus 2, centred on the
					// cell.
					int width = uiFont.glyphWidths[87] + 2;
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(14916148);
					g.fillRect(x - (width - charW) / 2 + offX, offY, width, uiFont.glyphHeight + 1);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				uiFont.drawChar(g, c, x + offX, offY);
				i++;
				x += 12;
			}
			offY += uiFont.glyphHeight + uiFont.lineSpacing;
		}
		g.setClip(0, 0, 4096, 4096);
		// The options sit one line plus 4 pixels below the last grid row.
		offY += uiFont.getLineHeight();
		offY += 4;

		namePanel.getElementRect(27, boxRect);
		boxRect[1] = (short)offY;
		final String deleteLabel = getText(45);
		if (nameEntryState == 1)
		{
			int availW = uiFont.getTextWidth(deleteLabel) + 4;
			g.setColor(14916148);
			g.fillRect(boxRect[0] + (boxRect[2] - availW) / 2, boxRect[1], availW, uiFont.glyphHeight + 2);
		}
		uiFont.drawTextAligned(g, deleteLabel, boxRect[0], boxRect[1], boxRect[2], (short)3);
		namePanel.getElementRect(28, boxRect);
		boxRect[1] = (short)offY;
		final String doneLabel = getText(46);
		if (nameEntryState == 2)
		{
			int availW = uiFont.getTextWidth(doneLabel) + 4;
			g.setColor(14916148);
			g.fillRect(boxRect[0] + (boxRect[2] - availW) / 2, boxRect[1], availW, uiFont.glyphHeight + 2);
		}
		uiFont.drawTextAligned(g, doneLabel, boxRect[0], boxRect[1], boxRect[2], (short)3);
		
		if (nameEntryState == 3)
		{
			GameController.drawMessage(g, getText(48));
		}
	}
	/**
	 * Cuts enteredName back to nameLength characters after the count drops.
	 */
	private static void trimEnteredName()
	{
		if (enteredName.length() > nameLength)
		{
			enteredName = enteredName.substring(0, nameLength);
		}
	}
	/**
	 * Moves one column left or right, wrapping within the current row: from 64 moving right, (64 +
	 * 1 + 13) % 13 + 4 * 13 gives 52. An index past the 65 characters sends right moves to the
	 * last row's start and left moves to 64.
	 */
	private static void moveCursor(int dir)
	{
		int row = cursorIndex / charsPerRow;
		int newIndex;
		if ((newIndex = (cursorIndex + dir + charsPerRow) % charsPerRow + row * charsPerRow) >= 65)
		{
			if (dir > 0)
			{
				newIndex = lastRowStart;
			} else
			{
				newIndex = 64;
			}
		}
		cursorIndex = newIndex;
	}
	/**
	 * Reads the layout resource: sprite, font and constant table sizes, the constants, then every
	 * UiLayer; all panels are loaded before any init runs. An error leaves the tables as far as
	 * they were filled.
	 */
	private static void loadPanels(DataInputStream dis)
	{
		try
		{
			int i;
			spriteTable = new Sprite[dis.readByte()];
			// One header byte is read and ignored.
			dis.readByte();
			fontTable = new BitmapFont[dis.readByte()];
			constantTable = new int[constantCount = dis.readByte()];
			for (i = 0; i < constantCount; i++)
			{
				constantTable[i] = dis.readInt();
			}
			panelTable = new UiLayer[panelCount = dis.readShort()];
			for (i = 0; i < panelCount; i++)
			{
				panelTable[i] = new UiLayer();
				panelTable[i].load(dis);
			}
			for (i = 0; i < panelCount; i++)
			{
				panelTable[i].init();
			}
			
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception exception)
				{
				}
			}
		} catch (Exception exception)
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception closeException)
				{
				}
			}
		}
	}
	public static void setSprite(short id, Sprite sprite)
	{
		spriteTable[id] = sprite;
	}
	
	public static Sprite getSprite(int id)
	{
		return spriteTable[id];
	}
	
	public static BitmapFont getFont(int id)
	{
		return fontTable[id];
	}
	
	public static UiLayer getPanel(int id)
	{
		return panelTable[id];
	}
	
	public static int getConstant(int id)
	{
		return constantTable[id];
	}
	
	private static boolean hasExtraData()
	{
		if (dataCount > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the whole text block into dataBytes and reads its 9-byte header, keeping only the
	 * fourth field; getText's offset of 9 depends on this header size.
	 */
	private static void loadDataBlock(int resId) throws IOException
	{
		dataBytes = loadResourceBytes(resId);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBytes));
		dis.readInt();
		dis.readBoolean();
		dis.readShort();
		dataCount = dis.readShort();
		try
		{
			dis.close();
		} catch (Exception exception)
		{
		}
	}
	/**
	 * Returns string index of the text block: the two bytes at 9 + 2 * index give its start, it
	 * runs to a zero byte, and each byte becomes the char of the same value 0 to 255; index 5
	 * takes its offset from bytes 19 and 20. "~id~" markers are then replaced. A negative index
	 * gives an empty string, and any failure, such as no block loaded, gives null.
	 */
	public static String getText(int index)
	{
		if (index < 0)
		{
			return "";
		}
		try
		{
			int offset = 9 + index * 2;
			index = (dataBytes[offset] & 255) << 8 | dataBytes[offset + 1] & 255;
			for (offset = index; dataBytes[offset++] != 0;);
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = index; i < offset - 1; i++)
			{
				// Java bytes are signed, so 256 is added to negative values; -23 becomes char 233.
				if ((index = dataBytes[i]) < 0)
				{
					char c = (char) (index + 256);
					stringBuffer.append(c);
				} else
				{
					char c = (char)index;
					stringBuffer.append(c);
				}
			}
			String textValue = stringBuffer.toString();

			// "~id~" placeholders are replaced; only 403 has a value
			while ((offset = textValue.indexOf('~')) >= 0)
			{
				String replacement;
				int replaceKey = Integer.parseInt(textValue.substring(offset + 1, (index = textValue.indexOf('~', offset + 1))));
						 // Marker 403 becomes text 263, 264 or 265 for GameState.mode 0, 1 or
						 // anything else; every other marker is removed.
						 replacement = replaceKey == 403 ? (GameState.mode == 0 ? getText(263) : (GameState.mode == 1 ? getText(264) : getText(265))) : "";
						textValue = (new StringBuffer(textValue.substring(0, offset))).append(replacement).append(textValue.substring(index + 1, textValue.length())).toString();
			}
			return textValue;
		} catch (Exception exception)
		{
		}
		return null;
	}
	
	public static void stopAllSound()
	{
		midiPlayer.stop();
	}
	/**
	 * Clearing the flag stops the music. confirm plays sound 12, which playSound plays only when
	 * the flag was just set, and lets menu 9's sound play again.
	 */
	private void setSoundOn(boolean soundOn, boolean confirm)
	{
		GameEngine.soundOn = soundOn;
		if (!soundOn)
		{
			midiPlayer.stop();
		}
		if (confirm)
		{
			playSound((short)12);
			menuSoundPlayed = false;
		}
	}
	/**
	 * Plays sound through MidiPlayer only while soundOn and canPlaySound are set, the canvas is
	 * not hidden and the game is not suspended.
	 */
	public static void playSound(short sound)
	{
		if (soundOn)
		{
			if (!canPlaySound || GameCanvas.hidden || suspended) return;
			midiPlayer.play(sound, false);
		}
	}
	/**
	 * Reads resource 12: menu count, which sizes menuItems and menuItemOwned, one ignored byte,
	 * scriptOffset, the script length and the script, read in a loop because one read may return
	 * fewer bytes.
	 */
	private void loadMenuHeader(DataInputStream dis)
	{
		try
		{
			menuCount = dis.readByte();
			dis.readByte();
			menuItems = new MessageBox[menuCount];
			menuItemOwned = new boolean[menuCount];
			scriptOffset = dis.readShort();
			short scriptSize = dis.readShort();
			int bytesRead;
			scriptData = new byte[scriptSize];
			for (int i = 0; i < scriptSize && (bytesRead = dis.read(scriptData, i, scriptSize - i)) >= 0; i += bytesRead)
			{
			}
		} catch (Exception exception)
		{
		}
	}
	
	private void setFlag(short flag, boolean enabled)
	{
		if (enabled)
		{
			flags |= flag;
		} else
		{
			flags &= ~flag;
		}
	}
	
	public final MessageBox getCurrentMenu()
	{
		if (menuDepth == -1)
		{
			return null;
		}
		return menuItems[menuStack[menuDepth]];
	}
	/**
	 * Stores item under menuId, loads its texts and keys, then walks its command list. Each entry
	 * is a command id whose record, found through the table at scriptOffset, holds a label text
	 * id, a condition byte and a parameter count followed by three bytes per parameter; the label
	 * and enabled state go into item.
	 */
	private void loadMenuItem(MessageBox item, short menuId)
	{
		menuItems[menuId] = item;
		loadMenuText(item, menuId);
		int offset = 0;
		for (int cmdCount = readScriptByte(); offset < cmdCount; offset++)
		{
			// Reads the command id and leaves scriptPos on the next list entry, saved as returnPos
			// because the record lookup moves it.
			short cmdId = peekScriptShort();
			int returnPos = scriptPos;
			scriptPos = readScriptShortAt(scriptOffset + (cmdId << 1));
			short textId = peekScriptShort();
			byte condition = readScriptByte();
			// With GMGUrl set, menu 9 also gets command 120 labelled with text 400 while its third
			// entry is processed.
			if (gmgUrl != null && menuId == 9 && offset == 2)
			{
				item.setItemLabel(120, getText(400));
			}
			item.setItemLabel(cmdId, getText(textId));
			item.setItemEnabled(cmdId, checkCondition(condition));
			int paramCount = readScriptByte();
			// skip the parameter triples
			scriptPos += paramCount * 3;
			scriptPos = returnPos;
		}
	}
	/**
	 * Per-menu setup run whenever a menu becomes the top: refreshes the soft keys, sets sprite
	 * slot 6, fills content for some menus, then refreshes the box.
	 */
	private void startGame(boolean entering)
	{
		MessageBox item = getCurrentMenu();
		dirty = true;
		updateSoftKeys();
		short mid;
		if ((mid = (short)getCurrentMenuId()) == 9)
		{
			GameController.allocateUi();
			DataInputStream dis = openResource(217);
			Sprite sprite;
			(sprite = new Sprite()).load(dis);
			// Menu 9 gets a fresh sprite from resource 217 in slot 6; every other menu puts
			// panelSprite back.
			spriteTable[6] = sprite;
		}
		else
		{
			spriteTable[6] = panelSprite;
		}
		switch (mid)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				try
				{
					// Menus 0 to 3 take their body from resource 13 + menu + 4 * language; menu 2
					// at language 1 reads resource 19.
					String text = new String(loadResourceBytes(13 + mid + (language << 2)));
					if (mid == 0)
					{
						text = replaceAll(text, "Northwind Studio Portable", "Northwind Studio");
					}
					// At language 0 menus 2 and 1 get key names replaced, and menu 1 is cut before
					// the text "CLR".
					if (language == 0)
					{
						if (mid == 2)
						{
							text = replaceAll(text, "OK", "Center D-Pad");
						}
						if (mid == 1)
						{
							String replaced = replaceAll(text, "'OK'", "Center Button");
							text = replaced.substring(0, replaced.indexOf("CLR")).trim();
						}
					}
					if (mid == 0)
					{
						text = insertVersion(text);
					}
					item.setText(text);
				} catch (Exception exception)
				{
				}
				break;
				
			case 9:
				if (!menuSoundPlayed)
				{
					playSound((short)26);
					menuSoundPlayed = true;
				}
				break;
				
			case 12:
				item.setText(getText(261));
				break;
				
			case 17:
				{
					int selected = 39;
					// Menu 17 starts on item 38 while soundOn is set, otherwise on 39.
					if (soundOn)
					{
						selected = 38;
					}
					item.selectItem(selected);
					break;
				}
				
			case 22:
			case 35:
				item.resetSelection();
				break;
				
			case 23:
				for (int i = 0; i < 6; i++)
				{
					// Items 53 to 58 follow levelUnlocked[0] to [5], or are all enabled by the
					// cheat.
					item.setItemEnabled(i + 53, GameState.levelUnlocked[i] || cheatMode);
				}
				break;
		}
		item.refresh();
	}
	/**
	 * Empties the stack and drops the boxes enterMenuById created, so they are rebuilt with fresh
	 * text; boxes it did not create stay, and the shared temporary box is dropped.
	 */
	public final void clearMenus()
	{
		menuDepth = -1;
		try
		{
			for (int i = 0; i < menuCount; i++)
			{
				if (menuItemOwned[i])
				{
					if (menuItems[i] != null)
					{
						menuItems[i] = null;
						menuItemOwned[i] = false;
					}
				}
			}
		} catch (Exception exception)
		{
		}
		tempMenuItem = null;
	}
	/**
	 * Condition -1 is always true, -2 and -3 test soundOn set or clear, -4 calls canContinue, and
	 * any other value is a mask that is true when any of its bits is set in flags, e.g. 8 while
	 * hints are on.
	 */
	private boolean checkCondition(int condition)
	{
		switch (condition)
		{
			default:
				// A set bit falls through to the -1 case and returns true.
				if ((flags & condition) == 0)
				{
					return false;
				}
			case -1:
				return true;
				
			case -2:
				if (soundOn)
				{
					return true;
				}
				return false;
				
			case -3:
				if (!soundOn)
				{
					return true;
				}
				return false;
				
			case -4:
				return canContinue();
		}
	}
	/**
	 * Refreshes flags from GameState, then re-evaluates the condition of every command of menu mid
	 * and enables or disables its items; adding 12 skips the record's six shorts to reach the
	 * command count.
	 */
	private void applyMenuFlags(int mid, MessageBox item)
	{
		if (controller != null)
		{
			setFlag((short)8, GameState.tutorialMode);
			setFlag((short)32, GameState.campaignMode);
			setFlag((short)4, !canContinue());
			setFlag((short)16,!GameState.campaignMode);
			setFlag((short)2, true);
		}
		scriptPos = readScriptShortAt(mid << 1);
		scriptPos += 12;
		int offs = 0;
		for (int cmdCount = readScriptByte(); offs < cmdCount; offs++)
		{
			short cmdId = peekScriptShort();
			int returnPos = scriptPos;
			scriptPos = readScriptShortAt(scriptOffset + (cmdId << 1));
			peekScriptShort();
			item.setItemEnabled(cmdId, checkCondition(readScriptByte()));
			scriptPos = returnPos;
		}
	}
	/**
	 * Opens menu mid. If it is already on the stack, the stack is cut back to it; otherwise its
	 * box is created on first use and pushed. Flags are applied, the selection optionally reset,
	 * and the per-menu setup runs.
	 */
	private void enterMenuById(short mid, boolean loadFromTable)
	{
		if (isInMenuStack(mid))
		{
			popToMenu(mid);
			return;
		}
		MessageBox item;
		if ((item = menuItems[mid]) == null)
		{
			menuItems[mid] = item = createMenuItem(mid, (byte)1);
			menuItemOwned[mid] = true;
			loadMenuItem(item, mid);
		}
		if (menuDepth > -1)
		{
			MessageBox top = menuItems[menuStack[menuDepth]];
			if (top.type != 1)
			{
				// A top box whose type is not 1 is replaced rather than kept under the new menu.
				menuDepth--;
			}
		}
		// menuStack holds 12 entries, so at most 12 menus can be open at once.
		menuStack[++menuDepth] = mid;
		applyMenuFlags(mid, item);
		if (loadFromTable)
		{
			item.resetSelection();
		}
		startGame(true);
	}
	
	public final int getCurrentMenuId()
	{
		if (menuDepth < 0)
		{
			return -1;
		}
		return menuStack[menuDepth];
	}
	private boolean isInMenuStack(int id)
	{
		for (int loop = 0; loop <= menuDepth; loop++)
		{
			if (menuStack[loop] == id)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Drops the menus above tableIndex and shows it again; if the stack empties without finding
	 * it, the menu is opened anew.
	 */
	private void popToMenu(int tableIndex)
	{
		boolean ret = true;
		while (menuStack[menuDepth] != tableIndex)
		{
			if (--menuDepth != -1)
			{
				continue;
			}
			ret = false;
			break;
		}
		if (!ret)
		{
			menuDepth = -1;
			enterMenuById((short)tableIndex, true);
		}
		else
		{
			applyMenuFlags(tableIndex, getCurrentMenu());
			startGame(false);
		}
	}
	
	/**
	 * Opens menu itemIndex with the given box type; ids without their own box borrow tempMenuItem,
	 * reloaded with this id's texts. The selection is kept.
	 */
	public final void setMenuItemType(short itemIndex, byte type)
	{
		if (menuItems[itemIndex] == null)
		{
			if (tempMenuItem == null)
			{
				tempMenuItem = createMenuItem(itemIndex, (byte)2);
			}
			menuItems[itemIndex] = tempMenuItem;
		}
		MessageBox item = menuItems[itemIndex];
		loadMenuText(item, itemIndex);
		item.type = type;
		enterMenuById(itemIndex, false);
	}
	/**
	 * Runs command index. A few indices first perform built-in actions; then, for index 0 and up,
	 * the record's operations run in order, each an op byte and a short parameter. Op 1 pops a
	 * menu, 2 pops to one, 3 opens one, 4 sets a state, 5 exits, 6 and 7 set or clear soundOn, 8
	 * and 12 open a typed box, 9 clears menus, 14 refreshes, 15 calls handleMenuAction.
	 */
	private void runScript(short index)
	{
		// Index 120 has no script record and returns before any lookup.
		if (index == 120)
		{
			setState((byte)120);
			return;
		}
		switch (index)
		{
			case 9:
				setState((byte)-5);
				GameController.resume();
				break;
				
			case 11:
				highlightIndex = -1;
				setState((byte)5);
				break;
				
			case 75:
			case 99:
			case 101:
				setState((byte)2);
				pendingState = -5;
				break;
				
			case 94:
				GameState.noSave = false;
				GameController.restoreState();
				GameController.initLevel();
				startTransition((byte)0, (byte)7, (short)-1);
				break;

			case 95:
				startMenuScreen(9);
				break;
				
			case 98:
				GameController.continueGame();
				break;
				
			case 100:
				GameController.restoreState();
				setState((byte)-5);
				GameController.changeState((byte)11);
				GameController.retry();
				GameState.stateTime = 600;
				break;
		}
		if (index < 0)
		{
			return;
		}
		// The record's label id and condition are read only to step past them.
		scriptPos = readScriptShortAt(scriptOffset + (index << 1));
		peekScriptShort();
		readScriptByte();
		byte cmdCount = readScriptByte();
		int returnPosition = scriptPos;
		for (int offset = 0; offset < cmdCount; offset++)
		{
			// scriptPos is restored from returnPosition on each pass because the operations
			// themselves move it.
			scriptPos = returnPosition;
			byte cmdId = readScriptByte();
			short cmdParam = peekScriptShort();
			returnPosition = scriptPos;
			switch (cmdId)
			{
				default:
					break;
					
				case 1:
					menuDepth--;
					applyMenuFlags(getCurrentMenuId(), getCurrentMenu());
					startGame(false);
					break;
					
				case 2:
					popToMenu(cmdParam);
					break;
					
				case 3:
					enterMenuById(cmdParam, true);
					break;
					
				case 4:
					setState((byte)cmdParam);
					break;
					
				case 5: 
					exitGame();
					break;
					
				case 6:
				case 7:
					setSoundOn(cmdId == 6, cmdParam != 0);
					applyMenuFlags(menuStack[menuDepth], getCurrentMenu());
					getCurrentMenu().refresh();
					break;
					
				case 8:
					setMenuItemType(cmdParam, (byte)2);
					break;
					
				case 9:
					clearMenus();
					break;
					
				case 12:
					setMenuItemType(cmdParam, (byte)3);
					break;
					
				case 14:
					scriptPos++;
					peekScriptShort();
					getCurrentMenu().refresh();
					break;
					
				case 15:
					handleMenuAction(cmdParam);
					break;
			}
		}
	}

	private byte readScriptByte()
	{
		return scriptData[scriptPos++];
	}
	
	/**
	 * Reads the short at scriptPos and moves scriptPos past it, the same as readScriptByte does
	 * for a byte; every reader above relies on that advance.
	 */
	private short peekScriptShort()
	{
		return (readScriptShortAt(scriptPos));
	}
	
	/**
	 * Big-endian short at offset; leaves scriptPos at offset + 2.
	 */
	private short readScriptShortAt(int offset)
	{
		scriptPos = offset;
		return (short)(((scriptData[scriptPos++] & 255) << 8) | (scriptData[scriptPos++] & 255));
	}
	
	/**
	 * Reads menu id's record: title and body text ids, then defaultAction, backAction and the two
	 * soft keys, six shorts in that order. Returns the position after them, where the command list
	 * starts.
	 */
	private int loadMenuText(MessageBox item, short id)
	{
		scriptPos = readScriptShortAt(id << 1);
		item.reset();
		item.title = getText(peekScriptShort());
		item.layout();
		String menuText = getText(peekScriptShort());
		if (id == 4)
			menuText = replaceAll(menuText, "press the 'exit' soft key.", "Press The Right Soft Key to exit.");
		item.setText(menuText);
		item.defaultAction = peekScriptShort();
		item.backAction = peekScriptShort();
		item.leftSoftKey = peekScriptShort();
		item.rightSoftKey = peekScriptShort();
		return scriptPos;
	}
	/**
	 * Loads a whole sheet in one portion with an inline palette, no per-image flags and no
	 * flipping.
	 */
	public static final Image[] loadImageSheet(InputStream input)
	{
		return (loadImageSheetPart(input, false, 0, null, 0, 1, false, (byte)0));
	}
	/**
	 * Builds images from a sheet stream. Portion 0 reads the palette (inline, or through
	 * readPalette from another resource or the same stream) and the sprite count; each portion
	 * then decodes its share of sprites as byte width, byte height, an optional flag byte and raw
	 * rows. Returns the array, or null on any error.
	 */
	public static final Image[] loadImageSheetPart(InputStream is, boolean useExternalPalette, int paletteSheet, Image[] currentSheet, int loadPortion, int loadTotal, boolean shouldCheckFlags, byte flipHorizontal)
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(is);
			short totalSprites;
			if (loadPortion == 0)
			{
				initCrcTable();
				if (!useExternalPalette)
				{
					short colorCount;
					paletteData = new byte[ ( colorCount = dis.readShort() ) * 3];
					for( int i = 0; i < colorCount; i++ )
					{
						paletteData[i * 3] = dis.readByte();
						paletteData[i * 3 + 1] = dis.readByte();
						paletteData[i * 3 + 2] = dis.readByte();
					}
				}
				else
				{
					byte type;
					switch (type = dis.readByte())
					{
						case 1:
							paletteData = readPalette( GameEngine.openResource( dis.readShort() ), paletteSheet );
							break;
						case 2:
							paletteData = readPalette( dis, paletteSheet );
							break;
					}
				}
				currentSheet = new Image[ totalSprites = dis.readShort() ];
			}
			else
			{
				totalSprites = (short)currentSheet.length;
			}
           
			// Portions split the sprites evenly and the last takes the rest: 10 sprites in 3
			// portions are 0-2, 3-5 and 6-9.
			int startSprite = loadPortion * totalSprites / loadTotal;
			int endSprite;
			if (loadPortion == loadTotal - 1)
			{
				endSprite = totalSprites;
			}
			else
			{
				endSprite = (loadPortion + 1) * totalSprites / loadTotal;
			}
			for( int i = startSprite; i < endSprite; i++ )
			{
				int imgWidth = dis.readByte();
				int imgHeight = dis.readByte();
				boolean transparent = true;
				// Without flags every image gets the transparent palette entry; with flags only
				// those marked 1.
				if( shouldCheckFlags )
					transparent = dis.readByte() == 1;
				// Sizes are stored as unsigned bytes, so -56 means 200.
				if( imgWidth < 0 )
					imgWidth += 256;
				if( imgHeight < 0 )
					imgHeight += 256;
				int colorCount = paletteData.length / 3;
				currentSheet[i] = buildPng(dis, imgWidth, imgHeight, paletteData, colorCount, flipHorizontal, transparent);
			}

			// The palette lasts across portions and is released by the portion that reaches the
			// last sprite.
			if( endSprite == totalSprites )
				paletteData = null;
			try
			{
				dis.close();
			}
			catch( Exception exception ) { }
		}
		catch (Exception e)
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception closeException) { }
			}
			return null;
		}
		dis = null;
		return (currentSheet);
	}
	/**
	 * Reads a multi-sheet palette: sheet count, base color count, one ignored byte and the base
	 * RGB triples, then for each further sheet a count of 4-byte entries (index, r, g, b). Only
	 * sheet imgIndex's entries are applied: with 3 sheets and imgIndex 2, sheet 1's entries are
	 * skipped and sheet 2's overwrite the base. imgIndex 0 returns the base colors.
	 */
	private static byte[] readPalette(DataInputStream dis, int imgIndex) throws IOException
	{
		byte sheetCount = dis.readByte();
		int defaultColors;
		if ((defaultColors = dis.readByte()) < 0)
		{
			defaultColors += 256;
		}
		dis.readByte();
		byte imageData[] = new byte[defaultColors * 3];
		
		//PALETTE
		for (int i = 0; i < defaultColors; i++)
		{
			imageData[i * 3] = dis.readByte();
			imageData[i * 3 + 1] = dis.readByte();
			imageData[i * 3 + 2] = dis.readByte();
		}
		// the other sheets override single palette entries
		for (int cls = 1; cls < sheetCount; cls++)
		{
			int numPackedColors = 0;
			if ((numPackedColors = dis.readByte()) < 0)
			{
				numPackedColors += 256;
			}
			boolean isTargetSheet;
			if (isTargetSheet = (imgIndex == cls))
			{
				for (int c = 0; c < numPackedColors; c++)
				{
					int packedColorValue = 0;
					if ((packedColorValue = dis.readByte()) < 0)
					{
						packedColorValue += 256;
					}
					byte r = dis.readByte();
					byte g = dis.readByte();
					byte b = dis.readByte();
					imageData[packedColorValue * 3] = r;
					imageData[packedColorValue * 3 + 1] = g;
					imageData[packedColorValue * 3 + 2] = b;
				}
				
			} else
			{
				// Read rather than skipped: at the end of a short stream readByte throws, where
				// skipBytes returns 0 and the loop never ended.
				for (int len = numPackedColors << 2; len > 0; len--)
				{
					dis.readByte();
				}
			}
		}
		return imageData;
	}
	// Builds an 8-bit paletted PNG from raw pixel rows
	private static Image buildPng(final DataInputStream dis, final int width, final int height, final byte[] palette, final int colorCount, final byte flipHorizontal, final boolean transparent)
	{
		try
		{
			initCrcTable();
			int paletteSize = colorCount * 3;
			// Palette bytes, each row plus its filter byte, and 93 bytes for the fixed chunk
			// framing.
			pngBuffer = new byte[paletteSize + (width + 1) * height + 80 + 13];
			pngPos = 0;
			// PNG signature
			writeInt32(-1991225785L);
			writeInt32(218765834L);
			// IHDR
			writeInt32(13L);
			writeInt32(1229472850L);
			writeInt32(width);
			writeInt32(height);
			writeInt32(134414336L);
			// The header data is 13 bytes; the write above filled 4 of the last 5 and the 13th
			// stays 0 from allocation, so the position jumps to 29 and the CRC covers the 17 bytes
			// from offset 12, type plus data.
			pngPos = 29;
			writeInt32(crc32(pngBuffer, 12, 17));
			// PLTE
			writeInt32(paletteSize);
			int chunkStart = pngPos;
			writeInt32(1347179589L);
			System.arraycopy(palette, 0, pngBuffer, pngPos, paletteSize);
			pngPos += paletteSize;
			writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
			if (transparent)
			{
				// tRNS: palette entry 0 is transparent
				writeInt32(1L);
				chunkStart = pngPos;
				writeInt32(1951551059L);
				// The single tRNS data byte is left 0 from allocation.
				pngPos++;
				writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
			}
			// IDAT as one stored deflate block
			int rawSize = (width + 1) * height;
			// Raw rows plus 2 zlib header bytes, 5 stored-block header bytes and the 4-byte
			// Adler-32.
			writeInt32(rawSize + 11);
			int idatStart = pngPos;
			writeInt32(1229209940L);
			pngBuffer[pngPos++] = 120;
			pngBuffer[pngPos++] = -38;
			// One final stored block: LEN little-endian, then its complement. Width and height are
			// at most 255, so rawSize is at most 256 * 255 = 65280 and always fits the 16-bit LEN.
			pngBuffer[pngPos++] = 1;
			pngBuffer[pngPos++] = (byte)rawSize;
			pngBuffer[pngPos++] = (byte)(rawSize >>> 8);
			pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
			pngPos++;
			pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
			int dataStart = ++pngPos;
			for (int row = 0; row < height; row++)
			{
				// filter byte stays 0
				pngPos++;
				int total = 0;
				int read;
				// Reads until a full row of width bytes arrives or the stream ends.
				while ((read = dis.read(pngBuffer, pngPos + total, width - total)) > 0 && (total += read) < width)
				{
				}
				if (flipHorizontal == 1)
				{
					for (int i = 0; i < width / 2; i++)
					{
						byte b = pngBuffer[pngPos + i];
						pngBuffer[pngPos + i] = pngBuffer[pngPos + width - i - 1];
						pngBuffer[pngPos + width - i - 1] = b;
					}
				}
				pngPos += width;
			}
			// Adler-32 of the raw data
			int s1 = 1;
			int s2 = 0;
			for (int i = 0; i < rawSize; i++)
			{
				int sum1 = s1 + (pngBuffer[dataStart + i] & 255);
				int sum2 = sum1 + s2;
				// Reducing at every step keeps both sums small; a single byte of value 10 gives s1
				// 11 and s2 11.
				s1 = sum1 % 65521;
				s2 = sum2 % 65521;
			}
			writeInt32(s2 << 16 | s1);
			writeInt32(crc32(pngBuffer, idatStart, pngPos - idatStart));
			// IEND
			writeInt32(0L);
			writeInt32(1229278788L);
			writeInt32(-1371381630L);
			return Image.createImage(pngBuffer, 0, pngPos);
		} catch (Exception e)
		{
			return (null);
		} finally
		{
			pngBuffer = null;
		}
	}
	
	private final static void writeInt32(long signedValue)
	{
		pngBuffer[pngPos++] = (byte)(signedValue >>> 24 & 255L);
		pngBuffer[pngPos++] = (byte)(signedValue >>> 16 & 255L);
		pngBuffer[pngPos++] = (byte)(signedValue >>> 8 & 255L);
		pngBuffer[pngPos++] = (byte)(signedValue & 255L);
	}
	/**
	 * Table-driven CRC-32 over len bytes, returned as an unsigned value in a long, the form
	 * writeInt32 expects.
	 */
	private final static long crc32(byte buffer[], int offset, int len)
	{
		int crc = -1;
		while (--len >= 0)
		{
			crc = crcTable[(crc ^ buffer[offset++]) & 255] ^ (crc >>> 8);
		}
		return ~crc & 0xffffffffL;
	}
	
	/**
	 * Builds the 256-entry table on first use; later calls return at once.
	 */
	private final static void initCrcTable()
	{
		if (crcTable != null)
		{
			return;
		}
		crcTable = new int[256];
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			int k = 8;
			while (--k >= 0)
			{
				if ((c & 1) != 0)
				{
					c = (-306674912) ^ (c >>> 1);
				} else
				{
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
	}
	
	// Reads the record stores "name~0", "name~1", ... and unwraps the saved block
	private byte[] readRecordChunks(String name, boolean restoringGame)
	{
		// Concatenates chunks until one is missing and returns null when there are none. Data
		// starting with the two fixed header ints and a length field equal to the rest yields that
		// payload; a header with a wrong length yields emptyBytes, and data without the header is
		// returned whole.
		repaintNow();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int tries = 0;
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
		for (;;)
		{
			byte chunk[] = readRecordStore((new StringBuffer(name)).append("~").append(tries).toString());
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
			if (chunk == null)
			{
				break;
			}
			try
			{
				baos.write(chunk);
			} catch (Exception e)
			{
			}
			tries++;
		}
		if (tries > 0)
		{
			byte result[] = baos.toByteArray();
			try
			{
				baos.close();
			} catch (Exception e) {}
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result));
				int payloadLength;
				// Header of two fixed ints then the payload length, 12 bytes in all, as
				// writeRecordStores writes it.
				if (dis.readInt() == 305419896 && dis.readInt() == -2023406815)
				{
					if ((payloadLength = dis.readInt()) == result.length - 12)
					{
						byte finalResult[] = new byte[payloadLength];
						dis.read(finalResult);
						try
						{
							dis.close();
						} catch (Exception e) {}
						return finalResult;
					}
					return emptyBytes;
				}
				return result;
			} catch (Exception e) {}
			return result;
		}
		return null;
	}
	
	/**
	 * Returns record 1 of the named store, or null when the store is missing, empty or fails; the
	 * store is closed either way.
	 */
	private static byte[] readRecordStore(String name)
	{
		RecordStore rs = null;
		try
		{
			if ((rs = RecordStore.openRecordStore(name, false)).getNumRecords() > 0)
			{
				byte[] result = rs.getRecord(1);
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					} catch (Exception e) {}
				}
				rs = null;
				return result;
			}
		} catch (Exception e) {}
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			} catch (Exception e) {}
		}
		return null;
	}
	
	/**
	 * Deletes every store whose name starts with rsName, so "cm2" removes cm2~0, cm2~1 and any
	 * other name with that prefix.
	 */
	private static void deleteRecordStores(String rsName)
	{
		String stores[];
		if ((stores = RecordStore.listRecordStores()) == null)
		{
			return;
		}
		for (int i = 0; i < stores.length; i++)
		{
			try
			{
				if (stores[i].startsWith(rsName))
				{
					RecordStore.deleteRecordStore(stores[i]);
				}
			} catch (Exception e)
			{
			}
		}
	}
	
	// Writes the data in 4096-byte chunks to the record stores "rsName~0", "rsName~1", ...
	private boolean writeRecordStores(String rsName, byte[] input, boolean compress, boolean checkSize, boolean encrypt)
	{
		// Deletes the old chunks first, prefixes the 12-byte header and writes one store per
		// 4096-byte block, as record 1 of each. When a store lacks space for its block, all chunks
		// are deleted and false is returned.
		byte[] data;
		repaintNow();
		try
		{
			Thread.sleep(100);
			deleteRecordStores(rsName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream bos = new DataOutputStream(baos);
			bos.writeInt(305419896);
			bos.writeInt(-2023406815);
			bos.writeInt(input.length);
			bos.write(input);
			data = baos.toByteArray();
		} catch (Exception e)
		{
			return false;
		}
		// Data of 5000 bytes, header included, gives 2 blocks of 4096 and 904 bytes in stores ~0
		// and ~1.
		int numBlocks = data.length / 4096 + 1;
		for (int k = 0; k < numBlocks; k++)
		{
			RecordStore rs = null;
			try
			{
				rs = RecordStore.openRecordStore((new StringBuffer(rsName)).append("~").append(k).toString(), true);
				// k << 12 is k * 4096, where block k starts.
				int blockSize = data.length - (k << 12);
				if (blockSize > 4096)
				{
					blockSize = 4096;
				}
				Thread.sleep(100);
				if (rs.getSizeAvailable() < blockSize)
				{
					rs.closeRecordStore();
					rs = null;
					Thread.sleep(100);
					deleteRecordStores(rsName);
					return false;
				}
				if (rs.getNumRecords() > 0)
				{
					rs.setRecord(1, data, k << 12, blockSize);
				} else
				{
					rs.addRecord(data, k << 12, blockSize);
				}
				Thread.sleep(100);
			} catch (Exception e)
			{
				return false;
			} finally
			{
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					} catch (Exception e){}
				}
			}
		}
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/// GameEngine()
	///////////////////////////////////////////////////////////////////////////////////////////////
	public void constructor_123456()
	{
		thread = null;
		display = null;
		canvas = null;
		destroyed = false;
		cheatCodes = new Vector();
		cheatValues = new Vector();
		maxCodeLength = 0;
		typedInput = new StringBuffer(12);
		eventTypes = new int[1];
		eventData = new Object[1];
		readIndex = 0;
		writeIndex = 0;
		anyKeyImage = null;
		charCount = charTable.length;
		menuStack = new short[12];
		menuDepth = -1;
	}

	protected final void startApp()
	{
		super.tryNBuy_123456();
	}
}

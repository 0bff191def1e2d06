/*
 * Static state and constant tables of the cafe game, shared by GameController (which extends this
 * class) and read by GameEngine. Layout coordinates are in the 240x240 play frame; the controller's
 * offsetLayout adds the frame origin to them in place, once.
 *
 * Cell ids: 0-2 base makers, 3-5 flavour (fill) machines, 6-7 topping stations, 8 jukebox,
 * 9 counter, 10 booster, 11 trash, 12-15 seats 0-3, 16-24 walk-only floor points.
 * Shop item ids: 0-10 as above, 17 the runner (waiter) upgrade.
 * Item layout, six bytes: base, base fill, second layer, second fill, topping, layer count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

////////////////////////////////////////////////////////////////////////////////////////////////////
/// class GameState
////////////////////////////////////////////////////////////////////////////////////////////////////
public class GameState
{
	// ---------------------------------------------------------------------------------------------
	// Game flow
	// ---------------------------------------------------------------------------------------------

	/** Controller state; -1 so that the first changeState always runs its entry code. */
	static byte currentState = -1;
	static int stateTime;
	static int frameTime;
	static int animTime;
	/** Key layout 0..2 (0 plain grid, 1 hub grid, 2 filled grid); picks the selection tables. */
	static int mode;
	static boolean campaignMode;
	static boolean noSave;
	static boolean introPending;
	static boolean tutorialMode = true;
	static boolean firstShopVisit = true;
	static boolean showHint;
	static boolean actionQueued;
	static boolean isSimulating;
	static boolean selectedFlag;
	static boolean confirmChoice;
	static boolean cursorVisible;
	static boolean bannerDone;
	static boolean runnerIdle;

	static int money;
	static int savedMoney;
	static int campaignScore;
	static int scoreA;
	static int scoreB;
	static int scoreC;
	static int savedScoreA;
	static int savedScoreB;
	static int savedScoreC;

	/** Campaign level 0..11, or the story level pair index. */
	static int currentLevel;
	/** Zone 0..5 being played. */
	static int levelIndex;
	static int stage;
	static int timeLeft;
	static int waveTimer;
	static int payoutPause;
	static int waveCount;
	static int waveSlotIndex;

	/** Story paging: zone shown on panel A / B and the line indexes into the scripts. */
	static int unitTypeA;
	static int unitTypeB;
	static int storyLineB;
	static int storyLine;
	static int bannerY;
	static int bannerOffset;
	static int messageIndex;
	static int messageLimit;

	static int messageTimer;
	static String messageText;
	static byte messageMode;
	static int purchaseTimer;
	static int shopTime;
	static int hintTimer;
	static int idleTimer;
	static int scriptIndex;
	/** Number of queued actions accepted; the tutorial lowers it to 0 or 1. */
	static int queueLimit = 32;
	/** Shop cursor blink period in ms. */
	static int blinkPeriod = 300;

	// ---------------------------------------------------------------------------------------------
	// Cursor, runner and action queue
	// ---------------------------------------------------------------------------------------------

	static int selX;
	static int selY;
	static int lastSelX;
	static int lastSelY;
	static byte[][] selectionMap;
	static byte[][] selectionAlt;
	static int originX;
	static int originY;

	static int runnerPos;
	static int runnerDir;
	static int lastRunnerX;
	static int lastRunnerY;
	static int heldX;
	static int heldY;

	static int headIndex;
	static int tailIndex;
	static int savedHead;
	static int[] queueKinds = new int[32];
	static int[] queueCells = new int[32];
	static int[] queueArgs = new int[32];

	static int selectorState;
	static int selectorTarget;
	static int selectorAction;
	static int selectorSlot;
	static int selectorTime;
	static int[] selectorTimes = new int[5];
	static boolean[] selectorLocked = new boolean[5];
	static byte[] selectorChoices = new byte[5];
	static short[] selectorFrames = new short[5];
	/** Centre of the counter's selector, relative to the frame origin (on the counter). */
	static int selectorX = 156;
	static int selectorY = 134;

	static int feedHead;
	static int feedTail;
	static int[] feedX = new int[20];
	static int[] feedY = new int[20];
	static int[] feedTimer = new int[20];
	static String[] feedText = new String[20];

	static int previewX;
	static int previewY;
	static int previewWidth;
	static int previewHeight;
	static short previewFrame;

	static short[] tempRect = new short[4];

	// ---------------------------------------------------------------------------------------------
	// Upgrades, stations and seats
	// ---------------------------------------------------------------------------------------------

	/** Level of the unit on each slot 0..7, -1 when not bought. Slots 1 and 4 start owned. */
	static byte[] slotUnits = {-1, 0, -1, -1, 0, -1, -1, -1};
	static byte[] savedSlotUnits = new byte[8];
	/** Known toppings of topping slots 6 and 7. */
	static byte[] itemCounts = new byte[2];
	static byte[] savedItemCounts = new byte[2];
	static byte counterLevel = -1;
	static byte savedCounterLevel;
	static byte jukeboxLevel = -1;
	static byte savedJukeboxLevel;
	static byte boosterLevel = -1;
	static byte savedBoosterLevel;
	static byte runnerLevel;
	static byte savedRunnerLevel;
	static byte boosterCharges;
	static byte savedBoosterCharges;
	static int boosterTimer;
	static int savedBoosterTimer;
	static int jukeboxTimer;
	static int savedJukeboxTimer;
	static byte jukeboxMood;
	static byte savedMood;

	static byte[] heldItem = {-1, -1, -1, -1, -1, 0};
	static byte[] savedHeld = new byte[6];
	static byte[][] slotItems = new byte[8][6];
	static byte[][] savedSlotItems = new byte[8][6];
	static int[] slotProgress = new int[8];
	static int[] savedProgress = new int[8];
	static byte[][] counterItems = new byte[4][6];
	static byte[][] savedCounterItems = new byte[4][6];

	static byte[] unitIds = {-1, -1, -1, -1};
	static byte[] unitStates = new byte[4];
	static byte[] pairFlags = new byte[4];
	static byte[][] unitOrders = new byte[4][6];
	/** Patience left per seat, in ms. */
	static int[] unitHp = new int[4];
	static int[] unitWait = new int[4];
	static int[] unitTip = new int[4];
	static int[] unitTimer = new int[4];
	static int[] unitCooldown = new int[4];
	static byte[] savedUnitIds = new byte[4];
	static byte[] savedStates = new byte[4];
	static byte[] savedPairs = new byte[4];
	static byte[][] savedOrders = new byte[4][6];
	static int[] savedHp = new int[4];
	static int[] savedWait = new int[4];
	static int[] savedTip = new int[4];

	/** Current level's ten stats (see loadLevelData) and its wave list. */
	static short[] levelStats = new short[10];
	static byte[] waveData = new byte[256];
	static boolean[] waveDone;
	static boolean[] levelDone = new boolean[12];
	static boolean[] levelUnlocked = new boolean[6];
	/** Base types (cells 0-2) and fills (cells 3-5) offered; index 3 comes from the level. */
	static byte[] spawnTypes = {7, 2, 5, 0};
	static byte[] spawnLevels = {2, 0, 1, 3};

	// ---------------------------------------------------------------------------------------------
	// Graphics
	// ---------------------------------------------------------------------------------------------

	static Graphics backBufferGraphics;
	static Image backdropImage;
	static BitmapFont titleFont;
	static BitmapFont textFont;
	static BitmapFont smallFont;
	static UiLayer hudLayerA;
	static UiLayer hudLayerB;
	static UiLayer hudLayerC;
	static Sprite layerSprite;
	static Sprite overlaySprite;
	static Sprite toppingSprite;
	static Sprite hudSprite;
	static Sprite bubbleFill;
	static Sprite bubbleFaded;
	static Sprite bubbleSelected;
	static Sprite bubbleFrame;
	static Sprite runnerSprite;
	static Sprite nextRunnerSprite;
	static Sprite cursorFrame;
	static Sprite cursorFrameBusy;
	static Sprite clockSprite;
	static Sprite spriteNextA;
	static Sprite spriteNextB;
	static Sprite spriteStatus;
	static Sprite spriteUnitA;
	static Sprite spriteUnitB;
	static Sprite spriteUnitD;
	static Sprite spriteUnitF;
	static Sprite levelPreviewSprite;
	static Sprite previewSprite;
	static Sprite[] cachedSprites = new Sprite[18];
	static Sprite[] fillIcons = new Sprite[4];
	static Sprite[] spriteBarB = new Sprite[4];
	static Sprite[] spriteBarC = new Sprite[4];
	static Sprite[] spriteBarD = new Sprite[4];
	static Sprite[] spriteBarE = new Sprite[4];
	static Sprite[] selectorSprites = new Sprite[5];
	static Sprite[] runnerUpgradeSprites = new Sprite[3];

	// ---------------------------------------------------------------------------------------------
	// Layout (240x240 play frame)
	// ---------------------------------------------------------------------------------------------

	/** Runner loop corners (x, y, segment length set by the controller) walked 0->1->2->3->0. */
	static short[][] mapPoints =
	{
		{84, 92, 0},
		{196, 92, 0},
		{196, 184, 0},
		{84, 184, 0}
	};
	/** Where a leaving customer's payment coin shows, per seat. */
	static short[][] mapPointsAlt =
	{
		{50, 206},
		{50, 170},
		{50, 134},
		{50, 98}
	};
	/** Top-left of the queued-action marker per cell id. */
	static short[][] slotPosA =
	{
		{66, 18}, {106, 18}, {146, 18},
		{208, 78}, {208, 116}, {208, 154},
		{164, 200}, {124, 200},
		{6, 6}, {138, 120}, {194, 18}, {84, 200},
		{8, 172}, {8, 136}, {8, 100}, {8, 64},
		{78, 70}, {134, 70}, {190, 70}, {190, 116}, {190, 162}, {134, 162}, {78, 162}, {78, 116},
		{208, 200}
	};
	/** Anchor of the object at each cell id: station boxes by top-left, seats at the feet. */
	static short[][] slotPosB =
	{
		{64, 16}, {104, 16}, {144, 16},
		{206, 76}, {206, 114}, {206, 152},
		{162, 198}, {122, 198},
		{4, 4}, {156, 138}, {192, 16}, {82, 198},
		{22, 214}, {22, 178}, {22, 142}, {22, 106},
		{84, 92}, {140, 92}, {196, 92}, {196, 138}, {196, 184}, {140, 184}, {84, 184}, {84, 138},
		{214, 214}
	};
	/** Top-left of the shop tooltip per item (the runner uses entry 9). */
	static short[][] slotPosC =
	{
		{64, 56}, {90, 56}, {110, 56},
		{90, 72}, {90, 110}, {90, 148},
		{90, 150}, {60, 150},
		{44, 8}, {96, 70}, {110, 56}, {60, 150},
		{44, 170}, {44, 134}, {44, 98}, {44, 62},
		{84, 92}, {140, 92}, {196, 92}, {196, 138}, {196, 184}, {140, 184}, {84, 184}, {84, 138},
		{214, 214}
	};
	/** Where the item on slot 0..7 sits (its bottom centre); 8-15 are spare. */
	static short[][] hudPos =
	{
		{82, 50}, {122, 50}, {162, 50},
		{222, 108}, {222, 146}, {222, 184},
		{180, 230}, {140, 230},
		{22, 36}, {156, 138}, {210, 48}, {100, 230},
		{58, 164}, {58, 128}, {58, 92}, {58, 56}
	};
	/** Cursor position per grid square [row][col], at the centre of the square's object. */
	static short[][][] gridPos =
	{
		{{22, 22}, {82, 34}, {122, 34}, {162, 34}, {210, 34}},
		{{22, 84}, {84, 80}, {140, 80}, {196, 80}, {222, 94}},
		{{22, 120}, {104, 120}, {156, 138}, {196, 126}, {222, 132}},
		{{22, 156}, {84, 172}, {140, 172}, {196, 172}, {222, 170}},
		{{22, 192}, {100, 216}, {140, 216}, {180, 216}, {214, 216}}
	};
	/** Counter places around the counter anchor: 0 left, 1 right, 2 back, 3 front. */
	static short[][] counterOffsets =
	{
		{-22, 0},
		{22, 0},
		{0, -20},
		{0, 20}
	};
	/** Runner position (1024 per loop side) to stand at for each cell id. */
	static short[] stopPositions =
	{
		0, 347, 713,
		1046, 1469, 1892,
		2194, 2560,
		0, 658, 1024, 2926,
		3072, 3139, 3539, 3940,
		0, 512, 1024, 1536, 2048, 2560, 3072, 3584,
		2048
	};
	/** Runner clip line below 172 per zone; 68 keeps the whole frame visible. */
	static short[] mapOffset = {68, 68, 68, 68, 68, 68};
	/** Tray offset from the runner's feet per walk frame: rows x, y for left, up, right, down. */
	static short[][] carryOffsets =
	{
		{-14, -14, -14, -14, -14, -14, -14, -14},
		{-22, -23, -24, -23, -22, -23, -24, -23},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{-30, -31, -32, -31, -30, -31, -32, -31},
		{14, 14, 14, 14, 14, 14, 14, 14},
		{-22, -23, -24, -23, -22, -23, -24, -23},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{-18, -19, -20, -19, -18, -19, -20, -19}
	};
	/** Runner (707) animation per direction, empty-handed and carrying. */
	static short[] dirFramesA = {1, 2, 4, 5};
	static short[] dirFramesB = {6, 7, 8, 3};
	/** Item offset from a base maker's anchor per frame of its working animation. */
	static short[] unitOffsetX = {18, 18, 18, 18, 18, 18, 18, 18};
	static short[] unitOffsetY = {40, 39, 38, 37, 36, 35, 34, 34};

	/** Selection grids [row][col]: cell ids (A, B) and shop items (alt); -1 is not selectable. */
	static byte[][] selectionMapA =
	{
		{8, 0, 1, 2, 10},
		{15, -1, -1, -1, 3},
		{14, -1, 9, -1, 4},
		{13, -1, -1, -1, 5},
		{12, 11, 7, 6, 24}
	};
	static byte[][] selectionMapB =
	{
		{8, 0, 1, 2, 10},
		{15, 16, 17, 18, 3},
		{14, 23, 9, 19, 4},
		{13, 22, 21, 20, 5},
		{12, 11, 7, 6, 24}
	};
	static byte[][] selectionAltA =
	{
		{8, 0, 1, 2, 10},
		{-1, -1, -1, -1, 3},
		{-1, 17, 9, -1, 4},
		{-1, -1, -1, -1, 5},
		{-1, -1, 7, 6, -1}
	};
	static byte[][] selectionAltB =
	{
		{8, 0, 1, 2, 10},
		{-1, -1, -1, -1, 3},
		{-1, 17, 9, -1, 4},
		{-1, -1, -1, -1, 5},
		{-1, -1, 7, 6, -1}
	};

	// ---------------------------------------------------------------------------------------------
	// Items and economy
	// ---------------------------------------------------------------------------------------------

	static byte[] emptyItem = {-1, -1, -1, -1, -1, 0};
	static byte[] boostItem = {-2, -1, -1, -1, -1, 1};
	/** Layer sprite (702) frame per base type, as the bottom and as the second layer. */
	static short[] baseFrames = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10};
	static short[] secondFrames = {-11, -12, -13, -14, -15, -16, -17, -18, -19, -20};
	static short[][] layerOffsets =
	{
		{0, -10}, {0, -10}, {0, -10}, {0, -10}, {0, -10},
		{0, -10}, {0, -10}, {0, -10}, {0, -10}, {0, -10}
	};
	static short[][] toppingOffsetsA =
	{
		{0, -11}, {0, -11}, {0, -11}, {0, -11}, {0, -11},
		{0, -11}, {0, -11}, {0, -11}, {0, -11}, {0, -11}
	};
	static short[][] toppingOffsetsB =
	{
		{0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9},
		{0, -9}, {0, -9}, {0, -9}, {0, -9}, {0, -9}
	};
	/** Topping sprite (704) frame per topping id 0..7. */
	static short[] toppingFrames = {-1, -2, -3, -4, -5, -6, -7, -8};
	/** Fill sprite per base type; its palette variant is the fill 0..6. */
	static short[] cacheIds = {202, 203, 205, 206, 207, 208, 211, 212, 213, 214};
	/**
	 * Rows 6 and 7: toppings unlocked in order at stations 6 and 7. Row 8: jukebox moods. Row 9:
	 * counter place per selector direction (its own inverse). Rows 0-5 are unused.
	 */
	static byte[][] toppingSets =
	{
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 1, 2, 3},
		{4, 5, 6, 7},
		{0, 1, 2, 3},
		{0, 2, 1, 3}
	};
	/** Weights for the spawnTypes / spawnLevels index of an order. */
	static byte[] typeWeights = {4, 3, 3, 2};
	static byte[] levelWeights = {3, 3, 3, 2};
	/** Preparation ms, 4 levels each: base makers, flavour machines, topping stations. */
	static int[] capacityTable = {3000, 2500, 2000, 1500, 4000, 3300, 2600, 2000, 2400, 2000, 1600, 1200};
	/** Booster: recharge ms and charges per level, and hud (708) frame per level * 5 + charges - 1. */
	static int[] boosterTimes = {20000, 16000, 12000};
	static byte[] maxBoosterCharges = {2, 3, 4};
	static short[] pickSprites =
	{
		-8, -9, -10, -11, -12,
		-13, -14, -15, -16, -17,
		-18, -19, -20, -21, -22
	};
	/** Jukebox: cool-down ms and patience % per level; hud (708) animation per mood. */
	static int[] jukeboxTimes = {20000, 15000, 10000};
	static short[] jukeboxHappiness = {15, 25, 35};
	static short[] jukeboxFrames = {0, 1, 2, 4};
	/** Value of a one / two layer order, and extra value per topping id. */
	static short[] orderBase = {40, 75};
	static short[] orderBonus = {10, 15, 20, 25, 10, 15, 20, 25};
	/** Runner speed per level (about 25.6 per px/s) and ms per walk frame. */
	static short[] runnerSpeeds = {2048, 2560, 3072, 3840};
	static short[] runnerAnimSpeed = {150, 130, 110, 90};
	/** Sprite palette variants per upgrade level. */
	static byte[] upgradePalettes = {0, 1, 2};
	static byte[] unitLevels = {0, 1, 2, 3};
	static byte[] runnerUpgradeFrames = {1, 2, 3};
	static byte[] spriteLevels = {0, 1, 2, 3};
	static byte[] spriteLevelsAlt = {0, 1, 2, 3};

	/**
	 * Customer types 0..17: start patience %, patience s, % on order taken, % on boost, think s,
	 * reward per fifth of patience left, favourite mood, % take a counter item, % two layers,
	 * % topping, effect A id and value, effect B id and value (0 = none).
	 */
	static short[][] customerTable =
	{
		{90, 30, 15, 40, 3, 6, 0, 20, 20, 30, 0, 0, 0, 0},
		{90, 28, 15, 40, 2, 5, 1, 30, 10, 40, 0, 0, 0, 0},
		{80, 24, 20, 40, 2, 8, 2, 40, 20, 20, 0, 0, 0, 0},
		{100, 40, 10, 30, 5, 5, 3, 10, 10, 30, 0, 0, 0, 0},
		{90, 26, 20, 50, 3, 5, 1, 20, 0, 60, 1, 120, 0, 0},
		{90, 32, 15, 40, 3, 7, 0, 10, 30, 40, 7, 10, 0, 0},
		{100, 36, 15, 40, 4, 6, 2, 10, 30, 30, 9, 1, 0, 0},
		{80, 26, 10, 30, 4, 12, 3, 0, 40, 50, 2, 150, 0, 0},
		{80, 26, 10, 30, 3, 8, 3, 20, 20, 20, 3, -10, 5, -10},
		{90, 30, 15, 40, 3, 7, 2, 20, 20, 30, 8, 2, 0, 0},
		{85, 24, 20, 40, 2, 7, 1, 30, 30, 20, 1, 80, 0, 0},
		{90, 28, 15, 40, 3, 6, 0, 30, 20, 40, 6, 1, 0, 0},
		{90, 32, 15, 40, 3, 6, 3, 20, 20, 30, 4, 10, 0, 0},
		{85, 22, 20, 50, 2, 12, 2, 40, 40, 30, 0, 0, 0, 0},
		{90, 36, 15, 40, 4, 10, 0, 0, 60, 60, 0, 0, 0, 0},
		{90, 34, 15, 40, 3, 7, 1, 20, 30, 40, 3, 10, 0, 0},
		{85, 30, 15, 40, 4, 10, 3, 0, 40, 50, 2, 130, 9, 1},
		{90, 30, 15, 40, 3, 9, 0, 20, 30, 40, 7, 15, 8, 0}
	};
	/** Customer sprite per type. */
	static short[] spriteIds =
	{
		1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008,
		1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017
	};

	// ---------------------------------------------------------------------------------------------
	// Zones, levels and stories
	// ---------------------------------------------------------------------------------------------

	/**
	 * Per zone: name text, unused, unused, campaign level data base (indexed by campaign level mod
	 * 6), story level data base, story intro text base, choice name text, backdrop sprite, host
	 * portrait sprite, portrait frame.
	 */
	static short[][] campaignTable =
	{
		{290, 0, 0, 3001, 5001, 600, 290, 500, 215, -1},
		{291, 0, 0, 3007, 5013, 612, 291, 501, 215, -2},
		{292, 0, 0, 3013, 5025, 624, 292, 502, 215, -3},
		{293, 0, 0, 3019, 5037, 636, 293, 503, 215, -4},
		{294, 0, 0, 3025, 5049, 648, 294, 504, 215, -5},
		{295, 0, 0, 3031, 5061, 660, 295, 505, 215, -6}
	};
	static byte[] campaignLevels = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5};
	static byte[] skirmishLevels = {0, 1, 2, 3, 4, 5};
	static String[] zoneNames = {"zone0.png", "zone1.png", "zone2.png", "zone3.png", "zone4.png", "zone5.png"};
	static byte[] levelIcons = {0, 1, 2, 3, 4, 5};
	/** Zone map (UiLayer 18) element ids of the 12 stage markers. */
	static short[] itemRects = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71};
	/** Shop tooltip (UiLayer 37) element ids of the four topping icons. */
	static short[] toppingSlotIds = {50, 51, 52, 53};
	/** Campaign score needed for each rank step (rank text 208 + thresholds reached). */
	static int[] scoreThresholds = {2000, 5000, 8000, 11000, 14000, 17000, 20000, 24000};
	/** Starting money when a story game starts at zone 2, 3, 4 or 5. */
	static int[] budgetPresets = {3000, 4500, 6000, 7500};

	/**
	 * Tutorial: triples (kind, cell, arg); hint text 217 + step. Kinds 1-15 wait for that queued
	 * action, 30 info page, 31 wait for the order, 32 empty hands first, 33 serve, 34 first
	 * customer, 35 wait for the order to be taken, 36 end.
	 */
	static short[] script =
	{
		30, -1, 0,
		34, 12, 0,
		10, 12, 0,
		35, 12, 0,
		32, 11, 0,
		31, 12, 0,
		30, 12, 0,
		6, 1, 7,
		2, 1, 0,
		1, 4, 0,
		7, 4, 1,
		2, 4, 0,
		33, 12, 0,
		13, 12, 0,
		30, -1, 0,
		36, -1, 0
	};

	/**
	 * Story scripts: triples (flags, status frame of 201, text id); 10 ends the list. Flags: 1
	 * portrait, 2 backdrop, 4/8/16 arrows, 32 hide the portrait in the ending.
	 */
	static short[] openingScript =
	{
		0, -1, 300,
		9, -8, 301,
		9, -8, 302,
		9, -8, 303,
		0, -1, 304,
		10
	};
	/** Zone introductions on the zone choice screen, per zone. */
	static short[][] zoneIntroScripts =
	{
		{2, -1, 310, 11, -2, 311, 11, -2, 312, 10},
		{2, -1, 320, 11, -3, 321, 11, -3, 322, 10},
		{2, -1, 330, 11, -4, 331, 11, -4, 332, 10},
		{2, -1, 340, 11, -5, 341, 11, -5, 342, 10},
		{2, -1, 350, 11, -6, 351, 11, -6, 352, 10},
		{2, -1, 360, 11, -7, 361, 11, -7, 362, 10}
	};
	/** Ending after zone 5 (A) or after any other last zone (B). */
	static short[] endingScriptA =
	{
		2, -1, 370,
		11, -7, 371,
		11, -7, 372,
		34, -1, 373,
		10
	};
	static short[] endingScriptB =
	{
		2, -1, 375,
		11, -6, 376,
		11, -6, 377,
		34, -1, 378,
		10
	};
	static short[] endingScript;
}

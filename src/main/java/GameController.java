/*
 * Runs the screens of a timed serving game as one state machine over static state shared with
 * GameState: changeState enters a screen and loads what it draws, handleKey turns key presses into
 * actions, tick advances time, and drawScreen paints the current screen over a prerendered back
 * buffer. In play, actOnCell turns a grid selection into an entry of a 32-slot ring queue through
 * canMove, and tick runs the head entry with runHeadAction once the runner, moving on a loop of
 * four map points, reaches that entry's stop. Stations build six-byte item stacks over time,
 * seated units lose patience until served or gone, and payouts add to three score parts. The shop
 * buys upgrades with money, and saveSnapshot, writeState and readState store progress as a byte
 * stream that is read back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class acts as one shared controller; the constructor only fills
 * in the segment lengths and resets the selection mode.
 */
public final class GameController extends GameState {
   /**
    * Fill sprites indexed [type][level], created on demand by getCachedSprite; allocateCaches,
    * allocateUi and loadAssets replace the whole array, so every entry reloads on its next use.
    */
   private static Sprite[][] spriteCache;
   /**
    * Flipped by tick once at least 100 ms have built up; drawWorld shows a low-patience bubble's
    * fill only while this is true, which makes the bubble blink.
    */
   private static boolean blinkPhase;
   /**
    * Milliseconds gathered toward the next blinkPhase flip; the flip resets it to zero, so any
    * time past 100 ms in the same call is dropped.
    */
   private static int tickCounter;
   /**
    * Stays all zero and serves as the template that clears cellMarks before each queue-mark pass
    * in drawWorld.
    */
   private static int[] emptyCellMarks;
   /**
    * For each grid cell (0 to 24), the logoSprite frame that marks a queued action there, or 0 for
    * no mark; rebuilt every frame.
    */
   private static int[] cellMarks;
   /**
    * Dialog for the level intro screen (state 11): changeState fills its text, drawScreen draws it
    * and handleKey passes it the keys.
    */
   public static MessageBox textBox;
   /**
    * Size of hudSprite frame 15, the boost item marker, so drawScreenUnit can draw it centred
    * above its anchor point.
    */
   private static int markerWidth;
   private static int markerHeight;
   /**
    * Size of the first frame of hudSprite animation 8; it sets the spacing of the purchase sparkle
    * grid and the size of the runner upgrade preview.
    */
   private static int sliderWidth;
   private static int sliderHeight;
   /**
    * Half the width of hudSprite frame -3, the clock face; keeps the clock inset from the screen
    * corner in drawHud.
    */
   private static int barPad;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Size of logoSprite frame -3, used to place the selector marks so they sit centred on the
    * selector.
    */
   private static int cursorWidth;
   private static int cursorHeight;
   /**
    * Serialized progress written by saveSnapshot; writeState stores it after a presence flag and
    * loadSnapshot reads it back. Null means there is no snapshot to write.
    */
   public static byte[] saveBytes;
   /**
    * Screen-direction offsets as (dx, dy) pairs for direction indexes 0 to 3: left, up, right,
    * down, the same indexes handleKey passes to pickDirection.
    */
   private static int[] dirOffsets;
   /**
    * Bubble frame for each selector direction, the centre being index 4; drawSelector switches to
    * the alternate set for targets 6 to 8.
    */
   private static short[] bubbleFrames;
   private static short[] altBubbleFrames;
   private static short[] activeBubbleFrames;
   /**
    * Order in which drawSelector paints the five bubbles: the centre (4) first, then up, down,
    * left and right on top of it.
    */
   private static int[] bubbleOrder;
   /**
    * Resource stream open during a changeState load; changeState closes any leftover one on entry,
    * so a load that failed part way does not keep it open.
    */
   private static DataInputStream streamHandle;
   /**
    * Upgrade prices, which itemStat reads at the index of the level being bought; counterPrices
    * holds the four counter places, levels 0 to 3.
    */
   private static short[] counterPrices;
   /**
    * Indexed by columnOffset(slot) plus the next level: the first four entries serve base makers 0
    * to 2, the last four fill machines 3 to 5. Buying level 2 for slot 4 reads index 4 + 2 = 6,
    * which is 1500.
    */
   private static short[] stationPrices;
   /**
    * Topping station prices, toppingPricesA for slot 6 and toppingPricesB for slot 7, indexed by
    * station level plus topping count as itemStat computes it.
    */
   private static short[] toppingPricesA;
   private static short[] toppingPricesB;
   /**
    * Jukebox, booster and runner prices for the next of three purchasable levels.
    */
   private static short[] jukeboxPrices;
   private static short[] boosterPrices;
   private static short[] runnerPrices;
   /**
    * Element ids inside message panel 37: the text area that drawMessage sizes and the topping row
    * that it hides.
    */
   private static int messageTextElement;
   private static int messageToppingsElement;
   private static int messagePanel;

   static {
      emptyCellMarks = new int[25];
      cellMarks = new int[25];
      textBox = new MessageBox();
      dirOffsets = new int[]{-1, 0, 0, -1, 1, 0, 0, 1};
      bubbleFrames = new short[]{-5, -8, -7, -4, -6};
      altBubbleFrames = new short[]{-11, -14, -13, -10, -12};
      bubbleOrder = new int[]{4, 1, 3, 0, 2};
      streamHandle = null;
      counterPrices = new short[]{150, 560, 750, 900};
      stationPrices = new short[]{375, 750, 1500, 2250, 375, 750, 1500, 2250};
      toppingPricesA = new short[]{190, 375, 560, 750, 750, 1500, 2250};
      toppingPricesB = new short[]{300, 375, 450, 525, 750, 1500, 2250};
      jukeboxPrices = new short[]{450, 940, 1875};
      boosterPrices = new short[]{450, 940, 1875};
      runnerPrices = new short[]{450, 940, 1875};
      messageTextElement = 14;
      messageToppingsElement = 15;
      messagePanel = 37;
   }

   /**
    * Stores in mapPoints[i][2] the whole-pixel length of the segment from point i to the next
    * point around the loop; tick divides by it so the runner covers the same distance per step on
    * every segment. noSave stays set until a game starts.
    */
   public GameController() {
      noSave = true;
      for (int i = 0; i < 4; i++) {
         // (i + 1) % 4 closes the loop, so segment 3 runs from point 3 back to point 0.
         int dx = mapPoints[i][0] - mapPoints[(i + 1) % 4][0];
         int dy = mapPoints[i][1] - mapPoints[(i + 1) % 4][1];
         short[] point = mapPoints[i];
         int val;
         int root;
         // integer square root of the segment length squared
         if ((val = dx * dx + dy * dy) > 1073741824) {
            root = -1;
         } else {
            // bit starts as a power of four and is raised by factors of four until it is at least
            // val; the loop below then settles one result bit per power of four, from the top
            // down.
            int bit = 4;
            int res = 0;
            while (val > (bit <<= 2)) {
            }
            do {
               int trial = bit + res;
               res >>= 1;
               // Worked example: dx 3 and dy 4 give val 25; bit climbs to 64, and the steps try 64
               // (no), 16 (yes, val 9, res 16), 20 (no, res 8) and 9 (yes, res 5), so the root is
               // 5.
               if (trial <= val) {
                  val -= trial;
                  res |= bit;
               }
            } while ((bit >>= 2) > 0);
            root = res;
         }
         // Only the third entry is written; the coordinates in entries 0 and 1 are kept.
         point[2] = (short) root;
      }
      setMode(0);
   }

   /**
    * Puts progress back to a new game: no money, runner level 0, no jukebox, counter or booster,
    * level-0 units only in slots 1 and 4 with every other slot empty (-1), and no toppings bought
    * for either topping station.
    */
   private static void resetState() {
      try {
         money = 0;
         runnerLevel = 0;
         jukeboxLevel = -1;
         counterLevel = -1;
         boosterLevel = -1;
         jukeboxLevel = -1;
         slotUnits[0] = -1;
         slotUnits[1] = 0;
         slotUnits[2] = -1;
         slotUnits[3] = -1;
         slotUnits[4] = 0;
         slotUnits[5] = -1;
         slotUnits[6] = -1;
         slotUnits[7] = -1;
         itemCounts[0] = 0;
         itemCounts[1] = 0;
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Maps the level number to a level id through campaignLevels or skirmishLevels, as campaignMode
    * says, and enters it; currentLevel keeps the number, not the id.
    */
   public static void playLevel(int level) {
      try {
         currentLevel = level;
         if (campaignMode) {
            enterLevel(campaignLevels[currentLevel]);
            return;
         }
         enterLevel(skirmishLevels[currentLevel]);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Starts stage 0 of the given level id. Outside campaignMode it also clears the twelve
    * per-stage done flags and unlocks the id; initLevel then loads the stage data.
    */
   private static void enterLevel(int index) {
      stage = 0;
      levelIndex = index;
      if (!campaignMode) {
         for (int i = 0; i < 12; i++) {
            levelDone[i] = false;
         }
         levelUnlocked[index] = true;
      }
      initLevel();
   }

   /**
    * Reads one stage resource: ten shorts into levelStats, then a count byte and that many (entry,
    * delay) byte pairs into waveData. A read error closes the stream and goes to
    * GameEngine.showError.
    */
   private static void loadLevelData(short id) {
      DataInputStream stream = null;
      try {
         stream = GameEngine.openResource(id);
         // levelStats slots as the code uses them: 0 double-stack chance, 1 topping chance, 2 seat
         // count, 3 seconds, 4 target score, 5 bonus score, 6 and 7 the fourth spawn type and
         // level, 8 patience percent, 9 stack layer limit. A negative 0 or 1 keeps the unit's own
         // chance.
         for (int i = 0; i < 10; i++) {
            levelStats[i] = stream.readShort();
         }
         // The stored fourth spawn level is remapped: 0 becomes 3, and 3, 4 and 5 each move up by
         // one; other values stay as read.
         switch (levelStats[7]) {
         case 0:
            levelStats[7] = 3;
            break;
         case 3:
            levelStats[7] = 4;
            break;
         case 4:
            levelStats[7] = 5;
            break;
         case 5:
            levelStats[7] = 6;
            break;
         default:
            break;
         }
         // Each pair is a unit entry, whose bit 0x20 marks a pair of units, and the delay in
         // seconds before the next entry; waveData needs room for 2 * count + 1 bytes because of
         // the end marker.
         byte count = stream.readByte();
         for (int i = 0; i < count; i++) {
            waveData[i << 1] = stream.readByte();
            waveData[(i << 1) + 1] = stream.readByte();
         }
         // The terminator is what initLevel and trySeatCustomer use to find the list's end.
         waveData[count << 1] = -1;
         if (stream == null) {
            return;
         }
         try {
            stream.close();
         } catch (Exception e) {
            return;
         }
      } catch (Throwable t) {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
         GameEngine.showError(t.toString());
      }
   }

   /**
    * Resets one stage for play: fresh sprite caches, zero scores, a full clock, an empty action
    * queue, stations ready, and held, station, counter and order items emptied. messageTimer
    * starts above 1500 so drawHud shows the score bar rather than a message.
    */
   public static void initLevel() {
      allocateCaches();
      scriptIndex = 0;
      scoreA = 0;
      scoreB = 0;
      scoreC = 0;
      messageTimer = 1501;
      if (campaignMode) {
         int stageIndex = stage;
         int level = currentLevel;
         // Campaign levels 6 to 11 reuse table rows 0 to 5 and read stages 3 to 5 of that row;
         // currentLevel 7 at stage 1 loads campaignTable[1][3] + 4.
         if (currentLevel >= 6) {
            stageIndex += 3;
            level -= 6;
         }
         loadLevelData((short) (campaignTable[level][3] + stageIndex));
         // Campaign mode picks entries at random, so trySeatCustomer needs the entry count and a
         // done flag for each entry.
         waveCount = 0;
         while (waveData[waveCount << 1] != -1) {
            waveCount++;
         }
         waveDone = new boolean[waveCount];
      } else {
         // The other mode's stages are consecutive resources after the level's base id in column
         // 4.
         loadLevelData((short) (campaignTable[levelIndex][4] + stage));
      }
      spawnTypes[3] = (byte) levelStats[6];
      spawnLevels[3] = (byte) levelStats[7];
      // The fourth fill level comes from the stage, so its icon is reloaded for every stage.
      fillIcons[3] = new Sprite();
      fillIcons[3].load(GameEngine.openResource(2001), spawnLevels[3]);
      waveSlotIndex = 0;
      waveTimer = 1000;
      // levelStats[3] is in seconds; the clock counts milliseconds.
      timeLeft = levelStats[3] * 1000;
      for (int i = 0; i < 4; i++) {
         unitIds[i] = -1;
      }
      payoutPause = 0;
      // Setting the head equal to the tail empties the ring queue without touching its entries.
      headIndex = tailIndex;
      selectorState = 0;
      runnerPos = 0;
      boosterCharges = 0;
      boosterTimer = 0;
      // A fitted jukebox starts fully recharged, so it can be used at once.
      if (jukeboxLevel >= 0) {
         jukeboxTimer = jukeboxTimes[jukeboxLevel];
      }
      copySix(emptyItem, heldItem);
      for (int i = 0; i < 8; i++) {
         if (slotUnits[i] != -1) {
            // Progress at capacity makes isReady true, so every fitted station starts idle and
            // usable.
            slotProgress[i] = capacity(i);
         }
         copySix(emptyItem, slotItems[i]);
      }
      for (int i = 0; i < 4; i++) {
         copySix(emptyItem, counterItems[i]);
      }
      for (int i = 0; i < 4; i++) {
         pairFlags[i] = 0;
         unitIds[i] = -1;
      }
   }

   /**
    * Drops the per-stage sprite caches and asks the VM to collect; sprites come back on demand
    * through getCachedSprite and loadSprite.
    */
   private static void allocateCaches() {
      try {
         spriteCache = new Sprite[10][7];
         cachedSprites = new Sprite[18];
         System.gc();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Centres a 240 by 240 layout on the screen and moves every layout coordinate by that origin.
    * Each call adds the origin again, so it belongs once per layout. On a 240 by 320 screen
    * originX is 0 and originY is 40 + 11 = 51.
    */
   public static void offsetLayout() {
      originX = (screenWidth - 240) / 2;
      originY = (screenHeight - 240) / 2 + 11;
      for (int i = 0; i < 4; i++) {
         mapPoints[i][0] += originX;
         mapPoints[i][1] += originY;
         mapPointsAlt[i][0] += originX;
         mapPointsAlt[i][1] += originY;
      }
      for (int i = 0; i < 25; i++) {
         slotPosA[i][0] += originX;
         slotPosA[i][1] += originY;
         slotPosB[i][0] += originX;
         slotPosB[i][1] += originY;
         slotPosC[i][0] += originX;
         slotPosC[i][1] += originY;
      }
      for (int i = 0; i < 16; i++) {
         hudPos[i][0] += originX;
         hudPos[i][1] += originY;
      }
      for (int row = 0; row < 5; row++) {
         for (int col = 0; col < 5; col++) {
            gridPos[row][col][0] += originX;
            gridPos[row][col][1] += originY;
         }
      }
   }

   /**
    * Clears every HUD and selector sprite reference so loadHud, refreshShop and the prerender
    * steps load them again, and allocates empty arrays of the sizes those methods index.
    */
   public static void allocateUi() {
      try {
         spriteCache = new Sprite[10][7];
         cachedSprites = new Sprite[18];
         bubbleFill = null;
         bubbleFrame = null;
         bubbleFaded = null;
         bubbleSelected = null;
         selectorSprites = new Sprite[5];
         spriteBarB = new Sprite[4];
         spriteBarC = new Sprite[4];
         spriteBarD = new Sprite[4];
         runnerSprite = null;
         nextRunnerSprite = null;
         spriteBarE = new Sprite[4];
         cursorFrame = null;
         cursorFrameBusy = null;
         fillIcons = new Sprite[4];
         runnerUpgradeSprites = new Sprite[3];
         System.gc();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Fills in any missing level sprites for base makers, fill machines and topping stations.
    */
   private static void loadItemImages() {
      loadSpriteArray(spriteBarE, 4, 709);
      loadSpriteArray(spriteBarD, 4, 706);
      loadSpriteArray(spriteBarB, 4, 703);
   }

   /**
    * Frees station sprites no fitted slot needs once prerenderKitchen has painted them into the
    * back buffer: base maker levels not in slots 0 to 2, fill machine levels not in slots 3 to 5,
    * and every topping station sprite, which drawWorld doesn't draw. loadItemImages brings them
    * back.
    */
   private static void clearUnusedSlots() {
      for (int level = 0; level < 4; level++) {
         boolean used = false;
         for (int slot = 0; slot <= 2; slot++) {
            if (slotUnits[slot] == level) {
               used = true;
            }
         }
         if (!used) {
            spriteBarE[level] = null;
         }
      }
      for (int level = 0; level < 4; level++) {
         boolean used = false;
         for (int slot = 3; slot <= 5; slot++) {
            if (slotUnits[slot] == level) {
               used = true;
            }
         }
         if (!used) {
            spriteBarD[level] = null;
         }
      }
      for (int level = 0; level < 4; level++) {
         spriteBarB[level] = null;
      }
   }

   /**
    * Caches the screen size and fixed measurements, loads the sprites shared by all stages (each
    * only while still null) and takes the fonts from GameEngine.
    */
   public static void loadAssets() {
      screenWidth = GameEngine.screenWidth;
      screenHeight = GameEngine.screenHeight;
      cursorWidth = GameEngine.logoSprite.getWidth((short) -3);
      cursorHeight = GameEngine.logoSprite.getHeight((short) -3);
      if (layerSprite == null) {
         (layerSprite = new Sprite()).load(GameEngine.openResource(702));
      }
      if (overlaySprite == null) {
         (overlaySprite = new Sprite()).load(GameEngine.openResource(711));
      }
      if (toppingSprite == null) {
         (toppingSprite = new Sprite()).load(GameEngine.openResource(704));
      }
      // The marker, slider and clock sizes depend only on this sprite, so they are measured when
      // it first loads.
      if (hudSprite == null) {
         (hudSprite = new Sprite()).load(GameEngine.openResource(708));
         markerWidth = hudSprite.getWidth((short) 15);
         markerHeight = hudSprite.getHeight((short) 15);
         sliderWidth = hudSprite.getFrameWidth((short) 8, 0);
         sliderHeight = hudSprite.getFrameHeight((short) 8, 0);
         barPad = hudSprite.getWidth((short) -3) / 2;
      }
      spriteCache = new Sprite[10][7];
      titleFont = GameEngine.titleFont;
      textFont = GameEngine.comicFont;
      smallFont = GameEngine.uiFont;
      System.gc();
   }

   /**
    * Loads on demand the sprites that play and the shop draw each frame, skipping ones already
    * present, with collections between groups to limit peak memory, then lays out the three HUD
    * panels.
    */
   private static void loadHud() {
      System.gc();
      for (int i = 0; i <= 3; i++) {
         // fillIcons[i] is the icon for fill level spawnLevels[i], shown in the fill selector.
         if (fillIcons[i] == null) {
            fillIcons[i] = new Sprite();
            fillIcons[i].load(GameEngine.openResource(2001), spawnLevels[i]);
         }
      }
      if (bubbleFill == null) {
         (bubbleFill = new Sprite()).load(GameEngine.openResource(701), 3);
      }
      if (bubbleFaded == null) {
         (bubbleFaded = new Sprite()).load(GameEngine.openResource(701), 2);
      }
      if (bubbleSelected == null) {
         (bubbleSelected = new Sprite()).load(GameEngine.openResource(701), 1);
      }
      if (bubbleFrame == null) {
         (bubbleFrame = new Sprite()).load(GameEngine.openResource(701), 0);
      }
      System.gc();
      // spriteBarC[i] is the counter sprite for counter level i.
      for (int i = 0; i < 4; i++) {
         if (spriteBarC[i] == null) {
            spriteBarC[i] = new Sprite();
            spriteBarC[i].load(GameEngine.openResource(705), unitLevels[i]);
         }
      }
      if (runnerSprite == null) {
         (runnerSprite = new Sprite()).load(GameEngine.openResource(707), runnerLevel);
      }
      System.gc();
      if (cursorFrame == null) {
         (cursorFrame = new Sprite()).load(GameEngine.openResource(209));
      }
      if (cursorFrameBusy == null) {
         (cursorFrameBusy = new Sprite()).load(GameEngine.openResource(209), 1);
      }
      if (clockSprite == null) {
         (clockSprite = new Sprite()).load(GameEngine.openResource(210));
      }
      System.gc();
      (hudLayerA = GameEngine.getPanel(25)).setBounds(0, screenHeight - hudLayerA.height, screenWidth, hudLayerA.height);
      (hudLayerB = GameEngine.getPanel(36)).setBounds((screenWidth - hudLayerB.width) / 2, 0, hudLayerB.width,
            screenHeight - hudLayerA.height);
      (hudLayerC = GameEngine.getPanel(32)).setBounds(0, 0, screenWidth, screenHeight);
      // hudLayerA fills the bottom strip, hudLayerB is centred above it and hudLayerC covers the
      // screen; bannerY below is how many text lines element 9 holds.
      hudLayerC.getElementRect(9, tempRect);
      // Counts the lines that fit: a 50-pixel area with lineSpacing 2 and line height 13 gives (50
      // + 2) / 13 = 4 lines. handleKey pages story text by this many lines.
      bannerY = (tempRect[3] + textFont.lineSpacing) / textFont.getLineHeight();
   }

   /**
    * Draws the zone picture named by zoneNames, centred into the back buffer; if the image can't
    * be made the buffer stays as it was.
    */
   private static void drawZoneImage() {
      try {
         Image image = Image.createImage(new StringBuffer().append("/").append(zoneNames[levelIndex]).toString());
         backBufferGraphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Paints fitted base makers from slot 2 down to 0, so lower slots overlap higher ones, each
    * with its level-3 badge.
    */
   private static void prerenderBaseMakers() {
      for (int slot = 2; slot >= 0; slot--) {
         if (slotUnits[slot] >= 0) {
            spriteBarE[slotUnits[slot]].draw(backBufferGraphics, (short) -1, slotPosB[slot][0], slotPosB[slot][1], true);
            drawIcon(backBufferGraphics, slotUnits[slot], slot, slotPosB[slot][0], slotPosB[slot][1]);
         }
      }
   }

   /**
    * Paints fitted fill machines, slots 3 to 5, in frame 0, their resting look.
    */
   private static void prerenderFillMachines() {
      for (int slot = 3; slot <= 5; slot++) {
         if (slotUnits[slot] >= 0) {
            spriteBarD[slotUnits[slot]].draw(backBufferGraphics, (short) 0, slotPosB[slot][0], slotPosB[slot][1], true);
            drawIcon(backBufferGraphics, slotUnits[slot], slot, slotPosB[slot][0], slotPosB[slot][1]);
         }
      }
   }

   /**
    * Paints fitted topping stations; slot 6 uses frame 0 and slot 7 frame 1 of the same sprite.
    */
   private static void prerenderToppingStations() {
      for (int slot = 6; slot <= 7; slot++) {
         if (slotUnits[slot] >= 0) {
            int frame = 1;
            if (slot == 6) {
               frame = 0;
            }
            spriteBarB[slotUnits[slot]].draw(backBufferGraphics, (short) frame, slotPosB[slot][0], slotPosB[slot][1], true);
            drawIcon(backBufferGraphics, slotUnits[slot], slot, slotPosB[slot][0], slotPosB[slot][1]);
         }
      }
   }

   /**
    * Loads a new sprite for the booster's level on each call rather than caching it. In the shop
    * (state 2) it also paints the level's full charge count; in play drawWorld draws the charges
    * each frame instead.
    */
   public static void prerenderBooster() {
      if (boosterLevel >= 0) {
         Sprite sprite;
         (sprite = new Sprite()).load(GameEngine.openResource(712), upgradePalettes[boosterLevel]);
         sprite.draw(backBufferGraphics, (short) 0, slotPosB[10][0], slotPosB[10][1], true);
         if (currentState == 2) {
            drawBoosterCharges(backBufferGraphics, boosterLevel, slotPosB[10][0], slotPosB[10][1],
                  maxBoosterCharges[boosterLevel], -1);
         }
      }
   }

   /**
    * Paints the jukebox at slotPosB[8] when one is fitted, with a fresh sprite for its level.
    */
   private static void prerenderJukebox() {
      if (jukeboxLevel >= 0) {
         Sprite sprite;
         (sprite = new Sprite()).load(GameEngine.openResource(713), upgradePalettes[jukeboxLevel]);
         sprite.draw(backBufferGraphics, (short) 0, slotPosB[8][0], slotPosB[8][1], true);
      }
   }

   /**
    * Builds the static kitchen layer in the back buffer: the zone picture first, then stations,
    * booster and jukebox over it; drawScreen copies this buffer before each frame.
    */
   private static void prerenderKitchen() {
      loadItemImages();
      drawZoneImage();
      prerenderBaseMakers();
      prerenderFillMachines();
      prerenderToppingStations();
      prerenderBooster();
      prerenderJukebox();
      System.gc();
   }

   /**
    * Prepares the shop. With redraw the back buffer is rebuilt and the cached next-level previews
    * dropped. It then paints the counter, loads sprites for every next upgrade still for sale, and
    * resets the shop message mode and the blink rate.
    */
   private static void refreshShop(boolean redraw) {
      if (redraw) {
         allocateCaches();
         prerenderKitchen();
         spriteNextA = null;
         spriteNextB = null;
      }
      // The counter is painted into the back buffer here because prerenderKitchen leaves it out.
      drawCounter(backBufferGraphics, counterLevel);
      loadItemImages();
      if (jukeboxLevel < 2 && spriteNextA == null) {
         (spriteNextA = new Sprite()).load(GameEngine.openResource(713), upgradePalettes[jukeboxLevel + 1]);
      }
      // Counter sprites are loaded one level ahead so drawShopPreview can show the next counter
      // place.
      if (counterLevel < 3) {
         int next = counterLevel + 1;
         if (spriteBarC[next] == null) {
            spriteBarC[next] = new Sprite();
            spriteBarC[next].load(GameEngine.openResource(705), unitLevels[next]);
         }
      }
      if (boosterLevel < 2 && spriteNextB == null) {
         (spriteNextB = new Sprite()).load(GameEngine.openResource(712), upgradePalettes[boosterLevel + 1]);
      }
      // Runner upgrade art is loaded for each remaining level, from the current one up to 2.
      if (runnerLevel < 3) {
         if (runnerSprite == null) {
            (runnerSprite = new Sprite()).load(GameEngine.openResource(707), runnerLevel);
         }
         if (nextRunnerSprite == null && canUpgrade((byte) 17)) {
            (nextRunnerSprite = new Sprite()).load(GameEngine.openResource(707), runnerLevel + 1);
         }
         for (int level = runnerLevel; level < 3; level++) {
            if (runnerUpgradeSprites[level] == null) {
               runnerUpgradeSprites[level] = new Sprite();
               runnerUpgradeSprites[level].load(GameEngine.openResource(710), runnerUpgradeFrames[level]);
            }
         }
      }
      messageMode = 0;
      refreshSoftKeys();
      blinkPeriod = 300;
      tickCounter = 0;
   }

   /**
    * Loads any missing sprites for the four levels from one resource; the frame for each level
    * comes from spriteLevels, or from spriteLevelsAlt for resource 706.
    */
   private static void loadSpriteArray(Sprite[] sprites, int count, int resourceId) {
      for (int i = 0; i < 4; i++) {
         if (sprites[i] == null) {
            int frame = spriteLevels[i];
            if (resourceId == 706) {
               frame = spriteLevelsAlt[i];
            }
            sprites[i] = new Sprite();
            sprites[i].load(GameEngine.openResource(resourceId), frame);
         }
      }
      System.gc();
   }

   /**
    * Start of a slot's column in the per-level tables: 0 for slots 0 to 2, 4 for slots 3 to 5, 8
    * for slots 6 and 7.
    */
   private static int columnOffset(int slot) {
      int offset = 0;
      if (slot >= 3) {
         offset += 4;
      }
      if (slot >= 6) {
         offset += 4;
      }
      return offset;
   }

   /**
    * Milliseconds a slot needs to finish its work at its current level; slot 4 at level 2 reads
    * capacityTable[4 + 2]. The slot must be fitted, with level 0 or more.
    */
   private static int capacity(int slot) {
      int level = slotUnits[slot];
      return capacityTable[columnOffset(slot) + level];
   }

   /**
    * Starts a new game. Campaign goes straight to stage 0 of the first level, to play in
    * tutorialMode or to the intro otherwise; the other mode backs up the fresh progress, clears
    * the snapshot and opens the opening story (state 3).
    */
   public static void startGame(boolean campaign) {
      GameEngine.instance.repaintNow();
      allocateCaches();
      allocateUi();
      campaignScore = 0;
      scriptIndex = 0;
      showHint = true;
      noSave = false;
      introPending = true;
      campaignMode = campaign;
      resetState();
      if (campaignMode) {
         try {
            playLevel(0);
            prerenderKitchen();
            loadHud();
            if (tutorialMode) {
               changeState((byte) 0);
               return;
            }
            changeState((byte) 11);
            return;
         } catch (Exception e) {
            return;
         }
      }
      loadHud();
      currentLevel = 0;
      // saveState keeps this fresh progress so restoreState can return to it.
      saveState();
      saveBytes = null;
      changeState((byte) 3);
   }

   /**
    * Draws a story screen. Panels 0 and 1 show the first or second speaker with background,
    * portrait and speech arrow; panel 2 shows both side by side. flags bit 1 draws the portrait,
    * bit 2 the background, bits 4, 8 and 0x10 pick the arrow, and in state 6 bit 0x20 swaps the
    * portrait frame. textId, when 0 or more, is drawn paged.
    */
   private static void drawPanel(Graphics graphics, int panel, int flags, int frame, int textId) {
      // Every optional element is hidden first, so only the ones this panel turns on show.
      hudLayerC.setElementVisible(13, false);
      hudLayerC.setElementVisible(23, false);
      hudLayerC.setElementVisible(33, false);
      hudLayerC.setElementVisible(20, false);
      hudLayerC.setElementVisible(21, false);
      hudLayerC.setElementVisible(22, false);
      hudLayerC.setElementVisible(32, false);
      hudLayerC.setElementVisible(31, false);
      hudLayerC.setElementVisible(30, false);
      int frameRect = 0;
      int portraitRect = 0;
      int backgroundRect = 0;
      int portraitFrame = 0;
      int arrow = -1;
      Sprite background = null;
      Sprite portrait = spriteUnitF;
      switch (panel) {
      case 0:
         hudLayerC.setElementVisible(13, true);
         frameRect = 18;
         portraitRect = 19;
         backgroundRect = 14;
         background = spriteUnitA;
         // The arrow checks run in order, so bit 4 wins over 0x10, which wins over 8.
         if ((flags & 8) > 0) {
            arrow = 21;
         }
         if ((flags & 0x10) > 0) {
            arrow = 20;
         }
         if ((flags & 4) > 0) {
            arrow = 22;
         }
         portraitFrame = campaignTable[unitTypeA][9];
         // On the opening story (state 3) the first panel uses portrait frame -1 instead of the
         // unit's own frame.
         switch (currentState) {
         case 3:
            portraitFrame = -1;
            break;
         case 6:
            if ((flags & 0x20) > 0) {
               portraitFrame = -1;
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         hudLayerC.setElementVisible(23, true);
         frameRect = 28;
         portraitRect = 29;
         backgroundRect = 24;
         background = spriteUnitB;
         portrait = spriteUnitD;
         if ((flags & 8) > 0) {
            arrow = 31;
         }
         if ((flags & 0x10) > 0) {
            arrow = 32;
         }
         if ((flags & 4) > 0) {
            arrow = 30;
         }
         portraitFrame = campaignTable[unitTypeB][9];
         break;
      case 2:
         hudLayerC.setElementVisible(33, true);
         frameRect = 42;
         hudLayerC.setElementVisible(45, true);
         break;
      default:
         break;
      }
      if (backdropImage == null) {
         try {
            backdropImage = Image.createImage("/600");
         } catch (Throwable t) {
         }
      }
      // The backdrop goes down at the top of element 2 before the panel, so the panel's art lies
      // over it.
      hudLayerC.getElementRect(2, tempRect);
      graphics.drawImage(backdropImage, 0, tempRect[1], Graphics.TOP|Graphics.LEFT);
      hudLayerC.draw(graphics);
      if (panel == 2) {
         hudLayerC.getElementRect(34, tempRect);
         spriteUnitA.drawInRect(graphics, (short) -1, tempRect);
         hudLayerC.getElementRect(38, tempRect);
         spriteUnitB.drawInRect(graphics, (short) -1, tempRect);
         hudLayerC.getElementRect(43, tempRect);
         spriteUnitF.draw(graphics, campaignTable[unitTypeA][9], tempRect[0] + tempRect[2] / 2,
               tempRect[1] + tempRect[3], true);
         hudLayerC.getElementRect(44, tempRect);
         spriteUnitD.draw(graphics, campaignTable[unitTypeB][9], tempRect[0] + tempRect[2] / 2,
               tempRect[1] + tempRect[3], true);
      } else {
         if ((flags & 2) > 0) {
            hudLayerC.getElementRect(backgroundRect, tempRect);
            background.drawInRect(graphics, (short) -1, tempRect);
         }
         if ((flags & 1) > 0) {
            hudLayerC.getElementRect(portraitRect, tempRect);
            portrait.draw(graphics, (short) portraitFrame, tempRect[0] + tempRect[2] / 2, tempRect[1] + tempRect[3], true);
         }
      }
      hudLayerC.getElementRect(frameRect, tempRect);
      spriteStatus.draw(graphics, (short) frame, tempRect[0], tempRect[1], false);
      if (arrow >= 0) {
         hudLayerC.setElementVisible(arrow, true);
         hudLayerC.drawElement(graphics, arrow);
      }
      // Text is drawn bannerY lines at a time, starting bannerOffset lines down; handleKey adds
      // bannerY to page on.
      if (textId >= 0) {
         String text = GameEngine.getText(textId);
         hudLayerC.getElementRect(9, tempRect);
         int y = tempRect[1] + 16;
         int visibleHeight = bannerY * textFont.getLineHeight();
         textFont.drawWrapped(graphics, text, tempRect[0], y, tempRect[2], (short) 1, visibleHeight, bannerOffset, 32767, false);
         // the ">>" marker shows that more text pages follow
         if (!(bannerDone = bannerY + bannerOffset >= (textFont.getWrappedHeight(text, tempRect[2]) + textFont.lineSpacing)
               / textFont.getLineHeight())) {
            // With bannerY 4 and text that wraps to 9 lines, offsets 0 and 4 leave bannerDone
            // false and show the marker; at offset 8, 4 + 8 >= 9 sets bannerDone.
            hudLayerC.getElementRect(10, tempRect);
            tempRect[0] -= 10;
            tempRect[2] += 10;
            textFont.drawTextInBox(graphics, ">>", tempRect);
         }
      }
   }

   /**
    * Draws a title from element 29 of panel 24, moved by the engine's scroll offset, across the
    * screen less one pixel on each side; textId 120 draws text 400 over the whole width. The clip
    * is widened for the text and then set back to its old horizontal range with full height.
    */
   public static void drawBanner(Graphics graphics, short textId) {
      GameEngine.getPanel(24).getElementRect(29, tempRect);
      tempRect[1] += GameEngine.scrollOffset;
      int clipX = graphics.getClipX();
      int clipWidth = graphics.getClipWidth();
      graphics.setClip(0, 0, screenWidth, screenHeight);
      tempRect[0] = 1;
      tempRect[2] = (short) (screenWidth - 2);
      if (textId == 120) {
         tempRect[0] = 0;
         tempRect[2] = (short) screenWidth;
         titleFont.drawTextInBox(graphics, GameEngine.getText(400), tempRect);
      } else {
         titleFont.drawTextInBox(graphics, GameEngine.getText(textId), tempRect);
      }
      graphics.setClip(clipX, 0, clipWidth, screenHeight);
   }

   /**
    * Formats a score with the currency prefix (text 256), putting the minus sign before the
    * prefix: -15 becomes "-", the prefix, then "15".
    */
   private static String formatNumber(int value) {
      if (value >= 0) {
         return new StringBuffer().append("").append(GameEngine.getText(256)).append(value).toString();
      }
      return new StringBuffer().append("-").append(GameEngine.getText(256)).append(-value).toString();
   }

   /**
    * Draws the end-of-stage table: title, message, the three score parts with labels, a rule, and
    * the total; in campaignMode outside state 12 a second total line adds campaignScore.
    */
   private static void drawResultScreen(Graphics graphics, short titleId, short textId) {
      GameEngine.drawProgressBar(graphics, stateTime, stateTime - 300, false);
      UiLayer layer = GameEngine.getPanel(24);
      drawBanner(graphics, titleId);
      layer.getElementRect(31, tempRect);
      smallFont.drawTextInBox(graphics, GameEngine.getText(textId), tempRect);
      layer.getElementRect(22, tempRect);
      short top = tempRect[1];
      String labels = new StringBuffer().append(GameEngine.getText(185)).append("\n").append(GameEngine.getText(186))
            .append("\n").append(GameEngine.getText(187)).toString();
      // drawText returns the height it used, so y lands just below the three label lines, where
      // the rule goes.
      int y = top + smallFont.drawText(graphics, labels, tempRect[0], tempRect[1]);
      String values = new StringBuffer().append("").append(formatNumber(scoreA)).append("\n").append(formatNumber(scoreB))
            .append("\n").append(formatNumber(scoreC)).toString();
      smallFont.drawTextAligned(graphics, values, tempRect[0], tempRect[1], tempRect[2], (short) 2);
      graphics.setColor(0);
      graphics.fillRect(tempRect[0], y + 2, tempRect[2], 2);
      y += 6;
      String totalLabel = GameEngine.getText(188);
      if (campaignMode && currentState != 12) {
         totalLabel = new StringBuffer().append(totalLabel).append("\n").append(GameEngine.getText(189)).toString();
      }
      smallFont.drawText(graphics, totalLabel, tempRect[0], y);
      String totalValue = new StringBuffer().append("").append(formatNumber(totalScore())).toString();
      if (campaignMode && currentState != 12) {
         totalValue = new StringBuffer().append(totalValue).append("\n").append(formatNumber(campaignScore + totalScore()))
               .toString();
      }
      smallFont.drawTextAligned(graphics, totalValue, tempRect[0], y, tempRect[2], (short) 2);
   }

   /**
    * Draws the play scene over the prerendered kitchen: station contents and progress, jukebox,
    * booster, runner and counter, seated units with bubbles and orders, fill machines, cursor,
    * queue marks, HUD, floating score texts, the selector and, in tutorialMode, the pointer and
    * hint.
    */
   private static void drawWorld(Graphics graphics) {
      for (int slot = 0; slot < 3; slot++) {
         if (slotUnits[slot] >= 0) {
            if (isReady(slot)) {
               drawScreenUnit(graphics, slotItems[slot], hudPos[slot][0], hudPos[slot][1]);
            } else {
               int cap = capacity(slot);
               int progress = slotProgress[slot];
               int level = slotUnits[slot];
               int frames;
               // The last frames * 100 ms of the station's work play its animation. With cap 3000
               // and 5 frames, progress 2550 gives (2550 - 2500 - 1) / 100 = 0 and 2999 gives 4,
               // while 2300 gives -2 and nothing is drawn.
               int frame = (progress - (cap - (frames = spriteBarE[level].frameCount((short) 0)) * 100) - 1) / 100;
               short x = slotPosB[slot][0];
               short y = slotPosB[slot][1];
               if (frame >= 0) {
                  spriteBarE[level].drawFrame(graphics, (short) 0, frame, x, y);
                  drawScreenUnit(graphics, slotItems[slot], x + unitOffsetX[frame], y + unitOffsetY[frame]);
                  spriteBarE[level].draw(graphics, (short) 0, x, y, true);
               }
               drawTimerBar(graphics, x + 18, y + 18, progress * 100 / cap);
            }
            drawIcon(graphics, slotUnits[slot], slot, slotPosB[slot][0], slotPosB[slot][1]);
         }
      }
      if (jukeboxLevel >= 0) {
         short animation = 6;
         // jukeboxTimer below jukeboxTimes means it is recharging and plays the chosen mood; once
         // recharged it shows animation 6. Frames step every 200 ms of animTime.
         if (jukeboxTimer < jukeboxTimes[jukeboxLevel]) {
            animation = jukeboxFrames[jukeboxMood];
         }
         hudSprite.drawFrame(graphics, animation, animTime / 200 % hudSprite.frameCount(animation), slotPosB[8][0],
               slotPosB[8][1]);
      }
      for (int slot = 6; slot < 8; slot++) {
         if (slotUnits[slot] >= 0) {
            int cap = capacity(slot);
            int progress = slotProgress[slot];
            // The topping itself shows only once progress reaches half the capacity.
            drawScreenUnit(graphics, slotItems[slot], hudPos[slot][0], hudPos[slot][1], true, progress >= cap / 2, false);
            if (progress < cap) {
               drawScreenUnit(graphics, slotItems[slot], hudPos[slot][0], hudPos[slot][1], progress, cap);
               drawTimerBar(graphics, slotPosB[slot][0] + 16, slotPosB[slot][1] + 21, progress * 100 / cap);
            }
         }
      }
      drawBoosterCharges(graphics, boosterLevel, slotPosB[10][0], slotPosB[10][1], boosterCharges, boosterTimer);
      // On the first loop segment the runner is drawn before the counter so the counter covers it;
      // elsewhere the runner goes on top.
      if (runnerPos >> 10 == 0) {
         drawRunner(graphics);
         drawCounter(graphics, counterLevel);
      } else {
         drawCounter(graphics, counterLevel);
         drawRunner(graphics);
      }
      for (int seat = 3; seat >= 0; seat--) {
         int cell = seat + 12;
         byte type = unitIds[seat];
         boolean pair = isPair(seat);
         int leader = leaderIndex(seat);
         // Units in state 5 are leaving and are not drawn.
         if (type >= 0 && unitStates[leader] != 5) {
            short x = slotPosB[cell][0];
            short y = slotPosB[cell][1];
            // State 4 means paid and waiting to be collected: the leader shows a marker that
            // changes after 1500 ms, and the unit plays animation 2 once.
            if (unitStates[leader] == 4) {
               if (seat == leader) {
                  short seatX = mapPointsAlt[seat][0];
                  short seatY = mapPointsAlt[seat][1];
                  if (unitTimer[seat] < 1500) {
                     hudSprite.draw(graphics, (short) -1, seatX, seatY, true);
                  } else {
                     hudSprite.draw(graphics, (short) -4, seatX, seatY, true);
                  }
               }
               int frames = loadSprite(type).frameCount((short) 2);
               int frame;
               // After frames + 1 steps of 200 ms the animation stops; a pair then drops its
               // partner and clears the leader's pair flag, leaving the leader to be collected
               // alone.
               if ((frame = unitTimer[seat] / 200) < frames + 1) {
                  loadSprite(type).drawFrame(graphics, (short) 2, frame % frames, x, y);
               } else if (pair && pairFlags[leader] != 0 && pairFlags[leader + 1] != 0) {
                  removeCustomer(leader + 1);
                  pairFlags[leader] = 0;
               }
            } else {
               // The unit's full patience is table column 1 in thousands.
               int maxHp = 1000 * customerTable[type][1];
               int animation = 5;
               boolean low;
               // Below 20 percent patience the unit uses animation 0 and its bubble blinks.
               if (low = unitHp[leader] * 100 / maxHp < 20) {
                  animation = 0;
               }
               int time = unitTimer[leader];
               if (unitStates[leader] == 1) {
                  animation = 4;
               }
               // During a cooldown animation 1 plays; time is rebuilt as how long the cooldown has
               // run, and since runHeadAction sets it to twice the animation length, the animation
               // plays two times.
               if (unitCooldown[leader] > 0) {
                  animation = 1;
                  time = (loadSprite(type).frameCount((short) 1) * 200 << 1) - unitCooldown[leader];
                  unitTimer[leader] = 0;
               }
               int frames = loadSprite(type).frameCount((short) animation);
               int frame = time / 200 % frames;
               // the idle animation pauses on its first frame for a while
               if (animation == 5 && (frame = time / 200 % (frames + 20)) >= frames) {
                  // With 6 frames a cycle is 26 steps of 200 ms: 1.2 s of animation 5, then 4 s
                  // held on frame 0 of animation 3.
                  frame = 0;
                  animation = 3;
               }
               loadSprite(type).drawFrame(graphics, (short) animation, frame, x, y);
               if (seat == leader) {
                  int bubble = -1;
                  int bubbleHeight = 43;
                  int arrow = -2;
                  // selectionMap values 12 to 15 are the four seats, so the bubble is selected
                  // when the cursor cell is this seat or, for a pair, its partner.
                  boolean selected = leader + 12 == selectionMap[selY][selX];
                  if (pair) {
                     bubble = -2;
                     bubbleHeight = 79;
                     arrow = -1;
                     if (!selected) {
                        selected = leader + 1 + 12 == selectionMap[selY][selX];
                     }
                  }
                  int top = y - bubbleFrame.getOffsetY((short) bubble);
                  // The patience bubble fills in proportion to patience left: bubbleHeight is 43 for
                  // single units and 79 for pairs. It blinks once patience is below 20 percent.
                  int level = bubbleHeight * unitHp[seat] / maxHp;
                  // Worked example: a single unit at three quarters of maxHp gives level 32, so
                  // the clip starts 32 pixels below the bubble top and the lower 11 pixels of
                  // bubbleFill are drawn; the clip is then reset to the full screen.
                  bubbleFrame.draw(graphics, (short) bubble, x, y, true);
                  if (!low || blinkPhase) {
                     graphics.setClip(0, top + level, screenWidth, bubbleHeight - level);
                     bubbleFill.draw(graphics, (short) bubble, x, y, true);
                     graphics.setClip(0, 0, screenWidth, screenHeight);
                  }
                  // A pair stacks two orders only in states 2 and 3, once orders exist; before
                  // that one status icon sits in the middle of the tall bubble.
                  if (pair) {
                     if (unitStates[leader] != 2 && unitStates[leader] != 3) {
                        drawSlot(graphics, leader, x + 36, y - 68);
                     } else {
                        drawSlot(graphics, leader + 1, x + 36, y - 86);
                        drawSlot(graphics, leader, x + 36, y - 50);
                     }
                  } else {
                     drawSlot(graphics, seat, x + 36, y - 50);
                  }
                  // The second mark sits higher when the partner's seat is the selected one.
                  if (selected) {
                     GameEngine.logoSprite.draw(graphics, (short) arrow, x, y, true);
                     int markX = x + 46;
                     int markY = y - 99;
                     if (pair && leader + 1 + 12 == selectionMap[selY][selX]) {
                        markX = x + 46;
                        markY = y - 139;
                     }
                     GameEngine.logoSprite.draw(graphics, (short) 0, markX, markY, true);
                  }
               }
            }
         }
      }
      drawFillMachines(graphics);
      drawCursor(graphics);
      // mark the cells of queued actions, the first one differently
      if (headIndex != tailIndex) {
         // Each cell is marked once: the first queued action's cell gets icon -3 and later ones
         // get -4. cellMarks starts as a copy of emptyCellMarks, and cells already set there are skipped.
         System.arraycopy(emptyCellMarks, 0, cellMarks, 0, 25);
         int index = headIndex;
         int marker = -3;
         for (; index != tailIndex; index++, index %= 32) {
            int cell = queueCells[index];
            if (cellMarks[cell] == 0) {
               cellMarks[cell] = marker;
               marker = -4;
            }
         }
         // Marks are drawn at slotPosA, the cell's anchor, with the frame stored for that cell.
         for (int cell = 0; cell < 25; cell++) {
            if (cellMarks[cell] != 0) {
               short x = slotPosA[cell][0];
               short y = slotPosA[cell][1];
               GameEngine.logoSprite.draw(graphics, (short) cellMarks[cell], x, y, false);
            }
         }
      }
      drawHud(graphics);
      // Floating texts rise 20 pixels over their 1500 ms life, so with 750 ms left a text sits 10
      // pixels above its start. A text running past the right edge is moved left to fit.
      for (int i = feedHead; i != feedTail; i = (i + 1) % 20) {
         int width = textFont.getTextWidth(feedText[i]);
         int x = feedX[i] - textFont.getTextWidth(feedText[i]) / 2;
         int y = feedY[i] - textFont.glyphHeight - (1500 - feedTimer[i]) * 20 / 1500;
         if (x + width > screenWidth) {
            x = screenWidth - (width + 1);
         }
         textFont.drawText(graphics, feedText[i], x, y);
      }
      drawSelector(graphics);
      if (tutorialMode) {
         short target;
         // script holds triples (action kind, cell, argument) starting at scriptIndex; the pointer
         // goes to the step's cell unless the cell is negative or the step's kind is 7.
         if ((target = script[scriptIndex + 1]) >= 0 && script[scriptIndex] != 7) {
            int col = -1;
            int row = -1;
            // Cells are scanned column by column, so cell 7 checks column 1, row 2; the first grid
            // position that maps to the target gets the pointer.
            for (int cell = 0; cell < 25; cell++) {
               int c = cell / 5;
               int r = cell % 5;
               if (selectionMap[r][c] == target) {
                  col = c;
                  row = r;
                  break;
               }
            }
            if (col >= 0) {
               int x = gridPos[row][col][0] + 18;
               short y = gridPos[row][col][1];
               int frames = GameEngine.cursorSprite.frameCount((short) 1);
               int frame = animTime * frames / 500 % frames;
               GameEngine.cursorSprite.drawFrame(graphics, (short) 1, frame, x, y);
            }
         }
         if (showHint) {
            // Each script triple has its own hint text, 217 plus the step number.
            String hint = GameEngine.getText(217 + scriptIndex / 3);
            if (217 + scriptIndex / 3 == 218 || 217 + scriptIndex / 3 == 223 || 217 + scriptIndex / 3 == 226
                  || 217 + scriptIndex / 3 == 229) {
               hint = GameEngine.replaceAll(hint, "ok", "d-pad center");
            }
            drawMessage(graphics, hint);
         }
      }
   }

   /**
    * Paints the given state over a copy of the back buffer, then the engine's transition bar for
    * states that don't handle their own.
    */
   public static void drawScreen(Graphics graphics, byte state) {
      graphics.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
      switch (state) {
      case 0:
         try {
            drawWorld(graphics);
            break;
         } catch (Exception e) {
            break;
         }
      case 2: {
         drawShopPreview(graphics);
         // drawStatusBar returns how far the bar has slid down, and the money text moves with it.
         int offset = drawStatusBar(graphics);
         smallFont.drawTextAligned(graphics, new StringBuffer().append(GameEngine.getText(256)).append(money).toString(), 0,
               offset + 6 + screenHeight - textFont.glyphHeight - 2, screenWidth, (short) 3);
         // messageMode 0 is browsing, 1 the purchase dialog, 2 the dialog with a not-enough-money
         // message; in 3, the purchase effect, only the preview is drawn.
         if (messageMode == 0) {
            drawCursor(graphics);
            drawUpgradeMarks(graphics);
            drawShopTooltip(graphics);
            break;
         }
         if (messageMode == 1) {
            drawPurchaseDialog(graphics);
            break;
         }
         if (messageMode == 2) {
            drawPurchaseDialog(graphics);
            drawMessage(graphics, GameEngine.getText(195));
         }
         break;
      }
      case 3:
         drawPanel(graphics, 0, openingScript[storyLine], openingScript[storyLine + 1], openingScript[storyLine + 2]);
         break;
      case 4: {
         int panel = 0;
         int line = storyLine;
         // Once the first unit's script is at its end marker (10), the second unit's script is
         // shown on panel 1.
         int type = unitTypeA;
         if (zoneIntroScripts[unitTypeA][storyLine] == 10) {
            panel = 1;
            line = storyLineB;
            type = unitTypeB;
         }
         drawPanel(graphics, panel, zoneIntroScripts[type][line], zoneIntroScripts[type][line + 1], zoneIntroScripts[type][line + 2]);
         break;
      }
      case 5: {
         drawPanel(graphics, 2, 16, -1, -1);
         hudLayerC.getElementRect(9, tempRect);
         // Centres three lines in element 9: the prompt and the two unit names.
         tempRect[1] = (short) (tempRect[1] + (tempRect[3] - (3 * textFont.getLineHeight() - textFont.lineSpacing)) / 2);
         tempRect[3] = textFont.getLineHeight();
         textFont.drawTextAligned(graphics, GameEngine.getText(200), 0, tempRect[1], screenWidth, (short) 3);
         tempRect[1] += textFont.getLineHeight();
         String first = GameEngine.getText(campaignTable[unitTypeA][6]);
         String second = GameEngine.getText(campaignTable[unitTypeB][6]);
         // Both names start at the x of the wider one so they line up beside the pointer.
         int firstX = (screenWidth - textFont.getTextWidth(first)) / 2;
         int secondX;
         int x = secondX = (screenWidth - textFont.getTextWidth(second)) / 2;
         if (firstX < secondX) {
            x = firstX;
         }
         int cursorY = tempRect[1] + textFont.getLineHeight() / 2;
         // selectedFlag true points at the first name, false at the second; the pointer appears
         // after 2 s, when handleKey starts accepting the choice.
         if (!selectedFlag) {
            cursorY += textFont.getLineHeight();
         }
         textFont.drawText(graphics, first, x, tempRect[1]);
         tempRect[1] += textFont.getLineHeight();
         textFont.drawText(graphics, second, x, tempRect[1]);
         if (stateTime >= 2000) {
            GameEngine.cursorSprite.draw(graphics, (short) -4, x - 1, cursorY, true);
         }
         break;
      }
      case 6: {
         int line = storyLine;
         // An end marker (10) in the ending script keeps showing the panel before it, with the
         // current message over it.
         if (endingScript[line] == 10) {
            line -= 3;
         }
         drawPanel(graphics, 0, endingScript[line], endingScript[line + 1], endingScript[line + 2]);
         if (endingScript[storyLine] == 10) {
            drawMessage(graphics, GameEngine.getText(messageIndex));
         }
         break;
      }
      case 7:
         try {
            UiLayer map = GameEngine.getPanel(18);
            UiLayer marker = GameEngine.getPanel(7);
            UiLayer highlight = GameEngine.getPanel(13);
            map.getElementRect(itemRects[stage], tempRect);
            // The current stage's box and name blink, switching every 200 ms.
            if (GameEngine.elapsedTime / 200 % 2 == 1) {
               highlight.drawAt(graphics, tempRect[0] + (marker.width - highlight.width) / 2,
                     tempRect[1] + (marker.height - highlight.height) / 2);
               titleFont.drawTextInBox(graphics, GameEngine.getText(81 + stage), tempRect);
            }
            map.drawElement(graphics, 90);
            map.drawElement(graphics, 91);
            map.getElementRect(99, tempRect);
            levelPreviewSprite.draw(graphics, (short) -1, tempRect[0], tempRect[1], true);
            break;
         } catch (Exception e) {
            break;
         }
      case 9: {
         drawWorld(graphics);
         int textId = 182;
         if (totalScore() >= levelStats[5] && !campaignMode) {
            textId = 183;
         }
         drawResultScreen(graphics, (short) 180, (short) textId);
         break;
      }
      case 10:
      case 12:
         drawWorld(graphics);
         drawResultScreen(graphics, (short) 181, (short) 184);
         break;
      case 11: {
         drawWorld(graphics);
         GameEngine.drawProgressBar(graphics, stateTime, stateTime - 300, false);
         // In campaign mode the title counts stages across levels, wrapping at 12: level 5 at
         // stage 2 gives 69 + 17 % 12 = 74.
         short titleId = (short) (69 + stage);
         if (campaignMode) {
            titleId = (short) (69 + (stage + currentLevel * 3) % 12);
         }
         drawBanner(graphics, titleId);
         GameEngine.getPanel(24).getElementRect(31, tempRect);
         String labels = GameEngine.getText(168);
         int offset = (tempRect[3] - smallFont.glyphHeight) / 2;
         // Campaign shows only the target score; the other mode adds the bonus score line and
         // moves the text up half a line to keep both lines centred.
         if (!campaignMode) {
            offset -= smallFont.glyphHeight / 2;
            labels = new StringBuffer().append(labels).append("\n").append(GameEngine.getText(170)).toString();
         }
         smallFont.drawText(graphics, labels, tempRect[0], tempRect[1] + offset);
         String values = new StringBuffer().append(GameEngine.getText(256)).append(levelStats[4]).toString();
         if (!campaignMode) {
            values = new StringBuffer().append(values).append("\n").append(GameEngine.getText(256)).append(levelStats[5])
                  .toString();
         }
         smallFont.drawTextAligned(graphics, values, tempRect[0], tempRect[1] + offset, tempRect[2], (short) 2);
         textBox.drawBox(graphics);
         textBox.drawText(graphics);
         break;
      }
      default:
         break;
      }
      switch (state) {
      // States 3, 4, 5, 9, 10, 11 and 12 skip the engine transition bar; 9 to 12 draw their own
      // through drawResultScreen or directly.
      case 3:
      case 4:
      case 5:
      case 9:
      case 10:
      case 11:
      case 12:
         return;
      default:
         GameEngine.drawProgressBar(graphics, GameEngine.transitionProgress, 0, true);
         return;
      }
   }

   public static void drawCurrent(Graphics graphics) {
      drawScreen(graphics, currentState);
   }

   /**
    * Slides the bottom HUD bar down by the transition amount; at 300 or more it has moved its own
    * height. On the result and intro screens (states 9 to 11) stateTime drives the slide unless
    * the engine is in state 2.
    */
   private static int drawStatusBar(Graphics graphics) {
      int fade = GameEngine.transitionProgress;
      if ((currentState == 9 || currentState == 10 || currentState == 11) && GameEngine.getState() != 2) {
         fade = stateTime;
      }
      int offset = fade * hudLayerA.height / 300;
      hudLayerA.drawAt(graphics, 0, screenHeight - hudLayerA.height + offset);
      return offset;
   }

   private static void drawHud(Graphics graphics) {
      int offset = drawStatusBar(graphics);
      int textY = offset + 6 + screenHeight - (hudLayerA.height + textFont.glyphHeight) / 2;
      BitmapFont font = smallFont;
      // A message set within the last 1500 ms takes the place of the score bar.
      if (messageTimer <= 1500 && messageText != null) {
         font.drawTextAligned(graphics, messageText, 0, textY, screenWidth, (short) 3);
      } else {
         // The bar is 77 pixels wide with a 73 by 9 inner area, and the bar plus a 10-pixel gap
         // and the score text are centred in the strip.
         int barX = (screenWidth - 77 - 10 - font.getTextWidth("XXXXX")) / 2;
         int barY = offset + 4 + screenHeight - (hudLayerA.height + 13) / 2;
         short target = levelStats[4];
         short bonusTarget = levelStats[5];
         int innerX = barX + 2;
         int innerY = barY + 2;
         if (campaignMode) {
            GameEngine.iconSprite.draw(graphics, (short) -10, barX, barY, false);
            // Campaign fills the inner bar in proportion to the target score.
            graphics.setClip(innerX, innerY, 73 * totalScore() / target, 9);
            GameEngine.iconSprite.draw(graphics, (short) 22, innerX, innerY, false);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         } else {
            // the bar is split into the required part and the bonus part
            int split = target * 73 / bonusTarget;
            GameEngine.iconSprite.drawStretched(graphics, (short) -10, barX, barY, split + 2, 13);
            graphics.setClip(innerX + split, barY, 77, 13);
            GameEngine.iconSprite.draw(graphics, (short) -9, barX, barY, false);
            int filled;
            // Example: target 300 and bonus 600 give split 36; a total of 450 fills 36 * 450 / 300
            // = 54, clamped to 36, and the bonus part gets 36 * 150 / 300 = 18 pixels.
            if ((filled = split * totalScore() / target) > split) {
               filled = split;
            }
            int extra = 36 * (totalScore() - target) / (bonusTarget - target);
            graphics.setClip(innerX, innerY, filled, 9);
            GameEngine.iconSprite.draw(graphics, (short) 22, barX + 2, barY + 2, false);
            graphics.setClip(innerX + split, innerY, extra, 9);
            GameEngine.iconSprite.draw(graphics, (short) 21, barX + 2, barY + 2, false);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            GameEngine.iconSprite.draw(graphics, (short) -6, barX + 2 + split, barY, false);
         }
         barX += 87;
         font.drawText(graphics, new StringBuffer().append(GameEngine.getText(256)).append(totalScore()).toString(), barX,
               textY);
      }
      int secondsLeft;
      if ((secondsLeft = timeLeft / 1000) < 0) {
         secondsLeft = 0;
      }
      // clockFrame is the eighth of the level time used so far, 0 to 8: a 120-second level with 30
      // seconds left gives 90 * 8 / 120 = 6.
      int clockFrame = (levelStats[3] - secondsLeft << 3) / levelStats[3];
      int clockX = 10 + barPad;
      int clockY = screenHeight - hudLayerA.height - 10 - barPad;
      hudSprite.draw(graphics, (short) -3, clockX, clockY, true);
      // The used part shows from the first eighth on; the hand frame wraps 8 back to 0.
      if (clockFrame >= 1) {
         clockSprite.drawFrame(graphics, (short) 0, clockFrame - 1, clockX, clockY);
      }
      hudSprite.drawFrame(graphics, (short) 7, clockFrame % 8, clockX, clockY);
      // Once time has run out an extra mark is drawn over the clock.
      if (timeLeft < 0) {
         hudSprite.draw(graphics, (short) -2, clockX, clockY, true);
      }
   }

   /**
    * Draws the grid cursor at the selected cell, using the busy frame while the queue is full.
    */
   private static void drawCursor(Graphics graphics) {
      boolean inShop = currentState == 2;
      Sprite frame = cursorFrame;
      if (isBusy()) {
         frame = cursorFrameBusy;
      }
      switch (selectionMap[selY][selX]) {
      case 12:
      case 13:
      case 14:
      case 15: {
         int leader = leaderIndex(selectionMap[selY][selX] - 12);
         // In play, a seat holding a unit that is neither paid (4) nor leaving (5) gets no cursor,
         // because drawWorld marks its bubble instead.
         if (!inShop && unitIds[leader] >= 0 && unitStates[leader] != 4 && unitStates[leader] != 5) {
            return;
         }
         if (levelIndex == 4) {
         }
         break;
      }
      default:
         break;
      }
      short x = gridPos[selY][selX][0];
      short y = gridPos[selY][selX][1];
      if (x != -1 && y != -1) {
         // Cells in column 0 below the top row use the tall frame -1 and the rest frame -2;
         // outside the shop a pointer is drawn beside the cursor.
         if (selX == 0 && selY > 0) {
            frame.draw(graphics, (short) -1, x, y, true);
            if (!inShop) {
               GameEngine.logoSprite.draw(graphics, (short) -6, x + 17, y, true);
               return;
            }
         } else {
            frame.draw(graphics, (short) -2, x, y, true);
            if (!inShop) {
               GameEngine.logoSprite.draw(graphics, (short) -6, x + 18, y, true);
            }
         }
      }
   }

   /**
    * Draws the open choice selector: five bubbles around a centre, each with its choice's icon,
    * plus crosses on blocked directions. Nothing is drawn while selectorState is 0.
    */
   private static void drawSelector(Graphics graphics) {
      if (selectorState != 0) {
         activeBubbleFrames = bubbleFrames;
         int centerFrame = -3;
         int edgeFrame = -15;
         switch (selectorTarget) {
         case 6:
         case 7:
         case 8:
            activeBubbleFrames = altBubbleFrames;
            centerFrame = -9;
            edgeFrame = -16;
            break;
         default:
            break;
         }
         // The selector sits 30 pixels right of the screen centre, except for the counter (target
         // 9), which uses selectorX and selectorY from the layout origin.
         int centerX = screenWidth / 2 + 30;
         int centerY = screenHeight / 2;
         if (selectorTarget == 9) {
            centerX = originX + selectorX;
            centerY = originY + selectorY;
         }
         int markX = centerX - cursorWidth / 2;
         int markY = centerY - cursorHeight / 2;
         // dx and dy are the distance from the centre bubble to an edge bubble, so dirOffsets
         // times these places each choice icon.
         int dx = (bubbleFrame.getWidth((short) centerFrame) - bubbleFrame.getWidth((short) edgeFrame)) / 2;
         int dy = (bubbleFrame.getHeight((short) centerFrame) - bubbleFrame.getHeight((short) edgeFrame)) / 2;
         for (int i = 0; i <= 4; i++) {
            int dir = bubbleOrder[i];
            Sprite bubble;
            // A bubble is faded for 500 ms after its timer is reset, shows selected once its
            // choice is taken, and is plain otherwise.
            if (selectorTimes[dir] < 500) {
               bubble = bubbleFaded;
            } else if (selectorState == 2 && selectorSlot == dir) {
               bubble = bubbleSelected;
            } else {
               bubble = bubbleFrame;
            }
            bubble.draw(graphics, activeBubbleFrames[dir], centerX, centerY, true);
            if (selectorSprites[dir] != null) {
               selectorSprites[dir].draw(graphics, selectorFrames[dir],
                     centerX + dirOffsets[dir << 1] * dx - selectorSprites[dir].getWidth(selectorFrames[dir]) / 2,
                     centerY + dirOffsets[(dir << 1) + 1] * dy - selectorSprites[dir].getHeight(selectorFrames[dir]) / 2,
                     false);
            }
         }
         int centerIcon = -8;
         // The centre icon changes once the runner already stands at the head action's stop.
         if (runnerTarget() == runnerPos) {
            centerIcon = -10;
         }
         GameEngine.logoSprite.draw(graphics, (short) centerIcon, centerX, centerY, true);
         if (isTutorialCursor() && (selectorTimes[4] / 100 % 2 == 0 || selectorTimes[4] >= 500)) {
            GameEngine.logoSprite.draw(graphics, (short) -5, markX, markY, false);
         }
         // Fill machines (targets 3 to 5) get an overlay on the left choice, and on the bottom one
         // too when the fourth fill level is 4.
         if (selectorTarget == 3 || selectorTarget == 4 || selectorTarget == 5) {
            overlaySprite.draw(graphics, (short) 0, centerX - dx - overlaySprite.getWidth((short) 0) / 2,
                  centerY - overlaySprite.getHeight((short) 0) / 2, false);
            if (spawnLevels[3] == 4) {
               overlaySprite.draw(graphics, (short) 0, centerX - overlaySprite.getWidth((short) 0) / 2,
                     centerY + dy - overlaySprite.getHeight((short) 0) / 2, false);
            }
         }
         // A direction is crossed while locked or while the queue is full; after a rejected press
         // resets its timer, the cross blinks every 100 ms for 500 ms.
         for (int dir = 0; dir < 4; dir++) {
            boolean crossed = !(!selectorLocked[dir] && !isBusy()
                  || selectorTimes[dir] / 100 % 2 != 0 && selectorTimes[dir] < 500);
            if (crossed) {
               GameEngine.logoSprite.draw(graphics, (short) -5, markX + dirOffsets[dir << 1] * dx,
                     markY + dirOffsets[(dir << 1) + 1] * dy, false);
            }
         }
      }
   }

   /**
    * Draws the runner on the map loop with any held item; runnerPos has 1024 units per segment and
    * 4096 per loop.
    */
   private static void drawRunner(Graphics graphics) {
      // the runner moves along the four map points; runnerPos holds the segment in the high bits
      int from;
      if ((from = runnerPos >> 10) >= 4) {
         from -= 4;
      } else if (from < 0) {
         from = 3;
      }
      int to;
      // to rounds up, so on a map point from and to are equal and the runner sits there; runnerPos
      // 2560 gives from 2, to 3 and fraction 512, halfway along the third segment.
      if ((to = runnerPos + 1023 >> 10) >= 4) {
         to -= 4;
      } else if (to < 0) {
         to = 3;
      }
      int fraction = runnerPos & 0x3ff;
      // Positions keep 10 fractional bits so the facing test below sees small moves.
      int fixedX = (mapPoints[from][0] << 10) + fraction * (mapPoints[to][0] - mapPoints[from][0]);
      int fixedY = (mapPoints[from][1] << 10) + fraction * (mapPoints[to][1] - mapPoints[from][1]);
      int moveX = fixedX - lastRunnerX;
      int moveY = fixedY - lastRunnerY;
      int x = fixedX >> 10;
      int y = fixedY >> 10;
      // Facing follows the larger axis of movement since the last frame; equal or zero movement
      // keeps the previous facing.
      if (Math.abs(moveY) > Math.abs(moveX)) {
         if (moveY < 0) {
            runnerDir = 1;
         } else if (moveY > 0) {
            runnerDir = 3;
         }
      } else if (Math.abs(moveY) < Math.abs(moveX)) {
         if (moveX < 0) {
            runnerDir = 0;
         } else if (moveX > 0) {
            runnerDir = 2;
         }
      }
      // The clip cuts the runner off below y 172 plus the level's mapOffset, from the layout
      // origin.
      graphics.setClip(0, 0, screenWidth, 172 + mapOffset[levelIndex] + originY);
      boolean carrying = !isAt(emptyItem, heldItem);
      boolean itemBehind = false;
      short[] frames = dirFramesA;
      if (carrying) {
         frames = dirFramesB;
      }
      short animation;
      int frame;
      short carryX;
      short carryY;
      // Standing still, the runner holds animation 3 frame 1 when carrying; empty-handed,
      // animation 0 plays during the last idleLength ms of each idleTimer countdown and frame 0
      // shows the rest of the time.
      if (runnerIdle) {
         if (carrying) {
            animation = 3;
            frame = 1;
         } else {
            animation = 0;
            int idleLength = 200 * runnerSprite.frameCount((short) 0);
            if (0 <= idleTimer && idleTimer < idleLength) {
               // As idleTimer counts down from idleLength, the frame counts up: with 4 frames (800
               // ms), idleTimer 700 gives frame 0 and 300 gives frame 2.
               frame = (idleLength - idleTimer) / 200 % runnerSprite.frameCount((short) 0);
            } else {
               frame = 0;
            }
         }
         carryX = carryOffsets[6][1];
         carryY = carryOffsets[7][1];
      } else {
         // Walking frames step every runnerAnimSpeed ms for the runner level, and the carried
         // item's offset follows the walking frame.
         animation = frames[runnerDir];
         frame = animTime / runnerAnimSpeed[runnerLevel] % runnerSprite.frameCount(frames[runnerDir]);
         carryX = carryOffsets[runnerDir << 1][frame];
         carryY = carryOffsets[(runnerDir << 1) + 1][frame];
         // Walking left or up, the item is drawn first so the runner covers it.
         if (runnerDir == 0 || runnerDir == 1) {
            itemBehind = true;
         }
      }
      if (itemBehind) {
         if (carrying) {
            hudSprite.draw(graphics, (short) -6, x + carryX, y + carryY, true);
            drawScreenUnit(graphics, heldItem, x + carryX, y + carryY + 4);
         }
         runnerSprite.drawFrame(graphics, animation, frame, x, y);
      } else {
         runnerSprite.drawFrame(graphics, animation, frame, x, y);
         if (carrying) {
            hudSprite.draw(graphics, (short) -6, x + carryX, y + carryY, true);
            drawScreenUnit(graphics, heldItem, x + carryX, y + carryY + 4);
         }
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Positions are kept to find the next frame's movement.
      lastRunnerX = fixedX;
      lastRunnerY = fixedY;
   }

   /**
    * Draws a seat's status above its bubble: icon 16 in state 0, icon 21 in state 1 and the
    * ordered item in state 2; other states show nothing.
    */
   private static void drawSlot(Graphics graphics, int seat, int x, int y) {
      switch (unitStates[seat]) {
      case 0:
         GameEngine.logoSprite.draw(graphics, (short) 16, x - GameEngine.logoSprite.getWidth((short) 16) / 2,
               y - GameEngine.logoSprite.getHeight((short) 16) / 2 + 1, true);
         return;
      case 1:
         GameEngine.logoSprite.draw(graphics, (short) 21, x - GameEngine.logoSprite.getWidth((short) 21) / 2,
               y - GameEngine.logoSprite.getHeight((short) 21) / 2 + 1, true);
         break;
      case 2:
         drawScreenUnit(graphics, unitOrders[seat], x, y, true, true, true);
         return;
      default:
         break;
      }
   }

   /**
    * Draws the booster with a frame for its charge count, five frames per level: level 1 with 3
    * charges uses pickSprites[7]. With no charges it shows the empty frame and the recharge bar; a
    * negative level draws nothing.
    */
   private static void drawBoosterCharges(Graphics graphics, byte level, int x, int y, byte charges, int timer) {
      if (level < 0) {
         return;
      }
      short frame = -7;
      if (charges > 0) {
         frame = pickSprites[level * 5 + (charges - 1)];
      }
      hudSprite.draw(graphics, frame, x, y, true);
      if (charges == 0) {
         drawTimerBar(graphics, x + 13, y + 21, timer * 100 / boosterTimes[level]);
      }
   }

   /**
    * Draws a badge on level-3 stations only, offset by slot group; other slots get none.
    */
   private static void drawIcon(Graphics graphics, int level, int slot, int x, int y) {
      if (level != 3) {
         return;
      }
      switch (slot) {
      case 0:
      case 1:
      case 2:
         x += 17;
         y += 31;
         break;
      case 3:
      case 4:
      case 5:
         x += 16;
         y += 9;
         break;
      case 6:
      case 7:
         x += 15;
         y += 11;
         break;
      default:
         return;
      }
      GameEngine.logoSprite.draw(graphics, (short) -7, x, y, true);
   }

   /**
    * Draws the progress bar frame and fills its inside, one pixel in from each edge, to the given
    * percent of the inner width.
    */
   private static void drawTimerBar(Graphics graphics, int x, int y, int percent) {
      GameEngine.logoSprite.draw(graphics, (short) -9, x, y, true);
      graphics.setColor(-16720896);
      graphics.fillRect(x - GameEngine.logoSprite.getOffsetX((short) -9) + 1, y - GameEngine.logoSprite.getOffsetY((short) -9) + 1,
            (GameEngine.logoSprite.getWidth((short) -9) - 2) * percent / 100, GameEngine.logoSprite.getHeight((short) -9) - 2);
   }

   /**
    * Fill machine phases: during the first 400 ms the machine animation runs forward, then steam
    * and the fill effect loop, and the last 400 ms play the animation backwards; the filled item
    * shows from cap - 400. With cap 2000 and 4 frames, progress 200 and 1800 both show frame 2.
    */
   private static void drawFillMachines(Graphics graphics) {
      for (int slot = 3; slot < 6; slot++) {
         if (slotUnits[slot] >= 0) {
            int cap = capacity(slot);
            int progress = slotProgress[slot];
            drawScreenUnit(graphics, slotItems[slot], hudPos[slot][0], hudPos[slot][1], progress >= cap - 400, true, false);
            int level = slotUnits[slot];
            int frames = spriteBarD[level].frameCount((short) 1);
            if (progress < 400) {
               spriteBarD[level].drawFrame(graphics, (short) 1, progress * frames / 400, slotPosB[slot][0], slotPosB[slot][1]);
            } else if (progress <= cap - 400) {
               int steamFrames = hudSprite.frameCount((short) 11);
               spriteBarD[level].drawFrame(graphics, (short) 0, 0, slotPosB[slot][0], slotPosB[slot][1]);
               hudSprite.drawFrame(graphics, (short) 11, progress / 100 % steamFrames, slotPosB[slot][0], slotPosB[slot][1]);
               drawScreenUnit(graphics, slotItems[slot], hudPos[slot][0], hudPos[slot][1], progress - 400, cap - 800);
            } else if (progress < cap) {
               spriteBarD[level].drawFrame(graphics, (short) 1, (cap - progress) * frames / 400, slotPosB[slot][0],
                     slotPosB[slot][1]);
            }
            if (progress < cap) {
               drawTimerBar(graphics, slotPosB[slot][0] + 17, slotPosB[slot][1] + 20, progress * 100 / cap);
            }
         }
      }
   }

   /**
    * Draws counter place index with the counter level's sprite and, when it holds something, its
    * item slightly offset.
    */
   private static void drawCounterPlace(Graphics graphics, int index, int level) {
      int x = slotPosB[9][0] + counterOffsets[index][0];
      int y = slotPosB[9][1] + counterOffsets[index][1];
      spriteBarC[level].draw(graphics, (short) -1, x, y, true);
      if (!isAt(emptyItem, counterItems[index])) {
         drawScreenUnit(graphics, counterItems[index], x + 1, y + 4);
      }
   }

   /**
    * Counter places are drawn in the order 2, 0, 1, 3, each only once the counter level reaches
    * it.
    */
   private static void drawCounter(Graphics graphics, int level) {
      if (level >= 2) {
         drawCounterPlace(graphics, 2, level);
      }
      if (level >= 0) {
         drawCounterPlace(graphics, 0, level);
      }
      if (level >= 1) {
         drawCounterPlace(graphics, 1, level);
      }
      if (level >= 3) {
         drawCounterPlace(graphics, 3, level);
      }
   }

   /**
    * Returns the unit sprite for a type, loading it on first use; allocateCaches empties this
    * cache.
    */
   private static Sprite loadSprite(int index) {
      if (cachedSprites[index] == null) {
         cachedSprites[index] = new Sprite();
         cachedSprites[index].load(GameEngine.openResource(spriteIds[index]));
      }
      return cachedSprites[index];
   }

   /**
    * Returns the sprite for one fill level of a type, loading it on first use after a collection
    * to free memory.
    */
   private static Sprite getCachedSprite(int type, int level) {
      if (spriteCache[type][level] == null) {
         System.gc();
         spriteCache[type][level] = new Sprite();
         spriteCache[type][level].load(GameEngine.openResource(cacheIds[type]), level);
      }
      return spriteCache[type][level];
   }

   /**
    * Draws the progress effect, not the item: one layer for null or single stacks and two, 16
    * pixels apart, for double stacks. The effect fades in over fadeFrames * 100 ms, loops, then
    * fades out before total; with 5 fade frames, progress 250 gives frame 250 * 4 / 500 = 2.
    */
   private static void drawScreenUnit(Graphics graphics, byte[] items, int x, int y, int progress, int total) {
      int fadeFrames = hudSprite.frameCount((short) 10);
      int loopFrames = hudSprite.frameCount((short) 8);
      int layers = 1;
      if (items != null && items[5] > 1) {
         layers = 2;
      }
      y -= 4;
      for (int i = 0; i < layers; i++) {
         if (progress < fadeFrames * 100) {
            hudSprite.drawFrame(graphics, (short) 10, progress * (fadeFrames - 1) / (fadeFrames * 100), x, y);
         } else if (progress <= total - fadeFrames * 100) {
            hudSprite.drawFrame(graphics, (short) 8, progress / 100 % loopFrames, x, y);
         } else if (progress < total) {
            hudSprite.drawFrame(graphics, (short) 10, (total - progress) * (fadeFrames - 1) / (fadeFrames * 100), x, y);
         }
         y -= 16;
      }
   }

   /**
    * Draws a whole stack with fills and topping, anchored at its base.
    */
   private static void drawScreenUnit(Graphics graphics, byte[] items, int x, int y) {
      drawScreenUnit(graphics, items, x, y, true, true, false);
   }

   /**
    * items holds six bytes: 0 base type, 1 its fill, 2 the second base, 3 its fill, 4 the topping
    * and 5 the layer count, with -1 for none. drawFill and drawTopping let stations hide parts
    * still in progress, and center moves the stack down by half its height so it is centred on y.
    */
   private static void drawScreenUnit(Graphics graphics, byte[] items, int x, int y, boolean drawFill, boolean drawTopping,
         boolean center) {
      if (center) {
         int baseY = y;
         int height;
         if (isAt(items, boostItem)) {
            height = hudSprite.getHeight((short) 15);
         } else {
            byte base = items[0];
            byte second = items[2];
            byte topping = items[4];
            int toppingY = 0;
            int total = 0;
            short baseHeight = 0;
            if (base >= 0) {
               baseHeight = layerSprite.getHeight(baseFrames[base]);
               total = baseHeight + 0;
               toppingY = baseHeight + toppingOffsetsA[base][1];
            }
            if (second >= 0) {
               short secondHeight = layerSprite.getHeight(secondFrames[second]);
               total += secondHeight;
               // The second layer sits on the first at layerOffsets, so the total is adjusted by
               // the first layer's height and that offset.
               if (base >= 0) {
                  total -= baseHeight + layerOffsets[base][1];
               }
               toppingY = secondHeight + toppingOffsetsB[second][1];
            }
            if (topping >= 0) {
               total += toppingSprite.getHeight(toppingFrames[topping]) - toppingY;
            }
            height = total;
         }
         y = baseY + height / 2;
      }
      if (isAt(items, boostItem)) {
         hudSprite.draw(graphics, (short) 15, x - markerWidth / 2, y - markerHeight, false);
         return;
      }
      // Drawing the held item records its position, which tick uses for the penalty text when the
      // stage ends.
      if (isAt(items, heldItem)) {
         heldX = x;
         heldY = y;
      }
      byte layers = items[5];
      byte base = items[0];
      byte second = items[2];
      byte baseFill = items[1];
      byte secondFill = items[3];
      byte topping = items[4];
      if (base >= 0) {
         layerSprite.draw(graphics, baseFrames[base], x, y, true);
      }
      // The lower fill shows in a double stack even when drawFill is false, because fills are only
      // added to the top layer.
      if (baseFill >= 0 && (drawFill || layers > 1)) {
         getCachedSprite(base, baseFill).draw(graphics, (short) -1, x, y, true);
         // Fill levels 2 and 4 add an overlay chosen by base type.
         if (baseFill == 2 || baseFill == 4) {
            overlaySprite.draw(graphics, (short) (-base - 2), x, y, true);
         }
      }
      if (second >= 0) {
         layerSprite.draw(graphics, secondFrames[second], x + layerOffsets[base][0], y + layerOffsets[base][1], true);
      }
      if (secondFill >= 0 && drawFill) {
         getCachedSprite(second, secondFill).draw(graphics, (short) -2, x + layerOffsets[base][0],
               y + layerOffsets[base][1], true);
         if (secondFill == 2 || secondFill == 4) {
            overlaySprite.draw(graphics, (short) (-second - 10 - 2), x + layerOffsets[base][0], y + layerOffsets[base][1],
                  true);
         }
      }
      if (topping >= 0 && drawTopping) {
         int toppingX = x + toppingOffsetsA[base][0];
         int toppingY = y + toppingOffsetsA[base][1];
         // On a double stack the topping goes on the second layer.
         if (layers > 1) {
            toppingX = x + layerOffsets[base][0] + toppingOffsetsB[second][0];
            toppingY = y + layerOffsets[base][1] + toppingOffsetsB[second][1];
         }
         toppingSprite.draw(graphics, toppingFrames[topping], toppingX, toppingY, true);
      }
   }

   /**
    * Selects the grid maps for a selection mode, the B maps for mode 2 and the A maps for any
    * other, and returns the cursor to the top-left cell.
    */
   public static void setMode(int newMode) {
      mode = newMode;
      if (newMode == 2) {
         selectionMap = selectionMapB;
         selectionAlt = selectionAltB;
      } else {
         selectionMap = selectionMapA;
         selectionAlt = selectionAltA;
      }
      selX = 0;
      selY = 0;
   }

   /**
    * Moves the cursor one cell with wrap-around, repeating while the cell is -1. In mode 1 some
    * moves jump: leaving cell 9 or 17 goes to an edge of the row or column, and landing on -1, or
    * on 17 moving right, snaps to the centre (2, 2), or to (1, 2) in the shop's column 1.
    */
   private static void moveCursor(int dx, int dy) {
      boolean searching = true;
      if (mode == 1 && (selectionMap[selY][selX] == 9 && (currentState == 0 || dx > 0 || dy != 0)
            || selectionAlt[selY][selX] == 17 && (dx < 0 || dy != 0))) {
         if (dx != 0) {
            selY = lastSelY;
            if (dx > 0) {
               selX = 4;
            } else {
               selX = 0;
            }
         } else {
            if (selX >= 2) {
               selX = lastSelX;
            }
            if (dy > 0) {
               selY = 4;
            } else {
               selY = 0;
            }
         }
         searching = false;
      }
      short cell;
      // Outside mode 1 the loop needs a cell other than -1 somewhere on its path to end.
      for (; searching; searching = cell == -1) {
         selX += dx;
         selY += dy;
         if (selX < 0) {
            selX = 4;
         } else if (selX >= 5) {
            selX = 0;
         }
         if (selY < 0) {
            selY = 4;
         } else if (selY >= 5) {
            selY = 0;
         }
         cell = selectionAlt[selY][selX];
         // Play uses selectionMap; other states use selectionAlt.
         if (currentState == 0) {
            cell = selectionMap[selY][selX];
         }
         // lastSelX and lastSelY keep the row or column of this move for the jumps above.
         if (dx != 0) {
            lastSelX = 2;
            lastSelY = selY;
         } else {
            lastSelX = selX;
            lastSelY = 2;
         }
         if (mode == 1 && (cell == -1 || dx > 0 && cell == 17)) {
            if (selX == 1 && currentState == 2) {
               selX = 1;
               selY = 2;
               return;
            }
            selX = 2;
            selY = 2;
            return;
         }
      }
   }

   /**
    * Routes a key press by state, ignoring keys for the first 200 ms of a state. Fire is -6; in
    * play 5 (53) also fires, and 2, 4, 6 and 8 (50, 52, 54, 56) mirror the arrow codes -1, -3, -4
    * and -2.
    */
   public static void handleKey(int key) {
      if (stateTime < 200) {
         return;
      }
      boolean fire = key == -6;
      outer: switch (currentState) {
      case 0: {
         // * (42) opens help.
         if (key == 42) {
            showHelp();
            break;
         }
         if (tutorialMode) {
            // In tutorialMode # (35) opens menu screen 34, and while a hint shows, fire either
            // closes it or, on steps 30 and 34, moves the script on.
            if (key == 35) {
               GameEngine.instance.startMenuScreen(34);
               break;
            }
            if (showHint) {
               switch (key) {
               case -7:
                  GameEngine.instance.showInGameMenu();
                  break;
               case -6:
               case 53:
                  switch (script[scriptIndex]) {
                  case 30:
                     advanceScript();
                     return;
                  case 34:
                     // Step 34 tries to seat a unit at once when seat 0 is empty by zeroing
                     // waveTimer.
                     if (unitIds[0] == -1) {
                        waveTimer = 0;
                        trySeatCustomer();
                     }
                     advanceScript();
                     return;
                  default:
                     showHint = false;
                     hintTimer = 0;
                     return;
                  }
               default:
                  break;
               }
               break;
            }
         }
         switch (key) {
         case -7:
            GameEngine.instance.showInGameMenu();
            break;
         case -6:
         case 53: {
            // With the selector open, fire takes the centre, which closes it without adding a
            // choice; in a scripted selector step it only flashes the centre mark.
            if (selectorState == 1) {
               if (isTutorialCursor()) {
                  selectorTimes[4] = 0;
                  break outer;
               }
               selectorTime = 0;
               selectorState = 2;
               selectorSlot = 4;
               break outer;
            }
            byte cell = selectionMap[selY][selX];
            // run the queued actions on the current state to decide the action for the cell, then restore it
            savedHead = headIndex;
            copySix(heldItem, savedHeld);
            System.arraycopy(slotProgress, 0, savedProgress, 0, 8);
            for (int i = 0; i < 8; i++) {
               copySix(slotItems[i], savedSlotItems[i]);
            }
            for (int i = 0; i < 4; i++) {
               copySix(counterItems[i], savedCounterItems[i]);
            }
            System.arraycopy(unitIds, 0, savedUnitIds, 0, 4);
            System.arraycopy(unitStates, 0, savedStates, 0, 4);
            System.arraycopy(unitHp, 0, savedHp, 0, 4);
            System.arraycopy(unitWait, 0, savedWait, 0, 4);
            System.arraycopy(unitTip, 0, savedTip, 0, 4);
            System.arraycopy(pairFlags, 0, savedPairs, 0, 4);
            for (int i = 0; i < 4; i++) {
               copySix(unitOrders[i], savedOrders[i]);
            }
            savedScoreA = scoreA;
            savedScoreB = scoreB;
            savedScoreC = scoreC;
            savedBoosterTimer = boosterTimer;
            savedBoosterCharges = boosterCharges;
            savedJukeboxTimer = jukeboxTimer;
            savedMood = jukeboxMood;
            // While isSimulating is set, the called methods skip sounds, float texts, unit timer
            // resets and seat shifting, so the restore below can undo the run.
            isSimulating = true;
            // Forcing every slot's progress to the maximum makes each queued step see its slot as
            // ready. Without this, a waiting action such as a pickup would stall the loop forever,
            // because runHeadAction returns without moving the head while a slot is not ready.
            while (headIndex != tailIndex) {
               for (int i = 0; i < 8; i++) {
                  slotProgress[i] = 32767;
               }
               skipFinished();
               runHeadAction();
            }
            isSimulating = false;
            // This must run before the restore. actOnCell reads the predicted held item and slot
            // contents, and then appends one action through canMove.
            actOnCell(cell);
            // Everything saved above is put back; only the entry actOnCell added stays.
            copySix(savedHeld, heldItem);
            System.arraycopy(savedProgress, 0, slotProgress, 0, 8);
            for (int i = 0; i < 8; i++) {
               copySix(savedSlotItems[i], slotItems[i]);
            }
            for (int i = 0; i < 4; i++) {
               copySix(savedCounterItems[i], counterItems[i]);
            }
            System.arraycopy(savedUnitIds, 0, unitIds, 0, 4);
            System.arraycopy(savedStates, 0, unitStates, 0, 4);
            System.arraycopy(savedHp, 0, unitHp, 0, 4);
            System.arraycopy(savedWait, 0, unitWait, 0, 4);
            System.arraycopy(savedTip, 0, unitTip, 0, 4);
            System.arraycopy(savedPairs, 0, pairFlags, 0, 4);
            for (int i = 0; i < 4; i++) {
               copySix(savedOrders[i], unitOrders[i]);
            }
            scoreA = savedScoreA;
            scoreB = savedScoreB;
            scoreC = savedScoreC;
            boosterTimer = savedBoosterTimer;
            boosterCharges = savedBoosterCharges;
            jukeboxTimer = savedJukeboxTimer;
            jukeboxMood = savedMood;
            // tailIndex is not restored, so the new entry remains at the end of the queue.
            headIndex = savedHead;
            break outer;
         }
         case -4:
         case 54:
            // Directions pick a selector choice while it is open and move the cursor otherwise.
            if (selectorState == 1) {
               pickDirection(2);
               break outer;
            }
            moveCursor(1, 0);
            break outer;
         case -3:
         case 52:
            if (selectorState == 1) {
               pickDirection(0);
               break outer;
            }
            moveCursor(-1, 0);
            break outer;
         case -2:
         case 56:
            if (selectorState == 1) {
               pickDirection(3);
               break outer;
            }
            moveCursor(0, 1);
            break outer;
         case -1:
         case 50:
            if (selectorState == 1) {
               pickDirection(1);
               break outer;
            }
            moveCursor(0, -1);
            break outer;
         case 48:
            // 0 (48) empties the queue and closes the selector, outside tutorialMode and while
            // actionQueued is false.
            if (!tutorialMode && !actionQueued) {
               tailIndex = headIndex;
               selectorState = 0;
               break outer;
            }
            break;
         default:
            break;
         }
         return;
      }
      case 2:
         handleShopKey(key);
         return;
      case 3:
         if (fire) {
            // Fire pages the story text until bannerDone, then moves to the next line triple; end
            // marker 10 leads to the unit intro.
            if (!bannerDone) {
               bannerOffset += bannerY;
               return;
            }
            bannerOffset = 0;
            storyLine += 3;
            if (openingScript[storyLine] == 10) {
               changeState((byte) 4);
               return;
            }
         }
         break;
      case 4:
         if (fire) {
            if (!bannerDone) {
               bannerOffset += bannerY;
               return;
            }
            bannerOffset = 0;
            // Once the first unit's script has ended, fire steps the second unit's script; its end
            // leads to the choice screen (state 5).
            if (zoneIntroScripts[unitTypeA][storyLine] == 10) {
               storyLineB += 3;
               if (zoneIntroScripts[unitTypeB][storyLineB] == 10) {
                  changeState((byte) 5);
                  return;
               }
               break;
            }
            storyLine += 3;
            return;
         }
         break;
      case 5:
         // The choice opens after 2 s: up and down swap between the two units, and fire enters the
         // chosen one and shows its map.
         if (stateTime >= 2000) {
            if (fire) {
               if (selectedFlag) {
                  enterLevel(unitTypeA);
               } else {
                  enterLevel(unitTypeB);
               }
               // introPending stays set only for the first level, so after the map later levels go
               // to the shop instead of the intro.
               introPending = currentLevel == 0;
               changeState((byte) 7);
               return;
            }
            if (key != -1 && key != -2) {
               break;
            }
            selectedFlag = !selectedFlag;
            return;
         }
         break;
      case 6:
         if (fire) {
            // At an ending message marker, fire steps through messages up to messageLimit, then
            // starts menu screen 9.
            if (!bannerDone && endingScript[storyLine] != 10) {
               bannerOffset += bannerY;
               return;
            }
            if (endingScript[storyLine] == 10) {
               if (messageIndex >= messageLimit) {
                  GameEngine.instance.startMenuScreen(9);
               }
               messageIndex++;
               return;
            }
            storyLine += 3;
            if (endingScript[storyLine] != 10) {
               bannerOffset = 0;
               return;
            }
         }
         break;
      case 7:
         if (fire) {
            // Fire on the map loads the stage, rebuilds the kitchen layer and frees unused station
            // art; it then goes to play in tutorialMode, or saves progress and opens the intro or
            // the shop.
            initLevel();
            prerenderKitchen();
            clearUnusedSlots();
            if (tutorialMode) {
               changeState((byte) 0);
               return;
            }
            saveState();
            int next = 2;
            if (introPending) {
               next = 11;
            }
            changeState((byte) next);
         }
         break;
      case 9:
         // Results take fire after 600 ms; the stage total goes to money, and in campaign mode to
         // campaignScore too, before moving on.
         if (fire && stateTime > 600) {
            if (campaignMode) {
               introPending = false;
               money += totalScore();
               campaignScore += totalScore();
               // Three stages make a campaign level; after the twelfth level the final menu
               // sequence starts.
               if (++stage >= 3) {
                  if (++currentLevel >= 12) {
                     noSave = true;
                     GameEngine.instance.setMenuSequence((short) 6);
                     GameEngine.transitionProgress = 600;
                     GameEngine.elapsedTime = 600;
                     break;
                  }
                  enterLevel(campaignLevels[currentLevel]);
                  GameEngine.instance.startTransition((byte) 0, (byte) 2, (short) 180);
                  break;
               }
               initLevel();
               changeState((byte) 11);
               stateTime = 600;
               return;
            }
            introPending = false;
            money += totalScore();
            byte next;
            // The other mode has twelve stages per level. After them currentLevel moves to the
            // next even number (1 becomes 2, 2 becomes 4), the next pair of units for the intro;
            // at 6 or more the ending plays with currentLevel kept.
            if (++stage >= 12) {
               int previous = currentLevel;
               currentLevel += 2;
               currentLevel -= currentLevel % 2;
               if (currentLevel >= 6) {
                  noSave = true;
                  saveSnapshot(true);
                  currentLevel = previous;
                  next = 6;
               } else {
                  next = 4;
               }
            } else {
               initLevel();
               next = 7;
            }
            changeState(next);
            return;
         }
         break;
      case 10:
         if (fire) {
            stateTime = 600;
            GameEngine.instance.startMenuScreen(32);
            GameEngine.transitionProgress = 600;
            GameEngine.elapsedTime = 600;
            return;
         }
         break;
      case 11: {
         // After 600 ms fire starts the stage; other keys scroll the intro text.
         if (fire && stateTime > 600) {
            GameEngine.stopMusic();
            GameEngine.instance.startTransition((byte) 0, (byte) 0, (short) (69 + stage));
            return;
         }
         textBox.handleKey(key);
         return;
      }
      case 12:
         if (fire) {
            stateTime = 600;
            GameEngine.instance.setState((byte) -3);
            GameEngine.instance.setMenuItemType((short) 5, (byte) 2);
            MessageBox dialog = GameEngine.instance.getCurrentMenu();
            int rankText = 208;
            // The rank text is 208 plus the number of thresholds reached, counted before this
            // stage's total is added in the line below.
            for (int i = 0; i < 8; i++) {
               if (campaignScore >= scoreThresholds[i]) {
                  rankText++;
               }
            }
            dialog.setText(new StringBuffer().append(GameEngine.getText(189)).append(" ")
                  .append(campaignScore += totalScore()).append("\n\n").append(GameEngine.getText(rankText)).toString());
            GameEngine.transitionProgress = 600;
            GameEngine.elapsedTime = 600;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Play goes on where it was left; from the shop it goes on with the next level.
    */
   public static void resume() {
      // Outside the shop nothing is reset.
      if (currentState == 2) {
         retry();
      }
   }

   /**
    * Restarts the current stage from its intro, leaving tutorialMode and lifting the queue limit;
    * stateTime 600 lets the intro accept fire from the next tick on.
    */
   public static void retry() {
      tutorialMode = false;
      initLevel();
      queueLimit = 32;
      actionQueued = false;
      if (GameEngine.getState() == -5) {
         changeState((byte) 11);
         return;
      }
      GameEngine.instance.setState((byte) -5);
      changeState((byte) 11);
      stateTime = 600;
   }

   /**
    * Moves to the next script triple and applies its queue rule: step 31 allows no actions and
    * empties the queue, 32 is passed over at once when nothing is held or in a station, 33 allows
    * one action, and 36 ends the script through retry.
    */
   private static void advanceScript() {
      showHint = true;
      scriptIndex += 3;
      queueLimit = 32;
      switch (script[scriptIndex]) {
      case 31:
         queueLimit = 0;
         headIndex = tailIndex;
         return;
      case 32:
         if (!hasItemsInPlay()) {
            advanceScript();
         }
         break;
      case 33:
         queueLimit = 1;
         return;
      case 36:
         retry();
         return;
      default:
         break;
      }
   }

   /**
    * Opens the help menu, noting that it came from play.
    */
   private static void showHelp() {
      System.gc();
      GameEngine.instance.setState((byte) -3);
      GameEngine.instance.setMenuItemType((short) 1, (byte) 2);
      GameEngine.helpFromPlay = true;
   }

   /**
    * True while a scripted step of kind 6 or 7 waits on a selector other than the counter's.
    */
   private static boolean isTutorialCursor() {
      if (tutorialMode && selectorTarget != 9 && (script[scriptIndex] == 6 || script[scriptIndex] == 7)) {
         return true;
      }
      return false;
   }

   /**
    * Shop keys by messageMode: 0 browses and opens the dialog on an item that can be upgraded, 1
    * toggles yes and no and buys or reports missing money, 2 returns to the dialog, and any key in
    * 3 ends the purchase effect.
    */
   private static void handleShopKey(int key) {
      if (key == 42) {
         showHelp();
         return;
      }
      byte cell = selectionAlt[selY][selX];
      outer: switch (messageMode) {
      case 0:
         switch (key) {
         case -7:
            GameEngine.instance.startMenuScreen(35);
            break outer;
         case -6:
         case 53:
            if (canUpgrade(cell)) {
               confirmChoice = false;
               setMessageMode((byte) 1);
               break outer;
            }
            break;
         case -4:
         case 54:
            moveCursor(1, 0);
            break outer;
         case -3:
         case 52:
            moveCursor(-1, 0);
            break outer;
         case -2:
         case 56:
            moveCursor(0, 1);
            break;
         case -1:
         case 50:
            moveCursor(0, -1);
            break outer;
         default:
            break;
         }
         return;
      case 1: {
         switch (key) {
         case -7:
            break;
         case -6: {
            short price = itemStat(cell, (byte) 0);
            if (confirmChoice) {
               // A confirmed purchase with enough money starts the 2-second purchase effect; tick
               // takes the price and applies the upgrade when it ends.
               if (money >= price) {
                  GameEngine.playSound((short) 9);
                  setMessageMode((byte) 3);
                  purchaseTimer = 0;
                  break outer;
               }
               setMessageMode((byte) 2);
               break outer;
            }
            break;
         }
         case -2:
         case -1:
         case 50:
         case 56:
            // Falls through to return, so toggling keeps the dialog open.
            confirmChoice = !confirmChoice;
         default:
            return;
         }
         setMessageMode((byte) 0);
         break;
      }
      case 2:
         if (key == -6) {
            setMessageMode((byte) 1);
            return;
         }
         break;
      case 3:
         // Jumping the timer to 2000 makes the next tick complete the purchase.
         purchaseTimer = 2000;
         break;
      default:
         break;
      }
   }

   private static void setMessageMode(byte newMode) {
      messageMode = newMode;
      refreshSoftKeys();
   }

   /**
    * A locked direction, or any direction while the queue is full, only restarts its blink timer;
    * otherwise the selector's action is queued with that choice and the selector closes 100 ms
    * later.
    */
   private static void pickDirection(int dir) {
      if (selectorState == 1) {
         if (selectorLocked[dir] || isBusy()) {
            selectorTimes[dir] = 0;
            return;
         }
         if (!canMove(selectorAction, selectorTarget, selectorChoices[dir])) {
            return;
         }
         selectorSlot = dir;
         selectorTime = 0;
         selectorState = 2;
      }
   }

   /**
    * Sets the soft key labels for the state and, in the shop, the message mode.
    */
   public static void refreshSoftKeys() {
      switch (currentState) {
      case 0:
         GameEngine.instance.setSoftKeys(49, 1);
         return;
      case 2:
         switch (messageMode) {
         case 0:
            GameEngine.instance.setSoftKeys(172, 17);
            return;
         case 2:
            GameEngine.instance.setSoftKeys(53, -1);
            return;
         default:
            GameEngine.instance.setSoftKeys(172, 50);
            return;
         }
      default:
         GameEngine.instance.setSoftKeys(49, -1);
         return;
      }
   }

   /**
    * Leaves the current state and enters a new one, doing nothing when they are the same. Leaving
    * the choice screen frees its story sprites, and entering a state loads what it draws;
    * stateTime restarts at 0 and the soft keys refresh unless a dialog took over.
    */
   public static void changeState(byte state) {
      if (currentState == state) {
         return;
      }
      boolean dialogShown = false;
      GameEngine.stopMusic();
      switch (currentState) {
      case 5:
         backdropImage = null;
         spriteStatus = null;
         GameEngine.setSprite((short) 2, null);
         spriteUnitA = null;
         spriteUnitB = null;
         spriteUnitF = null;
         spriteUnitD = null;
         break;
      default:
         break;
      }
      if (streamHandle != null) {
         try {
            streamHandle.close();
         } catch (Exception e) {
         }
      }
      streamHandle = null;
      switch (state) {
      case 0:
         try {
            // Runner upgrade previews belong to the shop, so they are dropped before play.
            for (int i = 0; i < 3; i++) {
               runnerUpgradeSprites[i] = null;
            }
            loadHud();
            Thread.sleep(10L);
            frameTime = 0;
            initLevel();
            Thread.sleep(10L);
            // currentState is set before drawing the static layer, because prerenderBooster reads it.
            currentState = state;
            if (campaignMode) {
               prerenderKitchen();
               Thread.sleep(10L);
               clearUnusedSlots();
               Thread.sleep(10L);
            } else {
               prerenderBooster();
            }
            // Preloads every unit sprite the wave list can seat, up to the -1 end marker, and
            // every fill sprite of the spawn types and levels, so drawing in play finds them
            // cached.
            int wave = 0;
            try {
               for (; waveData[wave << 1] != -1; wave++) {
                  loadSprite(waveData[wave << 1] & ~0x20);
               }
            } catch (Exception e) {
            }
            for (int type = 0; type < 4; type++) {
               for (int level = 0; level < 4; level++) {
                  getCachedSprite(spawnTypes[type], spawnLevels[level]);
               }
            }
            Thread.sleep(10L);
            break;
         } catch (Throwable t) {
            break;
         }
      case 2:
         // With GameEngine.cheatMode the shop opens with 90000 money.
         if (GameEngine.cheatMode) {
            money = 90000;
         }
         // The runner stands idle in the shop; idleTimer -1 makes tickRunnerIdle pick a new idle
         // delay at once.
         runnerIdle = true;
         idleTimer = -1;
         allocateCaches();
         loadHud();
         refreshShop(true);
         selX = 0;
         selY = 4;
         // The first visit shows an info dialog, which sets its own soft keys.
         if (firstShopVisit) {
            GameEngine.instance.setState((byte) -3);
            GameEngine.instance.setMenuItemType((short) 4, (byte) 2);
            firstShopVisit = false;
            dialogShown = true;
            break;
         }
         GameEngine.playSound((short) 27);
         break;
      case 3:
      case 4:
      case 6: {
         GameEngine.instance.repaintNow();
         // Coming from the opening story (state 3) keeps the sprites already loaded; from other
         // states the UI sprites are cleared and the status sprite is loaded when missing.
         if (currentState != 3) {
            allocateUi();
            if (spriteStatus == null) {
               streamHandle = GameEngine.openResource(201);
               (spriteStatus = new Sprite()).load(streamHandle);
               if (streamHandle != null) {
                  try {
                     streamHandle.close();
                  } catch (Exception e) {
                  }
               }
               streamHandle = null;
               GameEngine.setSprite((short) 2, spriteStatus);
            }
         }
         storyLine = 0;
         storyLineB = 0;
         bannerOffset = 0;
         if (state == 4) {
            GameEngine.playSound((short) 22);
            // The intro shows the two units of the current pair: skirmishLevels[currentLevel] and
            // the next entry.
            unitTypeA = skirmishLevels[currentLevel];
            unitTypeB = skirmishLevels[currentLevel + 1];
            streamHandle = GameEngine.openResource(campaignTable[unitTypeA][7]);
            (spriteUnitA = new Sprite()).load(streamHandle);
            if (streamHandle != null) {
               try {
                  streamHandle.close();
               } catch (Exception e) {
               }
            }
            streamHandle = null;
            streamHandle = GameEngine.openResource(campaignTable[unitTypeB][7]);
            (spriteUnitB = new Sprite()).load(streamHandle);
            if (streamHandle != null) {
               try {
                  streamHandle.close();
               } catch (Exception e) {
               }
            }
            streamHandle = null;
            streamHandle = GameEngine.openResource(campaignTable[unitTypeA][8]);
            (spriteUnitF = new Sprite()).load(streamHandle);
            if (streamHandle != null) {
               try {
                  streamHandle.close();
               } catch (Exception e) {
               }
            }
            streamHandle = null;
            streamHandle = GameEngine.openResource(campaignTable[unitTypeB][8]);
            (spriteUnitD = new Sprite()).load(streamHandle);
            if (streamHandle != null) {
               try {
                  streamHandle.close();
               } catch (Exception e) {
               }
            }
            streamHandle = null;
            break;
         }
         if (state == 6) {
            GameEngine.playSound((short) 26);
            noSave = true;
            saveBytes = null;
            GameEngine.instance.saveData();
            unitTypeA = levelIndex;
            // The ending follows the last level played: level 5 has its own script and messages
            // 380 to 381, every other level uses messages 386 to 387.
            if (levelIndex == 5) {
               endingScript = endingScriptA;
               messageIndex = 380;
               messageLimit = 381;
               streamHandle = GameEngine.openResource(campaignTable[5][7]);
               (spriteUnitA = new Sprite()).load(streamHandle);
               if (streamHandle != null) {
                  try {
                     streamHandle.close();
                  } catch (Exception e) {
                  }
               }
               streamHandle = null;
            } else {
               endingScript = endingScriptB;
               messageIndex = 386;
               messageLimit = 387;
               streamHandle = GameEngine.openResource(campaignTable[4][7]);
               (spriteUnitA = new Sprite()).load(streamHandle);
               if (streamHandle != null) {
                  try {
                     streamHandle.close();
                  } catch (Exception e) {
                  }
               }
               streamHandle = null;
            }
            streamHandle = GameEngine.openResource(campaignTable[unitTypeA][8]);
            (spriteUnitF = new Sprite()).load(streamHandle);
            if (streamHandle != null) {
               try {
                  streamHandle.close();
               } catch (Exception e) {
               }
            }
            streamHandle = null;
            break;
         }
         // The opening story loads only the speaker sprite.
         streamHandle = GameEngine.openResource(204);
         (spriteUnitF = new Sprite()).load(streamHandle);
         if (streamHandle != null) {
            try {
               streamHandle.close();
            } catch (Exception e) {
            }
         }
         streamHandle = null;
         GameEngine.playSound((short) 22);
         break;
      }
      case 5:
         // The choice screen starts with the first unit selected.
         selectedFlag = true;
         storyLine++;
         storyLineB++;
         bannerOffset = 0;
         break;
      case 7: {
         // Entering the map saves progress first, then paints the whole map into the back buffer:
         // finished stages, the current one, bonus stars and stage names.
         saveSnapshot(true);
         allocateUi();
         GameEngine.instance.repaintNow();
         UiLayer map = GameEngine.getPanel(18);
         drawZoneImage();
         Sprite leftBackdrop;
         (leftBackdrop = new Sprite()).load(GameEngine.openResource(300), levelIcons[levelIndex]);
         Sprite middleBackdrop;
         (middleBackdrop = new Sprite()).load(GameEngine.openResource(301), levelIcons[levelIndex]);
         Sprite rightBackdrop;
         (rightBackdrop = new Sprite()).load(GameEngine.openResource(302), levelIcons[levelIndex]);
         GameEngine.setSprite((short) 3, leftBackdrop);
         GameEngine.setSprite((short) 4, middleBackdrop);
         GameEngine.setSprite((short) 5, rightBackdrop);
         map.setBounds(0, 0, screenWidth, screenHeight);
         map.draw(backBufferGraphics);
         UiLayer doneMark = GameEngine.getPanel(40);
         UiLayer currentMark = GameEngine.getPanel(7);
         UiLayer starMark = GameEngine.getPanel(6);
         for (int i = 0; i < 12; i++) {
            map.getElementRect(itemRects[i], tempRect);
            if (i < stage) {
               doneMark.drawAt(backBufferGraphics, tempRect[0], tempRect[1]);
            } else if (i == stage) {
               currentMark.drawAt(backBufferGraphics, tempRect[0], tempRect[1]);
            }
            if (levelDone[i]) {
               starMark.drawAt(backBufferGraphics, tempRect[0] + (currentMark.width - starMark.width) / 2,
                     tempRect[1] + (currentMark.height - starMark.height) / 2);
            }
            titleFont.drawTextInBox(backBufferGraphics, GameEngine.getText(i + 81), tempRect);
         }
         DataInputStream stream = GameEngine.openResource(campaignTable[levelIndex][7]);
         (levelPreviewSprite = new Sprite()).load(stream);
         try {
            stream.close();
         } catch (Exception e) {
         }
         String name = GameEngine.getText(campaignTable[levelIndex][0]);
         map.getElementRect(100, tempRect);
         titleFont.drawTextInBox(backBufferGraphics, name, tempRect);
         GameEngine.setSprite((short) 3, GameEngine.digitSprite);
         GameEngine.setSprite((short) 4, GameEngine.letterSprite);
         GameEngine.setSprite((short) 5, GameEngine.symbolSprite);
         GameEngine.stopMusic();
         // Each of the six levels has its own map music.
         switch (levelIndex) {
         case 0:
            GameEngine.playSound((short) 21);
            break;
         case 1:
            GameEngine.playSound((short) 18);
            break;
         case 2:
            GameEngine.playSound((short) 19);
            break;
         case 3:
            GameEngine.playSound((short) 25);
            break;
         case 4:
            GameEngine.playSound((short) 24);
            break;
         case 5:
            GameEngine.playSound((short) 28);
            break;
         default:
            break;
         }
         break;
      }
      case 9:
         GameEngine.playSound((short) 8);
         // Outside campaign mode, reaching the bonus score marks the stage done, which puts a star
         // on the map.
         if (!campaignMode && totalScore() >= levelStats[5]) {
            levelDone[stage] = true;
         }
         break;
      case 10:
         noSave = true;
         GameEngine.playSound((short) 8);
         break;
      case 11: {
         loadHud();
         GameEngine.setupMenuItem(textBox, true);
         // Campaign picks one of three intro texts by stage; the other mode has one text per stage
         // after the level's base id.
         short textId = (short) (248 + stage % 3);
         if (!campaignMode) {
            textId = (short) (campaignTable[levelIndex][5] + stage);
         }
         textBox.setText(GameEngine.getText(textId));
         break;
      }
      case 12:
         noSave = true;
         GameEngine.playSound((short) 8);
         break;
      default:
         break;
      }
      currentState = state;
      stateTime = 0;
      if (!dialogShown) {
         refreshSoftKeys();
      }
   }

   /**
    * Item stacks are moved and compared as six bytes in place.
    */
   private static void copySix(byte[] source, byte[] target) {
      System.arraycopy(source, 0, target, 0, 6);
   }

   /**
    * True when both stacks match byte for byte; empty hands and a held boost are recognised this
    * way against emptyItem and boostItem.
    */
   private static boolean isAt(byte[] first, byte[] second) {
      for (int i = 0; i < 6; i++) {
         if (first[i] != second[i]) {
            return false;
         }
      }
      return true;
   }

   /**
    * The loop position the runner heads for: its own position when the queue is empty or the head
    * is a non-walk action at the jukebox (cell 8), which runs wherever the runner stands;
    * otherwise the stop of the head action's cell.
    */
   private static int runnerTarget() {
      if (headIndex == tailIndex) {
         return runnerPos;
      }
      if (queueCells[headIndex] == 8 && queueKinds[headIndex] != 1) {
         return runnerPos;
      }
      return stopPositions[queueCells[headIndex]];
   }

   /**
    * Advances time: play runs the stage in fixed 25 ms steps plus the tutorialMode script checks,
    * and the shop runs the blink, the idle runner and the purchase effect. stateTime grows in
    * every state.
    */
   public static void tick(int delta) {
      // The blink phase flips every 100 ms or more of accumulated time. It drives low patience
      // bubbles and other flashing marks.
      if ((tickCounter += delta) >= 100) {
         blinkPhase = !blinkPhase;
         tickCounter = 0;
      }
      switch (currentState) {
      case 0: {
         messageTimer += delta;
         frameTime += delta;
         // In tutorialMode the HUD keeps showing text 206 and the clock doesn't run.
         if (tutorialMode) {
            messageTimer = 0;
            messageText = GameEngine.getText(206);
            // actionQueued clears once the queue has run empty.
            if (headIndex == tailIndex) {
               actionQueued = false;
            }
            // Steps 31, 33 and 35 wait for seat 0 to reach a state; step 32 holds seat 0's wait at
            // 2000 until nothing is held or in a station, then skips two steps.
            switch (script[scriptIndex]) {
            case 31:
               if (unitStates[0] == 2) {
                  advanceScript();
               }
               break;
            case 32:
               if (!hasItemsInPlay()) {
                  advanceScript();
                  advanceScript();
                  unitWait[0] = 1;
                  break;
               }
               unitWait[0] = 2000;
               break;
            case 33:
               if (unitStates[0] == 4) {
                  advanceScript();
                  clearQueue();
               }
               break;
            case 35:
               if (unitStates[0] == 1) {
                  advanceScript();
               }
               break;
            default:
               break;
            }
            if (!showHint) {
               // A closed hint comes back after 20 s.
               if (hintTimer >= 20000) {
                  showHint = true;
               } else {
                  hintTimer += delta;
               }
            }
         }
         // the simulation advances in fixed steps of 25 ms
         while (frameTime >= 25) {
            // All texts live 1500 ms and are added in order, so the one expiring is the oldest and
            // the head moves past it.
            for (int i = feedHead; i != feedTail; i = (i + 1) % 20) {
               feedTimer[i] -= 25;
               if (feedTimer[i] <= 0) {
                  feedHead = (feedHead + 1) % 20;
               }
            }
            if (!tutorialMode) {
               // The moment time runs out a message and sound mark it; after that seated units
               // finish, but trySeatCustomer seats no more.
               if (timeLeft > 0 && timeLeft - 25 <= 0) {
                  messageTimer = 0;
                  messageText = GameEngine.getText(175);
                  GameEngine.playSound((short) 14);
               }
               timeLeft -= 25;
            }
            // The stage ends once time is up, no message is showing and every seat is empty. Held,
            // counter and station items are then thrown away for a waste penalty each, and the
            // result screen waits until the float texts are gone.
            if (timeLeft < 0 && messageTimer > 1500) {
               boolean empty = true;
               for (int seat = 0; seat < 4; seat++) {
                  if (unitIds[seat] != -1) {
                     empty = false;
                  }
               }
               if (empty) {
                  clearQueue();
                  if (isAt(boostItem, heldItem)) {
                     copySix(emptyItem, heldItem);
                  } else if (!isAt(emptyItem, heldItem)) {
                     int penalty = wastePenalty(heldItem);
                     scoreC += penalty;
                     addFloatText(penalty, heldX, heldY);
                     copySix(emptyItem, heldItem);
                  }
                  for (int i = 0; i <= counterLevel; i++) {
                     if (!isAt(emptyItem, counterItems[i])) {
                        int penalty = wastePenalty(counterItems[i]);
                        scoreC += penalty;
                        addFloatText(penalty, slotPosB[9][0] + counterOffsets[i][0] + 13,
                              slotPosB[9][1] + counterOffsets[i][1] + 11);
                        copySix(emptyItem, counterItems[i]);
                     }
                  }
                  for (int i = 0; i < 8; i++) {
                     if (!isAt(emptyItem, slotItems[i])) {
                        int penalty = wastePenalty(slotItems[i]);
                        scoreC += penalty;
                        addFloatText(penalty, hudPos[i][0], hudPos[i][1]);
                        copySix(emptyItem, slotItems[i]);
                     }
                  }
                  if (feedHead == feedTail) {
                     // Reaching the target score wins (state 9); otherwise the stage is lost,
                     // state 12 in campaign mode and 10 in the other.
                     if (totalScore() >= levelStats[4]) {
                        changeState((byte) 9);
                     } else {
                        int next = 10;
                        if (campaignMode) {
                           next = 12;
                        }
                        changeState((byte) next);
                     }
                  }
               }
            }
            int distance;
            // Moves the runner toward the head action's stop by at most the level speed per step,
            // never past the stop.
            if ((distance = runnerTarget() - runnerPos) != 0) {
               runnerIdle = false;
               int dir = -1;
               if (distance > 0) {
                  dir = 1;
               }
               // take the shorter way around the loop
               if (Math.abs(distance) > Math.abs(2048)) {
                  dir = -dir;
               }
               // Moving forward to stop 0 aims at 4096 so the distance isn't negative; the result
               // wraps back into 0 to 4095.
               int target = runnerTarget();
               if (dir > 0 && target == 0) {
                  target = 4096;
               }
               // The step is runnerSpeeds divided by the current segment's length in pixels: speed
               // 3000 on a 100-pixel segment moves 30 of the segment's 1024 units every 25 ms.
               if ((runnerPos += dir * Math.min((runnerSpeeds[runnerLevel] << 10) / (mapPoints[runnerPos >> 10][2] << 10),
                     Math.abs(target - runnerPos))) >= 4096) {
                  runnerPos -= 4096;
               } else if (runnerPos < 0) {
                  runnerPos += 4096;
               }
            } else if (!runnerIdle) {
               idleTimer = -1;
               runnerIdle = true;
            }
            for (int slot = 0; slot < 8; slot++) {
               slotProgress[slot] += 25;
               switch (slot) {
               case 0:
               case 1:
               case 2:
                  // A base maker plays its ready sound in the one step where progress crosses its
                  // capacity.
                  if (slotUnits[slot] != -1 && slotProgress[slot] >= capacity(slot)
                        && slotProgress[slot] - 25 < capacity(slot)) {
                     GameEngine.playSound((short) 11);
                  }
                  break;
               default:
                  break;
               }
            }
            // An empty booster recharges over boosterTimes for its level, then refills to the
            // level's full charge.
            if (boosterLevel >= 0 && boosterCharges == 0 && (boosterTimer += 25) >= boosterTimes[boosterLevel]) {
               boosterCharges = maxBoosterCharges[boosterLevel];
            }
            tickRunnerIdle(25);
            waveTimer -= 25;
            // Each seat ages its timers, then acts by state: waiting (0) and ordered (2) units
            // lose patience, state 1 counts down to the order, and a leaving unit (5) is removed
            // after its leave time.
            for (int seat = 0; seat < 4; seat++) {
               unitTimer[seat] += 25;
               unitCooldown[seat] -= 25;
               int draining = -1;
               // The partner seat of a pair drains the leader only while the leader is in state 3,
               // so a pair drains once per step whether waiting, ordered or half served.
               if (isPair(seat) && leaderIndex(seat) != seat) {
                  int leader = leaderIndex(seat);
                  if (unitStates[leader] == 3) {
                     draining = leader;
                  }
               } else if (unitIds[seat] != -1) {
                  switch (unitStates[seat]) {
                  case 0:
                  case 2:
                     draining = seat;
                     break;
                  case 1:
                     unitWait[seat] -= 25;
                     if (unitWait[seat] <= 0) {
                        // When the wait ends the leader, and a pair's partner, get an order;
                        // tutorialMode uses a fixed base 7 with fill 1.
                        int leader = leaderIndex(seat);
                        unitStates[leader] = 2;
                        if (tutorialMode) {
                           makeBaseItem(unitOrders[0], 7);
                           unitOrders[0][1] = 1;
                           break;
                        }
                        pickOrder(unitOrders[leader], unitIds[leader]);
                        if (isPair(seat)) {
                           unitStates[leader + 1] = 2;
                           pickOrder(unitOrders[leader + 1], unitIds[leader + 1]);
                        }
                     }
                     break;
                  case 5:
                     unitHp[seat] -= 25;
                     if (unitHp[seat] <= 0) {
                        if (isPair(seat)) {
                           removeCustomer(seat + 1);
                        }
                        removeCustomer(seat);
                        // After removeCustomer, the next unit has moved into this seat. Stepping back
                        // makes the loop examine it in the same tick instead of skipping it.
                        seat--;
                        continue;
                     }
                     break;
                  default:
                     break;
                  }
               }
               if (draining != -1 && !tutorialMode) {
                  // The drain is 25 per step scaled by computeBonus, so a factor of 150 gives
                  // -3750 / 100 = -37. A unit out of patience leaves.
                  addPatience(draining, -25 * computeBonus(draining, 1) / 100);
                  if (unitHp[draining] <= 0) {
                     customerLeaves(draining);
                  }
               }
            }
            if (!tutorialMode) {
               trySeatCustomer();
            }
            skipFinished();
            // Queued actions run only while the runner stands at the head action's target and no
            // payout pause is pending. The loop stops as soon as an action waits, for example
            // on a slot that is not ready, because the head did not move.
            while (runnerTarget() == runnerPos && payoutPause <= 0) {
               int previous = headIndex;
               runHeadAction();
               // savedHead follows the real head, since isBusy counts pending entries from it.
               savedHead = headIndex;
               if (previous == headIndex) {
                  break;
               }
            }
            // Selector timers keep running so faded bubbles and blinking crosses end after 500 ms.
            for (int i = 0; i < 5; i++) {
               selectorTimes[i] += 25;
            }
            if (jukeboxLevel >= 0) {
               jukeboxTimer += 25;
            }
            // payoutPause counts down, letting queued actions run again 200 ms after a payout.
            payoutPause -= 25;
            frameTime -= 25;
         }
         animTime += delta;
         // The selector closes 100 ms after a choice so the selected bubble shows briefly.
         if (selectorState == 2 && selectorTime >= 100) {
            selectorState = 0;
         }
         selectorTime += delta;
         // The penalty part of the score is kept at -999 or above.
         if (scoreC < -999) {
            scoreC = -999;
         }
         break;
      }
      case 2: {
         purchaseTimer += delta;
         // The shop cursor and previews blink every blinkPeriod ms.
         cursorVisible = (shopTime += delta) / blinkPeriod % 2 == 0;
         tickRunnerIdle(delta);
         // When the 2 s purchase effect ends the price is taken and the upgrade applied.
         if (messageMode == 3 && purchaseTimer >= 2000) {
            setMessageMode((byte) 0);
            byte cell = selectionAlt[selY][selX];
            money -= itemStat(cell, (byte) 0);
            byte item = cell;
            if (0 <= item && item <= 7) {
               // A fitted topping station with fewer than four toppings gains one; otherwise its
               // level goes up, and a new station gets its first topping. So a station starts with
               // count 1, reaches 4, and after that only its level rises.
               if (6 <= item && item < 8 && itemCounts[item - 6] < 4 && slotUnits[item] != -1) {
                  itemCounts[item - 6]++;
               } else {
                  if ((item == 6 || item == 7) && itemCounts[item - 6] == 0) {
                     itemCounts[item - 6] = 1;
                  }
                  slotUnits[item]++;
               }
            } else {
               switch (item) {
               case 8:
                  jukeboxLevel++;
                  break;
               case 9:
                  counterLevel++;
                  break;
               case 10:
                  boosterLevel++;
                  break;
               case 17:
                  runnerLevel++;
                  break;
               default:
                  break;
               }
            }
            // Only the upgraded part of the back buffer is repainted; a runner upgrade swaps in
            // the preloaded next sprite.
            switch (cell) {
            case 0:
            case 1:
            case 2:
               prerenderBaseMakers();
               break;
            case 3:
            case 4:
            case 5:
               prerenderFillMachines();
               break;
            case 6:
            case 7:
               prerenderToppingStations();
               break;
            case 8:
               prerenderJukebox();
               spriteNextA = null;
               break;
            case 10:
               prerenderBooster();
               spriteNextB = null;
               break;
            case 17:
               runnerSprite = nextRunnerSprite;
               nextRunnerSprite = null;
               break;
            default:
               break;
            }
            refreshShop(false);
         }
         break;
      }
      default:
         break;
      }
      stateTime += delta;
   }

   /**
    * True if the runner holds something or any station holds an item; counter items don't count.
    */
   private static boolean hasItemsInPlay() {
      if (!isAt(emptyItem, heldItem)) {
         return true;
      }
      for (int i = 0; i < 8; i++) {
         if (!isAt(emptyItem, slotItems[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Picks an index 0 to 3 with chance in proportion to its weight, totalling only the first count
    * weights. Weights 5, 3, 2 with count 3 give total 10; a roll of 6 passes 5 and stops at 8,
    * giving index 1.
    */
   private static int pickWeightedIndex(byte[] weights, int count) {
      int total = 0;
      for (int i = 0; i < count; i++) {
         total += weights[i];
      }
      int roll = GameEngine.randomInt() % total;
      int sum = 0;
      for (int i = 0; i < 4; i++) {
         sum += weights[i];
         if (roll < sum) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Fills order for a unit type. A chance per counter place (table column 7) reuses a finished
    * counter item as the order; otherwise a new stack is built with one or two layers, type and
    * fill level by weight, and maybe a topping from those bought.
    */
   private static void pickOrder(byte[] order, int type) {
      short counterChance = customerTable[type][7];
      for (int i = 0; i <= counterLevel; i++) {
         if (GameEngine.randomInt() % 100 < counterChance && !isAt(emptyItem, counterItems[i]) && hasLastSlot(counterItems[i])) {
            copySix(counterItems[i], order);
            return;
         }
      }
      makeBaseItem(order, 0);
      short doubleChance = customerTable[type][8];
      // A non-negative stage value replaces the double chance, but only for units whose own chance
      // isn't 0.
      if (levelStats[0] >= 0 && doubleChance != 0) {
         doubleChance = levelStats[0];
      }
      int layers = 1;
      if (GameEngine.randomInt() % 100 < doubleChance && levelStats[9] > 1) {
         layers = 2;
      }
      order[5] = (byte) layers;
      for (int layer = 0; layer < layers; layer++) {
         int index = layer << 1;
         int typeCount = 4;
         // The bottom layer of a double stack draws from the first three types only.
         if (layer == 0 && layers > 1) {
            typeCount = 3;
         }
         order[index] = spawnTypes[pickWeightedIndex(typeWeights, typeCount)];
         order[index + 1] = spawnLevels[pickWeightedIndex(levelWeights, 4)];
      }
      int toppings = itemCounts[0] + itemCounts[1];
      short toppingChance = customerTable[type][9];
      if (levelStats[1] >= 0) {
         toppingChance = levelStats[1];
      }
      // A topping is drawn evenly from all toppings bought: with counts 2 and 3, pick 3 gives
      // station 7's entry 1.
      if (GameEngine.randomInt() % 100 < toppingChance && toppings > 0) {
         int pick = GameEngine.randomInt() % toppings;
         if (itemCounts[0] > pick) {
            order[4] = toppingSets[6][pick];
            return;
         }
         order[4] = toppingSets[7][pick - itemCounts[0]];
      }
   }

   /**
    * Seats the next unit once waveTimer has run out and time remains, in the first free seat among
    * the stage's seats; with none free it tries again in 1500 ms at the earliest.
    */
   private static void trySeatCustomer() {
      if (waveTimer > 0) {
         return;
      }
      if (timeLeft < 0) {
         return;
      }
      int seat;
      for (seat = 0; seat < levelStats[2] && unitIds[seat] != -1; seat++) {
      }
      if (seat >= levelStats[2]) {
         if (waveTimer < 1500) {
            waveTimer = 1500;
         }
         return;
      }
      int wave = waveSlotIndex;
      // Campaign mode picks a random entry not yet used this round; waveSlotIndex still sets the
      // next delay and counts seatings, and after waveCount of them every entry is free again.
      if (campaignMode) {
         do {
            wave = GameEngine.randomInt() % waveCount;
         } while (waveDone[wave]);
      }
      // Bit 0x20 of an entry marks a pair; the rest is the unit type.
      byte type = (byte) (waveData[wave << 1] & ~0x20);
      byte paired;
      // a pair needs two free seats
      if ((paired = (byte) (waveData[wave << 1] & 0x20)) != 0 && seat == levelStats[2] - 1) {
         return;
      }
      if (campaignMode) {
         waveDone[wave] = true;
      }
      unitIds[seat] = type;
      unitStates[seat] = 0;
      // Patience starts at the type's percent (column 0) scaled by the stage's percent: column 0
      // at 80 and stage 75 give 60 percent, which with column 1 at 40 is 24000.
      unitHp[seat] = patienceShare(seat, customerTable[unitIds[seat]][0] * levelStats[8] / 100);
      unitTip[seat] = 0;
      resetCustomerTimer(seat);
      pairFlags[seat] = paired;
      // The partner copies the leader's type and starts in state 0 with no tip; both seats carry
      // the pair flag.
      if (paired != 0) {
         pairFlags[seat + 1] = paired;
         unitIds[seat + 1] = unitIds[seat];
         unitStates[seat + 1] = 0;
         unitTip[seat + 1] = 0;
         resetCustomerTimer(seat + 1);
      }
      // On arrival effect 3 changes other units' patience and effect 6 empties the booster.
      applyBonus(seat, 3);
      applyBonus(seat, 6);
      GameEngine.playSound((short) 2);
      waveSlotIndex++;
      if (waveData[waveSlotIndex << 1] == -1) {
         waveSlotIndex = 0;
         if (campaignMode) {
            for (int i = 0; i < waveCount; i++) {
               waveDone[i] = false;
            }
         }
      }
      // The next seating waits the next entry's delay in seconds.
      waveTimer = waveData[(waveSlotIndex << 1) + 1] * 1000;
   }

   /**
    * unitTimer isn't among the values handleKey saves, so a simulated run leaves it alone.
    */
   private static void resetCustomerTimer(int seat) {
      if (!isSimulating) {
         unitTimer[seat] = 0;
      }
   }

   /**
    * Counts the idle runner's timer down and, when it runs out, restarts it at the idle animation
    * length plus 2000 ms and a random part below 3000, so drawRunner plays the animation at the
    * end of each wait.
    */
   private static void tickRunnerIdle(int delta) {
      if (!runnerIdle) {
         return;
      }
      if ((idleTimer -= delta) < 0) {
         int idleLength = 200 * runnerSprite.frameCount((short) 0);
         idleTimer = idleLength + 2000 + GameEngine.randomInt() % 3000;
      }
   }

   /**
    * Returns the value of the given effect for the seat's unit type from its two (effect, value)
    * pairs in table columns 10 to 13, or Integer.MIN_VALUE when it has none or the unit is paid or
    * leaving.
    */
   private static int findBonus(int seat, int effect) {
      byte type = unitIds[seat];
      byte state = unitStates[seat];
      if (type >= 0) {
         for (int i = 0; i < 2; i++) {
            if (customerTable[type][10 + i * 2] == effect && state != 4 && state != 5) {
               return customerTable[type][11 + i * 2];
            }
         }
      }
      return Integer.MIN_VALUE;
   }

   /**
    * Combines effect values of other seated units of a different type into one percent factor: the
    * lowest value under 100 times the highest over 100. Values 80 and 150 give 80 * 150 / 100 =
    * 120; with no values it is 100.
    */
   private static int computeBonus(int seat, int effect) {
      byte type = unitIds[seat];
      int lowest = 100;
      int highest = 100;
      for (int other = 0; other < 4; other++) {
         byte otherType;
         if ((otherType = unitIds[other]) >= 0) {
            int bonus = findBonus(other, effect);
            if (other != seat && type != otherType && bonus != Integer.MIN_VALUE) {
               if (bonus < lowest) {
                  lowest = bonus;
               } else if (bonus > highest) {
                  highest = bonus;
               }
            }
         }
      }
      return lowest * highest / 100;
   }

   /**
    * Applies the seat's own effect once: patience effects add the value, as a share of each
    * receiver's maximum, to every seated unit of another type, and effect 6 empties the booster
    * and restarts its recharge.
    */
   private static void applyBonus(int seat, int effect) {
      byte type = unitIds[seat];
      int bonus;
      if ((bonus = findBonus(seat, effect)) == Integer.MIN_VALUE) {
         return;
      }
      switch (effect) {
      case 3:
      case 4:
      case 5:
      case 7: {
         for (int other = 0; other < 4; other++) {
            if (type != unitIds[other] && unitIds[other] != -1) {
               addPatience(other, patienceShare(other, bonus));
            }
         }
         return;
      }
      case 6:
         boosterCharges = 0;
         boosterTimer = 0;
         if (!isSimulating && boosterLevel >= 0) {
            GameEngine.playSound((short) 15);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Changes the patience of a unit that is neither paid nor leaving, clamped to 0 and its
    * maximum. Dropping from above 20 percent to 20 or below plays a warning, restarts the unit
    * timer and applies effect 5: with maximum 40000, 8400 minus 500 goes from 21 to 19 and crosses
    * it.
    */
   private static void addPatience(int seat, int amount) {
      byte type;
      if ((type = unitIds[seat]) >= 0 && unitStates[seat] != 4 && unitStates[seat] != 5) {
         int maxHp = 1000 * customerTable[type][1];
         int before = 100 * unitHp[seat] / maxHp;
         unitHp[seat] += amount;
         int after = 100 * unitHp[seat] / maxHp;
         if (before > 20 && after <= 20) {
            if (!isSimulating) {
               GameEngine.playSound((short) 1);
            }
            resetCustomerTimer(seat);
            applyBonus(seat, 5);
         }
         if (unitHp[seat] < 0) {
            unitHp[seat] = 0;
         }
         if (unitHp[seat] > maxHp) {
            unitHp[seat] = maxHp;
         }
      }
   }

   /**
    * Returns the first seat of the pair holding the seat, or the seat itself. Pairs take two
    * neighbouring seats, so the scan skips a pair's second seat: flags 0, 1, 1, 0 put seats 1 and
    * 2 under leader 1.
    */
   private static int leaderIndex(int seat) {
      for (int i = 0; i < 3; i++) {
         if (isPair(i)) {
            if (i == seat || i + 1 == seat) {
               return i;
            }
            i++;
         }
      }
      return seat;
   }

   private static boolean isPair(int seat) {
      if (pairFlags[seat] != 0) {
         return true;
      }
      return false;
   }

   private static void removeCustomer(int seat) {
      // During a simulated run, only the seat is cleared. Shifting would move live timers that the
      // restore in handleKey does not cover (for example unitTimer).
      if (isSimulating) {
         unitIds[seat] = -1;
         pairFlags[seat] = 0;
         return;
      }
      // Seats 0 to 3 are kept packed. Every later seat moves down one place, and the last seat is
      // cleared. All per-seat arrays must be shifted together, or a unit's patience, timers and
      // order would end up under another unit.
      for (int i = seat; i < 3; i++) {
         unitIds[i] = unitIds[i + 1];
         unitStates[i] = unitStates[i + 1];
         unitHp[i] = unitHp[i + 1];
         unitWait[i] = unitWait[i + 1];
         unitTip[i] = unitTip[i + 1];
         pairFlags[i] = pairFlags[i + 1];
         unitTimer[i] = unitTimer[i + 1];
         copySix(unitOrders[i + 1], unitOrders[i]);
      }
      unitIds[3] = -1;
      pairFlags[3] = 0;
      // shift queued actions that point at later seats, drop those for the removed one
      for (int index = headIndex; index % 32 != tailIndex; index++) {
         index %= 32;
         // Kinds 10 to 13 carry a seat in queueArgs and its seat cell in queueCells; kind 16 makes
         // skipFinished drop the queue when it reaches the head.
         if (queueKinds[index] == 11 || queueKinds[index] == 10 || queueKinds[index] == 12 || queueKinds[index] == 13) {
            if (queueArgs[index] > seat) {
               queueCells[index]--;
               queueArgs[index]--;
            } else if (queueArgs[index] == seat) {
               queueKinds[index] = 16;
            }
         }
      }
   }

   /**
    * Ends a unit's visit. Out of patience it costs -20, or the waste of its shown order, with
    * pairs costing -30 or three quarters of both orders, and it leaves (state 5) over 1500 ms.
    * Otherwise it becomes paid (state 4) with tips summed and unitHp reused to hold the reward.
    */
   private static void customerLeaves(int seat) {
      int leader = leaderIndex(seat);
      int hp = unitHp[leader];
      byte type = unitIds[leader];
      applyBonus(leader, 4);
      if (hp <= 0) {
         int penalty = -20;
         boolean served;
         if (served = unitStates[leader] == 2 || unitStates[leader] == 3) {
            penalty = wastePenalty(unitOrders[leader]);
         }
         if (isPair(leader)) {
            if (served) {
               penalty = (penalty + wastePenalty(unitOrders[leader + 1])) * 3 / 4;
            } else {
               penalty = -30;
            }
         }
         scoreC += penalty;
         unitStates[leader] = 5;
         unitHp[leader] = 1500;
         if (!isSimulating) {
            addFloatText(penalty, slotPosB[leader + 12][0], slotPosB[leader + 12][1] - hudSprite.getOffsetY((short) -4) / 2);
            GameEngine.playSound((short) 3);
         }
         return;
      }
      if (!isSimulating) {
         GameEngine.playSound((short) 4);
      }
      unitStates[leader] = 4;
      int tip = unitTip[leader];
      resetCustomerTimer(leader);
      if (isPair(leader)) {
         tip += unitTip[leader + 1];
         resetCustomerTimer(leader + 1);
      }
      // The reward counts the started fifths of patience left, times the type's reward (column 5):
      // with column 1 at 40, 30000 left gives 29999 / 8000 + 1 = 4 fifths. computeBonus for effect
      // 2 then scales it.
      int base = ((hp - 1) / (customerTable[type][1] * 200) + 1) * customerTable[type][5];
      int reward = base * computeBonus(leader, 2) / 100;
      unitTip[leader] = tip;
      unitHp[leader] = reward;
   }

   /**
    * scoreA collects tips, scoreB rewards and scoreC penalties.
    */
   private static int totalScore() {
      return scoreA + scoreB + scoreC;
   }

   /**
    * A single-layer held item may go on a stack that has no topping and fewer than two layers.
    */
   private static boolean canAddLayer(byte[] items) {
      if (heldItem[5] == 1 && !hasTopping(items) && items[5] < 2) {
         return true;
      }
      return false;
   }

   private static boolean hasTopping(byte[] items) {
      if (items[4] >= 0) {
         return true;
      }
      return false;
   }

   /**
    * True when the top layer has its fill: two layers check items[3], one layer items[1].
    */
   private static boolean hasLastSlot(byte[] items) {
      if (items[1 + (items[5] - 1 << 1)] >= 0) {
         return true;
      }
      return false;
   }

   /**
    * An item's value is the base for its layer count plus the topping's bonus.
    */
   private static int itemValue(byte[] items) {
      int cost = orderBase[items[5] - 1];
      if (items[4] >= 0) {
         cost += orderBonus[items[4]];
      }
      return cost;
   }

   /**
    * Waste costs half the value, rounded toward zero: value 45 gives -22.
    */
   private static int wastePenalty(byte[] items) {
      return -(itemValue(items) * 50) / 100;
   }

   /**
    * The queue is full when one more entry would meet savedHead, or when the entries after
    * savedHead reach queueLimit; savedHead 30 and tail 2 give 4 pending.
    */
   private static boolean isBusy() {
      if ((tailIndex + 1) % 32 != savedHead) {
         int pending;
         if ((pending = tailIndex - savedHead) < 0) {
            pending += 32;
         }
         if (pending < queueLimit) {
            return false;
         }
      }
      return true;
   }

   /**
    * Adds an action (kind, cell, argument) at the tail unless the queue is full, and returns
    * whether it was added; in tutorialMode a match with the script's step moves the script on.
    */
   private static boolean canMove(int kind, int cell, int arg) {
      if (isBusy()) {
         return false;
      }
      if (tutorialMode && kind == script[scriptIndex] && cell == script[scriptIndex + 1] && arg == script[scriptIndex + 2]) {
         advanceScript();
         actionQueued = true;
      }
      // a trailing walk-only action is replaced by the new one
      if (tailIndex != savedHead) {
         int last;
         if ((last = tailIndex - 1) < 0) {
            last += 32;
         }
         // Opening a selector queues a walk (kind 1) to its cell first, and the choice taken in it
         // then takes that entry's place.
         if (queueKinds[last] == 1) {
            tailIndex = last;
         }
      }
      queueKinds[tailIndex] = kind;
      queueCells[tailIndex] = cell;
      queueArgs[tailIndex] = arg;
      // The tail wraps modulo 32, matching the ring size used in isBusy and removeCustomer.
      tailIndex = (tailIndex + 1) % 32;
      return true;
   }

   /**
    * Backs up the progress fields the shop changes so restoreState can put them back.
    */
   private static void saveState() {
      savedMoney = money;
      savedCounterLevel = counterLevel;
      savedBoosterLevel = boosterLevel;
      savedJukeboxLevel = jukeboxLevel;
      savedRunnerLevel = runnerLevel;
      System.arraycopy(itemCounts, 0, savedItemCounts, 0, 2);
      System.arraycopy(slotUnits, 0, savedSlotUnits, 0, 8);
   }

   /**
    * Puts back the progress saved by saveState.
    */
   public static void restoreState() {
      money = savedMoney;
      counterLevel = savedCounterLevel;
      boosterLevel = savedBoosterLevel;
      jukeboxLevel = savedJukeboxLevel;
      runnerLevel = savedRunnerLevel;
      System.arraycopy(savedItemCounts, 0, itemCounts, 0, 2);
      System.arraycopy(savedSlotUnits, 0, slotUnits, 0, 8);
   }

   /**
    * Makes a one-layer stack of the given base type with no fill and no topping.
    */
   private static void makeBaseItem(byte[] items, int base) {
      items[0] = (byte) base;
      items[1] = -1;
      items[2] = -1;
      items[3] = -1;
      items[4] = -1;
      items[5] = 1;
   }

   /**
    * Moves the held single layer onto items as its next layer, so a one-layer stack takes it in
    * bytes 2 and 3; the held topping replaces the stack's, and the hands end empty.
    */
   private static void stackHeldItem(byte[] items) {
      int index = items[5] << 1;
      items[index + 1] = heldItem[1];
      items[index + 0] = heldItem[0];
      items[4] = heldItem[4];
      items[5]++;
      copySix(emptyItem, heldItem);
   }

   private static void clearQueue() {
      headIndex = tailIndex;
   }

   /**
    * Drops the whole queue when its head targets a seat that is empty or leaving, or was cancelled
    * (kind 16) by removeCustomer.
    */
   private static void skipFinished() {
      if (headIndex == tailIndex) {
         return;
      }
      int kind = queueKinds[headIndex];
      int arg = queueArgs[headIndex];
      switch (kind) {
      case 10:
      case 11:
      case 12:
         if (arg >= 0 && unitIds[arg] != -1 && unitStates[arg] != 5) {
            break;
         }
         headIndex = tailIndex;
         selectorState = 0;
         break;
      case 16:
         headIndex = tailIndex;
         selectorState = 0;
         return;
      default:
         break;
      }
   }

   /**
    * Carries out the head action, then advances the head; an action whose target isn't ready
    * returns early so the same head is tried next step. Kinds: 2 take from a station, 3 put down,
    * 4 stack, 5 discard, 6 start a base, 7 fill, 8 top, 9 take a boost, 10 take an order, 11
    * serve, 12 boost a unit, 13 collect, 14 counter, 15 jukebox; others just advance.
    */
   private static void runHeadAction() {
      if (headIndex == tailIndex) {
         return;
      }
      int kind = queueKinds[headIndex];
      int arg = queueArgs[headIndex];
      int cell = queueCells[headIndex];
      switch (kind) {
      case 2:
         if (!isReady(cell)) {
            return;
         }
         if (!isSimulating) {
            GameEngine.playSound((short) 12);
         }
         copySix(slotItems[cell], heldItem);
         copySix(emptyItem, slotItems[cell]);
         break;
      case 3:
         copySix(heldItem, slotItems[cell]);
         copySix(emptyItem, heldItem);
         if (!isSimulating) {
            GameEngine.playSound((short) 13);
         }
         break;
      case 4:
         // The counter (cell 9) has no progress, so stacking there needs no readiness.
         if (cell != 9 && !isReady(cell)) {
            return;
         }
         stackHeldItem(slotItems[cell]);
         break;
      case 5:
         if (!isAt(emptyItem, heldItem)) {
            // Throwing away a boost costs nothing.
            if (!isAt(boostItem, heldItem)) {
               int penalty = wastePenalty(heldItem);
               scoreC += penalty;
               if (!isSimulating) {
                  GameEngine.playSound((short) 16);
                  addFloatText(penalty, slotPosB[11][0] + hudSprite.getWidth((short) 22) / 2,
                        slotPosB[11][1] + hudSprite.getHeight((short) 22) / 2);
               }
            }
            copySix(emptyItem, heldItem);
         }
         break;
      case 6:
         if (!isSimulating) {
            GameEngine.playSound((short) 10);
         }
         makeBaseItem(slotItems[cell], arg);
         slotProgress[cell] = 0;
         break;
      case 7: {
         if (!isReady(cell)) {
            return;
         }
         if (isAt(emptyItem, slotItems[cell])) {
            copySix(heldItem, slotItems[cell]);
         } else {
            stackHeldItem(slotItems[cell]);
         }
         if (!isSimulating) {
            GameEngine.playSound((short) 7);
         }
         // The fill goes on the top layer, byte 3 for a double stack.
         int index = slotItems[cell][5] - 1 << 1;
         slotItems[cell][index + 1] = (byte) arg;
         slotProgress[cell] = 0;
         copySix(emptyItem, heldItem);
         break;
      }
      case 8:
         copySix(heldItem, slotItems[cell]);
         slotItems[cell][4] = (byte) arg;
         slotProgress[cell] = 0;
         copySix(emptyItem, heldItem);
         if (!isSimulating) {
            GameEngine.playSound((short) 5);
         }
         break;
      case 9:
         if (boosterCharges > 0 && isAt(emptyItem, heldItem)) {
            if (!isSimulating) {
               GameEngine.playSound((short) 12);
            }
            copySix(boostItem, heldItem);
            if (--boosterCharges == 0) {
               if (!isSimulating) {
                  GameEngine.playSound((short) 15);
               }
               boosterTimer = 0;
            }
         }
         break;
      case 10:
         // Only a waiting unit (state 0) can order; a pair moves together, and the leader gets the
         // type's wait in seconds and its patience gain.
         if (unitStates[arg] == 0) {
            int leader = leaderIndex(arg);
            unitStates[leader] = 1;
            if (isPair(arg)) {
               unitStates[leader + 1] = 1;
            }
            byte type = unitIds[leader];
            unitWait[leader] = customerTable[type][4] * 1000;
            addPatience(leader, patienceShare(leader, customerTable[type][2]));
         }
         break;
      case 11:
         if (isPair(arg)) {
            int leader;
            int partner = (leader = leaderIndex(arg)) + 1;
            // A pair is served one order at a time; the first serving adds 10 percent patience and
            // the second completes the pair.
            if (isAt(heldItem, unitOrders[leader]) && unitStates[leader] != 3) {
               copySix(emptyItem, heldItem);
               unitStates[leader] = 3;
               if (unitStates[partner] != 3) {
                  addPatience(leader, patienceShare(leader, 10));
                  if (!isSimulating) {
                     GameEngine.playSound((short) 13);
                  }
               }
            } else if (isAt(heldItem, unitOrders[partner]) && unitStates[partner] != 3) {
               copySix(emptyItem, heldItem);
               unitStates[partner] = 3;
               if (unitStates[leader] != 3) {
                  addPatience(leader, patienceShare(leader, 10));
                  if (!isSimulating) {
                     GameEngine.playSound((short) 13);
                  }
               }
            } else if (!isSimulating) {
               GameEngine.playSound((short) 6);
            }
            if (unitStates[leader] == 3 && unitStates[partner] == 3) {
               // With effect 9, a pair served for the first time stores the order values as tips
               // and orders again instead of leaving.
               if (findBonus(leader, 9) != Integer.MIN_VALUE && unitTip[leader] <= 0 && unitTip[partner] <= 0) {
                  unitTip[leader] = itemValue(unitOrders[leader]);
                  unitTip[partner] = itemValue(unitOrders[partner]);
                  unitStates[leader] = 0;
                  unitStates[partner] = 0;
                  pickOrder(unitOrders[leader], unitIds[leader]);
                  pickOrder(unitOrders[partner], unitIds[partner]);
                  break;
               }
               // The tip becomes twice the earlier tip plus this order: an earlier tip of 40 and
               // an order worth 30 give 110.
               unitTip[leader] += itemValue(unitOrders[leader]) + unitTip[leader];
               unitTip[partner] += itemValue(unitOrders[partner]) + unitTip[partner];
               customerLeaves(leader);
            }
            break;
         }
         if (isAt(unitOrders[arg], heldItem)) {
            if (findBonus(arg, 9) != Integer.MIN_VALUE && unitTip[arg] <= 0) {
               unitTip[arg] = itemValue(heldItem);
               unitStates[arg] = 0;
               pickOrder(unitOrders[arg], unitIds[arg]);
            } else {
               // Without an earlier tip this is the order's value alone.
               unitTip[arg] += itemValue(heldItem) + unitTip[arg];
               customerLeaves(arg);
            }
            copySix(emptyItem, heldItem);
            break;
         }
         if (!isSimulating) {
            GameEngine.playSound((short) 6);
         }
         break;
      case 12: {
         copySix(emptyItem, heldItem);
         int leader;
         addPatience(leader = leaderIndex(arg), patienceShare(leader, customerTable[unitIds[leader]][3]));
         if (!isSimulating) {
            GameEngine.playSound((short) 13);
            // The cooldown lasts two runs of animation 1, which drawWorld plays.
            unitCooldown[leader] = loadSprite(unitIds[arg]).frameCount((short) 1) * 200 << 1;
         }
         break;
      }
      case 13:
         if (!isSimulating) {
            // Payment waits until 2 s after the unit became paid; payoutPause then holds the queue
            // for 200 ms.
            if (unitTimer[arg] < 2000) {
               return;
            }
            GameEngine.playSound((short) 9);
            payoutPause = 200;
            addFloatText(unitTip[arg] + unitHp[arg], slotPosB[cell][0] - hudSprite.getOffsetX((short) -4),
                  slotPosB[cell][1] - hudSprite.getOffsetY((short) -4));
            int before = totalScore();
            scoreA += unitTip[arg];
            scoreB += unitHp[arg];
            // A sound and message mark the first crossing of the target score, or of the bonus
            // score outside campaign mode.
            if (before < levelStats[4] && totalScore() >= levelStats[4]
                  || !campaignMode && before < levelStats[5] && totalScore() >= levelStats[5]) {
               GameEngine.playSound((short) 0);
               messageTimer = 0;
               messageText = !campaignMode && totalScore() >= levelStats[5] ? GameEngine.getText(170)
                     : GameEngine.getText(169);
            }
         }
         // The partner's seat is cleared first, so the leader's seat index still holds the leader
         // when it is removed.
         if (pairFlags[arg] != 0) {
            removeCustomer(arg + 1);
         }
         removeCustomer(arg);
         break;
      // With empty hands the place's item is taken; otherwise the held item goes on an empty place
      // or, if it fits, on top of the item there.
      case 14:
         if (isAt(emptyItem, heldItem)) {
            if (!isAt(emptyItem, counterItems[arg])) {
               if (!isSimulating) {
                  GameEngine.playSound((short) 12);
               }
               copySix(counterItems[arg], heldItem);
               copySix(emptyItem, counterItems[arg]);
            }
            break;
         }
         if (isAt(emptyItem, counterItems[arg])) {
            if (!isSimulating) {
               GameEngine.playSound((short) 13);
            }
            copySix(heldItem, counterItems[arg]);
            copySix(emptyItem, heldItem);
            break;
         }
         if (canAddLayer(counterItems[arg]) && hasLastSlot(counterItems[arg]) && !hasTopping(counterItems[arg])) {
            stackHeldItem(counterItems[arg]);
         }
         break;
      case 15: {
         // A seated unit with effect 8 forces the mood, the last such seat winning; units whose
         // type likes the mood gain patience.
         int forcedMood = Integer.MIN_VALUE;
         for (int seat = 0; seat < 4; seat++) {
            if (unitIds[seat] != -1 && findBonus(seat, 8) != Integer.MIN_VALUE) {
               forcedMood = findBonus(seat, 8);
            }
         }
         if (!isSimulating) {
            GameEngine.playSound((short) 17);
         }
         jukeboxTimer = 0;
         jukeboxMood = (byte) arg;
         if (forcedMood != Integer.MIN_VALUE) {
            jukeboxMood = (byte) forcedMood;
         }
         for (int seat = 0; seat < 4; seat++) {
            byte type;
            if ((type = unitIds[seat]) != -1 && unitStates[seat] != 4 && customerTable[type][6] == jukeboxMood) {
               addPatience(seat, patienceShare(seat, jukeboxHappiness[jukeboxLevel]));
               applyBonus(seat, 7);
            }
         }
         break;
      }
      default:
         break;
      }
      headIndex = (headIndex + 1) % 32;
   }

   /**
    * Turns a percent of the type's maximum patience into patience units: 1000 per point of column
    * 1, with the percent applied first, so column 1 at 40 and 25 percent give 10000.
    */
   private static int patienceShare(int seat, int percent) {
      return 1000 * (customerTable[unitIds[seat]][1] * percent / 100);
   }

   /**
    * Opens the selector with every direction unfaded and unlocked; stateTime 50 makes handleKey
    * ignore keys for the next 150 ms.
    */
   private static void openSelector() {
      selectorState = 1;
      for (int i = 0; i < 4; i++) {
         selectorTimes[i] = 500;
         selectorLocked[i] = false;
      }
      stateTime = 50;
   }

   /**
    * Queues a walk to a fill machine and offers the stage's four fill levels, one per direction.
    */
   private static void openFillSelector(int slot) {
      if (!canMove(1, slot, 0)) {
         return;
      }
      openSelector();
      selectorTarget = slot;
      selectorAction = 7;
      System.arraycopy(spawnLevels, 0, selectorChoices, 0, 4);
      for (int i = 0; i < 4; i++) {
         selectorSprites[i] = fillIcons[i];
         selectorFrames[i] = 0;
      }
      // The tutorial leaves only the right direction (index 2) open.
      if (tutorialMode) {
         selectorLocked[0] = true;
         selectorLocked[1] = true;
         selectorLocked[3] = true;
      }
   }

   private static boolean isReady(int slot) {
      if (slotProgress[slot] >= capacity(slot)) {
         return true;
      }
      return false;
   }

   /**
    * Turns a selection into a queue entry using the state predicted for the end of the queue; when
    * nothing else applies a cell is only walked to (kind 1), and selector cells open a selector
    * whose choice replaces that walk.
    */
   private static void actOnCell(int cell) {
      switch (cell) {
      case 0:
      case 1:
      case 2: {
         // An unfitted base maker is only walked to; a ready empty one offers the four base types;
         // otherwise empty hands queue a pickup, which waits in runHeadAction until the station is
         // ready.
         if (slotUnits[cell] < 0) {
            canMove(1, cell, 0);
            return;
         }
         if (isReady(cell)) {
            if (isAt(emptyItem, slotItems[cell])) {
               if (canMove(1, cell, 0)) {
                  openSelector();
                  selectorTarget = cell;
                  selectorAction = 6;
                  System.arraycopy(spawnTypes, 0, selectorChoices, 0, 4);
                  for (int i = 0; i < 4; i++) {
                     selectorSprites[i] = layerSprite;
                     selectorFrames[i] = baseFrames[selectorChoices[i]];
                  }
                  if (tutorialMode) {
                     selectorLocked[1] = true;
                     selectorLocked[2] = true;
                     selectorLocked[3] = true;
                  }
               }
               return;
            }
            if (isAt(emptyItem, heldItem)) {
               canMove(2, cell, 0);
               return;
            }
            canMove(1, cell, 0);
            return;
         }
         if (isAt(emptyItem, heldItem)) {
            canMove(2, cell, 0);
            return;
         }
         canMove(1, cell, 0);
         return;
      }
      case 3:
      case 4:
      case 5: {
         // Fill machines ignore a held boost. A ready empty machine takes a filled held item as it
         // is or offers fills for an unfilled one; otherwise empty hands queue a pickup and a
         // single held layer may be stacked on, through the fill selector when it still needs a
         // fill.
         if (slotUnits[cell] >= 0 && !isAt(boostItem, heldItem)) {
            if (isReady(cell)) {
               if (isAt(emptyItem, slotItems[cell])) {
                  if (!isAt(emptyItem, heldItem)) {
                     if (hasLastSlot(heldItem)) {
                        canMove(3, cell, 0);
                        return;
                     }
                     openFillSelector(cell);
                     return;
                  }
                  canMove(1, cell, 0);
                  return;
               }
               if (isAt(emptyItem, heldItem)) {
                  canMove(2, cell, 0);
                  return;
               }
               if (canAddLayer(slotItems[cell])) {
                  if (!hasLastSlot(heldItem)) {
                     openFillSelector(cell);
                     return;
                  }
                  canMove(4, cell, 0);
                  return;
               }
               break;
            }
            if (isAt(emptyItem, heldItem)) {
               canMove(2, cell, 0);
               return;
            }
            if (canAddLayer(slotItems[cell])) {
               if (!hasLastSlot(heldItem)) {
                  openFillSelector(cell);
                  return;
               }
               canMove(4, cell, 0);
               return;
            }
            canMove(1, cell, 0);
            return;
         }
         canMove(1, cell, 0);
         return;
      }
      case 6:
      case 7: {
         // A ready empty topping station given a filled stack without topping offers the toppings
         // bought, with unbought choices hidden and locked; a topped stack is put down as it is.
         if (slotUnits[cell] >= 0 && !isAt(boostItem, heldItem)) {
            if (isReady(cell) && isAt(emptyItem, slotItems[cell])) {
               if (!isAt(emptyItem, heldItem) && hasLastSlot(heldItem)) {
                  if (hasTopping(heldItem)) {
                     canMove(3, cell, 0);
                     return;
                  }
                  if (canMove(1, cell, 0)) {
                     openSelector();
                     selectorTarget = cell;
                     selectorAction = 8;
                     System.arraycopy(toppingSets[cell], 0, selectorChoices, 0, 4);
                     for (int i = 0; i < 4; i++) {
                        if (i < itemCounts[cell - 6]) {
                           selectorSprites[i] = toppingSprite;
                           selectorFrames[i] = toppingFrames[selectorChoices[i]];
                        } else {
                           selectorSprites[i] = null;
                           selectorLocked[i] = true;
                        }
                     }
                  }
                  return;
               }
               canMove(1, cell, 0);
               return;
            }
            if (isAt(emptyItem, heldItem)) {
               canMove(2, cell, 0);
               return;
            }
            canMove(1, cell, 0);
            return;
         }
         canMove(1, cell, 0);
         return;
      }
      case 8:
         // The jukebox opens its mood selector only when recharged; otherwise the press adds
         // nothing.
         if (jukeboxLevel < 0) {
            canMove(1, cell, 0);
            return;
         }
         if (jukeboxTimer >= jukeboxTimes[jukeboxLevel]) {
            openSelector();
            selectorTarget = 8;
            selectorAction = 15;
            System.arraycopy(toppingSets[8], 0, selectorChoices, 0, 4);
            for (int i = 0; i < 4; i++) {
               selectorSprites[i] = hudSprite;
               selectorFrames[i] = hudSprite.getFrameId(jukeboxFrames[selectorChoices[i]], 0);
            }
         }
         return;
      // The counter selector maps each counter place to a direction through toppingSets[9]. A
      // place is locked when hands and place are both empty or both full and no layer fits, when
      // the place isn't bought, or while holding a boost.
      case 9: {
         canMove(1, cell, 0);
         openSelector();
         selectorTarget = cell;
         selectorAction = 14;
         System.arraycopy(toppingSets[cell], 0, selectorChoices, 0, 4);
         for (int i = 0; i < 4; i++) {
            if (counterLevel >= i) {
               selectorSprites[selectorChoices[i]] = spriteBarC[counterLevel];
               selectorFrames[selectorChoices[i]] = 0;
            } else {
               selectorSprites[selectorChoices[i]] = null;
            }
            selectorLocked[selectorChoices[i]] = isAt(emptyItem, counterItems[i]) == isAt(emptyItem, heldItem)
                  && (!canAddLayer(counterItems[i]) || !hasLastSlot(counterItems[i])) || counterLevel < i
                  || isAt(boostItem, heldItem);
         }
         return;
      }
      case 10: {
         if (boosterLevel < 0) {
            canMove(1, cell, 0);
            return;
         }
         if (boosterCharges > 0) {
            canMove(9, cell, 0);
            return;
         }
         canMove(1, cell, 0);
         return;
      }
      case 11: {
         if (isAt(emptyItem, heldItem)) {
            canMove(1, cell, 0);
            return;
         }
         canMove(5, cell, 0);
         return;
      }
      case 12:
      case 13:
      case 14:
      case 15: {
         // Seat cells act by the unit's state: a held boost is given (12) unless the unit is paid;
         // a waiting unit is asked for its order (10); an ordered one is served (11), or only
         // walked to with empty hands; a paid one is collected (13).
         int seat = cell - 12;
         if (unitIds[seat] < 0) {
            canMove(1, cell, 0);
            return;
         }
         if (isAt(boostItem, heldItem) && unitIds[seat] >= 0 && unitStates[seat] != 4) {
            canMove(12, cell, seat);
            return;
         }
         switch (unitStates[seat]) {
         case 0:
            canMove(10, cell, seat);
            break;
         case 1:
            canMove(1, cell, 0);
            return;
         case 2:
         case 3: {
            int kind = 11;
            if (isAt(emptyItem, heldItem)) {
               kind = 1;
            }
            canMove(kind, cell, seat);
            return;
         }
         case 4:
            canMove(13, cell, seat);
            return;
         default:
            break;
         }
         return;
      }
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         canMove(1, cell, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Whether an item can still be upgraded: stations, counter and runner up to level 3, jukebox
    * and booster up to 2; negative cells and other items can't.
    */
   private static boolean canUpgrade(byte item) {
      if (item < 0) {
         return false;
      }
      switch (item) {
      case 0:
      case 1:
      case 2:
         if (slotUnits[item] + 1 < 4) {
            return true;
         }
         return false;
      case 3:
      case 4:
      case 5:
         if (slotUnits[item] + 1 < 4) {
            return true;
         }
         return false;
      case 6:
      case 7:
         if (slotUnits[item] + 1 < 4) {
            return true;
         }
         return false;
      case 8:
         if (jukeboxLevel + 1 < 3) {
            return true;
         }
         return false;
      case 9:
         if (counterLevel + 1 < 4) {
            return true;
         }
         return false;
      case 10:
         if (boosterLevel + 1 < 3) {
            return true;
         }
         return false;
      case 17:
         if (runnerLevel + 1 < 4) {
            return true;
         }
         return false;
      default:
         return false;
      }
   }

   /**
    * Marks every cell that can be upgraded; the mark under the cursor animates, and the runner's
    * mark sits 35 pixels lower.
    */
   private static void drawUpgradeMarks(Graphics graphics) {
      for (int row = 0; row < 5; row++) {
         for (int col = 0; col < 5; col++) {
            byte item;
            if (canUpgrade(item = selectionAlt[row][col])) {
               int frame = 0;
               if (selX == col && selY == row) {
                  int frames = GameEngine.cursorSprite.frameCount((short) 1);
                  frame = shopTime * frames / 500 % frames;
               }
               int x = gridPos[row][col][0] + 18;
               int y = gridPos[row][col][1];
               if (item == 17) {
                  y += 35;
               }
               GameEngine.cursorSprite.drawFrame(graphics, (short) 1, frame, x, y);
            }
         }
      }
   }

   /**
    * Draws the blinking preview of the next level of the item under the cursor, the shop runner
    * and, while buying, a sparkle grid over the preview.
    */
   private static void drawShopPreview(Graphics graphics) {
      boolean nextRunner = false;
      byte item = selectionAlt[selY][selX];
      previewSprite = null;
      previewWidth = 0;
      previewHeight = 0;
      int offsetX = 0;
      int offsetY = 0;
      if (canUpgrade(item)) {
         boolean drawn = false;
         // While buying, the preview is hidden for the first second of the effect and shown after.
         if (messageMode == 3) {
            if (purchaseTimer > 1000) {
               cursorVisible = true;
            } else {
               cursorVisible = false;
            }
         }
         switch (item) {
         case 0:
         case 1:
         case 2:
            previewX = slotPosB[item][0];
            previewY = slotPosB[item][1];
            previewSprite = spriteBarE[slotUnits[item] + 1];
            previewFrame = -1;
            offsetY = -spriteBarE[slotUnits[item] + 1].getOffsetY((short) -1);
            break;
         case 3:
         case 4:
         case 5:
            previewX = slotPosB[item][0];
            previewY = slotPosB[item][1];
            previewFrame = 0;
            previewSprite = spriteBarD[slotUnits[item] + 1];
            break;
         case 6:
         case 7: {
            byte count = itemCounts[item - 6];
            previewX = slotPosB[item][0];
            previewY = slotPosB[item][1];
            previewFrame = 1;
            if (item == 6) {
               previewFrame = 0;
            }
            if (count == 4 || slotUnits[item] == -1) {
               previewSprite = spriteBarB[slotUnits[item] + 1];
            }
            if (count != 4) {
               // preview the new topping on a sample order
               previewSprite = spriteBarB[0];
               // The sample stack is written into the station's own slot item, which initLevel
               // empties before play.
               copySix(emptyItem, slotItems[item]);
               makeBaseItem(slotItems[item], count);
               slotItems[item][1] = count;
               slotItems[item][4] = toppingSets[item][count];
               if (cursorVisible) {
                  previewSprite.draw(graphics, previewFrame, previewX, previewY, true);
                  drawScreenUnit(graphics, slotItems[item], hudPos[item][0], hudPos[item][1]);
               }
               drawn = true;
            }
            break;
         }
         case 8:
            previewX = slotPosB[8][0];
            previewY = slotPosB[8][1];
            previewSprite = spriteNextA;
            previewFrame = 0;
            break;
         case 9: {
            drawn = true;
            int level = counterLevel + 1;
            if (cursorVisible) {
               drawCounter(graphics, level);
            }
            // The next counter place is previewed, and the sparkle area is sized to hudSprite
            // frame -5 and centred on the counter anchor.
            previewX = slotPosB[9][0] + counterOffsets[level][0] - spriteBarC[level].getOffsetX((short) -1);
            previewY = slotPosB[9][1] + counterOffsets[level][1] - spriteBarC[level].getOffsetY((short) -1);
            previewSprite = spriteBarC[level];
            previewFrame = 0;
            previewWidth = hudSprite.getWidth((short) -5);
            previewHeight = hudSprite.getHeight((short) -5);
            offsetX = slotPosB[9][0] - previewWidth / 2 - previewX;
            offsetY = slotPosB[9][1] - previewHeight / 2 - previewY;
            break;
         }
         case 10:
            drawn = true;
            previewX = slotPosB[10][0];
            previewY = slotPosB[10][1];
            previewSprite = spriteNextB;
            previewFrame = 0;
            if (cursorVisible) {
               spriteNextB.draw(graphics, (short) 0, slotPosB[10][0], slotPosB[10][1], true);
               drawBoosterCharges(graphics, (byte) (boosterLevel + 1), slotPosB[10][0], slotPosB[10][1],
                     maxBoosterCharges[boosterLevel + 1], -1);
            }
            break;
         case 17:
            drawn = true;
            if (cursorVisible) {
               nextRunner = true;
            }
            previewSprite = runnerUpgradeSprites[runnerLevel];
            previewFrame = -1;
            // The runner upgrade preview sits at the shop runner's spot, 109 and 140 from the
            // origin, sized like a slider frame.
            previewX = 109 + originX - sliderWidth / 2;
            previewY = 140 + originY - (sliderHeight << 1) / 3;
            previewHeight = sliderHeight;
            previewWidth = sliderWidth;
            break;
         default:
            break;
         }
         if (previewSprite != null && cursorVisible && !drawn) {
            previewSprite.draw(graphics, previewFrame, previewX, previewY, true);
            if (item < 8) {
               drawIcon(graphics, slotUnits[item] + 1, item, slotPosB[item][0], slotPosB[item][1]);
            }
         }
      }
      int runnerX = 109 + originX;
      int runnerY = 140 + originY;
      Sprite runner = runnerSprite;
      if (nextRunner) {
         runner = nextRunnerSprite;
      }
      int frame = 0;
      // The shop runner plays its idle frames the same way drawRunner does.
      int idleLength = 200 * runnerSprite.frameCount((short) 0);
      if (0 <= idleTimer && idleTimer < idleLength) {
         frame = (idleLength - idleTimer) / 200 % runnerSprite.frameCount((short) 0);
      }
      runner.drawFrame(graphics, (short) 0, frame, runnerX, runnerY);
      // purchase effect: a grid of sparkles over the new item
      if (messageMode == 3) {
         if (previewWidth == 0) {
            previewWidth = previewSprite.getWidth(previewFrame);
         }
         if (previewHeight == 0) {
            previewHeight = previewSprite.getHeight(previewFrame);
         }
         int x = previewX + offsetX;
         int y = previewY + offsetY;
         int width = previewWidth;
         int height = previewHeight;
         // The grid has two more steps than the preview spans in slider frames each way: a
         // 40-pixel width with 16-pixel frames gives 4 columns and 5 points.
         int cols = width / sliderWidth + 2;
         int rows = height / sliderHeight + 2;
         graphics.setColor(16711680);
         for (int col = 0; col <= cols; col++) {
            for (int row = 0; row <= rows; row++) {
               // Each sparkle plays the progress effect over the 1900 ms of the purchase.
               drawScreenUnit(graphics, null, x + col * width / cols, y + row * height / rows, purchaseTimer, 1900);
            }
         }
      }
   }

   /**
    * Returns the price (field 0), title text id (1) or description text id (2) for the next level
    * of an item. Ids are textBase plus twice the next level, the description one more: counter
    * level 1 costs counterPrices[2], 750, with title 98 and description 99.
    */
   private static short itemStat(byte item, byte field) {
      short[] prices = null;
      short textBase = -1;
      short index = -1;
      switch (item) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         prices = stationPrices;
         textBase = 102;
         index = (short) (columnOffset(item) + slotUnits[item]);
         break;
      case 6:
      case 7: {
         prices = toppingPricesB;
         if (item == 6) {
            prices = toppingPricesA;
         }
         // Topping indexes combine station level and topping count: slot 7 at level 0 with 2
         // toppings gives next index 2, price 450, and title 118 + 4 = 122.
         textBase = (short) (102 + (columnOffset(item) << 1));
         if (item == 6 && itemCounts[item - 6] != 4) {
            textBase += 14;
         }
         int level = 0;
         if (slotUnits[item] >= 0) {
            level = slotUnits[item];
         }
         index = (short) (level + itemCounts[item - 6] - 1);
         break;
      }
      case 8:
         prices = jukeboxPrices;
         textBase = 140;
         index = jukeboxLevel;
         break;
      case 9:
         prices = counterPrices;
         textBase = 94;
         index = counterLevel;
         break;
      case 10:
         prices = boosterPrices;
         textBase = 148;
         index = boosterLevel;
         break;
      case 17:
         prices = runnerPrices;
         textBase = 156;
         // The runner index is its level minus one, so the first upgrade, from level 0, reads
         // entry 0.
         index = (short) (runnerLevel - 1);
         break;
      default:
         break;
      }
      short next = (short) (index + 1);
      if (field == 0) {
         return prices[next];
      }
      short textId = (short) (textBase + (next << 1));
      if (field == 2) {
         textId++;
      }
      return textId;
   }

   /**
    * Draws the purchase dialog: title and price, wrapped description, the yes and no lines with a
    * highlight on the current choice, and the preview with its badges and, for toppings, the
    * sample stack.
    */
   private static void drawPurchaseDialog(Graphics graphics) {
      byte item = selectionAlt[selY][selX];
      String price = new StringBuffer().append("").append(itemStat(item, (byte) 0)).toString();
      String title = GameEngine.getText(itemStat(item, (byte) 1));
      String description = GameEngine.getText(itemStat(item, (byte) 2));
      hudLayerB.draw(graphics);
      hudLayerB.getElementRect(31, tempRect);
      smallFont.drawTextInBox(graphics,
            new StringBuffer().append(title).append("\n").append(GameEngine.getText(256)).append(price).toString(),
            tempRect);
      hudLayerB.getElementRect(19, tempRect);
      smallFont.drawWrapped(graphics, description, tempRect[0], tempRect[1], tempRect[2], (short) 1, 10000, 0, 32767, false);
      smallFont.getWrappedHeight(description, tempRect[2]);
      hudLayerB.getElementRect(15, tempRect);
      smallFont.drawTextAligned(graphics, GameEngine.getText(172), tempRect[0], tempRect[1], tempRect[2], (short) 3);
      smallFont.drawTextAligned(graphics, GameEngine.getText(52), tempRect[0], tempRect[1] + smallFont.getLineHeight(),
            tempRect[2], (short) 3);
      int choiceY = tempRect[1] + smallFont.getLineHeight() / 2;
      String choice = GameEngine.getText(172);
      if (!confirmChoice) {
         choiceY += smallFont.getLineHeight();
         choice = GameEngine.getText(52);
      }
      UiLayer highlight = GameEngine.getPanel(27);
      int choiceWidth = smallFont.getTextWidth(choice);
      highlight.drawInBounds(graphics, tempRect[0] + (tempRect[2] - choiceWidth) / 2 - 2, choiceY - 3, choiceWidth + 4,
            highlight.height);
      hudLayerB.getElementRect(30, tempRect);
      int x = 0;
      int y = 0;
      if (previewSprite != null) {
         x = tempRect[0] + (tempRect[2] - previewSprite.getWidth(previewFrame)) / 2;
         y = tempRect[1] + (tempRect[3] - previewSprite.getHeight(previewFrame)) / 2;
         previewSprite.draw(graphics, previewFrame, x, y, false);
      }
      if (item == 10) {
         drawBoosterCharges(graphics, (byte) (boosterLevel + 1), x, y, maxBoosterCharges[boosterLevel + 1], -1);
      }
      if (item < 8) {
         drawIcon(graphics, slotUnits[item] + 1, item, x, y);
      }
      if ((item == 6 || item == 7) && itemCounts[item - 6] != 4) {
         drawScreenUnit(graphics, slotItems[item], x + hudPos[item][0] - slotPosB[item][0],
               y + hudPos[item][1] - slotPosB[item][1]);
      }
   }

   /**
    * Draws text in the centred message panel, sizing its text area to the wrapped text and at
    * least two lines.
    */
   public static void drawMessage(Graphics graphics, String text) {
      UiLayer box;
      (box = GameEngine.getPanel(messagePanel)).setElementVisible(messageToppingsElement, false);
      box.getElementRect(messageTextElement, tempRect);
      int textHeight = smallFont.getWrappedHeight(text, tempRect[2]);
      int minHeight = smallFont.getLineHeight() << 1;
      if (textHeight < minHeight) {
         textHeight = minHeight;
      }
      box.resizeElement(messageTextElement, tempRect[2], textHeight);
      box.setBounds((screenWidth - box.width) / 2, (screenHeight - box.contentHeight) / 2, box.width, box.contentHeight);
      box.getElementRect(messageTextElement, tempRect);
      box.draw(graphics);
      smallFont.drawTextInBox(graphics, text, tempRect);
   }

   /**
    * Shows the title and price of an upgradable cell beside it, with a topping row for topping
    * stations where the next topping blinks; other cells only update the soft keys outside engine
    * state -3. The runner's tooltip uses the counter's position.
    */
   private static void drawShopTooltip(Graphics graphics) {
      byte item;
      if (!canUpgrade(item = selectionAlt[selY][selX])) {
         if (GameEngine.state != -3) {
            GameEngine.instance.setSoftKeys(-1, 17);
         }
         return;
      }
      GameEngine.instance.setSoftKeys(172, 17);
      String price = new StringBuffer().append("").append(itemStat(item, (byte) 0)).toString();
      String title = GameEngine.getText(itemStat(item, (byte) 1));
      byte anchor = item;
      if (item == 17) {
         anchor = 9;
      }
      UiLayer tooltip = GameEngine.getPanel(37);
      boolean toppings = item == 6 || item == 7;
      tooltip.setElementVisible(15, toppings);
      short height = tooltip.height;
      tooltip.setBounds(slotPosC[anchor][0], slotPosC[anchor][1], tooltip.width, height);
      tooltip.draw(graphics);
      String text = new StringBuffer().append(title).append("\n").append(GameEngine.getText(256)).append(price).toString();
      if (toppings) {
         byte count = itemCounts[item - 6];
         for (int i = 0; i <= count && i < 4; i++) {
            tooltip.getElementRect(toppingSlotIds[i], tempRect);
            if (i != count || cursorVisible) {
               toppingSprite.drawInRect(graphics, toppingFrames[toppingSets[item][i]], tempRect);
            }
         }
         tooltip.getElementRect(26, tempRect);
      } else {
         tooltip.getElementRect(14, tempRect);
      }
      smallFont.drawTextInBox(graphics, text, tempRect);
   }

   /**
    * Adds a score text that floats up from (x, y) for 1500 ms, in a ring of 20.
    */
   private static void addFloatText(int value, int x, int y) {
      feedX[feedTail] = x;
      feedY[feedTail] = y;
      feedTimer[feedTail] = 1500;
      feedText[feedTail] = new StringBuffer().append(GameEngine.getText(256)).append(value).toString();
      feedTail = (feedTail + 1) % 20;
   }

   /**
    * Writes progress into saveBytes in the fixed order readSnapshot reads back; a write error
    * leaves no snapshot. persist also stores it through the engine.
    */
   private static void saveSnapshot(boolean persist) {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(stream)).writeInt(money);
         output.writeInt(campaignScore);
         output.writeByte(counterLevel);
         output.writeByte(boosterLevel);
         output.writeByte(jukeboxLevel);
         output.writeByte(runnerLevel);
         output.writeByte(levelIndex);
         output.writeByte(currentLevel);
         output.writeByte(stage);
         output.writeBoolean(introPending);
         for (int i = 0; i < 2; i++) {
            output.writeByte(itemCounts[i]);
         }
         for (int i = 0; i < 8; i++) {
            output.writeByte(slotUnits[i]);
         }
         for (int i = 0; i < 12; i++) {
            output.writeBoolean(levelDone[i]);
         }
         saveBytes = stream.toByteArray();
      } catch (Exception e) {
         saveBytes = null;
      }
      if (persist) {
         GameEngine.instance.saveData();
      }
   }

   /**
    * Writes the settings header, then a flag and, when there is one, the snapshot bytes; readState
    * reads the same layout.
    */
   public static void writeState(DataOutputStream stream) throws IOException {
      stream.writeBoolean(tutorialMode);
      stream.writeBoolean(firstShopVisit);
      stream.writeByte(mode);
      for (int i = 0; i < 6; i++) {
         stream.writeBoolean(levelUnlocked[i]);
      }
      if (saveBytes != null) {
         stream.writeBoolean(true);
         stream.write(saveBytes, 0, saveBytes.length);
         return;
      }
      stream.writeBoolean(false);
   }

   /**
    * Restores progress from saveBytes for the non-campaign mode; returns false if reading throws.
    */
   private static boolean loadSnapshot() {
      try {
         DataInputStream stream;
         readSnapshot(stream = new DataInputStream(new ByteArrayInputStream(saveBytes)));
         stream.close();
         campaignMode = false;
         noSave = false;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads what writeState wrote. A header without a snapshot succeeds as it is; a snapshot that
    * reads is written again into saveBytes. A read error resets the mode and progress and turns
    * saving off.
    */
   public static boolean readState(DataInputStream stream) {
      try {
         tutorialMode = stream.readBoolean();
         firstShopVisit = stream.readBoolean();
         setMode(stream.readByte());
         for (int i = 0; i < 6; i++) {
            levelUnlocked[i] = stream.readBoolean();
         }
         if (!stream.readBoolean()) {
            return true;
         }
         if (readSnapshot(stream)) {
            saveSnapshot(false);
            return true;
         }
         return false;
      } catch (Exception e) {
         setMode(0);
         resetState();
         saveBytes = null;
         noSave = true;
         return false;
      }
   }

   /**
    * Reads the fields in saveSnapshot's order and returns false on a read error, leaving the
    * fields read so far changed.
    */
   private static boolean readSnapshot(DataInputStream stream) {
      try {
         money = stream.readInt();
         campaignScore = stream.readInt();
         counterLevel = stream.readByte();
         boosterLevel = stream.readByte();
         jukeboxLevel = stream.readByte();
         runnerLevel = stream.readByte();
         levelIndex = stream.readByte();
         currentLevel = stream.readByte();
         stage = stream.readByte();
         introPending = stream.readBoolean();
         for (int i = 0; i < 2; i++) {
            itemCounts[i] = stream.readByte();
         }
         for (int i = 0; i < 8; i++) {
            slotUnits[i] = stream.readByte();
         }
         for (int i = 0; i < 12; i++) {
            levelDone[i] = stream.readBoolean();
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * With a live non-campaign session it only reloads the play sprites; otherwise it loads the
    * snapshot and opens the map.
    */
   public static void continueGame() {
      showHint = true;
      if (!noSave && !campaignMode) {
         loadHud();
         loadItemImages();
         return;
      }
      // A failed load leaves the state unchanged and shows the error screen.
      if (!loadSnapshot()) {
         GameEngine.showError("Error loading save");
         return;
      }
      campaignMode = false;
      loadHud();
      changeState((byte) 7);
   }
}

/*
 * Runs a complete four-event MIDP sports game from one full-screen canvas whose state is all
 * static. The constructor creates a thread that runs `run`. Each pass of `run` updates the frame
 * clock, drains the queued key events into menu or game handlers, ticks the menu or the current
 * event, and then asks `paint` to draw the spinner, the menus or the game frame and waits for it.
 * Images are rebuilt from packed class-path resources into PNG bytes. Labels, sounds and the
 * bitmap font load in numbered groups. Options, score tables, player names and a continue save are
 * kept in record stores. A session walks `stageOrder` through the event types, with `screenMode`
 * and `subState` choosing what each frame updates and draws.
 */
import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose screen state lives entirely in static fields. Every draw method paints through the
 * static graphics field, so that field must be set before any of them runs, and all coordinates
 * assume a 176 x 208 screen.
 * <p>
 * Static game state shared across screens. stageOrder holds the sequence of stage types (1 to
 * 4), and stageIndex is the position in it.
 */
public class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Row 0 gives every sound index its type. `loadSoundGroup` and `playSound` treat 1, 3 and 4 as
	 * `Player` media and 2 as a `Sound` clip. Type 0 matches no case, so nothing is created for it
	 * and `playSound` does nothing with it.
	 */
	public static byte[][] soundTypes = { { 2, 2, 2, 2, 2, 1, 0, 0, 0, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 } };

	/**
	 * A mixed lookup table. Rows 0 to 15 are key sets tested with `containsKey` or `anyKeyPressed`
	 * against codes already shifted by +50. Row 16 holds where each label group starts in
	 * `labels`, with the next entry as its end. Rows 17 and 18 are each image group's image count
	 * and first image index. Rows 19 and 20 are each sound group's sound count and first sound
	 * index. Row 21 maps a sound index to its slot in `players` or `sounds`.
	 */
	public static short[][] keyBindings = { { 49, 100 }, { 48, 106 }, { 44, 40, 45, 103 }, { 43, 44 },
			{ 103, 44, 40, 43, 45 }, { 46, 104 }, { 47, 102 }, { 104, 46 }, { 102, 47 }, { 100, 49 }, { 106, 48 },
			{ 44, 103, 45 }, { 44, 103, 45 }, { 103, 102, 104, 45 }, { 44, 45 }, { 43, 42 },
			{ 0, 21, 58, 70, 71, 73, 74 }, { 19, 22, 9, 15, 2, 6, 19, 12 }, { 0, 19, 41, 50, 65, 67, 73, 92 },
			{ 3, 2, 1, 6, 8, 2, 1 }, { 0, 3, 5, 6, 12, 20, 22 },
			{ 0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 6, 0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 } };

	/**
	 * Row 0 is the byte offset of each label group in resource l. Row 1 is the packed size of each
	 * image, read back to back from its group file. Row 2 is each sound's offset in resource s,
	 * but only the group's first offset is seeked to. Row 3 is each sound's length in bytes.
	 */
	public static int[][] resourceTable = { { 0, 1339, 2349, 2486, 2501, 2528 },
			{ 132, 91, 50, 1190, 916, 127, 550, 246, 686, 646, 646, 366, 558, 198, 160, 348, 348, 346, 285, 595, 786,
					786, 732, 131, 367, 367, 367, 462, 462, 462, 870, 870, 870, 870, 870, 870, 1302, 41, 41, 105, 214,
					2850, 1662, 1570, 1662, 1524, 1893, 2976, 3447, 3343, 55, 55, 3438, 3438, 3606, 31, 614, 5830, 816,
					253, 253, 253, 253, 201, 201, 3438, 246, 7629, 3361, 1150, 3702, 2268, 1678, 1094, 786, 87, 175,
					295, 447, 406, 202, 94, 2190, 175, 1792, 1369, 1275, 1604, 1275, 1557, 1698, 1604, 7750, 7750, 240,
					261, 967, 1375, 2400, 1656, 2400, 1656, 1077, 1280 },
			{ 0, 18, 60, 84, 106, 130, 2082, 2082, 2082, 2082, 2082, 25400, 25400, 36941, 36959, 36974, 36992, 37010,
					37034, 37061, 37082, 37110, 37130 },
			{ 18, 42, 24, 22, 24, 1952, 0, 0, 0, 0, 23318, 0, 11541, 18, 15, 18, 18, 24, 27, 21, 28, 20, 18 } };

	/**
	 * The single open resource stream. `openResource` replaces it and `closeInputStream` closes it
	 * and sets it to null, so every read helper must run between those two calls.
	 */
	public static DataInputStream resourceStream;

	/**
	 * The bitmap font description read by `loadLayout`: byte 0 is the glyph count, byte 1 the
	 * glyph height, then one character code per glyph, then one width per glyph starting at `2 +
	 * glyphCount`.
	 */
	public static byte[] fontLayout;

	/**
	 * Replaced by byte 0 of `fontLayout`. The initial 255 only sizes `glyphOffsets` with room for
	 * 256 entries.
	 */
	public static int glyphCount = 255;

	/**
	 * Height in pixels of every bitmap glyph. It is replaced by byte 1 of `fontLayout` and is what
	 * `getFontHeight` returns for font id 256, which most layout arithmetic is based on.
	 */
	public static int glyphHeight = 9;

	/**
	 * The x position of each glyph inside image 41, as the running sum of the widths before it.
	 * `drawAlignedText` passes it as the source offset to `drawSprite`.
	 */
	public static int[] glyphOffsets = new int[glyphCount + 1];

	/**
	 * Font ids 0, 1, 2 and 16 map to these four system fonts in `getFontById`. The arguments are
	 * the standard `Font` face, style and size constants: proportional bold in small, medium and
	 * large, then system plain small.
	 */
	public static Font smallFont = Font.getFont(64, 1, 8);

	public static Font fontMedium = Font.getFont(64, 1, 0);

	public static Font fontLarge = Font.getFont(64, 1, 16);

	public static Font fontPlain = Font.getFont(0, 0, 8);

	/**
	 * These three fields record the font id, frame number and `Graphics` of the last `setFont`, so
	 * `applyFont` can skip repeated calls within one frame. -1 forces the first call to set the
	 * font.
	 */
	public static int currentFontId = -1;

	public static int cachedFontState = -1;

	public static Graphics currentGraphics;

	/**
	 * Built lazily by `updateCrc` the first time a PNG chunk is written, and kept afterwards.
	 */
	public static int[] crcTable;

	/**
	 * The running CRC of the chunk being written. `writePngChunk` resets it to all ones before
	 * each chunk.
	 */
	public static int pngCrc;

	/**
	 * The write position in `imageBuffer` while `buildPngImage` assembles a PNG. It starts at 0
	 * for every image.
	 */
	public static int pngCursor;

	/**
	 * The size of the last PNG built, passed with offset 0 to `createImageFromBytes`.
	 */
	public static int pngLength;

	/**
	 * These five PNG chunk type names are copied before each chunk's data and are also fed into
	 * that chunk's CRC.
	 */
	public static final byte[] ihdrTag = "IHDR".getBytes();

	public static final byte[] plteTag = "PLTE".getBytes();

	public static final byte[] trnsTag = "tRNS".getBytes();

	public static final byte[] iendTag = "IEND".getBytes();

	public static final byte[] idatTag = "IDAT".getBytes();

	/**
	 * The palette table from resource p. Entry 0 of each palette is never read from the resource.
	 * The other entries are 16-bit colours with 5 red, 6 green and 5 blue bits, which
	 * `buildPngImage` widens to 8 bits per channel.
	 */
	public static short[][] palettes;

	/**
	 * Guards `loadPaletteTable` so that the palette resource is parsed only once, after a complete
	 * successful read.
	 */
	public static boolean palettesLoaded;

	/**
	 * Holds one chunk's data until `writePngChunk` copies it out. Its 4096 bytes fit the largest
	 * stored block written: 4087 data bytes plus a 5-byte block header.
	 */
	public static byte[] chunkBuffer = new byte[4096];

	/**
	 * Shared decode buffer. `loadImage` reads the packed image into its tail and `buildPngImage`
	 * writes the PNG from index 0 while still reading further on. The write cursor must stay
	 * behind the read offset, or unread packed bytes are overwritten.
	 */
	public static byte[] imageBuffer = new byte[9078];

	/**
	 * Decoded images by global index. `loadImageGroup` checks only a group's first slot, so a null
	 * there marks the whole group as not loaded.
	 */
	public static Image images[] = new Image[104];

	/**
	 * The stored clip rectangle, initially the whole screen. `setClipRect` changes it, `applyClip`
	 * restores it after `intersectClipRect` has narrowed the clip for one sprite.
	 */
	public static int clipX;

	public static int clipY;

	public static int clipWidth = 176;

	public static int clipHeight = 208;

	/**
	 * One flag per sound group, set by `loadSoundGroup` before the group's data is read.
	 */
	public static boolean soundGroupLoaded[];

	/**
	 * The control of the last player whose volume was set. It is fetched again on every
	 * `setPlayerVolume` call.
	 */
	public static VolumeControl volumeControl;

	/**
	 * Media players by slot from `keyBindings[21]`, created only for sounds of type 1, 3 or 4.
	 */
	public static Player players[];

	// ignores all player events
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object data) {
		}
	};

	/**
	 * The sound index, not the slot, of the last `Player` sound started, or -1. `stopSound` only
	 * stops a `Player` sound whose index matches this.
	 */
	public static int currentMusic;

	/**
	 * `Sound` clips by slot, created for type 2 sounds.
	 */
	public static Sound sounds[];

	/**
	 * The sound index of the last clip started, or -1.
	 */
	public static int currentSound;

	/**
	 * Set once by `initSoundSystem`. The sound arrays do not exist until then, which is why
	 * `loadSoundGroup` checks this first.
	 */
	public static boolean soundInitialized;

	/**
	 * Label strings filled by `loadTextGroup`. Group g covers `keyBindings[16][g]` up to
	 * `keyBindings[16][g + 1]`, and a null first entry means the group is not loaded.
	 */
	public static String labels[] = new String[74];

	/**
	 * A queue of shifted key codes written by `keyPressed` and `keyReleased` between frames.
	 * `processKeyQueue` drains it in arrival order and sets `keyQueueCount` back to 0.
	 */
	public static int queuedKeys[] = new int[20];

	/**
	 * Held state per shifted key code 0 to 109 (raw code + 50). It changes only when
	 * `processKeyQueue` applies the queue, never directly in the key callbacks.
	 */
	public static boolean keyDown[] = new boolean[110];

	/**
	 * True for a queued press and false for a queued release, matching `queuedKeys` index for
	 * index.
	 */
	public static boolean queuedKeyDown[] = new boolean[20];

	/**
	 * The number of queued events. It reaches at most 20, because a queue of 19 is cleared before
	 * the next event is added.
	 */
	public static int keyQueueCount;

	/**
	 * Set by every key callback. After a repaint, `run` keeps yielding while new events keep
	 * setting it again.
	 */
	public static boolean keyEventPending;

	/**
	 * The `Graphics` of the paint in progress, used by every draw method that takes no `Graphics`
	 * parameter.
	 */
	public static Graphics graphics;

	/**
	 * Set only by `requestRepaint`. `paint` clears it, so each request draws exactly once.
	 */
	public static boolean paintRequested;

	/**
	 * True once the last requested paint has finished. `run` and `waitForPaint` poll it with
	 * `Thread.yield`.
	 */
	public static boolean drawn;

	/**
	 * Counts calls to `updateFrameTiming`. Its change each frame also invalidates the `applyFont`
	 * cache.
	 */
	public static int frameNumber;

	/**
	 * Filtered milliseconds since `clockBase`, advanced every frame by `updateFrameTiming`. Menu
	 * blinking, the spinner and the intro animation run on it.
	 */
	public static int smoothedTime;

	/**
	 * The game clock. It advances by `frameDelta` only while `inGame` is set and `exitRequested`
	 * is clear, so time spent in menus is not added to race times.
	 */
	public static int currentTime;

	/**
	 * Milliseconds between the last two `smoothedTime` values. The events multiply their motion by
	 * it, so speed does not depend on frame rate.
	 */
	public static int frameDelta;

	/**
	 * Flipped every 300 ms of `smoothedTime`. Blinking highlights, names and table rows draw only
	 * while it is set.
	 */
	public static boolean blinkOn;

	public static int lastBlinkTime;

	public static boolean exitRequested;

	/**
	 * Unfiltered milliseconds since `clockBase` for the current frame.
	 */
	public static int rawTime;

	public static int previousTime;

	public static int sampleCount;

	public static int avgFrameTime;

	/**
	 * The system time that `rawTime` is measured from. It is shifted when the clock jumps by more
	 * than a second.
	 */
	public static int clockBase;

	/**
	 * The last four `rawTime` values, oldest first, used to average the frame time.
	 */
	public static int timeSamples[] = new int[4];

	/**
	 * True while a session exists, even while the menu is showing. `updateMenu` uses it to choose
	 * between main menu 0 and pause menu 2.
	 */
	public static boolean gameStarted;

	/**
	 * Routes queued keys to the game handlers and frames to `tickFrame` and `renderFrame` instead
	 * of the menu code.
	 */
	public static boolean inGame;

	/**
	 * While set, `paint` draws only the loading spinner.
	 */
	public static boolean showingSpinner;

	/**
	 * Asks `run` to paint at the end of the current pass and wait until that paint has finished.
	 */
	public static boolean repaintNeeded;

	/**
	 * Asks the draw code to repaint backgrounds that are otherwise left in place. `tickFrame`
	 * turns it into `repaintNeeded`, and `renderFrame` clears it.
	 */
	public static boolean fullRepaint;

	/**
	 * The owning MIDlet, used only by `exitApp` to quit.
	 */
	public static MainMidlet mainMidlet;

	/**
	 * `run` loops while this is non-null. `stopGame` sets it to null, and `run` checks it after
	 * each step so the loop ends promptly.
	 */
	public static Thread gameThread;

	/**
	 * The one canvas, set in the constructor. Static code uses it for repaint requests and
	 * resource lookups.
	 */
	public static GameScreen instance;

	/**
	 * Set by `initGame` after the first label group loads. Until then `showLoadProgress` does
	 * nothing.
	 */
	public static boolean initialized;

	/**
	 * Two option bytes kept in record store ropt. Index 0 switches sound on or off, and index 1 is
	 * the volume from 0 to 64 in steps of 8.
	 */
	public static byte soundSettings[];

	/**
	 * The loaded score table: five columns of ten ints at offsets 0 (score), 10 (shown rank), 20
	 * (points), 30 (seconds since the epoch) and 40 (entry id), with row r of each column at
	 * offset + r.
	 */
	public static int[] scoreValues;

	/**
	 * Names at 0 to 9 and tags at 10 to 19 of the loaded table, in the same row order as
	 * `scoreValues`.
	 */
	public static String[] scoreTexts;

	/**
	 * The table number held in `scoreValues`. -1 forces the next `drawScoreTable` to reload.
	 */
	public static int loadedTable;

	/**
	 * Set by `layoutText` and read by `drawTextLines` and the page-scroll code.
	 */
	public static int linesPerPage;

	public static int lineCount;

	public static int pageCount;

	public static int lastTopLine;

	/**
	 * Per laid-out line: a `Graphics` anchor, or the two-column marker set by `layoutText`.
	 */
	public static int lineAnchors[] = new int[100];

	public static String lineTexts[] = new String[100];

	public static String lineRightTexts[] = new String[100];

	/**
	 * The text width `layoutText` wrapped to. `drawTextLines` uses it to place centred,
	 * right-aligned and right-column text.
	 */
	public static int lineWidth;

	/**
	 * Set when a menu action hands control to the game. `updateScrollState` then returns false so
	 * that `run` switches to the game.
	 */
	public static boolean menuConfirmed;

	/**
	 * True from `initMenu` until a key in `keyBindings[4]` dismisses the intro.
	 */
	public static boolean showingIntro;

	/**
	 * True while a confirmation message replaces the menu. Keys then reach only accept item 12 and
	 * cancel item 13.
	 */
	public static boolean inMessage;

	public static boolean introStarted;

	public static boolean gameMenusBuilt;

	/**
	 * The item waiting for confirmation. Accepting runs it with action 1.
	 */
	public static int promptedItem;

	public static String messageText;

	/**
	 * Three ints per menu item. The first holds the kind in its low 16 bits and a parameter in its
	 * high 16 bits. The second is the state: 0 selectable, 1 drawn in another colour and skipped
	 * by the cursor, 2 left out of the list. The third is the label index.
	 */
	public static int itemAttrs[] = new int[84];

	/**
	 * Menu definitions by id. Each is laid out as type, title label, then content. Type 0 lists
	 * item ids padded with -1, type 1 holds one packed content value, and type 2 is a screen drawn
	 * by its own code.
	 */
	public static int menus[][] = new int[25][];

	/**
	 * Menu ids from the root up to `menuDepth`, so menus nest at most five deep. `savedCursors`
	 * keeps each lower level's cursor for `popMenu`.
	 */
	public static int menuStack[] = new int[5];

	public static int savedCursors[] = new int[5];

	/**
	 * Ids of the current list menu's entries that are not hidden, in menu order. `loadCurrentMenu`
	 * fills it.
	 */
	public static int shownItems[] = new int[8];

	public static int menuDepth;

	public static int cursor;

	public static int shownItemCount;

	/**
	 * The type of the menu on top of the stack, copied from its definition.
	 */
	public static int menuType;

	public static int menuTitle;

	public static int firstShownRow;

	public static String pageText;

	/**
	 * A submenu that `updateMenu` opens on top of the main menu, once.
	 */
	public static int pendingMenu;

	/**
	 * A menu that `updateMenu` opens instead of pause menu 2, once.
	 */
	public static int resumeMenu;

	/**
	 * The first line shown on a text page. Key handlers keep it within 0 to `lastTopLine`.
	 */
	public static int topLine;

	/**
	 * The number of list rows that fit on screen, computed in `updateMenu`.
	 */
	public static int visibleRows;

	/**
	 * The y of the highlighted list row, passed to `drawHighlight`, or -1 when there is none.
	 */
	public static int cursorRowY;

	/**
	 * Created on first use by `randomNonNegative`.
	 */
	public static Random random;

	/**
	 * Sine and cosine per whole degree 0 to 359 in 16.16 fixed point, built once by
	 * `initTrigTables`. Index with degrees, often `(angle >> 8) % 360`.
	 */
	public static int sinTable[];

	public static int cosTable[];

	/**
	 * Sprite x and y offsets from `riderX` for each of the three frames that `drawCycling`
	 * selects.
	 */
	public static final byte carOffsets[][] = { { 4, -25 }, { 4, -25 }, { 5, -24 } };

	/**
	 * Maps `climbState` 0 to 3 to a row of `carOffsets` and a sprite frame.
	 */
	public static final byte carLayout[] = { 0, 1, 2, 1 };

	public static final byte dither[] = { 0, -2, 0, -5, 0, -2, 0, 0, 0 };

	/**
	 * Image offsets from 79 for the landing star burst in `drawShotPut`, one per `animStep`.
	 * Reaching its length ends `throwPhase` 8.
	 */
	public static final byte starFrames[] = { 2, 1, 0, 1, 2 };

	// sprite animation steps, five values each: image, x offset, y offset, anchor, duration
	public static final int afterLeftMoveSteps[] = { 0x66, -11, -6, 20, 100, 99, 3, -4, 24, 200, 102, -11, -6, 20, 100 };

	/**
	 * Same five-value layout, played in `carPhase` 5 after a move to the right. Once `phaseIndex`
	 * reaches the array length, 15, the car is idle again.
	 */
	public static final int afterRightMoveSteps[] = { 0x66, -11, -6, 20, 100, 101, -1, -3, 20, 200, 102, -11, -6, 20, 100 };

	public static final int frameSequence[] = { 0x66, 103, 102, 103, 102 };

	/**
	 * One `ScoreTracker` per player in the session, indexed by `currentPlayer`.
	 */
	public static ScoreTracker[] playerSlots;

	/**
	 * 1 to 10. It is set on the names screen, or restored from the continue save by
	 * `loadSaveData`.
	 */
	public static int playerCount = 1;

	public static int currentPlayer;

	/**
	 * The top-level game screen. 6 runs an event, 8 and 9 draw score tables and 10 draws the
	 * podium. 5 and 7 are set when the names or event screen is opened, and 3 when leaving.
	 */
	public static byte screenMode;

	/**
	 * The step within an event: 1 stage intro, 2 player prompt, 3 countdown, 4 running, 5
	 * finishing, 6 stage results, 7 stage table, 8 standings, 9 description pages, 10 retry
	 * prompt, 11 result box, -1 after `finishRound`. `drawPodium` reuses 1 to 6 for its own steps.
	 */
	public static byte subState;

	/**
	 * The `smoothedTime` when the intro music started.
	 */
	public static int introStartTime;

	/**
	 * 1 is a full four-event session with saving, 2 a single event with named players, and 3 a
	 * single event with one default player and no scores filed.
	 */
	public static byte gameMode;

	public static byte[] stageOrder;

	/**
	 * -1 before the first `nextStage`, which increments it before use.
	 */
	public static byte stageIndex = -1;

	/**
	 * The last keypad digit typed, for multi-tap letter cycling, or -1 when the next digit must
	 * start a new letter.
	 */
	public static int lastDigit;

	/**
	 * When the last digit was typed. A repeat of the same digit within 1000 ms cycles that digit's
	 * letters instead of adding one.
	 */
	public static int lastDigitTime;

	/**
	 * The score table shown: 0 is the overall table and 1 to 4 are the per-event tables, which
	 * match the stage types.
	 */
	public static byte shownTable;

	/**
	 * Index of the first table row shown; the scroll keys move it only in the standings of more
	 * than ten players.
	 */
	public static byte tableScroll;

	// current step of the intro animation
	public static byte introPhase = 1;

	public static int lastAnimTime;

	/**
	 * 16.16 fixed point in intro phases 1 and 4, where 11534336 is 176 << 16, the right screen
	 * edge. Later phases store plain pixels in it.
	 */
	public static int introX = 11534336;

	public static int introY;

	/**
	 * 13631488 is 208 << 16. Phase 10 overwrites it with plain pixel positions.
	 */
	public static int captionX = 13631488;

	public static int captionY;

	/**
	 * Pixels per frame in 16.16. 589824 is 9 px, and phase 1 slows it down every frame.
	 */
	public static int introSpeed = 589824;

	public static int baseY;

	/**
	 * Asks the event's draw code to clear its background area once, then is cleared.
	 */
	public static boolean backgroundDirty;

	/**
	 * The time or distance text shown in the event's bottom box.
	 */
	public static String timeText;

	/**
	 * The attempt number for shot put (up to 3) and weightlifting (up to 2), or -1 for events
	 * without attempts, which makes the player prompt show `labels[58]`.
	 */
	public static byte attemptCount;

	/**
	 * The `currentTime` when the current step began. Countdowns and delays measure from it.
	 */
	public static int stateStartTime;

	/**
	 * The `currentTime` at the race start. `updateTimeText` shows the time since then.
	 */
	public static int raceStartTime;

	/**
	 * Marks the last dial press as a miss, which selects the miss marker image.
	 */
	public static boolean missed;

	/**
	 * The points for the last result, passed to `recordIfBest`.
	 */
	public static int bonusPoints;

	/**
	 * The time last computed by `updateTimeText`.
	 */
	public static int elapsedMillis;

	/**
	 * The `currentTime` when the round began. The background animation alternates on it.
	 */
	public static int roundStartTime;

	/**
	 * The best, that is the lowest, row any player of this stage reached in its score table, or -1
	 * for none. It decides whether the stage table is shown after the results.
	 */
	public static byte stageBestRow;

	/**
	 * The top score of the stage's table when the stage began. A first place above it gets a "* "
	 * mark.
	 */
	public static int stageRecord;

	/**
	 * The best row reached in overall table 0 at the end of a session, or -1.
	 */
	public static byte sessionBestRow;

	/**
	 * The top overall score when the session started. A first place above it is starred in the
	 * standings.
	 */
	public static int bestScore;

	/**
	 * Angle of the dial needle in 8.8 fixed-point degrees, kept in 0 to 92159.
	 */
	public static int dialAngle;

	/**
	 * The `dialAngle` of the last judged press, drawn as a marker, or -1 when there is none.
	 */
	public static int markAngle;

	/**
	 * The dial's speed, which cycling also uses as its pedalling power.
	 */
	public static int power;

	/**
	 * Animation counter. In weightlifting it indexes `stepFrames` in 13-byte steps, and in the
	 * other events it is a frame number.
	 */
	public static int animStep;

	/**
	 * A free-running tick used for animation phases or the last step change.
	 */
	public static int baseTickMs;

	/**
	 * The last countdown second whose sound has played, or -1 before the first.
	 */
	public static byte countdownStep;

	/**
	 * The result text copied when an attempt ends, shown in the result box.
	 */
	public static String finalTime;

	/**
	 * Item attribute quads (id, kind with parameter, state, label) for the game menus. For
	 * example, 15 and 0x60001 make item 15 a submenu entry opening menu 6.
	 */
	public static int gameItems[] = { 15, 0x60001, 0, 9, 16, 3, 0, 11, 17, 3, 0, 12, 18, 3, 0, 13, 19, 1, 0, -1, 20, 1,
			0, -1, 21, 0x90001, 0, 10, 22, 0xa0001, 0, 19, 23, 0xb0001, 0, 20, 24, 0xc0001, 0, 49, 25, 0xd0001, 0, 50,
			26, 0xe0001, 0, 51, 27, 0xf0001, 0, 52 };

	/**
	 * Menu entries in `parseMenuEntry` layout. Here menu 6 is a list titled by label 7 with three
	 * items, no spare slots, and items 16, 17 and 18.
	 */
	public static int modeMenu[] = { 6, 0, 7, 3, 0, 16, 17, 18 };

	/**
	 * Type 2 entries, laid out as id, type, title and two trailing values. `parseMenuEntry` keeps
	 * only the type and title of these.
	 */
	public static int namesScreen[] = { 7, 2, 14, 0, 0 };

	public static int eventScreen[] = { 8, 2, 14, 0, 0 };

	public static int scoreTableScreen[] = { 9, 2, 10, 0, 0 };

	public static int helpMenu[] = { 10, 0, 19, 5, 0, 23, 24, 25, 26, 27 };

	/**
	 * Type 1 pages. Content 0x10001 packs kind 1 (label text) with index 1, so the page shows
	 * `labels[1]`.
	 */
	public static int controlsPage[] = { 11, 1, 20, 0x10001 };

	public static int cyclingHelpPage[] = { 12, 1, 49, 0x2a0001 };

	public static int shotPutHelpPage[] = { 13, 1, 50, 0x2b0001 };

	public static int weightliftingHelpPage[] = { 14, 1, 51, 0x2c0001 };

	public static int slalomHelpPage[] = { 15, 1, 52, 0x2d0001 };

	/**
	 * The `smoothedTime` when the spinner was last painted. Setting it to 0 lets the next load
	 * paint at once.
	 */
	public static int lastSpinnerTime = 0;

	/**
	 * One colour per spinner dot, in drawing order.
	 */
	public static final int spinnerColors[] = { 4608172, 7303055, 9408351, 12558143, 14663455 };

	/**
	 * The highlighted row of the event screen, 0 to 3. The stage type is `chosenEvent + 1`.
	 */
	public static int chosenEvent = 0;

	/**
	 * Asks the game to end. The next `tickFrame` returns false, and `run` then finishes the round
	 * and returns to the menu.
	 */
	public static boolean roundOver;

	/**
	 * True while a session is continued from the save. Stage setup then keeps the restored bests
	 * and attempts.
	 */
	public static boolean resuming;

	/**
	 * The raw continue record, or null when there is none. `clearSaveData` acts only when it is
	 * set.
	 */
	public static byte[] savedGame = null;

	public static String lastError = null;

	/**
	 * Label indexes of the soft-key captions, -1 for none. `renderFrame` resets them every frame
	 * before the screen's draw method sets them.
	 */
	public static int leftSoftKey = -1;

	public static int rightSoftKey = -1;

	/**
	 * Ten editable names, loaded from record store ppgdefnames or filled with defaults.
	 */
	public static String playerNames[];

	/**
	 * The focus row of the names screen. `handleNameKey` wraps it between -2 and `playerCount -
	 * 1`.
	 */
	public static int nameRow;

	/**
	 * 1 while moving between rows, 2 while typing into `playerNames[nameRow]`.
	 */
	public static int nameMode;

	/**
	 * The position in the `keypadLetters` row of the digit being multi-tapped.
	 */
	public static byte letterIndex;
	// stores the phone keypad character map used during text entry
	public static final char keypadLetters[][] = { { ' ', '0' }, { '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*',
			'<', '>' }, { 'a', 'b', 'c', '2', '\u0084' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' },
			{ 'm', 'n', 'o', '6', '\u0094' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' },
			{ 'w', 'x', 'y', 'z', '9' } };

	/**
	 * Parallax offsets of the cycling background in 24.8 fixed point.
	 */
	public static int nearScroll;

	public static int farScroll;

	public static int middleScroll;

	public static int flashTimer;

	/**
	 * The finish line x in 24.8 fixed point. 4096000 is 16000 << 8, the far end of the track.
	 */
	public static int finishX;

	/**
	 * The per-frame advance computed in `updatePhysics` from gear, power and `frameDelta`.
	 */
	public static int stepDistance;

	/**
	 * The total distance covered, in the same units as the track markers.
	 */
	public static int distance;

	/**
	 * Cycling level 0 to 2. It raises speed and moves the rider's target x 45 px further right per
	 * level.
	 */
	public static byte gear;

	public static boolean grounded;

	/**
	 * The rider's screen x. It steps one pixel per update toward `15 + 45 * gear`.
	 */
	public static int riderX;

	public static int riderTargetX;

	/**
	 * The wheel animation frame 0 to 2, derived from `baseTickMs`.
	 */
	public static byte wheelFrame;

	/**
	 * The frame chooser 0 to 2 for the bike sprite, or the sprite itself after the finish.
	 */
	public static byte climbState;

	/**
	 * The `currentTime` of the finish. The result box follows 3000 ms later.
	 */
	public static int finishTime;

	/**
	 * Cycling phase: 1 before the start, 2 for the first 500 ms of the race, 3 racing with the
	 * dial, 4 after the finish.
	 */
	public static byte racePhase;

	/**
	 * When the current `racePhase` began.
	 */
	public static int racePhaseTime;

	/**
	 * 1 while the next gear light blinks to show the level can rise.
	 */
	public static byte nextGearBlinks;

	/**
	 * The x of the 42 track markers in 24.8 fixed point. `updatePhysics` moves all of them
	 * together.
	 */
	public static int pathIndices[];

	/**
	 * The degree window, 45 wide, in which the next pedal press counts: 135 to 180 for one pedal
	 * and 315 to 360 for the other.
	 */
	public static int rangeStart;

	public static int rangeEnd;

	/**
	 * A press sets `pedalPressed`, `advanceWheel` judges it once and sets `pressJudged`, and
	 * `awaitingPedal` reopens input when the needle leaves the window.
	 */
	public static boolean pedalPressed;

	public static boolean pressJudged;

	/**
	 * Which pedal is due next. It selects the window, and a wrong-key press is a miss.
	 */
	public static boolean rightPedal;

	public static boolean awaitingPedal;

	/**
	 * Set once this turn's press was judged, so passing the window end does not also count the
	 * turn as unanswered.
	 */
	public static boolean judgedThisTurn;

	/**
	 * When the gear light last toggled, or -1 while it is not blinking.
	 */
	public static int gearBlinkTime;

	public static boolean gearLightOn;

	/**
	 * Weightlifting phase. 2 and 4 play steps automatically, 3 waits for the lift key while the
	 * gauge swings, 5 is balancing, 7 and 8 play the ending animations, and 10 is done.
	 */
	public static int liftPhase;

	/**
	 * The balance marker x in 23.9 fixed point. 45056 is 88 << 9, the centre.
	 */
	public static int balanceX;

	/**
	 * When the marker left the tolerance. 1500 ms outside it ends the lift.
	 */
	public static int offBalanceTime;

	public static boolean offBalance;

	/**
	 * When the warning border last toggled. It flips every 300 ms while off balance.
	 */
	public static int blinkTime;

	public static boolean blinkVisible;

	/**
	 * The balance tolerance in pixels either side of 88. It shrinks over time, and the lift ends
	 * when it reaches 0.
	 */
	public static int gauge;

	public static int lastGaugeTime;

	public static int lastIndex;

	/**
	 * Marker velocities. `push` applies while a direction key is held and `drift` applies
	 * otherwise.
	 */
	public static int drift;

	public static int push;

	public static int lastDriftTime;

	/**
	 * The last direction key released. The drift keeps moving in its direction.
	 */
	public static int lastHeldKey;

	/**
	 * The vertical offset of the lift animation, rising 8 px per step past step 4.
	 */
	public static int offsetY;

	/**
	 * Flips every 300 ms while balancing and swaps in the strain pose.
	 */
	public static boolean blinkPhase;

	/**
	 * Set at step 16 so that the direction key hints are drawn from then on.
	 */
	public static boolean showKeyHints;

	/**
	 * The bar's y. Before phase 7 it follows the step data; in phases 7 and 8 it drops to 140.
	 */
	public static int barY;

	/**
	 * Forces one full redraw on the next phase-3 frame after a wait step begins.
	 */
	public static boolean flashNew;

	/**
	 * Weightlifting animation data, 13 bytes per step: image choices and offsets for several body
	 * parts, with the bar lift at byte 12. `animStep` is the byte index, so the step is `animStep
	 * / 13`.
	 */
	public static byte[] stepFrames;

	/**
	 * Duration in ms of each step. 32767 marks a step that waits for input.
	 */
	public static short stepDurations[];

	/**
	 * The spacing between successive plates, going outward from the bar's inner ends.
	 */
	public static final int plateGaps[] = { 6, 5, 4 };

	/**
	 * The shot distance in hundredths of the unit named by `labels[46]`.
	 */
	public static int throwDistance;

	/**
	 * `throwHeight` with 16 fractional bits, written on every flight tick.
	 */
	public static int heightCopy;

	/**
	 * Shot put phase: 2 short wait, 3 run-up with the dial, 4 release animation, 5 pause, 7
	 * flight, 8 landing stars, 9 landed, 6 time ran out.
	 */
	public static byte throwPhase;

	/**
	 * The distance of the 27 marks, relative to the shot, in hundredths, starting at 200, 300 and
	 * so on. They shift as the shot flies.
	 */
	public static short distanceMarks[];

	/**
	 * Run-up progress 0 to 47 over 9 s. Going past 47 means time ran out.
	 */
	public static int runProgress;

	/**
	 * Built up by well-timed presses, 1 to 145. The release raises it to at least 108.
	 */
	public static int throwSpeed;

	/**
	 * The key that set the current mark, or 0 when none is set this lap.
	 */
	public static int markKey;

	/**
	 * Set once the current mark has been judged, so that only one judgement happens per lap.
	 */
	public static boolean markPressed;

	public static int throwPhaseTime;

	public static int runStartTime;

	/**
	 * Flight ticks elapsed, counted to draw the shot's height.
	 */
	public static byte flightTick;

	/**
	 * The expected flight length in ticks, used as a divisor while drawing the flight.
	 */
	public static int flightTicks;

	public static int previousDistance;

	/**
	 * The height of the shot. It starts at 70, and the landing triggers at -32 or below.
	 */
	public static int throwHeight;

	/**
	 * Per-tick velocity components set at the release.
	 */
	public static int horizontalSpeed;

	public static int verticalSpeed;

	/**
	 * The segment the run has reached, 0 to 47. Reaching 47 finishes the run.
	 */
	public static int gateIndex;

	/**
	 * Background offsets in 23.9 fixed point, wrapped by `updateSlalom`.
	 */
	public static int groundScroll;

	public static int decorationScroll;

	/**
	 * Downhill speed 1 to 17. Each hit adds 3 and each miss takes 3 away.
	 */
	public static int speed;

	/**
	 * The movement state between segments, read by `updateSlalom` and `drawSlalom`.
	 */
	public static byte carPhase;

	/**
	 * Segment x positions in pixels, fixed for the whole run.
	 */
	public static short segX[];

	/**
	 * Segment y in 23.9 fixed point, moving down the screen with the speed.
	 */
	public static int segY[];

	/**
	 * Marks the segments that were hit, which are drawn with a badge.
	 */
	public static boolean segPassed[];

	public static int flashTicks;

	/**
	 * When the current car phase or animation step began.
	 */
	public static int phaseStart;

	/**
	 * The index of the current step in a five-value step array, stepped by 5.
	 */
	public static byte phaseIndex;

	/**
	 * The car's interpolated screen position while it moves between segments.
	 */
	public static int carX;

	public static int carY;

	/**
	 * When the last segment was hit. For 100 ms afterwards that badge flashes.
	 */
	public static int lastHitTime;

	/**
	 * The player x in 23.9 fixed point, held between 10 and 166 px.
	 */
	public static int carWorldX;

	/**
	 * The steering velocity. Each frame with a direction key held adds 3 in that direction.
	 */
	public static int steerSpeed;

	/**
	 * Set in the frame the next segment is either hit or passed.
	 */
	public static boolean gateReached;

	/**
	 * Set at gate 47. After the current move the car enters phase 64.
	 */
	public static boolean finished;

	/**
	 * Returns record 1 of the named store, or null when the store does not exist or reading fails.
	 * The store is closed in every case.
	 */
	public static byte[] loadRecord(String s) {
		RecordStore store = null;
		byte[] result = null;
		try {
			// `false` keeps a missing store from being created by a read.
			store = RecordStore.openRecordStore(s, false);
			result = store.getRecord(1);
		} catch (Exception e) {
			// record store missing
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// record store cleanup failed
		}
		return result;
	}

	/**
	 * Writes `data` as record 1 of the store, creating the store when needed. Returns false if any
	 * step fails, and the store is still closed.
	 */
	public static boolean saveRecord(String s, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(data, 0, data.length);
			byte[] payload = stream.toByteArray();
			// An empty store needs `addRecord`, which gives the first record id 1; later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(payload, 0, payload.length);
			} else {
				store.setRecord(1, payload, 0, payload.length);
			}
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// record store cleanup failed
		}
		return ok;
	}

	/**
	 * Used to drop the continue save. A missing store is not an error here.
	 */
	public static void deleteRecordStore(String s) {
		try {
			RecordStore.deleteRecordStore(s);
		} catch (Exception e) {
			// record store missing or locked
		}
	}

	/**
	 * Sets `resourceStream` to null after closing, so a later `openResource` starts clean.
	 */
	public static void closeInputStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
				// stream already closed
			}
			resourceStream = null;
		}
	}

	/**
	 * Opens class-path resource "/" + name and makes it `resourceStream`, skipping to `offset`
	 * first. Because the old stream is closed first, any failure leaves `resourceStream` null.
	 */
	public static void openResource(String name, long offset) {
		try {
			// Lets the spinner move during long loads. It does nothing before `initialized`.
			showLoadProgress(4, (int) offset);
			closeInputStream();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
			// skip ahead to the requested offset
			for (; offset > 0L; offset -= stream.skip(offset))
				;
			resourceStream = stream;
		} catch (Exception error) {
			return;
		}
	}

	/**
	 * Loops because a stream read may return fewer bytes than asked for; it reads exactly `count`
	 * bytes into `buffer` from `offset`.
	 */
	public static void readFully(int offset, int count, byte[] buffer) throws IOException {
		while (count > 0) {
			int n = resourceStream.read(buffer, offset, count);
			offset += n;
			count -= n;
		}
	}

	/**
	 * Reads `length` bytes of resource b<index> at `offset`. `buf` is reused when it is big
	 * enough. On an I/O error the buffer comes back filled only as far as the read got.
	 */
	public static byte[] readBlockBytes(int index, int offset, int length, byte[] buf) {
		if (buf == null || buf.length < length) {
			buf = new byte[length];
		}
		try {
			openResource("b" + index, offset);
			readFully(0, length, buf);
			closeInputStream();
		} catch (IOException e) {
			// resource read failed
		}
		return buf;
	}

	/**
	 * `length` is in bytes, so `length >> 1` big-endian shorts are read. For example, 120 bytes
	 * give 60 shorts.
	 */
	public static short[] readBlockShorts(int index, int offset, int length, short[] buf) {
		if (buf == null || buf.length < length >> 1) {
			buf = new short[length >> 1];
		}
		try {
			openResource("b" + index, offset);
			for (int count = 0; count < length >> 1; count++) {
				buf[count] = resourceStream.readShort();
			}
			closeInputStream();
			return buf;
		} catch (Exception error) {
			// resource read failed
		}
		return buf;
	}

	/**
	 * Turns a `Graphics` anchor into how far left of x the box starts: HCENTER (1) gives half the
	 * width, RIGHT (8) the whole width, and LEFT or no bit gives 0.
	 */
	public static int getHorizontalOffset(int flags, int size) {
		if ((flags & 1) != 0) {
			return size >> 1;
		}
		if ((flags & 8) != 0) {
			return size;
		}
		return 0;
	}

	/**
	 * VCENTER (2) gives half the height, BOTTOM (32) the whole height, and TOP or no bit gives 0.
	 */
	public static int getVerticalOffset(int flags, int size) {
		if ((flags & 2) != 0) {
			return size >> 1;
		}
		if ((flags & 32) != 0) {
			return size;
		}
		return 0;
	}

	/**
	 * Reads the 160-byte font description from resource b0 at offset 887 and computes each glyph's
	 * x in image 41 as the sum of the earlier widths. For example, widths 4, 5 and 3 give offsets
	 * 0, 4 and 9.
	 */
	public static void loadLayout(int index) {
		fontLayout = readBlockBytes(0, 887, 160, null);
		glyphCount = fontLayout[0];
		glyphHeight = fontLayout[1];
		int offset = 0;
		for (int index2 = 0; index2 < glyphCount; index2++) {
			glyphOffsets[index2] = offset;
			// Width bytes beyond the 160 read are skipped, so any later glyphs share the last
			// offset.
			if (2 + glyphCount + index2 < fontLayout.length) {
				offset += fontLayout[2 + glyphCount + index2];
			}
		}
	}

   /**
    * Maps a character to a glyph index. Letters fold to lower case and map to 0 to 25, and digits
    * to 26 to 35. The characters with codes 305, 287 and 351 reuse the glyphs of i, g and s.
    */
   public static int charToGlyphIndex(char ch) {
      ch = Character.toLowerCase(ch);
      if (ch == 305) {
         return 8;
      } else if (ch == 287) {
         return 6;
      } else if (ch == 351) {
         return 18;
      } else if (ch >= 'a' && ch <= 'z') {
         return ch - 97;
      } else if (ch >= '0' && ch <= '9') {
         return 26 + (ch - 48);
      } else {
         // Other characters are looked up in the glyph's character codes in fontLayout, where glyph
         // k's code is at 2 + k. An unmatched character falls back to glyph 0.
         for (int i = 38; i < fontLayout.length - glyphCount; ++i) {
            if ((byte) ch == fontLayout[i]) {
               return i - 2;
            }
         }

         return 0;
      }
   }

   /**
    * Measures as `drawAlignedText` advances. Codes below 16 are raw pixel gaps, codes 16 to 31
    * take no space, a space is 3 px, and a glyph is its width plus 1. The final gap is then
    * removed, so "ab" with widths 5 and 4 is 5 + 1 + 4 + 1 - 1 = 10, and an empty string gives -1.
    */
   public static int measureTextWidth(int fontIndex, String text) {
      int width = 0;

      for (int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch < 16) {
            width += ch;
         } else if (ch >= 32) {
            if (ch == 32) {
               width += 3;
            } else {
               int glyphIndex = charToGlyphIndex(ch);
               int glyphWidth = fontLayout[2 + glyphCount + glyphIndex];
               width += glyphWidth + 1;
            }
         }
      }

      width--;
      return width;
   }

   /**
    * Draws with the bitmap font using the `Graphics` anchor bits. LEFT wins over RIGHT and
    * HCENTER, and TOP over BOTTOM and VCENTER. The `fontId` argument is only passed on to
    * `measureTextWidth`.
    */
   public static void drawAlignedText(Graphics g, int fontId, String text, int x, int y, int clip) {
      int rx;
      if ((clip & 4) != 0) {
         rx = 0;
      } else if ((clip & 8) != 0) {
         rx = -measureTextWidth(fontId, text);
      } else if ((clip & 1) != 0) {
         rx = -(measureTextWidth(fontId, text) >> 1);
      } else {
         rx = 0;
      }

      x += rx;
      int ry;
      if ((clip & 16) != 0) {
         ry = 0;
      } else if ((clip & 32) != 0) {
         ry = -glyphHeight;
      } else if ((clip & 2) != 0) {
         ry = -(glyphHeight >> 1);
      } else {
         ry = 0;
      }

      y += ry;

      for (int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch < 16) {
            x += ch;
         } else if (ch >= 32) {
            if (ch == 32) {
               x += 3;
            } else {
               int glyphIndex = charToGlyphIndex(ch);
               int glyphWidth = fontLayout[2 + glyphCount + glyphIndex];
               // Clips to the glyph's width x height cell and shifts image 41 left by the glyph's
               // offset, so only this glyph shows.
               drawSprite(g, 41, x, y, 20,
                  fontLayout[2 + glyphCount + glyphIndex],
                  glyphHeight,
                  glyphOffsets[glyphIndex], 0);
               x += glyphWidth + 1;
            }
         }
      }

   }

   /**
    * Font id 256 is the bitmap font and draws through `drawAlignedText`. Every other id sets a
    * system font and uses `drawString` with the same anchor.
    */
   public static void drawTextWithFont(Graphics g, int fontId, String text, int x, int y, int align) {
      if (fontId == 256) {
         drawAlignedText(g, fontId, text, x, y, align);
      } else {
         applyFont(g, fontId);
         g.drawString(text, x, y, align);
      }
   }

   /**
    * Same split as `drawTextWithFont`, so measured and drawn text always use the same font.
    */
   public static int stringWidthForFont(int fontId, String text) {
      return fontId == 256 ? measureTextWidth(256, text) : getFontById(fontId).stringWidth(text);
   }

   /**
    * Any id other than 0, 1, 2 and 16 gives null.
    */
   public static Font getFontById(int id) {
      switch (id) {
         case 0:
            return smallFont;
         case 1:
            return fontMedium;
         case 2:
            return fontLarge;
         case 16:
            return fontPlain;
         default:
            return null;
      }
   }

   /**
    * Cached against `currentGraphics`, `cachedFontState` and `currentFontId`.
    */
   public static void applyFont(Graphics g, int fontId) {
      // The font is set again only when the Graphics, the id or frameNumber changes. Changing
      // frameNumber forces the next call to reapply the font.
      if (currentGraphics != g || cachedFontState != frameNumber || currentFontId != fontId) {
         currentGraphics = g;
         cachedFontState = frameNumber;
         currentFontId = fontId;
         g.setFont(getFontById(fontId));
      }
   }

   /**
    * Returns -1 for unknown ids. Font 256 gives the bitmap glyph height.
    */
   public static int getFontHeight(int fontId) {
      switch (fontId) {
         case 0:
            return smallFont.getHeight();
         case 1:
            return fontMedium.getHeight();
         case 2:
            return fontLarge.getHeight();
         case 16:
            return fontPlain.getHeight();
         case 256:
            return glyphHeight;
         default:
            return -1;
      }
   }

   /**
    * The standard reflected CRC-32 table that PNG uses. -306674912 is the reflected polynomial
    * written as a signed int, and `>>>` keeps the shifts unsigned.
    */
   public static void initCrcTable() {
      crcTable = new int[256];

      for (int i = 0; i < 256; ++i) {
         int c = i;

         for (int k = 0; k < 8; ++k) {
            if ((c & 1) != 0) {
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         crcTable[i] = c;
      }

   }

   /**
    * Feeds the first `length` bytes into `pngCrc`, one byte per table lookup. Callers must call
    * this for the tag before the data, in chunk order.
    */
   public static void updateCrc(byte[] bytes, int length) {
      if (crcTable == null) {
         initCrcTable();
      }

      for (int i = 0; i < length; ++i) {
         pngCrc = crcTable[(pngCrc ^ bytes[i]) & 255] ^ pngCrc >>> 8;
      }

   }

   /**
    * Stores `value` big-endian at `offset` in `chunkBuffer`, the byte order PNG fields use.
    */
   public static void writeIntAt(int offset, int value) {
      chunkBuffer[offset] = (byte) (value >>> 24);
      chunkBuffer[offset + 1] = (byte) (value >>> 16 & 255);
      chunkBuffer[offset + 2] = (byte) (value >>> 8 & 255);
      chunkBuffer[offset + 3] = (byte) (value & 255);
   }

   /**
    * Copies bytes into `imageBuffer` at the write cursor, advancing it by `length`.
    */
   public static void appendBytes(byte[] bytes, int length) {
      for (int i = 0; i < length; ++i) {
         imageBuffer[pngCursor++] = bytes[i];
      }

   }

   /**
    * Appends `value` big-endian at the write cursor.
    */
   public static void appendInt(int value) {
      imageBuffer[pngCursor++] = (byte) (value >>> 24);
      imageBuffer[pngCursor++] = (byte) (value >>> 16);
      imageBuffer[pngCursor++] = (byte) (value >>> 8);
      imageBuffer[pngCursor++] = (byte) value;
   }

   public static void writePngChunk(byte[] tag, int length) {
      // Each chunk is its length, a 4-byte tag, the data in chunkBuffer and a CRC-32 over the tag
      // and data only. The CRC starts at all ones and is inverted at the end. pngCrc is the CRC
      // accumulator, so callers must fill chunkBuffer before calling.
      pngCrc = -1;
      appendInt(length);
      appendBytes(tag, 4);
      appendBytes(chunkBuffer, length);
      updateCrc(tag, 4);
      updateCrc(chunkBuffer, length);
      appendInt(~pngCrc);
   }

   // Builds an indexed-colour PNG at the start of imageBuffer from the packed image read at offset
   public static int buildPngImage(int offset) throws Exception {
      // The PNG is written from index 0 of imageBuffer while the packed source is read from
      // further on in the same buffer; pngCursor is the write cursor and pngLength records the
      // final size.
      pngCursor = 0;
      // The fixed eight-byte PNG file signature.
      appendBytes(new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10},
         8);
      // Packed image layout: width and height as big-endian 16-bit values, one palette index byte,
      // then width * height pixel bytes.
      int width = readUnsignedShort(offset);
      offset += 2;
      int height = readUnsignedShort(offset);
      offset += 2;
      // IHDR fields: 8 bits per pixel, colour type 3 (palette), then compression, filter and
      // interlace all 0.
      writeIntAt(0, width);
      writeIntAt(4, height);
      chunkBuffer[8] = 8;
      chunkBuffer[9] = 3;
      chunkBuffer[10] = 0;
      chunkBuffer[11] = 0;
      chunkBuffer[12] = 0;
      writePngChunk(ihdrTag, 13);
      // Java bytes are signed, so 256 is added to read the palette index as 0 to 255.
      int paletteIndex = imageBuffer[offset];
      ++offset;
      if (paletteIndex < 0) {
         paletteIndex += 256;
      }

      // Palette entry i goes to `chunkBuffer` at 3 * i. The 5-6-5 colour is widened by shifting,
      // so 0xFFFF becomes 248, 252, 248.
      for (int i = 1; i < palettes[paletteIndex].length; ++i) {
         short color = palettes[paletteIndex][i];
         chunkBuffer[i * 3] = (byte) ((color >> 11 & 31) << 3);
         chunkBuffer[i * 3 + 1] = (byte) ((color >> 5 & 63) << 2);
         chunkBuffer[i * 3 + 2] = (byte) ((color & 31) << 3);
      }

      writePngChunk(plteTag, palettes[paletteIndex].length * 3 + 3);
      // A one-byte tRNS chunk gives only palette entry 0 an alpha value.
      writePngChunk(trnsTag, 1);
      chunkBuffer[0] = 120;  // 0x78 (x)
      chunkBuffer[1] = -38;  // 0xDA
      // The zlib stream spans several IDAT chunks: this one holds only the two-byte zlib header,
      // each stored block follows in its own chunk, and a last chunk holds the Adler-32 checksum.
      writePngChunk(idatTag, 2);
      int sumA = 1;  // Adler A initial value
      int sumB = 0;  // Adler B initial value
      // Each PNG row is one filter-type byte followed by `width` pixels, so a 10 x 4 image has 44
      // bytes to store.
      int totalPixels = (width + 1) * height;
      int rowCounter = 0;

      do {
         int chunkSize = totalPixels;
         // One stored block holds at most 4087 bytes, so with its 5-byte header it needs 4092
         // bytes of chunkBuffer.
         if (chunkSize > 4087) {
            chunkSize = 4087;
         }

         totalPixels -= chunkSize;

         for (int i = 0; i < chunkSize; ++i) {
            int pixelValue = 0;
            // The first byte of each row is the filter type, written as 0 (none) without using up
            // a packed byte.
            if (rowCounter % (width + 1) != 0) {
               pixelValue = imageBuffer[offset];
               ++offset;
            }
            ++rowCounter;
            chunkBuffer[i + 5] = (byte) pixelValue;

            int unsignedPixel = pixelValue;
            if (unsignedPixel < 0) {
               unsignedPixel += 256;
            }

            // The Adler-32 sums run over every uncompressed byte, filter bytes included, modulo
            // 65521.
            sumA = (sumA + unsignedPixel) % 65521;
            sumB = (sumB + sumA) % 65521;
         }

         // Write block header
         if (totalPixels == 0) {
            // Byte 0 of a stored block holds the final-block bit with block type 00, so 1 marks
            // the last block. LEN and its complement NLEN follow little-endian. For 4087 that is
            // LEN 247, 15 and NLEN 8, 240.
            chunkBuffer[0] = 1;
         } else {
            chunkBuffer[0] = 0;
         }
         chunkBuffer[1] = (byte) (chunkSize & 255);
         chunkBuffer[2] = (byte) (chunkSize >>> 8 & 255);
         chunkBuffer[3] = (byte) (65535 - chunkSize & 255);
         chunkBuffer[4] = (byte) (65535 - chunkSize >>> 8 & 255);
         writePngChunk(idatTag, chunkSize + 5);

      } while (totalPixels > 0);

      // Adler-32 is B << 16 plus A, written big-endian as the zlib trailer.
      writeIntAt(0, (sumB << 16) + sumA);
      writePngChunk(idatTag, 4);
      writePngChunk(iendTag, 0);
      pngLength = pngCursor;
      // Returns the offset just past this image's packed data.
      return offset;
   }

   /**
    * Reads a big-endian unsigned 16-bit value from `imageBuffer`, undoing the sign of each byte.
    */
   public static int readUnsignedShort(int index) {
      int high = imageBuffer[index];
      int low = imageBuffer[index + 1];
      if (high < 0) {
         high += 256;
      }

      if (low < 0) {
         low += 256;
      }

      return (high << 8) + low;
   }

   /**
    * Resource p holds a count byte, then for each palette a colour-count byte followed by count -
    * 1 shorts.
    */
   public static void loadPaletteTable() {
      // palettesLoaded is set once the palette table has loaded, so later calls do nothing. If the
      // load fails it stays false, and the next call retries.
      if (!palettesLoaded) {
         try {
            openResource("p", 0L);
            int paletteCount = resourceStream.readByte();
            if (paletteCount < 0) {
               paletteCount += 256;
            }

            palettes = new short[paletteCount][];

            for (int i = 0; i < paletteCount; ++i) {
               int colorCount = resourceStream.readByte();
               if (colorCount < 0) {
                  colorCount += 256;
               }

               palettes[i] = new short[colorCount];

               for (int j = 1; j < colorCount; ++j) {
                  palettes[i][j] = resourceStream.readShort();
               }
            }

            palettesLoaded = true;
         } catch (Exception e) {
         }
      }

   }

   public static int getImageHeight(int imageIndex) {
      return images[imageIndex].getHeight();
   }

   public static int getImageWidth(int imageIndex) {
      return images[imageIndex].getWidth();
   }

   /**
    * Loads every image of a group from resource g<groupIndex>, in order, into consecutive slots. A
    * group whose first slot is filled counts as loaded. An error partway stops the loop, and the
    * remaining slots stay null.
    */
   public static void loadImageGroup(int groupIndex) {
      short imageCount = keyBindings[17][groupIndex];
      int imageIndex = keyBindings[18][groupIndex];
      loadPaletteTable();
      if (images[imageIndex] == null) {
         try {
            openResource("g" + groupIndex, 0L);

            for (int i = 0; i < imageCount; ++i) {
               // Moves the spinner between images.
               showLoadProgress(2, imageIndex);
               loadImage(imageIndex);
               ++imageIndex;
            }

            closeInputStream();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Releases nothing: images stay cached, so a later `loadImageGroup` returns at once.
    */
   public static void releaseImageGroup(int idx) {
   }

   /**
    * Reads the next packed image from the open group stream. Its size comes from
    * `resourceTable[1]`, and on any error the slot stays null.
    */
   public static void loadImage(int imageIndex) {
      try {
         int size = resourceTable[1][imageIndex];

         // The packed data is read so that it ends at index 9077 of imageBuffer, behind the area
         // where buildPngImage writes the PNG from index 0.
         int loadOffset = imageBuffer.length - size - 1;

         readFully(loadOffset, size, imageBuffer);
         buildPngImage(loadOffset);

         images[imageIndex] = createImageFromBytes(imageBuffer, 0, pngLength);
      } catch (Exception e) {
      }
   }

   /**
    * Draws a width x height window of an image whose top-left lands on the anchored x, y and shows
    * the part starting at dx, dy inside the image. Nothing is drawn when the window is fully off
    * the 176 x 208 screen, and the stored clip is restored afterwards.
    */
   public static void drawSprite(Graphics g, int imageIndex, int x, int y, int clip, int width, int height, int dx, int dy) {
      x -= getHorizontalOffset(clip, width);
      y -= getVerticalOffset(clip, height);
      if (x < 176 && y < 208 && x + width >= 0 && y + height >= 0) {
         intersectClipRect(g, x, y, width, height);
         drawImageAt(g, imageIndex, x - dx, y - dy, 0, 0);
         applyClip(g);
      }

   }

   /**
    * Resolves the anchor against the image's own size and draws at the top-left, so every anchor
    * the helpers accept works here.
    */
   public static void drawImageAt(Graphics g, int imageIndex, int x, int y, int anchor, int colors) {
      int imageWidth = getImageWidth(imageIndex);
      int imageHeight = getImageHeight(imageIndex);
      int px = x - getHorizontalOffset(anchor, imageWidth);
      int py = y - getVerticalOffset(anchor, imageHeight);
      g.drawImage(images[imageIndex], px, py, 0);
   }

   public static Image createImageFromBytes(byte[] imageData, int offset, int length) {
      return Image.createImage(imageData, offset, length);
   }

   /**
    * Stores the rectangle as the clip that later `applyClip` calls restore.
    */
   public static void setClipRect(Graphics g, int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipWidth = w;
      clipHeight = h;
      applyClip(g);
   }

   public static void applyClip(Graphics g) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Clips to the given box cut down to the stored clip, without changing the stored clip. For a
    * box fully outside, the width or height comes out zero or negative.
    */
   public static void intersectClipRect(Graphics g, int x, int y, int w, int h) {
      int right = x + w;
      int bottom = y + h;
      if (x < clipX) {
         x = clipX;
      }

      if (y < clipY) {
         y = clipY;
      }

      if (right > clipX + clipWidth) {
         right = clipX + clipWidth;
      }

      if (bottom > clipY + clipHeight) {
         bottom = clipY + clipHeight;
      }

      g.setClip(x, y, right - x, bottom - y);
   }

   /**
    * Fills a one-pixel-high line from the smaller x up to, but not including, the larger one.
    */
   public static void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
      if (x2 < x1) {
         int temp = x1;
         x1 = x2;
         x2 = temp;
      }

      g.fillRect(x1, y, x2 - x1, 1);
   }

   /**
    * Scan-converts a triangle. The vertices are sorted by y, then rows are filled from the top
    * vertex to the middle and from the middle to the bottom, with edge x kept in 24.8 fixed point.
    * The row at the bottom vertex is not drawn.
    */
   public static void fillTriangle(Graphics g, int v1x, int v1y, int v2x, int v2y, int v3x, int v3y) {
      // Three compare-and-swap steps sort the vertices so that v1y <= v2y <= v3y.
      if (v2y < v1y) {
         int temp2 = v2y;
         v2y = v1y;
         v1y = temp2;
         int temp1 = v2x;
         v2x = v1x;
         v1x = temp1;
      }

      if (v3y < v2y) {
         int temp2 = v3y;
         v3y = v2y;
         v2y = temp2;
         int temp1 = v3x;
         v3x = v2x;
         v2x = temp1;
      }

      if (v2y < v1y) {
         int temp2 = v2y;
         v2y = v1y;
         v1y = temp2;
         int temp1 = v2x;
         v2x = v1x;
         v1x = temp1;
      }

      // Skips triangles that end above the screen or start below row 208; the char literal is 208.
      if (v3y >= 0 && v1y <= '\u00d0') {
         int dy21 = v2y - v1y;
         int dy31 = v3y - v1y;
         int dy32 = v3y - v2y;
         int invSlopeLeft = 0;
         int invSlopeRight1 = 0;
         int invSlopeRight2 = 0;
         if (dy21 != 0) {
            // Inverse slopes in 1/256 px per row. For example, 10 px across 4 rows gives 640.
            invSlopeLeft = (v2x - v1x << 8) / dy21;
         }

         if (dy31 != 0) {
            invSlopeRight1 = (v3x - v1x << 8) / dy31;
         }

         if (dy32 != 0) {
            invSlopeRight2 = (v3x - v2x << 8) / dy32;
         }

         int xLeft = 0;
         int xRight = 0;

         int y;
         for (y = v1y; y < v2y; ++y) {
            drawHorizontalLine(g, v1x + (xLeft >> 8), y, v1x + (xRight >> 8));
            xLeft += invSlopeLeft;
            xRight += invSlopeRight1;
         }

         // Only the short edge restarts from v2. The long edge continues from where the first half
         // left it.
         xLeft = 0;

         for (y = v2y; y < v3y; ++y) {
            drawHorizontalLine(g, v2x + (xLeft >> 8), y, v1x + (xRight >> 8));
            xLeft += invSlopeRight2;
            xRight += invSlopeRight1;
         }

      }
   }

   /**
    * Applies a new volume to the `Player` sound currently playing, if there is one.
    */
   public static void updateMusicVolume(int volume) {
      if (currentMusic != -1) {
         setPlayerVolume(volume, keyBindings[21][currentMusic]);
      }

   }

   /**
    * Scales a 0 to 64 setting to the 0 to 100 level of `VolumeControl` as (v * 100 >> 6) * 256 >>
    * 8. So 64 gives 100 and 32 gives 50, and the clamp keeps the result in range.
    */
   public static void setPlayerVolume(int volume, int playerIndex) {
      if (players != null) {
         if (players[playerIndex] != null) {
            volume = (volume * 100 >> 6) * 256 >> 8;
            if (volume > 100) {
               volume = 100;
            } else if (volume < 0) {
               volume = 0;
            }

            try {
               volumeControl = (VolumeControl) players[playerIndex].getControl("VolumeControl");
               volumeControl.setLevel(volume);
            } catch (Exception e) {
            }

         }
      }
   }

   /**
    * Creates 18 player slots and 15 clip slots with nothing playing. `loadSoundGroup` calls this
    * on first use.
    */
   public static void initSoundSystem() {
      soundGroupLoaded = new boolean[7];
      players = new Player[18];
      currentMusic = -1;
      sounds = new Sound[15];
      currentSound = -1;

      for (int i = 0; i < soundGroupLoaded.length; ++i) {
         soundGroupLoaded[i] = false;
      }

      soundInitialized = true;
   }

   /**
    * Creates a group's sounds from resource s, reading them one after another from the first
    * sound's offset. The group is flagged before reading, so a failed group is not retried.
    */
   public static void loadSoundGroup(int groupIndex) {
      // soundGroupLoaded marks which of the 7 sound groups are loaded.
      if (!soundInitialized) {
         initSoundSystem();
      }

      if (!soundGroupLoaded[groupIndex]) {
         soundGroupLoaded[groupIndex] = true;
         short first = keyBindings[20][groupIndex];
         short count = keyBindings[19][groupIndex];
         openResource("s", resourceTable[2][first]);

         for (int i = first; i < first + count; ++i) {
            showLoadProgress(3, i);
            byte type = soundTypes[0][i];
            int len = resourceTable[3][i];
            short slot = keyBindings[21][i];
            byte[] buf = new byte[len];

            try {
               readFully(0, len, buf);
               boolean usesPlayer = false;
               String mime = null;
               switch (type) {
                  case 1:
                     mime = "audio/midi";
                     usesPlayer = true;
                     break;
                  case 2:
                     sounds[slot] = new Sound(buf, 1);
                     break;
                  case 3:
                     mime = "audio/x-wav";
                     usesPlayer = true;
                     break;
                  case 4:
                     mime = "audio/amr";
                     usesPlayer = true;
                     break;
               }

               // `Player` sounds are prefetched at load time so that `playSound` only has to start
               // them.
               if (usesPlayer) {
                  players[slot] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, len), mime);
                  players[slot].prefetch();
                  players[slot].addPlayerListener(playerListener);
               }
            } catch (Exception e) {
            }

            buf = null;
         }

      }
   }

   /**
    * Only stops the group's sounds. The loaded objects stay in their slots.
    */
   public static void releaseSoundGroup(int groupIndex) {
      if (soundInitialized) {
         stopSoundGroup(groupIndex);
      }

   }

   /**
    * Plays a sound when sound is switched on. Everything recorded as playing is stopped first, so
    * only one sound plays at a time. `loopCount` is passed to `Sound.play`.
    */
   public static void playSound(int soundIndex, int unused, int loopCount) {
      if (soundSettings[0] != 0) {
         stopAllSounds();
         byte type = soundTypes[0][soundIndex];
         int playerIndex = keyBindings[21][soundIndex];
         if (type == 1 || type == 4 || type == 3) {
            if (currentMusic != -1) {
               stopSound(currentMusic);
            }

            try {
               // The volume is applied and the media time set back to 0 before every start, so
               // each play begins at the start at the current volume.
               setPlayerVolume(soundSettings[1], playerIndex);
               players[playerIndex].setMediaTime(0L);
               players[playerIndex].start();
            } catch (Exception e) {
            }

            currentMusic = soundIndex;
         }

         if (type == 2) {
            if (currentSound != -1) {
               stopSound(currentSound);
            }

            try {
               sounds[playerIndex].play(loopCount);
            } catch (Exception e) {
            }

            currentSound = soundIndex;
         }

      }
   }

   /**
    * Stops a sound only if it is the one recorded as current for its kind, then clears that
    * record. Otherwise it does nothing.
    */
   public static void stopSound(int soundIndex) {
      int playerIndex = keyBindings[21][soundIndex];
      byte type = soundTypes[0][soundIndex];
      if ((type == 1 || type == 4 || type == 3) && soundIndex == currentMusic) {
         currentMusic = -1;

         try {
            players[playerIndex].stop();
         } catch (Exception e) {
         }
      }

      if (type == 2 && soundIndex == currentSound) {
         currentSound = -1;

         try {
            sounds[playerIndex].stop();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Only groups that have been loaded are touched, so their slots are known to exist.
    */
   public static void stopSoundGroup(int groupIndex) {
      if (soundGroupLoaded[groupIndex]) {
         int first = keyBindings[20][groupIndex];
         int count = keyBindings[19][groupIndex];

         for (int i = first; i < first + count; ++i) {
            stopSound(i);
         }

      }
   }

   /**
    * Covers all 7 sound groups.
    */
   public static void stopAllSounds() {
      for (int i = 0; i < 7; ++i) {
         stopSoundGroup(i);
      }

   }

   public static void releaseTextGroup(int groupIndex) {
   }

   /**
    * Reads the group's labels with `readUTF` from resource l at the group's offset. A group whose
    * first label is set counts as loaded.
    */
   public static void loadTextGroup(int groupIdx) {
      if (labels[keyBindings[16][groupIdx]] == null) {
         try {
            openResource("l", resourceTable[0][groupIdx]);

            for (int i = keyBindings[16][groupIdx]; i < keyBindings[16][groupIdx + 1]; ++i) {
               labels[i] = resourceStream.readUTF();
            }

            closeInputStream();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Replaces the first "%n" with `value`, so ("Quit %1?", "game", 1) gives "Quit game?". Exactly
    * two characters are cut, so only single-digit placeholders are replaced whole.
    */
   public static String replacePlaceholder(String text, String value, int placeholderIndex) {
      int index = text.indexOf("%" + placeholderIndex);
      if (index == -1) {
         return text;
      } else {
         String left = text.substring(0, index);
         String right = text.substring(index + 2, text.length());
         return (new StringBuffer()).append(left).append(value).append(right).toString();
      }
   }

   /**
    * Empties the queue and releases every held key, so nothing stays pressed across screen
    * changes.
    */
   public static void clearKeys() {
      keyQueueCount = 0;

      for (int i = 0; i < keyDown.length; ++i) {
         keyDown[i] = false;
      }

   }

   public void keyPressed(int keyCode) {
      // Only key codes -50..59 are queued. Each is stored shifted by +50 as 0..109, the size of
      // keyDown.
      if (keyCode + 50 >= keyDown.length || keyCode < -50) {
         return;
      }

      keyEventPending = true;
      // When 19 events are already queued, the queue and all keyDown flags are cleared before this
      // event is added.
      if (keyQueueCount >= 19) {

         clearKeys();
      }

      keyCode += 50;
      // The press is only queued here. `keyDown` and the handlers change when `processKeyQueue`
      // runs on the game thread.
      queuedKeys[keyQueueCount] = keyCode;
      queuedKeyDown[keyQueueCount] = true;
      ++keyQueueCount;
   }

   /**
    * Queues a release under the same range check and overflow rule as `keyPressed`.
    */
   public void keyReleased(int keyCode) {
      if (keyCode + 50 >= keyDown.length || keyCode < -50) {
         return;
      }

      keyEventPending = true;
      if (keyQueueCount >= 19) {

         clearKeys();
      }

      keyCode += 50;
      queuedKeys[keyQueueCount] = keyCode;
      queuedKeyDown[keyQueueCount] = false;
      ++keyQueueCount;
   }

   /**
    * Applies the queued events in order. A press sets `keyDown` and goes to the menu or game
    * handler. A release is passed on only while the key is held, so a release whose press was
    * cleared by `clearKeys` is dropped.
    */
   public void processKeyQueue() {
      for (int i = 0; i < keyQueueCount; ++i) {
         int keyCode = queuedKeys[i];

         boolean isDown = queuedKeyDown[i];
         if (isDown) {
            keyDown[keyCode] = true;
            if (!inGame) {
                menuKeyPressed(keyCode);
            } else {
                handleGameKey(keyCode);
            }
         } else if (keyDown[keyCode]) {
            keyDown[keyCode] = false;
            if (!inGame) {
                menuKeyReleased(keyCode);
            } else {
                gameKeyReleased(keyCode);
            }
         }
      }

      keyQueueCount = 0;
   }

   public static boolean isEqual(int first, int second) {
      return first == second;
   }

   /**
    * True when any of the listed shifted codes is currently held.
    */
   public static boolean anyKeyPressed(short[] keys) {
      for (int i = 0; i < keys.length; ++i) {
         if (keyDown[keys[i]]) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when `key` equals one of the listed shifted codes.
    */
   public static boolean containsKey(int key, short[] keys) {
      for (int i = 0; i < keys.length; ++i) {
         if (key == keys[i]) {
            return true;
         }
      }

      return false;
   }

    // 数字键码转为 0..9，其他键返回 -1
    public static int keyToDigit(int code) {
        // Shifted codes 98 to 107 are raw codes 48 to 57.
        int digit = code - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    public void requestRepaint() {
        // drawn is cleared before the request so waiters block until this paint finishes. paint
        // ignores calls without paintRequested, so other system repaints draw nothing.
        drawn = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    @Override
    public void paint(Graphics g) {

        // Any system repaint that was not requested draws nothing.
        if (!paintRequested) return;
        paintRequested = false;

        // Stores the `Graphics` so that the draw methods without a `Graphics` parameter can use
        // it.
        graphics = g;

        // The spinner has priority, then the menus when not in game, otherwise the game frame.
        if (showingSpinner) {
            drawSpinner();
        } else if (!inGame) {
            drawScreen();
        } else renderFrame();

        drawn = true;
    }

    /**
     * @brief
     *  请求绘制等待画面，并等待绘制完成
     */
    public static void waitForPaint() {

        // Returns while a paint is still outstanding (`drawn` false), so a load never waits on a
        // second request.
        if (!drawn) return;

        repaintNeeded = false;
        showingSpinner = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {

            }
        } while (!drawn);

        showingSpinner = false;
    }

    /**
     * @brief
     *  重置帧计时状态
     */
    public static void resetTiming() {
        // Clears the timing state and frame counter and restarts the game clock at 0, for a fresh
        // round or after one.
        frameNumber = 0;
        rawTime = 0;
        previousTime = 0;
        sampleCount = 0;
        // Elapsed time is measured from this base; timeSamples is cleared so averaging restarts.
        clockBase = (int)System.currentTimeMillis();
        frameDelta = 0;
        currentTime = 0;
        smoothedTime = 0;
        exitRequested = false;

        for (int i = 0; i < 4; i++) timeSamples[i] = 0;

        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * @brief
     *  每帧更新平滑后的游戏时间
     */
    public static void updateFrameTiming() {
        frameNumber ++;

        /** 上一帧的时间 */
        previousTime = smoothedTime;

        /** 根据系统时间算出经过的毫秒数，跳变超过一秒时校正起点 */
        rawTime = (int)System.currentTimeMillis() - clockBase;

        // A jump of more than a second either way moves `clockBase`, so a paused or adjusted clock
        // does not leap the game forward.
        int delta = rawTime - previousTime;
        if (delta < -1000 || delta > 1000) {
            clockBase += delta;
            rawTime = (int)System.currentTimeMillis() - clockBase;
        }

        // Shifts the four-sample window left and adds the newest sample at the end.
        for (int i = 0; i < 3; i++) timeSamples[i] = timeSamples[i + 1];
        timeSamples[3] = rawTime;

        if (sampleCount < 4) sampleCount ++;

        /** 计算出来的平均每帧时长，平滑处理保留 4 次时间 */
        avgFrameTime = (rawTime - timeSamples[4 - sampleCount]) / sampleCount;
        // `smoothedTime` first moves by the average frame time, then by a quarter of its remaining
        // gap to `rawTime`. For example, from 40 with average 12 and `rawTime` 60 it becomes 52,
        // then 52 + 2 = 54.
        smoothedTime += avgFrameTime;
        smoothedTime += (rawTime - smoothedTime) >> 2;

        frameDelta = smoothedTime - previousTime;

        // `currentTime` stands still in menus and after `exitRequested`.
        if (inGame && !exitRequested) currentTime += frameDelta;
        if (smoothedTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothedTime;
        }
    }

    /**
     * Runs once. It loads the options, label group 1, image group 2 and sound group 3 and builds
     * the menus. `initialized` is set after the first labels load, so the later loads show the
     * spinner.
     */
    public static void initGame() {
        if(initialized)
            return;
        loadOptions();
        loadTextGroup(1);
        initialized = true;
        loadImageGroup(2);
        loadSoundGroup(3);
        initMenu();
        refreshLayout();
    }

    /**
     * The game loop. Each pass runs timing, input, then either the game tick or the menu update,
     * and switches between them when one reports it is done. It then repaints and waits.
     * `gameThread` is checked after every step so that `stopGame` ends the loop promptly.
     */
    public void run() {

        drawn = true;

        // 加载初始配置表
        initGame();
        gameStarted = false;
        inGame = false;
        showingSpinner = false;
        repaintNeeded = false;
        fullRepaint = true;
        updateMenu();
        clearKeys();

        while (gameThread != null) {
            updateFrameTiming();
            processKeyQueue();
            if (gameThread == null) return;

            if (inGame) {
                // `tickFrame` returning false ends the round: the event is cleaned up, timing
                // resets and the main menu returns.
                if (!tickFrame()) {
                    if (gameThread == null) return;
                    finishRound();
                    resetTiming();
                    gameStarted = false;
                    inGame = false;
                    fullRepaint = true;
                    repaintNeeded = false;
                    updateMenu();
                    clearKeys();
                }
            } else {
                // `updateScrollState` returning false means the menu confirmed a game. A new round
                // starts only when no session is running; otherwise play resumes.
                if (!updateScrollState()) {
                    if (gameThread == null) return;
                    repaintNeeded = false;
                    fullRepaint = true;
                    if (!gameStarted) {
                        clearSelection();
                        resetTiming();
                        startRound();
                    }
                    gameStarted = true;
                    inGame = true;
                    clearKeys();
                }
            }

            if (gameThread == null) return;

            // 请求重绘并等待绘制完成
            if (repaintNeeded) {
                // `drawn` stays false until `paint` finishes, and the loop also waits out any
                // burst of key events.
                instance.requestRepaint();

                // Keeps waiting while keyEventPending is set again during a yield.
                do {
                    keyEventPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {

                    }
                } while (!drawn || keyEventPending);

                repaintNeeded = false;
            } else {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Only moves the spinner. It does nothing before `initGame` has loaded the first label group.
     */
    public static void showLoadProgress(int kind, int index) {
        if (!initialized) return;
        updateFrameTiming();
        updateSpinner(kind, index);
        fullRepaint = true;
    }

    /**
     * Going to the background drops from the game to the pause menu while keeping the session.
     */
    public void hideNotify() {
        fullRepaint = true;
        if (inGame) returnToMenu();
    }

    /**
     * Coming back repaints everything on the next frame.
     */
    public void showNotify() {
        fullRepaint = true;
        repaintNeeded = true;
    }

    /**
     * Ends the game loop, stops every sound and saves the options.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static void exitApp() {
        mainMidlet.quit();
    }

    /**
     * @brief
     *  离开游戏画面，返回菜单
     */
    public static void returnToMenu() {

        inGame = false;
        fullRepaint = true;

        updateMenu();
    }

    /**
     * A missing record, or one that is not exactly two bytes, is replaced by defaults: sound on,
     * volume 0.
     */
    public static void loadOptions() {

        soundSettings = loadRecord("ropt");

        if (soundSettings == null || soundSettings.length != 2) {

            soundSettings = new byte[2];
            for (int i = 0; i < 2; i++) {
                soundSettings[i] = 0;
            }

            soundSettings[0] = 1; // 默认开启声音
            soundSettings[1] = 0;
        }
    }

    public static void saveOptions() {
        saveRecord("ropt", soundSettings);
    }

    /**
     * Inserts `score` into table `table` ahead of the first row it strictly beats, then renumbers
     * the ranks and saves. Returns the row, or -1 when no row is beaten. An `entryId` of 0 always
     * adds a row, while a nonzero id keeps at most one row for that id.
     */
    public static int addScore(int table, String name, int score, int points, int entryId, String tag) {

        // 初始化分数表
        if (loadedTable != table || scoreValues == null) loadScores(table);

        int row = -1;
        int i;

        // 找出当前分数应该排在第几
        for (i = 0; i < 10; i++)
            if(score > scoreValues[i]) {
                // Adds a fresh row: rows from i down shift one place and row 9 drops off.
                if(entryId == 0)
                {
                    // Each row spans five int columns (score, shown rank, points, seconds, entry
                    // id) and two string columns (name, tag). Every column must shift together, and
                    // row 9 drops off.
                    for(int j = 8; j >= i; j--)
                    { scoreValues[j + 1] = scoreValues[j];
                        scoreValues[j + 11] = scoreValues[j + 10];
                        scoreValues[j + 21] = scoreValues[j + 20];
                        scoreValues[j + 31] = scoreValues[j + 30];
                        scoreValues[j + 41] = scoreValues[j + 40];
                        scoreTexts[j + 1] = scoreTexts[j];
                        scoreTexts[j + 11] = scoreTexts[j + 10];
                    }
                } else {
                    int k = -1;
                    int x;
                    for(x = 0; x < 10; x++)
                        if(scoreValues[x + 40] == entryId) k = x;

                    // A nonzero entryId keeps at most one row. An existing row above the insert
                    // point already scores at least as much, so nothing changes and -1 is
                    // returned. At the insert point it is overwritten in place. Below it, rows
                    // i..k-1 shift down over it.
                    if(k == -1) {
                        for(int j2 = 8; j2 >= i; j2--)
                        { scoreValues[j2 + 1] = scoreValues[j2];
                            scoreValues[j2 + 11] = scoreValues[j2 + 10];
                            scoreValues[j2 + 21] = scoreValues[j2 + 20];
                            scoreValues[j2 + 31] = scoreValues[j2 + 30];
                            scoreValues[j2 + 41] = scoreValues[j2 + 40];
                            scoreTexts[j2 + 1] = scoreTexts[j2];
                            scoreTexts[j2 + 11] = scoreTexts[j2 + 10];
                        }
                    } else {
                        if(k < i)
                        {
                            row = -1;
                            break;
                        }
                        if(k > i)
                        {
                            for(int k1 = k - 1; k1 >= i; k1--)
                            { scoreValues[k1 + 1] = scoreValues[k1];
                                scoreValues[k1 + 11] = scoreValues[k1 + 10];
                                scoreValues[k1 + 21] = scoreValues[k1 + 20];
                                scoreValues[k1 + 31] = scoreValues[k1 + 30];
                                scoreValues[k1 + 41] = scoreValues[k1 + 40];
                                scoreTexts[k1 + 1] = scoreTexts[k1];
                                scoreTexts[k1 + 11] = scoreTexts[k1 + 10];
                            }
                        }
                    }
                }
                // A null name becomes the date as day/month/two-digit year, such as 5/3/09.
                if(name == null)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // `Calendar` field 1 is YEAR, 5 is DAY_OF_MONTH and 2 is MONTH, which counts
                    // from 0; hence the + 1.
                    int year = calendar.get(1) - 2000;
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append(calendar.get(5)).append('/').append(calendar.get(2) + 1).append('/').append(year >= 10 ? (new StringBuffer()).append(year).toString() : (new StringBuffer()).append("0").append(year).toString());
                    name = stringbuffer.toString();
                }
                scoreValues[i] = score;
                scoreValues[i + 10] = i;
                scoreValues[i + 20] = points;
                // Stored in seconds so the value fits an int.
                scoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
                scoreValues[i + 40] = entryId;
                scoreTexts[i] = name;
                scoreTexts[i + 10] = tag == null ? "" : tag;
                row = i;
                break;
            }

        if(row < 0)
            return -1;

        // 更新所有排名
        int rank = 1;
        // Equal scores share the rank of the first of them. For example, scores 900, 900 and 800
        // get ranks 1, 1 and 3.
        int lastScore = -1;

        for(int j1 = 0; j1 < 10; j1++) {
            if(scoreValues[j1] == lastScore) {
                scoreValues[j1 + 10] = rank;
            } else {
                scoreValues[j1 + 10] = j1 + 1;
                rank = j1 + 1;
                lastScore = scoreValues[j1];
            }
        }

        // 保存分数
        saveScores();
        // The returned row is where the score was placed before the ranks were renumbered.
        return row;
    }

    // 加载分数表,如果不存在的则进行初始化
    public static boolean loadScores(int scoreIdx)
    {
        // 初始化变量
        if(scoreValues == null) {
            scoreValues = new int[50];
            scoreTexts = new String[20];
        }

        // The record store name is "420" followed by the table number.
        loadedTable = scoreIdx;

        // 读取保存信息流
        byte[] record = loadRecord(new StringBuffer("420").append(loadedTable).toString());
        // Returns true whenever a record exists, even if reading it failed partway. Returns false
        // after writing defaults.
        if(record != null) {
            try {

                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInput = new DataInputStream(byteInputStream);

                for(int i = 0; i < scoreValues.length; i++)
                    scoreValues[i] = dataInput.readInt();

                for(int i = 0; i < scoreTexts.length; i++)
                    scoreTexts[i] = dataInput.readUTF();

                return true;
            } catch(Exception exception) {

            }
            return true;
        } else {
            createDefaultScores(scoreIdx);
        }
        return false;
    }

    /**
     * Writes the 50 ints and then the 20 strings, the order `loadScores` reads back. Returns false
     * when no table is loaded or the save fails.
     */
    public static boolean saveScores() {

        if (loadedTable < 0) return false;

        ByteArrayOutputStream bytesOutputStream;

        try {
            bytesOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytesOutputStream);

            for (int i = 0; i < scoreValues.length; i++) {
                dataOutputStream.writeInt(scoreValues[i]);
            }

            for (int i = 0; i < scoreTexts.length; i++) {
                dataOutputStream.writeUTF(scoreTexts[i]);
            }
        } catch (Exception e) {
            return false;
        }

        return saveRecord(new StringBuffer("420").append(loadedTable).toString(), bytesOutputStream.toByteArray());
    }

    public static void resetAllScores() {

        // Each default table sets loadedTable and fills the arrays, so the caller's table is
        // loaded again afterwards.
        int scoreIdx = loadedTable;

        for (int i = 0; i < 5; i++) {
            createDefaultScores(i);
        }

        if (scoreIdx >= 0) loadScores(scoreIdx); else loadedTable = scoreIdx;
    }

    /**
     * Fills all ten rows from `defaultScore`, `defaultPoints` and `defaultName`, with ranks 1 to
     * 10, empty tags and entry id 0, then saves the table.
     */
    public static void createDefaultScores(int scoreIdx) {

        // 初始化变量
        if( scoreValues == null ) {
            scoreValues = new int[50];
            scoreTexts = new String[20];
        }

        loadedTable = scoreIdx;

        // 填入默认分数表
        for(int i = 0; i < 10; i++) {
            scoreValues[i + 10] = i + 1;
            scoreValues[i] = defaultScore(scoreIdx, i);
            scoreValues[i + 20] = defaultPoints(scoreIdx, i);
            scoreTexts[i] = defaultName(scoreIdx, i);
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreTexts[i + 10] = "";
        }

        saveScores();
    }

    /**
     * Frees the arrays but leaves `loadedTable` as it is. `addScore` and `loadScores` recreate the
     * arrays when they are null.
     */
    public static void clearScores() {
        scoreValues = null;
        scoreTexts = null;
    }

    /**
     * Builds one line per row for `layoutText`: \024 starts a left-aligned line with rank and
     * name, and \025 puts the score in the right column.
     */
    public static String scoresToString(int scoreIdx) {

        if(loadedTable != scoreIdx) loadScores(scoreIdx);

        StringBuffer stringbuffer = new StringBuffer();

        for(int i = 0; i < 10; i++) {
            stringbuffer.append('\024').append(scoreValues[i + 10]).append(' ').append(scoreTexts[i]).append('\025').append(scoreValues[i]);
        }

        return stringbuffer.toString();
    }

    /**
     * Breaks `words` into lines no wider than `maxWidth` in the given font, filling `lineTexts`
     * and `lineAnchors`, then counts pages. Control codes set the anchor of the following lines:
     * \024 left, \026 centred, \025 right, or in a left-aligned line a split into two columns. For
     * example, 23 lines at 10 per page give 3 pages and `lastTopLine` 13.
     */
    public static void layoutText(int fontSize, String words, int maxWidth, int maxHeight) {
        for(int i = 0; i < lineTexts.length; i++) {
            lineTexts[i] = null;
            lineRightTexts[i] = null;
        }

        // gc 垃圾回收
        System.gc();
        int stringWidth;

        lineWidth = maxWidth;
        // linesPerPage is the number of lines per page, and it is at least 1 even when the area is
        // shorter than one line.
        linesPerPage = maxHeight / getFontHeight(fontSize);
        int lineAnchor;
        int nextAnchor;

        if(linesPerPage < 1)
            linesPerPage = 1;

        lineCount = 0;
        String leftText = null;
        int previousBreak = -1;
        int lastSpaceIndex = -1;
        int twoColumns = 0;
        int columnSplit = -1;
        int hasText = 0;
        lineAnchor = 17;

        for(int charIdx = 0; charIdx < words.length(); charIdx++)  {
            char ch = words.charAt(charIdx);
            boolean mustLineBreak = false;
            boolean breakLongText = false;
            int breakIndex = charIdx;
            nextAnchor = -1;

            // 换行
            if(ch == '\n')
                mustLineBreak = true;
                // 左对齐
            else if(ch == '\024') {
                mustLineBreak = true;
                nextAnchor = 20;
            }
            // 居中
            else if(ch == '\026')  {
                mustLineBreak = true;
                nextAnchor = 17;
            }
            // 右对齐；在左对齐行中则分隔左右两列
            else if(ch == '\025') {
                if(lineAnchor == 20) {
                    twoColumns = 1;
                    leftText = words.substring(previousBreak + 1, charIdx);
                    columnSplit = charIdx;
                    ch = ' ';
                }
                else
                {
                    mustLineBreak = true;
                    nextAnchor = 24;
                }
            }
            else
                hasText = 1;

            // A control code met before any text only switches the anchor, and `previousBreak`
            // moves past it so the code character is not copied.
            if( hasText == 0 && nextAnchor != -1) {
                lineAnchor = nextAnchor;
                mustLineBreak = false;
                nextAnchor = -1;
                previousBreak++;
            }
            // 计算这一行宽度是否超过了界面宽度
            else if( !mustLineBreak ) {
                // Measures the text so far, without the current character. When it is too wide,
                // the line breaks at the column split, else at the last space, else mid-word one
                // character back.
                stringWidth = stringWidthForFont(fontSize, words.substring(previousBreak + 1, charIdx));
                if( stringWidth >= lineWidth )
                {
                    mustLineBreak = true;

                    if( twoColumns != 0 ) {
                        twoColumns = 0;
                        breakIndex = columnSplit;
                        nextAnchor = 24;
                    } else {
                        if( lastSpaceIndex != -1 )
                            breakIndex = lastSpaceIndex;
                        else {
                            breakIndex = charIdx - 1;
                            breakLongText = true;
                        }
                    }
                }
            }

            if( ch == ' ' )
                lastSpaceIndex = charIdx;

            // 如果达到字符串结尾强制换行
            if(!mustLineBreak && charIdx == words.length() - 1) {
                mustLineBreak = true;
                breakIndex = words.length();
            }

            if(mustLineBreak) {
                if(twoColumns != 0) {
                    lineTexts[lineCount] = leftText;
                    lineRightTexts[lineCount] = words.substring(columnSplit + 1, breakIndex);
                    // -65535 marks a two-column line; drawTextLines reads its right part from
                    // lineRightTexts.
                    lineAnchors[lineCount] = -65535;
                    twoColumns = 0;
                } else  {
                    // After a space break the next line starts past `breakIndex`, so the space
                    // itself is dropped.
                    lineTexts[lineCount] = words.substring(previousBreak + 1, breakIndex);
                    lineAnchors[lineCount] = lineAnchor;
                }
                previousBreak = breakIndex;
                // The loop's increment then resumes just after the break.
                charIdx = breakIndex;
                // For a mid-word break, `previousBreak` is stepped back so the character at
                // `breakIndex` starts the next line instead of being lost.
                if(breakLongText) previousBreak--;

                lineCount++;
                lastSpaceIndex = -1;
                hasText = 0;

                if(nextAnchor != -1) lineAnchor = nextAnchor;
            }
        }

        // 计算完整个字符串
        pageCount = 0;
        while(pageCount * linesPerPage < lineCount) pageCount++;
        // lastTopLine is the last usable first-line index, and it is negative when everything fits
        // on one page.
        lastTopLine = lineCount - linesPerPage;

        // gc 垃圾回收
        System.gc();
    }

    /**
     * Draws up to `linesPerPage` lines from `firstLine`, moving down one font height per line.
     * Centred lines are placed at the middle of `lineWidth` and right-aligned ones at its end. A
     * two-column line draws its left part at x and its right part right-aligned at x +
     * `lineWidth`.
     */
    public static void drawTextLines(Graphics g, int fontSize, int x, int y, int firstLine)
    {

        for(int i = firstLine; i < firstLine + linesPerPage && i < lineCount; i++)
        {
            if (i >= 0 && i < 100) {

                int anchor = lineAnchors[i];
                int lineX = x;
                boolean twoColumns = false;

                if (anchor == -65535) {
                    twoColumns = true;
                    anchor = 20;
                }

                if ((anchor & 0x1) != 0)lineX = x + (lineWidth >> 1);
                if ((anchor & 0x8) != 0)lineX = x + lineWidth;

                drawTextWithFont(g, fontSize, lineTexts[i], lineX, y, anchor);
                if (twoColumns) {
                    drawTextWithFont(g, fontSize, lineRightTexts[i], lineX + lineWidth, y, 24);
                }

                y += getFontHeight(fontSize);
            }
        }
    }

    /**
     * Builds the base item attributes as quads of id, kind, state and label. For example, the
     * first quad makes item 0 kind 3, hidden (state 2) with label 38, and `loadSaveData` shows it
     * by setting `itemAttrs[1]`. It then builds the base menus in `parseMenuEntry` layout.
     */
    public static void loadMenuTables() {
        int items[] = new int[60];
        items[1] = 3;
        items[2] = 2;
        items[3] = 38;
        items[4] = 1;
        items[5] = 3;
        items[7] = 3;
        items[8] = 2;
        items[9] = 65537;
        items[11] = 32;
        items[12] = 3;
        items[13] = 327681;
        items[15] = 10;
        items[16] = 4;
        items[17] = 65538;
        items[19] = 33;
        items[20] = 5;
        items[21] = 196609;
        items[23] = 5;
        items[24] = 6;
        items[25] = 262145;
        items[27] = 19;
        items[28] = 7;
        items[29] = 5;
        items[31] = 39;
        items[32] = 8;
        items[33] = 65538;
        items[35] = 71;
        items[36] = 9;
        items[37] = 2;
        items[39] = 35;
        items[40] = 10;
        items[41] = 65539;
        items[43] = 36;
        items[44] = 11;
        items[45] = 2;
        items[47] = 26;
        items[48] = 14;
        items[49] = 65538;
        items[51] = 8;
        items[52] = 12;
        items[53] = 2;
        items[55] = -1;
        items[56] = 13;
        items[57] = 2;
        items[59] = -1;

        // Menu 0 is a list titled by label 7 with items 0, 1, 3, 2, 6 and 5 plus two spare slots.
        // Menu 5 is a page whose content 2 is score table 0.
        int entries[] = new int[38];
        entries[2] = 7;
        entries[3] = 6;
        entries[4] = 2;
        entries[6] = 1;
        entries[7] = 3;
        entries[8] = 2;
        entries[9] = 6;
        entries[10] = 5;
        entries[11] = 1;
        entries[13] = 32;
        entries[14] = 2;
        entries[15] = 2;
        entries[16] = 7;
        entries[17] = 4;
        entries[18] = 2;
        entries[20] = 37;
        entries[21] = 3;
        entries[22] = 2;
        entries[23] = 9;
        entries[24] = 2;
        entries[25] = 10;
        entries[26] = 3;
        entries[27] = 1;
        entries[28] = 5;
        entries[29] = 1;
        entries[30] = 4;
        entries[31] = 1;
        entries[32] = 19;
        entries[33] = 65537;
        entries[34] = 5;
        entries[35] = 1;
        entries[36] = 10;
        entries[37] = 2;

        setAllItemAttributes(items);
        parseAllEntries(entries);
    }

    /**
     * 初始化菜单状态
     */
    public static void initMenu() {

        // The font layout is loaded first because the menu sizes are measured in glyphs.
        loadLayout(256);
        loadMenuTables();
        showingIntro = true;
        introStarted = false;
        gameMenusBuilt = false;
        pendingMenu = -1;
        resumeMenu = -1;
        cursorRowY = -1;
        inMessage = false;
    }

    /**
     * Rebuilds the menu stack from the root. While `showingIntro` is set it prepares the intro;
     * otherwise it opens main menu 0 (plus `pendingMenu`) before a game, or pause menu 2 (or
     * `resumeMenu`) during one.
     */
    public static void updateMenu() {

        if(showingIntro) {
            loadImageGroup(5);
            loadTextGroup(4);
            // Sound is switched off and item 8's confirmation is opened. Accepting runs action 8,
            // which switches sound on; cancelling leaves it off.
            soundSettings[0] = 0;
            canActivateItem(8);
            return;
        }

        // The rows that fit between the title area and the soft keys. With font height 9 that is
        // (208 - 36 - 82) / 9 = 10.
        visibleRows = (208 - getFontHeight(256) * 4 - (getFontHeight(256) * 5 + 37)) / getFontHeight(256);
        menuConfirmed = false;
        resetMenuDepth();

        if(!gameStarted) {
            loadTextGroup(0);
            if(!gameMenusBuilt) {
                buildGameMenus();
                gameMenusBuilt = true;
            }
            pushMenu(0);
            if( pendingMenu != -1 ) {
                pushMenu( pendingMenu );
                pendingMenu = -1;
            }
        } else {
            if(resumeMenu != -1)
            {
                pushMenu(resumeMenu);
                resumeMenu = -1;
                return;
            }
            pushMenu(2);
        }
    }

    public static void clearSelection() {
        releaseTextGroup(0);
        pageText = null;
        messageText = null;
    }

    /**
     * @return
     *  false 表示菜单已确认，开始游戏
     * @brief
     *  保持选中项在可见范围内
     */
    public static boolean updateScrollState() {

        if (showingIntro) {
            if (!introStarted && !inMessage) {
                startIntro();
                introStarted = true;
            }
            repaintNeeded = true;
            return true;
        }

        // A confirmed menu (menuConfirmed) returns false, and run then starts or resumes the game.
        if (menuConfirmed) return false;

        while(firstShownRow > cursor) firstShownRow --;
        while(firstShownRow + visibleRows <= cursor) firstShownRow ++;

        // Menus are redrawn on every pass.
        repaintNeeded = true;
        return true;
    }

    /**
     * Items whose parameter is 1 need confirmation. The first call opens the message, naming the
     * item's label inside `labels[24]`, and returns false. While the message is open it returns
     * true, so the accepted item runs.
     */
    public static boolean canActivateItem(int index) {

        /** attr hi index */
        int subType = itemAttrs[index * 3] >> 16;

        /** 需要先确认提示的项目 */
        if (!inMessage && subType == 1) {
            inMessage = true;
            promptedItem = index;
            messageText = replacePlaceholder(labels[24], labels[ itemAttrs[index * 3 + 2] ], 1);
            return false;
        }

        return true;
    }

    /**
     * Action 1 selects, and 2 and 3 raise and lower a value. Kind 1 opens submenu `param`, kind 4
     * toggles option `param`, kind 5 steps a level, kind 2 runs the action with the item's id, and
     * kind 3 changes mode with it.
     */
    public static void handleMenuItem(int index, int action) {
        /** item attr hi */
        int attributes = itemAttrs[index * 3];

        int attrHi = attributes >> 16;
        int attrLow = attributes & 0xffff;

        /** open sub menu */
        if( attrLow == 1 && action == 1 ) pushMenu(attrHi );

        /** toggle option */
        if(attrLow == 4 && action == 1) {

            // Flips `soundSettings[param]` between 0 and 1 and saves at once. Switching sound off
            // also stops every sound.
            soundSettings[attrHi] = (byte)(1 - soundSettings[attrHi]);
            saveOptions();

            if(attrHi == 0) stopAllSounds();

        }

        /** adjust option value */
        if(attrLow == 5)
        {
            if( action == 1 )  adjustSoundSetting( attrHi, 100 );
            if( action == 2 )  adjustSoundSetting( attrHi, 1 );
            if( action == 3 )  adjustSoundSetting( attrHi, -1 );
            if( attrHi == 0 && soundSettings[ attrHi ] == 0) stopAllSounds();
            saveOptions();
        }

        /** type 2 */
        if(attrLow == 2 && action == 1 && canActivateItem(index)) runAction(index);

        /** type 3 */
        if(attrLow == 3 && action == 1 && canActivateItem(index)) changeMode(index);

    }

    /**
     * The item id selects the action: 9 confirms the menu, 14 exits, 11 goes back, 12 accepts and
     * 13 cancels the message, 4 resets all scores, and 8 switches sound on.
     */
    public static void runAction(int rawAction) {
        if(rawAction  == 9) menuConfirmed = true;
        if(rawAction == 14) exitApp();
        if(rawAction == 11) popMenu();
        if(rawAction == 12) {
            handleMenuItem(promptedItem, 1);
            inMessage = false;
        }
        if(rawAction == 13) inMessage = false;
        if(rawAction == 4) resetAllScores();
        if(rawAction == 8) {
            // Switching sound on with volume 0 would stay silent, so the volume is raised to 64
            // first.
            if(soundSettings[1] == 0) soundSettings[1] = 64; // 设定默认音量为 64
            soundSettings[0] = 1; // enable sounds
            updateMusicVolume( soundSettings[1] );
        }
    }

  /**
   * Messages take keys first, then the intro. After that, pages scroll, custom screens use their
   * own handler, and lists move the cursor and act on the current item.
   */
  public static void menuKeyPressed(int key)
  {
    if (inMessage)
    {
      if (containsKey(key, keyBindings[2])) {
        handleMenuItem(12, 1);
      }
      // Shifted code 43, written here as '+', acts as cancel or back.
      if (isEqual(key, '+')) {
        handleMenuItem(13, 1);
      }
      return;
    }

    if (showingIntro)
    {
      if (containsKey(key, keyBindings[4]))
      {
        showingIntro = false;
        releaseImageGroup(5);
        releaseTextGroup(4);

        updateMenu();
      }
      return;
    }

    switch (menuType) {
    case 0:
    default:
      break;

    case 1:
      if (containsKey(key, keyBindings[1])) {
        topLine += 1;
      }
      if (containsKey(key, keyBindings[0])) {
        topLine -= 1;
      }
      // The page scroll clamps to 0..lastTopLine and does not wrap.
      if (topLine > lastTopLine) { topLine = lastTopLine;
      }
      if (topLine < 0) { topLine = 0;
      }
      break;

    case 2:
      // Screen handlers get the key first, and the blink restarts so a moved highlight shows at
      // once.
      handleScreenKey(key, menuStack[menuDepth]);

      if ((containsKey(key, keyBindings[0])) ||
        (containsKey(key, keyBindings[1])))
      {
        blinkOn = true;
        lastBlinkTime = smoothedTime;
      }
      return;
    }

    if (menuType == 0)
    {
      int step = 0;
      if (containsKey(key, keyBindings[0])) {
        step = -1;
      }
      if (containsKey(key, keyBindings[1])) {
        step = 1;
      }

      // Move the cursor, wrapping around and skipping disabled entries
      while (step != 0) {
        blinkOn = true;
        lastBlinkTime = smoothedTime;
        cursor += step;
        if (cursor < 0) {
          cursor = (shownItemCount - 1);
        }
        if (cursor >= shownItemCount) {
          cursor = 0;
        }
        // The cursor skips entries whose state is not 0. The list needs at least one entry with
        // state 0 for this loop to end.
        if (itemAttrs[(shownItems[cursor] * 3 + 1)] == 0) {
          step = 0;
        }
      }

      int itemId = shownItems[cursor];

      if ((containsKey(key, keyBindings[2])) ||
        (containsKey(key, keyBindings[5])) ||
        (containsKey(key, keyBindings[6])))
      {
        // Keys in row 2 give action 1, row 5 gives 2 and row 6 gives 3, in that order of
        // precedence.
        int action = 1;
        if (!containsKey(key, keyBindings[2])) {
          if (containsKey(key, keyBindings[5])) {
            action = 2;
          } else if (containsKey(key, keyBindings[6])) {
            action = 3;
          }
        }
        handleMenuItem(itemId, action);
      }
    }

    // Back: at the root it resumes the game through item 9 or asks to exit through item 14;
    // deeper, it pops a level through item 11.
    if (isEqual(key, '+')) {
      if (menuDepth == 0) {
        if (gameStarted) {
          handleMenuItem(9, 1);
        } else {
          handleMenuItem(14, 1);
        }
      } else {
        handleMenuItem(11, 1);
      }
    }
  }

  public static void menuKeyReleased(int key)
  {
    if ((menuType == 2) &&
      (!isEqual(key, '+'))) {
      screenKeyReleased(key, menuStack[menuDepth]);
    }
  }

  /**
   * -1 means the stack is empty, so the next `pushMenu` stores at index 0.
   */
  public static void resetMenuDepth()
  {
    menuDepth = -1;
  }

  /**
   * Reads the top menu's type and title and prepares it: lists collect their visible entries,
   * pages lay out their text, and screens call `openScreen`.
   */
  public static void loadCurrentMenu()
  {
    int menuId = menuStack[menuDepth];

    menuType = menus[menuId][0];
    menuTitle = menus[menuId][1];
    shownItemCount = 0;
    firstShownRow = 0;

    if (menuType == 0) {
      // Collect the entries that are not hidden
      for (int j = 2; j < menus[menuId].length; j++)
        if ((menus[menuId][j] != -1) &&
          (itemAttrs[(menus[menuId][j] * 3 + 1)] != 2))
        {
          shownItems[shownItemCount] = menus[menuId][j];
          shownItemCount += 1;
        }
    } else if (menuType == 1) {
      // Low 16 bits: content kind, high 16 bits: content index
      int content = menus[menuId][2];
      int contentIndex = content >> 16;
      switch (content & 0xFFFF) {
      case 1:
        pageText = labels[contentIndex];
        if (menuId == 3) {
          // Page 3 gets `labels[2]` appended after a blank line.
          pageText = new StringBuffer().append(pageText).append("\n\n").append(labels[2]).toString();
        }
        break;
      case 2:
        if (contentIndex < 256) {
          pageText = scoresToString(contentIndex);
        }
        break;
      }
      // The text area is 176 - 4h wide and as tall as the list area, so h = 9 gives 140 x 90.
      layoutText(256, pageText, 176 - getFontHeight(256) * 2 - getFontHeight(256) * 2, 208 - getFontHeight(256) * 4 - (getFontHeight(256) * 5 + 37));

      // A text page counts as one entry, so shownItemCount becomes 1.
      topLine = 0;shownItemCount += 1;
    } else if (menuType == 2) {
      openScreen(menuId);
    }
  }

  /**
   * Saves the cursor of the menu being left, then opens `menuId` with cursor 0.
   */
  public static void pushMenu(int menuId)
  {
    if (menuDepth >= 0) {
      savedCursors[menuDepth] = cursor;
    }
    menuDepth += 1;
    menuStack[menuDepth] = menuId;
    cursor = 0;
    loadCurrentMenu();
  }

  /**
   * Returns to the previous menu with its saved cursor. `firstShownRow` restarts at 0, and
   * `updateScrollState` scrolls the cursor back into view.
   */
  public static void popMenu()
  {
    menuDepth -= 1;
    cursor = savedCursors[menuDepth];
    loadCurrentMenu();
  }

  /**
   * Returns the item's position in the list part of the menu, or -1 when it is absent.
   */
  public static int findItemIndex(int menuId, int itemId)
  {
    int[] menu = menus[menuId];
    for (int i = 2; i < menu.length; i++) {
      if (menu[i] == itemId) {
        return i - 2;
      }
    }
    return -1;
  }

  /**
   * Shifts the later slots right by one and loses the last slot, so list menus keep spare -1 slots
   * for inserts.
   */
  public static void insertItem(int menuId, int newItemId, int beforeItemId)
  {
    int index = findItemIndex(menuId, beforeItemId);
    int[] menu = menus[menuId];
    for (int j = menu.length - 2; j >= index + 2; j--) {
      menu[(j + 1)] = menu[j];
    }
    menu[(index + 2)] = newItemId;
  }

  /**
   * Inserting before the old item and then removing it leaves the new id at the old position.
   */
  public static void replaceItem(int menuId, int newItemId, int oldItemId)
  {
    insertItem(menuId, newItemId, oldItemId);
    removeItem(menuId, oldItemId);
  }

  /**
   * Shifts the later slots left and fills the last slot with -1.
   */
  public static void removeItem(int menuId, int itemId)
  {
    int index = findItemIndex(menuId, itemId);
    int[] menu = menus[menuId];
    for (int j = 2 + index; j < menu.length - 1; j++) {
      menu[j] = menu[(j + 1)];
    }
    menu[(menu.length - 1)] = -1;
  }

  /**
   * Writes one item's three attribute ints at `itemId * 3`.
   */
  public static void setItemAttributes(int itemId, int kind, int state, int labelId)
  {
    itemAttrs[(itemId * 3)] = kind;
    itemAttrs[(itemId * 3 + 1)] = state;
    itemAttrs[(itemId * 3 + 2)] = labelId;
  }

  /**
   * Stores the array itself, so later inserts and removes edit the menu in place.
   */
  public static void setMenuItems(int menuId, int[] menu)
  {
    menus[menuId] = menu;
  }

  // Entry layout: id, type, title; type 0 adds the item count, the number of spare
  // slots and the items, type 1 adds one content value. Returns the entry's length.
  public static int parseMenuEntry(int[] entries, int offset)
  {
    int menuId = entries[offset];

    int type = entries[(offset + 1)];

    int length = 2;
    int itemCount = 0;

    if (type == 0) {
      itemCount = entries[(offset + 3)];

      // A list with 3 items and 2 spare slots gets length 2 + 5 = 7, with the spares filled with
      // -1.
      length += itemCount + entries[(offset + 4)];
    } else if (type == 1) {
      length++;
    }
    int[] menu = new int[length];

    menu[0] = type;

    menu[1] = entries[(offset + 2)];

    if (type == 0) {
      for (int n = 2; n < length; n++) {
        if (n - 2 < itemCount) {
          menu[n] = entries[(offset + 3 + n)];
        }
        else
        {
          menu[n] = -1;
        }
      }
    } else if (type == 1) {
      menu[2] = entries[(offset + 3)];
    }
    setMenuItems(menuId, menu);

    if (type == 0) {
      // A list entry uses five header ints plus its items; the spare count is only a length and is
      // not stored in `entries`.
      return itemCount + 5;
    }

    // A type 1 entry uses 4 ints, and any other type uses 3.
    return length + 1;
  }

  /**
   * Each entry's returned length moves the offset to the next entry, so `entries` must hold whole
   * entries back to back.
   */
  public static void parseAllEntries(int[] entries)
  {
    for (int i = 0; i < entries.length;) {
      i += parseMenuEntry(entries, i);
    }
  }

  /**
   * Reads the array as quads of id, kind, state and label.
   */
  public static void setAllItemAttributes(int[] attributes)
  {
    for (int i = 0; i < attributes.length; i += 4) {
      setItemAttributes(attributes[(i + 0)], attributes[(i + 1)], attributes[(i + 2)], attributes[(i + 3)]);
    }
  }

  /**
   * The width of the current row's text as `drawScreen` shows it, used to place the highlight
   * bars. Level items add the bar width.
   */
  public static int measureCurrentItem(int fontId)
  {
    int width = 0;

    int slotWidth = 0;
    int itemId = shownItems[cursor];

    StringBuffer text = new StringBuffer(labels[itemAttrs[(itemId * 3 + 2)]]);

    if ((itemAttrs[(itemId * 3)] & 0xFFFF) == 4) {
      text.append(" : ");

      text.append(soundSettings[(itemAttrs[(itemId * 3)] >> 16)] != 0 ? labels[30] : labels[31]);

      width = stringWidthForFont(fontId, text.toString());
    }
    else if ((itemAttrs[(itemId * 3)] & 0xFFFF) == 5)
    {
      slotWidth = getBarWidth(itemAttrs[(itemId * 3)] >> 16);
      text.append(" : ");
      width = stringWidthForFont(fontId, text.toString()) + slotWidth;
    }
    else
    {
      width = stringWidthForFont(fontId, text.toString());
    }
    return width;
  }

  /**
   * Draws four copies offset by one pixel in the outline colour, then the text on top.
   */
  public static void drawOutlinedText(Graphics g, int fontId, String text, int outlineColor, int textColor, int x, int y, int anchor)
  {
    g.setColor(outlineColor);

    drawTextWithFont(g, fontId, text, x + 1, y, anchor);
    drawTextWithFont(g, fontId, text, x - 1, y, anchor);
    drawTextWithFont(g, fontId, text, x, y + 1, anchor);
    drawTextWithFont(g, fontId, text, x, y - 1, anchor);

    g.setColor(textColor);

    drawTextWithFont(g, fontId, text, x, y, anchor);
  }

  /**
   * Triangles centred on x 88 in the soft-key row, pointing up above y and down below it.
   */
  public static void drawVerticalArrows(boolean up, boolean down)
  {
    graphics.setColor(0);

    int y = 208 - getFontHeight(0) - 1 + (getFontHeight(256) >> 1);
    int height = getFontHeight(256) >> 1;
    int halfWidth = height;

    int x = 88;
    if (up) {
      fillTriangle(graphics, x - halfWidth, y - 1, x, y - height - 1, x + halfWidth, y - 1);
    }

    if (down) {
      fillTriangle(graphics, x - halfWidth, y + 1, x, y + height + 1, x + halfWidth, y + 1);
    }

    graphics.setColor(16711680);

    // Draw again one pixel off to leave a shadow
    x++;
    y--;
    if (up) {
      fillTriangle(graphics, x - halfWidth, y - 1, x, y - height - 1, x + halfWidth, y - 1);
    }

    if (down) {
      fillTriangle(graphics, x - halfWidth, y + 1, x, y + height + 1, x + halfWidth, y + 1);
    }
  }

  public static void drawHorizontalArrows(boolean left, boolean right)
  {
    graphics.setColor(0);

    int y = 208 - getFontHeight(0) - 1 + (getFontHeight(256) >> 1);

    int halfHeight = getFontHeight(256) >> 1;

    // Forces an odd tip distance. For example, half height 4 gives 5.
    int tipOffset = (halfHeight & 0x1) != 0 ? halfHeight : halfHeight + 1;

    int x = 88;

    if (left) {
      fillTriangle(graphics, x - 1, y - halfHeight, x - tipOffset, y, x - 1, y + halfHeight);
    }

    if (right) {
      fillTriangle(graphics, x + 1, y - halfHeight, x + tipOffset, y, x + 1, y + halfHeight);
    }
    graphics.setColor(16711680);

    x++;
    y--;
    if (left) {
      fillTriangle(graphics, x - 1, y - halfHeight, x - tipOffset, y, x - 1, y + halfHeight);
    }

    if (right) {
      fillTriangle(graphics, x + 1, y - halfHeight, x + tipOffset, y, x + 1, y + halfHeight);
    }
  }

  /**
   * The left label is anchored top-left at x 2 and the right label top-right at x 174, both on the
   * bottom row.
   */
  public static void drawSoftKeyLabels(int leftLabel, int rightLabel)
  {
    if (leftLabel != -1) {
      drawOutlinedText(graphics, 0, labels[leftLabel], 0, 16777215, 2, 208 - getFontHeight(0) - 1, 20);
    }
    if (rightLabel != -1) {
      drawOutlinedText(graphics, 0, labels[rightLabel], 0, 16777215, 174, 208 - getFontHeight(0) - 1, 24);
    }
  }

  /**
   * The menu painter: the confirmation box, the intro, or the framed menu with its title and the
   * current list, page or custom screen.
   */
  public static void drawScreen()
  {
    setClipRect(graphics, 0, 0, 176, 208);

    if (menuType == 0) {
      // Example: font height 16, cursor 2 and firstShownRow 0 give 37 + 80 + 34 = 151. Inside a
      // message this value is -1.
      cursorRowY = (37 + getFontHeight(256) * 5 + (cursor - firstShownRow) * (getFontHeight(256) + 1));
    }
    else {
      cursorRowY = -1;
    }
    if (inMessage)
    {
      cursorRowY = -1;
      drawMenuFrame();
      graphics.setColor(16748288);
      drawTextWithFont(graphics, 256, messageText, 88, 104, 33);

      drawSoftKeyLabels(22, 23);
      return;
    }

    if (showingIntro)
    {
      drawIntro();

      drawSoftKeyLabels(72, -1);
      return;
    }

    drawMenuFrame();

    int y = 37 + getFontHeight(256) * 5;
    int color = 16748288;

    graphics.setColor(color);

    drawTextWithFont(graphics, 256, labels[menuTitle], 88, 37 + getFontHeight(256) * 3, 17);

    int leftLabel = -1;int otherLabel = -1;boolean canScrollUp = false;boolean canScrollDown = false;

    // The right soft key reads back in a submenu, otherwise label 29 or 28 depending on
    // `gameStarted`.
    int rightLabel = menuDepth > 0 ? 26 : gameStarted ? 29 : 28;

    switch (menuType) {
    case 0:
      for (int row = firstShownRow; (row < shownItemCount) && (row - firstShownRow < visibleRows); row++) {
        int itemId = shownItems[row];
        int settingIndex = itemAttrs[(itemId * 3)] >> 16;
        int kind = itemAttrs[(itemId * 3)] & 0xFFFF;
        int state = itemAttrs[(itemId * 3 + 1)];

        int labelId = itemAttrs[(itemId * 3 + 2)];

        String text = labels[labelId];
        color = 16748288;

        String prefix;

        // Kind 4: on/off toggle
        if (kind == 4) {
          prefix = new StringBuffer().append(text).append(" : ").toString();

          StringBuffer toggleText = new StringBuffer(prefix);

          // Toggle rows show label 30 or 31 after the colon.
          text = soundSettings[settingIndex] == 1 ? toggleText.append(labels[30]).toString() : toggleText.append(labels[31]).toString();
        }

        int textX = 88;

        // Kind 5: level bar beside the label
        if (kind == 5) {
          prefix = new StringBuffer().append(text).append(" : ").toString();

          int prefixWidth = stringWidthForFont(256, prefix);
          int barWidth = getBarWidth(settingIndex);

          // Centres the label and bar together at 88, then centres the label on its own part. For
          // example, prefix 40 and bar 44 give bar x 88 - 42 + 40 = 86 and label centre 66.
          int barX = 88 - (prefixWidth + barWidth >> 1) + prefixWidth;
          textX = barX - (prefixWidth >> 1);

          // The bar of setting 0 shows the volume, setting 1.
          if (settingIndex == 0) {
            drawProgressBar(graphics, barX, y, getBarWidth(1), getFontHeight(256), soundSettings[1], 1);
          }
          else
          {
            drawProgressBar(graphics, barX, y, getBarWidth(settingIndex), getFontHeight(256), soundSettings[settingIndex], settingIndex);
          }

          if (row == cursor) {
            drawHorizontalArrows(true, true);
          }

          text = prefix;
        }

        // State 1 rows use their own colour. The cursor row sets the left soft key to 27 for
        // adjustable items and 25 otherwise.
        if (state == 1) {
          color = 5592405;
        }
        else if (row == cursor) {
          color = 16768768;
          leftLabel = (kind == 4) || (kind == 5) ? 27 : 25;
        }

        graphics.setColor(color);

        drawTextWithFont(graphics, 256, text, textX, y, 17);
        y += getFontHeight(256) + 1;
      }

      if (firstShownRow > 0) {
        canScrollUp = true;
      }
      if (firstShownRow < shownItemCount - visibleRows) {
        canScrollDown = true;
      }
      drawVerticalArrows(canScrollUp, canScrollDown);

      drawSoftKeyLabels(leftLabel, rightLabel);

      break;
    case 1:
      graphics.setColor(16748288);
      drawTextLines(graphics, 256, getFontHeight(256) * 2, 37 + getFontHeight(256) * 5, topLine);

      if (topLine > 0) {
        canScrollUp = true;
      }
      if (topLine < lastTopLine) {
        canScrollDown = true;
      }
      drawVerticalArrows(canScrollUp, canScrollDown);

      drawSoftKeyLabels(leftLabel, rightLabel);

      break;
    case 2:
      drawCustomScreen(menuStack[menuDepth]);
      break; }
  }

  /**
   * Only setting 0 is handled. Delta 100 toggles the volume between 0 and 64, a positive delta
   * steps up by 8 wrapping past 64 to 0, and a negative delta steps down by 8 wrapping below 0 to
   * 64. Sound is on exactly when the volume is nonzero.
   */
  public static void adjustSoundSetting(int settingIndex, int delta)
  {
    if (settingIndex == 0) {
      if (delta == 100)
      {
        if (soundSettings[1] > 0) {
          soundSettings[1] = 0;
        } else
          soundSettings[1] = 64;
      }
      else if (delta > 0) {
        soundSettings[1] = ((byte)(soundSettings[1] + 8));

        if (soundSettings[1] > 64) {
          soundSettings[1] = 0;
        }
      } else {
        soundSettings[1] = ((byte)(soundSettings[1] - 8));

        if (soundSettings[1] < 0) {
          soundSettings[1] = 64;
        }
      }

      if (soundSettings[1] == 0) {
        soundSettings[0] = 0;
      } else {
        soundSettings[0] = 1;
      }
      updateMusicVolume(soundSettings[1]);
      return;
    }
  }

  public static int getBarWidth(int settingIndex)
  {
    return 44;
  }

  /**
   * Lights `level * 8 >> 6` of eight segments, so level 24 lights 3. With width 44 the segments
   * sit 5 px apart and are 4 px wide.
   */
  public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int level, int settingIndex)
  {
    // Eight segments, width in 24.8 fixed point
    width <<= 8;
    int segment = width / 8;
    for (int i = 0; i < 8; i++) {
      if (level * 8 >> 6 > i) {
        g.setColor(-1);
      } else
        g.setColor(-12303292);
      g.fillRect(x + i * (segment >> 8), y + 1, (segment >> 8) - 1, height - 2);
    }
  }

  public static int absValue(int value)
  {
    return value < 0 ? -value : value;
  }

  /**
   * Creates the generator on first use.
   */
  public static int randomNonNegative()
  {
    if (random == null) {
      random = new Random();
    }
    return absValue(random.nextInt());
  }

  public static void initTrigTables()
  {
    if (sinTable != null)
      return;
    sinTable = new int[360];
    cosTable = new int[360];

    // cos(0) and cos(1 degree) in 2.30 fixed point; tables hold 16.16 values
    long previous = 1073741824L;
    long current = 1073578287L;

    // `>> 14` turns 2.30 into 16.16, so cos 0 is 65536.
    cosTable[0] = (int)(previous >> 14);
    cosTable[1] = (int)(current >> 14);

    // cos((n + 1)x) = 2cos(x)cos(nx) - cos((n - 1)x)
    for (int i = 2; i < 90; i++)
    {
      // Multiplies by the constant that stands for 2 cos(1 degree) in 2.30 and takes off the term
      // before, which gives the next degree.
      long next = (current * 2147156574L >> 30) - previous;
      cosTable[i] = ((int)(next >> 14));
      previous = current;
      current = next;
    }

    // Only 0 to 89 are computed. 90 to 180 mirror them with the sign flipped, 181 to 359 mirror
    // around 180, and sin(i) is read as cos(i + 270).
    cosTable[90] = 0;
    for (int i = 89; i > 0; i--)
      cosTable[(90 + i)] = (-cosTable[(90 - i)]);
    cosTable[180] = -65536;
    for (int i = 179; i > 0; i--)
      cosTable[(180 + i)] = cosTable[(180 - i)];
    for (int i = 359; i >= 0; i--) {
      sinTable[i] = cosTable[((270 + i) % 360)];
    }
  }

  // Newton iteration for the square root of (value << 8)
  public static int integerSqrt(int value)
  {
    // The result is sqrt(value << 8), which is 16 times the root, so 100 gives about 160.
    // Iteration stops once two estimates differ by less than 256. `value` must stay below 2^23 for
    // `value << 8` to fit.
    int tolerance = 256;

    int estimate = value;
    for (;;)
    {
      int previous = estimate;
      if (estimate == 0) {
        previous = 1;
      }

      estimate = previous + (value << 8) / previous >> 1;

      if ((previous - estimate < tolerance) && (estimate - previous < tolerance)) break;
    }
    return estimate;
  }

  /**
   * Writes the session header bytes, then each player's label, total, best, best result and best
   * text. The layout must match `loadSaveData`. Returns null if writing fails.
   */
  public static byte[] buildSaveData()
  {
    byte[] data = null;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
      DataOutputStream out = new DataOutputStream(byteStream);

      out.writeByte(playerCount);
      out.writeByte(stageIndex);
      out.writeByte(currentPlayer);
      out.writeByte(attemptCount);

      for (int i = 0; i < playerCount; i++) {
        ScoreTracker slot = playerSlots[i];
        out.writeUTF(slot.label);
        out.writeInt(slot.total);
        out.writeInt(slot.best);
        out.writeInt(slot.bestResult);
        out.writeUTF(slot.bestText);
      }

      data = byteStream.toByteArray();
    }
    catch (Exception e) {}

    return data;
  }

  /**
   * Reads the continue record into the session fields and shows the continue item. A truncated
   * record leaves `playerSlots` partly filled.
   */
  public static void loadSaveData()
  {
    savedGame = loadRecord("ppgcontinue");
    if (savedGame == null) {
      return;
    }

    // A saved game exists: enable the continue entry
    itemAttrs[1] = 0;

    ByteArrayInputStream byteStream = new ByteArrayInputStream(savedGame);
    DataInputStream in = new DataInputStream(byteStream);
    try
    {
      playerCount = in.readByte();

      stageIndex = in.readByte();
      currentPlayer = in.readByte();

      attemptCount = in.readByte();

      playerSlots = new ScoreTracker[playerCount];
      for (int i = 0; i < playerCount; i++) {
        String label = in.readUTF();

        int total = in.readInt();
        int best = in.readInt();

        int bestResult = in.readInt();

        String bestText = in.readUTF();

        playerSlots[i] = new ScoreTracker(label, total, best, bestResult, bestText);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Hides the continue item, deletes its store and ends resuming. This happens only when a save
   * was loaded.
   */
  public static void clearSaveData()
  {
    if (savedGame != null) {
      // Hide the continue entry again
      itemAttrs[1] = 2;

      deleteRecordStore("ppgcontinue");

      savedGame = null;
      resuming = false;
    }
  }

  /**
   * Fills the box, then draws `frameWidth` frame lines outside it, each one pixel further out.
   */
  public static void fillFramedRect(int x, int y, int width, int height, int fillColor, int frameColor, int frameWidth)
  {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(frameColor);
    for (int i = 1; i <= frameWidth; i++) {
      graphics.drawRect(x - i, y - i, width + (i << 1) - 1, height + (i << 1) - 1);
    }
  }

  // Returns sorted copies of the player slots, highest value first
  public static ScoreTracker[] sortRecords(int sortMode)
  {
    ScoreTracker[] sorted = new ScoreTracker[playerCount];
    for (int i = 0; i < playerCount; i++) {
      sorted[i] = new ScoreTracker(playerSlots[i]);
    }
    // A bubble sort with `playerCount` passes that swaps neighbours when the left one is smaller.
    // Ties keep their order.
    for (int pass = 0; pass < playerCount; pass++)
      for (int j = 0; j < playerCount - 1; j++) {
        int first;
        int second;
        // Totals sort highest first. Modes 1 and 4 negate bestResult, so those list the lowest
        // bestResult first.
        if ((sortMode == 0) || (subState == 8) || (screenMode == 8))
        {
          first = sorted[j].total;
          second = sorted[(j + 1)].total;
        }
        else {
          first = sorted[j].bestResult;
          second = sorted[(j + 1)].bestResult;

          if ((sortMode == 1) || (sortMode == 4)) {
            first = -first;
            second = -second;
          }
        }
        if (first < second) {
          ScoreTracker swap = sorted[j];
          sorted[j] = sorted[(j + 1)];
          sorted[(j + 1)] = swap;
        }
      }
    return sorted;
  }

    /**
     * Splits the text at each "\n" and draws each part centred in a box at `top`. The inner height
     * is 4 + lines * (h + 1), plus a 16 px border.
     */
    public static void drawMessageBox(int top, String text) {
        if(text == null) {
            return;
        }
        Vector lines = new Vector();
        int start = 0;
        int lineEnd = 0;
        while(start < text.length()) {
            lineEnd = text.indexOf("\n", start);

            if(lineEnd == -1) {
                break;
            }
            lines.addElement(text.substring(start, lineEnd));
            start = lineEnd + 1;
        }
        lines.addElement(text.substring(start));
        int innerHeight = 4 + lines.size() * (getFontHeight(256) + 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, top, 176, 16 + innerHeight);
        graphics.setColor(4608172);
        graphics.fillRect(137, top, 13, 16 + innerHeight);
        graphics.setColor(4461056);
        graphics.fillRect(8, top + 8, 160, innerHeight);
        graphics.setColor(5460819);
        graphics.fillRect(0, top + 16 + innerHeight, 176, 1);
        top += 10;

        for(int line = 0; line < lines.size(); ++line) {
            drawTextWithFont(graphics, 256, (String) lines.elementAt(line), 88, top, 17);
            top += getFontHeight(256) + 1;
        }
    }
    /**
     * A 32 px banded strip whose vertical lines repeat every 33 px from `startX`. Nothing is drawn
     * when it lies wholly above the screen.
     */
    public static void drawHeaderBar(int startX, int top) {
        if(top <= -32) {
            return;
        }
        graphics.setColor(3758695);
        graphics.fillRect(0, top, 176, 32);
        graphics.setColor(440573);
        graphics.fillRect(0, top + 6, 176, 8);
        graphics.setColor(11462399);
        graphics.fillRect(0, top + 6 + 1 + 8, 176, 8);

        int lineX = startX;
        graphics.setColor(3758695);

        for(; lineX < 176; lineX += 33) {
            if(lineX > 0) {
                graphics.drawLine(lineX, top + 6, lineX, top + 6 + 1 + 16);
            }
        }

    }
    /**
     * Formats the race time. For example, 75430 ms gives 1:15.43, and under a minute the minutes
     * show as 00.
     */
    public static void updateTimeText() {
        StringBuffer buffer = new StringBuffer(8);
        // The reference time is subtracted here, so timeText shows time since raceStartTime was
        // set.
        elapsedMillis = currentTime - raceStartTime;
        int seconds = elapsedMillis / 1000;
        int hundredths = elapsedMillis % 1000 / 10;
        if(seconds >= 60) {
            buffer.append(seconds / 60);
            buffer.append(":");
            seconds %= 60;
        } else {
            buffer.append("00:");
        }

        if(seconds < 10) {
            buffer.append("0");
        }

        buffer.append(seconds);
        buffer.append(".");
        if(hundredths < 10) {
            buffer.append("0");
        }

        buffer.append(hundredths);
        timeText = buffer.toString();
    }

    /**
     * Table 0 starts at 940 and steps down 20. Tables 1 and 4 hold negated times, so the highest
     * stored value is the fastest. Table 2 starts at 2267 stepping down 43, and table 3 at 26000
     * stepping down 1000.
     */
    public static int defaultScore(int mode, int index) {
        int value = 0;
        if(mode == 0) {
            value = 940 - index * 20;
        } else if(mode == 1) {
            value = -(33000 + index * 3137);
        } else if(mode == 2) {
            value = 2267 - index * 43;
        } else if(mode == 3) {
            value = 27000 - (index + 1) * 1000;
        } else {
            value = -(32000 + index * 1573);
        }

        return value;
    }
    /**
     * Applies the matching defaultScore formula and scales the result. Index 0 gives -250 for
     * modes 1 and 4, 250 for mode 2 and 240 for mode 3. Any other mode returns -1.
     */
    public static int defaultPoints(int mode, int index) {
        int ratio = 0;
        if(mode == 1) {
            ratio = (-90000 - -(33000 + index * 3137)) / 228;
        } else if(mode == 2) {
            ratio = (2267 - index * 43) * 250 / 2267;
        } else if(mode == 3) {
            ratio = (27000 - (index + 1) * 1000) * 250 / 27000;
        } else if(mode == 4) {
            ratio = (-80000 - -(32000 + index * 1573)) / 192;
        } else {
            ratio = -1;
        }

        return ratio;
    }

    /**
     * Every default row gets the same name.
     */
    public static String defaultName(int mode, int index) {
        return "Ace";
    }

    /**
     * Like `updateTimeText` but with no minutes field under a minute, so 5030 ms gives 05.03.
     */
    public static String formatTime(int millis) {
        StringBuffer buffer = new StringBuffer(8);
        int seconds = millis / 1000;
        int hundredths = millis % 1000 / 10;
        if(seconds >= 60) {
            buffer.append(seconds / 60);
            buffer.append(":");
            seconds %= 60;
        }

        if(seconds < 10) {
            buffer.append("0");
        }

        buffer.append(seconds);
        buffer.append(".");
        if(hundredths < 10) {
            buffer.append("0");
        }

        buffer.append(hundredths);
        return buffer.toString();
    }
    /**
     * Table 0 is a plain number. Tables 1 and 4 undo the negation and show a time, and table 3
     * shows a time. Anything else shows hundredths with the unit from `labels[46]`, so 1234 gives
     * 12.34.
     */
    public static String formatValue(int mode, int value) {
        String result = null;
        String fraction = null;
        if(mode == 0) {
            result = new StringBuffer().append(value).toString();
        } else if(mode == 1 || mode == 4) {
            result = formatTime(-value);
        } else if(mode == 3) {
            result = formatTime(value);
        } else {
            int whole = value / 100;
            int rest = value % 100;
            fraction = rest < 10 ? new StringBuffer("0").append(rest).toString() : new StringBuffer().append(rest).toString();
            result = new StringBuffer().append(whole).append('.').append(fraction).append(labels[46]).toString();
        }

        return result;
    }
    /**
     * Draws either a stored top-ten table (from the menu, `subState` 7 or `screenMode` 9) or the
     * session's sorted players (`subState` 6 and 8 or `screenMode` 8).
     */
    public static void drawScoreTable() {
        String title = null;
        ScoreTracker[] records = null;
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 208);
        if(subState != 6 && subState != 8) {
            if(screenMode == 8) {
                shownTable = 0;
            }
        } else {
            shownTable = stageOrder[stageIndex];
        }

        if(shownTable == 0) {
            drawImageAt(graphics, 46, 91, 46, 33, 0);
        } else {
            // Tables 1 to 4 show images 42 to 45, and table 0 shows image 46.
            drawImageAt(graphics, 42 + shownTable - 1, 88, 45, 33, 0);
        }

        fillFramedRect(getFontHeight(256), 62, 176 - (getFontHeight(256) << 1), (getFontHeight(256) + 1) * 13, 5315840, 10521672, 1);
        // When the chosen table differs from loadedTable, scores are reloaded for this frame and
        // the scroll arrows are skipped.
        if(subState != 6 && subState != 8 && screenMode != 8) {
            if(subState != 7 && loadedTable != shownTable) {
                loadScores(shownTable);
            } else {
                boolean canScrollUp = false;
                if(tableScroll > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if(tableScroll < 0) {
                    canScrollDown = true;
                }

                drawVerticalArrows(canScrollUp, canScrollDown);
            }
        } else {
            records = sortRecords(shownTable);
            if(playerCount > 10) {
                boolean canScrollUp = false;
                if(tableScroll > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if(tableScroll < playerCount - 10) {
                    canScrollDown = true;
                }

                drawVerticalArrows(canScrollUp, canScrollDown);
            }
        }

        if(subState != 7 && subState != 6 && subState != 8 && screenMode != 8 && screenMode != 9) {
            leftSoftKey = -1;
        } else {
            leftSoftKey = 38;
        }

        rightSoftKey = !gameStarted ? 26 : 40;
        if(screenMode == 8) {
            title = labels[70];
        } else if(subState == 8) {
            title = labels[67];
        } else if(subState == 6) {
            title = labels[48 + shownTable];
        } else {
            title = labels[48 + shownTable];
        }

        drawTextWithFont(graphics, 256, title, 88, 65, 17);

        for(int dashX = getFontHeight(256) * 2 + 5; dashX < 176 - getFontHeight(256) * 2 - 5; dashX += stringWidthForFont(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", dashX, 65 + getFontHeight(256) - 1, 20);
        }

        int row = 0;
        int offset = tableScroll;
        int rowY = 65 + 2 * getFontHeight(256);

        while(row < 10) {
            String name;
            int position;
            String valueText;
            if(subState != 6 && subState != 8 && screenMode != 8) {
                int score = scoreValues[offset];
                name = scoreTexts[offset];
                position = scoreValues[offset + 10];
                // While the blink is on, rows that match this session's result are highlighted.
                // Stored negated times are flipped for the comparison and flipped back afterwards.
                if(blinkOn && (subState == 7 || screenMode == 9)) {
                    if(shownTable == 1 || shownTable == 4) {
                        score = -score;
                    }

                    // highlight the row that matches one of this session's records
                    for(int slot = 0; slot < playerCount; ++slot) {
                        if(name.equals(playerSlots[slot].label) && (subState == 7 && score == playerSlots[slot].bestResult || screenMode == 9 && score == playerSlots[slot].total)) {
                            graphics.setColor(9371648);
                            graphics.fillRect(getFontHeight(256), rowY, 176 - (getFontHeight(256) << 1), getFontHeight(256));
                            break;
                        }
                    }

                    if(shownTable == 1 || shownTable == 4) {
                        score = -score;
                    }
                }

                valueText = formatValue(shownTable, score);
            } else {
                if(offset >= playerCount) {
                    return;
                }

                name = records[offset].label;
                position = offset + 1;
                if(subState != 8 && screenMode != 8) {
                    if(shownTable == 1 || shownTable == 4) {
                        // This negates the record's bestResult in place on every call for tables 1
                        // and 4.
                        records[offset].bestResult = -records[offset].bestResult;
                    }

                    if((subState == 6 || screenMode == 8) && offset == 0 && records[offset].bestResult > stageRecord) {
                        valueText = new StringBuffer("* ").append(records[offset].bestText).toString();
                    } else {
                        valueText = records[offset].bestText;
                    }
                } else {
                    int total = records[offset].total;
                    if(offset == 0 && total > bestScore) {
                        valueText = new StringBuffer("* ").append(total).toString();
                    } else {
                        valueText = new StringBuffer().append(total).toString();
                    }
                }
            }

            // The rank is padded to two characters, and the value is right-aligned 3 px inside the
            // frame.
            drawTextWithFont(graphics, 256, new StringBuffer().append(position < 10 ? " " : "").append(position).append(".  ").append(name).toString(), getFontHeight(256) + 3, rowY, 20);
            drawTextWithFont(graphics, 256, valueText, getFontHeight(256) + (176 - (getFontHeight(256) << 1)) - 3, rowY, 24);
            ++row;
            rowY += getFontHeight(256) + 1;
            ++offset;
        }

        // The arrows are shown only when browsing tables from the menu, where left and right
        // switch tables.
        if(subState != 7 && screenMode != 8 && subState != 6 && subState != 8 && screenMode != 9 && blinkOn) {
            drawTextWithFont(graphics, 256, "<", getFontHeight(256) + 3, 65, 20);
            drawTextWithFont(graphics, 256, ">", getFontHeight(256) + (176 - (getFontHeight(256) << 1)) - 3, 65, 24);
        }

        if(subState == 6 || subState == 8 || screenMode == 8) {
            records = null;
            System.gc();
        }

    }

    /**
     * Confirm moves the results flow on. Stage results (6) go to the stage table (7) or the
     * standings (8), and then the next stage. The podium (10) goes to the standings (8), and the
     * standings go to the session table (9) or leave. Other keys switch tables in the menu and
     * scroll.
     */
    public static void handleScoreTableKey(int keyCode) {
        if(containsKey(keyCode, keyBindings[11])) {
            if(subState == 6) {
                if(stageBestRow != -1) {
                    // The table of the stage just finished.
                    shownTable = stageOrder[stageIndex];
                    // The stage table is loaded to be shown, and the confirm on `subState` 7 saves
                    // it.
                    loadScores(shownTable);
                    fullRepaint = true;
                    subState = 7;
                    if(stageBestRow < 0) {
                        tableScroll = stageBestRow;
                    } else {
                        tableScroll = 0;
                    }
                } else if(gameMode == 2) {
                    nextStage();
                } else {
                    subState = 8;
                    tableScroll = 0;
                    fullRepaint = true;
                }
            } else if(subState == 7) {
                saveScores();
                shownTable = 0;
                if(stageIndex == stageOrder.length - 1) {
                    nextStage();
                } else {
                    subState = 8;
                    tableScroll = 0;
                    fullRepaint = true;
                }
            } else if(subState == 8) {
                nextStage();
            } else if(screenMode == 10) {
                screenMode = 8;
            } else if(screenMode == 8 || screenMode == 9) {
                // Leaves the session when the session table is already showing or nothing was
                // filed into it.
                if(screenMode != 8 || sessionBestRow == -1) {
                    stopAllSounds();
                    System.gc();
                    releaseSoundGroup(2);
                    screenMode = 3;
                    roundOver = true;
                    System.gc();
                    return;
                }

                screenMode = 9;
                shownTable = 0;
                if(sessionBestRow < 0) {
                    tableScroll = sessionBestRow;
                } else {
                    tableScroll = 0;
                }
            }
        } else {
            // Before a game, left and right keys cycle through tables 0 to 4 and reset the scroll.
            if(!gameStarted) {
                if(containsKey(keyCode, keyBindings[8])) {
                    if(--shownTable < 0) {
                        shownTable = 4;
                    }

                    tableScroll = 0;
                    blinkOn = true;
                }

                if(containsKey(keyCode, keyBindings[7])) {
                    if(++shownTable > 4) {
                        shownTable = 0;
                    }

                    tableScroll = 0;
                    blinkOn = true;
                }
            }

            if(!gameStarted || subState == 7 || screenMode == 9 || (subState == 6 || subState == 8 || screenMode == 8) && playerCount > 10) {
                // The scroll keys keep the first row within 0 and the last full page: 0 for the
                // 10-row tables, playerCount - 10 for the standings.
                if(containsKey(keyCode, keyBindings[9]) && tableScroll > 0) {
                    --tableScroll;
                    fullRepaint = true;
                }

                if(containsKey(keyCode, keyBindings[10]) && tableScroll < (subState == 6 || subState == 8 || screenMode == 8 ? playerCount - 10 : 0)) {
                    ++tableScroll;
                    fullRepaint = true;
                }
            }
        }
    }

    /**
     * Three images drop in one after another. `subState` 1, 3 and 5 slide them and 2, 4 and 6
     * pause 1 s, and a place is listed as each lands. For example, 500 ms into `subState` 1 the
     * first image is at y -71 + 35 = -36.
     */
    public static void drawPodium() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 208);
        int elapsed = currentTime - stateStartTime;
        // Each pause step moves on after 1000 ms and restarts the clock.
        if((subState == 2 || subState == 4 || subState == 6) && elapsed >= 1000) {
            ++subState;
            stateStartTime = currentTime;
            elapsed = 0;
        }

        // each podium image slides in from above during its own step
        if(subState >= 1) {
            int offsetY;
            if(subState == 1) {
                if(elapsed >= 1000) {
                    ++subState;
                    stateStartTime = currentTime;
                    offsetY = 0;
                } else {
                    offsetY = -71 + elapsed * 71 / 1000;
                }
            } else {
                offsetY = 0;
            }

            drawImageAt(graphics, 49, 88, offsetY, 17, 0);
        }

        if(subState >= 3) {
            int offsetY;
            if(subState == 3) {
                if(elapsed >= 1500) {
                    ++subState;
                    stateStartTime = currentTime;
                    offsetY = 0;
                } else {
                    offsetY = -93 + elapsed * 93 / 1500;
                }
            } else {
                offsetY = 0;
            }

            drawImageAt(graphics, 48, 37, offsetY, 17, 0);
        }

        if(subState >= 5) {
            int offsetY;
            if(subState == 5) {
                if(elapsed >= 1500) {
                    ++subState;
                    stateStartTime = currentTime;
                    offsetY = 0;
                } else {
                    offsetY = -90 + elapsed * 90 / 1500;
                }
            } else {
                offsetY = 0;
            }

            drawImageAt(graphics, 47, 137, offsetY, 17, 0);
        }

        int boxY = 208 - (getFontHeight(256) + 1) * 9;
        fillFramedRect(getFontHeight(256) * 2, boxY, 176 - getFontHeight(256) * 2 - getFontHeight(256) * 2, (getFontHeight(256) + 1) * 7, 5315840, 10521672, 1);
        int textY = boxY + (getFontHeight(256) + 1);
        drawTextWithFont(graphics, 256, labels[57], 88, textY, 17);

        for(int dashX = getFontHeight(256) * 2 + 5; dashX < 176 - getFontHeight(256) * 2 - 5; dashX += stringWidthForFont(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", dashX, textY + getFontHeight(256) - 1, 20);
        }

        int rowY = textY + (getFontHeight(256) + 1) * 2;
        int shown = 0;
        ScoreTracker[] records = sortRecords(0);
        if(subState >= 1) {
            ++shown;
        }

        if(subState >= 3) {
            ++shown;
        }

        if(subState >= 5) {
            ++shown;
        }

        int place = 1;
        while(place <= shown) {
            drawTextWithFont(graphics, 256, new StringBuffer().append(place).append(".  ").append(records[place - 1].label).toString(), getFontHeight(256) * 2 + 5, rowY, 20);
            drawTextWithFont(graphics, 256, new StringBuffer().append(records[place - 1].total).toString(), 176 - getFontHeight(256) * 2 - 5, rowY, 24);
            ++place;
            rowY += getFontHeight(256) + 1;
        }
    }

    /**
     * Both intro clocks start from the same `smoothedTime`.
     */
    public static void startIntro() {
        introStartTime = smoothedTime;
        phaseStart = smoothedTime;
        playSound(10, 128, 1);
    }

    public static void drawIntro() {
        // in phases 1 and 4 introX is a 16.16 fixed-point position
        if(introPhase == 1) {
            introX -= introSpeed;
            if(introSpeed > 45056) {
                introSpeed -= 22528;
            }

            // Slows by 22528 per frame until 45056 (0.6875 px), and stops at x 88, which is
            // 5767168 >> 16.
            if(introX >> 16 <= 88) {
                introX = 5767168;
                introPhase = 3;
                phaseStart = smoothedTime;
                introY = 0;
                introSpeed = 45056;
            }
        } else if(introPhase == 3) {
            // Slides a 16 px clip window down 93 px over 750 ms, revealing the image beneath.
            introY = (smoothedTime - phaseStart) * 93 / 750;
            if(smoothedTime - phaseStart >= 750) {
                introPhase = 4;
                phaseStart = smoothedTime;
            }
        } else if(introPhase == 4) {
            introX -= introSpeed;
            introSpeed += 22528;
            if(introX >> 16 <= -38) {
                introPhase = 5;
                phaseStart = smoothedTime;
            }
        }

        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 208);
        if(introPhase <= 4) {
            drawImageAt(graphics, 67, introX >> 16, 55, 17, 0);
            if(introPhase == 3) {
                setClipRect(graphics, 0, introY, 176, 16);
                drawImageAt(graphics, 68, 88, 66, 17, 0);
                setClipRect(graphics, 0, 0, 176, 208);
            }
        }

        if(introPhase >= 6 && introPhase < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(137, 0, 13, 208);
        }

        if(introPhase == 5) {
            // Grows a strip up from the bottom, 208 px over 500 ms.
            introY = (smoothedTime - phaseStart) * 208 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(137, 208 - introY, 13, introY);
            if(smoothedTime - phaseStart >= 500) {
                introPhase = 6;
                phaseStart = smoothedTime;
            }
        }

        if(introPhase == 10) {
            // The strip drops away in the first 500 ms of each later cycle.
            int cycle = (smoothedTime - phaseStart) / 3500;
            if(smoothedTime - phaseStart > 3500) {
                introY = 208 - (smoothedTime - phaseStart - cycle * 3500) * 208 / 500;
            } else {
                introY = -(smoothedTime - phaseStart - cycle * 3500) * 208 / 500;
            }

            graphics.setColor(4608172);
            graphics.fillRect(137, introY, 13, 208);
        }

        if(introPhase == 6) {
            // Two images slide in from either side over 500 ms.
            introX = (smoothedTime - phaseStart) * 118 / 500;
            drawImageAt(graphics, 71, -78 + introX, 86, 20, 0);
            introX = (smoothedTime - phaseStart) * 130 / 500;
            drawImageAt(graphics, 72, 176 - introX, 107, 20, 0);
            if(smoothedTime - phaseStart >= 500) {
                introPhase = 7;
                phaseStart = smoothedTime;
            }
        }

        if(introPhase == 7) {
            introY = (smoothedTime - phaseStart) * 22 / 250;
            drawImageAt(graphics, 69, 59, 94 - introY, 20, 0);
            drawImageAt(graphics, 71, 40, 86, 20, 0);
            drawImageAt(graphics, 72, 46, 107, 20, 0);
            if(smoothedTime - phaseStart >= 250) {
                introPhase = 8;
                phaseStart = smoothedTime;
            }
        }

        if(introPhase == 8) {
            introX = (smoothedTime - phaseStart) * 90 / 500;
            introY = (smoothedTime - phaseStart) * 108 / 500;
            drawImageAt(graphics, 69, 59, 94, 36, 0);
            drawImageAt(graphics, 70, 176 - introX, 28 + introY, 36, 0);
            drawImageAt(graphics, 71, 40, 86, 20, 0);
            drawImageAt(graphics, 72, 46, 107, 20, 0);
            if(smoothedTime - phaseStart >= 500) {
                introPhase = 9;
                phaseStart = smoothedTime;
            }
        }

        if(introPhase == 9) {
            if(smoothedTime - phaseStart < 2000) {
                drawImageAt(graphics, 69, 59, 94, 36, 0);
                drawImageAt(graphics, 70, 86, 136, 36, 0);
                drawImageAt(graphics, 71, 40, 86, 20, 0);
                drawImageAt(graphics, 72, 46, 107, 20, 0);
            } else {
                introX = (smoothedTime - phaseStart - 2000) * 90 / 500;
                introY = (smoothedTime - phaseStart - 2000) * 108 / 500;
                if(introY < 22) {
                    drawImageAt(graphics, 69, 59, 94 + introY, 36, 0);
                }

                drawImageAt(graphics, 70, 86 - introX, 136 + introY, 36, 0);
                if(introX > 40) {
                    drawImageAt(graphics, 71, 40 + (introX - 40), 86, 20, 0);
                    drawImageAt(graphics, 72, 46 - (introX - 40), 107, 20, 0);
                } else {
                    drawImageAt(graphics, 71, 40, 86, 20, 0);
                    drawImageAt(graphics, 72, 46, 107, 20, 0);
                }

                if(smoothedTime - phaseStart >= 3500) {
                    introPhase = 10;
                    phaseStart = smoothedTime;
                }
            }
        }

        // phase 10 cycles through the four pictures with their captions every 3.5 seconds
        if(introPhase == 10) {
            int cycle = (smoothedTime - phaseStart) / 3500;
            // This guards against smoothedTime being earlier than phaseStart.
            if(cycle < 0) {
                cycle = 0;
            }

            introX = 88;
            introY = 104;
            captionX = 88;
            captionY = 104;
            // During the first 800 ms the picture drops in from the top and the caption slides in
            // from x 352. After 2300 ms the picture leaves to the left and the caption drops away.
            if(smoothedTime - phaseStart - cycle * 3500 < 800) {
                introX = 88;
                introY = (smoothedTime - phaseStart - cycle * 3500) * 104 / 800;
                captionX = 352 - (smoothedTime - phaseStart - cycle * 3500) * 264 / 800;
                captionY = 104;
            }

            if(smoothedTime - phaseStart - cycle * 3500 > 2300) {
                introX = 88 - (smoothedTime - phaseStart - cycle * 3500 - 800 - 1500) * 88 / 800;
                introY = 104;
                captionX = 88;
                captionY = 104 + (smoothedTime - phaseStart - cycle * 3500 - 800 - 1500) * 104 / 800;
            }

            graphics.setColor(4608172);
            drawImageAt(graphics, 42 + cycle % 4, introX, introY - 5, 3, 0);
            drawTextWithFont(graphics, 0, labels[49 + cycle % 4], captionX, captionY + (getImageHeight(42 + cycle % 4) >> 1), 17);
            // After 41.5 s the intro ends itself by queueing a press of the first key in row 2.
            // Row 4 also holds that key, so it dismisses the intro.
            if(smoothedTime - phaseStart >= 41500) {
                stopAllSounds();
                instance.keyPressed(keyBindings[2][0] - 50);
            }
        }
    }

	/**
	 * Moves to the next stage type in stageOrder. Running past the end finishes the session
	 * through endSession.
	 */
	public static void nextStage() {
		// Resets the per-stage state before moving on, so every stage starts with no table row
		// recorded.
		stageBestRow = -1;
		backgroundDirty = false;
		stageIndex++;
		if (stageIndex >= stageOrder.length) {
			endSession();
			return;
		}
		// When resuming, the per-player bests restored for the stage are kept.
		if (!resuming) {
			for (byte i = 0; i < playerCount; i++) {
				playerSlots[i].best = 0;
				playerSlots[i].bestResult = 0;
				playerSlots[i].bestText = "";
			}
		}
		currentPlayer = 0;
		missed = false;
		// -1 lets the first countdown second play its sound.
		countdownStep = -1;
		showStageIntro();
		System.gc();
		// The stage type chooses which loader runs. Type 1 is initCycling, 2 is initShotPut, 3 is
		// initWeightlifting and 4 is initTrack. releaseStage releases them in the same pairing.
		byte stageType = stageOrder[stageIndex];
		if (stageType == 1) {
			initCycling();
		}
		if (stageType == 3) {
			initWeightlifting();
		}
		if (stageType == 2) {
			initShotPut();
		}
		if (stageType == 4) {
			initTrack();
		}
		System.gc();
		clearKeys();
		// In game mode 1 the progress is saved after each stage start so the session can be
		// continued.
		if (gameMode == 1) {
			saveRecord("ppgcontinue", buildSaveData());
		}
	}

	/**
	 * Releases the assets of the stage at `stageIndex`. Nothing happens before a sequence exists
	 * or after it ended.
	 */
	public static void releaseStage() {
		if (stageOrder == null || stageIndex >= stageOrder.length) {
			return;
		}
		byte stageType = stageOrder[stageIndex];
		System.gc();
		if (stageType == 1) {
			releaseCycling();
		}
		if (stageType == 3) {
			releaseWeightlifting();
		}
		if (stageType == 2) {
			releaseShotPut();
		}
		if (stageType == 4) {
			releaseTrack();
		}
		System.gc();
	}

	/**
	 * resuming marks a resumed session. In that case the saved stage is re-entered instead of
	 * the sequence being restarted.
	 */
	public static void startSession() {
		// Loads the session's image, sound and label groups.
		loadImageGroup(3);
		loadSoundGroup(4);
		loadTextGroup(2);
		// `bestScore` is the top overall score at the session start. The table is then freed
		// again.
		loadScores(0);
		bestScore = scoreValues[0];
		sessionBestRow = -1;
		clearScores();
		if (resuming) {
			missed = false;
			countdownStep = -1;
			// Every player has already finished the saved stage, so the next one begins as after
			// its tables, with the bests and attempts reset.
			if (currentPlayer >= playerCount) {
				resuming = false;
				nextStage();
				return;
			}
			showStageIntro();
			System.gc();
			byte stageType = stageOrder[stageIndex];
			if (stageType == 1) {
				initCycling();
			}
			if (stageType == 3) {
				initWeightlifting();
			}
			if (stageType == 2) {
				initShotPut();
			}
			if (stageType == 4) {
				initTrack();
			}
			System.gc();
			clearKeys();
		} else {
			// A new session drops any old continue save and starts from the first stage.
			clearSaveData();
			stageIndex = -1;
			nextStage();
		}
	}

	/**
	 * Releases the session groups and the continue save. In game mode 1 it files every player's
	 * total into table 0 and shows the podium or the standings; otherwise it ends the round.
	 */
	public static void endSession() {
		System.gc();
		releaseImageGroup(3);
		releaseSoundGroup(4);
		releaseTextGroup(2);
		System.gc();
		// Hides the continue item because the save is deleted.
		itemAttrs[1] = 2;
		deleteRecordStore("ppgcontinue");
		if (gameMode == 1) {
			for (int i = 0; i < playerCount; i++) {
				byte b = (byte) addScore(0, playerSlots[i].label,
						playerSlots[i].total, 0,
						(int) System.currentTimeMillis() + i, null);
				// sessionBestRow keeps the smallest addScore result across all players. -1 means it
				// has not been set yet.
				if (b < sessionBestRow || sessionBestRow == -1) {
					sessionBestRow = b;
				}
			}
			subState = 0;
			loadSoundGroup(2);
			// With three or more player slots, the stage screen (screenMode 10) is shown before the
			// list screen (screenMode 8).
			if (playerSlots.length >= 3) {
				stateStartTime = currentTime;
				subState = 1;
				screenMode = 10;
			} else {
				screenMode = 8;
			}
			playSound(5, 128, 1);
			tableScroll = 0;
		} else {
			roundOver = true;
		}
		repaintNeeded = true;
	}

	public static void advanceTurn() {
		// In game mode 3 no score is recorded. The turn goes straight to the retry prompt
		// (subState 10).
		if (gameMode == 3) {
			subState = 10;
			return;
		}
		byte stageType = stageOrder[stageIndex];
		if (stageType == 2) {
			// Shot put gives three attempts per player and weightlifting two. After the last
			// attempt the best is filed, and the next player starts with attempts reset.
			attemptCount++;
			if (attemptCount > 3) {
				byte b = (byte) addScore(2, playerSlots[currentPlayer].label,
						playerSlots[currentPlayer].bestResult,
						playerSlots[currentPlayer].best,
						(int) System.currentTimeMillis(), null);
				// Keep the smallest non-negative addScore result. A result of -1 never replaces
				// it, and stageBestRow == -1 means no result is stored yet.
				if (b != -1 && (b < stageBestRow || stageBestRow == -1)) {
					stageBestRow = b;
				}
				playerSlots[currentPlayer].addBest();
				currentPlayer++;
				if (currentPlayer < playerCount) {
					resetShotPut(true);
					subState = 2;
				} else {
					subState = 6;
				}
			} else {
				resetShotPut(false);
				runStartTime = currentTime;
				throwPhaseTime = currentTime;
				subState = 2;
			}
		} else if (stageType == 3) {
			attemptCount++;
			if (attemptCount > 2) {
				byte b = (byte) addScore(3, playerSlots[currentPlayer].label,
						playerSlots[currentPlayer].bestResult,
						playerSlots[currentPlayer].best,
						(int) System.currentTimeMillis(), null);
				if (b != -1 && (b < stageBestRow || stageBestRow == -1)) {
					stageBestRow = b;
				}
				playerSlots[currentPlayer].addBest();
				currentPlayer++;
				if (currentPlayer < playerCount) {
					resetWeightlifting(true);
					subState = 2;
				} else {
					subState = 6;
				}
			} else {
				resetWeightlifting(false);
				subState = 2;
			}
		} else {
			// Stages 1 and 4 store their result negated
			byte b = (byte) addScore(stageType,
					playerSlots[currentPlayer].label,
					playerSlots[currentPlayer].bestResult
							* (stageType == 1 || stageType == 4 ? -1 : 1),
					playerSlots[currentPlayer].best,
					(int) System.currentTimeMillis(), null);
			if (b != -1 && (b < stageBestRow || stageBestRow == -1)) {
				stageBestRow = b;
			}
			playerSlots[currentPlayer].addBest();
			currentPlayer++;
			if (currentPlayer < playerCount) {
				if (stageType == 1) {
					resetCycling();
				} else {
					if (stageType == 4) {
						generateTrack();
					}
				}
				subState = 2;
			} else {
				subState = 6;
			}
		}
		// Once the last player is done, the stage is released and its results show.
		if (subState == 6) {
			releaseStage();
			tableScroll = 0;
			repaintNeeded = true;
			clearKeys();
		}
		if (gameMode == 1) {
			saveRecord("ppgcontinue", buildSaveData());
		}
		// A resumed turn is over, so the following stages start fresh.
		resuming = false;
	}

	/**
	 * Paints the menu background, the frame and the title rule, and the cursor highlight for
	 * lists.
	 */
	public static void drawMenuFrame() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		if (inMessage) {
			int spacing = getFontHeight(256);
			fillFramedRect(spacing, spacing, 176 - (spacing * 2),
					((208 - (spacing * 3)) - 1), 5315840, 13145600, 1);
		} else {
			int spacing = getFontHeight(256);
			drawImageAt(graphics, 46, 88, spacing, 17, 0);
			fillFramedRect(spacing, (spacing * 2) + 37, 176 - (spacing * 2),
					((171 - (spacing * 4)) - 1), 5315840, 13145600,
					1);
			if (!inMessage && (menuType == 1 || menuType == 0)) {
				for (int i = (getFontHeight(256) * 2) + 5; i < 176
						- (getFontHeight(256) * 2) - 5; i += stringWidthForFont(
								256, "-") + 1) {
					drawTextWithFont(graphics, 256, "-", i,
							(getFontHeight(256) * 3) + 37
									+ getFontHeight(256) - 1,
							20);
				}
				if (menuType == 0) {
					drawHighlight(measureCurrentItem(256), cursorRowY);
				}
			}
		}
	}

	/**
	 * Adds the game's items and menus and swaps three root items for game ones: 1 becomes 15, 3
	 * becomes 21 and 6 becomes 22. `loadSaveData` runs first so that the continue item state is
	 * set.
	 */
	public static void buildGameMenus() {
		screenMode = 2;
		loadSaveData();
		setAllItemAttributes(gameItems);
		parseMenuEntry(modeMenu, 0);
		parseMenuEntry(namesScreen, 0);
		parseMenuEntry(eventScreen, 0);
		parseMenuEntry(scoreTableScreen, 0);
		parseMenuEntry(helpMenu, 0);
		parseMenuEntry(controlsPage, 0);
		parseMenuEntry(cyclingHelpPage, 0);
		parseMenuEntry(shotPutHelpPage, 0);
		parseMenuEntry(weightliftingHelpPage, 0);
		parseMenuEntry(slalomHelpPage, 0);
		replaceItem(0, 15, 1);
		replaceItem(0, 21, 3);
		replaceItem(0, 22, 6);
	}

	/**
	 * The item id chooses the mode. 10 ends the game, 0 continues the saved session, 16 starts the
	 * full session's name entry, and 17 and 18 open the event screen for game modes 2 and 3.
	 */
	public static void changeMode(int type) {
		if (type == 10) {
			menuConfirmed = true;
			endRound();
		}
		// Continue: the full sequence with the restored stage and players.
		if (type == 0) {
			stageOrder = new byte[] { 1, 2, 3, 4 };
			gameMode = 1;
			screenMode = 6;
			resuming = true;
			menuConfirmed = true;
			startSession();
		}
		// A new game drops any continue save and starts from one player.
		if (type == 16 || type == 17 || type == 18) {
			clearSaveData();
			playerCount = 1;
		}
		if (type == 16) {
			loadPlayerNames();
			screenMode = 5;
			gameMode = 1;
			pushMenu(7);
		}
		if (type == 17) {
			loadPlayerNames();
			screenMode = 5;
			gameMode = 2;
			chosenEvent = 0;
			pushMenu(8);
		}
		if (type == 18) {
			screenMode = 7;
			gameMode = 3;
			chosenEvent = 0;
			pushMenu(8);
		}
	}

	/**
	 * Prepares custom screens. The names screen reloads the names, and the table screen starts at
	 * table 0 with a forced reload.
	 */
	public static void openScreen(int menuId) {
		if (menuId == 7) {
			loadPlayerNames();
		}
		if (menuId == 8 || menuId == 9) {
			if (menuId == 9) {
				shownTable = 0;
				tableScroll = 0;
				loadedTable = -1;
			}
			System.gc();
		}
	}

	/**
	 * The screen's draw method sets the soft keys before they are drawn.
	 */
	public static void drawCustomScreen(int screen) {
		if (screen == 7) {
			drawPlayerMenu();
		}
		if (screen == 8) {
			drawEventMenu();
		}
		if (screen == 9) {
			drawScoreTable();
		}
		drawSoftKeyLabels(leftSoftKey, rightSoftKey);
	}

	/**
	 * Shifted code 43 goes back on screens 8 and 9. The names screen handles it itself.
	 */
	public static void handleScreenKey(int key, int screen) {
		if (screen == 7) {
			handleNameKey(key);
		} else if (isEqual(key, 43)) {
			handleMenuItem(11, 1);
		} else if (screen == 8) {
			handleEventMenuKey(key);
		} else if (screen == 9) {
			handleScoreTableKey(key);
		}
	}

	public static void screenKeyReleased(int key, int screen) {
	}

	// Striped highlight bars on both sides of a centred item of the given width
	public static void drawHighlight(int width, int y) {
		// Draws lines every 2 px in two colours, from 5 px beyond the text to 5 px inside the
		// frame.
		if (!blinkOn) {
			return;
		}
		int halfW = width >> 1;
		for (int i = y + 1; i < y + getFontHeight(256); i += 2) {
			graphics.setColor(16748288);
			graphics.drawLine(88 + halfW + 5, i, (176 - (getFontHeight(256) * 2)) - 5, i);
			graphics.drawLine((getFontHeight(256) * 2) + 5, i, 88 - halfW - 5, i);
			graphics.setColor(8323072);
			graphics.drawLine(88 + halfW + 5, i + 1,
					(176 - (getFontHeight(256) * 2)) - 5, i + 1);
			graphics.drawLine((getFontHeight(256) * 2) + 5, i + 1, 88
					- halfW - 5, i + 1);
		}
	}

	public static void updateSpinner(int kind, int index) {
		// waitForPaint runs at most once every 200 smoothedTime units.
		if (smoothedTime - lastSpinnerTime > 200) {
			waitForPaint();
			lastSpinnerTime = smoothedTime;
		}
	}

	// Five dots circling the screen centre
	public static void drawSpinner() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		// The trig tables may not exist yet when the first load paints.
		if (cosTable == null || sinTable == null) {
			initTrigTables();
		}
		if (cosTable.length != 360 || sinTable.length != 360) {
			return;
		}
		// smoothedTime / 4 is the angle in degrees. It is negated if negative so that the modulo
		// stays in range. If smoothedTime is Integer.MIN_VALUE, negation leaves it negative; the
		// dotAngle < 0 check in the loop then adds 360.
		int angle = smoothedTime >> 2;
		if (angle < 0) {
			angle = -angle;
		}
		int dotAngle = angle % 360;
		for (int dot = 0; dot < 5; dot++) {
			if (dotAngle < 0) {
				dotAngle += 360;
			}
			graphics.setColor(spinnerColors[dot]);
			// Radius 27 around (88, 104). Each dot trails the previous one by 20 degrees.
			graphics.fillArc(88 + ((cosTable[dotAngle] * 27) >> 16),
					104 + ((sinTable[dotAngle] * 27) >> 16), 6, 6, 0, 360);
			dotAngle -= 20;
		}
	}

	/**
	 * Shows the chosen event's image and four centred rows with the highlight on `chosenEvent`.
	 */
	public static void drawEventMenu() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		drawImageAt(graphics, 42 + chosenEvent, 88, 55,
				33, 0);
		fillFramedRect(getFontHeight(256), 62, 176 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
		drawTextWithFont(graphics, 256, labels[47], 88, 74, 33);
		for (int x = (getFontHeight(256) * 2) + 5; x < 176 - (getFontHeight(256) * 2) - 5; x += stringWidthForFont(256, "-") + 1) {
			drawTextWithFont(graphics, 256, "-", x, 73, 20);
		}
		int row = 0;
		int rowY = 90;
		while (row < 4) {
			// chosenEvent is the highlighted row. Rows are 11 px apart starting at y = 90, with
			// labels[49] to labels[52].
			if (chosenEvent == row) {
				drawHighlight(
						stringWidthForFont(256, labels[49 + row]),
						rowY - getFontHeight(256));
			}
			drawTextWithFont(graphics, 256, labels[49 + row],
					88, rowY, 33);
			row++;
			rowY += 11;
		}
		leftSoftKey = 25;
		rightSoftKey = 26;
	}

	/**
	 * Up and down wrap `chosenEvent` through 0 to 3. The select key fixes a one-stage sequence and
	 * either starts at once or goes to the names screen.
	 */
	public static void handleEventMenuKey(int key) {
		if (containsKey(key, keyBindings[9])) {
			chosenEvent--;
			if (chosenEvent < 0) {
				chosenEvent = 3;
			}
		} else if (containsKey(key, keyBindings[10])) {
			chosenEvent++;
			if (chosenEvent > 3) {
				chosenEvent = 0;
			}
		} else if (containsKey(key, keyBindings[12])) {
			// The choice becomes a one-stage sequence whose type is chosenEvent + 1.
			if (chosenEvent == 0) {
				stageOrder = new byte[] { 1 };
			}
			if (chosenEvent == 1) {
				stageOrder = new byte[] { 2 };
			}
			if (chosenEvent == 2) {
				stageOrder = new byte[] { 3 };
			}
			if (chosenEvent == 3) {
				stageOrder = new byte[] { 4 };
			}
			// Game mode 3 starts at once with one default player. Other modes go to the name
			// screen (7).
			if (gameMode == 3) {
				if (chosenEvent != 3) {
					// Game mode 3 loads image group 4 for event types 1 to 3. `finishRound`
					// releases it.
					loadImageGroup(4);
				}
				playerCount = 1;
				playerSlots = new ScoreTracker[playerCount];
				playerSlots[0] = new ScoreTracker("playman1", 0, 0, 0, "");
				screenMode = 6;
				startSession();
				menuConfirmed = true;
			} else {
				loadPlayerNames();
				screenMode = 5;
				pushMenu(7);
			}
		}
	}

	/**
	 * Ensures the trig tables exist.
	 */
	public static void refreshLayout() {
		initTrigTables();
	}

	/**
	 * Loads the round's labels and starts the round clock.
	 */
	public static void startRound() {
		System.gc();
		loadTextGroup(3);
		System.gc();
		roundOver = false;
		roundStartTime = currentTime;
	}

	/**
	 * Makes the next `tickFrame` return false.
	 */
	public static void endRound() {
		roundOver = true;
	}

	/**
	 * Stops every sound and releases the stage, the round labels and, in game mode 3, image group
	 * 4. `subState` becomes -1.
	 */
	public static void finishRound() {
		stopAllSounds();
		subState = -1;
		releaseStage();
		releaseTextGroup(3);
		if (gameMode == 3) {
			releaseImageGroup(4);
		}
		System.gc();
	}

	/**
	 * On results screens a lone cancel leaves, and other keys go to the table flow. In an event,
	 * keys drive its current `subState`.
	 */
	public static void handleGameKey(int key) {
		boolean confirm = containsKey(key, keyBindings[11]);
		boolean cancel = containsKey(key, keyBindings[3]);
		// In screenMode 10, any key other than a lone cancel moves on to the list screen (screenMode
		// 8).
		if (screenMode == 9 || screenMode == 10 || screenMode == 8) {
			if (!confirm && cancel) {
				returnToMenu();
			} else if (screenMode == 10) {
				screenMode = 8;
				subState = 0;
				playSound(5, 128, 1);
			} else {
				handleScoreTableKey(key);
			}
			return;
		}
		byte stageType = stageOrder[stageIndex];
		if (screenMode == 6) {
			// On the pause screen any key except a lone cancel continues. Game mode 3 first shows
			// a paged description, labels[42] for stage type 1.
			if (subState == 1 && (!cancel || confirm)) {
				stopAllSounds();
				if (gameMode == 3) {
					int spacing = getFontHeight(256);
					// In game mode 3 the stage's description is laid out as pages.
					layoutText(256, labels[42 + stageType - 1],
							176 - (spacing * 4), 208
									- (spacing * 4));
					topLine = 0;
					subState = 9;
				} else {
					subState = 2;
					if (!resuming) {
						currentPlayer = 0;
					}
				}
			} else if (subState == 9) {
				// topLine pages through the description and stays within 0..lastTopLine.
				if (confirm) {
					subState = 2;
					currentPlayer = 0;
				} else if (containsKey(key, keyBindings[9])
						&& topLine > 0) {
					topLine--;
				} else if (containsKey(key, keyBindings[10])
						&& topLine < lastTopLine) {
					topLine++;
				} else if (cancel) {
					returnToMenu();
				}
			} else if (subState == 2) {
				// Any key on the player prompt starts the countdown.
				subState = 3;
				stateStartTime = currentTime;
				lastDigit = 0;
			} else if (subState == 4 && !cancel) {
				if (stageType == 1) {
					cyclingKey(key);
				} else if (stageType == 3) {
					weightliftingKey(key);
				} else if (stageType == 2) {
					shotPutKey(key);
				} else if (stageType == 4) {
					slalomKey(key);
				}
			} else if (subState == 11) {
				advanceTurn();
			} else if (subState == 10) {
				if (containsKey(key, keyBindings[11])) {
					if (stageType == 1) {
						resetCycling();
					} else if (stageType == 3) {
						resetWeightlifting(true);
					} else if (stageType == 2) {
						resetShotPut(true);
					} else if (stageType == 4) {
						generateTrack();
					}
					subState = 2;
				} else if (isEqual(key, 43)) {
					roundOver = true;
				}
			} else if ((confirm || !cancel)
					&& (subState == 6 || subState == 8 || subState == 7)) {
				handleScoreTableKey(key);
			} else if (cancel) {
				returnToMenu();
			}
		}
	}

	/**
	 * Only weightlifting uses key releases, and only before the results.
	 */
	public static void gameKeyReleased(int key) {
		if (screenMode == 6 && subState <= 5
				&& stageOrder[stageIndex] == 3) {
			weightliftingKeyHeld(key);
		}
	}

	/**
	 * Returns false once roundOver is set, or when no game or list screen is active.
	 */
	public static boolean tickFrame() {
		if (fullRepaint) {
			repaintNeeded = true;
		}
		if (roundOver) {
			// Multi-player sessions outside game mode 3 reload the continue record, which also
			// shows the continue item when the record exists.
			if (gameMode != 3 && playerCount > 1) {
				loadSaveData();
			}
			lastSpinnerTime = 0;
			return false;
		}
		if (exitRequested) {
			return true;
		}
		if (screenMode == 8 || screenMode == 10 || screenMode == 9
				|| subState == 7) {
			repaintNeeded = true;
			return true;
		}
		if (screenMode == 6) {
			byte stageType = stageOrder[stageIndex];
			if (stageType == 1) {
				updateCycling();
			} else if (stageType == 3) {
				updateWeightlifting();
			} else if (stageType == 2) {
				updateShotPut();
			} else if (stageType == 4) {
				updateSlalom();
			}
			if (screenMode != 8 && screenMode != 9 && subState != 6
					&& subState != 8) {
				repaintNeeded = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the game frame for the current `screenMode` and `subState` and the soft keys, then
	 * clears `fullRepaint`.
	 */
	public static void renderFrame() {
		leftSoftKey = -1;
		rightSoftKey = -1;
		if (screenMode == 10) {
			drawPodium();
			drawSoftKeyLabels(leftSoftKey, rightSoftKey);
			return;
		}
		if (screenMode == 8 || screenMode == 9) {
			drawScoreTable();
			drawSoftKeyLabels(leftSoftKey, rightSoftKey);
			return;
		}
		byte stageType = stageOrder[stageIndex];
		if ((subState >= 2 && subState <= 5)
				|| subState == 10
				|| subState == 11) {
			if (stageType == 1) {
				drawCycling();
			} else if (stageType == 3) {
				drawWeightlifting();
			} else if (stageType == 2) {
				drawShotPut();
			} else if (stageType == 4) {
				drawSlalom();
			}
			if (gameMode == 3 && subState == 10) {
				drawMessageBox(0, labels[68]);
				leftSoftKey = 22;
				rightSoftKey = 23;
			}
			if (subState == 11) {
				drawMessageBox(0,
						new StringBuffer()
								.append(playerSlots[currentPlayer].label)
								.append('\n').append(finalTime).append('\n')
								.append(labels[69]).toString());
				drawHighlight(
						stringWidthForFont(256, labels[69]),
						10 + ((getFontHeight(256) + 1) * 2));
			}
		}
		if (subState == 2) {
			StringBuffer buf = new StringBuffer();
			buf.append(playerSlots[currentPlayer].label);
			buf.append("\n");
			// `labels[59 + attempt - 1]` names the attempt, and `labels[58]` is used when there
			// are no attempts.
			if (attemptCount != -1) {
				buf.append(labels[59 + attemptCount - 1]);
			} else {
				buf.append(labels[58]);
			}
			buf.append("\n");
			buf.append(labels[69]);
			drawMessageBox(0, buf.toString());
			buf = null;
			drawHighlight(stringWidthForFont(256, labels[69]),
					10 + ((getFontHeight(256) + 1) * 2));
			repaintNeeded = true;
		} else if (subState == 9) {
			graphics.setColor(16768768);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(4608172);
			graphics.fillRect(137, 0, 13, 208);
			int spacing = getFontHeight(256);
			fillFramedRect(spacing, spacing, 176 - (spacing * 2),
					((208 - (spacing * 2)) - 2), 5315840, 13145600, 1);
			drawTextLines(graphics, 256, spacing * 2, spacing * 2,
					topLine);
			boolean left = false;
			if (topLine > 0) {
				left = true;
			}
			boolean right = false;
			if (topLine < lastTopLine) {
				right = true;
			}
			drawVerticalArrows(left, right);
			leftSoftKey = 38;
			rightSoftKey = 40;
		} else if (subState == 1) {
			drawStageIntro();
			repaintNeeded = true;
		} else if (subState == 6) {
			graphics.setColor(16768768);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(4608172);
			graphics.fillRect(137, 0, 13, 208);
			drawScoreTable();
			repaintNeeded = false;
			leftSoftKey = 38;
			rightSoftKey = -1;
		} else if (subState == 8 || subState == 7) {
			drawScoreTable();
			if (subState == 8) {
				repaintNeeded = false;
			}
		}
		drawSoftKeyLabels(leftSoftKey, rightSoftKey);
		fullRepaint = false;
	}

	// Stored player names first, then default names for the remaining slots
	public static void loadPlayerNames() {
		playerNames = new String[10];
		nameRow = -2;
		nameMode = 1;
		lastDigit = -1;
		lastDigitTime = smoothedTime;
		byte count = 0;
		try {
			byte[] record;
			// The record is a count byte followed by that many UTF names. A failed read falls back
			// to all defaults.
			if ((record = loadRecord("ppgdefnames")) != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				count = dataStream.readByte();
				for (int i = 0; i < count; i++) {
					playerNames[i] = dataStream.readUTF();
				}
			}
		} catch (Exception ex) {
			count = 0;
		}
		for (int i = count; i < 10; i++) {
			playerNames[i] = new StringBuffer("playman")
					.append(i + 1).toString();
		}
		clearKeys();
	}

	/**
	 * Draws the names screen: the event image, the start row, the player-count row, ten name cells
	 * in two columns, and the focus box on `nameRow`.
	 */
	public static void drawPlayerMenu() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		int cell = getFontHeight(256);
		if (gameMode == 1) {
			drawImageAt(graphics, 46, 88, cell, 17, 0);
		} else {
			drawImageAt(graphics, 42 + chosenEvent, 88, cell, 17, 0);
		}
		fillFramedRect(cell, cell * 2 + 37, 176 - cell * 2, 12 * getFontHeight(256), 5315840, 13145600, 1);
		// nameRow -2 is the start row, -1 the player-count row, and 0 or more a name slot.
		if (nameRow == -2) {
			if (blinkOn) {
				drawHighlight(stringWidthForFont(256, labels[15]), 37 + getFontHeight(256) * 5);
			}
		} else if (nameRow == -1) {
			if (blinkOn) {
				int labelWidth = stringWidthForFont(256, new StringBuffer("< ").append(labels[16]).append(": ").append(playerCount).append(" >").toString());
				fillFramedRect(88 - labelWidth / 2 - getFontHeight(256), 37 + getFontHeight(256) * 5 + (getFontHeight(256) + 2), labelWidth + getFontHeight(256) * 2, getFontHeight(256), 6946816, 16746496, 1);
			}
		} else {
			int x = (nameRow & 1) == 0 ? getFontHeight(256) * 2 : 88;
			// Names sit in two columns, two to a row, so `nameRow` 3 is the right cell of the
			// second row.
			int y = 37 + getFontHeight(256) * 5 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2) + nameRow / 2 * (getFontHeight(256) + 2);
			if (blinkOn || nameMode == 2) {
				fillFramedRect(x - 1, y, 88 - getFontHeight(256) * 2 - 1, getFontHeight(256), 6946816, 16746496, 1);
			}
		}
		graphics.setColor(16748288);
		drawTextWithFont(graphics, 256, labels[14], 88, getFontHeight(256) * 3 + 37, 17);
		for (int x = getFontHeight(256) * 2 + 5; x < 176 - getFontHeight(256) * 2 - 5; x += stringWidthForFont(256, "-") + 1) {
			drawTextWithFont(graphics, 256, "-", x, getFontHeight(256) * 3 + 37 + getFontHeight(256) - 1, 20);
		}
		drawTextWithFont(graphics, 256, labels[15], 88, 37 + getFontHeight(256) * 5, 17);
		drawTextWithFont(graphics, 256, new StringBuffer("< ").append(labels[16]).append(": ").append(playerCount).append(" >").toString(), 88, 37 + getFontHeight(256) * 5 + (getFontHeight(256) + 2), 17);
		int rowY = 37 + getFontHeight(256) * 5 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2);
		// Names are laid out in two columns
		for (int i = 0; i < 10; i++) {
			String text = i < playerCount ? playerNames[i] : null;
			if (nameMode == 2 && i == nameRow) {
				if (blinkOn) {
					text = new StringBuffer().append(text).append('_').toString();
				}
			} else if (text == null) {
				text = "--------";
			}
			int textX = (i & 1) == 0 ? getFontHeight(256) * 2 : 88;
			drawTextWithFont(graphics, 256, text, textX, rowY, 20);
			if ((i & 1) == 1) {
				rowY += getFontHeight(256) + 2;
			}
		}
		if (nameMode == 1) {
			leftSoftKey = 25;
			rightSoftKey = 26;
		} else {
			leftSoftKey = 17;
			rightSoftKey = 18;
		}
	}

	/**
	 * In row mode, up and down move `nameRow`. Off the count row, left and right also move it; on
	 * it, they change `playerCount` within 1 to 10. Select on the start row saves and starts, and
	 * select on a name begins typing. In typing mode, row 14 finishes, row 15 deletes, and digits
	 * type by multi-tap.
	 */
	public static void handleNameKey(int key) {
		if (nameMode == 1) {
			if (isEqual(key, 43)) {
				screenMode = 3;
				handleMenuItem(11, 1);
				return;
			}
			if (!containsKey(key, keyBindings[9]) && (nameRow == -1 || !containsKey(key, keyBindings[8]))) {
				if (!containsKey(key, keyBindings[10]) && (nameRow == -1 || !containsKey(key, keyBindings[7]))) {
					if (nameRow == -1) {
						if (containsKey(key, keyBindings[8])) {
							if (--playerCount == 0) {
								playerCount = 10;
							}
							blinkOn = true;
						} else if (containsKey(key, keyBindings[7]) || containsKey(key, keyBindings[12])) {
							if (++playerCount > 10) {
								playerCount = 1;
							}
							blinkOn = true;
						}
					} else if (containsKey(key, keyBindings[12])) {
						if (nameRow == -2) {
							// Empty names become their defaults before they are saved and used.
							playerSlots = new ScoreTracker[playerCount];
							ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
							DataOutputStream dataStream = new DataOutputStream(byteStream);
							try {
								dataStream.writeByte(playerCount);
								for (int i = 0; i < playerCount; i++) {
									String name = playerNames[i];
									if ("".equals(name)) {
										name = new StringBuffer("playman").append(i + 1).toString();
									}
									playerSlots[i] = new ScoreTracker(name);
									dataStream.writeUTF(name);
								}
							} catch (Exception ex) {
							}
							saveRecord("ppgdefnames", byteStream.toByteArray());
							playerNames = null;
							screenMode = 6;
							if (gameMode == 1) {
								stageOrder = new byte[] { 1, 2, 3, 4 };
							}
							clearSaveData();
							startSession();
							menuConfirmed = true;
						} else if (nameRow >= 0) {
							// Default names are cleared so typing starts empty. lastDigit -1 keeps
							// the first digit from counting as a repeat.
							if (playerNames[nameRow].startsWith("playman")) {
								playerNames[nameRow] = "";
							}
							nameMode = 2;
							lastDigit = -1;
							letterIndex = 0;
						}
					}
				} else {
					if (++nameRow == playerCount) {
						nameRow = -2;
					}
					blinkOn = true;
				}
			} else {
				if (--nameRow < -2) {
					nameRow = playerCount - 1;
				}
				blinkOn = true;
			}
		} else if (containsKey(key, keyBindings[14])) {
			if ("".equals(playerNames[nameRow])) {
				playerNames[nameRow] = new StringBuffer("playman").append(nameRow + 1).toString();
			}
			nameMode = 1;
			blinkOn = true;
		} else if (containsKey(key, keyBindings[15])) {
			if (playerNames[nameRow].length() > 0) {
				playerNames[nameRow] = playerNames[nameRow].substring(0, playerNames[nameRow].length() - 1);
			}
			lastDigitTime = smoothedTime;
		} else {
			int group;
			if ((group = keyToDigit(key)) != -1) {
				String name = playerNames[nameRow];
				// Pressing the same digit again within a second cycles its letters (multi-tap)
				if (lastDigit == group && smoothedTime - lastDigitTime < 1000) {
					if (++letterIndex >= keypadLetters[group].length) {
						letterIndex = 0;
					}
					if (name.length() > 0) {
						name = name.substring(0, name.length() - 1);
					}
					playerNames[nameRow] = new StringBuffer().append(name).append(keypadLetters[group][letterIndex]).toString();
				} else if (lastDigit != group || smoothedTime - lastDigitTime >= 1000) {
					letterIndex = 0;
					// A new letter on a full eight-character name replaces the last character, so
					// names never pass 8.
					if (name.length() == 8) {
						name = name.substring(0, name.length() - 1);
					}
					playerNames[nameRow] = new StringBuffer().append(name).append(keypadLetters[group][letterIndex]).toString();
				}
				lastDigitTime = smoothedTime;
				lastDigit = group;
			}
		}
	}

	/**
	 * Loads the stage's table only long enough to read its top score. It lays out the title,
	 * description and record, then frees the table.
	 */
	public static void showStageIntro() {
		subState = 1;
		playSound(12, 128, 1);
		StringBuffer buffer = new StringBuffer();
		byte offset = (byte) (stageOrder[stageIndex] - 1);
		loadScores(1 + offset);
		stageRecord = scoreValues[0];
		buffer.append(labels[49 + offset]);
		buffer.append("\n");
		buffer.append(labels[53 + offset]);
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("* ");
		buffer.append(formatValue(1 + offset, stageRecord));
		// The text fits the 67 px box under the image.
		layoutText(256, buffer.toString(), 176 - (getFontHeight(256) << 1) - getFontHeight(256) * 2, 67 - getFontHeight(256) * 2);
		buffer = null;
		clearScores();
		stateStartTime = currentTime;
		repaintNeeded = true;
	}

	/**
	 * Draws the stage image, the intro text, and the blinking prompt from `labels[69]`.
	 */
	public static void drawStageIntro() {
		byte offset = (byte) (stageOrder[stageIndex] - 1);
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		drawImageAt(graphics, 42 + offset, 88, 55, 33, 0);
		fillFramedRect(getFontHeight(256), 62, 176 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
		graphics.setColor(16748288);
		drawTextLines(graphics, 256, 88 - ((176 - (getFontHeight(256) << 1)) / 2 - getFontHeight(256)), 62 + getFontHeight(256), 0);
		drawTextWithFont(graphics, 256, labels[69], 88, 124 - getFontHeight(256), 17);
		drawHighlight(stringWidthForFont(256, labels[69]), 124 - getFontHeight(256));
		leftSoftKey = 38;
		rightSoftKey = 40;
	}

	public static void initCycling() {
		attemptCount = -1;
		// The array must exist before resetCycling writes the 42 markers into it.
		pathIndices = new int[42];
		// Resets the race, then loads the stage's images and sounds.
		resetCycling();
		loadImageGroup(1);
		loadSoundGroup(1);
	}

	/**
	 * Drops the marker array and releases the groups. `updateCycling` must not run again before
	 * `initCycling`.
	 */
	public static void releaseCycling() {
		pathIndices = null;
		releaseImageGroup(1);
		releaseSoundGroup(1);
	}

	/**
	 * Puts every cycling value back to its start, including the dial, the level, the windows and
	 * the markers.
	 */
	public static void resetCycling() {
		timeText = "00:00.00";
		nearScroll = -10;
		middleScroll = -10;
		farScroll = 0;
		flashTimer = 0;
		finishX = 4096000;
		distance = 0;
		gear = 0;
		grounded = false;
		riderX = 15;
		riderTargetX = 15;
		racePhase = 1;
		wheelFrame = 0;
		animStep = 0;
		climbState = 0;
		nextGearBlinks = 0;
		stepDistance = 256;
		dialAngle = 46080;
		power = 15;
		rightPedal = false;
		missed = false;
		pedalPressed = false;
		pressJudged = false;
		awaitingPedal = true;
		markAngle = -1;
		rangeStart = 135;
		rangeEnd = 180;
		judgedThisTurn = false;
		gearBlinkTime = -1;
		gearLightOn = true;
		// Evenly spaced track markers, followed by two markers at the end of the track
		for (int i = 0; i < 40; i++) {
			// Shift binds looser than subtraction, so this is (i * 400 - 15) << 8 in 8-bit fixed
			// point. Marker 1 sits at 385 px (98560), and each marker is 400 px apart. riderX
			// must already be 15 here.
			pathIndices[i] = (i * 16000 / 40 - riderX << 8);
		}
		// The two end markers sit at 16000 - 15 and 16000 - 30 px.
		for (int i = 0; i < 2; i++) {
			pathIndices[40 + i] = (16000 - riderX * (i + 1) << 8);
		}
		repaintNeeded = true;
		racePhaseTime = currentTime;
		stateStartTime = currentTime;
		baseTickMs = currentTime;
	}

	/**
	 * Runs the countdown, then the race with physics and the dial, then the coast-down after the
	 * finish.
	 */
	public static void updateCycling() {
		if (subState == 3) {
			// The countdown lasts 3 s. raceStartTime records the race start that the elapsed time is
			// measured from.
			if (currentTime - stateStartTime >= 3000) {
				subState = 4;
				stateStartTime = currentTime;
				raceStartTime = currentTime;
				racePhase = 2;
				racePhaseTime = currentTime;
				backgroundDirty = true;
			}
			repaintNeeded = true;
		}
		if (subState == 4) {
			if (racePhase != 4) {
				updateTimeText();
			}
			// Physics runs every frame. The dial starts only after the first 500 ms.
			updatePhysics();
			if (racePhase != 2) {
				advanceWheel();
			} else if (currentTime - racePhaseTime > 500) {
				racePhase = 3;
			}
			stateStartTime = currentTime;
		}
		if (subState == 5) {
			power--;
			// After the finish, power drains one per tick. Each time it passes below 14 a
			// level is lost and the count refills to 30. At level 0 it is set to 0, so physics
			// stops being applied.
			if (power < 14) {
				if (gear > 0) {
					gear--;
					power = 30;
				} else {
					power = 0;
				}
			}
			if (power >= 14) {
				updatePhysics();
			}
			stateStartTime = currentTime;
			// The results state follows 3 s after the finish time kept in finishTime.
			if (currentTime - finishTime >= 3000) {
				climbState = 0;
				subState = 11;
				repaintNeeded = true;
			}
		}
	}

	/**
	 * Draws the scrolling scenery, the track and markers, the countdown or the dial and gear
	 * lights, and the bike and rider.
	 */
	public static void drawCycling() {
		int height;
		if (backgroundDirty) {
			graphics.setColor(7708876);
			graphics.fillRect(0, 104, 176, 208);
			backgroundDirty = false;
		}
		if (fullRepaint) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 176, 130);
		}
		// `(nearScroll >> 8) % 208` keeps the first tile at or left of x 0 while the offset is
		// negative.
		for (int x = (nearScroll >> 8) % 208; x < 176; x += 208) {
			drawImageAt(graphics, 57, x, 130, 36, 0);
		}
		height = 130;
		height -= 61;
		int sprite = gameMode == 3 ? 65 : 52;
		if (gameMode != 3) {
			if ((currentTime - roundStartTime) % 1000 >= 500) {
				sprite = 53;
			}
		}
		for (int x = (middleScroll >> 8) % 104; x < 176; x += 104) {
			drawImageAt(graphics, sprite, x, height, 20, 0);
		}
		for (int x = (farScroll >> 8) % 104; x < 176; x += 104) {
			drawImageAt(graphics, sprite, x, height, 36, 0);
		}
		height -= 33;
		height -= 32;
		drawHeaderBar((farScroll >> 8) % 104, height);
		if (height > 0) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 176, height);
		}
		graphics.setColor(7708876);
		graphics.fillRect(0, 130, 176, 78);
		graphics.setColor(16768768);
		graphics.fillRect(0, 146, 176, 43);
		graphics.setColor(4608172);
		graphics.fillRect(0, 144, 176, 2);
		graphics.fillRect(0, 189, 176, 3);
		graphics.fillRect(0, 158, 176, 1);
		graphics.fillRect(0, 174, 176, 1);
		for (int x = 0; x < 42; x++) {
			int x1 = pathIndices[x] >> 8;
			// Lines lean outward from the screen centre at 104 by a quarter of the distance, so x
			// 144 at the top reaches 154 at the bottom.
			int x2 = x1 + (x1 - 104 >> 2);
			if (x1 >= 0 && x1 < 176 || x2 >= 0 && x2 < 176) {
				// Markers 36 and up use a different colour.
				if (x >= 36) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(4608172);
				}
				graphics.drawLine(x1, 146, x2, 189);
				graphics.drawLine(x1 + 1, 146, x2 + 1, 189);
				// Marker 1, every tenth marker and the end markers get a label pair.
				if (x == 1 || x % 10 == 0 || x >= 40) {
					drawImageAt(graphics, 39, x1, 144, 33, 0);
					drawImageAt(graphics, 40, x2, 197, 33, 0);
				}
			}
		}
		if (finishX >> 8 < 176 && finishX >> 8 >= 0) {
			int x = (finishX >> 8) + ((finishX >> 8) - 104 >> 2);
			graphics.setColor(16711680);
			graphics.drawLine(finishX >> 8, 146, x, 189);
			graphics.drawLine((finishX >> 8) + 1, 146, x + 1, 189);
			drawImageAt(graphics, 39, finishX >> 8, 144, 33, 0);
			drawImageAt(graphics, 40, x, 197, 33, 0);
		}
		if (subState == 3) {
			int step = (currentTime - stateStartTime) / 1000;
			if (step != countdownStep) {
				if (step == 2) {
					playSound(14, 128, 1);
				} else {
					playSound(13, 128, 1);
				}
				countdownStep = (byte) step;
			}
			// The countdown text is `labels[64 + second]`.
			drawMessageBox(0, labels[64 + step]);
		} else if (subState >= 4) {
			drawImageAt(graphics, 58, 88, 208, 33, 0);
			drawTextWithFont(graphics, 256, timeText, 88, 203, 33);
			drawImageAt(graphics, 54, 88, 45, 3, 0);
			drawImageAt(graphics, 20, 69, 25, 20, 0);
			drawImageAt(graphics, 21, 68, 46, 20, 0);
			// Images 19 and 56 show which half of the turn the needle is in.
			if ((dialAngle >> 8) % 360 > 180) {
				drawImageAt(graphics, 19, 113, 45, 6, 0);
			}
			if ((dialAngle >> 8) % 360 < 180) {
				drawImageAt(graphics, 56, 44, 45, 6, 0);
			}
			int markX = 80;
			for (int i = 0; i < 3; i++) {
				int light = 37;
				// Lights are lit up to the current level. The next one blinks while a level-up is
				// near.
				if (i <= gear) {
					light = 38;
				} else if (i == gear + 1 && nextGearBlinks == 1 && gearLightOn) {
					light = 38;
				}
				drawImageAt(graphics, light, markX, 51, 20, 0);
				markX += 6;
			}
			graphics.setColor(16777215);
			// Angle in degrees from dialAngle. The table values are scaled so that >> 16 gives pixels,
			// which makes a needle 22 px long from the dial centre at (88, 45).
			graphics.drawLine(88, 45, 88 + (cosTable[(dialAngle >> 8) % 360] * 22 >> 16), 45 + (sinTable[(dialAngle >> 8) % 360] * 22 >> 16));
			drawImageAt(graphics, 55, 88, 45, 3, 0);
			if (markAngle != -1) {
				int x1 = 88 + (cosTable[(markAngle >> 8) % 360] * 18 >> 16);
				int x2 = 45 + (sinTable[(markAngle >> 8) % 360] * 18 >> 16);
				if (missed) {
					drawImageAt(graphics, 51, x1, x2, 3, 0);
				} else {
					drawImageAt(graphics, 50, x1, x2, 3, 0);
				}
			}
		}
		byte carType;
		int carX;
		int carY;
		if (racePhase == 4) {
			carType = climbState;
			carX = riderX;
			carY = 114;
		} else {
			carType = carLayout[climbState];
			carX = riderX + carOffsets[carType][0];
			carY = 139 + carOffsets[carType][1];
			if (animStep == 0) {
				carX++;
			}
		}
		drawImageAt(graphics, 27 + carType, carX, carY, 20, 0);
		int headX = riderX;
		if (animStep == 0) {
			headX++;
		}
		int headY = 139;
		drawImageAt(graphics, 23, headX - 8 + 12, headY + 29, 6, 0);
		drawImageAt(graphics, 24 + wheelFrame, headX - 8, headY + 11, 20, 0);
		// (wheelFrame + 2) % 3 is one frame behind the front wheel, so the two wheels never
		// show the same frame.
		drawImageAt(graphics, 24 + (wheelFrame + 2) % 3, headX + 33 + 8, headY + 11, 24, 0);
		drawImageAt(graphics, 22, headX, headY, 20, 0);
		if (animStep == 6) {
			headX++;
			headY -= 23;
		} else {
			headX++;
			headY -= 9;
		}
		drawImageAt(graphics, 30 + animStep, headX, headY, 20, 0);
	}

	/**
	 * A miss. At level 0 the speed floor applies, otherwise one level is lost.
	 */
	public static void missPedal() {
		playSound(16, 128, 1);
		markAngle = dialAngle;
		missed = true;
		if (gear == 0) {
			power = 14;
			stepDistance = 256;
		} else {
			playSound(4, 128, 1);
			gear--;
			power = 22;
			// Dropping a level resets power to 22 and stepDistance to 22 << 7 = 2816. At level 0,
			// power rests at 14 with stepDistance 256.
			stepDistance = power << 7;
		}
	}

	public static void decelerate() {
		power -= 8;
		// Each call takes 8 off power. Crossing below 14 costs a level, unless the level is
		// already 0, where it stops at 14.
		if (power < 14) {
			if (gear > 0) {
				playSound(4, 128, 1);
				gear--;
				power = 22;
				stepDistance = power << 7;
			} else {
				power = 14;
				stepDistance = 256;
			}
		}
	}

	/**
	 * After the finish any key shows the result. During the race only the pedal keys count, while
	 * a press is expected.
	 */
	public static void cyclingKey(int key) {
		if (subState == 5) {
			finalTime = timeText;
			subState = 11;
			return;
		}
		if (subState != 4) {
			return;
		}
		if (awaitingPedal) {
			boolean leftPressed = containsKey(key, keyBindings[8]);
			boolean rightPressed = containsKey(key, keyBindings[7]);
			// Only one answer is taken per bounce window. The matching key starts scoring, and the
			// other key falls to missPedal.
			if (leftPressed && !rightPedal || rightPressed && rightPedal) {
				missed = false;
				markAngle = dialAngle;
				pedalPressed = true;
				pressJudged = false;
				awaitingPedal = false;
			} else if (leftPressed || rightPressed) {
				missPedal();
			}
		}
	}

	public static void updatePhysics() {
		// Speed grows with level, and with power above 14. For gear 1, power 18
		// and frameDelta 1: (8 + 1 + 2) * 1 << 1 = 22.
		stepDistance = (gear * 8 + 1 + (power - 14 >> 1)) * frameDelta << 1;
		// `baseTickMs` drives the animation and runs faster at higher levels.
		baseTickMs += frameDelta * (1 + gear);
		// Parallax layers scroll at different rates
		farScroll -= stepDistance * 256 >> 8;
		middleScroll -= stepDistance * 512 >> 8;
		nearScroll -= stepDistance * 768 >> 8;
		// The finish line and the track markers all move by stepDistance * 4, so they stay aligned.
		// The three background layers move by 1x, 2x and 3x stepDistance.
		finishX -= stepDistance * 1024 >> 8;
		// The rider drifts right as the level rises.
		riderTargetX = 15 + gear * 45;
		if (riderX < riderTargetX) {
			riderX++;
		} else if (riderX > riderTargetX) {
			riderX--;
		}
		for (int i = 0; i < 42; i++) {
			pathIndices[i] -= stepDistance * 1024 >> 8;
		}
		// The wheel frame changes every 128 units of `baseTickMs`, and the rider pose every 128
		// units over six frames.
		wheelFrame = (byte) ((baseTickMs >> 7) % 3);
		if (racePhase == 4) {
			animStep = 6;
		} else {
			animStep = (byte) ((baseTickMs >> 7) % 6);
		}
		if (racePhase == 4) {
			climbState = 0;
		} else {
			climbState = (byte) ((baseTickMs >> 9) % 3);
		}
		distance += stepDistance * 1024 >> 8;
		// The finish comes when the rider reaches 33 px before the finish line. This happens once,
		// because `subState` becomes 5.
		if (subState != 5 && riderX >= (finishX >> 8) - 33) {
			stopAllSounds();
			playSound(17, 128, 1);
			subState = 5;
			int elapsed = currentTime - raceStartTime;
			// The bonus is (90000 - elapsed) / 228, so 45600 ms gives 194.
			int remaining = 90000 - elapsed;
			if (remaining <= 0) {
				bonusPoints = 0;
			} else {
				bonusPoints = remaining / 228;
			}
			finalTime = timeText;
			// Under a minute the "00:" prefix is cut from the stored text.
			playerSlots[currentPlayer].recordIfBest(elapsed, bonusPoints, elapsed < 60000 ? timeText.substring(3) : timeText);
			climbState = 0;
			finishTime = currentTime;
			racePhase = 4;
			return;
		}
	}

    // Angles are kept in 8.8 fixed point; 92160 is a full turn (360 << 8).
    public static void advanceWheel() {
        boolean previousPedal = rightPedal;

        if (pedalPressed &&!pressJudged) {
            int rangeLow = rangeStart + 45;
            if ((markAngle >> 8) >= rangeStart && (markAngle >> 8) < rangeEnd) {
                playSound(15, 128, 1);

                // A later press in the window scores more: at 170 degrees in 135 to 180, e = 35
                // and the gain is 3.
                int e = 45 - (rangeEnd - (markAngle >> 8));
                int combo2 = (e / 12) + 1;

                missed = false;
                power += combo2;

                if (power > 30 ) {
                    // power never exceeds 30; reaching it raises gear, at most to 2,
                    // and drops the speed back to its floor of 14.
                    power = 30;
                    if (gear < 2) {
                        playSound(3, 128, 1);
                        gear++;
                        power = 14;
                    }
                }
            } else {
                missPedal();
            }

            judgedThisTurn = true;
            pressJudged = true;
            rightPedal = !rightPedal;
        }

        // Shift binds looser than multiply, so this adds (frameDelta * power) * 2
        // eighth-bits; power 14 and frameDelta 1 add 28, about a ninth of a degree.
        int nextExitX = dialAngle + (frameDelta * power << 1);
        // When the needle passes the window end, an unanswered turn costs power, the due pedal
        // flips if it has not already, and a new window opens for the other pedal.
        if ((nextExitX >> 8) >= rangeEnd) {
            if (!pedalPressed && !judgedThisTurn) {
                decelerate();
            }
            if (!judgedThisTurn && rightPedal == previousPedal) {
                rightPedal = !rightPedal;
            }
            awaitingPedal = true;
            pedalPressed = false;
            pressJudged = false;
            if (!judgedThisTurn) {
                markAngle = -1;
            }
            judgedThisTurn = false;
            rangeEnd = rightPedal ? 360 : 180;
            rangeStart = rangeEnd - 45;
        }
        dialAngle = nextExitX;

        // Wraps the 8.8 angle back into one turn.
        if (dialAngle >= 92160) {
            dialAngle -= 92160;
        } else if ((dialAngle >> 8) < 0) {
            dialAngle += 92160;
        }

        // At power 26 or more below the top level, the next light blinks every 400 ms.
        if (power >= 26 && gear < 2) {
            nextGearBlinks = 1;
            if (gearBlinkTime == -1) {
                gearBlinkTime = currentTime;
            }
            if (currentTime - gearBlinkTime >= 400) {
                gearLightOn = !gearLightOn;
                gearBlinkTime = currentTime;
            }
        } else {
            nextGearBlinks = 0;
            gearBlinkTime = -1;
        }
    }

    /**
     * Reads 767 bytes of steps (59 steps of 13) and 120 bytes of durations from resource b0, then
     * loads the groups.
     */
    public static void initWeightlifting() {
        stepFrames = readBlockBytes(0, 0, 767, null);
        stepDurations = readBlockShorts(0, 767, 120, null);
        resetWeightlifting(true);
        loadImageGroup(0);
        loadSoundGroup(0);
    }

    /**
     * Attempts reset only when `resetAttempts` is set. Everything else restarts the lift.
     */
    public static void resetWeightlifting(boolean resetAttempts) {
        timeText = "00:00.00";
        if (resetAttempts) {
            attemptCount = 1;
        }
        flashNew = false;
        lastIndex = 8;
        balanceX = 45056;
        offBalance = false;
        liftPhase = 2;
        drift = 2;
        push = 2;
        lastDriftTime = currentTime;
        lastHeldKey = 102;
        animStep = 0;
        offsetY = -32;
        blinkPhase = false;
        stateStartTime = currentTime;
        repaintNeeded = true;
        showKeyHints = false;
    }

    /**
     * Releases the groups and the step data. `updateWeightlifting` must not run again before
     * `initWeightlifting`.
     */
    public static void releaseWeightlifting() {
        releaseImageGroup(0);
        releaseSoundGroup(0);
        stepFrames = null;
        stepDurations = null;
    }

    /**
     * Plays the automatic lift steps, the waits and the balancing, then the ending animation, and
     * shows the result 1 s after the end.
     */
    public static void updateWeightlifting() {
        int i = animStep / 13;

        if (subState == 3) {
            subState = 4;
            stateStartTime = currentTime;
            raceStartTime = currentTime;
            baseTickMs = currentTime;
            liftPhase = 2;
            repaintNeeded = true;
        }

        if (liftPhase == 3) {
            // In `liftPhase` 3 the gauge swings between 35 and 0 on a sine of (currentTime >> 2) %
            // 180, and nothing else runs.
            gauge = 35 - (sinTable[(currentTime >> 2) % 180] * 70 / 2 >> 16);
            return;
        } else {
            if (subState == 4) {
                stateStartTime = currentTime;
                if (liftPhase == 2 || liftPhase == 4) {
                    if (liftPhase == 4) {
                        offsetY = -32 + ((i - 4) << 3);
                    }
                    // Advances when the step's time is up, or at once for a 32767 step; entering a
                    // step marked 32767 raises liftPhase so play halts until a key press.
                    if (stepDurations[i] == 32767 || currentTime - baseTickMs >= stepDurations[i]) {
                        // Step 16 shows the key hints. Step 25 starts balancing with fresh clocks.
                        animStep += 13;
                        i++;
                        if (i == 16) {
                            playSound(1, 128, 1);
                            showKeyHints = true;
                        }

                        if (i == 25) {
                            liftPhase = 5;
                            offsetY = 0;
                            stateStartTime = currentTime;
                            lastGaugeTime = currentTime;
                            baseTickMs = currentTime;
                            raceStartTime = currentTime;
                        } else if (stepDurations[i] == 32767) {
                            liftPhase++;
                            flashNew = true;
                        }
                        baseTickMs = currentTime;
                    }
                } else if (liftPhase == 5) {
                    // Pressing a direction restarts `push` toward it with a random value of 0 to 2
                    // against the direction, then adds 2 each frame it stays held.
                    if (anyKeyPressed(keyBindings[8])) {
                        if (push > 0) {
                            push = -(randomNonNegative() % 3);
                        } else {
                            push -= 2;
                        }
                        drift = 0;
                    } else if (anyKeyPressed(keyBindings[7])) {
                        if (push < 0) {
                            push = randomNonNegative() % 3;
                        } else {
                            push += 2;
                        }
                        drift = 0;
                    }
                    if (anyKeyPressed(keyBindings[8]) || anyKeyPressed(keyBindings[7])) {
                        // The marker moves by velocity * frameDelta * 4 units of 1/512 px.
                        balanceX += push * frameDelta << 2;
                    } else {
                        balanceX += drift * frameDelta << 2;
                    }
                    // The marker is held between 53 and 123 px: 27136 is 53 << 9 and 62976 is 123
                    // << 9.
                    if (balanceX >> 9 < 88 - 35) {
                        balanceX = 27136;
                    }
                    if (balanceX >> 9 > 88 + 35) {
                        balanceX = 62976;
                    }
                    if (!anyKeyPressed(keyBindings[8]) && !anyKeyPressed(keyBindings[7])
                            && currentTime - lastDriftTime >= 100) {
                        // Reached only with no key held, so the drift of 2 every 100 ms follows
                        // the last held key stored in lastHeldKey by weightliftingKeyHeld.
                        if (anyKeyPressed(keyBindings[8])) {
                            drift += 2;
                        } else if (anyKeyPressed(keyBindings[7])) {
                            drift -= 2;
                        } else if (containsKey(lastHeldKey, keyBindings[8])) {
                            drift += 2;
                        } else if (containsKey(lastHeldKey, keyBindings[7])) {
                            drift -= 2;
                        }
                        lastDriftTime = currentTime;
                    }
                    // The gauge shrinks by 3 every 300 ms while off balance. Otherwise it shrinks
                    // once a second, by 3 beyond 17 px off centre or by 1 nearer.
                    if (offBalance && currentTime - lastGaugeTime >= 300) {
                        gauge -= 3;
                        lastGaugeTime = currentTime;
                    } else if (currentTime - lastGaugeTime >= 1000) {
                        if (Math.abs(88 - (balanceX >> 9)) > 17) {
                            gauge -= 3;
                        } else {
                            gauge--;
                        }
                        lastGaugeTime = currentTime;
                    }
                    if (gauge <= 0) {
                        finishLift();
                    }
                    // The marker is out of balance when it leaves 88 plus or minus gauge;
                    // staying out for 1500 ms ends the round.
                    if (balanceX >> 9 > 88 + gauge || balanceX >> 9 < 88 - gauge) {
                        if (!offBalance) {
                            offBalance = true;
                            offBalanceTime = currentTime;
                            blinkVisible = true;
                            blinkTime = currentTime;
                        }
                        if (currentTime - offBalanceTime >= 1500) {
                            finishLift();
                        }
                        if (currentTime - blinkTime >= 300) {
                            blinkVisible = !blinkVisible;
                            blinkTime = currentTime;
                            if (blinkVisible) {
                                playSound(19, 128, 1);
                            }
                        }
                    } else {
                        offBalance = false;
                    }
                    if (currentTime - baseTickMs >= 300) {
                        blinkPhase = !blinkPhase;
                        baseTickMs = currentTime;
                    }

                    // finishLift may have set liftPhase 7 or 8 this tick; the time text is then
                    // left as recorded.
                    if (liftPhase != 7 && liftPhase != 8) {
                        updateTimeText();
                    }
                } else if (liftPhase == 7 || liftPhase == 8) {
                    // `barY` drops 10 px per tick toward 140. It is nudged to 141 when it lands
                    // exactly, so the clamp below plays the landing sound once.
                    if (barY < 140) {
                        barY += 10;
                        if (barY == 140) {
                            barY++;
                        }
                    }
                    if (barY > 140) {
                        barY = 140;
                        playSound(2, 128, 1);
                    }
                    if (currentTime - baseTickMs >= stepDurations[i]) {
                        animStep += 13;
                        i++;
                        // Lift phase 7 plays steps 26 to 41 and phase 8 steps 43 to 57, matching
                        // the start steps set in finishLift.
                        if ((liftPhase == 7 && i == 42) || (liftPhase == 8 && i == 58)) {
                            liftPhase = 10;
                            subState = 5;
                        }
                        baseTickMs = currentTime;
                    }
                }
            }

            if (subState == 5 && currentTime - stateStartTime >= 1000) {
                finalTime = timeText;
                subState = 11;
                repaintNeeded = true;
            }
            return;
        }
    }

    /**
     * Draws the lifter and bar from the current step's frame data with tilt from balance, plus the
     * gauge, marker and timer while running. In `liftPhase` 3 it redraws only the gauge unless a
     * full repaint is due.
     */
    public static void drawWeightlifting() {
        int step = animStep / 13;
        int top;
        if (liftPhase == 3) {
            setClipRect(graphics, 0, 0, 176, 208);
            drawImageAt(graphics, 3, 88, 37, 17, 0);
            drawImageAt(graphics, 64 - (gauge > 17 ? 1 : 0), 46, 53, 40, 0);
            drawImageAt(graphics, 64 - (gauge > 17 ? 1 : 0), 130, 53, 36, 0);
            // The gauge fill is clipped to 2 * `gauge` px around x 88.
            setClipRect(graphics, 88 - gauge, 37, gauge << 1, 13);
            drawImageAt(graphics, 4, 88, 38, 17, 0);
            if (!fullRepaint && !flashNew) {
                return;
            }
            if (flashNew) {
                flashNew = false;
            }

            setClipRect(graphics, 0, 0, 176, 208);
        }
        // The ground line moves from 143 to 145 as the lift rises.
        int groundY = interpolate(143, 145);
        if (liftPhase < 7) {
            // Byte 12 of a step lifts the bar above the ground line; from liftPhase 7 on barY is
            // left to the slide in updateWeightlifting.
            barY = groundY - stepFrames[animStep + 12];
            if (liftPhase == 10) {
                barY = groundY;
            }
        }
        top = interpolate(-9, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, top);
        drawHeaderBar(0, top);
        top += 65;
        int sprite = gameMode == 3 ? 65 : 52;
        for (int x = 0; x < 176; x += 104) {
            drawImageAt(graphics, sprite, x, top, 36, 0);
            drawImageAt(graphics, sprite, x, top, 20, 0);
        }
        top += 33;
        for (int x = -15; x < 176; x += 208) {
            drawImageAt(graphics, 57, x, top, 20, 0);
        }
        top += 28;
        graphics.setColor(16768768);
        graphics.fillRect(0, top, 176, 208 - top);
        drawImageAt(graphics, 18, 73, groundY - 7, 20, 0);
        drawImageAt(graphics,
                11 + stepFrames[animStep + 9], 88 - stepFrames[animStep + 10],
                groundY - stepFrames[animStep + 11], 20, 0);
        drawImageAt(graphics, 13 + stepFrames[animStep + 3], 88 - stepFrames[animStep + 4],
                groundY - stepFrames[animStep + 5], 20, 0);
        int tilt = 0;
        if (liftPhase == 5) {
            // The bar tilts one pixel per 7 px of marker offset, so a marker at 102 tilts it by 2.
            tilt = ((balanceX >> 9) - 88) / 7;
        }
        int leftX = 74 + tilt;
        int rightX = 102 + tilt;

        graphics.setColor(9134848);
        int width = getImageWidth(0);
        graphics.fillRect(leftX - (width >> 1), groundY - 1, rightX - leftX + width, 3);
        graphics.setColor(8355711);
        graphics.drawLine(71 + tilt, barY - tilt - 1, 104 + tilt, barY + tilt - 1);
        graphics.setColor(13421772);
        graphics.drawLine(71 + tilt, barY - tilt, 104 + tilt, barY + tilt);
        graphics.setColor(8355711);
        graphics.drawLine(71 + tilt, barY - tilt + 1, 104 + tilt, barY + tilt + 1);
        graphics.setColor(9134848);
        for (int plate = 1; plate <= 3; plate++) {
            leftX -= plateGaps[plate - 1];
            rightX += plateGaps[plate - 1];
            width = getImageWidth(plate - 1);
            int halfHeight = getImageHeight(plate - 1) >> 1;
            graphics.fillRect(leftX - (width >> 1), groundY - (halfHeight >> 1), width, halfHeight);
            graphics.fillRect(rightX - (width >> 1), groundY - (halfHeight >> 1), width, halfHeight);

            drawImageAt(graphics,
                    plate - 1, leftX,
                    barY + -tilt * plate / 2,
                    3, 0);
            drawImageAt(graphics,
                    plate - 1, rightX,
                    barY + tilt * plate / 2,
                    3, 0);
        }
        // In the balancing step a far-off marker or the strain blink swaps the body image.
        int bodyImage = 15 + stepFrames[animStep];
        if (liftPhase == 5 && step == 25) {
            int offset = (balanceX >> 9) - 88;
            if (offset < -15 || offset > 15) {
                bodyImage = 17;
            }
            if (blinkPhase) {
                bodyImage = 16;
            }
        }
        drawImageAt(graphics,
                bodyImage, 88 - stepFrames[animStep + 1],
                groundY - stepFrames[animStep + 2], 20, 0);
        int poseX = 88 - stepFrames[animStep + 7];
        int poseY = groundY - stepFrames[animStep + 8];
        int poseImage = 6 + stepFrames[animStep + 6];
        if (liftPhase == 5 && step == 25) {
            int offset = (balanceX >> 9) - 88;
            if (offset < -15) {
                poseImage = 9;
                poseX = 69;
                poseY = 98;
            }
            if (offset > 15) {
                poseImage = 10;
                poseX = 74;
                poseY = 99;
            }
        }
        drawImageAt(graphics, poseImage, poseX, poseY, 20, 0);
        if (subState == 4) {
            if (offBalance) {
                if (blinkVisible) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 176, 4);
                    graphics.fillRect(0, 4, 4, 208);
                    graphics.fillRect(172, 0, 4, 208);
                    graphics.fillRect(0, 204, 176, 4);
                }
            }
            drawImageAt(graphics, 3, 88, 37, 17, 0);
            if (liftPhase >= 3) {
                setClipRect(graphics,
                        88 - gauge, 37, gauge * 2, 13);
                drawImageAt(graphics, 4, 88, 38, 17, 0);
                setClipRect(graphics, 0, 0, 176, 208);

                if (showKeyHints) {
                    drawImageAt(graphics, 59, 46, 53, 40, 0);
                    drawImageAt(graphics, 61, 130, 53, 36, 0);
                }
            }
            if (liftPhase >= 5) {
                // The marker sinks up to 4 px the further it is off centre.
                int offCentre = Math.abs(88 - (balanceX >> 9));
                int markerY = 42;
                if (offCentre > 0) {
                    if (offCentre < 4) {
                        markerY += 1;
                    } else if (offCentre < 20) {
                        markerY += 2;
                    } else if (offCentre < 30) {
                        markerY += 3;
                    } else {
                        markerY += 4;
                    }
                }
                drawImageAt(graphics, 5, balanceX >> 9, markerY, 17, 0);
            }
            drawImageAt(graphics, 58, 88, 208, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 203, 33);
        }
    }

    /**
     * In `liftPhase` 3 a key from row 13 starts the lift, with the gauge set to at least 2. After
     * the end, keys show the result.
     */
    public static void weightliftingKey(int key) {
        if (liftPhase == 3 && containsKey(key, keyBindings[13])) {
            playSound(0, 128, 1);
            if (gauge < 2) {
                gauge = 2;
            }
            liftPhase = 4;
            baseTickMs = currentTime;
            balanceX = 45056;
            animStep += 13;
            return;
        }
        if (subState == 5) {
            finalTime = timeText;
            subState = 11;
            return;
        }

        if (subState != 4) {
            return;
        }
        if (liftPhase == 10 && key == 103) {
            finalTime = timeText;
            subState = 11;
        }

    }

    /**
     * A released direction key becomes the drift's direction and carries the current push on as
     * drift.
     */
    public static void weightliftingKeyHeld(int key) {
        if (containsKey(key, keyBindings[8])) {
            drift = push;
            lastHeldKey = key;
        } else if (containsKey(key, keyBindings[7])) {
            drift = push;
            lastHeldKey = key;
        }
    }

    /**
     * Records the hold time as the result, with bonus (ms - 3000) / 96, so 12600 ms gives 100.
     * Holds of 15 s or more play the ending from step 26 (`animStep` 338); shorter ones play from
     * step 43 (559).
     */
    public static void finishLift() {
        if (elapsedMillis <= 0) {
            elapsedMillis = 10;
            timeText = "00:00.01";
        }
        if (elapsedMillis <= 3000) {
            bonusPoints = 0;
        } else {
            bonusPoints = (elapsedMillis - 3000) / 96;
        }
        playerSlots[currentPlayer].recordIfBest(elapsedMillis, bonusPoints,
                elapsedMillis < 60000 ? timeText.substring(3) : timeText);
        if (elapsedMillis >= 15000) {
            liftPhase = 7;
            animStep = 338;
        } else {
            liftPhase = 8;
            animStep = 559;
        }
    }

    /**
     * Blends `start` toward `end` in twentieths from step 15 on, so step 15 is three quarters of
     * the way. From `liftPhase` 7 it returns `end`.
     */
    public static int interpolate(int start, int end) {
        if (liftPhase >= 7) {
            return end;
        }
        if (liftPhase >= 4 && liftPhase < 7 && animStep / 13 >= 15) {
            return start + animStep / 13 * (end - start) / 20;
        }
        return start;
    }

    /**
     * Loads the stage's groups and labels. Unless resuming, it gives every player a 0.00 best
     * text.
     */
    public static void initShotPut() {
        loadImageGroup(6);
        loadSoundGroup(5);
        loadTextGroup(5);
        if (!resuming) {
            for (int i = 0; i < playerSlots.length; i++) {
                playerSlots[i].bestText = new StringBuffer("0.00").append(labels[46]).toString();
            }
        }
        distanceMarks = new short[27];
        // Attempts are reset unless resuming is set and attemptCount is not -1.
        resetShotPut(!(resuming && attemptCount != -1));
    }

    /**
     * Puts the marks back at 2 to 28 units and restarts the run-up, dial and flight values.
     */
    public static void resetShotPut(boolean resetAttempts) {
        for (int i = 0; i < distanceMarks.length; i++) {
            distanceMarks[i] = (short) (200 + i * 100);
        }
        if (resetAttempts) {
            attemptCount = 1;
        }
        throwDistance = 0;
        throwHeight = 70;
        previousDistance = 0;
        throwPhase = 2;
        throwSpeed = 1;
        power = 14;
        dialAngle = 0;
        runProgress = 0;
        markKey = 0;
        markAngle = -1;
        markPressed = false;
        missed = false;
        animStep = 0;
        timeText = new StringBuffer("0.00").append(labels[46]).toString();
        throwPhaseTime = currentTime;
    }

    /**
     * Drops the marks and releases the groups. `updateShotPut` must not run again before
     * `initShotPut`.
     */
    public static void releaseShotPut() {
        distanceMarks = null;
        releaseImageGroup(6);
        releaseSoundGroup(5);
        releaseTextGroup(5);
    }

    /**
     * Drives the run-up with the dial, the release animation, the flight simulation and the
     * landing, and shows the result 1 s after the end.
     */
    public static void updateShotPut() {
        if (subState == 3) {
            subState = 4;
            runStartTime = currentTime;
            throwPhaseTime = currentTime;
            backgroundDirty = true;
        }
        if (subState == 4) {
            if ((throwPhase == 6 || throwPhase == 9) && currentTime - throwPhaseTime >= 1000) {
                finalTime = timeText;
                subState = 11;
            }

            if (throwPhase == 2 && currentTime - throwPhaseTime > 500) {
                throwPhase = 3;
                throwPhaseTime = currentTime;
            }
            if (throwPhase == 3) {
                if (containsKey(markKey, keyBindings[8]) && !markPressed) {
                    markPressed = true;
                    // Distance in degrees before 180; a press counts only 0 to 70 degrees early,
                    // and only once per lap because of markPressed.
                    int i = 180 - (markAngle >> 8);
                    if (i < 0 || i > 70) {
                        playSound(16, 128, 1);
                        missed = true;
                        // A miss halves throwSpeed, which never drops below 1, and halves
                        // power down to its floor of 14.
                        if (throwSpeed > 1) {
                            throwSpeed /= 2;
                        }
                        power /= 2;
                        if (power < 14)
                            power = 14;
                    } else {
                        playSound(15, 128, 1);
                        if (i > 47) {
                            if (throwSpeed > 1) {
                                throwSpeed--;
                            }
                        } else {
                            // Closer presses gain more: 10 degrees early gives closeness 60,
                            // power + 8 and throwSpeed + 31, capped at 145.
                            int closeness = 70 - i;
                            power += closeness / 7;
                            throwSpeed += 1 + closeness / 2;
                            if (throwSpeed > 145) {
                                throwSpeed = 145;
                            }
                        }
                    }
                }

                // The run animation frame period is 500 - 4 * throwSpeed ms, so speed 50 gives 300
                // ms.
                if (currentTime - throwPhaseTime >= 500 - throwSpeed * 4) {
                    if (++animStep == 7)
                        animStep = 0;
                    throwPhaseTime = currentTime;
                }
                // `runProgress` is elapsed * 47 / 9000, so at 4.5 s it is 23.
                runProgress = (currentTime - runStartTime) * 47 / 9000;
                if (runProgress > 47) {
                    playSound(21, 128, 1);
                    throwPhase = 6;
                    throwPhaseTime = currentTime;
                    finishThrowTimeOut();
                } else {
                    int prevX = dialAngle >> 8;
                    dialAngle += power * frameDelta << 1;
                    // Passing 180 degrees without a mark counts as a miss.
                    if (markKey == 0 && prevX <= 180 && dialAngle >> 8 > 180) {
                        playSound(16, 128, 1);
                        missed = true;
                        if (throwSpeed > 1) {
                            throwSpeed /= 2;
                        }
                        power /= 2;
                        if (power < 14)
                            power = 14;
                    }
                    if (dialAngle >> 8 >= 360) {
                        dialAngle -= 92160;
                        markAngle = -1;
                        missed = false;
                        markPressed = false;
                        markKey = 0;
                    }
                }
            } else if (throwPhase == 4) {
                // The release animation advances a frame every 125 ms, and frame 8 starts the
                // flight.
                if (currentTime - throwPhaseTime >= 125) {
                    if (++animStep == 8) {
                        playSound(20, 128, 1);
                        throwPhase = 7;
                    }
                    throwPhaseTime = currentTime;
                }
            } else if (throwPhase == 5) {
                if (currentTime - throwPhaseTime >= 1000) {
                    playSound(20, 128, 1);
                    throwPhase = 7;
                }
            } else if (throwPhase == 7) {
                if (currentTime - throwPhaseTime >= 66) {
                    throwDistance += horizontalSpeed;
                    throwHeight += verticalSpeed;
                    // Each 66 ms tick lowers the fall speed by 10, so throwHeight rises and then
                    // falls.
                    verticalSpeed -= 10;
                    // Keeps throwHeight with 16 fractional bits.
                    heightCopy = throwHeight << 16;
                    // The text shows whole units, a comma, two-digit hundredths and the unit.
                    int whole = throwDistance / 100;
                    int hundredths = throwDistance % 100;
                    timeText = new StringBuffer().append(whole).append(',')
                            .append((hundredths < 10 ? new StringBuffer("0").append(hundredths)
                                    .toString() : new StringBuffer().append(hundredths).toString()))
                            .append(labels[46])
                            .toString();

                    if (throwHeight <= -32) {
                        playSound(19, 128, 1);
                        // On landing the distance shifts by a random 10 to -9 hundredths, and the
                        // marks move with it.
                        int adjustment = 10 - randomNonNegative() % 20;
                        for (int row = 0; row < distanceMarks.length; row++) {
                            distanceMarks[row] -= adjustment;
                        }
                        throwDistance += adjustment;
                        whole = throwDistance / 100;
                        hundredths = throwDistance % 100;
                        timeText = new StringBuffer().append(whole).append(',')
                                .append((hundredths < 10
                                        ? new StringBuffer("0").append(hundredths).toString()
                                        : new StringBuffer().append(hundredths).toString()))
                                .append(labels[46])
                                .toString();
                        // The bonus is throwDistance * 250 / 2267, so 1500 gives 165.
                        bonusPoints = throwDistance * 250 / 2267;
                        playerSlots[currentPlayer].recordIfBest(throwDistance, bonusPoints, timeText);
                        throwHeight = -32;
                        throwPhase = 8;
                        animStep = 0;
                        throwPhaseTime = currentTime;
                    }
                    for (int row = 0; row < distanceMarks.length; row++) {
                        // The marks scroll back by the distance gained this tick, so they stay
                        // fixed on the ground.
                        distanceMarks[row] -= throwDistance - previousDistance;
                    }
                    previousDistance = throwDistance;
                    throwPhaseTime = currentTime;
                    flightTick++;
                }
            } else if (throwPhase == 8) {
                if (currentTime - throwPhaseTime >= 66) {
                    // Plays one frame per starFrames entry, then waits in state 9.
                    if (++animStep == starFrames.length) {
                        throwPhase = 9;
                    }
                    throwPhaseTime = currentTime;
                }
            }
        }
    }

    /**
     * Ends a throw whose time ran out: the attempt counts as a zero result with the text shown.
     */
    public static void finishThrowTimeOut() {
        playerSlots[currentPlayer].recordIfBest(0, 0, timeText);
    }

    /**
     * During the run-up the first mark key sets the target. Once past the halfway point, the
     * release key throws at the current angle.
     */
    public static void shotPutKey(int key) {
        if (throwPhase == 1) {
            throwPhase = 2;
            throwPhaseTime = currentTime;
            runStartTime = currentTime;
        } else if (throwPhase == 3) {
            // Keeps the current angle in markAngle as the target. This happens once, since
            // markAngle must still be -1.
            if (containsKey(key, keyBindings[8]) && markAngle == -1) {
                markKey = key;
                markAngle = dialAngle;
            } else if (containsKey(key, keyBindings[7]) && runProgress >= 24) {
                // The release angle is bent into a band: above 180 becomes 2 degrees, above 88
                // becomes 88, and below that (angle + 45) / 2, so 0 gives 22.
                if (dialAngle >> 8 > 180) {
                    dialAngle = 2 << 8;
                } else if (dialAngle >> 8 > 88) {
                    dialAngle = 88 << 8;
                } else {
                    dialAngle = dialAngle + 11520 >> 1;
                }

                if (throwSpeed < 108) {
                    throwSpeed = 108;
                }

                if (throwSpeed > 145) {
                    throwSpeed = 145;
                }

                // The speed is split by the angle into horizontal and vertical parts with the
                // 16.16 tables.
                horizontalSpeed = cosTable[(dialAngle >> 8) % 360] * throwSpeed >> 16;
                verticalSpeed = sinTable[(dialAngle >> 8) % 360] * throwSpeed >> 16;
                int discriminant = verticalSpeed * verticalSpeed - -40 * throwHeight;
                flightTicks = 0;
                if (discriminant >= 0) {
                    // Takes the root (-v - sqrt(d)) / -10, with v the vertical speed. With a
                    // negative discriminant flightTicks stays 0, and drawShotPut divides by
                    // flightTicks.
                    flightTicks = (-verticalSpeed - integerSqrt(discriminant)) / -10;
                }

                // The tick estimate is scaled by 100 / 987.
                flightTicks = flightTicks * 100 / 987;
                throwPhase = 4;
                throwPhaseTime = currentTime;
                flightTick = 0;
            }
        } else if (throwPhase == 6 || throwPhase == 9) {
            finalTime = timeText;
            subState = 11;
        }

    }

    /**
     * From throwPhase 7 on, draws the airborne view, where the band narrows with height. Before
     * that it draws the road and the aiming dial.
     */
    public static void drawShotPut() {
        int tmp;
        int span;
        int level;
        int border;
        if (throwPhase >= 7) {
            border = 2;
            // tmp runs from 0 to 180 as flightTick climbs to flightTicks. span therefore goes
            // from 123, down to 89 at the peak where the sine is 1, and back to 123.
            tmp = flightTick * 180 / flightTicks;
            span = 123 - (sinTable[tmp] * 34 >> 16);
            graphics.setColor(16768768);
            graphics.fillRect(0, 104 - (span >> 1), 176, span);
            graphics.setColor(4608172);
            graphics.fillRect(0, 104 - (span >> 1) - border, 176, border);
            graphics.fillRect(0, 104 + (span >> 1), 176, border);

            for (level = 0; level < 27; ++level) {
                // The marks are spread by 44 / (212 - span), so they draw closer together at the
                // peak, where the band is narrowest.
                int markX = 88 + distanceMarks[level] * 44 / (123 - (span - 89));
                if (markX >= 0 && markX < 176) {
                    graphics.setColor(4608172);
                    graphics.drawArc(markX - (22 + span / 13), 104 - (span >> 1) - span / 13, 22 + span / 13, span * 165 / 137, -60, 120);
                    drawTextWithFont(graphics, 0, new StringBuffer().append(2 + level).append(labels[46]).toString(), markX, 104 - (span >> 1) + 5, 17);
                    drawTextWithFont(graphics, 0, new StringBuffer().append(2 + level).append(labels[46]).toString(), markX, 104 + (span >> 1) - 5, 33);
                }
            }

            graphics.setColor(7708876);
            graphics.fillRect(0, 0, 176, 104 - (span >> 1) - border);
            graphics.fillRect(0, 104 + (span >> 1) + border, 176, 104 - (span >> 1) - border);
            if (throwPhase >= 8) {
                if (throwPhase == 8) {
                    for (level = 0; level < 360; level += 72) {
                        // Five stars spread out from the landing spot as `animStep` grows.
                        int starX = 88 + animStep * 2 + (cosTable[(level + animStep * 5) % 360] * animStep * 4 >> 16);
                        int starY = 104 - animStep * 2 + (sinTable[(level + animStep * 5) % 360] * animStep * 4 >> 16);
                        drawImageAt(graphics, 79 + starFrames[animStep], starX, starY, 3, 0);
                    }
                }

                drawImageAt(graphics, 83, 88, 104, 3, 0);
                int frame = 0;
                if (animStep >= 1 && animStep <= 3) {
                    frame = 1;
                }

                tmp = 77 + frame;
                graphics.setColor(9134848);
                int shadowX = 88 + animStep * 29;
                span = 17;
                // The shadow follows the shot, which slides 29 px per frame.
                graphics.fillArc(shadowX - span * 3 / 4, 104 + span / 2, span, span * 4 / 5, 0, 360);
                drawImageAt(graphics, tmp, shadowX, 104, 3, 0);
            } else if (throwPhase >= 7) {
                // shadow colour fades with the jump height
                level = 139 + (255 - 139) * (123 - span) / 34;
                int green = 99 + (223 - 99) * (123 - span) / 34;
                if (level > 255) {
                    level = 255;
                }

                if (green > 223) {
                    green = 223;
                }

                graphics.setColor(level << 16 | green << 8);
                int shadowSize;
                // The shadow shrinks from 8 to 4 px as the shot rises.
                if ((shadowSize = 9 - (123 - span) / 4) < 4) {
                    shadowSize = 4;
                }

                if (shadowSize > 8) {
                    shadowSize = 8;
                }

                // The runner follows throwDistance, up to the screen middle at 88.
                int runnerX = throwDistance < 88 ? throwDistance : 88;
                // The shadow spot sits lower and further left the higher the shot flies.
                graphics.fillArc(runnerX - (9 - shadowSize) * 3 - shadowSize / 2, 104 + (shadowSize >> 1) + (9 - shadowSize) * 2 - shadowSize / 2, shadowSize, shadowSize * 4 / 5, 0, 360);
                // The flight frame 0 to 3 follows the sine of the flight progress.
                int frame = sinTable[flightTick * 180 / flightTicks] * 4 >> 16;
                if (frame < 0) {
                    frame = 0;
                }

                if (frame > 3) {
                    frame = 3;
                }

                drawImageAt(graphics, frame + 75, throwDistance < 88 ? throwDistance : 88, 104, 3, 0);
            }

            drawImageAt(graphics, 58, 88, 208, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 203, 33);
        } else {
            // Before the flight, the road, the dial, the mark and the runner are drawn.
            drawRoad();
            if (subState == 4) {
                drawImageAt(graphics, 54, 88, 53, 3, 0);
                drawImageAt(graphics, 74, 88, 32, 17, 0);
                if (runProgress >= 24) {
                    drawImageAt(graphics, 73, 89, 53, 36, 0);
                }

                if (throwPhase == 3 || throwPhase == 2) {
                    drawImageAt(graphics, 56, 63, 53, 10, 0);
                    graphics.setColor(16777215);
                    tmp = cosTable[(dialAngle >> 8) % 360] * 19 >> 16;
                    span = sinTable[(dialAngle >> 8) % 360] * 19 >> 16;
                    graphics.drawLine(88, 53, 88 + tmp, 53 - span);
                    drawImageAt(graphics, 55, 88, 53, 3, 0);
                    int targetX;
                    if (markAngle != -1) {
                        targetX = 88 + (cosTable[(markAngle >> 8) % 360] * 19 >> 16);
                        int targetY = 53 - (sinTable[(markAngle >> 8) % 360] * 19 >> 16);
                        if (missed) {
                            drawImageAt(graphics, 51, targetX, targetY, 3, 0);
                        } else {
                            drawImageAt(graphics, 50, targetX, targetY, 3, 0);
                        }
                    }

                }

                if (throwPhase == 4) {
                    tmp = 88 + (cosTable[(dialAngle >> 8) % 360] * 25 >> 16);
                    span = 53 - (sinTable[(dialAngle >> 8) % 360] * 25 >> 16);
                    drawImageAt(graphics, 50, tmp, span, 3, 0);
                }

                if (throwPhase == 6) {
                    drawMessageBox(0, labels[73]);
                }
            }

            // The runner frame from `animStep` is drawn at the bottom.
            drawImageAt(graphics, 84 + animStep, 88, 156, 33, 0);
        }

    }

    /**
     * Draws the run-up scenery scrolled by `runProgress`, and the track strip ahead of the runner.
     */
    public static void drawRoad() {
        int top = 104;

        int x;
        // Java's % keeps the dividend's sign. While runProgress is above -10 the first tile starts
        // in (-208, 0], so the row covers the left edge.
        for (x = (-10 - runProgress) % 208; x < 176; x += 208) {
            drawImageAt(graphics, 57, x, top, 36, 0);
        }

        top -= 61;
        int image = gameMode == 3 ? 65 : 52;
        // Alternates the two images every 500 ms of currentTime - roundStartTime.
        if (gameMode != 3 && (currentTime - roundStartTime) % 1000 >= 500) {
            image = 53;
        }

        for (x = (-10 - runProgress) % 104; x < 176; x += 104) {
            drawImageAt(graphics, image, x, top, 20, 0);
            drawImageAt(graphics, image, x, top, 36, 0);
        }

        top -= 33;
        top -= 32;
        drawHeaderBar(-10 - runProgress, top);
        if (backgroundDirty && top > 0) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 176, top);
            backgroundDirty = false;
        }

        graphics.setColor(7708876);
        graphics.fillRect(0, 104, 176, 104);
        graphics.setColor(16768768);
        // The track ahead starts at 92 - runProgress and always reaches the right edge.
        graphics.fillRect(92 - runProgress, 145, 84 + runProgress, 22);
        graphics.setColor(4608172);
        graphics.fillRect(92 - runProgress, 143, 84 + runProgress, 2);
        graphics.fillRect(92 - runProgress, 167, 84 + runProgress, 2);
        drawImageAt(graphics, 82, 108 - runProgress, 142, 17, 0);
        drawImageAt(graphics, 75, 27 - runProgress, 191, 20, 0);
        drawImageAt(graphics, 75, 22 - runProgress, 194, 20, 0);
        drawImageAt(graphics, 75, 32 - runProgress, 194, 20, 0);
    }

    /**
     * Creates the segment arrays and lays out the course, then loads the stage's groups.
     */
    public static void initTrack() {
        segX = new short[48];
        segY = new int[48];
        segPassed = new boolean[48];
        attemptCount = -1;
        generateTrack();
        loadImageGroup(7);
        loadSoundGroup(6);
    }

    public static void releaseTrack() {
        // After this, updateSlalom and drawSlalom must not run until initTrack is called again, as
        // they index these arrays.
        segX = null;
        segY = null;
        segPassed = null;
        releaseImageGroup(7);
        releaseSoundGroup(6);
    }

    /**
     * Lays out 48 segments 79 px apart upward from y 104, each stepping x by -67 to 68. A step
     * that would cross 20 or 156 restarts at that bound and moves back inward by the step's size,
     * so x 30 with step -40 gives 60.
     */
    public static void generateTrack() {
        timeText = "00:00.00";
        groundScroll = -512;
        decorationScroll = -180224;
        gateIndex = 0;
        carPhase = 1;
        speed = 4;
        carWorldX = 45056;
        steerSpeed = 0;
        int unusedFlag = 1;
        int segment = 0;
        int x = 88;
        int y = 104;

        int step;
        int clampedX;
        // segments are placed at random offsets, kept between x 20 and 156
        for (; segment < 48; ++segment) {
            // y is stored in 23.9 fixed point so that it can scroll by fractional amounts.
            segPassed[segment] = false;
            segX[segment] = (short) x;
            segY[segment] = y << 9;
            step = 68 - randomNonNegative() % 136;
            clampedX = x;
            if (step < 0 && x + step < 20) {
                clampedX = 20;
                step = -(step + (clampedX - 20));
            } else if (step > 0 && x + step > 156) {
                clampedX = 156;
                step = -(step - (156 - clampedX));
            }

            x = clampedX + step;
            y -= 79;
        }

        phaseIndex = 0;
        missed = false;
        finished = false;
        flashTicks = currentTime;
        phaseStart = currentTime;
        stateStartTime = currentTime;
    }

    /**
     * Runs the race: a 3000 ms countdown (subState 3), then the race (4). carPhase is 1 when
     * idle, 2, 4 or 6 while moving to the next segment, 3 or 5 while an animation plays, and 64
     * once finished.
     */
    public static void updateSlalom() {
        // The countdown lasts 3000 ms.
        if (subState == 3 && currentTime - stateStartTime >= 3000) {
            subState = 4;
            stateStartTime = currentTime;
            raceStartTime = currentTime;
        }

        int temp;
        int remaining;
        if (subState == 4) {
            if (carPhase == 64) {
                if (currentTime - stateStartTime >= 1000) {
                    finalTime = timeText;
                    subState = 11;
                }
                // This return skips the stateStartTime refresh at the end, so the 1000 ms wait counts
                // from the frame that set phase 64.
                return;
            }
            // The clock stops once the last gate is reached.
            if (!finished) {
                updateTimeText();
            }
            if (carPhase == 2) {
                temp = 385;
                if (currentTime - phaseStart > temp) {
                    if (finished) {
                        carPhase = 64;
                    } else {
                        carPhase = 3;
                        phaseIndex = 0;
                        phaseStart = currentTime;
                    }
                } else {
                    // Moves from segment gateIndex - 1 to gateIndex over 385 ms, so at 192 ms it
                    // is about halfway. It needs gateIndex >= 1, which holds because phases 2, 4
                    // and 6 are only set just before gateIndex is incremented.
                    carX = segX[gateIndex - 1] + (currentTime - phaseStart) * (segX[gateIndex] - segX[gateIndex - 1]) / temp;
                    // y runs from the previous segment toward this one in proportion to time.
                    carY = (segY[gateIndex - 1] >> 9) - (currentTime - phaseStart) * ((segY[gateIndex - 1] >> 9) - (segY[gateIndex] >> 9)) / temp;
                }
            }

            if (carPhase == 4) {
                temp = 385;
                if (currentTime - phaseStart > temp) {
                    if (finished) {
                        carPhase = 64;
                    } else {
                        carPhase = 5;
                        phaseIndex = 0;
                        phaseStart = currentTime;
                    }
                } else {
                    carX = segX[gateIndex - 1] + (currentTime - phaseStart) * (segX[gateIndex] - segX[gateIndex - 1]) / temp;
                    carY = (segY[gateIndex - 1] >> 9) - (currentTime - phaseStart) * ((segY[gateIndex - 1] >> 9) - (segY[gateIndex] >> 9)) / temp;
                }
            }

            if (carPhase == 6) {
                temp = 385;
                if (currentTime - phaseStart > temp) {
                    if (finished) {
                        carPhase = 64;
                    } else {
                        phaseIndex = 0;
                        carPhase = 1;
                    }
                } else {
                    carY = (segY[gateIndex - 1] >> 9) - (currentTime - phaseStart) * ((segY[gateIndex - 1] >> 9) - (segY[gateIndex] >> 9)) / temp;
                }
            }

            // Steps through the five-value animation, holding each step for its duration.
            if (carPhase == 3 && currentTime - phaseStart >= afterLeftMoveSteps[phaseIndex + 4]) {
                phaseIndex += 5;
                if (phaseIndex == afterLeftMoveSteps.length) {
                    carPhase = 1;
                }

                phaseStart = currentTime;
            } else if (carPhase == 5 && currentTime - phaseStart >= afterRightMoveSteps[phaseIndex + 4]) {
                phaseIndex += 5;
                if (phaseIndex == afterRightMoveSteps.length) {
                    carPhase = 1;
                }

                phaseStart = currentTime;
            }

            // Pressing a direction flips the speed to 3 that way, and holding it adds 3 each
            // frame.
            if (anyKeyPressed(keyBindings[8])) {
                if (steerSpeed > 0) {
                    steerSpeed = -3;
                } else {
                    steerSpeed -= 3;
                }
            }

            if (anyKeyPressed(keyBindings[7])) {
                if (steerSpeed < 0) {
                    steerSpeed = 3;
                } else {
                    steerSpeed += 3;
                }
            }

            // positions are fixed point with 9 fractional bits
            carWorldX += steerSpeed * frameDelta << 2;
            // 5120 is 10 << 9 and 84992 is 166 << 9.
            if (carWorldX >> 9 < 10) {
                carWorldX = 5120;
            }

            if (carWorldX >> 9 > 166) {
                carWorldX = 84992;
            }

            groundScroll += speed * frameDelta << 2;
            decorationScroll += speed * frameDelta << 2;
            // Wraps by one 88 px tile (45056 = 88 << 9), the period drawSlalom tiles with.
            // decorationScroll wraps by 352 px once it reaches 296.
            if (groundScroll >> 9 > 0) {
                groundScroll -= 45056;
            }

            if (decorationScroll >> 9 >= 296) {
                decorationScroll -= 180224;
            }

            for (temp = 0; temp < 48; ++temp) {
                segY[temp] += speed * frameDelta << 2;
            }

            // The next segment is tested only while idle or during a follow-up animation.
            if (gateIndex < 47 && (carPhase == 1 || carPhase == 3 || carPhase == 5)) {
                gateReached = false;
                missed = false;
                temp = segY[gateIndex + 1] >> 9;
                // The next segment has gone 13 px below the car line at y 104 without a hit. Speed
                // drops by 3, to no less than 1, and the run still advances, with missed
                // marking the miss.
                if (temp > 117) {
                    speed -= 3;
                    if (speed < 1) {
                        speed = 1;
                    }

                    gateReached = true;
                    missed = true;
                } else if (absValue(temp - 104) < 13 && absValue((carWorldX >> 9) - segX[gateIndex + 1]) < 9) {
                    playSound(22, 128, 1);
                    segPassed[gateIndex + 1] = true;
                    lastHitTime = currentTime;
                    speed += 3;
                    if (speed > 17) {
                        speed = 17;
                    }

                    gateReached = true;
                }

                if (gateReached) {
                    short fromX = segX[gateIndex];
                    short toX = segX[gateIndex + 1];
                    // The move kind follows the segment's direction: straight down, left, or
                    // right.
                    if (fromX == toX) {
                        carPhase = 6;
                    } else if (toX < fromX) {
                        carPhase = 2;
                    } else {
                        carPhase = 4;
                    }

                    carX = fromX;
                    carY = segY[gateIndex] >> 9;
                    ++gateIndex;
                    if (gateIndex == 47) {
                        playSound(17, 128, 1);
                        // The bonus is (80000 - ms) / 192.
                        remaining = 80000 - elapsedMillis;
                        if (remaining <= 0) {
                            bonusPoints = 0;
                        } else {
                            bonusPoints = remaining / 192;
                        }

                        playerSlots[currentPlayer].recordIfBest(elapsedMillis, bonusPoints, elapsedMillis < 60000 ? timeText.substring(3) : timeText);
                        finished = true;
                    }

                    phaseIndex = 0;
                    phaseStart = currentTime;
                }
            }

            stateStartTime = currentTime;
        }

    }

    /**
     * Draws the ground and decoration, the passed and coming segments, the countdown, the moving
     * car and the player.
     */
    public static void drawSlalom() {
        int y;
        int i;
        int second;
        // Ground tiles repeat every 88 px, with the second column offset by 44 px.
        for (y = groundScroll >> 9; y < 208; y += 88) {
            for (i = 88; i >= 0; i -= 88) {
                drawImageAt(graphics, 92, i, y, 24, 0);
            }
        }

        for (y = (groundScroll >> 9) - 44; y < 208; y += 88) {
            for (i = 88; i < 176; i += 88) {
                drawImageAt(graphics, 92, i, y, 20, 0);
            }
        }

        y = (decorationScroll >> 9) - 44;
        if (y > -88 && y < 208) {
            drawImageAt(graphics, 93, 88, y, 20, 0);
        }

        // Draws from `gateIndex` back up while on screen. Hit segments show image 96, or 97 for
        // 100 ms after the latest hit.
        for (i = gateIndex; i < 48 && i >= 0 && (y = segY[i] >> 9) < 208; --i) {
            drawSegmentMarker(i, y);
            drawImageAt(graphics, 94, segX[i], y, 3, 0);
            if (segPassed[i]) {
                if (currentTime - lastHitTime < 100) {
                    drawImageAt(graphics, 97, segX[i], y - 2, 3, 0);
                } else {
                    drawImageAt(graphics, 96, segX[i], y - 2, 3, 0);
                }
            }
        }

        // Coming segments are drawn until one is 13 px above the screen.
        for (i = gateIndex + 1; i < 48 && (y = segY[i] >> 9) > -13; ++i) {
            drawSegmentMarker(i, y);
            drawImageAt(graphics, 94, segX[i], y, 3, 0);
        }

        if (subState == 3) {
            second = (currentTime - stateStartTime) / 1000;
            if (second != countdownStep) {
                if (second == 2) {
                    playSound(14, 128, 1);
                } else {
                    playSound(13, 128, 1);
                }

                countdownStep = (byte) second;
            }

            drawMessageBox(0, labels[64 + second]);
        }

        if (carPhase != 1 && carPhase != 64) {
            if (carPhase == 2) {
                drawImageAt(graphics, 98, carX, carY, 17, 0);
            } else if (carPhase == 4) {
                drawImageAt(graphics, 100, carX, carY, 17, 0);
            } else if (carPhase == 3) {
                drawImageAt(graphics, afterLeftMoveSteps[phaseIndex], carX + afterLeftMoveSteps[phaseIndex + 1], (segY[gateIndex] >> 9) + afterLeftMoveSteps[phaseIndex + 2], afterLeftMoveSteps[phaseIndex + 3], 0);
            } else if (carPhase == 5) {
                drawImageAt(graphics, afterRightMoveSteps[phaseIndex], carX + afterRightMoveSteps[phaseIndex + 1], (segY[gateIndex] >> 9) + afterRightMoveSteps[phaseIndex + 2], afterRightMoveSteps[phaseIndex + 3], 0);
            } else if (carPhase == 6) {
                drawImageAt(graphics, 102, segX[gateIndex - 1], carY, 17, 0);
            }
        } else {
            // When idle or finished, the car sits above its current segment.
            drawImageAt(graphics, 103, segX[gateIndex], (segY[gateIndex] >> 9) - 10, 17, 0);
        }

        if (subState == 3 || subState == 4) {
            drawImageAt(graphics, 95, carWorldX >> 9, 104, 3, 0);
        }

        if (subState == 4 && currentTime - raceStartTime < 3000) {
            drawImageAt(graphics, 59, 17, 104, 6, 0);
            drawImageAt(graphics, 61, 159, 104, 10, 0);
        }

        drawImageAt(graphics, 58, 130, 189, 20, 0);
        drawTextWithFont(graphics, 256, timeText, 136, 193, 20);
    }

    /**
     * Only after the finish does a key show the result.
     */
    public static void slalomKey(int key) {
        if (carPhase == 64) {
            finalTime = timeText;
            subState = 11;
            return;
        }

    }

    /**
     * Every 16th segment gets a bar across the course.
     */
    public static void drawSegmentMarker(int segment, int y) {
        if (segment % 16 == 0) {
            graphics.setColor(4608172);
            graphics.fillRect(0, y, 176, 4);
        }

        // finish line
        if (segment == 47) {
            graphics.setColor(16768768);
            graphics.fillRect(0, y, 176, 6);
            graphics.fillRect(0, y + 10, 176, 6);
            graphics.setColor(4608172);
            graphics.fillRect(0, y + 6, 176, 4);
        }

    }

    /**
     * Stores itself as `instance` for the static code, sets full-screen mode and creates the game
     * thread without starting it.
     */
    public GameScreen(MainMidlet midlet) {
        super(false);
        mainMidlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}

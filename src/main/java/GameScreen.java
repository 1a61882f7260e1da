import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
	public static byte[][] byteTable = { { 2, 2, 2, 2, 2, 1, 0, 0, 0, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 } };

	public static short[][] keyBindings = { { 49, 100 }, { 48, 106 }, { 44, 40, 45, 103 }, { 43, 44 },
			{ 103, 44, 40, 43, 45 }, { 46, 104 }, { 47, 102 }, { 104, 46 }, { 102, 47 }, { 100, 49 }, { 106, 48 },
			{ 44, 103, 45 }, { 44, 103, 45 }, { 103, 102, 104, 45 }, { 44, 45 }, { 43, 42 },
			{ 0, 21, 58, 70, 71, 73, 74 }, { 19, 22, 9, 15, 2, 6, 19, 12 }, { 0, 19, 41, 50, 65, 67, 73, 92 },
			{ 3, 2, 1, 6, 8, 2, 1 }, { 0, 3, 5, 6, 12, 20, 22 },
			{ 0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 6, 0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 } };

	public static int[][] intTable = { { 0, 1339, 2349, 2486, 2501, 2528 },
			{ 132, 91, 50, 1190, 916, 127, 550, 246, 686, 646, 646, 366, 558, 198, 160, 348, 348, 346, 285, 595, 786,
					786, 732, 131, 367, 367, 367, 462, 462, 462, 870, 870, 870, 870, 870, 870, 1302, 41, 41, 105, 214,
					2850, 1662, 1570, 1662, 1524, 1893, 2976, 3447, 3343, 55, 55, 3438, 3438, 3606, 31, 614, 5830, 816,
					253, 253, 253, 253, 201, 201, 3438, 246, 7629, 3361, 1150, 3702, 2268, 1678, 1094, 786, 87, 175,
					295, 447, 406, 202, 94, 2190, 175, 1792, 1369, 1275, 1604, 1275, 1557, 1698, 1604, 7750, 7750, 240,
					261, 967, 1375, 2400, 1656, 2400, 1656, 1077, 1280 },
			{ 0, 18, 60, 84, 106, 130, 2082, 2082, 2082, 2082, 2082, 25400, 25400, 36941, 36959, 36974, 36992, 37010,
					37034, 37061, 37082, 37110, 37130 },
			{ 18, 42, 24, 22, 24, 1952, 0, 0, 0, 0, 23318, 0, 11541, 18, 15, 18, 18, 24, 27, 21, 28, 20, 18 } };

	public static DataInputStream resourceStream;

	public static byte[] dataBuffer;

	public static int entryTotal = 255;

	public static int fontHeight2 = 9;

	/**
	 * One slot per possible entry count. The count loaded later is a signed byte of at most 127,
	 * so it always fits.
	 */
	public static int[] glyphOffsets = new int[entryTotal + 1];

	/**
	 * MIDP font constants: face 64 is proportional, style 1 is bold, size 8 is small.
	 */
	public static Font smallFont = Font.getFont(64, 1, 8);

	/**
	 * Size 0 is the medium font size.
	 */
	public static Font fontMedium = Font.getFont(64, 1, 0);

	/**
	 * Size 16 is the large font size.
	 */
	public static Font fontLarge = Font.getFont(64, 1, 16);

	/**
	 * Face 0 is the system face and style 0 is plain, at the small size.
	 */
	public static Font fontPlain = Font.getFont(0, 0, 8);

	public static int currentFontId = -1;

	public static int lapCounter2 = -1;

	public static Graphics currentGraphics;

	public static int[] crcTable;

	public static int animTick;

	public static int bonusTime;

	public static int outLength;

	/**
	 * ASCII bytes of the PNG chunk type names, kept as byte arrays so they can be compared or
	 * written byte for byte.
	 */
	public static final byte[] fixedTable = "IHDR".getBytes();

	public static final byte[] bitmapData2 = "PLTE".getBytes();

	public static final byte[] fontData = "tRNS".getBytes();

	public static final byte[] iendTag = "IEND".getBytes();

	public static final byte[] bitmapData = "IDAT".getBytes();

	public static short[][] frameTable;

	public static boolean isPaused;

	public static byte[] saveBuffer = new byte[4096];

	public static byte[] dataBuffer2 = new byte[9078];

	public static Image images[] = new Image[104];

	public static int clipX;

	public static int clipY;

	public static int clipWidth = 176;

	public static int clipHeight = 208;

	public static boolean keyHeld[];

	public static VolumeControl volumeControl;

	public static Player players[];

	// ignores all player events
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object data) {
		}
	};

	public static int currentMusic;

	public static Sound sounds[];

	public static int currentSound;

	public static boolean musicOn;

	public static String labels[] = new String[74];

	public static int bestTimes2[] = new int[20];

	public static boolean flags[] = new boolean[110];

	public static boolean flags20[] = new boolean[20];

	public static int keyQueueCount;

	public static boolean keyEventPending;

	public static Graphics graphics;

	public static boolean inputLocked;

	public static boolean drawn;

	public static int fontStateKey;

	public static int frameCounter;

	public static int currentTime;

	public static int comboCount;

	public static boolean needsRedraw;

	public static int blinkTimer;

	public static boolean exitRequested;

	public static int bonusCount;

	public static int animStep2;

	public static int sampleCount;

	public static int avgFrameTime;

	public static int spawnCount;

	public static int bestTimes[] = new int[4];

	public static boolean gameStarted;

	public static boolean alternateKeyMode;

	public static boolean inPaint;

	public static boolean needsRedraw2;

	public static boolean debugMode;

	public static GameEngine gameEngine;

	public static Thread gameThread;

	public static GameScreen instance;

	public static boolean initialized;

	public static byte soundSettings[];

	public static int[] scoreValues;

	public static String[] levelNames;

	public static int lastSelected;

	public static int frameTime;

	public static int lineCount;

	public static int delayCounter;

	public static int chapter;

	public static int itemIds[] = new int[100];

	public static String lineTexts[] = new String[100];

	public static String hintTexts[] = new String[100];

	public static int lineWidth;

	public static boolean confirmed;

	public static boolean fullScreen;

	public static boolean inMessage;

	public static boolean active;

	public static boolean hasFocus;

	public static int animationStep;

	public static String messageText;

	public static int itemAttrs[] = new int[84];

	public static int mapData[][] = new int[25][];

	public static int highScores[] = new int[5];

	public static int highLevels[] = new int[5];

	public static int slotIds[] = new int[8];

	public static int menuDepth;

	public static int cursor;

	public static int maxLives;

	public static int menuType;

	public static int spawnTimer;

	public static int burstCount;

	public static String pageText;

	public static int bossHp;

	public static int nextScreen;

	public static int cursorIndex;

	public static int enemyCount;

	public static int cursorY2;

	public static Random random;

	public static int sinTable[];

	public static int cosTable[];

	public static final byte paletteEntries[][] = { { 4, -25 }, { 4, -25 }, { 5, -24 } };

	public static final byte carLayout[] = { 0, 1, 2, 1 };

	public static final byte dither[] = { 0, -2, 0, -5, 0, -2, 0, 0, 0 };

	public static final byte pixelPredictors[] = { 2, 1, 0, 1, 2 };

	public static final int shortDeltas[] = { 0x66, -11, -6, 20, 100, 99, 3, -4, 24, 200, 102, -11, -6, 20, 100 };

	public static final int longDeltas[] = { 0x66, -11, -6, 20, 100, 101, -1, -3, 20, 200, 102, -11, -6, 20, 100 };

	public static final int frameSequence[] = { 0x66, 103, 102, 103, 102 };

	public static ScoreTracker[] playerSlots;

	public static int playerCount = 1;

	public static int currentPlayer;

	public static byte colorMode;

	public static byte subState;

	public static int lapCounter;

	public static byte difficulty;

	public static byte[] compressionBuf;

	public static byte stageIndex = -1;

	public static int bgOffset;

	public static int startTime;

	public static byte ditherMode;

	public static byte gammaMode;

	public static byte channels = 1;

	public static int lastAnimTime;

	public static int flashColor = 11534336;

	public static int baseX;

	public static int fogColor = 13631488;

	public static int eventCode;

	public static int accentColor = 589824;

	public static int baseY;

	public static boolean active2;

	public static String timeText;

	public static byte attemptCount;

	public static int stateStartTime;

	public static int cameraX;

	public static boolean clearedOnce;

	public static int bonusPoints;

	public static int elapsedMillis;

	public static int elapsedTicks;

	public static byte bestResult;

	public static int fontHeight;

	public static byte exitOffset;

	public static int bestScore;

	public static int exitX;

	public static int exitY;

	public static int foundCount;

	public static int animStep;

	public static int baseTickMs;

	public static byte countdownStep;

	public static String finalTime;

	public static int cellStates[] = { 15, 0x60001, 0, 9, 16, 3, 0, 11, 17, 3, 0, 12, 18, 3, 0, 13, 19, 1, 0, -1, 20, 1,
			0, -1, 21, 0x90001, 0, 10, 22, 0xa0001, 0, 19, 23, 0xb0001, 0, 20, 24, 0xc0001, 0, 49, 25, 0xd0001, 0, 50,
			26, 0xe0001, 0, 51, 27, 0xf0001, 0, 52 };

	public static int cellCounts[] = { 6, 0, 7, 3, 0, 16, 17, 18 };

	public static int cellOwners[] = { 7, 2, 14, 0, 0 };

	public static int cellScores[] = { 8, 2, 14, 0, 0 };

	public static int cellFlags[] = { 9, 2, 10, 0, 0 };

	public static int cellTimes[] = { 10, 0, 19, 5, 0, 23, 24, 25, 26, 27 };

	public static int cellRefs[] = { 11, 1, 20, 0x10001 };

	public static int cellDelays[] = { 12, 1, 49, 0x2a0001 };

	public static int cellIndexes[] = { 13, 1, 50, 0x2b0001 };

	public static int cellLinks[] = { 14, 1, 51, 0x2c0001 };

	public static int cellLevels[] = { 15, 1, 52, 0x2d0001 };

	public static int animTimer = 0;

	public static final int colorPalette[] = { 4608172, 7303055, 9408351, 12558143, 14663455 };

	public static int maxSpeed = 0;

	public static boolean bossAlive;

	public static boolean doubleBuffer;

	public static byte[] saveBuffer2 = null;

	public static String lastError = null;

	public static int activeSlot = -1;

	public static int activeMusic = -1;

	public static String hints[];

	public static int hintIndex;

	public static int hintTimer;

	public static byte hintDelay;
	// stores the phone keypad character map used during text entry
	public static final char keypadLetters[][] = { { ' ', '0' }, { '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*',
			'<', '>' }, { 'a', 'b', 'c', '2', '\u0084' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' },
			{ 'm', 'n', 'o', '6', '\u0094' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' },
			{ 'w', 'x', 'y', 'z', '9' } };

	public static int keypadIndex;

	public static int keypadTimer;

	public static int keypadLast;

	public static int flashTimer;

	public static int chargeLevel;

	public static int aimAngle;

	public static int musicVolume;

	public static byte faceDirection;

	public static boolean grounded;

	public static int jumpCount;

	public static int fallSpeed2;

	public static byte moveDirection;

	public static byte climbState;

	public static int dashCount;

	public static byte attackState;

	public static int bannerHeight;

	public static byte combo;

	public static int pathIndices[];

	public static int rangeStart;

	public static int rangeEnd;

	public static boolean isScoring;

	public static boolean invincible;

	public static boolean direction;

	public static boolean bounced;

	public static boolean frozen;

	public static int frozenTime;

	public static boolean blinkState;

	public static int mode;

	public static int knockbackX;

	public static int hitTime2;

	public static boolean exploded;

	public static int blinkTime;

	public static boolean blinkVisible;

	public static int ballsLeft;

	public static int lastShakeTime;

	public static int lastIndex;

	public static int swingAngle;

	public static int anchorX;

	public static int anchorY;

	public static int gravityScale;

	public static int offsetY;

	public static boolean blinkPhase;

	public static boolean sayReady;

	public static int cursorY;

	public static boolean finished;

	public static byte[] frameData;

	public static short mapHeights[];

	public static final int mapTileSizes[] = { 6, 5, 4 };

	public static int lastScore;

	public static int lavaLevel;

	public static byte gameState;

	public static short curveTable[];

	public static int lastKey;

	public static int speedAccum;

	public static int keyLock;

	public static boolean hitLocked;

	public static int pauseCursor;

	public static int hitTime;

	public static byte angleCounter;

	public static int angleRange;

	public static int menuHover;

	public static int maxCombo;

	public static int comboCounter;

	public static int fallSpeed;

	public static int bonusTicks;

	public static int menuMaxScroll;

	public static int brightness;

	public static int speed;

	public static byte carPhase;

	public static short segX[];

	public static int segY[];

	public static boolean segPassed[];

	public static int flashTicks;

	public static int phaseStart;

	public static byte phaseIndex;

	public static int carX;

	public static int carY;

	public static int lastHitTime;

	public static int carWorldX;

	public static int clockStart;

	public static boolean hitFlag;

	public static boolean showHud;

	/**
	 * Returns record 1 of the named store, or null when the store or the record does not exist.
	 * The store is opened without create, so reading never makes an empty store.
	 */
	public static byte[] loadRecord(String s) {
		RecordStore store = null;
		byte[] result = null;
		try {
			store = RecordStore.openRecordStore(s, false);
			result = store.getRecord(1);
		} catch (Exception e) {
			// record store missing
		}
		// Closing runs even after a failed read, so an opened store is never left open.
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
	 * Always keeps the payload as record 1. In a freshly created store the first addRecord gets id
	 * 1, so later saves overwrite that same record.
	 */
	public static boolean saveRecord(String s, byte[] data) {
		RecordStore store = null;
		// Any failure while opening or writing clears ok, but the store is still closed below.
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// A null data array throws here, which is caught, so the method returns false.
			stream.write(data, 0, data.length);
			byte[] payload = stream.toByteArray();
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
	 * Deleting a store that is missing or still open throws, and that is silently ignored.
	 */
	public static void deleteRecordStore(String s) {
		try {
			RecordStore.deleteRecordStore(s);
		} catch (Exception e) {
			// record store missing or locked
		}
	}

	/**
	 * Clears the reference even if close throws, so a later open always starts from null.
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
	 * Opens resource "/name" and leaves resourceStream positioned offset bytes in. If opening or
	 * skipping throws after the old stream was closed, resourceStream stays null.
	 */
	public static void openResource(String name, long offset) {
		try {
			handleKeyInput(4, (int) offset);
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
	 * Blocks until exactly count bytes have been stored in buffer starting at offset, because a
	 * single read may return fewer bytes than asked for.
	 */
	public static void readFully(int offset, int count, byte[] buffer) throws IOException {
		while (count > 0) {
			int n = resourceStream.read(buffer, offset, count);
			offset += n;
			count -= n;
		}
	}

	/**
	 * Reuses buf when it already holds at least length bytes, so the returned array can be longer
	 * than length and only its first length bytes are new.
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
	 * length is in bytes and is halved to a count of big-endian shorts, so an odd length drops the
	 * last byte: a length of 7 yields 3 shorts.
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
	 * Flags follow the Graphics anchor bits: HCENTER (1) shifts by half the width and RIGHT (8) by
	 * the full width. HCENTER wins if both are set. A width of 31 centred gives 15 because the
	 * shift rounds down.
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
	 * Same rule vertically: VCENTER (2) gives half the height and BOTTOM (32) the full height,
	 * with VCENTER taking precedence.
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
	 * Builds glyphOffsets as a running total of the per-entry sizes stored in block 0. For sizes
	 * 5, 3, 4 the offsets come out as 0, 5, 8.
	 */
	public static void loadLayout(int index) {
		dataBuffer = readBlockBytes(0, 887, 160, null);
		// The header bytes are signed, so a stored value above 127 reads as negative; a negative
		// count makes the loop below do nothing.
		entryTotal = dataBuffer[0];
		fontHeight2 = dataBuffer[1];
		int offset = 0;
		for (int index2 = 0; index2 < entryTotal; index2++) {
			glyphOffsets[index2] = offset;
			// Entries whose size byte would lie past the 160 bytes read add nothing, so their
			// offsets repeat the previous total.
			if (2 + entryTotal + index2 < dataBuffer.length) {
				offset += dataBuffer[2 + entryTotal + index2];
			}
		}
	}
}

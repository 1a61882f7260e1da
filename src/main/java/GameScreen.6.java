import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Static game state shared across screens. compressionBuf holds the sequence of stage types (1 to
 * 4), and stageIndex is the position in it.
 */
public class GameScreen extends GameCanvas implements Runnable {
	public static byte[][] byteTable;
	public static short[][] keyBindings;
	public static int[][] intTable;
	public static byte[] dataBuffer;
	public static int flashTicks;
	public static int[] glyphOffsets;
	public static Font smallFont;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int pixelShift;
	public static final byte[] iendTag;
	public static final byte[] bitmapData;
	public static final byte[] bitmapData2;
	public static final byte[] fixedTable;
	public static boolean isPaused;
	public static Image[] images;
	public static int elapsedMillis;
	public static int baseTickMs;
	public static int keyLock;
	public static int eventCode;
	public static boolean[] keyHeld;
	public static Player[] players;
	public static boolean musicOn;
	public static String[] labels;
	public static int[] bestTimes;
	public static boolean[] flags;
	public static int musicVolume;
	public static Graphics graphics;
	public static int frameCounter;
	public static int currentTime;
	public static boolean needsRedraw;
	public static int frameTime;
	public static boolean exitRequested;
	public static int lapTime;
	public static int[] bestTimes2;
	public static boolean needsRedraw2;
	public static boolean debugMode;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int[] scoreValues;
	public static String[] levelNames;
	public static int lastSelected;
	public static int cursor;
	public static int chapter;
	public static String[] messages;
	public static boolean confirmed;
	public static boolean inMessage;
	public static boolean inPause;
	public static int[] itemAttrs;
	public static int[][] mapData;
	public static int comboCounter;
	public static int menuType;
	public static int cursorIndex;
	public static int cursorY2;
	public static int[] sinTable;
	public static int[] cosTable;
	public static final int[] frameSequence;
	public static ScoreTracker[] playerSlots;
	public static int playerCount;
	public static int currentPlayer;
	public static byte colorMode;
	public static byte subState;
	public static int bonusTicks;
	public static byte difficulty;
	public static byte[] compressionBuf;
	public static byte stageIndex;
	public static int bgOffset;
	public static int startTime;
	public static byte ditherMode;
	public static byte gammaMode;
	public static int bonusTime;
	public static int bonusTicks2;
	public static int bonusTime2;
	public static boolean active2;
	public static byte attemptCount;
	public static int stateStartTime;
	public static boolean clearedOnce;
	public static int hitTimer;
	public static int elapsedTicks;
	public static byte bestResult;
	public static byte exitOffset;
	public static int bestScore;
	public static int blinkTimer;
	public static byte countdownStep;
	public static String finalTime;
	public static int[] cellStates;
	public static int[] cellCounts;
	public static int[] cellOwners;
	public static int[] cellScores;
	public static int[] cellFlags;
	public static int[] cellTimes;
	public static int[] cellRefs;
	public static int[] cellDelays;
	public static int[] cellIndexes;
	public static int[] cellLinks;
	public static int[] cellLevels;
	public static int animTimer;
	public static final int[] colorPalette;
	public static int maxSpeed;
	public static boolean bossAlive;
	public static boolean doubleBuffer;
	public static int activeSlot;
	public static int activeMusic;
	public static String[] hints;
	public static int hintIndex;
	public static int defaultPlayerCount;
	public static int comboMax;
	public static int bonusCount;
	public static int lapCounter;
	public static int lapCounter2;
	public static int baseX;
	public static int maxCombo;
	public static int flashTimer;
	public static int pauseCursor;
	public static int hitTime;
	public static int outLength;
	public static int sceneTick;
	public static int scrollOffset;
	public static int titleScroll;

	/**
	 * Moves to the next stage type in compressionBuf. Running past the end finishes the session
	 * through initSession.
	 */
	public static void nextStage() {
		bestResult = -1;
		active2 = false;
		stageIndex++;
		if (stageIndex >= compressionBuf.length) {
			initSession();
			return;
		}
		// When resuming (doubleBuffer), the per-player bests restored for the stage are kept.
		if (!doubleBuffer) {
			for (byte i = 0; i < playerCount; i++) {
				playerSlots[i].best = 0;
				playerSlots[i].bestId = 0;
				playerSlots[i].bestName = "";
			}
		}
		currentPlayer = 0;
		clearedOnce = false;
		countdownStep = -1;
		drawResults();
		System.gc();
		// The stage type chooses which loader runs. Type 1 is startGame, 2 is initGame2, 3 is
		// loadAssets and 4 is initTrack. runStage releases them in the same pairing.
		byte subState = compressionBuf[stageIndex];
		if (subState == 1) {
			startGame();
		}
		if (subState == 3) {
			loadAssets();
		}
		if (subState == 2) {
			initGame2();
		}
		if (subState == 4) {
			initTrack();
		}
		System.gc();
		playSound();
		// In difficulty 1 the progress is saved after each stage start so the session can be
		// continued.
		if (difficulty == 1) {
			saveRecord("ppgcontinue", buildSaveData());
		}
	}

	/**
	 * Releases whatever the current stage type loaded. It is a no-op when there is no sequence or
	 * the index is past its end.
	 */
	public static void runStage() {
		if (compressionBuf == null || stageIndex >= compressionBuf.length) {
			return;
		}
		byte subState = compressionBuf[stageIndex];
		System.gc();
		if (subState == 1) {
			stopGame2();
		}
		if (subState == 3) {
			unloadAssets();
		}
		if (subState == 2) {
			releaseResources();
		}
		if (subState == 4) {
			releaseTrack();
		}
		System.gc();
	}

	/**
	 * doubleBuffer marks a resumed session. In that case the saved stage is re-entered instead of
	 * the sequence being restarted.
	 */
	public static void startGame2() {
		loadImageGroup(3);
		loadSoundGroup(4);
		loadTextGroup(2);
		loadScores(0);
		bestScore = scoreValues[0];
		exitOffset = -1;
		clearScores();
		if (doubleBuffer) {
			clearedOnce = false;
			// Every player has already finished the saved stage, so the next one begins.
			if (currentPlayer >= playerCount) {
				nextStage();
			}
			drawResults();
			System.gc();
			byte subState = compressionBuf[stageIndex];
			if (subState == 1) {
				startGame();
			}
			if (subState == 3) {
				loadAssets();
			}
			if (subState == 2) {
				initGame2();
			}
			if (subState == 4) {
				initTrack();
			}
			System.gc();
			playSound();
		} else {
			clearSaveData();
			// Set to -1 so that the increment in nextStage starts at index 0.
			stageIndex = -1;
			nextStage();
		}
	}

	public static void initSession() {
		System.gc();
		onLoadStart(3);
		releaseSoundGroup(4);
		onSoundGroupEnd(2);
		System.gc();
		itemAttrs[1] = 2;
		// The continue record is removed once the session ends.
		deleteRecordStore("ppgcontinue");
		if (difficulty == 1) {
			for (int i = 0; i < playerCount; i++) {
				byte b = (byte) addScore(0, playerSlots[i].label,
						playerSlots[i].total, 0,
						(int) System.currentTimeMillis(), null);
				// exitOffset keeps the smallest addScore result across all players. -1 means it
				// has not been set yet.
				if (b < exitOffset || exitOffset == -1) {
					exitOffset = b;
				}
			}
			subState = 0;
			loadSoundGroup(2);
			// With three or more player slots, the stage screen (colorMode 10) is shown before the
			// list screen (colorMode 8).
			if (playerSlots.length >= 3) {
				stateStartTime = currentTime;
				subState = 1;
				colorMode = 10;
			} else {
				colorMode = 8;
			}
			playSound(5, 128, 1);
			gammaMode = 0;
		} else {
			bossAlive = true;
		}
		needsRedraw2 = true;
	}

	public static void advanceTurn() {
		// In difficulty 3 no score is recorded. The turn goes straight to the retry prompt
		// (subState 10).
		if (difficulty == 3) {
			subState = 10;
			return;
		}
		byte stageIndex2 = compressionBuf[stageIndex];
		if (stageIndex2 == 2) {
			attemptCount++;
			// In stage type 2 the player's turn ends only once attemptCount exceeds 3. Until then
			// the rows are reset and the same player goes again.
			if (attemptCount > 3) {
				byte b = (byte) addScore(2, playerSlots[currentPlayer].label,
						playerSlots[currentPlayer].bestId,
						playerSlots[currentPlayer].best,
						(int) System.currentTimeMillis(), null);
				// Keep the smallest non-negative addScore result. A result of -1 never replaces
				// it, and bestResult == -1 means no result is stored yet.
				if (b != -1 && (b < bestResult || bestResult == -1)) {
					bestResult = b;
				}
				playerSlots[currentPlayer].addBest();
				currentPlayer++;
				if (currentPlayer < playerCount) {
					resetRows(true);
					subState = 2;
				} else {
					subState = 6;
				}
			} else {
				resetRows(false);
				hitTime = currentTime;
				pauseCursor = currentTime;
				subState = 2;
			}
		} else if (stageIndex2 == 3) {
			attemptCount++;
			// Stage type 3 ends the turn once attemptCount exceeds 2, one attempt fewer than type
			// 2.
			if (attemptCount > 2) {
				byte b = (byte) addScore(3, playerSlots[currentPlayer].label,
						playerSlots[currentPlayer].bestId,
						playerSlots[currentPlayer].best,
						(int) System.currentTimeMillis(), null);
				if (b != -1 && (b < bestResult || bestResult == -1)) {
					bestResult = b;
				}
				playerSlots[currentPlayer].addBest();
				currentPlayer++;
				if (currentPlayer < playerCount) {
					resetGame(true);
					subState = 2;
				} else {
					subState = 6;
				}
			} else {
				resetGame(false);
				subState = 2;
			}
		} else {
			// Stages 1 and 4 store their result negated
			byte b = (byte) addScore(stageIndex2,
					playerSlots[currentPlayer].label,
					playerSlots[currentPlayer].bestId
							* (stageIndex2 == 1 || stageIndex2 == 4 ? -1 : 1),
					playerSlots[currentPlayer].best,
					(int) System.currentTimeMillis(), null);
			if (b != -1 && (b < bestResult || bestResult == -1)) {
				bestResult = b;
			}
			playerSlots[currentPlayer].addBest();
			currentPlayer++;
			if (currentPlayer < playerCount) {
				if (stageIndex2 == 1) {
					resetGameState();
				} else {
					if (stageIndex2 == 4) {
						generateTrack();
					}
				}
				subState = 2;
			} else {
				subState = 6;
			}
		}
		// subState 6 means every player has had a turn, so the stage's resources are released
		// here.
		if (subState == 6) {
			runStage();
			gammaMode = 0;
			needsRedraw2 = true;
			playSound();
		}
		if (difficulty == 1) {
			saveRecord("ppgcontinue", buildSaveData());
		}
		// Cleared after the first turn, so later stages reset the per-player bests in nextStage.
		doubleBuffer = false;
	}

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
					drawSeparator(measureCurrentItem(256), cursorY2);
				}
			}
		}
	}

	public static void resetArrays() {
		colorMode = 2;
		loadSaveData();
		setAllItemAttributes(cellStates);
		parseMenuEntry(cellCounts, 0);
		parseMenuEntry(cellOwners, 0);
		parseMenuEntry(cellScores, 0);
		parseMenuEntry(cellFlags, 0);
		parseMenuEntry(cellTimes, 0);
		parseMenuEntry(cellRefs, 0);
		parseMenuEntry(cellDelays, 0);
		parseMenuEntry(cellIndexes, 0);
		parseMenuEntry(cellLinks, 0);
		parseMenuEntry(cellLevels, 0);
		replaceItem(0, 15, 1);
		replaceItem(0, 21, 3);
		replaceItem(0, 22, 6);
	}

	public static void changeMode(int type) {
		if (type == 10) {
			confirmed = true;
			requestExit();
		}
		if (type == 0) {
			// Mode 0 runs all four stage types in order as a resumed session.
			compressionBuf = new byte[] { 1, 2, 3, 4 };
			difficulty = 1;
			colorMode = 6;
			doubleBuffer = true;
			confirmed = true;
			startGame2();
		}
		if (type == 16 || type == 17 || type == 18) {
			clearSaveData();
			playerCount = 1;
		}
		if (type == 16) {
			loadPlayerNames();
			colorMode = 5;
			difficulty = 1;
			pushMenu(7);
		}
		if (type == 17) {
			loadPlayerNames();
			colorMode = 5;
			difficulty = 2;
			maxSpeed = 0;
			pushMenu(8);
		}
		if (type == 18) {
			colorMode = 7;
			difficulty = 3;
			maxSpeed = 0;
			pushMenu(8);
		}
	}

	public static void onScreenExit(int i) {
		if (i == 7) {
			loadPlayerNames();
		}
		if (i == 8 || i == 9) {
			if (i == 9) {
				ditherMode = 0;
				gammaMode = 0;
				lastSelected = -1;
			}
			System.gc();
		}
	}

	public static void onScreenEnter(int screen) {
		if (screen == 7) {
			drawPlayerMenu();
		}
		if (screen == 8) {
			drawMainMenu();
		}
		if (screen == 9) {
			drawMenuList();
		}
		drawSoftKeyLabels(activeSlot, activeMusic);
	}

	public static void handleInput(int namesliding, int screen) {
		if (screen == 7) {
			handleKeyPress(namesliding);
		} else if (isEqual(namesliding, 43)) {
			handleMenuItem(11, 1);
		} else if (screen == 8) {
			handleMenuKey(namesliding);
		} else if (screen == 9) {
			handleKey2(namesliding);
		}
	}

	public static void idleHook(int namesliding, int i1) {
	}

	// Striped highlight bars on both sides of a centred item of the given width
	public static void drawSeparator(int width, int y) {
		if (!needsRedraw) {
			return;
		}
		// The item is centred at x = 88, half of the 176 px width. Each bar runs from 5 px beyond
		// the item's edge to 5 px inside the frame, which is inset by two font heights.
		int halfW = width >> 1;
		// Stripes are 2 px apart, alternating two colours, so each pair of rows fills the font
		// height.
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

	public static void tickTimer(int i, int i1) {
		// waitForPaint runs at most once every 200 frameCounter units.
		if (frameCounter - animTimer > 200) {
			waitForPaint();
			animTimer = frameCounter;
		}
	}

	// Five dots circling the screen centre
	public static void drawSpinner() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		if (cosTable == null || sinTable == null) {
			initTrigTables();
		}
		// Indexing below assumes one entry per degree, 0..359. Drawing is skipped if either table
		// has another length.
		if (cosTable.length != 360 || sinTable.length != 360) {
			return;
		}
		// frameCounter / 4 is the angle in degrees. It is negated if negative so that the modulo
		// stays in range. If frameCounter is Integer.MIN_VALUE, negation leaves it negative; the
		// i2 < 0 check in the loop then adds 360.
		int i = frameCounter >> 2;
		if (i < 0) {
			i = -i;
		}
		int i2 = i % 360;
		for (int i3 = 0; i3 < 5; i3++) {
			if (i2 < 0) {
				i2 += 360;
			}
			graphics.setColor(colorPalette[i3]);
			// The tables hold 16.16 fixed-point values, so ">> 16" scales them to pixels. A table
			// entry of 65536 places the dot 27 px from the centre (88, 104), which is the middle
			// of the 176x208 screen.
			graphics.fillArc(88 + ((cosTable[i2] * 27) >> 16),
					104 + ((sinTable[i2] * 27) >> 16), 6, 6, 0, 360);
			// Each dot trails the one before it by 20 degrees, so the five dots span 80 degrees.
			i2 -= 20;
		}
	}

	public static void drawMainMenu() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		drawImageAt(graphics, 42 + maxSpeed, 88, 55,
				33, 0);
		fillFramedRect(getFontHeight(256), 62, 176 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
		drawTextWithFont(graphics, 256, labels[47], 88, 74, 33);
		for (int y = (getFontHeight(256) * 2) + 5; y < 176 - (getFontHeight(256) * 2) - 5; y += stringWidthForFont(256, "-") + 1) {
			drawTextWithFont(graphics, 256, "-", y, 73, 20);
		}
		int i3 = 0;
		int i4 = 90;
		while (i3 < 4) {
			// maxSpeed is the highlighted row. Rows are 11 px apart starting at y = 90, with
			// labels[49] to labels[52].
			if (maxSpeed == i3) {
				drawSeparator(
						stringWidthForFont(256, labels[49 + i3]),
						i4 - getFontHeight(256));
			}
			drawTextWithFont(graphics, 256, labels[49 + i3],
					88, i4, 33);
			i3++;
			i4 += 11;
		}
		activeSlot = 25;
		activeMusic = 26;
	}

	public static void handleMenuKey(int i) {
		// keyBindings[9] and [10] move the selection and wrap within 0..3. keyBindings[12] selects
		// it.
		if (containsKey(i, keyBindings[9])) {
			maxSpeed--;
			if (maxSpeed < 0) {
				maxSpeed = 3;
			}
		} else if (containsKey(i, keyBindings[10])) {
			maxSpeed++;
			if (maxSpeed > 3) {
				maxSpeed = 0;
			}
		} else if (containsKey(i, keyBindings[12])) {
			// The choice becomes a one-stage sequence whose type is maxSpeed + 1.
			if (maxSpeed == 0) {
				compressionBuf = new byte[] { 1 };
			}
			if (maxSpeed == 1) {
				compressionBuf = new byte[] { 2 };
			}
			if (maxSpeed == 2) {
				compressionBuf = new byte[] { 3 };
			}
			if (maxSpeed == 3) {
				compressionBuf = new byte[] { 4 };
			}
			// Difficulty 3 starts at once with one default player. Other modes go to the name
			// screen (7).
			if (difficulty == 3) {
				if (maxSpeed != 3) {
					loadImageGroup(4);
				}
				playerCount = 1;
				playerSlots = new ScoreTracker[playerCount];
				playerSlots[0] = new ScoreTracker("playman1", 0, 0, 0, "");
				colorMode = 6;
				startGame2();
				confirmed = true;
			} else {
				loadPlayerNames();
				colorMode = 5;
				pushMenu(7);
			}
		}
	}

	public static void refreshLayout() {
		initTrigTables();
	}

	public static void pauseGame() {
		System.gc();
		loadTextGroup(3);
		System.gc();
		bossAlive = false;
		elapsedTicks = currentTime;
	}

	public static void requestExit() {
		bossAlive = true;
	}

	public static void finishRound() {
		stopAllSounds();
		subState = -1;
		runStage();
		onSoundGroupEnd(3);
		if (difficulty == 3) {
			onLoadStart(4);
		}
		System.gc();
	}

	public static void handleGameKey(int key) {
		boolean confirm = containsKey(key, keyBindings[11]);
		boolean cancel = containsKey(key, keyBindings[3]);
		// In colorMode 10, any key other than a lone cancel moves on to the list screen (colorMode
		// 8).
		if (colorMode == 9 || colorMode == 10 || colorMode == 8) {
			if (!confirm && cancel) {
				drawScoreboard();
			} else if (colorMode == 10) {
				colorMode = 8;
				subState = 0;
				playSound(5, 128, 1);
			} else {
				handleKey2(key);
			}
			return;
		}
		byte stageType = compressionBuf[stageIndex];
		if (colorMode == 6) {
			// On the pause screen any key except a lone cancel continues. Difficulty 3 first shows
			// a paged description, labels[42] for stage type 1.
			if (subState == 1 && (!cancel || confirm)) {
				stopAllSounds();
				if (difficulty == 3) {
					int spacing = getFontHeight(256);
					layoutText(256, labels[42 + stageType - 1],
							176 - (spacing * 4), 208
									- (spacing * 4));
					cursorIndex = 0;
					subState = 9;
				} else {
					subState = 2;
					if (!doubleBuffer) {
						currentPlayer = 0;
					}
				}
			} else if (subState == 9) {
				// cursorIndex pages through the description and stays within 0..chapter.
				if (confirm) {
					subState = 2;
					currentPlayer = 0;
				} else if (containsKey(key, keyBindings[9])
						&& cursorIndex > 0) {
					cursorIndex--;
				} else if (containsKey(key, keyBindings[10])
						&& cursorIndex < chapter) {
					cursorIndex++;
				} else if (cancel) {
					drawScoreboard();
				}
			} else if (subState == 2) {
				subState = 3;
				stateStartTime = currentTime;
				bgOffset = 0;
			} else if (subState == 4 && !cancel) {
				if (stageType == 1) {
					handleAction(key);
				} else if (stageType == 3) {
					onKeyPress(key);
				} else if (stageType == 2) {
					handleKey(key);
				} else if (stageType == 4) {
					finishIfAborted(key);
				}
			} else if (subState == 11) {
				advanceTurn();
			} else if (subState == 10) {
				// Retry prompt: keyBindings[11] resets the current stage type for another go.
				if (containsKey(key, keyBindings[11])) {
					if (stageType == 1) {
						resetGameState();
					} else if (stageType == 3) {
						resetGame(true);
					} else if (stageType == 2) {
						resetRows(true);
					} else if (stageType == 4) {
						generateTrack();
					}
					subState = 2;
				} else if (isEqual(key, 43)) {
					bossAlive = true;
				}
			} else if ((confirm || !cancel)
					&& (subState == 6 || subState == 8 || subState == 7)) {
				handleKey2(key);
			} else if (cancel) {
				drawScoreboard();
			}
		}
	}

	public static void onPointerDrag(int i) {
		// Dragging only affects stage type 3 while the stage is still running (subState 5 or
		// lower).
		if (colorMode == 6 && subState <= 5
				&& compressionBuf[stageIndex] == 3) {
			onKeyHold(i);
		}
	}

	/**
	 * Returns false once bossAlive is set, or when no game or list screen is active.
	 */
	public static boolean tickFrame() {
		if (debugMode) {
			needsRedraw2 = true;
		}
		if (bossAlive) {
			if (difficulty != 3 && playerCount > 1) {
				loadSaveData();
			}
			animTimer = 0;
			return false;
		}
		if (exitRequested) {
			return true;
		}
		if (colorMode == 8 || colorMode == 10 || colorMode == 9
				|| subState == 7) {
			needsRedraw2 = true;
			return true;
		}
		if (colorMode == 6) {
			byte curMode = compressionBuf[stageIndex];
			if (curMode == 1) {
				updateGameState();
			} else if (curMode == 3) {
				updateStage();
			} else if (curMode == 2) {
				updateSpin();
			} else if (curMode == 4) {
				updateGame();
			}
			if (colorMode != 8 && colorMode != 9 && subState != 6
					&& subState != 8) {
				needsRedraw2 = true;
			}
			return true;
		}
		return false;
	}

	public static void renderFrame() {
		// Soft keys stay hidden (-1) unless the branch drawn below sets them.
		activeSlot = -1;
		activeMusic = -1;
		if (colorMode == 10) {
			drawStageScreen();
			drawSoftKeyLabels(activeSlot, activeMusic);
			return;
		}
		if (colorMode == 8 || colorMode == 9) {
			drawMenuList();
			drawSoftKeyLabels(activeSlot, activeMusic);
			return;
		}
		byte curMode = compressionBuf[stageIndex];
		if ((subState >= 2 && subState <= 5)
				|| subState == 10
				|| subState == 11) {
			if (curMode == 1) {
				renderFrame2();
			} else if (curMode == 3) {
				render();
			} else if (curMode == 2) {
				paintScreen();
			} else if (curMode == 4) {
				drawWorld();
			}
			if (difficulty == 3 && subState == 10) {
				drawMessageBox(0, labels[68]);
				activeSlot = 22;
				activeMusic = 23;
			}
			if (subState == 11) {
				drawMessageBox(0,
						new StringBuffer()
								.append(playerSlots[currentPlayer].label)
								.append('\n').append(finalTime).append('\n')
								.append(labels[69]).toString());
				drawSeparator(
						stringWidthForFont(256, labels[69]),
						10 + ((getFontHeight(256) + 1) * 2));
			}
		}
		if (subState == 2) {
			StringBuffer buf = new StringBuffer();
			buf.append(playerSlots[currentPlayer].label);
			buf.append("\n");
			// attemptCount n shows labels[58 + n]; attemptCount 1 shows labels[59]. The value -1
			// shows labels[58].
			if (attemptCount != -1) {
				buf.append(labels[59 + attemptCount - 1]);
			} else {
				buf.append(labels[58]);
			}
			buf.append("\n");
			buf.append(labels[69]);
			drawMessageBox(0, buf.toString());
			buf = null;
			// y matches the third line of the message box: 10 px top plus two lines of font height
			// + 1.
			drawSeparator(stringWidthForFont(256, labels[69]),
					10 + ((getFontHeight(256) + 1) * 2));
			needsRedraw2 = true;
		} else if (subState == 9) {
			graphics.setColor(16768768);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(4608172);
			graphics.fillRect(137, 0, 13, 208);
			int spacing = getFontHeight(256);
			fillFramedRect(spacing, spacing, 176 - (spacing * 2),
					((208 - (spacing * 2)) - 2), 5315840, 13145600, 1);
			drawTextLines(graphics, 256, spacing * 2, spacing * 2,
					cursorIndex);
			boolean left = false;
			if (cursorIndex > 0) {
				left = true;
			}
			boolean right = false;
			if (cursorIndex < chapter) {
				right = true;
			}
			drawVerticalArrows(left, right);
			activeSlot = 38;
			activeMusic = 40;
		} else if (subState == 1) {
			drawPauseScreen();
			needsRedraw2 = true;
		} else if (subState == 6) {
			graphics.setColor(16768768);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(4608172);
			graphics.fillRect(137, 0, 13, 208);
			drawMenuList();
			needsRedraw2 = false;
			activeSlot = 38;
			activeMusic = -1;
		} else if (subState == 8 || subState == 7) {
			drawMenuList();
			if (subState == 8) {
				needsRedraw2 = false;
			}
		}
		drawSoftKeyLabels(activeSlot, activeMusic);
		debugMode = false;
	}

	// Stored player names first, then default names for the remaining slots
	public static void loadPlayerNames() {
		hints = new String[10];
		hintIndex = -2;
		defaultPlayerCount = 1;
		bgOffset = -1;
		startTime = frameCounter;
		byte count = 0;
		try {
			byte[] labels;
			// The record holds a count byte followed by that many UTF strings, filling at most 10
			// slots.
			if ((labels = loadRecord("ppgdefnames")) != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						labels);
				DataInputStream dataStream = new DataInputStream(byteStream);
				count = dataStream.readByte();
				for (int i = 0; i < count; i++) {
					hints[i] = dataStream.readUTF();
				}
			}
		} catch (Exception ex) {
			count = 0;
		}
		// Slot i gets "playman" + (i + 1); slot 2, for example, becomes "playman3".
		for (int i = count; i < 10; i++) {
			hints[i] = new StringBuffer("playman")
					.append(i + 1).toString();
		}
		playSound();
	}

}

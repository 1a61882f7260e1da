import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

	public static byte[][] byteTable;
	public static short[][] keyBindings;
	public static byte[] dataBuffer;
	public static int entryCount;
	public static int[] glyphOffsets;
	public static Font smallFont;
	public static int lapCounter2;
	public static int animTick;
	public static int bonusTime;
	public static final byte[] fixedTable;
	public static byte[] saveBuffer;
	public static byte[] dataBuffer2;
	public static int clipWidth;
	public static Player[] players;
	public static String[] labels;
	public static int[] bestTimes2;
	public static boolean[] flags;
	public static int keyQueueCount;
	public static Graphics graphics;
	public static int frameCounter;
	public static int currentTime;
	public static int comboCount;
	public static boolean needsRedraw;
	public static int blinkTimer;
	public static boolean needsRedraw2;
	public static boolean debugMode;
	public static int[] scoreValues;
	public static int frameTime;
	public static boolean confirmed;
	public static boolean active;
	public static int[] itemAttrs;
	public static int[] sinTable;
	public static int[] cosTable;
	public static final byte[][] paletteEntries;
	public static final byte[] carLayout;
	public static ScoreTracker[] playerSlots;
	public static int playerCount;
	public static int currentPlayer;
	public static byte colorMode;
	public static byte subState;
	public static byte difficulty;
	public static byte[] compressionBuf;
	public static byte stageIndex;
	public static int bgOffset;
	public static int startTime;
	public static int fogColor;
	public static int eventCode;
	public static boolean active2;
	public static String timeText;
	public static byte attemptCount;
	public static int stateStartTime;
	public static int cameraX;
	public static boolean clearedOnce;
	public static int bonusPoints;
	public static int elapsedTicks;
	public static int fontHeight;
	public static int exitX;
	public static int exitY;
	public static int foundCount;
	public static int animStep;
	public static int baseTickMs;
	public static byte countdownStep;
	public static String finalTime;
	public static int maxSpeed;
	public static int activeSlot;
	public static int activeMusic;
	public static String[] hints;
	public static int hintIndex;
	public static int defaultPlayerCount;
	public static byte hintDelay;
	public static final char[][] keypadLetters;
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
	public static int[] pathIndices;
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
	public static int maxCombo;

	public static void drawPlayerMenu() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		int cell = getFontHeight(256);
		if (difficulty == 1) {
			drawImageAt(graphics, 46, 88, cell, 17, 0);
		} else {
			drawImageAt(graphics, 42 + maxSpeed, 88, cell, 17, 0);
		}
		fillFramedRect(cell, cell * 2 + 37, 176 - cell * 2, 12 * getFontHeight(256), 5315840, 13145600, 1);
		// hintIndex -2 is the start row, -1 the player-count row, and 0 or more a name slot.
		if (hintIndex == -2) {
			if (needsRedraw) {
				drawSeparator(stringWidthForFont(256, labels[15]), 37 + getFontHeight(256) * 5);
			}
		} else if (hintIndex == -1) {
			if (needsRedraw) {
				int labelWidth = stringWidthForFont(256, new StringBuffer("< ").append(labels[16]).append(": ").append(playerCount).append(" >").toString());
				fillFramedRect(88 - labelWidth / 2 - getFontHeight(256), 37 + getFontHeight(256) * 5 + (getFontHeight(256) + 2), labelWidth + getFontHeight(256) * 2, getFontHeight(256), 6946816, 16746496, 1);
			}
		} else {
			// Even slots go in the left column and odd slots at x = 88. Each row of two is one
			// font height + 2 lower.
			int x = (hintIndex & 1) == 0 ? getFontHeight(256) * 2 : 88;
			int y = 37 + getFontHeight(256) * 5 + (getFontHeight(256) + 2) + (getFontHeight(256) + 2) + hintIndex / 2 * (getFontHeight(256) + 2);
			if (needsRedraw || defaultPlayerCount == 2) {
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
			String text = i < playerCount ? hints[i] : null;
			if (defaultPlayerCount == 2 && i == hintIndex) {
				if (needsRedraw) {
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
		if (defaultPlayerCount == 1) {
			activeSlot = 25;
			activeMusic = 26;
		} else {
			activeSlot = 17;
			activeMusic = 18;
		}
	}

	public static void handleKeyPress(int key) {
		if (defaultPlayerCount == 1) {
			if (isEqual(key, 43)) {
				colorMode = 3;
				handleMenuItem(11, 1);
				return;
			}
			if (!containsKey(key, keyBindings[9]) && (hintIndex == -1 || !containsKey(key, keyBindings[8]))) {
				if (!containsKey(key, keyBindings[10]) && (hintIndex == -1 || !containsKey(key, keyBindings[7]))) {
					if (hintIndex == -1) {
						if (containsKey(key, keyBindings[8])) {
							// The player count wraps within 1 to 10.
							if (--playerCount == 0) {
								playerCount = 10;
							}
							needsRedraw = true;
						} else if (containsKey(key, keyBindings[7]) || containsKey(key, keyBindings[12])) {
							if (++playerCount > 10) {
								playerCount = 1;
							}
							needsRedraw = true;
						}
					} else if (containsKey(key, keyBindings[12])) {
						if (hintIndex == -2) {
							playerSlots = new ScoreTracker[playerCount];
							ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
							DataOutputStream dataStream = new DataOutputStream(byteStream);
							try {
								dataStream.writeByte(playerCount);
								for (int i = 0; i < playerCount; i++) {
									String name = hints[i];
									// Empty names are saved and shown as "playman" with a 1-based
									// number. The record holds a byte count, then one UTF string
									// per player.
									if ("".equals(name)) {
										name = new StringBuffer("playman").append(i + 1).toString();
									}
									playerSlots[i] = new ScoreTracker(name);
									dataStream.writeUTF(name);
								}
							} catch (Exception ex) {
							}
							saveRecord("ppgdefnames", byteStream.toByteArray());
							hints = null;
							colorMode = 6;
							if (difficulty == 1) {
								compressionBuf = new byte[] { 1, 2, 3, 4 };
							}
							clearSaveData();
							startGame2();
							confirmed = true;
						} else if (hintIndex >= 0) {
							// Default names are cleared so typing starts empty. bgOffset -1 keeps
							// the first digit from counting as a repeat.
							if (hints[hintIndex].startsWith("playman")) {
								hints[hintIndex] = "";
							}
							defaultPlayerCount = 2;
							bgOffset = -1;
							hintDelay = 0;
						}
					}
				} else {
					// Moving down past the last name wraps to the start row. Moving up past -2
					// wraps to the last name.
					if (++hintIndex == playerCount) {
						hintIndex = -2;
					}
					needsRedraw = true;
				}
			} else {
				if (--hintIndex < -2) {
					hintIndex = playerCount - 1;
				}
				needsRedraw = true;
			}
		} else if (containsKey(key, keyBindings[14])) {
			// Leaving edit mode with an empty name puts the default back.
			if ("".equals(hints[hintIndex])) {
				hints[hintIndex] = new StringBuffer("playman").append(hintIndex + 1).toString();
			}
			defaultPlayerCount = 1;
			needsRedraw = true;
		} else if (containsKey(key, keyBindings[15])) {
			if (hints[hintIndex].length() > 0) {
				hints[hintIndex] = hints[hintIndex].substring(0, hints[hintIndex].length() - 1);
			}
			startTime = frameCounter;
		} else {
			int group;
			if ((group = indexFromDigit(key)) != -1) {
				String name = hints[hintIndex];
				// Pressing the same digit again within a second cycles its letters (multi-tap)
				if (bgOffset == group && frameCounter - startTime < 1000) {
					// The letter index wraps around the letters of that key.
					if (++hintDelay >= keypadLetters[group].length) {
						hintDelay = 0;
					}
					if (name.length() > 0) {
						name = name.substring(0, name.length() - 1);
					}
					hints[hintIndex] = new StringBuffer().append(name).append(keypadLetters[group][hintDelay]).toString();
				} else if (bgOffset != group || frameCounter - startTime >= 1000) {
					hintDelay = 0;
					// A new letter replaces the last one once the name has 8 characters, so names
					// stay at most 8 long.
					if (name.length() == 8) {
						name = name.substring(0, name.length() - 1);
					}
					hints[hintIndex] = new StringBuffer().append(name).append(keypadLetters[group][hintDelay]).toString();
				}
				startTime = frameCounter;
				bgOffset = group;
			}
		}
	}

	public static void drawResults() {
		subState = 1;
		playSound(12, 128, 1);
		StringBuffer buffer = new StringBuffer();
		// Stage entries are 1-based, so 1 becomes offset 0. The labels at 49 + offset and 53 +
		// offset allow offsets 0 to 3.
		byte offset = (byte) (compressionBuf[stageIndex] - 1);
		loadStageData(1 + offset);
		fontHeight = scoreValues[0];
		buffer.append(labels[49 + offset]);
		buffer.append("\n");
		buffer.append(labels[53 + offset]);
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("* ");
		buffer.append(formatValue(1 + offset, fontHeight));
		layoutText(256, buffer.toString(), 176 - (getFontHeight(256) << 1) - getFontHeight(256) * 2, 67 - getFontHeight(256) * 2);
		buffer = null;
		releaseMemory();
		stateStartTime = currentTime;
		needsRedraw2 = true;
	}

	public static void drawPauseScreen() {
		byte offset = (byte) (compressionBuf[stageIndex] - 1);
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(4608172);
		graphics.fillRect(137, 0, 13, 208);
		drawImageAt(graphics, 42 + offset, 88, 55, 33, 0);
		fillFramedRect(getFontHeight(256), 62, 176 - (getFontHeight(256) << 1), 67, 5315840, 10521672, 1);
		graphics.setColor(16748288);
		drawTextLines(graphics, 256, 88 - ((176 - (getFontHeight(256) << 1)) / 2 - getFontHeight(256)), 62 + getFontHeight(256), 0);
		drawTextWithFont(graphics, 256, labels[69], 88, 124 - getFontHeight(256), 17);
		drawSeparator(stringWidthForFont(256, labels[69]), 124 - getFontHeight(256));
		activeSlot = 38;
		activeMusic = 40;
	}

	public static void startGame() {
		attemptCount = -1;
		// The array must exist before resetGameState writes the 42 markers into it.
		pathIndices = new int[42];
		GameScreen.resetGameState();
		onLoadStart(1);
		loadSoundGroup(1);
	}

	public static void stopGame2() {
		pathIndices = null;
		onUnload(1);
		releaseSoundGroup(1);
	}

	public static void resetGameState() {
		timeText = "00:00.00";
		keypadIndex = -10;
		keypadLast = -10;
		keypadTimer = 0;
		flashTimer = 0;
		// 16000 << 8, the track length in 8-bit fixed point. It is the same distance the two end
		// markers are placed near.
		chargeLevel = 4096000;
		musicVolume = 0;
		faceDirection = 0;
		grounded = false;
		jumpCount = 15;
		fallSpeed2 = 15;
		attackState = 1;
		moveDirection = 0;
		animStep = 0;
		climbState = 0;
		combo = 0;
		aimAngle = 256;
		exitX = 46080;
		foundCount = 15;
		direction = false;
		clearedOnce = false;
		isScoring = false;
		invincible = false;
		bounced = true;
		exitY = -1;
		rangeStart = 135;
		rangeEnd = 180;
		frozen = false;
		frozenTime = -1;
		blinkState = true;
		// Evenly spaced track markers, followed by two markers at the end of the track
		for (int i = 0; i < 40; i++) {
			// Shift binds looser than subtraction, so this is (i * 400 - 15) << 8 in 8-bit fixed
			// point. Marker 1 sits at 385 px (98560), and each marker is 400 px apart. jumpCount
			// must already be 15 here.
			pathIndices[i] = (i * 16000 / 40 - jumpCount << 8);
		}
		for (int i = 0; i < 2; i++) {
			// The two end markers sit 15 and 30 px before 16000, at 15985 and 15970.
			pathIndices[40 + i] = (16000 - jumpCount * (i + 1) << 8);
		}
		needsRedraw2 = true;
		bannerHeight = currentTime;
		stateStartTime = currentTime;
		baseTickMs = currentTime;
	}

	public static void updateGameState() {
		if (subState == 3) {
			// The countdown lasts 3 s. cameraX records the race start that the elapsed time is
			// measured from.
			if (currentTime - stateStartTime >= 3000) {
				subState = 4;
				stateStartTime = currentTime;
				cameraX = currentTime;
				attackState = 2;
				bannerHeight = currentTime;
				active2 = true;
			}
			needsRedraw2 = true;
		}
		if (subState == 4) {
			if (attackState != 4) {
				GameScreen.updateTimeText();
			}
			updatePhysics();
			if (attackState != 2) {
				GameScreen.advanceWheel();
			} else if (currentTime - bannerHeight > 500) {
				attackState = 3;
			}
			stateStartTime = currentTime;
		}
		if (subState == 5) {
			foundCount--;
			// After the finish, foundCount drains one per tick. Each time it passes below 14 a
			// level is lost and the count refills to 30. At level 0 it is set to 0, so physics
			// stops being applied.
			if (foundCount < 14) {
				if (faceDirection > 0) {
					faceDirection--;
					foundCount = 30;
				} else {
					foundCount = 0;
				}
			}
			if (foundCount >= 14) {
				updatePhysics();
			}
			stateStartTime = currentTime;
			// The results state follows 3 s after the finish time kept in dashCount.
			if (currentTime - dashCount >= 3000) {
				climbState = 0;
				subState = 11;
				needsRedraw2 = true;
			}
		}
	}

	public static void renderFrame2() {
		int height;
		if (active2) {
			graphics.setColor(7708876);
			graphics.fillRect(0, 104, 176, 208);
			active2 = false;
		}
		if (debugMode) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 176, 130);
		}
		// The start x is the scroll modulo the tile width. Java keeps the sign, so for
		// scrolled-left layers it lies in (-208, 0] and the loop tiles across the 176 px width.
		for (int x = (keypadIndex >> 8) % 208; x < 176; x += 208) {
			drawImageAt(graphics, 57, x, 130, 36, 0);
		}
		height = 130;
		height -= 61;
		int sprite = difficulty == 3 ? 65 : 52;
		if (difficulty != 3) {
			if ((currentTime - elapsedTicks) % 1000 >= 500) {
				sprite = 53;
			}
		}
		for (int x = (keypadLast >> 8) % 104; x < 176; x += 104) {
			drawImageAt(graphics, sprite, x, height, 20, 0);
		}
		for (int x = (keypadTimer >> 8) % 104; x < 176; x += 104) {
			drawImageAt(graphics, sprite, x, height, 36, 0);
		}
		height -= 33;
		// 130 - 61 - 33 - 32 leaves 4, so only a 4 px strip of sky is filled above the line.
		height -= 32;
		GameScreen.drawHorizontalLine((keypadTimer >> 8) % 104, height);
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
			// The lower end of each marker slants away from x = 104 by a quarter of the distance.
			// A marker at 184 goes from 184 on top to 204 below. It is drawn if either end is on
			// screen.
			int x2 = x1 + (x1 - 104 >> 2);
			if (x1 >= 0 && x1 < 176 || x2 >= 0 && x2 < 176) {
				// The last six markers, including both end markers, are drawn red.
				if (x >= 36) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(4608172);
				}
				graphics.drawLine(x1, 146, x2, 189);
				graphics.drawLine(x1 + 1, 146, x2 + 1, 189);
				if (x == 1 || x % 10 == 0 || x >= 40) {
					drawImageAt(graphics, 39, x1, 144, 33, 0);
					drawImageAt(graphics, 40, x2, 197, 33, 0);
				}
			}
		}
		if (chargeLevel >> 8 < 176 && chargeLevel >> 8 >= 0) {
			int x = (chargeLevel >> 8) + ((chargeLevel >> 8) - 104 >> 2);
			graphics.setColor(16711680);
			graphics.drawLine(chargeLevel >> 8, 146, x, 189);
			graphics.drawLine((chargeLevel >> 8) + 1, 146, x + 1, 189);
			drawImageAt(graphics, 39, chargeLevel >> 8, 144, 33, 0);
			drawImageAt(graphics, 40, x, 197, 33, 0);
		}
		if (subState == 3) {
			// Whole seconds since the countdown began, 0 to 2. A sound plays only when the second
			// changes, and a different sound marks the last second.
			int step = (currentTime - stateStartTime) / 1000;
			if (step != countdownStep) {
				if (step == 2) {
					playSound(14, 128, 1);
				} else {
					playSound(13, 128, 1);
				}
				countdownStep = (byte) step;
			}
			drawMessageBox(0, labels[64 + step]);
		} else if (subState >= 4) {
			drawImageAt(graphics, 58, 88, 208, 33, 0);
			drawTextWithFont(graphics, 256, timeText, 88, 203, 33);
			drawImageAt(graphics, 54, 88, 45, 3, 0);
			drawImageAt(graphics, 20, 69, 25, 20, 0);
			drawImageAt(graphics, 21, 68, 46, 20, 0);
			if ((exitX >> 8) % 360 > 180) {
				drawImageAt(graphics, 19, 113, 45, 6, 0);
			}
			if ((exitX >> 8) % 360 < 180) {
				drawImageAt(graphics, 56, 44, 45, 6, 0);
			}
			int markX = 80;
			for (int i = 0; i < 3; i++) {
				int sprite2 = 37;
				if (i <= faceDirection) {
					sprite2 = 38;
				} else if (i == faceDirection + 1 && combo == 1 && blinkState) {
					sprite2 = 38;
				}
				drawImageAt(graphics, sprite2, markX, 51, 20, 0);
				markX += 6;
			}
			graphics.setColor(16777215);
			// Angle in degrees from exitX. The table values are scaled so that >> 16 gives pixels,
			// which makes a needle 22 px long from the dial centre at (88, 45).
			graphics.drawLine(88, 45, 88 + (cosTable[(exitX >> 8) % 360] * 22 >> 16), 45 + (sinTable[(exitX >> 8) % 360] * 22 >> 16));
			drawImageAt(graphics, 55, 88, 45, 3, 0);
			if (exitY != -1) {
				int x1 = 88 + (cosTable[(exitY >> 8) % 360] * 18 >> 16);
				int x2 = 45 + (sinTable[(exitY >> 8) % 360] * 18 >> 16);
				if (clearedOnce) {
					drawImageAt(graphics, 51, x1, x2, 3, 0);
				} else {
					drawImageAt(graphics, 50, x1, x2, 3, 0);
				}
			}
		}
		byte carType;
		int carX;
		int carY;
		if (attackState == 4) {
			carType = climbState;
			carX = jumpCount;
			carY = 114;
		} else {
			carType = carLayout[climbState];
			carX = jumpCount + paletteEntries[carType][0];
			carY = 139 + paletteEntries[carType][1];
			if (animStep == 0) {
				carX++;
			}
		}
		drawImageAt(graphics, 27 + carType, carX, carY, 20, 0);
		int headX = jumpCount;
		if (animStep == 0) {
			headX++;
		}
		int headY = 139;
		drawImageAt(graphics, 23, headX - 8 + 12, headY + 29, 6, 0);
		drawImageAt(graphics, 24 + moveDirection, headX - 8, headY + 11, 20, 0);
		// (moveDirection + 2) % 3 is one frame behind the front wheel, so the two wheels never
		// show the same frame.
		drawImageAt(graphics, 24 + (moveDirection + 2) % 3, headX + 33 + 8, headY + 11, 24, 0);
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

	public static void applyBoost() {
		playSound(16, 128, 1);
		exitY = exitX;
		clearedOnce = true;
		if (faceDirection == 0) {
			foundCount = 14;
			aimAngle = 256;
		} else {
			playSound(4, 128, 1);
			faceDirection--;
			foundCount = 22;
			// Dropping a level resets foundCount to 22 and aimAngle to 22 << 7 = 2816. At level 0,
			// foundCount rests at 14 with aimAngle 256.
			aimAngle = foundCount << 7;
		}
	}

	public static void decelerate() {
		foundCount -= 8;
		// Each call takes 8 off foundCount. Crossing below 14 costs a level, unless the level is
		// already 0, where it stops at 14.
		if (foundCount < 14) {
			if (faceDirection > 0) {
				playSound(4, 128, 1);
				faceDirection--;
				foundCount = 22;
				aimAngle = foundCount << 7;
			} else {
				foundCount = 14;
				aimAngle = 256;
			}
		}
	}

	public static void handleAction(int key) {
		if (subState == 5) {
			finalTime = timeText;
			subState = 11;
			return;
		}
		if (subState != 4) {
			return;
		}
		if (bounced) {
			boolean leftPressed = containsKey(key, keyBindings[8]);
			boolean rightPressed = containsKey(key, keyBindings[7]);
			// Only one answer is taken per bounce window. The matching key starts scoring, and the
			// other key falls to applyBoost.
			if (leftPressed && !direction || rightPressed && direction) {
				clearedOnce = false;
				exitY = exitX;
				isScoring = true;
				invincible = false;
				bounced = false;
			} else if (leftPressed || rightPressed) {
				applyBoost();
			}
		}
	}

	public static void updatePhysics() {
		// Speed grows with level, and with foundCount above 14. For faceDirection 1, foundCount 18
		// and comboCount 1: (8 + 1 + 2) * 1 << 1 = 22.
		aimAngle = (faceDirection * 8 + 1 + (foundCount - 14 >> 1)) * comboCount << 1;
		baseTickMs += comboCount * (1 + faceDirection);
		// Parallax layers scroll at different rates
		keypadTimer -= aimAngle * 256 >> 8;
		keypadLast -= aimAngle * 512 >> 8;
		keypadIndex -= aimAngle * 768 >> 8;
		// The finish line and the track markers all move by aimAngle * 4, so they stay aligned.
		// The three background layers move by 1x, 2x and 3x aimAngle.
		chargeLevel -= aimAngle * 1024 >> 8;
		// Screen x eases by 1 px per tick toward 15 + 45 per level, so level 2 settles at 105.
		fallSpeed2 = 15 + faceDirection * 45;
		if (jumpCount < fallSpeed2) {
			jumpCount++;
		} else if (jumpCount > fallSpeed2) {
			jumpCount--;
		}
		for (int i = 0; i < 42; i++) {
			pathIndices[i] -= aimAngle * 1024 >> 8;
		}
		// A new wheel frame every 128 ticks and a new car frame every 512. At the finish the car
		// is fixed to frame 6 and variant 0.
		moveDirection = (byte) ((baseTickMs >> 7) % 3);
		if (attackState == 4) {
			animStep = 6;
		} else {
			animStep = (byte) ((baseTickMs >> 7) % 6);
		}
		if (attackState == 4) {
			climbState = 0;
		} else {
			climbState = (byte) ((baseTickMs >> 9) % 3);
		}
		musicVolume += aimAngle * 1024 >> 8;
		// The subState check lets the finish fire only once. Everything after this runs a single
		// time per race.
		if (subState != 5 && jumpCount >= chargeLevel - 33) {
			stopAllSounds();
			playSound(17, 128, 1);
			subState = 5;
			int elapsed = currentTime - cameraX;
			// Time left under a 90 s limit sets the bonus. Finishing in 45000 gives 45000 / 228 =
			// 197 points. At or past 90 s the bonus is 0.
			int remaining = 90000 - elapsed;
			if (remaining <= 0) {
				bonusPoints = 0;
			} else {
				bonusPoints = remaining / 228;
			}
			finalTime = timeText;
			// Under a minute the "MM:" prefix is dropped, so "00:42.10" is stored as "42.10".
			playerSlots[currentPlayer].recordIfBest(elapsed, bonusPoints, elapsed < 60000 ? timeText.substring(3) : timeText);
			climbState = 0;
			dashCount = currentTime;
			attackState = 4;
			return;
		}
	}
}

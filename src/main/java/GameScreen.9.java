import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

    public static byte[][]  byteTables;
    public static short[][] keyBindings;
    public static byte[]    dataBuffer;
    public static Font      smallFont;
    public static Font      fontLarge;
    public static int auxValue;
    public static int auxState;

    public static final byte[] bitmapData2;
    public static short[][] frameTable;

    public static Player[] players;
    public static boolean musicOn;

    public static String[] labels;
    public static int[] slotValues;
    public static boolean[] flags;

    public static Graphics graphics;
    public static int currentTime;
    public static int comboCount;
    public static boolean needsRedraw;
    public static MainMidlet gameEngine;
    public static Thread gameThread;
    public static GameScreen instance;

    public static boolean active;

    public static int[] itemAttrs;
    public static int[] sinTable;
    public static int[] cosTable;

    public static final byte[] pixelPredictors;

    // sprite animation steps, five values each: image, x offset, y offset, anchor, duration
    public static final int[] shortDeltas;
    public static final int[] longDeltas;

    public static ScoreTracker[] playerSlots;
    public static int currentSlot;
    public static byte screenState;
    public static int auxCounter;
    public static byte backdropMode;
    public static boolean skyDirty;
    public static String timerText;
    public static byte pendingChoice;
    public static int stateStart;
    public static int raceStartTime;
    public static boolean clearedOnce;
    public static int bonusPoints;
    public static int elapsedMillis;
    public static int elapsedTicks;
    public static int exitX;
    public static int exitY;
    public static int animStep;
    public static int baseTickMs;
    public static byte countdownStep;
    public static String finalTime;
    public static int maxSpeed;
    public static int bannerHeight;
    public static int lastScore;
    public static byte gameState;
    public static short[] curveTable;
    public static int lastKey;
    public static int speedAccum;
    public static int keyLock;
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
    public static short[] segX;
    public static int[] segY;
    public static boolean[] segPassed;
    public static int flashTicks;
    public static int phaseStart;
    public static byte phaseIndex;
    public static int carX;
    public static int carY;
    public static int lastHitTime;
    public static int carWorldX;
    public static int clockStart;
    public static boolean hitFlag;
    public static boolean finished;

    public static void handleJumpInput(int key) {
        if (gameState == 1) {
            gameState = 2;
            pauseCursor = currentTime;
            hitTime = currentTime;
        } else if (gameState == 3) {
            // Keeps the current angle in exitY as the target. This happens once, since exitY must
            // still be -1.
            if (containsKey(key, keyBindings[8]) && exitY == -1) {
                keyLock = key;
                exitY = exitX;
            } else if (containsKey(key, keyBindings[7]) && lastKey >= 24) {
                // Only angles of at most 88 degrees are pulled toward 45.
                if (exitX >> 8 > 180) {
                    exitX = 2;
                } else if (exitX >> 8 > 88) {
                    exitX = 88;
                } else {
                    // Averages the angle with 45 degrees (11520 is 45 << 8, the low 8 bits being a
                    // fraction). For example, 5120 (20 degrees) becomes 8320, which is 32.5
                    // degrees.
                    exitX = exitX + 11520 >> 1;
                }

                if (speedAccum < 108) {
                    speedAccum = 108;
                }

                if (speedAccum > 145) {
                    speedAccum = 145;
                }

                comboCounter = cosTable[(exitX >> 8) % 360] * speedAccum >> 16;
                fallSpeed = sinTable[(exitX >> 8) % 360] * speedAccum >> 16;
                int discriminant = fallSpeed * fallSpeed - -40 * maxCombo;
                angleRange = 0;
                if (discriminant >= 0) {
                    // Takes the root (-v - sqrt(d)) / -10, with v the vertical speed. With a
                    // negative discriminant angleRange stays 0, and drawJump divides by
                    // angleRange.
                    angleRange = (-fallSpeed - integerSqrt(discriminant)) / -10;
                }

                angleRange = angleRange * 100 / 987;
                gameState = 4;
                pauseCursor = currentTime;
                angleCounter = 0;
            }
        } else if (gameState == 6 || gameState == 9) {
            finalTime = timerText;
            screenState = 11;
        }

    }

    /**
     * From gameState 7 on, draws the airborne view, where the band narrows with height. Before
     * that it draws the road and the aiming dial.
     */
    public static void drawJump() {
        int tmp;
        int span;
        int level;
        int border;
        if (gameState >= 7) {
            border = 2;
            // tmp runs from 0 to 180 as angleCounter climbs to angleRange. span therefore goes
            // from 123, down to 89 at the peak where the sine is 1, and back to 123.
            tmp = angleCounter * 180 / angleRange;
            span = 123 - (sinTable[tmp] * 34 >> 16);
            graphics.setColor(16768768);
            graphics.fillRect(0, 104 - (span >> 1), 176, span);
            graphics.setColor(4608172);
            graphics.fillRect(0, 104 - (span >> 1) - border, 176, border);
            graphics.fillRect(0, 104 + (span >> 1), 176, border);

            for (level = 0; level < 27; ++level) {
                // The divisor 212 - span stays between 89 and 123, so it is never zero.
                int markX = 88 + curveTable[level] * 44 / (123 - (span - 89));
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
            if (gameState >= 8) {
                if (gameState == 8) {
                    // Five stars 72 degrees apart, each turned 5 degrees and pushed 4 px further
                    // out per animStep.
                    for (level = 0; level < 360; level += 72) {
                        int starX = 88 + animStep * 2 + (cosTable[(level + animStep * 5) % 360] * animStep * 4 >> 16);
                        int starY = 104 - animStep * 2 + (sinTable[(level + animStep * 5) % 360] * animStep * 4 >> 16);
                        drawImageAt(graphics, 79 + pixelPredictors[animStep], starX, starY, 3, 0);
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
                graphics.fillArc(shadowX - span * 3 / 4, 104 + span / 2, span, span * 4 / 5, 0, 360);
                drawImageAt(graphics, tmp, shadowX, 104, 3, 0);
            } else if (gameState >= 7) {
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
                // Shrinks from 8 on the ground to 4 at the peak: span 123 gives 9, clamped to 8,
                // and span 89 gives 1, clamped to 4.
                if ((shadowSize = 9 - (123 - span) / 4) < 4) {
                    shadowSize = 4;
                }

                if (shadowSize > 8) {
                    shadowSize = 8;
                }

                // The runner follows lastScore, up to the screen middle at 88.
                int runnerX = lastScore < 88 ? lastScore : 88;
                graphics.fillArc(runnerX - (9 - shadowSize) * 3 - shadowSize / 2, 104 + (shadowSize >> 1) + (9 - shadowSize) * 2 - shadowSize / 2, shadowSize, shadowSize * 4 / 5, 0, 360);
                // A full sine gives 4, so it is clamped to the last frame, 3.
                int frame = sinTable[angleCounter * 180 / angleRange] * 4 >> 16;
                if (frame < 0) {
                    frame = 0;
                }

                if (frame > 3) {
                    frame = 3;
                }

                drawImageAt(graphics, frame + 75, lastScore < 88 ? lastScore : 88, 104, 3, 0);
            }

            drawImageAt(graphics, 58, 88, 208, 33, 0);
            drawTextWithFont(graphics, 256, timerText, 88, 203, 33);
        } else {
            drawRoad();
            if (screenState == 4) {
                drawImageAt(graphics, 54, 88, 53, 3, 0);
                drawImageAt(graphics, 74, 88, 32, 17, 0);
                if (lastKey >= 24) {
                    drawImageAt(graphics, 73, 89, 53, 36, 0);
                }

                if (gameState == 3 || gameState == 2) {
                    drawImageAt(graphics, 56, 63, 53, 10, 0);
                    graphics.setColor(16777215);
                    tmp = cosTable[(exitX >> 8) % 360] * 19 >> 16;
                    span = sinTable[(exitX >> 8) % 360] * 19 >> 16;
                    graphics.drawLine(88, 53, 88 + tmp, 53 - span);
                    drawImageAt(graphics, 55, 88, 53, 3, 0);
                    int targetX;
                    if (exitY != -1) {
                        targetX = 88 + (cosTable[(exitY >> 8) % 360] * 19 >> 16);
                        int targetY = 53 - (sinTable[(exitY >> 8) % 360] * 19 >> 16);
                        if (clearedOnce) {
                            drawImageAt(graphics, 51, targetX, targetY, 3, 0);
                        } else {
                            drawImageAt(graphics, 50, targetX, targetY, 3, 0);
                        }
                    }

                }

                if (gameState == 4) {
                    tmp = 88 + (cosTable[(exitX >> 8) % 360] * 25 >> 16);
                    span = 53 - (sinTable[(exitX >> 8) % 360] * 25 >> 16);
                    drawImageAt(graphics, 50, tmp, span, 3, 0);
                }

                if (gameState == 6) {
                    drawMessageBox(0, labels[73]);
                }
            }

            drawImageAt(graphics, 84 + animStep, 88, 156, 33, 0);
        }

    }

    public static void drawRoad() {
        int top = 104;

        int x;
        // Java's % keeps the dividend's sign. While lastKey is above -10 the first tile starts in
        // (-208, 0], so the row covers the left edge.
        for (x = (-10 - lastKey) % 208; x < 176; x += 208) {
            drawImageAt(graphics, 57, x, top, 36, 0);
        }

        top -= 61;
        int image = backdropMode == 3 ? 65 : 52;
        // Alternates the two images every 500 ms of currentTime - elapsedTicks.
        if (backdropMode != 3 && (currentTime - elapsedTicks) % 1000 >= 500) {
            image = 53;
        }

        for (x = (-10 - lastKey) % 104; x < 176; x += 104) {
            drawImageAt(graphics, image, x, top, 20, 0);
            drawImageAt(graphics, image, x, top, 36, 0);
        }

        top -= 33;
        top -= 32;
        drawHeaderBar(-10 - lastKey, top);
        if (skyDirty && top > 0) {
            graphics.setColor(3758695);
            graphics.fillRect(0, 0, 176, top);
            skyDirty = false;
        }

        graphics.setColor(7708876);
        graphics.fillRect(0, 104, 176, 104);
        graphics.setColor(16768768);
        graphics.fillRect(92 - lastKey, 145, 84 + lastKey, 22);
        graphics.setColor(4608172);
        graphics.fillRect(92 - lastKey, 143, 84 + lastKey, 2);
        graphics.fillRect(92 - lastKey, 167, 84 + lastKey, 2);
        drawImageAt(graphics, 82, 108 - lastKey, 142, 17, 0);
        drawImageAt(graphics, 75, 27 - lastKey, 191, 20, 0);
        drawImageAt(graphics, 75, 22 - lastKey, 194, 20, 0);
        drawImageAt(graphics, 75, 32 - lastKey, 194, 20, 0);
    }

    public static void initTrack() {
        segX = new short[48];
        segY = new int[48];
        segPassed = new boolean[48];
        pendingChoice = -1;
        generateTrack();
        loadImageGroup(7);
        loadSoundGroup(6);
    }

    public static void releaseTrack() {
        // After this, updateGame and drawWorld must not run until initTrack is called again, as
        // they index these arrays.
        segX = null;
        segY = null;
        segPassed = null;
        onLoadStart(7);
        releaseSoundGroup(6);
    }

    public static void generateTrack() {
        timerText = "00:00.00";
        // Positions carry 9 fractional bits: 45056 is 88 << 9, the screen middle; -180224 is -352
        // << 9; -512 is -1 << 9.
        menuMaxScroll = -512;
        brightness = -180224;
        bonusTicks = 0;
        carPhase = 1;
        speed = 4;
        carWorldX = 45056;
        clockStart = 0;
        int unusedFlag = 1;
        int segment = 0;
        int x = 88;
        int y = 104;

        int step;
        int clampedX;
        // segments are placed at random offsets, kept between x 20 and 156
        for (; segment < 48; ++segment) {
            segPassed[segment] = false;
            segX[segment] = (short) x;
            segY[segment] = y << 9;
            // step lies in -67..68 as long as randomNonNegative is not negative.
            step = 68 - randomNonNegative() % 136;
            clampedX = x;
            // An overshoot is folded back inside from the edge. x 30 with step -40 gives 20 + 40 =
            // 60, and x 150 with step 30 gives 156 - 30 = 126.
            if (step < 0 && x + step < 20) {
                clampedX = 20;
                step = -(step + (clampedX - 20));
            } else if (step > 0 && x + step > 156) {
                clampedX = 156;
                step = -(step - (156 - clampedX));
            }

            x = clampedX + step;
            // Each segment sits 79 px above the previous one, so segment 47 starts at y 104 - 3713
            // = -3609.
            y -= 79;
        }

        phaseIndex = 0;
        clearedOnce = false;
        finished = false;
        flashTicks = currentTime;
        phaseStart = currentTime;
        stateStart = currentTime;
    }

    /**
     * Runs the race: a 3000 ms countdown (screenState 3), then the race (4). carPhase is 1 when
     * idle, 2, 4 or 6 while moving to the next segment, 3 or 5 while an animation plays, and 64
     * once finished.
     */
    public static void updateGame() {
        if (screenState == 3 && currentTime - stateStart >= 3000) {
            screenState = 4;
            stateStart = currentTime;
            raceStartTime = currentTime;
        }

        int temp;
        int remaining;
        if (screenState == 4) {
            if (carPhase == 64) {
                if (currentTime - stateStart >= 1000) {
                    finalTime = timerText;
                    screenState = 11;
                }
                // This return skips the stateStart refresh at the end, so the 1000 ms wait counts
                // from the frame that set phase 64.
                return;
            }
            if (!finished) {
                // The timer text freezes once the run is finished.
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
                    // Moves from segment bonusTicks - 1 to bonusTicks over 385 ms, so at 192 ms it
                    // is about halfway. It needs bonusTicks >= 1, which holds because phases 2, 4
                    // and 6 are only set just before bonusTicks is incremented.
                    carX = segX[bonusTicks - 1] + (currentTime - phaseStart) * (segX[bonusTicks] - segX[bonusTicks - 1]) / temp;
                    carY = (segY[bonusTicks - 1] >> 9) - (currentTime - phaseStart) * ((segY[bonusTicks - 1] >> 9) - (segY[bonusTicks] >> 9)) / temp;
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
                    carX = segX[bonusTicks - 1] + (currentTime - phaseStart) * (segX[bonusTicks] - segX[bonusTicks - 1]) / temp;
                    carY = (segY[bonusTicks - 1] >> 9) - (currentTime - phaseStart) * ((segY[bonusTicks - 1] >> 9) - (segY[bonusTicks] >> 9)) / temp;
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
                    carY = (segY[bonusTicks - 1] >> 9) - (currentTime - phaseStart) * ((segY[bonusTicks - 1] >> 9) - (segY[bonusTicks] >> 9)) / temp;
                }
            }

            // Each step lasts its fifth value in ms. The table length must be a multiple of 5 and
            // fit the byte phaseIndex, or the index runs past the end.
            if (carPhase == 3 && currentTime - phaseStart >= shortDeltas[phaseIndex + 4]) {
                phaseIndex += 5;
                if (phaseIndex == shortDeltas.length) {
                    carPhase = 1;
                }

                phaseStart = currentTime;
            } else if (carPhase == 5 && currentTime - phaseStart >= longDeltas[phaseIndex + 4]) {
                phaseIndex += 5;
                if (phaseIndex == longDeltas.length) {
                    carPhase = 1;
                }

                phaseStart = currentTime;
            }

            // Pressing against the current drift resets it to 3 at once. Holding the same way adds
            // 3 per frame, with only the position clamped.
            if (anyKeyPressed(keyBindings[8])) {
                if (clockStart > 0) {
                    clockStart = -3;
                } else {
                    clockStart -= 3;
                }
            }

            if (anyKeyPressed(keyBindings[7])) {
                if (clockStart < 0) {
                    clockStart = 3;
                } else {
                    clockStart += 3;
                }
            }

            // positions are fixed point with 9 fractional bits
            carWorldX += clockStart * comboCount << 2;
            // Keeps the car between x 10 and 166: 5120 is 10 << 9 and 84992 is 166 << 9.
            if (carWorldX >> 9 < 10) {
                carWorldX = 5120;
            }

            if (carWorldX >> 9 > 166) {
                carWorldX = 84992;
            }

            menuMaxScroll += speed * comboCount << 2;
            brightness += speed * comboCount << 2;
            // Wraps by one 88 px tile (45056 = 88 << 9), the period drawWorld tiles with.
            // brightness wraps by 352 px once it reaches 296.
            if (menuMaxScroll >> 9 > 0) {
                menuMaxScroll -= 45056;
            }

            if (brightness >> 9 >= 296) {
                brightness -= 180224;
            }

            for (temp = 0; temp < 48; ++temp) {
                // Segments scroll down by the same amount as the background.
                segY[temp] += speed * comboCount << 2;
            }

            if (bonusTicks < 47 && (carPhase == 1 || carPhase == 3 || carPhase == 5)) {
                hitFlag = false;
                clearedOnce = false;
                temp = segY[bonusTicks + 1] >> 9;
                // The next segment has gone 13 px below the car line at y 104 without a hit. Speed
                // drops by 3, to no less than 1, and the run still advances, with clearedOnce
                // marking the miss.
                if (temp > 117) {
                    speed -= 3;
                    if (speed < 1) {
                        speed = 1;
                    }

                    hitFlag = true;
                    clearedOnce = true;
                } else if (absValue(temp - 104) < 13 && absValue((carWorldX >> 9) - segX[bonusTicks + 1]) < 9) {
                    playSound(22, 128, 1);
                    segPassed[bonusTicks + 1] = true;
                    lastHitTime = currentTime;
                    speed += 3;
                    if (speed > 17) {
                        speed = 17;
                    }

                    hitFlag = true;
                }

                if (hitFlag) {
                    short fromX = segX[bonusTicks];
                    short toX = segX[bonusTicks + 1];
                    // Equal x gives a straight move (6). Otherwise 2 moves left and 4 moves right,
                    // and each is followed by its animation.
                    if (fromX == toX) {
                        carPhase = 6;
                    } else if (toX < fromX) {
                        carPhase = 2;
                    } else {
                        carPhase = 4;
                    }

                    carX = fromX;
                    carY = segY[bonusTicks] >> 9;
                    ++bonusTicks;
                    if (bonusTicks == 47) {
                        playSound(17, 128, 1);
                        // The bonus rewards time under 80 s. Finishing at 60800 ms gives 19200 /
                        // 192 = 100 points; 80 s or more gives 0.
                        remaining = 80000 - elapsedMillis;
                        if (remaining <= 0) {
                            bonusPoints = 0;
                        } else {
                            bonusPoints = remaining / 192;
                        }

                        // Under a minute the leading "00:" is dropped, so "00:45.12" is stored as
                        // "45.12".
                        playerSlots[currentSlot].recordIfBest(elapsedMillis, bonusPoints, elapsedMillis < 60000 ? timerText.substring(3) : timerText);
                        finished = true;
                    }

                    phaseIndex = 0;
                    phaseStart = currentTime;
                }
            }

            stateStart = currentTime;
        }

    }

    public static void drawWorld() {
        int y;
        int i;
        int second;
        for (y = menuMaxScroll >> 9; y < 208; y += 88) {
            for (i = 88; i >= 0; i -= 88) {
                drawImageAt(graphics, 92, i, y, 24, 0);
            }
        }

        for (y = (menuMaxScroll >> 9) - 44; y < 208; y += 88) {
            for (i = 88; i < 176; i += 88) {
                drawImageAt(graphics, 92, i, y, 20, 0);
            }
        }

        y = (brightness >> 9) - 44;
        if (y > -88 && y < 208) {
            drawImageAt(graphics, 93, 88, y, 20, 0);
        }

        // Higher indices lie further up the screen. This loop walks down from the current segment
        // until y reaches 208, and the next loop walks up until a segment is above -13.
        for (i = bonusTicks; i < 48 && i >= 0 && (y = segY[i] >> 9) < 208; --i) {
            drawSegmentMarker(i, y);
            drawImageAt(graphics, 94, segX[i], y, 3, 0);
            if (segPassed[i]) {
                // Shows the flash image for 100 ms after the latest hit.
                if (currentTime - lastHitTime < 100) {
                    drawImageAt(graphics, 97, segX[i], y - 2, 3, 0);
                } else {
                    drawImageAt(graphics, 96, segX[i], y - 2, 3, 0);
                }
            }
        }

        for (i = bonusTicks + 1; i < 48 && (y = segY[i] >> 9) > -13; ++i) {
            drawSegmentMarker(i, y);
            drawImageAt(graphics, 94, segX[i], y, 3, 0);
        }

        if (screenState == 3) {
            // second stays within 0..2 while the 3000 ms countdown runs. countdownStep makes each
            // sound play once per second.
            second = (currentTime - stateStart) / 1000;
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
                drawImageAt(graphics, shortDeltas[phaseIndex], carX + shortDeltas[phaseIndex + 1], (segY[bonusTicks] >> 9) + shortDeltas[phaseIndex + 2], shortDeltas[phaseIndex + 3], 0);
            } else if (carPhase == 5) {
                drawImageAt(graphics, longDeltas[phaseIndex], carX + longDeltas[phaseIndex + 1], (segY[bonusTicks] >> 9) + longDeltas[phaseIndex + 2], longDeltas[phaseIndex + 3], 0);
            } else if (carPhase == 6) {
                // A straight move keeps x, so the start segment's x is used.
                drawImageAt(graphics, 102, segX[bonusTicks - 1], carY, 17, 0);
            }
        } else {
            drawImageAt(graphics, 103, segX[bonusTicks], (segY[bonusTicks] >> 9) - 10, 17, 0);
        }

        if (screenState == 3 || screenState == 4) {
            drawImageAt(graphics, 95, carWorldX >> 9, 104, 3, 0);
        }

        // Shows the hints only during the first 3 s of the race.
        if (screenState == 4 && currentTime - raceStartTime < 3000) {
            drawImageAt(graphics, 59, 17, 104, 6, 0);
            drawImageAt(graphics, 61, 159, 104, 10, 0);
        }

        drawImageAt(graphics, 58, 130, 189, 20, 0);
        drawTextWithFont(graphics, 256, timerText, 136, 193, 20);
    }

    public static void finishIfAborted(int key) {
        // Acts only once the run is over; the key is ignored.
        if (carPhase == 64) {
            finalTime = timerText;
            screenState = 11;
            return;
        }

    }

    public static void drawSegmentMarker(int segment, int y) {
        // Draws a band at segments 0, 16 and 32.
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

    public GameScreen(MainMidlet midlet) {
        // GameCanvas(false) keeps key events going to keyPressed and keyReleased. The thread is
        // created here but not started.
        super(false);
        gameEngine = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}

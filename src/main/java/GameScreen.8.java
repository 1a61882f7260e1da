import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static byte[][] byteTable;
    public static short[][] keyBindings;
    public static Font font;
    public static int fogColor;
    public static int bgOffset;
    public static int chapter;
    public static final byte[] lookupBytes;
    public static short[][] shortTables;
    public static boolean active;
    public static byte[] dataBuffer;
    public static int blinkTimer;
    public static String[] labels;
    public static int[] itemAttrs;
    public static boolean[] flags;
    public static Graphics graphics;
    public static int currentTime;
    public static int comboCount;
    public static boolean needsRedraw;
    public static int clipX;
    public static int lapCounter;
    public static boolean needsRedraw2;
    public static boolean debugMode;
    public static GameScreen instance;
    public static String[] levelNames;
    public static int state;
    public static int scrollY;
    public static boolean active3;
    public static int[] slotIds;
    public static int[] bestTimes2;
    public static int[] sinTable;
    public static final byte[] pixelPredictors;
    public static final int[] frameSequence;
    public static ScoreTracker[] playerSlots;
    public static int currentPlayer;
    public static byte subState;
    public static byte difficulty;
    public static int menuIndex;
    public static int tickCount;
    public static boolean active2;
    public static String timeText;
    public static byte attemptCount;
    public static int stateStartTime;
    public static int cameraX;
    public static boolean clearedOnce;
    public static int bonusPoints;
    public static int elapsedMillis;
    public static int exitX;
    public static int exitY;
    public static int foundCount;
    public static int animStep;
    public static int baseTickMs;
    public static String finalTime;
    public static boolean doubleBuffer;
    public static byte faceDirection;
    public static byte combo;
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
    public static boolean flashNew;
    public static byte[] frameData;
    public static short[] mapHeights;
    public static final int[] mapTileSizes;
    public static int previousScore;
    public static int lapCounter2;
    public static byte gameState;
    public static short[] curveTable;
    public static int lastKey;
    public static int speedAccum;
    public static int keyLock;
    public static boolean hitLocked;
    public static int pauseCursor;
    public static int hitTime;
    public static byte angleCounter;
    public static int lastScore;
    public static int maxCombo;
    public static int comboCounter;
    public static int fallSpeed;

    // Angles are kept in 8.8 fixed point; 92160 is a full turn (360 << 8).
    public static void advanceWheel() {
        boolean prevDirection = direction;

        if (isScoring &&!invincible) {
            int rangeLow = rangeStart + 45;
            if ((exitY >> 8) >= rangeStart && (exitY >> 8) < rangeEnd) {
                playSound(15, 128, 1);

                // Measures how deep into the 45-degree window the angle sits; for example 10
                // degrees short of rangeEnd gives e = 35 and combo2 = 35 / 12 + 1 = 3, so combo2
                // is 1 to 4.
                int e = 45 - (rangeEnd - (exitY >> 8));
                int combo2 = (e / 12) + 1;

                clearedOnce = false;
                foundCount += combo2;

                if (foundCount > 30 ) {
                    // foundCount never exceeds 30; reaching it raises faceDirection, at most to 2,
                    // and drops the speed back to its floor of 14.
                    foundCount = 30;
                    if (faceDirection < 2) {
                        playSound(3, 128, 1);
                        faceDirection++;
                        foundCount = 14;
                    }
                }
            } else {
                applyBoost();
            }

            frozen = true;
            invincible = true;
            direction = !direction;
        }

        // Shift binds looser than multiply, so this adds (comboCount * foundCount) * 2
        // eighth-bits; foundCount 14 and comboCount 1 add 28, about a ninth of a degree.
        int nextExitX = exitX + (comboCount * foundCount << 1);
        if ((nextExitX >> 8) >= rangeEnd) {
            if (!isScoring && !frozen) {
                decelerate();
            }
            if (!frozen && direction == prevDirection) {
                direction = !direction;
            }
            bounced = true;
            isScoring = false;
            invincible = false;
            if (!frozen) {
                exitY = -1;
            }
            frozen = false;
            // The scoring window is always the last 45 degrees before 180 or 360, switched to the
            // side the wheel now turns toward.
            rangeEnd = direction ? 360 : 180;
            rangeStart = rangeEnd - 45;
        }
        exitX = nextExitX;

        if (exitX >= 92160) {
            exitX -= 92160;
        } else if ((exitX >> 8) < 0) {
            exitX += 92160;
        }

        if (foundCount >= 26 && faceDirection < 2) {
            combo = 1;
            // -1 means no blink timer is running; it is reset to -1 whenever the speed drops below
            // 26.
            if (frozenTime == -1) {
                frozenTime = currentTime;
            }
            if (currentTime - frozenTime >= 400) {
                blinkState = !blinkState;
                frozenTime = currentTime;
            }
        } else {
            combo = 0;
            frozenTime = -1;
        }
    }

    public static void loadAssets() {
        // Frame script of 13 bytes per step: 767 bytes is 59 steps, numbered 0 to 58, so animStep
        // is always a multiple of 13 and animStep / 13 is the step index.
        frameData = readBlockBytes(0, 0, 767, (byte[]) null);
        // Per-step durations in milliseconds, read right after the 767 frame bytes; 32767 marks a
        // step that waits instead of timing out.
        mapHeights = readBlockShorts(0, 767, 120, (short[]) null);
        resetGame(true);
        loadImageGroup(0);
        loadSoundGroup(0);
    }

    public static void resetGame(boolean resetAttempts) {
        timeText = "00:00.00";
        if (resetAttempts) {
            attemptCount = 1;
        }
        flashNew = false;
        lastIndex = 8;
        // Horizontal marker position uses 9 fractional bits; 45056 is 88 << 9, the centre of the
        // 176-pixel screen.
        knockbackX = 45056;
        exploded = false;
        mode = 2;
        swingAngle = 2;
        anchorX = 2;
        anchorY = currentTime;
        gravityScale = 102;
        animStep = 0;
        offsetY = -32;
        blinkPhase = false;
        stateStartTime = currentTime;
        needsRedraw2 = true;
        sayReady = false;
    }

    public static void unloadAssets() {
        onLoadStart(0);
        releaseSoundGroup(0);
        frameData = null;
        mapHeights = null;
    }

    public static void updateStage() {
        int i = animStep / 13;

        if (subState == 3) {
            subState = 4;
            stateStartTime = currentTime;
            cameraX = currentTime;
            baseTickMs = currentTime;
            mode = 2;
            needsRedraw2 = true;
        }

        if (mode == 3) {
            // While waiting for the start key the gauge width swings with sinTable, indexed every
            // 4 ms and wrapping after 180 entries.
            ballsLeft = 35 - (sinTable[(currentTime >> 2) % 180] * 70 / 2 >> 16);
            return;
        } else {
            if (subState == 4) {
                stateStartTime = currentTime;
                if (mode == 2 || mode == 4) {
                    if (mode == 4) {
                        offsetY = -32 + ((i - 4) << 3);
                    }
                    // Advances when the step's time is up, or at once for a 32767 step; entering a
                    // step marked 32767 raises the mode so play halts until a key press.
                    if (mapHeights[i] == 32767 || currentTime - baseTickMs >= mapHeights[i]) {
                        animStep += 13;
                        i++;
                        if (i == 16) {
                            playSound(1, 128, 1);
                            sayReady = true;
                        }

                        // Step 25 is the balancing pose; timers restart so the gauge countdown
                        // starts from now.
                        if (i == 25) {
                            mode = 5;
                            offsetY = 0;
                            stateStartTime = currentTime;
                            lastShakeTime = currentTime;
                            baseTickMs = currentTime;
                            cameraX = currentTime;
                        } else if (mapHeights[i] == 32767) {
                            mode++;
                            flashNew = true;
                        }
                        baseTickMs = currentTime;
                    }
                } else if (mode == 5) {
                    if (anyKeyPressed(keyBindings[8])) {
                        if (anchorX > 0) {
                            anchorX =- (randomNonNegative() % 3);
                        } else {
                            anchorX -= 2;
                        }
                        swingAngle = 0;
                    } else if (anyKeyPressed(keyBindings[7])) {
                        if (anchorX < 0) {
                            anchorX = randomNonNegative() % 3;
                        } else {
                            anchorX += 2;
                        }
                        swingAngle = 0;
                    }
                    if (anyKeyPressed(keyBindings[8]) || anyKeyPressed(keyBindings[7])) {
                        knockbackX += anchorX * comboCount << 2;
                    } else {
                        knockbackX += swingAngle * comboCount << 2;
                    }
                    if (knockbackX >> 9 < 88 - 35) {
                        // Clamps the marker to the left edge: 27136 is 53 << 9, i.e. 88 - 35
                        // pixels.
                        knockbackX = 32768 - 5632;
                    }
                    if (knockbackX >> 9 > 88 + 35) {
                        // Clamps to the right edge: 62976 is 123 << 9, i.e. 88 + 35 pixels.
                        knockbackX = 32768 + 30208;
                    }
                    if (!anyKeyPressed(keyBindings[8]) && !anyKeyPressed(keyBindings[7])
                            && currentTime - anchorY >= 100) {
                        // Reached only with no key held, so the drift of 2 every 100 ms follows
                        // the last held key stored in gravityScale by onKeyHold.
                        if (anyKeyPressed(keyBindings[8])) {
                            swingAngle += 2;
                        } else if (anyKeyPressed(keyBindings[7])) {
                            swingAngle -= 2;
                        } else if (containsKey(gravityScale, keyBindings[8])) {
                            swingAngle += 2;
                        } else if (containsKey(gravityScale, keyBindings[7])) {
                            swingAngle -= 2;
                        }
                        anchorY = currentTime;
                    }
                    // Gauge shrinks by 3 every 300 ms while out of balance, otherwise by 3 or 1
                    // per second depending on whether the marker is more than 17 pixels off
                    // centre.
                    if (exploded && currentTime - lastShakeTime >= 300) {
                        ballsLeft -= 3;
                        lastShakeTime = currentTime;
                    } else if (currentTime - lastShakeTime >= 1000) {
                        if (Math.abs(88 - (knockbackX >> 9)) > 17) {
                            ballsLeft -= 3;
                        } else {
                            ballsLeft--;
                        }
                        lastShakeTime = currentTime;
                    }
                    if (ballsLeft <= 0) {
                        finishRound2();
                    }
                    // The marker is out of balance when it leaves 88 plus or minus ballsLeft;
                    // staying out for 1500 ms ends the round.
                    if (knockbackX >> 9 > 88 + ballsLeft || knockbackX >> 9 < 88 - ballsLeft) {
                        if (!exploded) {
                            exploded = true;
                            hitTime2 = currentTime;
                            blinkVisible = true;
                            blinkTime = currentTime;
                        }
                        if (currentTime - hitTime2 >= 1500) {
                            finishRound2();
                        }
                        if (currentTime - blinkTime >= 300) {
                            blinkVisible = !blinkVisible;
                            blinkTime = currentTime;
                            if (blinkVisible) {
                                playSound(19, 128, 1);
                            }
                        }
                    } else {
                        exploded = false;
                    }
                    if (currentTime - baseTickMs >= 300) {
                        blinkPhase = !blinkPhase;
                        baseTickMs = currentTime;
                    }

                    // finishRound2 may have set mode 7 or 8 this tick; the time text is then left
                    // as recorded.
                    if (mode != 7 && mode != 8) {
                        updateTimeText();
                    }
                } else if (mode == 7 || mode == 8) {
                    if (cursorY < 140) {
                        cursorY += 10;
                        // Landing exactly on 140 is bumped to 141 so the next check clamps back to
                        // 140 and plays the arrival sound once; a slide that never lands on 140
                        // clamps the same way.
                        if (cursorY == 140) {
                            cursorY++;
                        }
                    }
                    if (cursorY > 140) {
                        cursorY = 140;
                        playSound(2, 128, 1);
                    }
                    if (currentTime - baseTickMs >= mapHeights[i]) {
                        animStep += 13;
                        i++;
                        // Mode 7 plays steps 26 to 41 and mode 8 steps 43 to 57, matching the
                        // start steps set in finishRound2.
                        if ((mode == 7 && i == 42) || (mode == 8 && i == 58)) {
                            mode = 10;
                            subState = 5;
                        }
                        baseTickMs = currentTime;
                    }
                }
            }

            // The result stays on screen for one second before the results state.
            if (subState == 5 && currentTime - stateStartTime >= 1000) {
                finalTime = timeText;
                subState = 11;
                needsRedraw2 = true;
            }
            return;
        }
    }

    public static void render() {
        int j_0_ = animStep / 13;
        int i;
        if (mode == 3) {
            setClipRect(graphics, 0, 0, 176, 208);
            drawImageAt(graphics, 3, 88, 37, 17, 0);
            drawImageAt(graphics, 64 - (ballsLeft > 17 ? 1 : 0), 46, 53, 40, 0);
            drawImageAt(graphics, 64 - (ballsLeft > 17 ? 1 : 0), 130, 53, 36, 0);
            setClipRect(graphics, 88 - ballsLeft, 37, ballsLeft << 1, 13);
            drawImageAt(graphics, 4, 88, 38, 17, 0);
            // The start prompt only repaints the gauge and its labels unless a full frame is asked
            // for; flashNew forces exactly one full repaint.
            if (!debugMode && !flashNew) {
                return;
            }
            if (flashNew) {
                flashNew = false;
            }

            setClipRect(graphics, 0, 0, 176, 208);
        }
        int i_8_ = interpolate(143, 145);
        if (mode < 7) {
            // Byte 12 of a step lifts the bar above the ground line; from mode 7 on cursorY is
            // left to the slide in updateStage.
            cursorY = i_8_ - frameData[animStep + 12];
            if (mode == 10) {
                cursorY = i_8_;
            }
        }
        i = interpolate(-9, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, i);
        drawHeaderBar(0, i);
        i += 65;
        int i_10_ = difficulty == 3 ? 65 : 52;
        for (int i_11_ = 0; i_11_ < 176; i_11_ += 104) {
            drawImageAt(graphics, i_10_, i_11_, i, 36, 0);
            drawImageAt(graphics, i_10_, i_11_, i, 20, 0);
        }
        i += 33;
        for (int i_12_ = -15; i_12_ < 176; i_12_ += 208) {
            drawImageAt(graphics, 57, i_12_, i, 20, 0);
        }
        i += 28;
        graphics.setColor(16768768);
        graphics.fillRect(0, i, 176, 208 - i);
        drawImageAt(graphics, 18, 73, i_8_ - 7, 20, 0);
        drawImageAt(graphics,
                11 + frameData[animStep + 9], 88 - frameData[animStep + 10],
                i_8_ - frameData[animStep + 11], 20, 0);
        drawImageAt(graphics, 13 + frameData[animStep + 3], 88 - frameData[animStep + 4],
                i_8_ - frameData[animStep + 5], 20, 0);
        int i_13_ = 0;
        if (mode == 5) {
            // Tilt is one unit per 7 pixels of imbalance, so the clamped range of plus or minus 35
            // gives plus or minus 5.
            i_13_ = ((knockbackX >> 9) - 88) / 7;
        }
        int i_14_ = 74 + i_13_;
        int i_15_ = 102 + i_13_;

        graphics.setColor(9134848);
        int i_17_ = getImageWidth(0);
        graphics.fillRect(i_14_ - (i_17_ >> 1), i_8_ - 1, i_15_ - i_14_ + i_17_, 3);
        graphics.setColor(8355711);
        graphics.drawLine(71 + i_13_, cursorY - i_13_ - 1, 104 + i_13_, cursorY + i_13_ - 1);
        graphics.setColor(13421772);
        graphics.drawLine(71 + i_13_, cursorY - i_13_, 104 + i_13_, cursorY + i_13_);
        graphics.setColor(8355711);
        graphics.drawLine(71 + i_13_, cursorY - i_13_ + 1, 104 + i_13_, cursorY + i_13_ + 1);
        graphics.setColor(9134848);
        for (int i_18_ = 1; i_18_ <= 3; i_18_++) {
            i_14_ -= mapTileSizes[i_18_ - 1];
            i_15_ += mapTileSizes[i_18_ - 1];
            i_17_ = getImageWidth(i_18_ - 1);
            int i_19_ = getImageHeight(i_18_ - 1) >> 1;
            graphics.fillRect(i_14_ - (i_17_ >> 1), i_8_ - (i_19_ >> 1), i_17_, i_19_);
            graphics.fillRect(i_15_ - (i_17_ >> 1), i_8_ - (i_19_ >> 1), i_17_, i_19_);

            drawImageAt(graphics,
                    i_18_ - 1, i_14_,
                    cursorY + -i_13_ * i_18_ / 2,
                    3, 0);
            drawImageAt(graphics,
                    i_18_ - 1, i_15_,
                    cursorY + i_13_ * i_18_ / 2,
                    3, 0);
        }
        int i_20_ = 15 + frameData[animStep];
        if (mode == 5 && j_0_ == 25) {
            int i_21_ = (knockbackX >> 9) - 88;
            if (i_21_ < -15 || i_21_ > 15) {
                i_20_ = 17;
            }
            if (blinkPhase) {
                i_20_ = 16;
            }
        }
        drawImageAt(graphics,
                i_20_, 88 - frameData[animStep + 1],
                i_8_ - frameData[animStep + 2], 20, 0);
        i_17_ = 88 - frameData[animStep + 7];
        int i_22_ = i_8_ - frameData[animStep + 8];
        int i_23_ = 6 + frameData[animStep + 6];
        if (mode == 5 && j_0_ == 25) {
            int i_24_ = (knockbackX >> 9) - 88;
            if (i_24_ < -15) {
                i_23_ = 9;
                i_17_ = 69;
                i_22_ = 98;
            }
            if (i_24_ > 15) {
                i_23_ = 10;
                i_17_ = 74;
                i_22_ = 99;
            }
        }
        drawImageAt(graphics, i_23_, i_17_, i_22_, 20, 0);
        if (subState == 4) {
            if (exploded) {
                if (blinkVisible) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 176, 4);
                    graphics.fillRect(0, 4, 4, 208);
                    graphics.fillRect(172, 0, 4, 208);
                    graphics.fillRect(0, 204, 176, 4);
                }
            }
            drawImageAt(graphics, 3, 88, 37, 17, 0);
            if (mode >= 3) {
                setClipRect(graphics,
                        88 - ballsLeft, 37, ballsLeft * 2, 13);
                drawImageAt(graphics, 4, 88, 38, 17, 0);
                setClipRect(graphics, 0, 0, 176, 208);

                if (sayReady) {
                    drawImageAt(graphics, 59, 46, 53, 40, 0);
                    drawImageAt(graphics, 61, 130, 53, 36, 0);
                }
            }
            if (mode >= 5) {
                int i_25_ = Math.abs(88 - (knockbackX >> 9));
                int i_26_ = 42;
                if (i_25_ > 0) {
                    if (i_25_ < 4) {
                        i_26_ += 1;
                    } else if (i_25_ < 20) {
                        i_26_ += 2;
                    } else if (i_25_ < 30) {
                        i_26_ += 3;
                    } else {
                        i_26_ += 4;
                    }
                }
                drawImageAt(graphics, 5, knockbackX >> 9, i_26_, 17, 0);
            }
            drawImageAt(graphics, 58, 88, 208, 33, 0);
            drawTextWithFont(graphics, 256, timeText, 88, 203, 33);
        }
    }

    public static void onKeyPress(int i) {
        if (mode == 3 && containsKey(i, keyBindings[13])) {
            playSound(0, 128, 1);
            if (ballsLeft < 2) {
                ballsLeft = 2;
            }
            mode = 4;
            baseTickMs = currentTime;
            knockbackX = 45056;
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
        if (mode == 10 && i == 103) {
            finalTime = timeText;
            subState = 11;
        }

    }

    public static void onKeyHold(int i) {
        if (containsKey(i, keyBindings[8])) {
            swingAngle = anchorX;
            gravityScale = i;
        } else if (containsKey(i, keyBindings[7])) {
            swingAngle = anchorX;
            gravityScale = i;
        }
    }

    public static void finishRound2() {
        // A zero or negative time is recorded as 10 ms so the best-time table never receives zero.
        if (elapsedMillis <= 0) {
            elapsedMillis = 10;
            timeText = "00.01";
        }
        if (elapsedMillis <= 3000) {
            bonusPoints = 0;
        } else {
            // Every 96 ms past 3 seconds earns a point; 12600 ms gives (12600 - 3000) / 96 = 100.
            bonusPoints = (elapsedMillis - 3000) / (3750 - 3654);
        }
        playerSlots[currentPlayer].recordIfBest(elapsedMillis, bonusPoints,
                elapsedMillis < 60000 ? timeText.substring(3) : timeText);
        // Rounds of 15 seconds or more play the frames from step 26, shorter ones from step 43.
        if (elapsedMillis >= 15000) {
            mode = 7;
            animStep = 338;
        } else {
            mode = 8;
            animStep = 559;
        }
    }

    public static int interpolate(int i, int i_29_) {
        if (mode >= 7) {
            return i_29_;
        }
        if (mode >= 4 && mode < 7 && animStep / 13 >= 15) {
            // Moves from start to end over steps 0 to 20, counting only from step 15; for 143 to
            // 145, step 15 gives 144 and step 20 gives 145.
            return i + animStep / 13 * (i_29_ - i) / 20;
        }
        return i;
    }

    public static void initGame2() {
        loadImageGroup(6);
        loadSoundGroup(5);
        loadTextGroup(5);
        int i;
        if (!doubleBuffer) {
            for (i = 0; i < playerSlots.length; i++) {
                playerSlots[i].bestName = new StringBuffer("0.00").append(labels[46]).toString();
            }
        }
        curveTable = new short[27];
        i = 0;
        if (doubleBuffer && attemptCount != -1) {
            i = 1;
        }
        // Attempts are reset unless doubleBuffer is set and attemptCount is not -1.
        resetRows(1 - i != 0);
    }

    public static void resetRows(boolean bool) {
        int i;
        for (i = 0; i < 27; i++) {
            // Rows are 100 apart, from 200 up to 2800.
            curveTable[i] = (short) (200 + i * (500 - 400));
        }
        if (bool) {
            attemptCount = 1;
        }
        lastScore = 0;
        maxCombo = 70;
        previousScore = 0;
        gameState = 2;
        speedAccum = 1;
        foundCount = 14;
        exitX = 0;
        lastKey = 0;
        keyLock = 0;
        exitY = -1;
        hitLocked = false;
        clearedOnce = false;
        animStep = 0;
        timeText = new StringBuffer("0.00").append(labels[46]).toString();
        pauseCursor = currentTime;
    }

    public static void releaseResources() {
        curveTable = null;
        onLoadStart(6);
        releaseSoundGroup(5);
        onSoundGroupEnd(5);
    }

    public static void updateSpin() {
        if (subState == 3) {
            subState = 4;
            hitTime = currentTime;
            pauseCursor = currentTime;
            active2 = true;
        }
        if (subState != 4) {

        } else {
            // States 6 and 9 hold the final text for one second before the results state.
            if ((gameState == 6 || gameState == 9) && currentTime - pauseCursor >= 1000) {
                finalTime = timeText;
                subState = 11;
            }

            if (gameState == 2 && currentTime - pauseCursor > 500) {
                gameState = 3;
                pauseCursor = currentTime;
            }
            if (gameState == 3) {
                if (containsKey(keyLock, keyBindings[8]) && !hitLocked) {
                    hitLocked = true;
                    // Distance in degrees before 180; a press counts only 0 to 70 degrees early,
                    // and only once per lap because of hitLocked.
                    int i = 180 - (exitY >> 8);
                    if (i < 0 || i > 70) {
                        playSound(16, 128, 1);
                        clearedOnce = true;
                        // A miss halves speedAccum, which never drops below 1, and halves
                        // foundCount down to its floor of 14.
                        if (speedAccum > 1) {
                            speedAccum /= 2;
                        }
                        foundCount /= 2;
                        if (foundCount < 14)
                            foundCount = 14;
                    } else {
                        playSound(15, 128, 1);
                        if (i > 47) {
                            if (speedAccum > 1) {
                                speedAccum--;
                            }
                        } else {
                            // Closer presses gain more: 10 degrees early gives i_30_ = 60,
                            // foundCount + 8 and speedAccum + 31, capped at 145.
                            int i_30_ = 70 - i;
                            foundCount += i_30_ / 7;
                            speedAccum += 1 + i_30_ / 2;
                            if (speedAccum > 145) {
                                speedAccum = 145;
                            }
                        }
                    }
                }

                // Frame delay shrinks by 4 ms per speed point: 496 ms at speed 1, and at 125 or
                // more the frame advances every tick.
                if (currentTime - pauseCursor >= 500 - speedAccum * 4) {
                    // The spin animation loops over frames 0 to 6.
                    if (2 + 5 == ++animStep)
                        animStep = 0;
                    pauseCursor = currentTime;
                }
                // Round progress on a 0 to 47 scale over 9000 ms; it first exceeds 47 at 9192 ms.
                lastKey = (currentTime - hitTime) * 47 / 9000;
                if (lastKey > 47) {
                    playSound(21, 128, 1);
                    gameState = 6;
                    pauseCursor = currentTime;
                    finishSpin();
                } else {
                    int prevX = exitX >> 8;
                    exitX += foundCount * comboCount << 1;
                    // Passing 180 degrees without a key press counts as a miss.
                    if (keyLock == 0 && prevX < 180 && exitX >> 8 > 180) {
                        playSound(16, 128, 1);
                        clearedOnce = true;
                        if (speedAccum > 1) {
                            speedAccum /= 2;
                        }
                        foundCount /= 2;
                        if (foundCount < 14)
                            foundCount = 14;
                    }
                    if (exitX >> 8 >= 360) {
                        // Subtracts one full turn, 92160, and clears the per-lap hit state.
                        exitX -= 46080 << 1;
                        exitY = -1;
                        clearedOnce = false;
                        hitLocked = false;
                        keyLock = 0;
                    }
                }
            } else if (gameState == 4) {
                if (currentTime - pauseCursor >= 125) {
                    if (9 - 1 == ++animStep) {
                        playSound(20, 128, 1);
                        gameState = 7;
                    }
                    pauseCursor = currentTime;
                }
            } else if (gameState == 5) {
                if (currentTime - pauseCursor >= 1000) {
                    playSound(20, 128, 1);
                    gameState = 7;
                }
            } else if (gameState == 7) {
                if (currentTime - pauseCursor >= 66) {
                    int i = 1;

                    lastScore += comboCounter;
                    maxCombo += fallSpeed;
                    // Each 66 ms tick lowers the fall speed by 10, so maxCombo rises and then
                    // falls.
                    fallSpeed -= 500 - 490;
                    // Keeps maxCombo with 16 fractional bits.
                    lapCounter2 = maxCombo << 16;
                    int i_32_ = lastScore / 100;
                    int i_33_ = lastScore % 100;
                    // Shows hundredths with a comma and two digits; a score of 1234 reads "12,34".
                    timeText = new StringBuffer().append(i_32_).append(',')
                            .append((i_33_ < 10 ? new StringBuffer("0").append(i_33_)
                                    .toString() : new StringBuffer().append(i_33_).toString()))
                            .append(labels[46])
                            .toString();

                    if (maxCombo <= -32) {
                        playSound(19, 128, 1);
                        // Random last adjustment of -9 to 10 when randomNonNegative returns a
                        // non-negative value.
                        int i_34_ = 10 - randomNonNegative() % (100 - 80);
                        // 27 iterations, the length of curveTable.
                        for (int i_35_ = 0; i_35_ < 29 - 2; i_35_++) {
                            curveTable[i_35_] -= i_34_;
                        }
                        lastScore += i_34_;
                        i_32_ = lastScore / 100;
                        i_33_ = lastScore % 100;
                        timeText = new StringBuffer().append(i_32_).append(',')
                                .append((i_33_ < 10
                                        ? new StringBuffer("0").append(i_33_).toString()
                                        : new StringBuffer().append(i_33_).toString()))
                                .append(labels[46])
                                .toString();
                        bonusPoints = lastScore * 250 / 2267;
                        playerSlots[currentPlayer].recordIfBest(lastScore, bonusPoints, timeText);
                        maxCombo = -32;
                        gameState = 8;
                        animStep = 0;
                        pauseCursor = currentTime;
                    }
                    for (int i_36_ = 0; i_36_ < 29 - 2; i_36_++) {
                        // Scrolls every row by the score gained since the last tick.
                        curveTable[i_36_] -= lastScore - previousScore;
                    }
                    previousScore = lastScore;
                    pauseCursor = currentTime;
                    angleCounter++;
                }
            } else if (gameState == 8) {
                if (currentTime - pauseCursor >= 66) {
                    // Plays one frame per pixelPredictors entry, then waits in state 9.
                    if (++animStep == pixelPredictors.length) {
                        gameState = 9;
                    }
                    pauseCursor = currentTime;
                }
            }
        }
    }

}

import com.nokia.mid.sound.Sound;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas whose screen state lives entirely in static fields. Every draw method paints through the
 * static graphics field, so that field must be set before any of them runs, and all coordinates
 * assume a 176 x 208 screen.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public static byte[][] byteTable;
    public static short[][] keyBindings;
    public static int[][] intTable;
    public static byte[] dataBuffer;
    public static Font smallFont;
    public static int eventCode;
    public static int baseY;
    public static final byte[] bitmapData;
    public static boolean active;
    public static int flashColor;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static PlayerListener playerListener;
    public static Sound[] sounds;
    public static String[] labels;
    public static int[] bestTimes;
    public static int bonusTime;
    public static Graphics graphics;
    public static int tickTime;
    public static int currentTime;
    public static boolean needsRedraw;
    public static boolean gameStarted;
    public static boolean listDirty;
    public static MainMidlet gameEngine;
    public static GameScreen instance;
    public static int[] scoreValues;
    public static String[] levelNames;
    public static int lastSelected;
    public static boolean isPaused;
    public static ScoreTracker[] playerSlots;
    public static int playerCount;
    public static byte colorMode;
    public static byte subState;
    public static int introStartTime;
    public static byte difficulty;
    public static byte[] stageOrder;
    public static byte stageIndex;
    /**
     * Score table currently shown, 0 to 4. It also picks the title label (48 plus this value) and
     * the formatValue mode for the rows.
     */
    public static byte ditherMode;
    /**
     * Index of the first table row shown; the scroll keys only ever move it toward zero.
     */
    public static byte gammaMode;
    // current step of the intro animation
    public static byte introPhase;
    /**
     * Holds a 16.16 fixed-point x during intro phases 1 and 4 and a plain pixel offset in the
     * other phases.
     */
    public static int introX;
    public static int introY;
    public static int captionX;
    public static int captionY;
    public static int introSpeed;
    public static int phaseStart;
    public static boolean bossAlive;
    public static int resultsPhaseStart;
    public static int cameraX;
    public static byte timeRank;
    public static int fontHeight;
    public static byte scoreRank;
    public static int bestScore;
    public static boolean menuReentered;
    public static int activeSlot;
    public static int activeMusic;
    public static int accentColor;
    public static int maxValue;

    /**
     * A null text draws nothing. A trailing newline still adds an empty last line, because the
     * text after the final break is always appended.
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
        // Each line takes a font height plus one pixel, with 4 pixels of padding; for example, 3
        // lines at font height 10 give 37.
        int innerHeight = 4 + lines.size() * (getFontHeight(256) + 1);
        graphics.setColor(16768768);
        graphics.fillRect(0, top, 176, 16 + innerHeight);
        graphics.setColor(4608172);
        graphics.fillRect(137, top, 13, 16 + innerHeight);
        graphics.setColor(4461056);
        graphics.fillRect(8, top + 8, 160, innerHeight);
        graphics.setColor(5460819);
        graphics.fillRect(0, top + 16 + innerHeight, 176, 1);
        // The first baseline sits 10 pixels below the box top, inside the 8-pixel inner margin.
        top += 10;

        for(int line = 0; line < lines.size(); ++line) {
            drawTextWithFont(graphics, 256, (String) lines.elementAt(line), 88, top, 17);
            top += getFontHeight(256) + 1;
        }

        Object released = null;

    }
    public static void drawHeaderBar(int startX, int top) {
        // The bar is 32 pixels tall, so at top -32 or above it is entirely off screen.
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

        // Separators repeat every 33 pixels from startX. Positions at or left of x 0 are stepped
        // past, so a negative startX scrolls the pattern.
        for(; lineX < 176; lineX += 33) {
            if(lineX > 0) {
                graphics.drawLine(lineX, top + 6, lineX, top + 6 + 1 + 16);
            }
        }

    }
    public static void updateTimeText() {
        StringBuffer buffer = new StringBuffer(8);
        // The reference time is subtracted here, so timeText shows time since cameraX was set.
        elapsedMillis = currentTime - cameraX;
        int seconds = elapsedMillis / 1000;
        int hundredths = elapsedMillis % 1000 / 10;
        // Under a minute a fixed "00:" prefix is written. Otherwise minutes are written unpadded:
        // 75230 ms gives "1:15.23" and 5230 ms gives "00:05.23".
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
    public static int elapsedMillis;
    public static String timeText;

    /**
     * Modes 1 and 4 return negated values, so that a shorter time compares as larger; formatValue
     * negates them back. For example, mode 1 with index 0 gives -33000.
     */
    public static int computeTableValue(int mode, int index) {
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
     * Applies the matching computeTableValue formula and scales the result. Index 0 gives -250 for
     * modes 1 and 4, 250 for mode 2 and 240 for mode 3. Any other mode returns -1.
     */
    public static int computeRatio(int mode, int index) {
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

    public static String getAuthorTag(int mode, int index) {
        return "Ace";
    }

    /**
     * Unlike updateTimeText, there is no minutes prefix under a minute, so 5230 gives "05.23".
     * Hundredths are truncated, not rounded: 5239 gives "23".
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
     * Modes 1 and 4 hold negated times; mode 3 holds a plain time. Other non-zero modes hold
     * hundredths followed by the labels[46] unit, so 2267 gives "22.67" plus that unit.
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
    public static void drawMenuList() {
        String title = null;
        ScoreTracker[] records = null;
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(4608172);
        graphics.fillRect(137, 0, 13, 208);
        // During the results steps (6 and 8), the table comes from the current stage instead of
        // the player's choice.
        if(subState != 6 && subState != 8) {
            if(colorMode == 8) {
                ditherMode = 0;
            }
        } else {
            ditherMode = stageOrder[stageIndex];
        }

        if(ditherMode == 0) {
            drawImageAt(graphics, 46, 91, 46, 33, 0);
        } else {
            drawImageAt(graphics, 42 + ditherMode - 1, 88, 45, 33, 0);
        }

        fillFramedRect(getFontHeight(256), 62, 176 - (getFontHeight(256) << 1), (getFontHeight(256) + 1) * 13, 5315840, 10521672, 1);
        // When the chosen table differs from lastSelected, scores are reloaded for this frame and
        // the scroll arrows are skipped.
        if(subState != 6 && subState != 8 && colorMode != 8) {
            if(subState != 7 && lastSelected != ditherMode) {
                loadScores(ditherMode);
            } else {
                boolean canScrollUp = false;
                if(gammaMode > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if(gammaMode < 0) {
                    canScrollDown = true;
                }

                drawVerticalArrows(canScrollUp, canScrollDown);
            }
        } else {
            records = sortRecords(ditherMode);
            // Arrows are drawn only when there are more records than the 10 visible rows.
            if(playerCount > 10) {
                boolean canScrollUp = false;
                if(gammaMode > 0) {
                    canScrollUp = true;
                }

                boolean canScrollDown = false;
                if(gammaMode < 0) {
                    canScrollDown = true;
                }

                drawVerticalArrows(canScrollUp, canScrollDown);
            }
        }

        if(subState != 7 && subState != 6 && subState != 8 && colorMode != 8 && colorMode != 9) {
            activeSlot = -1;
        } else {
            activeSlot = 38;
        }

        activeMusic = !gameStarted ? 26 : 40;
        if(colorMode == 8) {
            title = labels[70];
        } else if(subState == 8) {
            title = labels[67];
        } else if(subState == 6) {
            title = labels[48 + ditherMode];
        } else {
            title = labels[48 + ditherMode];
        }

        drawTextWithFont(graphics, 256, title, 88, 65, 17);

        for(int dashX = getFontHeight(256) * 2 + 5; dashX < 176 - getFontHeight(256) * 2 - 5; dashX += stringWidthForFont(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", dashX, 65 + getFontHeight(256) - 1, 20);
        }

        int row = 0;
        int offset = gammaMode;
        int rowY = 65 + 2 * getFontHeight(256);

        while(row < 10) {
            String name;
            int position;
            String valueText;
            if(subState != 6 && subState != 8 && colorMode != 8) {
                // scoreValues holds 10 scores followed by their 10 positions, hence offset plus
                // 10.
                int score = scoreValues[offset];
                name = levelNames[offset];
                position = scoreValues[offset + 10];
                if(needsRedraw && (subState == 7 || colorMode == 9)) {
                    // Tables 1 and 4 keep times negated. The sign is flipped to compare against
                    // the session records, then flipped back before formatting.
                    if(ditherMode == 1 || ditherMode == 4) {
                        score = -score;
                    }

                    // highlight the row that matches one of this session's records
                    for(int slot = 0; slot < playerCount; ++slot) {
                        if(name.equals(playerSlots[slot].label) && (subState == 7 && score == playerSlots[slot].bestId || colorMode == 9 && score == playerSlots[slot].total)) {
                            graphics.setColor(9371648);
                            graphics.fillRect(getFontHeight(256), rowY, 176 - (getFontHeight(256) << 1), getFontHeight(256));
                            break;
                        }
                    }

                    if(ditherMode == 1 || ditherMode == 4) {
                        score = -score;
                    }
                }

                valueText = formatValue(ditherMode, score);
            } else {
                // Returning here ends the frame with fewer than 10 rows. It also skips the arrows
                // and the records release below.
                if(offset >= playerCount) {
                    return;
                }

                name = records[offset].label;
                position = offset + 1;
                if(subState != 8 && colorMode != 8) {
                    if(ditherMode == 1 || ditherMode == 4) {
                        // This negates the record's bestId in place on every call for tables 1 and
                        // 4.
                        records[offset].bestId = -records[offset].bestId;
                    }

                    // A "* " prefix marks the leading entry when its value beats the stored best.
                    if((subState == 6 || colorMode == 8) && offset == 0 && records[offset].bestId > fontHeight) {
                        valueText = new StringBuffer("* ").append(records[offset].bestName).toString();
                    } else {
                        valueText = records[offset].bestName;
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

            // Positions under 10 get a leading space so that the names line up. Values are
            // right-aligned 3 pixels inside the frame.
            drawTextWithFont(graphics, 256, new StringBuffer().append(position < 10 ? " " : "").append(position).append(".  ").append(name).toString(), getFontHeight(256) + 3, rowY, 20);
            drawTextWithFont(graphics, 256, valueText, getFontHeight(256) + (176 - (getFontHeight(256) << 1)) - 3, rowY, 24);
            ++row;
            rowY += getFontHeight(256) + 1;
            ++offset;
        }

        if(subState != 7 && colorMode != 8 && subState != 6 && subState != 8 && colorMode != 9 && needsRedraw) {
            drawTextWithFont(graphics, 256, "<", getFontHeight(256) + 3, 65, 20);
            drawTextWithFont(graphics, 256, ">", getFontHeight(256) + (176 - (getFontHeight(256) << 1)) - 3, 65, 24);
        }

        if(subState == 6 || subState == 8 || colorMode == 8) {
            records = null;
            System.gc();
        }

    }

    public static void handleScoreTableKey(int keyCode) {
        if(containsKey(keyCode, keyBindings[11])) {
            if(subState == 6) {
                if(timeRank != -1) {
                    // This is simply stageOrder[stageIndex], the table of the stage just finished.
                    ditherMode = (byte) (1 + stageOrder[stageIndex] - 1);
                    loadScores(ditherMode);
                    listDirty = true;
                    subState = 7;
                    // A negative rank is used directly as the starting scroll offset; any other
                    // rank starts at the top.
                    if(timeRank < 0) {
                        gammaMode = timeRank;
                    } else {
                        gammaMode = 0;
                    }
                } else if(difficulty == 2) {
                    closeTables();
                } else {
                    subState = 8;
                    gammaMode = 0;
                    listDirty = true;
                }
            } else if(subState == 7) {
                saveRecords();
                ditherMode = 0;
                // After the last stage the tables close. Otherwise the total standings (step 8)
                // follow.
                if(stageIndex == stageOrder.length - 1) {
                    closeTables();
                } else {
                    subState = 8;
                    gammaMode = 0;
                    listDirty = true;
                }
            } else if(subState == 8) {
                closeTables();
            } else if(colorMode == 10) {
                colorMode = 8;
            } else if(colorMode == 8 || colorMode == 9) {
                // Leaving the tables stops the sounds before sound group 2 is released.
                if(colorMode != 8 || scoreRank == -1) {
                    stopAllSounds();
                    System.gc();
                    releaseSoundGroup(2);
                    colorMode = 3;
                    menuReentered = true;
                    System.gc();
                    return;
                }

                colorMode = 9;
                ditherMode = 0;
                if(scoreRank < 0) {
                    gammaMode = scoreRank;
                } else {
                    gammaMode = 0;
                }
            }
        } else {
            // Switching tables with the left and right keys is only possible outside a game, and
            // it wraps around 0 to 4.
            if(!gameStarted) {
                if(containsKey(keyCode, keyBindings[8])) {
                    if(--ditherMode < 0) {
                        ditherMode = 4;
                    }

                    gammaMode = 0;
                    needsRedraw = true;
                }

                if(containsKey(keyCode, keyBindings[7])) {
                    if(++ditherMode > 4) {
                        ditherMode = 0;
                    }

                    gammaMode = 0;
                    needsRedraw = true;
                }
            }

            if(!gameStarted || subState == 7 || colorMode == 9 || (subState == 6 || subState == 8 || colorMode == 8) && playerCount > 10) {
                // Each scroll key moves the offset only toward zero and never past it.
                if(containsKey(keyCode, keyBindings[9]) && gammaMode > 0) {
                    --gammaMode;
                    listDirty = true;
                }

                if(containsKey(keyCode, keyBindings[10]) && gammaMode < 0) {
                    ++gammaMode;
                    listDirty = true;
                }
            }
        }
    }

    public static void drawResults() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 208);
        int elapsed = currentTime - resultsPhaseStart;
        // Steps 2, 4 and 6 are one-second pauses. The advance is done before drawing, so the next
        // step starts with elapsed at 0.
        if((subState == 2 || subState == 4 || subState == 6) && elapsed >= 1000) {
            ++subState;
            resultsPhaseStart = currentTime;
            elapsed = 0;
        }

        // each podium image slides in from above during its own step
        if(subState >= 1) {
            int offsetY;
            if(subState == 1) {
                if(elapsed >= 1000) {
                    ++subState;
                    resultsPhaseStart = currentTime;
                    offsetY = 0;
                } else {
                    // The image slides from y -71 down to 0 over 1000 ms; at 500 ms it is at about
                    // -36.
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
                    resultsPhaseStart = currentTime;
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
                    resultsPhaseStart = currentTime;
                    offsetY = 0;
                } else {
                    offsetY = -90 + elapsed * 90 / 1500;
                }
            } else {
                offsetY = 0;
            }

            drawImageAt(graphics, 47, 137, offsetY, 17, 0);
        }

        // The frame sits 9 rows above the bottom edge and is 7 rows tall.
        int boxY = 208 - (getFontHeight(256) + 1) * 9;
        fillFramedRect(getFontHeight(256) * 2, boxY, 176 - getFontHeight(256) * 2 - getFontHeight(256) * 2, (getFontHeight(256) + 1) * 7, 5315840, 10521672, 1);
        int textY = boxY + (getFontHeight(256) + 1);
        drawTextWithFont(graphics, 256, labels[57], 88, textY, 17);

        for(int dashX = getFontHeight(256) * 2 + 5; dashX < 176 - getFontHeight(256) * 2 - 5; dashX += stringWidthForFont(256, "-") + 1) {
            drawTextWithFont(graphics, 256, "-", dashX, textY + getFontHeight(256) - 1, 20);
        }

        int rowY = textY + (getFontHeight(256) + 1) * 2;
        int shown = 0;
        // Rows are indexed up to records[2], so at least three records must exist once step 5 is
        // reached.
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

        Object released = null;
    }

    public static void startIntro() {
        introStartTime = tickTime;
        phaseStart = tickTime;
        playSound(10, 128, 1);
    }

    public static void drawIntro() {
        // in phases 1 and 4 introX is a 16.16 fixed-point position
        if(introPhase == 1) {
            // The speed drops by 22528 each frame until it is no longer above 45056.
            introX -= introSpeed;
            if(introSpeed > 45056) {
                introSpeed -= 22528;
            }

            if(introX >> 16 <= 88) {
                // This is 88 << 16, snapping the image to the screen centre.
                introX = 5767168;
                introPhase = 3;
                phaseStart = tickTime;
                introY = 0;
                introSpeed = 45056;
            }
        } else if(introPhase == 3) {
            // A 16-pixel clip band moves from y 0 to 93 over 750 ms, uncovering image 68 as it
            // passes.
            introY = (tickTime - phaseStart) * 93 / 750;
            if(tickTime - phaseStart >= 750) {
                introPhase = 4;
                phaseStart = tickTime;
            }
        } else if(introPhase == 4) {
            introX -= introSpeed;
            // In this phase the image speeds up each frame until its x reaches -38.
            introSpeed += 22528;
            if(introX >> 16 <= -38) {
                introPhase = 5;
                phaseStart = tickTime;
            }
        }

        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 176, 208);
        if(introPhase <= 4) {
            drawImageAt(graphics, 67, introX >> 16, 55, 17, 0);
            if(introPhase == 3) {
                setClip(graphics, 0, introY, 176, 16);
                drawImageAt(graphics, 68, 88, 66, 17, 0);
                setClip(graphics, 0, 0, 176, 208);
            }
        }

        if(introPhase >= 6 && introPhase < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(137, 0, 13, 208);
        }

        if(introPhase == 5) {
            // The stripe grows upward from the bottom edge to the full 208 pixels over 500 ms.
            introY = (tickTime - phaseStart) * 208 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(137, 208 - introY, 13, introY);
            if(tickTime - phaseStart >= 500) {
                introPhase = 6;
                phaseStart = tickTime;
            }
        }

        if(introPhase == 10) {
            // In the first 3.5 s the stripe slides up off the top within 500 ms. In each later
            // cycle it rises from the bottom, covers the full height at 500 ms and leaves at 1000
            // ms. introY is reused below, so this block must stay first.
            int cycle = (tickTime - phaseStart) / 3500;
            if(tickTime - phaseStart > 3500) {
                introY = 208 - (tickTime - phaseStart - cycle * 3500) * 208 / 500;
            } else {
                introY = -(tickTime - phaseStart - cycle * 3500) * 208 / 500;
            }

            graphics.setColor(4608172);
            graphics.fillRect(137, introY, 13, 208);
        }

        if(introPhase == 6) {
            // Over 500 ms image 71 moves from x -78 to 40 and image 72 from 176 to 46, the
            // positions held in later phases.
            introX = (tickTime - phaseStart) * 118 / 500;
            drawImageAt(graphics, 71, -78 + introX, 86, 20, 0);
            introX = (tickTime - phaseStart) * 130 / 500;
            drawImageAt(graphics, 72, 176 - introX, 107, 20, 0);
            if(tickTime - phaseStart >= 500) {
                introPhase = 7;
                phaseStart = tickTime;
            }
        }

        if(introPhase == 7) {
            // Image 69 rises 22 pixels, from y 94 to 72, over 250 ms.
            introY = (tickTime - phaseStart) * 22 / 250;
            drawImageAt(graphics, 69, 59, 94 - introY, 20, 0);
            drawImageAt(graphics, 71, 40, 86, 20, 0);
            drawImageAt(graphics, 72, 46, 107, 20, 0);
            if(tickTime - phaseStart >= 250) {
                introPhase = 8;
                phaseStart = tickTime;
            }
        }

        if(introPhase == 8) {
            // Over 500 ms image 70 travels from (176, 28) to (86, 136), where phase 9 holds it.
            introX = (tickTime - phaseStart) * 90 / 500;
            introY = (tickTime - phaseStart) * 108 / 500;
            drawImageAt(graphics, 69, 59, 94, 36, 0);
            drawImageAt(graphics, 70, 176 - introX, 28 + introY, 36, 0);
            drawImageAt(graphics, 71, 40, 86, 20, 0);
            drawImageAt(graphics, 72, 46, 107, 20, 0);
            if(tickTime - phaseStart >= 500) {
                introPhase = 9;
                phaseStart = tickTime;
            }
        }

        if(introPhase == 9) {
            if(tickTime - phaseStart < 2000) {
                drawImageAt(graphics, 69, 59, 94, 36, 0);
                drawImageAt(graphics, 70, 86, 136, 36, 0);
                drawImageAt(graphics, 71, 40, 86, 20, 0);
                drawImageAt(graphics, 72, 46, 107, 20, 0);
            } else {
                introX = (tickTime - phaseStart - 2000) * 90 / 500;
                introY = (tickTime - phaseStart - 2000) * 108 / 500;
                // Image 69 is dropped once introY reaches 22, about 102 ms into the exit.
                if(introY < 22) {
                    drawImageAt(graphics, 69, 59, 94 + introY, 36, 0);
                }

                drawImageAt(graphics, 70, 86 - introX, 136 + introY, 36, 0);
                // Images 71 and 72 start spreading apart only after image 70 has moved 40 pixels,
                // about 222 ms in.
                if(introX > 40) {
                    drawImageAt(graphics, 71, 40 + (introX - 40), 86, 20, 0);
                    drawImageAt(graphics, 72, 46 - (introX - 40), 107, 20, 0);
                } else {
                    drawImageAt(graphics, 71, 40, 86, 20, 0);
                    drawImageAt(graphics, 72, 46, 107, 20, 0);
                }

                if(tickTime - phaseStart >= 3500) {
                    introPhase = 10;
                    phaseStart = tickTime;
                }
            }
        }

        // phase 10 cycles through the four pictures with their captions every 3.5 seconds
        if(introPhase == 10) {
            int cycle = (tickTime - phaseStart) / 3500;
            // This guards against tickTime being earlier than phaseStart.
            if(cycle < 0) {
                cycle = 0;
            }

            introX = 88;
            introY = 104;
            captionX = 88;
            captionY = 104;
            // For the first 800 ms of each cycle the picture drops from y 0 to 104 and the caption
            // slides in from x 352 to 88. From 2300 ms onward both leave: the picture moves left
            // and the caption drops.
            if(tickTime - phaseStart - cycle * 3500 < 800) {
                introX = 88;
                introY = (tickTime - phaseStart - cycle * 3500) * 104 / 800;
                captionX = 352 - (tickTime - phaseStart - cycle * 3500) * 264 / 800;
                captionY = 104;
            }

            if(tickTime - phaseStart - cycle * 3500 > 2300) {
                introX = 88 - (tickTime - phaseStart - cycle * 3500 - 800 - 1500) * 88 / 800;
                introY = 104;
                captionX = 88;
                captionY = 104 + (tickTime - phaseStart - cycle * 3500 - 800 - 1500) * 104 / 800;
            }

            graphics.setColor(4608172);
            // Cycle modulo 4 picks the image (42 to 45) and the matching caption label (49 to 52).
            drawImageAt(graphics, 42 + cycle % 4, introX, introY - 5, 3, 0);
            drawTextWithFont(graphics, 0, labels[49 + cycle % 4], captionX, captionY + (getImageHeight(42 + cycle % 4) >> 1), 17);
            // 41500 ms is almost 12 full cycles; at that point the intro stops its sound and
            // injects a key press to end itself.
            if(tickTime - phaseStart >= 41500) {
                stopAllSounds();
                instance.keyPressed(keyBindings[2][0] - 50);
            }
        }
    }

}

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static byte[][] byteTable;
    public static short[][] keyBindings;
    public static int lastPressedKey;
    public static int[] glyphOffsets;
    public static Font smallFont;
    public static Font fontLarge;
    public static Font fontPlain;
    public static Graphics bufferGraphics;
    public static int[] crcTable;
    public static int animTick;
    public static final byte[] fixedTable;
    public static final byte[] IHDR;
    public static final byte[] iendTag;
    public static byte[] saveBuffer;
    public static byte[] dataBuffer2;
    public static int clipX;
    public static int polyCount;
    public static int clipY;
    public static Sound[] sounds;
    public static String[] labels;
    public static int[] bestTimes2;
    public static int keyQueueCount;
    public static boolean keyQueue;
    public static Graphics currentGraphics;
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
    public static int[] bestTimes;
    public static boolean gameStarted;
    public static boolean alternateKeyMode;
    public static boolean inPaint;
    public static boolean needsRedraw2;
    public static boolean debugMode;
    public static MainMidlet gameEngine;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean initialized;
    public static byte[] soundSettings;
    public static int[] scoreValues;
    public static String[] levelNames;
    public static int lastSelected;
    public static int frameTime;
    public static int lineCount;
    public static int delayCounter;
    public static int chapter;
    public static int[] itemIds;
    public static String[] lineTexts;
    public static String[] hintTexts;
    public static int lineWidth;
    public static boolean confirmed;
    public static boolean fullScreen;
    public static boolean inMessage;
    public static boolean active;
    public static boolean hasFocus;
    public static int animationStep;
    public static String messageText;
    public static int[] itemAttrs;
    public static int cursor;
    public static int burstCount;
    public static String pageText;
    public static int bossHp;
    public static int nextScreen;
    public static int enemyCount;
    public static int cursorY2;
    public static int lastAnimTime;
    public static int stateStartTime;
    public static int keyCode;
    public static int elapsedMillis;
    public static int bestScore;
    public static int animTimer;
    public static final int[] colorPalette;
    public static int blinkTime;
    public static int swingAngle;
    public static int cursorY;
    public static int lastKey;
    public static int bonusTicks;
    public static int carWorldX;
    public static int cursorX;
    public static int fontHeight;

    // 数字键码转为 0..9，其他键返回 -1
    public static int keyToDigit(int code) {
        // Codes 98..107 map to 0..9, and any other code gives -1.
        int digit = code - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    public void requestRepaint() {
        // drawn is cleared before the request so waiters block until this paint finishes. paint
        // ignores calls without inputLocked, so other system repaints draw nothing.
        drawn = false;
        inputLocked = true;
        repaint();
        serviceRepaints();
    }

    @Override
    public void paint(Graphics g) {

        if (!inputLocked) return;
        // The flag is cleared first, so each request draws exactly once.
        inputLocked = false;

        currentGraphics = g;

        if (inPaint) {
            drawSpinner();
        } else if (!alternateKeyMode) {
            drawScreen();
        } else renderFrame();

        drawn = true;
    }

    /**
     * @brief
     *  请求绘制等待画面，并等待绘制完成
     */
    public static void waitForPaint() {

        // A paint is already pending, so no second request is made.
        if (!drawn) return;

        needsRedraw2 = false;
        inPaint = true;
        instance.requestRepaint();

        // Busy-waits with yields until paint sets drawn.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {

            }
        } while (!drawn);

        inPaint = false;
    }

    /**
     * @brief
     *  重置帧计时状态
     */
    public static void resetTiming() {
        fontStateKey = 0;
        bonusCount = 0;
        animStep2 = 0;
        sampleCount = 0;
        // Elapsed time is measured from this base; bestTimes is cleared so averaging restarts.
        spawnCount = (int)System.currentTimeMillis();
        comboCount = 0;
        currentTime = 0;
        frameCounter = 0;
        exitRequested = false;

        for (int i = 0; i < 4; i++) bestTimes[i] = 0;

        needsRedraw = true;
        blinkTimer = 0;
    }

    /**
     * @brief
     *  每帧更新平滑后的游戏时间
     */
    public static void updateFrameTiming() {
        fontStateKey ++;

        /** 上一帧的时间 */
        animStep2 = frameCounter;

        /** 根据系统时间算出经过的毫秒数，跳变超过一秒时校正起点 */
        bonusCount = (int)System.currentTimeMillis() - spawnCount;

        // The raw value is compared with last frame's smoothed time. A jump of more than a second
        // moves the base by the whole jump, so the new elapsed time lands near the previous frame:
        // previous 5000, raw 9000 gives delta 4000, and elapsed becomes about 5000 again.
        int delta = bonusCount - animStep2;
        if (delta < -1000 || delta > 1000) {
            spawnCount += delta;
            bonusCount = (int)System.currentTimeMillis() - spawnCount;
        }

        for (int i = 0; i < 3; i++) bestTimes[i] = bestTimes[i + 1];
        bestTimes[3] = bonusCount;

        if (sampleCount < 4) sampleCount ++;

        /** 计算出来的平均每帧时长，平滑处理保留 4 次时间 */
        avgFrameTime = (bonusCount - bestTimes[4 - sampleCount]) / sampleCount;
        frameCounter += avgFrameTime;
        // The smoothed time advances by the average step, then closes a quarter of the remaining
        // gap to real time: 1000 + 30 = 1030, real 1070, so 1030 + (40 >> 2) = 1040.
        frameCounter += (bonusCount - frameCounter) >> 2;

        comboCount = frameCounter - animStep2;

        // Play time only accumulates while a round is running and no exit has been requested.
        if (alternateKeyMode && !exitRequested) currentTime += comboCount;
        // The blink phase flips after more than 300 ms of smoothed time.
        if (frameCounter - blinkTimer > 300) {
            needsRedraw = !needsRedraw;
            blinkTimer = frameCounter;
        }
    }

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

    public void run() {

        // Starts as true so the first repaint wait and waitForPaint do not block.
        drawn = true;

        // 加载初始配置表
        initGame();
        gameStarted = false;
        alternateKeyMode = false;
        inPaint = false;
        needsRedraw2 = false;
        debugMode = true;
        updateMenu();
        playSound();

        while (gameThread != null) {
            updateFrameTiming();
            processKeyQueue();
            // stopGame can clear gameThread during any step, so it is checked again before the
            // result is used.
            if (gameThread == null) return;

            if (alternateKeyMode) {
                if (!tickFrame()) {
                    if (gameThread == null) return;
                    finishRound();
                    resetTiming();
                    gameStarted = false;
                    alternateKeyMode = false;
                    debugMode = true;
                    needsRedraw2 = false;
                    updateMenu();
                    playSound();
                }
            } else {
                if (!updateScrollState()) {
                    if (gameThread == null) return;
                    needsRedraw2 = false;
                    debugMode = true;
                    // Only the first start clears state and resets timing; later confirms resume
                    // the round.
                    if (!gameStarted) {
                        clearSelection();
                        resetTiming();
                        pauseGame();
                    }
                    gameStarted = true;
                    alternateKeyMode = true;
                    playSound();
                }
            }

            if (gameThread == null) return;

            // 请求重绘并等待绘制完成
            if (needsRedraw2) {
                instance.requestRepaint();

                // Keeps waiting while keyQueue is set again during a yield.
                do {
                    keyQueue = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {

                    }
                } while (!drawn || keyQueue);

                needsRedraw2 = false;
            } else {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception e) {

                }
            }
        }

    }

    public static void handleKeyInput(int i, int j) {
        if (!initialized) return;
        // Timing is updated before the key is handled, so the handler sees the current time.
        updateFrameTiming();
        tickTimer(i, j);
        debugMode = true;
    }

    public void hideNotify() {
        debugMode = true;
        // Losing the screen while playing drops back to the menu.
        if (alternateKeyMode) drawScoreboard();
    }

    public void showNotify() {
        debugMode = true;
        needsRedraw2 = true;
    }

    public static void stopGame() {
        // Clearing gameThread first makes the run loop exit at its next check.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static void dispatchMenu() {
        gameEngine.quit();
    }

    /**
     * @brief
     *  离开游戏画面，返回菜单
     */
    public static void drawScoreboard() {

        alternateKeyMode = false;
        debugMode = true;

        updateMenu();
    }

    public static void loadOptions() {

        soundSettings = loadRecord("ropt");

        // Any record that is not exactly 2 bytes is replaced by defaults: sound on, second setting
        // 0.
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

    public static int addScore(int idx, String date, int point, int rank, int quizId, String levelTag) {

        // 初始化分数表
        if (lastSelected != idx || scoreValues == null) loadScores(idx);

        int tier = -1;
        int i;

        // 找出当前分数应该排在第几
        for (i = 0; i < 10; i++)
            if(point > scoreValues[i]) {
                if(quizId == 0)
                {
                    // Each row spans five int columns (score, shown rank, rank, seconds, quizId)
                    // and two string columns (date, tag). Every column must shift together, and
                    // row 9 drops off.
                    for(int j = 8; j >= i; j--)
                    { scoreValues[j + 1] = scoreValues[j];
                        scoreValues[j + 11] = scoreValues[j + 10];
                        scoreValues[j + 21] = scoreValues[j + 20];
                        scoreValues[j + 31] = scoreValues[j + 30];
                        scoreValues[j + 41] = scoreValues[j + 40];
                        levelNames[j + 1] = levelNames[j];
                        levelNames[j + 11] = levelNames[j + 10];
                    }
                } else {
                    int k = -1;
                    int x;
                    for(x = 0; x < 10; x++)
                        if(scoreValues[x + 40] == quizId) k = x;

                    // A nonzero quizId keeps at most one row. An existing row above the insert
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
                            levelNames[j2 + 1] = levelNames[j2];
                            levelNames[j2 + 11] = levelNames[j2 + 10];
                        }
                    } else {
                        if(k < i)
                        {
                            tier = -1;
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
                                levelNames[k1 + 1] = levelNames[k1];
                                levelNames[k1 + 11] = levelNames[k1 + 10];
                            }
                        }
                    }
                }
                if(date == null)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    int year = calendar.get(1) - 2000;
                    StringBuffer stringbuffer = new StringBuffer();
                    // The date is day/month/two-digit year; Calendar months are 0-based, hence +1.
                    // A year offset of 7 prints as "07".
                    stringbuffer.append(calendar.get(5)).append('/').append(calendar.get(2) + 1).append('/').append(year >= 10 ? (new StringBuffer()).append(year).toString() : (new StringBuffer()).append("0").append(year).toString());
                    date = stringbuffer.toString();
                }
                scoreValues[i] = point;
                scoreValues[i + 10] = i;
                scoreValues[i + 20] = rank;
                scoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
                scoreValues[i + 40] = quizId;
                levelNames[i] = date;
                // The tag is stored as "" instead of null because writeUTF cannot write null and
                // saveScores would fail.
                levelNames[i + 10] = levelTag == null ? "" : levelTag;
                tier = i;
                break;
            }

        // Returns the row index 0..9, or -1 when the score does not place.
        if(tier < 0)
            return -1;

        // 更新所有排名
        int rank2 = 1;
        int lastScore = -1;

        // Tied scores share the rank of the first one: scores 50, 40, 40, 30 get ranks 1, 2, 2, 4.
        for(int j1 = 0; j1 < 10; j1++) {
            if(scoreValues[j1] == lastScore) {
                scoreValues[j1 + 10] = rank2;
            } else {
                scoreValues[j1 + 10] = j1 + 1;
                rank2 = j1 + 1;
                lastScore = scoreValues[j1];
            }
        }

        // 保存分数
        saveScores();
        return tier;
    }

    // 加载分数表,如果不存在的则进行初始化
    public static boolean loadScores(int scoreIdx)
    {
        // 初始化变量
        if(scoreValues == null) {
            scoreValues = new int[50];
            levelNames = new String[20];
        }

        lastSelected = scoreIdx;

        // 读取保存信息流
        byte[] dataBuffer = loadRecord(new StringBuffer("420").append(lastSelected).toString());
        if(dataBuffer != null) {
            try {

                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dataBuffer);
                DataInputStream dataInput = new DataInputStream(byteInputStream);

                for(int i = 0; i < scoreValues.length; i++)
                    scoreValues[i] = dataInput.readInt();

                for(int i = 0; i < levelNames.length; i++)
                    levelNames[i] = dataInput.readUTF();

                return true;
            } catch(Exception exception) {

            }
            return true;
        } else {
            // A missing record is replaced by the defaults, and the method returns false.
            createDefaultScores(scoreIdx);
        }
        return false;
    }

    public static boolean saveScores() {

        // Nothing is saved until a table has been loaded or created.
        if (lastSelected < 0) return false;

        ByteArrayOutputStream bytesOutputStream;

        try {
            bytesOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytesOutputStream);

            for (int i = 0; i < scoreValues.length; i++) {
                dataOutputStream.writeInt(scoreValues[i]);
            }

            for (int i = 0; i < levelNames.length; i++) {
                dataOutputStream.writeUTF(levelNames[i]);
            }
        } catch (Exception e) {
            return false;
        }

        return saveRecord(new StringBuffer("420").append(lastSelected).toString(), bytesOutputStream.toByteArray());
    }

    public static void resetAllScores() {

        // Each default table sets lastSelected, so the caller's selection is restored afterwards.
        int scoreIdx = lastSelected;

        for (int i = 0; i < 5; i++) {
            createDefaultScores(i);
        }

        lastSelected = scoreIdx;
    }

    public static void createDefaultScores(int scoreIdx) {

        // 初始化变量
        if( scoreValues == null ) {
            scoreValues = new int[50];
            levelNames = new String[20];
        }

        lastSelected = scoreIdx;

        // 填入默认分数表
        for(int i = 0; i < 10; i++) {
            scoreValues[i + 10] = i + 1;
            scoreValues[i] = computeTableValue(scoreIdx, i);
            scoreValues[i + 20] = computeRatio(scoreIdx, i);
            levelNames[i] = getAuthorTag(scoreIdx, i);
            scoreValues[i + 40] = 0;
            scoreValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            levelNames[i + 10] = "";
        }

        saveScores();
    }

    public static void clearScores() {
        scoreValues = null;
        levelNames = null;
    }

    public static String scoresToString(int scoreIdx) {

        if(lastSelected != scoreIdx) loadScores(scoreIdx);

        StringBuffer stringbuffer = new StringBuffer();

        for(int i = 0; i < 10; i++) {
            // '\024' starts a left-aligned line, and '\025' splits it into a right-aligned score
            // column when laid out by layoutText.
            stringbuffer.append('\024').append(scoreValues[i + 10]).append(' ').append(levelNames[i]).append('\025').append(scoreValues[i]);
        }

        return stringbuffer.toString();
    }

    public static void layoutText(int fontSize, String words, int maxWidth, int maxHeight) {
        for(int i = 0; i < 100; i++) {
            lineTexts[i] = null;
            hintTexts[i] = null;
        }

        // gc 垃圾回收
        System.gc();
        int stringWidth;

        lineWidth = maxWidth;
        // frameTime is the number of lines per page, and it is at least 1 even when the area is
        // shorter than one line.
        frameTime = maxHeight / getFontHeight(fontSize);
        int currentLineOption;
        int nextLineOption;

        if(frameTime < 1)
            frameTime = 1;

        lineCount = 0;
        String lastText = null;
        int breakWordIndex = -1;
        int lastSpaceIndex = -1;
        int forceNewLine = 0;
        int pairBreakIndex = -1;
        int hasText = 0;
        // The line options are Graphics anchors: 20 is LEFT|TOP, 17 is HCENTER|TOP, 24 is
        // RIGHT|TOP.
        currentLineOption = 17;

        for(int charIdx = 0; charIdx < words.length(); charIdx++)  {
            char subText = words.charAt(charIdx);
            boolean mustLineBreak = false;
            boolean breakLongText = false;
            int breakWordIndex2 = charIdx;
            nextLineOption = -1;

            // 换行
            if(subText == '\n')
                mustLineBreak = true;
                // 左对齐
            else if(subText == '\024') {
                mustLineBreak = true;
                nextLineOption = 20;
            }
            // 居中
            else if(subText == '\026')  {
                mustLineBreak = true;
                nextLineOption = 17;
            }
            // 右对齐；在左对齐行中则分隔左右两列
            else if(subText == '\025') {
                // Inside a left-aligned line, '\025' records the left text and where the right
                // column starts, then counts as a space for width and breaking.
                if(currentLineOption == 20) {
                    forceNewLine = 1;
                    lastText = words.substring(breakWordIndex + 1, charIdx);
                    pairBreakIndex = charIdx;
                    subText = ' ';
                }
                else
                {
                    mustLineBreak = true;
                    nextLineOption = 24;
                }
            }
            else
                hasText = 1;

            // An alignment code at the start of a line only switches alignment and is skipped.
            if( hasText == 0 && nextLineOption != -1) {
                currentLineOption = nextLineOption;
                mustLineBreak = false;
                nextLineOption = -1;
                breakWordIndex++;
            }
            // 计算这一行宽度是否超过了界面宽度
            else if( !mustLineBreak ) {
                // The width is measured up to, but not including, the current character.
                stringWidth = stringWidthForFont(fontSize, words.substring(breakWordIndex + 1, charIdx));
                if( stringWidth >= lineWidth )
                {
                    mustLineBreak = true;

                    // If a two-column line is too wide, it breaks at the column split and the rest
                    // becomes a right-aligned line.
                    if( forceNewLine != 0 ) {
                        forceNewLine = 0;
                        breakWordIndex2 = pairBreakIndex;
                        nextLineOption = 24;
                    } else {
                        if( lastSpaceIndex != -1 )
                            breakWordIndex2 = lastSpaceIndex;
                        else {
                            // With no space to break at, the word is cut before the previous
                            // character, and that character starts the next line.
                            breakWordIndex2 = charIdx - 1;
                            breakLongText = true;
                        }
                    }
                }
            }

            if( subText == ' ' )
                lastSpaceIndex = charIdx;

            // 如果达到字符串结尾强制换行
            if(!mustLineBreak && charIdx == words.length() - 1) {
                mustLineBreak = true;
                breakWordIndex2 = words.length();
            }

            if(mustLineBreak) {
                if(forceNewLine != 0) {
                    lineTexts[lineCount] = lastText;
                    hintTexts[lineCount] = words.substring(pairBreakIndex + 1, breakWordIndex2);
                    // -65535 marks a two-column line; drawTextLines reads its right part from
                    // hintTexts.
                    itemIds[lineCount] = -65535;
                    forceNewLine = 0;
                } else  {
                    lineTexts[lineCount] = words.substring(breakWordIndex + 1, breakWordIndex2);
                    itemIds[lineCount] = currentLineOption;
                }
                breakWordIndex = breakWordIndex2;
                // The loop's increment resumes just after the break. A space used as the break is
                // dropped.
                charIdx = breakWordIndex2;
                if(breakLongText) breakWordIndex--;

                lineCount++;
                lastSpaceIndex = -1;
                hasText = 0;

                if(nextLineOption != -1) currentLineOption = nextLineOption;
            }
        }

        // 计算完整个字符串
        delayCounter = 0;
        while(delayCounter * frameTime < lineCount) delayCounter++;
        // chapter is the last usable first-line index, and it is negative when everything fits on
        // one page.
        chapter = lineCount - frameTime;

        // gc 垃圾回收
        System.gc();
    }

    public static void drawTextLines(Graphics gmp, int fontSize, int x, int y, int pageNumber)
    {

        int currentFontSizeOption = 20;

        for(int i = pageNumber; i < pageNumber + frameTime && i < lineCount; i++)
        {
            if (i >= 0 && i < 100) {

                int currentLineOption = itemIds[i];
                int lineX = x;
                boolean forceUseHalfScreen = false;

                if (currentLineOption == -65535) {
                    forceUseHalfScreen = true;
                    currentLineOption = 20;
                }

                // Bit 1 (HCENTER) and bit 8 (RIGHT) move the anchor x to the middle or the right
                // edge of the line.
                if ((currentLineOption & 0x1) != 0)lineX = x + (lineWidth >> 1);
                if ((currentLineOption & 0x8) != 0)lineX = x + lineWidth;

                drawTextWithFont(gmp, fontSize, lineTexts[i], lineX, y, currentLineOption);
                if (forceUseHalfScreen) {
                    // The right column is anchored at the right edge, lineWidth past the left
                    // text.
                    drawTextWithFont(gmp, fontSize, hintTexts[i], lineX + lineWidth, y, 24);
                }

                y += getFontHeight(fontSize);
            }
        }
    }

    public static void loadMenuTables() {
        int tmp_items[] = new int[60];
        tmp_items[1] = 3;
        tmp_items[2] = 2;
        tmp_items[3] = 38;
        tmp_items[4] = 1;
        tmp_items[5] = 3;
        tmp_items[7] = 3;
        tmp_items[8] = 2;
        tmp_items[9] = 65537;
        tmp_items[11] = 32;
        tmp_items[12] = 3;
        tmp_items[13] = 327681;
        tmp_items[15] = 10;
        tmp_items[16] = 4;
        tmp_items[17] = 65538;
        tmp_items[19] = 33;
        tmp_items[20] = 5;
        tmp_items[21] = 196609;
        tmp_items[23] = 5;
        tmp_items[24] = 6;
        tmp_items[25] = 262145;
        tmp_items[27] = 19;
        tmp_items[28] = 7;
        tmp_items[29] = 5;
        tmp_items[31] = 39;
        tmp_items[32] = 8;
        tmp_items[33] = 65538;
        tmp_items[35] = 71;
        tmp_items[36] = 9;
        tmp_items[37] = 2;
        tmp_items[39] = 35;
        tmp_items[40] = 10;
        tmp_items[41] = 65539;
        tmp_items[43] = 36;
        tmp_items[44] = 11;
        tmp_items[45] = 2;
        tmp_items[47] = 26;
        tmp_items[48] = 14;
        tmp_items[49] = 65538;
        tmp_items[51] = 8;
        tmp_items[52] = 12;
        tmp_items[53] = 2;
        tmp_items[55] = -1;
        tmp_items[56] = 13;
        tmp_items[57] = 2;
        tmp_items[59] = -1;

        int tmp_actions[] = new int[38];
        tmp_actions[2] = 7;
        tmp_actions[3] = 6;
        tmp_actions[4] = 2;
        tmp_actions[6] = 1;
        tmp_actions[7] = 3;
        tmp_actions[8] = 2;
        tmp_actions[9] = 6;
        tmp_actions[10] = 5;
        tmp_actions[11] = 1;
        tmp_actions[13] = 32;
        tmp_actions[14] = 2;
        tmp_actions[15] = 2;
        tmp_actions[16] = 7;
        tmp_actions[17] = 4;
        tmp_actions[18] = 2;
        tmp_actions[20] = 37;
        tmp_actions[21] = 3;
        tmp_actions[22] = 2;
        tmp_actions[23] = 9;
        tmp_actions[24] = 2;
        tmp_actions[25] = 10;
        tmp_actions[26] = 3;
        tmp_actions[27] = 1;
        tmp_actions[28] = 5;
        tmp_actions[29] = 1;
        tmp_actions[30] = 4;
        tmp_actions[31] = 1;
        tmp_actions[32] = 19;
        tmp_actions[33] = 65537;
        tmp_actions[34] = 5;
        tmp_actions[35] = 1;
        tmp_actions[36] = 10;
        tmp_actions[37] = 2;

        setAllItemAttributes(tmp_items);
        parseAllEntries(tmp_actions);
    }

    /**
     * 初始化菜单状态
     */
    public static void initMenu() {

        loadLayout(256);
        loadMenuTables();
        fullScreen = true;
        active = false;
        hasFocus = false;
        bossHp = -1;
        nextScreen = -1;
        cursorY2 = -1;
        inMessage = false;
    }

    public static void updateMenu() {

        if(fullScreen) {
            loadImageGroup(5);
            loadTextGroup(4);
            soundSettings[0] = 0;
            canActivateItem(8);
            return;
        }

        // This is the number of visible menu rows; with a font height of 12 it is (208 - 48 - 97)
        // / 12 = 5.
        enemyCount = (208 - getFontHeight(256) * 4 - (getFontHeight(256) * 5 + 37)) / getFontHeight(256);
        confirmed = false;
        resetMenuDepth();

        if(!gameStarted) {
            loadTextGroup(0);
            if(!hasFocus) {
                resetArrays();
                hasFocus = true;
            }
            pushMenu(0);
            // A pending submenu is pushed once and then cleared.
            if( bossHp != -1 ) {
                pushMenu( bossHp );
                bossHp = -1;
            }
        } else {
            if(nextScreen != -1)
            {
                pushMenu(nextScreen);
                nextScreen = -1;
                return;
            }
            pushMenu(2);
        }
    }

    public static void clearSelection() {
        onSoundGroupEnd(0);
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

        if (fullScreen) {
            // Timers restart once per full-screen session and not while a message is open.
            if (!active && !inMessage) {
                resetTimers();
                active = true;
            }
            needsRedraw2 = true;
            return true;
        }

        // A confirmed menu returns false, and run then starts or resumes the game.
        if (confirmed) return false;

        while(burstCount > cursor) burstCount --;
        while(burstCount + enemyCount <= cursor) burstCount ++;

        needsRedraw2 = true;
        return true;
    }

    public static boolean canActivateItem(int index) {

        /** attr hi index */
        int subType = itemAttrs[index * 3] >> 16;

        /** 需要先确认提示的项目 */
        if (!inMessage && subType == 1) {
            inMessage = true;
            animationStep = index;
            messageText = replacePlaceholder(labels[24], labels[ itemAttrs[index * 3 + 2] ], 1);
            return false;
        }

        return true;
    }

    public static void handleMenuItem(int index, int i) {
        /** item attr hi */
        int index0Data = itemAttrs[index * 3];

        // The attribute word packs the item type in the low 16 bits and its parameter in the high
        // 16 bits.
        int attrHi = index0Data >> 16;
        int attrLow = index0Data & 0xffff;

        /** open sub menu */
        if( attrLow == 1 && i == 1 ) pushMenu(attrHi );

        /** toggle option */
        if(attrLow == 4 && i == 1) {

            soundSettings[attrHi] = (byte)(1 - soundSettings[attrHi]);
            saveOptions();

            if(attrHi == 0) stopAllSounds();

        }

        /** adjust option value */
        if(attrLow == 5)
        {
            // Code 1 passes 100, and codes 2 and 3 step the value by +1 and -1.
            if( i == 1 )  adjustSoundSetting( attrHi, 100 );
            if( i == 2 )  adjustSoundSetting( attrHi, 1 );
            if( i == 3 )  adjustSoundSetting( attrHi, -1 );
            if( attrHi == 0 && soundSettings[ attrHi ] == 0) stopAllSounds();
            saveOptions();
        }

        /** type 2 */
        if(attrLow == 2 && i == 1 && canActivateItem(index)) runAction(index);

        /** type 3 */
        if(attrLow == 3 && i == 1 && canActivateItem(index)) changeMode(index);

    }

    public static void runAction(int rawAction) {
        if(rawAction  == 9) confirmed = true;
        if(rawAction == 14) dispatchMenu();
        if(rawAction == 11) popMenu();
        // Confirms the pending prompt by replaying the stored item while inMessage is still true,
        // so canActivateItem lets it through. Clearing inMessage first would make the item prompt
        // again.
        if(rawAction == 12) {
            handleMenuItem(animationStep, 1);
            inMessage = false;
        }
        if(rawAction == 13) inMessage = false;
        if(rawAction == 4) resetAllScores();
        if(rawAction == 8) {
            // Turning sounds on uses volume 64 when the stored value is 0.
            if(soundSettings[1] == 0) soundSettings[1] = 64; // 设定默认音量为 64
            soundSettings[0] = 1; // enable sounds
            updateMusicVolume( soundSettings[1] );
        }
    }

}

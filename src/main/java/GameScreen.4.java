import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public class GameScreen
  extends GameCanvas
  implements Runnable
{
  public static byte[][] byteTable;
  public static short[][] keyBindings;
  public static int[][] intTable;
  public static int fontHeight2;
  public static Font smallFont;
  public static Font fontLarge;
  public static int[] crcTable;
  public static final byte[] fixedTable;
  public static final byte[] bitmapData2;
  public static final byte[] fontData;
  public static final byte[] iendTag;
  public static short[][] frameTable;
  public static byte[] saveBuffer;
  public static byte[] dataBuffer2;
  public static Image[] images;
  public static int screenState;
  public static boolean[] keyHeld;
  public static VolumeControl volumeControl;
  public static String[] labels;
  public static int[] bestTimes2;
  public static boolean[] flags;
  public static Graphics graphics;
  public static boolean inputLocked;
  public static int frameCounter;
  public static boolean needsRedraw;
  public static int blinkTimer;
  public static int[] bestTimes;
  public static boolean gameStarted;
  public static byte[] soundSettings;
  public static int[] scoreValues;
  public static int maxScroll;
  public static boolean fullScreen;
  public static boolean inMessage;
  public static String messageText;
  public static int[] itemAttrs;
  public static int[][] mapData;
  public static int[] highScores;
  public static int[] highLevels;
  public static int[] slotIds;
  public static int menuDepth;
  public static int cursor;
  public static int maxLives;
  public static int menuType;
  public static int spawnTimer;
  public static int burstCount;
  public static String pageText;
  public static int cursorIndex;
  public static int enemyCount;
  public static int cursorY2;
  public static Random random;
  public static int[] sinTable;
  public static int[] cosTable;
  public static final byte[] dither;
  public static ScoreTracker[] playerSlots;
  public static int playerCount;
  public static int currentPlayer;
  public static byte colorMode;
  public static byte gameMode;
  public static byte stageIndex;
  public static boolean active2;
  public static byte attemptCount;
  public static int elapsedTicks;
  public static int animTimer;
  public static final int[] colorPalette;
  public static boolean doubleBuffer;
  public static byte[] saveBuffer2;
  public static int musicVolume;
  public static int lastIndex;
  public static int lastKey;
  public static int keyLock;

  public static void menuKeyPressed(int key)
  {
    // A message takes every key, so nothing below sees it.
    if (inMessage)
    {
      if (containsKey(key, keyBindings[2])) {
        handleMenuItem(12, 1);
      }
      if (isEqual(key, '+')) {
        handleMenuItem(13, 1);
      }
      return;
    }

    if (fullScreen)
    {
      if (containsKey(key, keyBindings[4]))
      {
        fullScreen = false;
        onLoadStart(5);
        onSoundGroupEnd(4);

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
        cursorIndex += 1;
      }
      if (containsKey(key, keyBindings[0])) {
        cursorIndex -= 1;
      }
      // The page scroll clamps to 0..maxScroll and does not wrap.
      if (cursorIndex > maxScroll) { cursorIndex = maxScroll;
      }
      if (cursorIndex < 0) { cursorIndex = 0;
      }
      break;

    case 2:
      handleInput(key, highScores[menuDepth]);

      if ((containsKey(key, keyBindings[0])) ||
        (containsKey(key, keyBindings[1])))
      {
        needsRedraw = true;
        blinkTimer = frameCounter;
      }
      // Type 2 returns here, so '+' never reaches the back handling below.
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
        needsRedraw = true;
        blinkTimer = frameCounter;
        cursor += step;
        if (cursor < 0) {
          cursor = (maxLives - 1);
        }
        if (cursor >= maxLives) {
          cursor = 0;
        }
        // The loop stops only on an entry in state 0, so states 1 and 2 are stepped over. It needs
        // at least one state 0 entry among the collected ones to end.
        if (itemAttrs[(slotIds[cursor] * 3 + 1)] == 0) {
          step = 0;
        }
      }

      int itemId = slotIds[cursor];

      if ((containsKey(key, keyBindings[2])) ||
        (containsKey(key, keyBindings[5])) ||
        (containsKey(key, keyBindings[6])))
      {
        int action = 1;
        // When several bindings match, keyBindings[2] wins, then 5, then 6.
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

    // '+' goes back one level when nested. At top level it acts on gameStarted, so it picks 9 or
    // 14.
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
      idleHook(key, highScores[menuDepth]);
    }
  }

  public static void resetMenuDepth()
  {
    // -1 makes the first pushMenu skip saving a cursor and land on depth 0.
    menuDepth = -1;
  }

  public static void loadCurrentMenu()
  {
    int menuId = highScores[menuDepth];

    // Entry layout: [0] type, [1] title label id, from [2] the items or the content value.
    menuType = mapData[menuId][0];
    spawnTimer = mapData[menuId][1];
    maxLives = 0;
    burstCount = 0;

    if (menuType == 0) {
      // Collect the entries that are not hidden
      for (int j = 2; j < mapData[menuId].length; j++)
        if ((mapData[menuId][j] != -1) &&
          (itemAttrs[(mapData[menuId][j] * 3 + 1)] != 2))
        {
          slotIds[maxLives] = mapData[menuId][j];
          maxLives += 1;
        }
    } else if (menuType == 1) {
      // Low 16 bits: content kind, high 16 bits: content index
      int content = mapData[menuId][2];
      // The arithmetic shift keeps the sign of the high half.
      int contentIndex = content >> 16;
      switch (content & 0xFFFF) {
      case 1:
        pageText = labels[contentIndex];
        if (menuId == 3) {
          pageText = new StringBuffer().append(pageText).append("\n\n").append(labels[2]).toString();
        }
        break;
      case 2:
        if (contentIndex < 256) {
          pageText = scoresToString(contentIndex);
        }
        break;
      }
      // The width leaves two font heights on each side, matching x in drawScreen. The height runs
      // from 37 + 5 heights down to 2 font heights above the bottom. Example: height 12 gives 128
      // by 63.
      layoutText(256, pageText, 176 - getFontHeight(256) * 2 - getFontHeight(256) * 2, 208 - getFontHeight(256) * 4 - (getFontHeight(256) * 5 + 37));

      // A text page counts as one entry, so maxLives becomes 1.
      cursorIndex = 0;maxLives += 1;
    } else if (menuType == 2) {
      onScreenExit(menuId);
    }
  }

  public static void pushMenu(int menuId)
  {
    if (menuDepth >= 0) {
      // The cursor is saved per depth so popMenu can restore it.
      highLevels[menuDepth] = cursor;
    }
    menuDepth += 1;
    highScores[menuDepth] = menuId;
    cursor = 0;
    loadCurrentMenu();
  }

  public static void popMenu()
  {
    // Needs menuDepth of at least 1. At depth 0 the index becomes -1.
    menuDepth -= 1;
    cursor = highLevels[menuDepth];
    loadCurrentMenu();
  }

  public static int findItemIndex(int menuId, int itemId)
  {
    int[] menu = mapData[menuId];
    for (int i = 2; i < menu.length; i++) {
      if (menu[i] == itemId) {
        return i - 2;
      }
    }
    return -1;
  }

  public static void insertItem(int menuId, int newItemId, int beforeItemId)
  {
    // beforeItemId must be present. With -1 from findItemIndex, the new id lands in slot 1, which
    // holds the title label.
    int index = findItemIndex(menuId, beforeItemId);
    int[] menu = mapData[menuId];
    // Shifting starts at the second-to-last slot, so the last slot is overwritten and its value
    // lost. Inserting is only lossless while that slot holds a spare -1.
    for (int j = menu.length - 2; j >= index + 2; j--) {
      menu[(j + 1)] = menu[j];
    }
    menu[(index + 2)] = newItemId;
  }

  public static void replaceItem(int menuId, int newItemId, int oldItemId)
  {
    // Insert runs before remove because insertItem needs oldItemId still present to find the
    // position. The menu must have one spare slot free at that moment.
    insertItem(menuId, newItemId, oldItemId);
    removeItem(menuId, oldItemId);
  }

  public static void removeItem(int menuId, int itemId)
  {
    int index = findItemIndex(menuId, itemId);
    int[] menu = mapData[menuId];
    // itemId must be present, for the same reason as in insertItem. Entries after it move up one
    // slot and the freed last slot becomes a spare -1.
    for (int j = 2 + index; j < menu.length - 1; j++) {
      menu[j] = menu[(j + 1)];
    }
    menu[(menu.length - 1)] = -1;
  }

  public static void setItemAttributes(int itemId, int kind, int state, int labelId)
  {
    // Three ints per item. Kind carries the type in the low 16 bits (4 toggle, 5 level bar) and
    // the soundSettings index in the high 16 bits. State 0 is selectable, 1 is greyed and skipped,
    // 2 is left out of the menu.
    itemAttrs[(itemId * 3)] = kind;
    itemAttrs[(itemId * 3 + 1)] = state;
    itemAttrs[(itemId * 3 + 2)] = labelId;
  }

  public static void setMenuItems(int menuId, int[] menu)
  {
    // The array is stored, not copied, so insertItem and removeItem edit it in place.
    mapData[menuId] = menu;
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

      // Example: 3 items and 2 spares give an array of 2 + 3 + 2 = 7 ints.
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
          // Trailing -1 slots are the room insertItem uses. loadCurrentMenu skips them.
          menu[n] = -1;
        }
      }
    } else if (type == 1) {
      menu[2] = entries[(offset + 3)];
    }
    setMenuItems(menuId, menu);

    if (type == 0) {
      // A type 0 entry occupies id, type, title, count, spare count and the items, e.g. 3 items
      // give 8 ints. Spare slots exist only in the built menu, not in the input.
      return itemCount + 5;
    }

    // Type 1 is id, type, title and content (4 ints). Any other type is id, type and title (3
    // ints).
    return length + 1;
  }

  public static void parseAllEntries(int[] entries)
  {
    for (int i = 0; i < entries.length;) {
      // Each entry's returned length must match its layout exactly, or every later entry is read
      // from the wrong offset.
      i += parseMenuEntry(entries, i);
    }
  }

  public static void setAllItemAttributes(int[] attributes)
  {
    // Four ints per item: id, kind, state, label. A length that is not a multiple of 4 runs past
    // the end.
    for (int i = 0; i < attributes.length; i += 4) {
      setItemAttributes(attributes[(i + 0)], attributes[(i + 1)], attributes[(i + 2)], attributes[(i + 3)]);
    }
  }

  public static int measureCurrentItem(int fontId)
  {
    int width = 0;

    int slotWidth = 0;
    int itemId = slotIds[cursor];

    StringBuffer text = new StringBuffer(labels[itemAttrs[(itemId * 3 + 2)]]);

    if ((itemAttrs[(itemId * 3)] & 0xFFFF) == 4) {
      text.append(" : ");

      text.append(soundSettings[(itemId * 3 >> 16)] != 0 ? labels[30] : labels[31]);

      width = stringWidthForFont(fontId, text.toString());
    }
    else if ((itemAttrs[(itemId * 3)] & 0xFFFF) == 5)
    {
      slotWidth = getSlotWidth(itemAttrs[(itemId * 3)] >> 16);
      text.append(" : ");
      width = stringWidthForFont(fontId, text.toString()) + slotWidth;
    }
    else
    {
      width = stringWidthForFont(fontId, text.toString());
    }
    return width;
  }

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

  public static void drawVerticalArrows(boolean up, boolean down)
  {
    graphics.setColor(0);

    int center = 88;

    // Arrows sit at x 88, half of the 176 wide screen, centred on the soft key row.
    int y = 208 - getFontHeight(0) - 1 + (getFontHeight(256) >> 1);
    int height = getFontHeight(256) >> 1;
    int start = center;
    int halfWidth = height;

    int x = start;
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

    int center = 88;

    int y = 208 - getFontHeight(0) - 1 + (getFontHeight(256) >> 1);

    int halfHeight = getFontHeight(256) >> 1;

    // The tip distance is always odd, e.g. halfHeight 8 gives 9.
    int tipOffset = (halfHeight & 0x1) != 0 ? halfHeight : halfHeight + 1;

    int x = center;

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

  public static void drawSoftKeyLabels(int leftLabel, int rightLabel)
  {
    if (leftLabel != -1) {
      // Labels sit 2 pixels in from each edge of the 176 wide screen, on the same row as the
      // arrows.
      drawOutlinedText(graphics, 0, labels[leftLabel], 0, 16777215, 2, 208 - getFontHeight(0) - 1, 20);
    }
    if (rightLabel != -1) {
      drawOutlinedText(graphics, 0, labels[rightLabel], 0, 16777215, 174, 208 - getFontHeight(0) - 1, 24);
    }
  }

  public static void drawScreen()
  {
    setClipRect(graphics, 0, 0, 176, 208);

    if (menuType == 0) {
      // Example: font height 16, cursor 2 and burstCount 0 give 37 + 80 + 34 = 151. Inside a
      // message this value is -1.
      cursorY2 = (37 + getFontHeight(256) * 5 + (cursor - burstCount) * (getFontHeight(256) + 1));
    }
    else {
      cursorY2 = -1;
    }
    if (inMessage)
    {
      cursorY2 = -1;
      drawMenuBackground();
      graphics.setColor(16748288);
      drawTextWithFont(graphics, 256, messageText, 88, 104, 33);

      drawSoftKeyLabels(22, 23);
      return;
    }

    if (fullScreen)
    {
      updateIntroAnimation();

      drawSoftKeyLabels(72, -1);
      return;
    }

    drawMenuBackground();

    int y = 37 + getFontHeight(256) * 5;
    int color = 16748288;

    graphics.setColor(color);

    drawTextWithFont(graphics, 256, labels[spawnTimer], 88, 37 + getFontHeight(256) * 3, 17);

    int leftLabel = -1;int otherLabel = -1;boolean canScrollUp = false;boolean canScrollDown = false;

    // These right labels pair with the '+' actions in menuKeyPressed: 26 with 11, 29 with 9, 28
    // with 14. Keep both in step.
    int rightLabel = menuDepth > 0 ? 26 : gameStarted ? 29 : 28;

    switch (menuType) {
    case 0:
      for (int row = burstCount; (row < maxLives) && (row - burstCount < enemyCount); row++) {
        int itemId = slotIds[row];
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

          text = soundSettings[settingIndex] == 1 ? toggleText.append(labels[30]).toString() : toggleText.append(labels[31]).toString();
        }

        int textX = 88;

        // Kind 5: level bar beside the label
        if (kind == 5) {
          prefix = new StringBuffer().append(text).append(" : ").toString();

          int prefixWidth = stringWidthForFont(256, prefix);
          int barWidth = getSlotWidth(settingIndex);

          // This centres label plus bar on x 88. Example: label width 60 and bar 44 give barX 96
          // and textX 66, so the label spans 36..96 and the bar 96..140.
          int barX = 88 - (prefixWidth + barWidth >> 1) + prefixWidth;
          textX = barX - (prefixWidth >> 1);

          if (settingIndex == 0) {
            // Setting 0 keeps its level in soundSettings[1]. Index 0 only holds the flag.
            drawProgressBar(graphics, barX, y, getSlotWidth(1), getFontHeight(256), soundSettings[1], 1);
          }
          else
          {
            drawProgressBar(graphics, barX, y, getSlotWidth(settingIndex), getFontHeight(256), soundSettings[settingIndex], settingIndex);
          }

          if (row == cursor) {
            drawHorizontalArrows(true, true);
          }

          text = prefix;
        }

        if (state == 1) {
          // Greyed entries never become the highlighted row.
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

      if (burstCount > 0) {
        canScrollUp = true;
      }
      if (burstCount < maxLives - enemyCount) {
        canScrollDown = true;
      }
      drawVerticalArrows(canScrollUp, canScrollDown);

      drawSoftKeyLabels(leftLabel, rightLabel);

      break;
    case 1:
      String currentPage = pageText;
      graphics.setColor(16748288);
      drawImageAt(graphics, 256, getFontHeight(256) * 2, 37 + getFontHeight(256) * 5, cursorIndex);

      if (cursorIndex > 0) {
        canScrollUp = true;
      }
      if (cursorIndex < maxScroll) {
        canScrollDown = true;
      }
      drawVerticalArrows(canScrollUp, canScrollDown);

      drawSoftKeyLabels(leftLabel, rightLabel);

      break;
    case 2:
      onScreenEnter(highScores[menuDepth]);
      break; }
  }

  public static void adjustSoundSetting(int settingIndex, int delta)
  {
    if (settingIndex == 0) {
      if (delta == 100)
      {
        // delta 100 toggles the level between 0 and 64.
        if (soundSettings[1] > 0) {
          soundSettings[1] = 0;
        } else
          soundSettings[1] = 64;
      }
      else if (delta > 0) {
        // The level steps by 8 within 0..64 and wraps: 64 + 8 goes to 0 and 0 - 8 goes to 64.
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

      // soundSettings[0] is the on/off flag and always follows the level in soundSettings[1].
      // Other setting indices change nothing here.
      if (soundSettings[1] == 0) {
        soundSettings[0] = 0;
      } else {
        soundSettings[0] = 1;
      }
      updateMusicVolume(soundSettings[1]);
      return;
    }
  }

  public static int getSlotWidth(int settingIndex)
  {
    // Every setting gets the same 44 pixel bar.
    return 44;
  }

  public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int level, int settingIndex)
  {
    // Eight segments, width in 24.8 fixed point
    width <<= 8;
    // Example: width 44 becomes 11264, so a segment is 1408, or 5 whole pixels. Each segment is
    // drawn 4 wide with a 1 pixel gap, 40 pixels in all.
    int segment = width / 8;
    for (int i = 0; i < 8; i++) {
      // level runs 0..64. Each 8 levels light one segment, e.g. 40 lights 5 and 64 lights all 8.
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

  public static int randomNonNegative()
  {
    if (random == null) {
      // Random is created on first use.
      random = new Random();
    }
    return absValue(random.nextInt());
  }

  public static void initTrigTables()
  {
    // The tables are built once. Later calls return at once.
    if (sinTable != null)
      return;
    sinTable = new int[360];
    cosTable = new int[360];

    // cos(0) and cos(1 degree) in 2.30 fixed point; tables hold 16.16 values
    long previous = 1073741824L;
    long current = 1073578287L;

    cosTable[0] = (int)(previous >> 14);
    cosTable[1] = (int)(current >> 14);

    // cos((n + 1)x) = 2cos(x)cos(nx) - cos((n - 1)x)
    for (int i = 2; i < 90; i++)
    {
      // The product of two 2.30 values reaches about 2^61, so it needs long. The shift by 30
      // brings it back to 2.30. The constant is twice cos(1 degree) in 2.30.
      long next = (current * 2147156574L >> 30) - previous;
      cosTable[i] = ((int)(next >> 14));
      previous = current;
      current = next;
    }

    cosTable[90] = 0;
    // Only 0 to 89 degrees come from the recurrence. cos(90 + i) = -cos(90 - i) fills up to 180.
    for (int i = 89; i > 0; i--)
      cosTable[(90 + i)] = (-cosTable[(90 - i)]);
    cosTable[180] = -65536;
    for (int i = 179; i > 0; i--)
      cosTable[(180 + i)] = cosTable[(180 - i)];
    for (int i = 359; i >= 0; i--) {
      // sin(i) = cos(i + 270 mod 360). With 65536 as 1.0, sinTable[90] is 65536.
      sinTable[i] = cosTable[((270 + i) % 360)];
    }
  }

  // Newton iteration for the square root of (value << 8)
  public static int integerSqrt(int value)
  {
    // The loop stops when an estimate moves by less than 256, i.e. less than 1.0 with 8 fraction
    // bits.
    int tolerance = 256;

    int estimate = value;
    for (;;)
    {
      int previous = estimate;
      if (estimate == 0) {
        previous = 1;
      }

      // The result keeps 8 fraction bits, e.g. 4.0 as 1024 gives 512, which is 2.0. value << 8
      // overflows once value reaches 8388608. Zero converges to 0 after one step.
      estimate = previous + (value << 8) / previous >> 1;

      if ((previous - estimate < tolerance) && (estimate - previous < tolerance)) break;
    }
    return estimate;
  }

  public static byte[] buildSaveData()
  {
    byte[] data = null;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
      DataOutputStream out = new DataOutputStream(byteStream);

      // The field order must match loadSaveData exactly.
      out.writeByte(playerCount);
      out.writeByte(stageIndex);
      out.writeByte(currentPlayer);
      out.writeByte(attemptCount);

      for (int i = 0; i < playerCount; i++) {
        ScoreTracker slot = playerSlots[i];
        out.writeUTF(slot.label);
        out.writeInt(slot.total);
        out.writeInt(slot.best);
        out.writeInt(slot.bestId);
        out.writeUTF(slot.bestName);
      }

      data = byteStream.toByteArray();

      byteStream = null;
      out = null;
    }
    catch (Exception e) {}

    return data;
  }

  public static void loadSaveData()
  {
    saveBuffer2 = loadRecord("ppgcontinue");
    if (saveBuffer2 == null) {
      return;
    }

    // A saved game exists: enable the continue entry
    itemAttrs[1] = 0;

    ByteArrayInputStream byteStream = new ByteArrayInputStream(saveBuffer2);
    DataInputStream in = new DataInputStream(byteStream);
    try
    {
      // readByte is signed, so counts above 127 read back negative.
      playerCount = in.readByte();

      stageIndex = in.readByte();
      currentPlayer = in.readByte();

      attemptCount = in.readByte();

      playerSlots = new ScoreTracker[playerCount];
      for (int i = 0; i < playerCount; i++) {
        String label = in.readUTF();

        int total = in.readInt();
        int best = in.readInt();

        int bestId = in.readInt();

        String bestName = in.readUTF();

        playerSlots[i] = new ScoreTracker(label, total, best, bestId, bestName);
      }
    }
    catch (Exception e) {}
  }

  public static void clearSaveData()
  {
    if (saveBuffer2 != null) {
      // Hide the continue entry again
      itemAttrs[1] = 2;

      deleteRecordStore("ppgcontinue");

      saveBuffer2 = null;
      doubleBuffer = false;
    }
  }

  public static void fillFramedRect(int x, int y, int width, int height, int fillColor, int frameColor, int frameWidth)
  {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(frameColor);
    for (int i = 1; i <= frameWidth; i++) {
      // Each ring lies i pixels outside the fill. The -1 makes drawRect's extra pixel land on the
      // ring, e.g. frameWidth 2 grows the box by 2 on every side.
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
    for (int pass = 0; pass < playerCount; pass++)
      for (int j = 0; j < playerCount - 1; j++) {
        int first;
        int second;
        // Totals sort highest first. Modes 1 and 4 negate bestId, so those list the lowest bestId
        // first.
        if ((sortMode == 0) || (gameMode == 8) || (colorMode == 8))
        {
          first = sorted[j].total;
          second = sorted[(j + 1)].total;
        }
        else {
          first = sorted[j].bestId;
          second = sorted[(j + 1)].bestId;

          if ((sortMode == 1) || (sortMode == 4)) {
            first = -first;
            second = -second;
          }
        }
        // The strict comparison leaves equal keys in their original order.
        if (first < second) {
          ScoreTracker swap = sorted[j];
          sorted[j] = sorted[(j + 1)];
          sorted[(j + 1)] = swap;
        }
      }
    return sorted;
  }
}

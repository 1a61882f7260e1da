import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameScreen extends GameCanvas implements Runnable {
   public static byte[][] byteTable;
   public static short[][] keyBindings;
   public static int[][] intTable;
   public static DataInputStream resourceStream;
   public static byte[] glyphData;
   public static int entryCount;
   public static int fontHeight2;
   public static int[] glyphOffsets;
   public static Font smallFont;
   public static Font fontMedium;
   public static Font fontLarge;
   public static Font fontPlain;
   public static int currentFontId;
   public static int cachedFontState;
   public static Graphics currentGraphics;
   public static int[] crcTable;
   public static int animTick;
   public static int bonusTime;
   public static int outLength;
   public static final byte[] fixedTable;
   public static final byte[] bitmapData2;
   public static final byte[] fontData;
   public static final byte[] iendTag;
   public static final byte[] bitmapData;
   public static short[][] frameTable;
   public static boolean isPaused;
   public static byte[] saveBuffer;
   public static byte[] dataBuffer2;
   public static Image[] images;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public static boolean[] keyHeld;
   public static VolumeControl volumeControl;
   public static Player[] players;
   public static PlayerListener playerListener;
   public static int currentMusic;
   public static Sound[] sounds;
   public static int currentSound;
   public static boolean musicOn;
   public static String[] labels;
   public static int[] bestTimes2;
   public static boolean[] flags;
   public static boolean[] flags20;
   public static int keyQueueCount;
   public static boolean keyEventPending;
   public static boolean optionFlag;
   public static int fontStateKey;
   public static int counter;
   public static boolean alternateKeyMode;
   public static boolean activeFlag;
   public static byte[] soundSettings;
   public static int timer;
   public static int stateValue;
   public static String[] textLines;
   public static boolean visibleFlag;
   public static boolean readyFlag;
   public static boolean doneFlag;
   public static int selectedIndex;
   public static int[] intValues;
   public static int[] auxValues;
   public static final byte[] constantBytes;
   public static int totalCount;

   public static int charToGlyphIndex(char ch) {
      // 305, 287 and 351 are dotless i, g with breve and s with cedilla. They reuse the glyphs of
      // i (8), g (6) and s (18).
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
         // Other characters are looked up in the glyph's character codes in glyphData, where glyph
         // k's code is at 2 + k. An unmatched character falls back to glyph 0.
         for (int i = 38; i < glyphData.length - entryCount; ++i) {
            if ((byte) ch == glyphData[i]) {
               return i - 2;
            }
         }

         return 0;
      }
   }

   public static int measureTextWidth(int fontIndex, String text) {
      int width = 0;

      for (int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         // Codes below 16 add that many pixels of spacing, 16 to 31 are ignored, and a space adds
         // 3. Each glyph adds its width plus a 1-pixel gap.
         if (ch < 16) {
            width += ch;
         } else if (ch >= 32) {
            if (ch == 32) {
               width += 3;
            } else {
               char glyphIndex = (char) charToGlyphIndex(ch);
               int glyphWidth = glyphData[2 + entryCount + glyphIndex];
               width += glyphWidth + 1;
            }
         }
      }

      // Removes the gap after the last glyph. With widths 4 and 5, "ab" measures 4+1+5+1-1 = 10.
      // An empty string gives -1.
      width--;
      return width;
   }

   public static void drawAlignedText(Graphics g, int fontId, String text, int x, int y, int clip) {
      int rx;
      // The anchor bits follow Graphics: LEFT 4, RIGHT 8, HCENTER 1, TOP 16, BOTTOM 32, VCENTER 2.
      // Any other value, such as BASELINE, gets no shift.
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
         ry = -fontHeight2;
      } else if ((clip & 2) != 0) {
         ry = -(fontHeight2 >> 1);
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
               int glyphWidth = glyphData[2 + entryCount + glyphIndex];
               // Image 41 is the glyph strip. glyphOffsets gives each glyph's x inside it, and the
               // clip shows only that glyph's cell.
               drawSprite(g, 41, x, y, 20,
                  glyphData[2 + entryCount + glyphIndex],
                  fontHeight2,
                  glyphOffsets[glyphIndex], 0);
               x += glyphWidth + 1;
            }
         }
      }

   }

   public static void drawTextWithFont(Graphics g, int fontId, String text, int x, int y, int align) {
      // Font id 256 selects the bitmap font drawn by drawAlignedText. Other ids map to device
      // fonts through getFontById.
      if (fontId == 256) {
         drawAlignedText(g, fontId, text, x, y, align);
      } else {
         applyFont(g, fontId);
         g.drawString(text, x, y, align);
      }
   }

   public static int stringWidthForFont(int fontId, String text) {
      return fontId == 256 ? measureTextWidth(256, text) : getFontById(fontId).stringWidth(text);
   }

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

   public static void applyFont(Graphics g, int fontId) {
      // The font is set again only when the Graphics, the id or fontStateKey changes. Changing
      // fontStateKey forces the next call to reapply the font.
      if (currentGraphics != g || cachedFontState != fontStateKey || currentFontId != fontId) {
         currentGraphics = g;
         cachedFontState = fontStateKey;
         currentFontId = fontId;
         g.setFont(getFontById(fontId));
      }
   }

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
            return fontHeight2;
         default:
            // Unknown ids return -1 rather than throwing.
            return -1;
      }
   }

   public static void initCrcTable() {
      crcTable = new int[256];

      for (int i = 0; i < 256; ++i) {
         int c = i;

         for (int k = 0; k < 8; ++k) {
            if ((c & 1) != 0) {
               // -306674912 is 0xEDB88320, the reflected CRC-32 polynomial used by PNG.
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         crcTable[i] = c;
      }

   }

   public static void updateCrc(byte[] bytes, int length) {
      if (crcTable == null) {
         initCrcTable();
      }

      for (int i = 0; i < length; ++i) {
         // The & 255 after the xor keeps the table index in 0..255 even though the bytes are
         // signed.
         animTick = crcTable[(animTick ^ bytes[i]) & 255] ^ animTick >>> 8;
      }

   }

   public static void writeIntAt(int offset, int value) {
      saveBuffer[offset] = (byte) (value >>> 24);
      saveBuffer[offset + 1] = (byte) (value >>> 16 & 255);
      saveBuffer[offset + 2] = (byte) (value >>> 8 & 255);
      saveBuffer[offset + 3] = (byte) (value & 255);
   }

   public static void appendBytes(byte[] bytes, int length) {
      for (int i = 0; i < length; ++i) {
         dataBuffer2[bonusTime++] = bytes[i];
      }

   }

   public static void appendInt(int value) {
      dataBuffer2[bonusTime++] = (byte) (value >>> 24);
      dataBuffer2[bonusTime++] = (byte) (value >>> 16);
      dataBuffer2[bonusTime++] = (byte) (value >>> 8);
      dataBuffer2[bonusTime++] = (byte) value;
   }

   public static void writePngChunk(byte[] tag, int length) {
      // Each chunk is its length, a 4-byte tag, the data in saveBuffer and a CRC-32 over the tag
      // and data only. The CRC starts at all ones and is inverted at the end. animTick is the CRC
      // accumulator, so callers must fill saveBuffer before calling.
      animTick = -1;
      appendInt(length);
      appendBytes(tag, 4);
      appendBytes(saveBuffer, length);
      updateCrc(tag, 4);
      updateCrc(saveBuffer, length);
      appendInt(~animTick);
   }

   // Builds an indexed-colour PNG at the start of dataBuffer2 from the packed image read at offset
   public static int buildPngImage(int offset) throws Exception {
      // The PNG is written from index 0 of dataBuffer2 while the packed source is read from
      // further on in the same buffer; bonusTime is the write cursor and outLength records the
      // final size.
      bonusTime = 0;
      // The fixed 8-byte signature that opens every PNG file.
      appendBytes(new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10},
         8);
      int width = readUnsignedShort(offset);
      offset += 2;
      int height = readUnsignedShort(offset);
      offset += 2;
      // Header chunk fields: big-endian width and height, then bit depth 8, colour type 3 (indexed
      // palette) and zero compression, filter and interlace bytes, 13 bytes in all.
      writeIntAt(0, width);
      writeIntAt(4, height);
      saveBuffer[8] = 8;
      saveBuffer[9] = 3;
      saveBuffer[10] = 0;
      saveBuffer[11] = 0;
      saveBuffer[12] = 0;
      writePngChunk(fixedTable, 13);
      int paletteIndex = dataBuffer2[offset];
      ++offset;
      if (paletteIndex < 0) {
         paletteIndex += 256;
      }

      // Palette entry 0 is never read from the resource, so the loop starts at 1. Each RGB565
      // colour is widened to 8 bits per channel: red and blue are shifted left by 3 and green by
      // 2, so 0xFFFF gives 248, 252, 248.
      for (int i = 1; i < frameTable[paletteIndex].length; ++i) {
         short color = frameTable[paletteIndex][i];
         saveBuffer[i * 3] = (byte) ((color >> 11 & 31) << 3);
         saveBuffer[i * 3 + 1] = (byte) ((color >> 5 & 63) << 2);
         saveBuffer[i * 3 + 2] = (byte) ((color & 31) << 3);
      }

      writePngChunk(bitmapData2, frameTable[paletteIndex].length * 3 + 3);
      writePngChunk(fontData, 1);
      // Two-byte zlib stream header; the image data that follows is stored uncompressed in raw
      // blocks.
      saveBuffer[0] = 120;  // 0x78 (x)
      saveBuffer[1] = -38;  // 0xDA
      writePngChunk(bitmapData, 2);
      // Adler-32 runs over the uncompressed bytes modulo 65521 and is appended big-endian after
      // the last block.
      int sumA = 1;  // Adler A initial value
      int sumB = 0;  // Adler B initial value
      // Each row carries one extra leading byte, the PNG filter type, written as 0 (none). For
      // example, width 10 and height 4 gives 44 bytes.
      int totalPixels = (width + 1) * height;
      int rowCounter = 0;

      do {
         int chunkSize = totalPixels;
         // One stored block holds at most 4087 bytes, so with its 5-byte header it needs 4092
         // bytes of saveBuffer.
         if (chunkSize > 4087) {
            chunkSize = 4087;
         }

         totalPixels -= chunkSize;

         for (int i = 0; i < chunkSize; ++i) {
            int pixelValue = 0;
            // Every (width + 1)th byte, counted from the first, is the row's filter byte, so it
            // consumes no source byte.
            if (rowCounter % (width + 1) != 0) {
               pixelValue = dataBuffer2[offset];
               ++offset;
            }
            ++rowCounter;
            saveBuffer[i + 5] = (byte) pixelValue;

            int unsignedPixel = pixelValue;
            if (unsignedPixel < 0) {
               unsignedPixel += 256;
            }

            sumA = (sumA + unsignedPixel) % 65521;
            sumB = (sumB + sumA) % 65521;
         }

         // Write block header
         if (totalPixels == 0) {
            saveBuffer[0] = 1;
         } else {
            saveBuffer[0] = 0;
         }
         // LEN is little-endian, followed by NLEN, its one's complement (65535 - LEN). For
         // example, 4087 gives F7 0F and then 08 F0.
         saveBuffer[1] = (byte) (chunkSize & 255);
         saveBuffer[2] = (byte) (chunkSize >>> 8 & 255);
         saveBuffer[3] = (byte) ((char) -1 - chunkSize & 255);
         saveBuffer[4] = (byte) ((char) -1 - chunkSize >>> 8 & 255);
         writePngChunk(bitmapData, chunkSize + 5);

      } while (totalPixels > 0);

      writeIntAt(0, (sumB << 16) + sumA);
      writePngChunk(bitmapData, 4);
      writePngChunk(iendTag, 0);
      outLength = bonusTime;
      return offset;
   }

   public static int readUnsignedShort(int index) {
      // Big-endian unsigned 16-bit read, giving a value from 0 to 65535.
      int high = dataBuffer2[index];
      int low = dataBuffer2[index + 1];
      if (high < 0) {
         high += 256;
      }

      if (low < 0) {
         low += 256;
      }

      return (high << 8) + low;
   }

   public static void loadPaletteTable() {
      // isPaused is set once the palette table has loaded, so later calls do nothing. If the load
      // fails it stays false, and the next call retries.
      if (!isPaused) {
         try {
            openResource("p", 0L);
            int paletteCount = resourceStream.readByte();
            if (paletteCount < 0) {
               paletteCount += 256;
            }

            frameTable = new short[paletteCount][];

            for (int i = 0; i < paletteCount; ++i) {
               int colorCount = resourceStream.readByte();
               if (colorCount < 0) {
                  colorCount += 256;
               }

               frameTable[i] = new short[colorCount];

               // Entry 0 of each palette is never read and stays 0.
               for (int j = 1; j < colorCount; ++j) {
                  frameTable[i][j] = resourceStream.readShort();
               }
            }

            isPaused = true;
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

   public static void loadImageGroup(int groupIndex) {
      short imageCount = keyBindings[17][groupIndex];
      int imageIndex = keyBindings[18][groupIndex];
      loadPaletteTable();
      // Only the group's first image slot is checked. Images fill consecutive slots starting at
      // keyBindings[18][g], with the count taken from keyBindings[17][g].
      if (images[imageIndex] == null) {
         try {
            openResource("g" + groupIndex, 0L);

            for (int i = 0; i < imageCount; ++i) {
               handleKeyInput(2, imageIndex);
               loadImage(imageIndex);
               ++imageIndex;
            }

            closeInputStream();
         } catch (Exception e) {
         }
      }

   }

   public static void onLoadStart(int idx) {
   }

   public static void loadImage(int imageIndex) {
      try {
         int size = intTable[1][imageIndex];

         // The packed data is read so that it ends at index 9077 of dataBuffer2, behind the area
         // where buildPngImage writes the PNG from index 0.
         int loadOffset = 9078 - size - 1;

         int readLen = size;

         readFully(loadOffset, size, dataBuffer2);
         int dataOffset = buildPngImage(loadOffset);

         images[imageIndex] = createImageFromBytes(dataBuffer2, 0, outLength);

         int trailingBits = dataBuffer2[dataOffset++] & 15;
      } catch (Exception e) {
      }
   }

   public static void drawSprite(Graphics g, int imageIndex, int x, int y, int clip, int width, int height, int dx, int dy) {
      x -= getHorizontalOffset(clip, width);
      y -= getVerticalOffset(clip, height);
      // Sprites lying wholly outside the 176x208 screen are skipped. Otherwise the clip is
      // narrowed to the sprite's cell and then restored to the saved rectangle.
      if (x < 176 && y < 208 && x + width >= 0 && y + height >= 0) {
         intersectClipRect(g, x, y, width, height);
         // Shifting by dx, dy makes the window at that offset in the image appear at x, y.
         drawImageAt(g, imageIndex, x - dx, y - dy, 0, 0);
         applyClip(g);
      }

   }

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

   public static void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
      if (x2 < x1) {
         int temp = x1;
         x1 = x2;
         x2 = temp;
      }

      g.fillRect(x1, y, x2 - x1, 1);
   }

   public static void fillTriangle(Graphics g, int v1x, int v1y, int v2x, int v2y, int v3x, int v3y) {
      // Three swaps sort the vertices by y so that v1 is the top vertex and v3 the bottom one.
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

      if (v3y >= 0 && v1y <= '\u00d0') {
         int dy21 = v2y - v1y;
         int dy31 = v3y - v1y;
         int dy32 = v3y - v2y;
         int invSlopeLeft = 0;
         int invSlopeRight1 = 0;
         int invSlopeRight2 = 0;
         if (dy21 != 0) {
            // Slopes are 8.8 fixed point. For example, dx 10 over dy 10 is 2560 / 10 = 256, one
            // pixel per row. A zero-height edge keeps slope 0.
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

         xLeft = 0;

         for (y = v2y; y < v3y; ++y) {
            // The right end keeps following the long v1 to v3 edge, while the left end switches to
            // the v2 to v3 edge.
            drawHorizontalLine(g, v2x + (xLeft >> 8), y, v1x + (xRight >> 8));
            xLeft += invSlopeRight2;
            xRight += invSlopeRight1;
         }

      }
   }

   public static void updateMusicVolume(int volume) {
      if (currentMusic != -1) {
         setPlayerVolume(volume, keyBindings[21][currentMusic]);
      }

   }

   public static void setPlayerVolume(int volume, int playerIndex) {
      if (players != null) {
         if (players[playerIndex] != null) {
            // Input 0..64 maps to 0..100, for example 32 becomes 50 and 64 becomes 100. The * 256
            // >> 8 leaves the value unchanged, and the result is clamped to 0..100.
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

   public static void initSoundSystem() {
      keyHeld = new boolean[7];
      players = new Player[18];
      currentMusic = -1;
      sounds = new Sound[15];
      currentSound = -1;

      for (int i = 0; i < 7; ++i) {
         keyHeld[i] = false;
      }

      musicOn = true;
   }

   public static void loadSoundGroup(int groupIndex) {
      // musicOn serves as the "initialised" flag. keyHeld marks which of the 7 sound groups are
      // loaded.
      if (!musicOn) {
         initSoundSystem();
      }

      if (!keyHeld[groupIndex]) {
         keyHeld[groupIndex] = true;
         short idx = keyBindings[20][groupIndex];
         short cnt = keyBindings[19][groupIndex];
         // keyBindings[20] is the group's first sound index and keyBindings[19] its count.
         // keyBindings[21] maps a sound index to its slot in players or sounds.
         openResource('s'+"", intTable[2][idx]);

         for (int i = idx; i < idx + cnt; ++i) {
            handleKeyInput(3, i);
            byte type = byteTable[0][i];
            int len = intTable[3][i];
            short idxx = keyBindings[21][i];
            byte[] buf = new byte[len];

            try {
               readFully(0, len, buf);
               boolean isMidi = false;
               String mime = null;
               // Types 1, 3 and 4 (MIDI, WAV, AMR) become prefetched MMAPI players, and type 2
               // becomes a Nokia Sound. A sound that fails to load is skipped, but the group stays
               // marked as loaded.
               switch (type) {
                  case 1:
                     mime = "audio/midi";
                     isMidi = true;
                     break;
                  case 2:
                     sounds[idxx] = new Sound(buf, 1);
                     break;
                  case 3:
                     mime = "audio/x-wav";
                     isMidi = true;
                     break;
                  case 4:
                     mime = "audio/amr";
                     isMidi = true;
                     break;
               }

               if (isMidi) {
                  players[idxx] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, len), mime);
                  players[idxx].prefetch();
                  players[idxx].addPlayerListener(playerListener);
               }
            } catch (Exception e) {
            }

            buf = null;
         }

      }
   }

   public static void releaseSoundGroup(int groupIndex) {
      if (musicOn) {
         stopSoundGroup(groupIndex);
      }

   }

   public static void playSound(int soundIndex, int unused, int loopCount) {
      // soundSettings[0] == 0 silences all playback, and soundSettings[1] is the volume passed to
      // setPlayerVolume.
      if (soundSettings[0] != 0) {
         // Every loaded group is stopped first, so at most one music track and one Sound play at a
         // time.
         stopAllSounds();
         byte type = byteTable[0][soundIndex];
         int playerIndex = keyBindings[21][soundIndex];
         if (type == 1 || type == 4 || type == 3) {
            if (currentMusic != -1) {
               stopSound(currentMusic);
            }

            try {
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

   public static void stopSound(int soundIndex) {
      int playerIndex = keyBindings[21][soundIndex];
      byte type = byteTable[0][soundIndex];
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

   public static void stopSoundGroup(int groupIndex) {
      if (keyHeld[groupIndex]) {
         int first = keyBindings[20][groupIndex];
         int count = keyBindings[19][groupIndex];

         for (int i = first; i < first + count; ++i) {
            stopSound(i);
         }

      }
   }

   public static void stopAllSounds() {
      for (int i = 0; i < 7; ++i) {
         stopSoundGroup(i);
      }

   }

   public static void onSoundGroupEnd(int groupIndex) {
   }

   public static void loadTextGroup(int groupIdx) {
      // Whether a group is loaded is judged by its first label only. Labels of group g run from
      // keyBindings[16][g] up to keyBindings[16][g + 1], so index g + 1 must exist.
      if (labels[keyBindings[16][groupIdx]] == null) {
         try {
            openResource('l' + "", intTable[0][groupIdx]);

            for (int i = keyBindings[16][groupIdx]; i < keyBindings[16][groupIdx + 1]; ++i) {
               labels[i] = resourceStream.readUTF();
            }

            closeInputStream();
         } catch (Exception e) {
         }

      }
   }

   public static String replacePlaceholder(String text, String value, int placeholderIndex) {
      // Only the first "%n" is replaced, and exactly two characters are removed, so placeholder
      // indices are limited to 0..9.
      int index = text.indexOf("%" + placeholderIndex);
      if (index == -1) {
         return text;
      } else {
         String left = text.substring(0, index);
         String right = text.substring(index + 2, text.length());
         return (new StringBuffer()).append(left).append(value).append(right).toString();
      }
   }

   public static void playSound() {
      keyQueueCount = 0;

      for (int i = 0; i < 110; ++i) {
         flags[i] = false;
      }

   }

   public void keyPressed(int keyCode) {
      boolean flag1 = false;
      boolean flag2 = false;
      // Only key codes -50..59 are queued. Each is stored shifted by +50 as 0..109, the size of
      // flags.
      if (keyCode + 50 >= 110) {
         flag1 = true;
      }
      if (keyCode < -50) {
         flag2 = true;
      }

      if (flag1 | flag2) {
         return;
      }

      keyEventPending = true;
      // When 19 events are already queued, the queue and all held flags are cleared before this
      // event is added.
      if (keyQueueCount >= 19) {

         playSound();
      }

      keyCode += 50;
      bestTimes2[keyQueueCount] = keyCode;
      flags20[keyQueueCount] = true;
      ++keyQueueCount;
   }

   public void keyReleased(int keyCode) {
      boolean flag1 = false;
      boolean flag2 = false;
      if (keyCode + 50 >= 110) {
         flag1 = true;
      }
      if (keyCode < -50) {
         flag2 = true;
      }

      if (flag1 | flag2) {
         return;
      }

      keyEventPending = true;
      if (keyQueueCount >= 19) {

         playSound();
      }

      keyCode += 50;
      bestTimes2[keyQueueCount] = keyCode;
      flags20[keyQueueCount] = false;
      ++keyQueueCount;
   }

   public void processKeyQueue() {
      for (int i = 0; i < keyQueueCount; ++i) {
         int keyCode = bestTimes2[i];

         boolean isDown = flags20[i];
         if (isDown) {
            flags[keyCode] = true;
            if (!alternateKeyMode) {
                handleInput(keyCode);
            } else {
                handleGameKey(keyCode);
            }
         } else if (flags[keyCode]) {
            flags[keyCode] = false;
            if (!alternateKeyMode) {
                handleSecondaryInput(keyCode);
            } else {
                onPointerDrag(keyCode);
            }
         }
      }

      keyQueueCount = 0;
   }

   public static boolean isEqual(int first, int second) {
      boolean equal = false;
      if (first == second) {
         equal = true;
      }

      return equal;
   }

   public static boolean anyKeyPressed(short[] keys) {
      for (int i = 0; i < keys.length; ++i) {
         if (flags[keys[i]]) {
            return true;
         }
      }

      return false;
   }

   public static boolean containsKey(int key, short[] keys) {
      for (int i = 0; i < keys.length; ++i) {
         if (key == keys[i]) {
            return true;
         }
      }

      return false;
   }

}

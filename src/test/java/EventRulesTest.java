/*
 * Starts the MIDlet once for the class and calls GameScreen's rule methods directly, without
 * playing. It checks the 16.16 sine and cosine tables by whole degree, the 8.8 integer square
 * root, the race clock, and the value text for each of the five table kinds. It also checks two
 * shot put rules on hand-set fields and the packing of stored palette image data into PNG bytes
 * that the platform decodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under jobs 11 to 14: trigonometry, square roots, the time and value texts, images. */
public class EventRulesTest {

    @BeforeClass
    public static void startGame() {
        // Only start is used, not startToMenu, since these rules need a running GameScreen but no
        // menu.
        GameDriver.start();
    }

    @Test
    public void trigTablesAndIntegerSqrt() {
        GameScreen.initTrigTables();
        // Indexes are whole degrees from 0 to 359, and 65536 stands for 1.0.
        assertEquals(65536, GameScreen.cosTable[0]);
        assertEquals(65536, GameScreen.sinTable[90]);
        assertEquals(-65536, GameScreen.cosTable[180]);
        assertEquals(-65536, GameScreen.sinTable[270]);
        for (int degrees = 0; degrees < 360; degrees += 15) {
            // Each entry may differ from the exact value by up to 40 of 65536.
            assertEquals(Math.sin(Math.toRadians(degrees)) * 65536, GameScreen.sinTable[degrees], 40);
            assertEquals(Math.cos(Math.toRadians(degrees)) * 65536, GameScreen.cosTable[degrees], 40);
        }
        // The root of value << 8 (8.8 fixed point in, 8.8 out); Newton's steps stop once one
        // moves less than 1.0, which leaves the root a few hundredths high.
        assertEquals(512, GameScreen.integerSqrt(1024), 16);
        // 10000 << 8 is 2,560,000, whose root is exactly 1600; the early stop lets the result run
        // up to 20 above that.
        assertEquals(1600, GameScreen.integerSqrt(10000), 20);
        assertEquals(3200, GameScreen.integerSqrt(40000), 1);
        // A zero input must give zero.
        assertEquals(0, GameScreen.integerSqrt(0));
    }

    @Test
    public void timeAndValueTexts() {
        GameScreen.raceStartTime = 1000;
        GameScreen.currentTime = 1000 + 75230;
        // elapsedMillis is currentTime minus raceStartTime; 75230 ms is 1 minute, 15 seconds and
        // 230 ms, shown truncated to 23 hundredths.
        GameScreen.updateTimeText();
        assertEquals("1:15.23", GameScreen.timeText);
        assertEquals(75230, GameScreen.elapsedMillis);
        GameScreen.currentTime = 1000 + 5239;
        GameScreen.updateTimeText();
        // Under a minute the clock keeps a "00:" minutes field, while formatTime below leaves the
        // minutes out.
        assertEquals("00:05.23", GameScreen.timeText);

        assertEquals("05.23", GameScreen.formatTime(5239));
        assertEquals("1:15.23", GameScreen.formatTime(75230));
        // Kind 0 is a plain integer; kinds 1 and 4 take a negated time, so a shorter time is the
        // larger value, and -33000 shows as "33.00".
        assertEquals("940", GameScreen.formatValue(0, 940));
        assertEquals("33.00", GameScreen.formatValue(1, -33000));
        // Kind 2 is hundredths with " m": 2267 gives 22.67 m.
        assertEquals("22.67 m", GameScreen.formatValue(2, 2267));
        assertEquals("13.05 m", GameScreen.formatValue(2, 1305));
        // Kind 3 shows 26000 as "26.00", two decimals of thousandths.
        assertEquals("26.00", GameScreen.formatValue(3, 26000));
        assertEquals("1:02.59", GameScreen.formatValue(4, -62590));
    }

    @Test
    public void shotPutSpinMissAndSteepRelease() {
        // Saves subState so it can be put back after the fields are set by hand, leaving the
        // game's state for later tests.
        byte subState = GameScreen.subState;
        GameScreen.subState = 4;
        GameScreen.throwPhase = 3;
        GameScreen.markKey = 0;
        GameScreen.runStartTime = GameScreen.currentTime;
        GameScreen.throwSpeed = 40;
        GameScreen.power = 200;
        GameScreen.missed = false;
        // The needle stands on 180 degrees after one tick; the next carries it past, unpressed.
        GameScreen.dialAngle = 180 << 8;
        // Ticks until the needle leaves 180 degrees, at most 1000 times, without pressing 4.
        for (int i = 0; i < 1000 && GameScreen.dialAngle >> 8 == 180; i++) {
            GameScreen.updateShotPut();
            GameDriver.sleep(1);
        }
        assertTrue("passing 180 degrees without 4 is a miss", GameScreen.missed);
        // The miss lowers the spin speed from 40 to 20.
        assertEquals(20, GameScreen.throwSpeed);

        // A release past 88 degrees throws at 88 degrees: steep, not flat.
        GameScreen.dialAngle = 120 << 8;
        GameScreen.runProgress = 30;
        GameScreen.shotPutKey(GameDriver.KEY_6 + 50);
        // A release at 120 degrees is clamped to 88.
        assertEquals(88 << 8, GameScreen.dialAngle);
        // At 88 degrees the vertical speed is more than twenty times the horizontal speed.
        assertTrue(GameScreen.verticalSpeed > GameScreen.horizontalSpeed * 20);
        GameScreen.subState = subState;
    }

    @Test
    public void buildPngImageGivesAnImageOfTheStoredSize() {
        // A small image whose data fits in one block.
        assertImage(3, 2);
        // More than one stored block of image data.
        assertImage(100, 50);
    }

    private static void assertImage(int width, int height) {
        int offset = 4000;
        byte[] packed = GameScreen.imageBuffer;
        // The stored layout is width and height as big-endian 16-bit values, a zero byte, then one
        // palette index byte per pixel, all set to 1 here.
        packed[offset] = (byte) (width >> 8);
        packed[offset + 1] = (byte) width;
        packed[offset + 2] = (byte) (height >> 8);
        packed[offset + 3] = (byte) height;
        packed[offset + 4] = 0;
        for (int i = 0; i < width * height; i++) {
            packed[offset + 5 + i] = 1;
        }
        int end = 0;
        try {
            // Returns the offset just past the stored data, and leaves pngLength PNG bytes at the
            // start of imageBuffer.
            end = GameScreen.buildPngImage(offset);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(offset + 5 + width * height, end);
        Image image = GameScreen.createImageFromBytes(GameScreen.imageBuffer, 0, GameScreen.pngLength);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] pixel = new int[1];
        // Reads the bottom-right pixel, the last one written.
        image.getRGB(pixel, 0, 1, width - 1, height - 1, 1, 1);
        assertTrue("palette entry 1 is mid grey", (pixel[0] & 0xffffff) == 0x808080);
    }
}

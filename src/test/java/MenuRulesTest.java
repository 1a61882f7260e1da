/*
 * Calls GameScreen's helpers directly after one MIDlet start. It checks addScore's insertion and
 * shared ranks in a ten-row table, layoutText's line breaks, alignment and two-column rows, and
 * the parse, insert, remove and replace operations on menu tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under jobs 2 to 5: score tables, text layout and the menu tables. */
public class MenuRulesTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void addScoreInsertsShiftsAndSharesTiedRanks() {
        GameScreen.createDefaultScores(0);
        // 900 ties the row at index 2 and goes below it, at index 3; the ranks at offsets 10 to 19
        // then read 3, 3 and skip to 5.
        assertEquals(3, GameScreen.addScore(0, "1/1/26", 900, 7, 0, null));
        assertArrayEquals(new int[] { 940, 920, 900, 900, 880, 860, 840, 820, 800, 780 }, row(0));
        assertArrayEquals(new int[] { 1, 2, 3, 3, 5, 6, 7, 8, 9, 10 }, row(10));
        assertEquals("1/1/26", GameScreen.scoreTexts[3]);
        // Each row's second text sits ten entries later, and a null one is stored as "".
        assertEquals("", GameScreen.scoreTexts[13]);
        // A score below the last row, 780, returns -1 and changes nothing.
        assertEquals("a score below the table does not place", -1, GameScreen.addScore(0, "x", 10, 1, 0, "t"));

        // A nonzero id keeps one row: a better score moves it up, a worse one changes nothing.
        assertEquals(9, GameScreen.addScore(0, "p", 785, 1, 5, "t"));
        assertEquals(1, GameScreen.addScore(0, "p", 930, 1, 5, "t"));
        assertArrayEquals(new int[] { 940, 930, 920, 900, 900, 880, 860, 840, 820, 800 }, row(0));
        assertEquals(-1, GameScreen.addScore(0, "p", 925, 1, 5, "t"));
        // Reloading from the record shows that addScore saved the table.
        GameScreen.loadScores(0);
        assertEquals("saved in its record", 930, GameScreen.scoreValues[1]);
    }

    private static int[] row(int from) {
        int[] values = new int[10];
        System.arraycopy(GameScreen.scoreValues, from, values, 0, 10);
        return values;
    }

    @Test
    public void layoutTextBreaksAlignsAndSplitsColumns() {
        // Every glyph of the bitmap font is 4 pixels wide plus a 1 pixel gap; a space is 3.
        GameScreen.layoutText(256, "aaa bbb ccc", 20, 18);
        assertEquals(3, GameScreen.lineCount);
        assertEquals("aaa", GameScreen.lineTexts[0]);
        assertEquals("ccc", GameScreen.lineTexts[2]);
        assertEquals(17, GameScreen.lineAnchors[0]);
        assertEquals("two lines a page", 2, GameScreen.linesPerPage);
        assertEquals(1, GameScreen.lastTopLine);

        // A word wider than the box is split after 4 glyphs, 4 × 5 = 20 pixels.
        GameScreen.layoutText(256, "abcdefgh", 20, 100);
        assertEquals(2, GameScreen.lineCount);
        assertEquals("abcd", GameScreen.lineTexts[0]);
        assertEquals("efgh", GameScreen.lineTexts[1]);

        // The control characters set the alignment each line's text names and end the line, giving
        // three lines with different anchors.
        GameScreen.layoutText(256, "\024left\n\026mid\025right", 100, 100);
        assertEquals("left", GameScreen.lineTexts[0]);
        assertEquals(20, GameScreen.lineAnchors[0]);
        assertEquals("mid", GameScreen.lineTexts[1]);
        assertEquals(17, GameScreen.lineAnchors[1]);
        assertEquals("right", GameScreen.lineTexts[2]);
        assertEquals(24, GameScreen.lineAnchors[2]);

        // A \025 inside a \024 line puts the text after it in lineRightTexts on the same line, and
        // the anchor becomes -65535.
        GameScreen.layoutText(256, "\0241. ab\025940\0242. cd\025920", 100, 100);
        assertEquals(2, GameScreen.lineCount);
        assertEquals(-65535, GameScreen.lineAnchors[1]);
        assertEquals("2. cd", GameScreen.lineTexts[1]);
        assertEquals("920", GameScreen.lineRightTexts[1]);
    }

    @Test
    public void menuTablesParseInsertRemoveAndReplace() {
        // parseMenuEntry returns the index just past the entry it read: 7 for the entry at 0, and
        // 4 for the entry at 2.
        assertEquals(7, GameScreen.parseMenuEntry(new int[] { 20, 0, 7, 2, 1, 5, 6 }, 0));
        assertArrayEquals(new int[] { 0, 7, 5, 6, -1 }, GameScreen.menus[20]);
        assertEquals(4, GameScreen.parseMenuEntry(new int[] { 9, 9, 21, 1, 5, 65537 }, 2));
        assertArrayEquals(new int[] { 1, 5, 65537 }, GameScreen.menus[21]);

        // 9 is inserted before 6 and takes up the spare -1 slot.
        GameScreen.insertItem(20, 9, 6);
        assertArrayEquals(new int[] { 0, 7, 5, 9, 6 }, GameScreen.menus[20]);
        // Removing 5 shifts the later items left and refills the last slot with -1.
        GameScreen.removeItem(20, 5);
        assertArrayEquals(new int[] { 0, 7, 9, 6, -1 }, GameScreen.menus[20]);
        // replaceItem puts 8 where 9 was.
        GameScreen.replaceItem(20, 8, 9);
        assertArrayEquals(new int[] { 0, 7, 8, 6, -1 }, GameScreen.menus[20]);
    }
}

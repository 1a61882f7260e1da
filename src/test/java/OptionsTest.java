/*
 * Steps the sound bar in Options with right, left and 5, checking the step of 8, the wrap between
 * 0 and 64, the on flag following the volume, and the value kept in ropt. It then puts a high
 * score in a table and confirms that Reset scores asks first and restores the defaults of all five
 * tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the sound bar steps, wraps and toggles and is kept in ropt; Reset scores asks first. */
public class OptionsTest {

    @Test
    public void soundBarAndResetScores() {
        GameDriver.startToMenu();
        GameDriver.choose("Options");
        assertEquals("Sound", GameDriver.currentLabel());
        assertEquals(64, GameScreen.soundSettings[1]);
        GameDriver.press(GameDriver.RIGHT);
        // Right from 64 wraps to 0, and a volume of 0 turns the sound flag off.
        assertEquals("wraps past 64", 0, GameScreen.soundSettings[1]);
        assertEquals("off at 0", 0, GameScreen.soundSettings[0]);
        GameDriver.press(GameDriver.RIGHT);
        // One step is 8, and any nonzero volume turns the flag on.
        assertEquals(8, GameScreen.soundSettings[1]);
        assertEquals(1, GameScreen.soundSettings[0]);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        // Left from 8 reaches 0, and the next left wraps to 64.
        assertEquals("wraps below 0", 64, GameScreen.soundSettings[1]);
        // 5 toggles between 0 and the earlier volume of 64, saving ropt each time.
        GameDriver.press(GameDriver.KEY_5);
        assertEquals(0, GameScreen.soundSettings[1]);
        assertEquals(0, GameScreen.loadRecord("ropt")[1]);
        GameDriver.press(GameDriver.KEY_5);
        assertEquals(64, GameScreen.soundSettings[1]);
        assertEquals(1, GameScreen.soundSettings[0]);
        assertEquals(64, GameScreen.loadRecord("ropt")[1]);

        // A score of 9999 tops table 2, so the reset has a row to clear.
        GameScreen.addScore(2, "1/1/26", 9999, 1, 0, "me");
        GameDriver.choose("Reset scores");
        assertEquals("Reset scores?", GameScreen.messageText);
        assertTrue(GameScreen.inMessage);
        GameDriver.press(GameDriver.KEY_5);
        // The reset reloads table 2, the last table given a score.
        assertEquals("the table entered last is loaded again", 2, GameScreen.loadedTable);
        assertEquals(GameScreen.defaultScore(2, 0), GameScreen.scoreValues[0]);
        for (int table = 0; table < 5; table++) {
            GameScreen.loadScores(table);
            assertEquals(GameScreen.defaultScore(table, 0), GameScreen.scoreValues[0]);
            assertEquals("Ace", GameScreen.scoreTexts[0]);
        }
    }
}

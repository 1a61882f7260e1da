/*
 * Opens the high score screen from the main menu and steps right through all five tables, checking
 * the default rows, the titles, the first row of each table and that each table has its own
 * record, and then goes back to the top menu. The loaded helper waits until both shownTable and
 * loadedTable match, so the rows read are those of the table on show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 4: five tables with default rows, switched with left and right, each in its record. */
public class HighScoresTest {

    @Test
    public void showsAndSwitchesTheFiveTables() {
        GameDriver.startToMenu();
        GameDriver.choose("High scores");
        assertEquals(2, GameScreen.menuType);
        GameDriver.waitFor("table 0", loaded(0));
        for (int row = 0; row < 10; row++) {
            // Table 0's default rows fall from 940 in steps of 20, all under "Ace".
            assertEquals(940 - 20 * row, GameScreen.scoreValues[row]);
            assertEquals("Ace", GameScreen.scoreTexts[row]);
        }
        // Table titles are labels 48 onward, indexed by table number.
        assertEquals("Championship", GameScreen.labels[48 + GameScreen.shownTable]);

        String[] titles = { "Cycling", "Shot put", "Weightlifting", "Slalom", "Championship" };
        int[] firstRows = { -33000, 2267, 26000, -32000, 940 };
        // Five RIGHT presses go through tables 1 to 4 and wrap back to 0.
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.RIGHT);
            GameDriver.waitFor("table " + (i + 1) % 5, loaded((i + 1) % 5));
            assertEquals(titles[i], GameScreen.labels[48 + GameScreen.shownTable]);
            assertEquals(firstRows[i], GameScreen.scoreValues[0]);
            // Each table's record name is "420" followed by the table number.
            assertNotNull("kept in its record", GameScreen.loadRecord("420" + (i + 1) % 5));
        }
        // LEFT from table 0 wraps to table 4.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("table 4 from table 0", loaded(4));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.menuDepth);
    }

    private static GameDriver.Condition loaded(final int table) {
        return new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.shownTable == table && GameScreen.loadedTable == table;
            }
        };
    }
}

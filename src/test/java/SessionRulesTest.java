/*
 * Checks the scoring rules directly on ScoreTracker and GameScreen's static fields rather than
 * through key presses: which result a player keeps as best, how sortRecords orders players, and
 * how the continue record survives saving and loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under jobs 6 to 10: a player's best, the standings' order and the continue record. */
public class SessionRulesTest {

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void recordIfBestKeepsTheBestAndLetsAnEqualScoreReplaceIt() {
        ScoreTracker tracker = new ScoreTracker("a");
        tracker.recordIfBest(31000, 200, "31.00");
        // The second argument is what is compared: 150 is below 200, so 35.00 is not kept although
        // its result is higher.
        tracker.recordIfBest(35000, 150, "35.00");
        assertEquals(200, tracker.best);
        assertEquals("31.00", tracker.bestText);
        // An equal second argument of 200 replaces the best, so the later 32000 and 32.00 are
        // kept.
        tracker.recordIfBest(32000, 200, "32.00");
        assertEquals(32000, tracker.bestResult);
        assertEquals("32.00", tracker.bestText);
        tracker.addBest();
        tracker.addBest();
        assertEquals(400, tracker.total);
    }

    @Test
    public void sortRecordsByTotalOrByBestNegatedForTimes() {
        // Players a, b and c have totals 10, 20, 30 and best results 300, 100, 200; the sub-state
        // is set because the order depends on it.
        GameScreen.playerCount = 3;
        GameScreen.playerSlots = new ScoreTracker[] { new ScoreTracker("a", 10, 0, 300, ""),
                new ScoreTracker("b", 20, 0, 100, ""), new ScoreTracker("c", 30, 0, 200, "") };
        GameScreen.subState = 6;
        GameScreen.screenMode = 6;
        // Key 0 orders by total, highest first (cba); key 2 by best result, highest first (acb);
        // keys 1 and 4 are times, so the lowest result leads (bca).
        assertEquals("cba", labels(GameScreen.sortRecords(0)));
        assertEquals("acb", labels(GameScreen.sortRecords(2)));
        assertEquals("times: shortest first", "bca", labels(GameScreen.sortRecords(1)));
        assertEquals("bca", labels(GameScreen.sortRecords(4)));
        // In sub-state 8 the same key 2 orders by total instead, giving cba.
        GameScreen.subState = 8;
        assertEquals("the standings go by total", "cba", labels(GameScreen.sortRecords(2)));
        assertEquals("a", GameScreen.playerSlots[0].label);
    }

    private static String labels(ScoreTracker[] records) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < records.length; i++) {
            text.append(records[i].label);
        }
        return text.toString();
    }

    @Test
    public void theContinueRecordGivesBackPlayersStageAndTurn() {
        GameScreen.playerCount = 2;
        GameScreen.stageIndex = 2;
        GameScreen.currentPlayer = 1;
        GameScreen.attemptCount = 2;
        GameScreen.playerSlots = new ScoreTracker[] { new ScoreTracker("ct", 400, 120, 13500, "13,50 m"),
                new ScoreTracker("playman2", 380, 90, 31000, "31.00") };
        GameScreen.saveRecord("ppgcontinue", GameScreen.buildSaveData());
        // Resetting every saved field first means the checks below pass only if loadSaveData
        // restored them.
        GameScreen.playerCount = 1;
        GameScreen.stageIndex = 0;
        GameScreen.currentPlayer = 0;
        GameScreen.attemptCount = 0;
        GameScreen.playerSlots = null;

        GameScreen.loadSaveData();
        assertEquals(2, GameScreen.playerCount);
        assertEquals(2, GameScreen.stageIndex);
        assertEquals(1, GameScreen.currentPlayer);
        assertEquals(2, GameScreen.attemptCount);
        assertEquals("playman2", GameScreen.playerSlots[1].label);
        assertEquals(400, GameScreen.playerSlots[0].total);
        assertEquals(120, GameScreen.playerSlots[0].best);
        assertEquals(13500, GameScreen.playerSlots[0].bestResult);
        assertEquals("13,50 m", GameScreen.playerSlots[0].bestText);
        // After loading, itemAttrs[1] is 0, read here as Continue being offered; clearing sets it
        // to 2 and removes the record.
        assertEquals("Continue is offered", 0, GameScreen.itemAttrs[1]);

        GameScreen.clearSaveData();
        assertEquals(2, GameScreen.itemAttrs[1]);
        assertNull(GameScreen.loadRecord("ppgcontinue"));
    }
}

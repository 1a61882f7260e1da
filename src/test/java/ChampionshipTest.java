/*
 * Plays a full three-player championship with GameDriver key presses and checks GameScreen's
 * static fields at each step. It covers the player count and typed name, the event order, the
 * progress record saved after each attempt, and the table and standings screens between events. It
 * ends with the podium, the final list and whether each total entered championship table 0.
 * GameScreen's fields are read while its game thread runs, so each check follows a GameDriver
 * press or wait.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: three players, one name typed, the four events in turn, the totals, podium and list. */
public class ChampionshipTest {

    @Test
    public void threePlayersPlayTheFourEvents() {
        GameDriver.startToMenu();
        GameDriver.choose("Play");
        GameDriver.choose("Championship");
        assertEquals(2, GameScreen.menuType);
        // DOWN reaches the player count row, and each RIGHT raises the count by one from its
        // starting value of one.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, GameScreen.playerCount);
        GameDriver.press(GameDriver.DOWN);
        // The keys type the first player's name and FIRE confirms it; the assertion fixes the
        // result as "ct" in slot 0.
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_2);
        GameDriver.press(GameDriver.KEY_2);
        GameDriver.press(GameDriver.KEY_2);
        GameDriver.press(GameDriver.KEY_8);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("ct", GameScreen.playerNames[0]);
        // Two UPs return to the top entry, where 5 starts the championship.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForStageScreen();
        assertEquals("ct", GameScreen.playerSlots[0].label);
        // Only the first name was typed, so the second player keeps the default label.
        assertEquals("playman2", GameScreen.playerSlots[1].label);
        assertNotNull("names kept", GameScreen.loadRecord("ppgdefnames"));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, GameScreen.stageOrder);

        // Attempts per player, indexed by stage; with stageOrder 1 to 4 that is one cycling, three
        // shot put, two weightlifting and one slalom attempt.
        int[] attempts = { 1, 3, 2, 1 };
        for (int stage = 0; stage < 4; stage++) {
            assertEquals(stage, GameScreen.stageIndex);
            // Leaves the event's first screen for the first turn.
            GameDriver.press(GameDriver.KEY_5);
            for (int player = 0; player < 3; player++) {
                for (int attempt = 0; attempt < attempts[stage]; attempt++) {
                    // Each player takes all of their attempts before currentPlayer moves on.
                    assertEquals(player, GameScreen.currentPlayer);
                    GameDriver.playAttempt();
                    GameDriver.press(GameDriver.KEY_5);
                    // The continue record must exist after every dismissed result, not only at the
                    // end of an event.
                    assertNotNull("progress saved", GameScreen.loadRecord("ppgcontinue"));
                }
            }
            assertEquals("the event's table", 6, GameScreen.subState);
            GameDriver.leaveTable();
            // Screen 7 appears only when a result placed in the event's high-score table, so it is
            // dismissed only when present.
            if (GameScreen.subState == 7) {
                // its high-score table, shown when a result placed
                GameDriver.press(GameDriver.KEY_5);
            }
            // Only the first three events are followed by the standings and then the next event's
            // first screen.
            if (stage < 3) {
                assertEquals("the standings " + GameDriver.state(), 8, GameScreen.subState);
                GameDriver.leaveTable();
                assertEquals("the next event", 1, GameScreen.subState);
            }
        }
        // After the last event, the standings may or may not come before the podium.
        if (GameScreen.subState == 8) {
            GameDriver.leaveTable();
        }
        assertEquals("the podium", 10, GameScreen.screenMode);
        for (int i = 0; i < 3; i++) {
            assertTrue(GameScreen.playerSlots[i].total > 0);
        }
        GameDriver.press(GameDriver.KEY_5);
        assertEquals("the final list", 8, GameScreen.screenMode);
        // Presses 5 at most three times, stopping once the game has ended.
        for (int i = 0; i < 3 && GameScreen.inGame; i++) {
            GameDriver.press(GameDriver.KEY_5);
        }
        GameDriver.waitForMainMenu();
        assertEquals("Play", GameDriver.currentLabel());
        // Reloads table 0 to see whether the championship totals were entered.
        GameScreen.loadScores(0);
        for (int i = 0; i < 3; i++) {
            ScoreTracker player = GameScreen.playerSlots[i];
            boolean listed = false;
            for (int row = 0; row < 10; row++) {
                listed |= player.label.equals(GameScreen.scoreTexts[row]) && player.total == GameScreen.scoreValues[row];
            }
            // Entered in player order below equal rows; ten rows above a total push it out.
            int above = 0;
            for (int row = 0; row < 10; row++) {
                // A default row counts as above when it is equal or higher, because a new entry
                // goes below equal rows; a total of 900 has 940, 920 and 900 above it, so 3.
                above += 940 - 20 * row >= player.total ? 1 : 0;
            }
            for (int other = 0; other < 3; other++) {
                int total = GameScreen.playerSlots[other].total;
                // Entries are added in player order, so earlier players with an equal or higher
                // total, and later players with a higher total, also sit above this one.
                above += other < i && total >= player.total || other > i && total > player.total ? 1 : 0;
            }
            // Fewer than ten rows above means the total must be in the table, and ten or more
            // means it must not.
            assertEquals("a total that beats table 0 enters it", above < 10, listed);
        }
    }
}

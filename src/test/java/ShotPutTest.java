/*
 * Plays shot put as a single event: the first attempt spins without throwing and must time out
 * with a zero result, then two throws are checked for their text and points, and the kept best is
 * compared with the one the loop tracks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: three throws; a spin without a throw runs out of time and counts as zero. */
public class ShotPutTest {

    @Test
    public void timesOutOnceThenThrowsTwice() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Single event", 1);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForSubState("the spin", 4, 20000);
        // With false no throw is made, so the attempt ends in throwPhase 6 with a best of 0.00 m.
        GameDriver.throwShot(false);
        assertEquals("time out", 6, GameScreen.throwPhase);
        assertEquals("Time out", GameScreen.labels[73]);
        ScoreTracker player = GameScreen.playerSlots[0];
        assertEquals("a zero result", "0.00 m", player.bestText);
        assertEquals(0, player.bestResult);
        GameDriver.waitForSubState("the result", 11, 20000);
        GameDriver.press(GameDriver.KEY_5);

        int best = 0;
        int bestPoints = 0;
        for (int attempt = 2; attempt <= 3; attempt++) {
            assertEquals(attempt, GameScreen.attemptCount);
            assertTrue("presses near the mark raise the speed", GameDriver.playAttempt() > 1);
            assertTrue(GameScreen.timeText, GameScreen.timeText.matches("\\d+,\\d\\d m"));
            // Points are throwDistance times 250 over 2267 in integer division: 2267 gives 250
            // points, 1134 gives 125.
            assertEquals(GameScreen.throwDistance * 250 / 2267, GameScreen.bonusPoints);
            // The >= lets a later throw with equal points replace the kept one, matching the tie
            // rule asserted after the loop.
            if (GameScreen.bonusPoints >= bestPoints) {
                best = GameScreen.throwDistance;
                bestPoints = GameScreen.bonusPoints;
            }
            GameDriver.press(GameDriver.KEY_5);
        }
        assertEquals("the throw with the most points, the later on a tie, is kept", best, player.bestResult);
        assertEquals(6, GameScreen.subState);
    }
}

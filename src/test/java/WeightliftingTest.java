/*
 * Plays weightlifting as a single event for two attempts, each ended by lift, and checks that the
 * round stopped on the gauge or the balance and that the hold time was scored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: two lifts, each started with 5 and balanced with 4 and 6; the hold time scores. */
public class WeightliftingTest {

    @Test
    public void liftsAndBalancesTwice() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Single event", 2);
        GameDriver.press(GameDriver.KEY_5);
        ScoreTracker player = GameScreen.playerSlots[0];
        for (int attempt = 1; attempt <= 2; attempt++) {
            GameDriver.press(GameDriver.KEY_5);
            GameDriver.waitForSubState("the lift", 4, 20000);
            GameDriver.lift();
            assertTrue("the round ended by the gauge or the balance", GameScreen.gauge <= 0 || GameScreen.offBalance);
            int time = GameScreen.elapsedMillis;
            assertTrue("a balanced hold lasts", time > 4000);
            // Points are the hold time less 3000 ms, divided by 96 in integers: a 4920 ms hold
            // gives 20 points; the player's best must be at least this attempt's points.
            assertEquals((time - 3000) / 96, GameScreen.bonusPoints);
            assertTrue(player.best >= GameScreen.bonusPoints);
            GameDriver.waitForSubState("the result", 11, 20000);
            GameDriver.press(GameDriver.KEY_5);
        }
        assertEquals(6, GameScreen.subState);
    }
}

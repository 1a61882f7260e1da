import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: steering through the gates speeds up, misses slow down; the finish gives the bonus. */
public class SlalomTest {

    @Test
    public void steersThroughTheGatesToTheFinish() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Practice", 3);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_5);
        // playAttempt gives the final speed; enough hits hold it at the top of 17.
        assertEquals("hits raise the speed to its top", 17, GameDriver.playAttempt());
        assertEquals(47, GameScreen.gateIndex);
        // Each gate passed adds 3 to the speed, up to 17; each one missed takes 3, down to 1.
        int hits = 0;
        // The speed starts at 4 and gate 0 is not counted, so the gates are 1 to 47.
        int speed = 4;
        for (int gate = 1; gate < 48; gate++) {
            hits += GameScreen.segPassed[gate] ? 1 : 0;
            speed = GameScreen.segPassed[gate] ? Math.min(17, speed + 3) : Math.max(1, speed - 3);
        }
        assertTrue(hits > 30);
        assertEquals(speed, GameScreen.speed);
        ScoreTracker player = GameScreen.playerSlots[0];
        // The points are (80000 - time) / 192; a time of 60800 gives 100.
        assertEquals((80000 - player.bestResult) / 192, player.best);
        assertEquals(GameScreen.formatTime(player.bestResult), player.bestText);
    }
}

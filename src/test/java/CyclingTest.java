/*
 * Runs one practice cycling race with GameDriver.cycle, which presses the key the dial asks for
 * late in each zone. It checks the top speed level, that the finish fired while finishX was still
 * positive, and how the finishing time becomes the stored best, its text and its points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: presses in the dial's zone raise the speed level; the finish gives a time and bonus. */
public class CyclingTest {

    @Test
    public void racesToTheFinish() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Practice", 0);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForSubState("the turn message", 2, 20000);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForSubState("the race", 4, 10000);
        assertEquals("the top speed level", 2, GameDriver.cycle());
        assertTrue("the finish fires as the car reaches the line, not once it is off the screen",
                GameScreen.finishX >> 8 > 0);
        GameDriver.waitForSubState("the result", 11, 20000);
        ScoreTracker player = GameScreen.playerSlots[0];
        int time = player.bestResult;
        assertTrue(time > 3000 && time < 90000);
        // Points fall linearly with time; for example, a time of 33000 gives (90000 - 33000) / 228
        // = 250.
        assertEquals((90000 - time) / 228, player.best);
        // finalTime carries a three-character prefix before the formatted time.
        assertEquals(GameScreen.finalTime.substring(3), player.bestText);
        assertEquals(GameScreen.formatTime(time), player.bestText);
    }
}

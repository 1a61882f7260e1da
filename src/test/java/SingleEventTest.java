/*
 * Starts event 0 as a single event for one player, whose stage order then holds only stage 1,
 * plays one attempt and leaves the table for the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: one event for one player, its table, then back to the main menu. */
public class SingleEventTest {

    @Test
    public void playsOneEventAndReturnsToTheMenu() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Single event", 0);
        assertArrayEquals(new byte[] { 1 }, GameScreen.stageOrder);
        assertEquals(1, GameScreen.playerCount);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.playAttempt();
        GameDriver.press(GameDriver.KEY_5);
        assertEquals("its table", 6, GameScreen.subState);
        GameDriver.leaveTable();
        // Sub-state 7 may follow the table; one press of 5 moves past it before the main menu is
        // awaited.
        if (GameScreen.subState == 7) {
            GameDriver.press(GameDriver.KEY_5);
        }
        GameDriver.waitForMainMenu();
        assertEquals("Play", GameDriver.currentLabel());
    }
}

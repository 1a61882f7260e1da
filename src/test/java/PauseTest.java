/*
 * Drives a practice round of event 2 to a fixed mid-round state, then pauses it twice: once with
 * the right soft key, left by Resume, and once through hideNotify, left by Quit game after the
 * confirmation is first refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the back key or a lost screen pauses a round; Resume goes back, Quit game asks. */
public class PauseTest {

    @Test
    public void pausesResumesAndQuits() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Practice", 2);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_5);
        // Waiting for subState 4 with liftPhase 3 gives a fixed point that the round must be back
        // at after Resume.
        GameDriver.waitFor("the lift to wait for 5", new GameDriver.Condition() {
            public boolean holds() {
                return GameScreen.subState == 4 && GameScreen.liftPhase == 3;
            }
        });

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(!GameScreen.inGame && GameScreen.gameStarted);
        assertEquals("Paused", GameScreen.labels[GameScreen.menuTitle]);
        assertEquals("Resume, Options, Quit game", GameDriver.menuLabels());
        GameDriver.choose("Resume");
        assertTrue(GameScreen.inGame);
        assertEquals("the same round", 4, GameScreen.subState);
        assertEquals(3, GameScreen.liftPhase);

        // hideNotify is called directly, as the platform would call it when the screen is hidden.
        GameScreen.instance.hideNotify();
        GameDriver.settle();
        assertFalse(GameScreen.inGame);
        assertEquals("Resume, Options, Quit game", GameDriver.menuLabels());
        GameDriver.choose("Quit game");
        assertEquals("Quit game?", GameScreen.messageText);
        // The right soft key answers No, so the cursor stays on Quit game; the first press of 5
        // below picks it again and the second answers the question.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("No keeps the pause menu", "Quit game", GameDriver.currentLabel());
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForMainMenu();
        assertEquals("Play", GameDriver.currentLabel());
    }
}

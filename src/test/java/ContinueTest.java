/*
 * Checks that a championship quit halfway shows Continue on the main menu and resumes from the
 * saved progress. It tries this twice: first from the second player's countdown in the first
 * event, then from that event's table, where Continue opens the second event with the first player
 * and a reset best.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: a championship left halfway is offered as Continue and resumes where it was left. */
public class ContinueTest {

    @Test
    public void continuesTheSavedEventWithTheNextPlayer() {
        GameDriver.startToMenu();
        GameDriver.choose("Play");
        GameDriver.choose("Championship");
        // Sets two players, then UP returns to the top entry before 5 starts.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForStageScreen();
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.playAttempt();
        GameDriver.press(GameDriver.KEY_5);
        assertEquals(1, GameScreen.currentPlayer);
        GameDriver.press(GameDriver.KEY_5);
        // The quit happens on player two's countdown, before that player has played.
        assertEquals("the second player's countdown", 3, GameScreen.subState);

        // The right soft key opens the in-game menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("Resume, Options, Quit game", GameDriver.menuLabels());
        GameDriver.choose("Quit game");
        assertEquals("Quit game?", GameScreen.messageText);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForMainMenu();
        // Continue is offered only once progress has been saved.
        assertEquals("Continue, Play, High scores, Options, Help, About", GameDriver.menuLabels());

        GameDriver.choose("Continue");
        GameDriver.waitForStageScreen();
        assertEquals(0, GameScreen.stageIndex);
        // Player one's first attempt was kept in the saved progress.
        assertTrue(GameScreen.playerSlots[0].total > 0);
        GameDriver.press(GameDriver.KEY_5);
        assertEquals(2, GameScreen.subState);
        // Resumes with the saved next player, not with a replay of player one.
        assertEquals("the second player's turn", 1, GameScreen.currentPlayer);
        assertEquals("playman2", GameScreen.playerSlots[GameScreen.currentPlayer].label);

        // Left on the event's table, after every player's turn: Continue starts the next event.
        GameDriver.playAttempt();
        GameDriver.press(GameDriver.KEY_5);
        assertEquals("the event's table", 6, GameScreen.subState);
        for (int i = 0; i < 5 && GameScreen.inGame; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        // The in-game menu offers Quit game, and 5 confirms its prompt.
        GameDriver.choose("Quit game");
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForMainMenu();
        GameDriver.choose("Continue");
        GameDriver.waitForStageScreen();
        assertEquals("the shot put", 1, GameScreen.stageIndex);
        assertEquals(0, GameScreen.currentPlayer);
        // best is kept per event and starts again at zero.
        assertEquals("the cycling best is not carried over", 0, GameScreen.playerSlots[0].best);
        assertEquals(1, GameScreen.attemptCount);
    }
}

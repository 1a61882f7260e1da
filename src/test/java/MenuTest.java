/*
 * From the main menu, checks cursor movement with wrap-around, and opening Options and leaving it
 * with the cursor back on its entry. It then checks that Exit asks first, ends the MIDlet, stops
 * the game thread and saves a sound setting changed just before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: moving, opening and leaving menus; Exit asks and ends the MIDlet. */
public class MenuTest {

    @Test
    public void movesOpensGoesBackAndExits() {
        GameDriver.startToMenu();
        GameDriver.press(GameDriver.DOWN);
        // One DOWN from Play lands on High scores.
        assertEquals("High scores", GameDriver.currentLabel());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        // Two UPs from High scores pass Play and wrap to the last entry.
        assertEquals("wraps to the last entry", "About", GameDriver.currentLabel());

        GameDriver.choose("Options");
        assertEquals(1, GameScreen.menuDepth);
        assertEquals("Sound, Reset scores", GameDriver.menuLabels());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals("the cursor comes back", "Options", GameDriver.currentLabel());

        // The right soft key on the main menu asks before exiting.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("Exit?", GameScreen.messageText);
        assertTrue(GameScreen.inMessage);
        // Changed here so the saved ropt record can show that exit stored it.
        GameScreen.soundSettings[1] = 40;
        // Sent straight to keyPressed, since press would wait in settle for frames that an ended
        // game no longer runs.
        GameScreen.instance.keyPressed(GameDriver.KEY_5);
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean holds() {
                return MainMidlet.gameScreen == null;
            }
        });
        assertNull("the game thread stops", GameScreen.gameThread);
        byte[] options = GameScreen.loadRecord("ropt");
        assertEquals(40, options[1]);
    }
}

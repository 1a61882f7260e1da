/*
 * Starts the game from nothing and follows it through the sound question and the intro into the
 * main menu, checking the sound settings and the menu at each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts, asks "Sound on?", plays the intro and reaches the main menu. */
public class StartTest {

    @Test
    public void startsThroughTheSoundPromptAndIntroToTheMainMenu() {
        GameDriver.start();
        assertEquals("Sound on?", GameScreen.messageText);
        assertEquals(0, GameScreen.soundSettings[0]);

        // Answering with 5 sets soundSettings[0] from 0 to 1 and soundSettings[1] to 64 and starts
        // the intro; the left soft key then skips it.
        GameDriver.press(GameDriver.KEY_5);
        assertFalse(GameScreen.inMessage);
        assertEquals(1, GameScreen.soundSettings[0]);
        assertEquals(64, GameScreen.soundSettings[1]);
        assertTrue("the intro plays", GameScreen.showingIntro && GameScreen.introStarted);

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameScreen.showingIntro);
        assertEquals(0, GameScreen.menuType);
        assertEquals("Play, High scores, Options, Help, About", GameDriver.menuLabels());
    }
}

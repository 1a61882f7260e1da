/*
 * Practises event 1, steps through its description into two attempts and checks that each attempt
 * ends at "Try again?", sub-state 10, where 5 plays again and the right soft key leaves for the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: practice an event after its description, then answer "Try again?". */
public class PracticeTest {

    @Test
    public void practisesAndAnswersTryAgain() {
        GameDriver.startToMenu();
        GameDriver.startEvent("Practice", 1);
        assertEquals(1, GameScreen.chosenEvent);
        assertEquals("playman1", GameScreen.playerSlots[0].label);
        GameDriver.press(GameDriver.KEY_5);
        assertEquals("the description", 9, GameScreen.subState);
        // Only the first eight characters are compared, so the check does not depend on how the
        // rest of the description is laid out in lines.
        assertEquals(GameScreen.labels[43].substring(0, 8), GameScreen.lineTexts[0].substring(0, 8));
        GameDriver.press(GameDriver.KEY_5);

        GameDriver.playAttempt();
        GameDriver.press(GameDriver.KEY_5);
        assertEquals("Try again?", GameScreen.labels[68]);
        assertEquals(10, GameScreen.subState);
        GameDriver.press(GameDriver.KEY_5);
        assertEquals("plays again", 2, GameScreen.subState);
        GameDriver.playAttempt();
        GameDriver.press(GameDriver.KEY_5);
        assertEquals(10, GameScreen.subState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMainMenu();
    }
}

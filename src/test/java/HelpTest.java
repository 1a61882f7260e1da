import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the controls page, one page per event paged with up and down, and the About page. */
public class HelpTest {

    @Test
    public void helpPagesAndAbout() {
        GameDriver.startToMenu();
        GameDriver.choose("Help");
        assertEquals("Controls, Cycling, Shot put, Weightlifting, Slalom", GameDriver.menuLabels());
        String[] pages = { "Controls", "Cycling", "Shot put", "Weightlifting", "Slalom" };
        // These are the label indices of each page's text.
        int[] texts = { 1, 42, 43, 44, 45 };
        for (int i = 0; i < pages.length; i++) {
            GameDriver.choose(pages[i]);
            assertEquals(1, GameScreen.menuType);
            assertEquals(GameScreen.labels[texts[i]], GameScreen.pageText);
            assertTrue(GameScreen.lineCount > 1);
            // Down pages on while there is more text below, up pages back; neither passes an end.
            GameDriver.press(GameDriver.DOWN);
            assertEquals(Math.max(0, Math.min(1, GameScreen.lastTopLine)), GameScreen.topLine);
            GameDriver.press(GameDriver.UP);
            // A second up checks that paging stops at the top.
            GameDriver.press(GameDriver.UP);
            assertEquals(0, GameScreen.topLine);
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        // This second right soft leaves Help for the main menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.choose("About");
        // About shows labels 0 and 2 with a blank line between them.
        assertEquals(GameScreen.labels[0] + "\n\n" + GameScreen.labels[2], GameScreen.pageText);
    }
}

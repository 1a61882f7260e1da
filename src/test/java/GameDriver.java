import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and plays it through
 * keys the way the host delivers them.
 */
public final class GameDriver {

    public static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds();
    }

    private GameDriver() {
    }

    /** Starts the MIDlet; it stops at the "Sound on?" prompt. */
    public static void start() {
        Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" });
        waitFor("the Sound on? prompt", new Condition() {
            public boolean holds() {
                return GameScreen.initialized && GameScreen.inMessage && GameScreen.fullScreen;
            }
        });
    }

    /** Starts the MIDlet, answers the prompt with 5 and ends the intro: the main menu. */
    public static void startToMenu() {
        start();
        press(KEY_5);
        press(LEFT_SOFT);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return !GameScreen.fullScreen && GameScreen.menuDepth == 0;
            }
        });
    }

    public static void down(int key) {
        GameScreen.instance.keyPressed(key);
        settle();
    }

    public static void up(int key) {
        GameScreen.instance.keyReleased(key);
        settle();
    }

    public static void press(int key) {
        down(key);
        up(key);
    }

    /** Presses 5 on the menu entry whose label is the given text, moving down to it first. */
    public static void choose(String label) {
        for (int i = 0; i < GameScreen.maxLives && !label.equals(currentLabel()); i++) {
            press(DOWN);
        }
        if (!label.equals(currentLabel())) {
            fail("no menu entry " + label + ", at " + currentLabel());
        }
        press(KEY_5);
    }

    public static String currentLabel() {
        return GameScreen.labels[GameScreen.itemAttrs[GameScreen.slotIds[GameScreen.cursor] * 3 + 2]];
    }

    /** The labels of the entries the current list menu shows. */
    public static String menuLabels() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.maxLives; i++) {
            text.append(i == 0 ? "" : ", ").append(GameScreen.labels[GameScreen.itemAttrs[GameScreen.slotIds[i] * 3 + 2]]);
        }
        return text.toString();
    }

    /** Waits until the game thread has taken every queued key and run two more frames. */
    public static void settle() {
        final int frame = GameScreen.fontStateKey;
        waitFor("the key to be handled", new Condition() {
            public boolean holds() {
                int now = GameScreen.fontStateKey;
                return GameScreen.keyQueueCount == 0 && (now > frame + 1 || now < frame);
            }
        });
    }

    public static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(2);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

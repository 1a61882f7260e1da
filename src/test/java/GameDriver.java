import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and plays it through
 * keys the way the host delivers them.
 */
public final class GameDriver {

    /**
     * Digit keys arrive as their character codes, for example '5' is 53. Arrows and soft keys
     * arrive as negative codes.
     */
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
        // The system class loader makes the GameScreen statics read by the tests the ones the
        // MIDlet runs with.
        Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" });
        waitFor("the Sound on? prompt", new Condition() {
            public boolean holds() {
                return GameScreen.initialized && GameScreen.inMessage && GameScreen.showingIntro;
            }
        });
        // The game loop empties the key queue once as it starts; a key sent before would be lost.
        settle();
    }

    /** Starts the MIDlet, answers the prompt with 5 and ends the intro: the main menu. */
    public static void startToMenu() {
        start();
        // 5 answers the sound prompt, and left soft ends the intro.
        press(KEY_5);
        press(LEFT_SOFT);
        waitForMainMenu();
    }

    /** Waits for the main menu, out of any game. */
    public static void waitForMainMenu() {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                // Menu depth 0 and type 0 mean the top list menu.
                return !GameScreen.showingIntro && !GameScreen.inGame && !GameScreen.gameStarted
                        && GameScreen.menuDepth == 0 && GameScreen.menuType == 0;
            }
        });
    }

    /**
     * From the main menu, starts one event (0 cycling to 3 slalom) in "Single event" for one
     * player or in "Practice", and stops at its stage screen.
     */
    public static void startEvent(String mode, int event) {
        choose("Play");
        choose(mode);
        for (int i = 0; i < event; i++) {
            press(DOWN);
        }
        press(KEY_5);
        // Mode 2 takes one more 5 before its stage screen shows.
        if (GameScreen.gameMode == 2) {
            press(KEY_5);
        }
        waitForStageScreen();
    }

    /** Waits for a started event's first screen: its name and record. */
    public static void waitForStageScreen() {
        waitFor("the event's screen", new Condition() {
            public boolean holds() {
                return GameScreen.inGame && GameScreen.subState == 1;
            }
        });
    }

    /**
     * Presses 5 on an event's table or the standings until the screen moves on. There the game
     * loop spins without repainting, and its key queue can drop a key that arrives while it is
     * being emptied; a player simply presses again.
     */
    public static void leaveTable() {
        // The table's sub-state is kept, so any change ends the presses. After five presses the
        // caller's assert reports the failure.
        int table = GameScreen.subState;
        for (int i = 0; i < 5 && GameScreen.subState == table; i++) {
            press(KEY_5);
        }
    }

    public static void down(int key) {
        // The key is sent while the game thread waits on a paint, then the driver waits until the
        // thread has handled it.
        whilePainting();
        GameScreen.instance.keyPressed(key);
        settle();
    }

    public static void up(int key) {
        whilePainting();
        GameScreen.instance.keyReleased(key);
        settle();
    }

    /**
     * Waits, 50 ms at most, for the game thread to wait on a paint: a key that arrives while it
     * empties the key queue is lost.
     */
    private static void whilePainting() {
        long end = System.currentTimeMillis() + 50;
        // The 50 ms cap keeps screens that never repaint, like the tables, from stalling each key.
        while (GameScreen.drawn && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    public static void press(int key) {
        down(key);
        up(key);
    }

    /** Presses 5 on the menu entry whose label is the given text, moving down to it first. */
    public static void choose(String label) {
        // Moving down at most once per shown entry visits each entry once, since the list wraps.
        for (int i = 0; i < GameScreen.shownItemCount && !label.equals(currentLabel()); i++) {
            press(DOWN);
        }
        if (!label.equals(currentLabel())) {
            fail("no menu entry " + label + ", at " + currentLabel());
        }
        press(KEY_5);
    }

    /**
     * Plays one attempt of the running event, from its "Press 5" message to the result's, and
     * gives what the play reached: the top speed level, spin speed or slalom speed.
     */
    public static int playAttempt() {
        waitForSubState("the turn message", 2, 20000);
        press(KEY_5);
        waitForSubState("the event to start", 4, 10000);
        int reached = 0;
        // The event's number in the stage order picks the play.
        switch (GameScreen.stageOrder[GameScreen.stageIndex]) {
            case 1:
                reached = cycle();
                break;
            case 2:
                reached = throwShot(true);
                break;
            case 3:
                lift();
                break;
            default:
                reached = steer();
        }
        // A result may come long after the play ends, so the wait is two minutes.
        waitForSubState("the result", 11, 120000);
        return reached;
    }

    /** Presses 4 or 6, as the dial asks, late in each zone until the finish; gives the top level. */
    public static int cycle() {
        int level = 0;
        while (GameScreen.subState == 4 && GameScreen.racePhase != 4) {
            int angle = GameScreen.dialAngle >> 8;
            // A press goes only while a pedal is awaited, between 12 and 3 degrees before the
            // zone's end.
            if (GameScreen.awaitingPedal && angle >= GameScreen.rangeEnd - 12 && angle < GameScreen.rangeEnd - 2) {
                press(GameScreen.rightPedal ? KEY_6 : KEY_4);
            }
            level = Math.max(level, GameScreen.gear);
            sleep(1);
        }
        return level;
    }

    /**
     * Spins with 4 near each 180 degrees, then throws with 6 near 45 degrees, or never; gives the
     * spin speed reached before the throw.
     */
    public static int throwShot(boolean release) {
        int speed = 0;
        while (GameScreen.throwPhase < 4 && GameScreen.subState == 4) {
            speed = Math.max(speed, GameScreen.throwSpeed);
            int angle = GameScreen.dialAngle >> 8;
            // A mark of -1 means 4 is not yet pressed this turn. The window ends just short of 180
            // degrees, and passing 180 unpressed is a miss.
            if (GameScreen.throwPhase == 3 && GameScreen.markAngle == -1 && angle >= 165 && angle < 176) {
                press(KEY_4);
            } else if (release && GameScreen.throwPhase == 3 && GameScreen.runProgress >= 30 && angle >= 35 && angle < 50) {
                press(KEY_6);
            }
            sleep(1);
        }
        return speed;
    }

    /**
     * Starts the lift with 5 while the swinging gauge is wide, then holds 4 or 6 to keep the
     * marker near the middle.
     */
    public static void lift() {
        waitFor("the start key wait and a wide gauge", new Condition() {
            public boolean holds() {
                // Starting while the gauge is under 30 is not tried.
                return GameScreen.liftPhase == 3 && GameScreen.gauge >= 30;
            }
        });
        press(KEY_5);
        int held = 0;
        while (GameScreen.liftPhase <= 5 && GameScreen.subState == 4) {
            int x = GameScreen.balanceX >> 9;
            // Outside phase 5 no key is held. In phase 5 the marker is kept between 86 and 90.
            held = hold(held, GameScreen.liftPhase != 5 ? 0 : x > 90 ? KEY_4 : x < 86 ? KEY_6 : 0);
            sleep(1);
        }
        // Releasing the last key leaves none held for the next attempt.
        hold(held, 0);
    }

    /** Holds 4 or 6 to steer toward the next gate until the run is over; gives the top speed. */
    public static int steer() {
        int held = 0;
        int speed = 0;
        while (GameScreen.subState == 4 && !GameScreen.finished) {
            // The target is the next gate, never past gate 47.
            int next = Math.min(GameScreen.gateIndex + 1, 47);
            int dx = GameScreen.segX[next] - (GameScreen.carWorldX >> 9);
            // A dead zone of 3 either side stops the steering from flipping every frame.
            held = hold(held, dx > 3 ? KEY_6 : dx < -3 ? KEY_4 : 0);
            speed = Math.max(speed, GameScreen.speed);
            sleep(1);
        }
        hold(held, 0);
        return speed;
    }

    /** Releases the held key and holds the wanted one instead, where they differ. */
    private static int hold(int held, int want) {
        if (want != held) {
            if (held != 0) {
                up(held);
            }
            if (want != 0) {
                down(want);
            }
        }
        return want;
    }

    public static String currentLabel() {
        // Each item has three ints in itemAttrs, and the third is its label index.
        return GameScreen.labels[GameScreen.itemAttrs[GameScreen.shownItems[GameScreen.cursor] * 3 + 2]];
    }

    /** The labels of the entries the current list menu shows. */
    public static String menuLabels() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.shownItemCount; i++) {
            text.append(i == 0 ? "" : ", ").append(GameScreen.labels[GameScreen.itemAttrs[GameScreen.shownItems[i] * 3 + 2]]);
        }
        return text.toString();
    }

    /** Waits until the game thread has taken every queued key and run two more frames. */
    public static void settle() {
        final int frame = GameScreen.frameNumber;
        waitFor("the key to be handled", new Condition() {
            public boolean holds() {
                int now = GameScreen.frameNumber;
                // Two more frames make sure the key was taken and acted on. A counter that went
                // back also counts as moved on.
                return GameScreen.keyQueueCount == 0 && (now > frame + 1 || now < frame);
            }
        });
    }

    public static void waitForSubState(String what, final int subState, long millis) {
        waitFor(what, new Condition() {
            public boolean holds() {
                return GameScreen.subState == subState;
            }
        }, millis);
    }

    public static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is polled every 2 ms, and on time-out the failure names the game's state.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in " + state());
            }
            sleep(2);
        }
    }

    public static String state() {
        return "colorMode " + GameScreen.screenMode + ", subState " + GameScreen.subState + ", stage "
                + GameScreen.stageIndex + ", player " + GameScreen.currentPlayer + ", attempt " + GameScreen.attemptCount
                + ", playing " + GameScreen.inGame + ", menu " + GameScreen.menuDepth;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

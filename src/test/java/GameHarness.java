import java.util.ArrayList;
import java.util.List;

/**
 * Runs the real MIDlet and its loop in this JVM under MicroEmulator's Headless host, with the
 * system class loader (so the tests and the game share the same static classes). Keys go through
 * GameScreen.keyPressed/keyReleased, i.e. Actor.queueEvent, like a device's. Read the game's
 * objects inside GameHarness.sync(...) or while holding GameHarness.lock(), which the loop holds
 * during each frame.
 *
 * Device key codes: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5, LEFT_SOFT -6, RIGHT_SOFT -7,
 * CLEAR -8, digits '0'..'9' (48..57).
 */
public final class GameHarness {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int CLEAR = -8;

    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    private GameHarness() {
    }

    /** Starts the MIDlet from target/thesimspool.jad (its properties apply) once per JVM. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360",
                "640", "thesimspool", "--propertiesjad", "target/thesimspool.jad" });
        if (!waitFor(10000, new Condition() {
            public boolean holds() {
                return GameScreen.current != null && GameScreen.frames > 2;
            }
        })) {
            throw new AssertionError("the MIDlet did not start its loop");
        }
    }

    public static thesimspool midlet() {
        return CommandDispatcher.midlet;
    }

    public static GameScreen screen() {
        return GameScreen.current;
    }

    /** The loop holds this lock while it runs a frame. */
    public static Object lock() {
        return GameScreen.current;
    }

    public static SimEntity root() {
        return Engine.getRoot();
    }

    public static SimEntity registry(int i) {
        return (SimEntity) ((SimEntity) root().slots[9]).slots[i];
    }

    /** The navigator root.slots[9].slots[5]: slots[0] the screen stack (kind 48), slots[1] the screen manager. */
    public static SimEntity navigator() {
        return registry(5);
    }

    public static SimEntity stack() {
        return (SimEntity) navigator().slots[0];
    }

    /** The kind-135 screen manager: slots[0] current, [1] incoming, [2] pending, [3] outgoing. */
    public static SimEntity manager() {
        return (SimEntity) navigator().slots[1];
    }

    /** The screen shown now (manager.slots[0]), or null. */
    public static SimEntity current() {
        synchronized (lock()) {
            return (SimEntity) manager().slots[0];
        }
    }

    /** The current screen when no change of screen is running, else null. */
    public static SimEntity settled() {
        synchronized (lock()) {
            SimEntity m = manager();
            if (m.slots[1] != null || m.slots[2] != null || m.slots[3] != null) {
                return null;
            }
            return (SimEntity) m.slots[0];
        }
    }

    public static int id(SimEntity screen) {
        return screen == null ? 0 : ByteChunk.getId(screen);
    }

    public static void press(int code) {
        screen().keyPressed(code);
        frames(2);
    }

    public static void release(int code) {
        screen().keyReleased(code);
        frames(2);
    }

    /** Press and release, two frames apart. */
    public static void key(int code) {
        press(code);
        release(code);
    }

    /** Waits until the loop has run n more frames. */
    public static void frames(int n) {
        final int target = GameScreen.frames + n;
        if (!waitFor(5000 + 100 * n, new Condition() {
            public boolean holds() {
                return GameScreen.frames >= target;
            }
        })) {
            throw new AssertionError("the loop stopped");
        }
    }

    /** Polls the condition (under the loop's lock) every 20 ms; false after the timeout. */
    public static boolean waitFor(long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Object lock = GameScreen.current;
            boolean holds;
            if (lock != null) {
                synchronized (lock) {
                    holds = condition.holds();
                }
            } else {
                holds = condition.holds();
            }
            if (holds) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the main menu (screen id 7, kind 121) to be shown and settled. */
    public static boolean waitForMenu(long timeoutMs) {
        return waitFor(timeoutMs, new Condition() {
            public boolean holds() {
                SimEntity s = settled();
                return s != null && s.extra == 121 && id(s) == 7;
            }
        });
    }

    /** Waits for a settled screen of the given kind. */
    public static boolean waitForScreen(final int kind, long timeoutMs) {
        return waitFor(timeoutMs, new Condition() {
            public boolean holds() {
                SimEntity s = settled();
                return s != null && s.extra == kind;
            }
        });
    }

    /**
     * From the boot to a game of 8-ball against the computer: the main menu, Play (the game choice,
     * kind 56, within choiceMs), then 8-ball (the game screen, kind 97, within 20 s).
     */
    public static void startEightBall(long choiceMs) {
        bootToMenu(60000);
        org.junit.Assert.assertTrue("on the main menu", waitForMenu(10000));
        frames(5);
        key(FIRE);
        org.junit.Assert.assertTrue("the game choice", waitForScreen(56, choiceMs));
        frames(5);
        key(FIRE);
        org.junit.Assert.assertTrue("the game screen", waitForScreen(97, 20000));
    }

    /** The match in play (the first child of registry 7). */
    public static SimEntity match() {
        return ByteChunk.getFirstChild(registry(7));
    }

    /** The kind of the game screen's current phase controller, 0 when there is none. */
    public static int phase() {
        synchronized (lock()) {
            SimEntity screen = current();
            if (screen == null || screen.extra != 97 || screen.state[5] < 0) {
                return 0;
            }
            SimEntity controller = ((SimEntity[]) screen.slots[10])[screen.state[5]];
            return controller == null ? 0 : controller.extra;
        }
    }

    /**
     * Waits (failing with the message after timeoutMs) until the person (kind 161) aims (phase 152),
     * taking the ball in hand as it is with fire while placing it (phase 19).
     */
    public static void waitForAim(String message, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (phase() != 152 || ((SimEntity) match().slots[3]).extra != 161) {
            org.junit.Assert.assertTrue(message, System.currentTimeMillis() < end);
            if (phase() == 19) {
                key(FIRE);
            }
            frames(2);
        }
    }

    /** In the power phase: presses fire, sets the shooter's cue power, releases fire. */
    public static void strike(SimEntity match, int power) {
        press(FIRE);
        synchronized (lock()) {
            ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).state[3] = power;
        }
        release(FIRE);
    }

    /**
     * Goes through the boot screens to the main menu: timed screens pass by themselves; a yes/no
     * dialog (kinds 67, 130) is answered with the right soft key, a kind-142 screen is left with the
     * right soft key. Returns the ids of the screens seen, in order; the last is the main menu's (7)
     * unless the timeout passed.
     */
    public static List<Integer> bootToMenu(long timeoutMs) {
        start();
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + timeoutMs;
        SimEntity last = null;
        while (System.currentTimeMillis() < end) {
            SimEntity s = settled();
            if (s != null && s != last) {
                last = s;
                seen.add(Integer.valueOf(id(s)));
                if (s.extra == 121 && id(s) == 7) {
                    return seen;
                }
                if (s.extra == 67 || s.extra == 130 || s.extra == 142) {
                    frames(3);
                    key(RIGHT_SOFT);
                }
            }
            frames(1);
        }
        return seen;
    }
}

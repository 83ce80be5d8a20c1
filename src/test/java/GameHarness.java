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

    /**
     * Together with the synchronized start, this flag boots the emulator only once, however many
     * tests call it.
     */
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
        // The system class loader makes the tests and the game share the same static classes; the
        // device is 360 by 640.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360",
                "640", "thesimspool", "--propertiesjad", "target/thesimspool.jad" });
        if (!waitFor(10000, new Condition() {
            public boolean holds() {
                // Waiting for more than two frames shows that the loop is running, not only that
                // the screen exists.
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
        // The lock is the game screen itself, so a new screen (after a restart) also means a new
        // lock.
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
            // An incoming, pending or outgoing screen means a change of screen is still running.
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
        // The two frames let the loop take the queued key before the next key arrives.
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
        // The target is counted from the frame number at the call; the timeout grows with n, e.g.
        // n = 5 gives 5500 ms.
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
            // The lock is read again on each poll because it is null before the start and changes
            // on a restart.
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
            // The condition is checked at least once, even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would.
                return false;
            }
        }
    }

    /** Waits for the main menu (screen id 7, kind 121) to be shown and settled. */
    public static boolean waitForMenu(long timeoutMs) {
        return waitFor(timeoutMs, new Condition() {
            public boolean holds() {
                SimEntity s = settled();
                return s != null && s.kind == 121 && id(s) == 7;
            }
        });
    }

    /** Waits for a settled screen of the given kind. */
    public static boolean waitForScreen(final int kind, long timeoutMs) {
        return waitFor(timeoutMs, new Condition() {
            public boolean holds() {
                SimEntity s = settled();
                return s != null && s.kind == kind;
            }
        });
    }

    /**
     * From the boot (or the main menu) to the game choice (kind 56, within choiceMs), then downs
     * presses of DOWN and fire: 0 8-ball, 1 9-ball, 2 two players, 3 practice, 4 the challenges.
     */
    public static void chooseGame(long choiceMs, int downs) {
        bootToMenu(60000);
        org.junit.Assert.assertTrue("on the main menu", waitForMenu(10000));
        // The pauses of five frames between keys let each screen take its key before the next one
        // comes.
        frames(5);
        key(FIRE);
        org.junit.Assert.assertTrue("the game choice", waitForScreen(56, choiceMs));
        frames(5);
        for (int i = 0; i < downs; i++) {
            key(DOWN);
            frames(5);
        }
        key(FIRE);
    }

    /** chooseGame, then the game screen (kind 97) within 20 s. */
    public static void startGame(long choiceMs, int downs) {
        chooseGame(choiceMs, downs);
        org.junit.Assert.assertTrue("the game screen", waitForScreen(97, 20000));
    }

    /** From the boot to a game of 8-ball against the computer: startGame with no DOWN. */
    public static void startEightBall(long choiceMs) {
        startGame(choiceMs, 0);
    }

    /** The match in play (the first child of registry 7). */
    public static SimEntity match() {
        return ByteChunk.getFirstChild(registry(7));
    }

    /** The balls of the match, by id (0 the cue ball). */
    public static CommandDispatcher[] balls(SimEntity match) {
        return (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
    }

    /** The ball with the id in the match in play. */
    public static CommandDispatcher ball(int id) {
        return balls(match())[id];
    }

    /** The kind of the game screen's current phase controller, 0 when there is none. */
    public static int phase() {
        synchronized (lock()) {
            SimEntity screen = current();
            // state[5] indexes the controllers in slots[10]; a negative index means there is none.
            if (screen == null || screen.kind != 97 || screen.state[5] < 0) {
                return 0;
            }
            SimEntity controller = ((SimEntity[]) screen.slots[10])[screen.state[5]];
            return controller == null ? 0 : controller.kind;
        }
    }

    /**
     * Waits (failing with the message after timeoutMs) until the person (kind 161) aims (phase 152),
     * taking the ball in hand as it is with fire while placing it (phase 19).
     */
    public static void waitForAim(String message, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The loop waits through the computer's turns until the person aims.
        while (phase() != 152 || ((SimEntity) match().slots[3]).kind != 161) {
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
        // The power is set between the press and the release, under the lock, so the release
        // strikes with it.
        synchronized (lock()) {
            ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).state[3] = power;
        }
        release(FIRE);
    }

    /**
     * On the game screen, after frames(5): fire takes the ball in hand as it is, to aiming (phase
     * 152). Returns the match (the game screen's slots[13]).
     */
    public static SimEntity takeBallInHand() {
        frames(5);
        SimEntity match = (SimEntity) current().slots[13];
        key(FIRE);
        org.junit.Assert.assertEquals("aiming", 152, phase());
        return match;
    }

    /** Sets the shooter's aim (its cue's quaternion, components 0 and 2); takes the lock. */
    public static void setAim(SimEntity match, int q0, int q2) {
        synchronized (lock()) {
            // The path runs from the shooter (slots[3]) to its cue (slots[0]) and then its aim
            // (slots[2]).
            SimEntity aim = (SimEntity) ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).slots[2];
            aim.state[0] = q0;
            aim.state[2] = q2;
        }
    }

    /** From aiming: fire opens the power meter (phase 83), then strike(match, power). */
    public static void fireAndStrike(SimEntity match, int power) {
        key(FIRE);
        org.junit.Assert.assertEquals("power", 83, phase());
        strike(match, power);
    }

    /**
     * Waits (failing with the message after timeoutMs) until match.state[9] is the value (9: the
     * shot played back, 11: evaluated).
     */
    public static void waitForMatchState(String message, long timeoutMs, final SimEntity match, final int value) {
        org.junit.Assert.assertTrue(message, waitFor(timeoutMs, new Condition() {
            public boolean holds() {
                return match.state[9] == value;
            }
        }));
    }

    /**
     * Takes the balls first to last off the table: out of play (flags 0x800), at x -0x10000. Call it
     * holding the lock.
     */
    public static void takeOffBalls(SimEntity match, int first, int last) {
        CommandDispatcher[] balls = balls(match);
        for (int i = first; i <= last; i++) {
            balls[i].flags = 0x800;
            balls[i].posX = balls[i].nextX = -0x10000;
        }
    }

    /**
     * Late in a frame of 8-ball: the shooter has the solids and has potted them all, the other side
     * the stripes; left on the table the 8 by the left side pocket, the cue ball in line with it. In
     * the same frame, the aim along -x (yaw pi/2: q = (cos pi/4, 0, sin pi/4, 0)); then
     * fireAndStrike(match, 0x2000).
     */
    public static void shootTheLastEight(SimEntity match) {
        synchronized (lock()) {
            ((SimEntity) match.slots[3]).state[0] = 0;
            ((SimEntity[]) match.slots[4])[1].state[0] = 1;
            takeOffBalls(match, 1, 7);
            takeOffBalls(match, 9, 15);
            // Both balls lie at z 1.0 m; the 8 at x 0x1800 (0.09375 m) and the cue ball at 0x3000
            // (0.1875 m) are in line along -x.
            ByteChunk.resetBallAt(0x1800, 0x10000, balls(match)[8]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls(match)[0]);
            SimEntity rules = (SimEntity) match.slots[6];
            rules.state[9] = 4;
            rules.ready = 1;
            // 189812531 = cos(pi/4) * 2^28, rounded: a quarter turn of yaw.
            setAim(match, 189812531, 189812531);
        }
        fireAndStrike(match, 0x2000);
    }

    /**
     * Selects the item of the current screen's list that sends the command, presses fire and waits
     * for the screen with the id.
     */
    public static void open(int command, final int id) {
        SimEntity list = (SimEntity) settled().slots[18];
        // The cast keeps the low 8 bits of counters[4] as the item's command.
        while ((byte) Actor.getSelectedChild(list).counters[4] != command) {
            key(DOWN);
        }
        key(FIRE);
        org.junit.Assert.assertTrue("screen " + id + " shows", waitFor(10000, new Condition() {
            public boolean holds() {
                return id(settled()) == id;
            }
        }));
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
            // Comparing with the last screen seen records each screen once and answers each dialog
            // only once.
            if (s != null && s != last) {
                last = s;
                seen.add(Integer.valueOf(id(s)));
                if (s.kind == 121 && id(s) == 7) {
                    return seen;
                }
                if (s.kind == 67 || s.kind == 130 || s.kind == 142) {
                    // Three frames pass before the soft key, so the screen is ready to take it.
                    frames(3);
                    key(RIGHT_SOFT);
                }
            }
            // Each poll waits one frame, which also fails the boot if the loop has stopped.
            frames(1);
        }
        return seen;
    }
}

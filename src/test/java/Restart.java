import java.lang.reflect.Field;

/**
 * Ends the running MIDlet through its own exit (thesimspool.finish) and starts a new one in the same
 * MicroEmulator host, so the new start reads the same (memory) record store.
 */
public final class Restart {
    private Restart() {
    }

    public static void restart() throws Exception {
        // Stop first: the old MIDlet saves as it ends, and the new start must read what it wrote.
        stop();
        start();
    }

    /** Ends the program as its exit does (it saves as it ends) and waits for its loop to stop. */
    public static void stop() throws Exception {
        // The old screen is kept so its thread can be joined after finish.
        GameScreen old = GameHarness.screen();
        synchronized (GameHarness.lock()) {
            thesimspool.finish(GameHarness.midlet());
        }
        // Waits at most 10 s and does not check that the thread ended.
        old.thread.join(10000);
    }

    /** Starts a new MIDlet in the same host, over the same record store. */
    public static void start() throws Exception {
        // Both statics are cleared so the wait below can only be met by the new MIDlet's screen.
        CommandDispatcher.midlet = null;
        GameScreen.current = null;
        // MicroEmulator's Common keeps its instance in a private static field; reflection reaches
        // it to start the MIDlet again in the same host.
        Field field = org.microemu.app.Common.class.getDeclaredField("instance");
        field.setAccessible(true);
        ((org.microemu.app.Common) field.get(null)).initMIDlet(true);
        if (!GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.current != null && GameScreen.current.thread != null && GameScreen.frames > 2;
            }
        })) {
            throw new AssertionError("the MIDlet did not start again");
        }
    }

    /** The record store (kind 15) and its copies. */
    public static SimEntity store() {
        return GameHarness.registry(15);
    }
}

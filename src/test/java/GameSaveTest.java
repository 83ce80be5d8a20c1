import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A game left in the middle (paused, then the program ended) comes back at the same position on the next start. */
public class GameSaveTest {
    @Test
    public void gameInProgressSurvivesRestart() throws Exception {
        GameHarness.bootToMenu(60000);
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", waitForScreen(56, 10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", waitForScreen(97, 20000));
        // The break: fire through the phases (cue ball in hand, aim, power) until the shot runs, then
        // wait for the player's next turn (the computer may play in between).
        long end = System.currentTimeMillis() + 60000;
        while (phase() != 76 && phase() != 12 && phase() != 196) {
            assertTrue("the break is struck", System.currentTimeMillis() < end);
            int phase = phase();
            if (phase == 152 || phase == 83 || phase == 19) {
                GameHarness.key(GameHarness.FIRE);
            }
            GameHarness.frames(2);
        }
        assertTrue("the player's next turn", GameHarness.waitFor(120000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = phase();
                return phase == 19 || phase == 152;
            }
        }));
        GameHarness.midlet().pauseApp();
        GameHarness.frames(3);
        int[] before = new int[48];
        int state;
        final int phase = phase();
        synchronized (GameHarness.lock()) {
            for (int i = 0; i < 16; i++) {
                before[3 * i] = ball(i).posX;
                before[3 * i + 1] = ball(i).posZ;
                before[3 * i + 2] = ball(i).flags;
            }
            state = match().state[9];
        }
        Restart.stop();

        Restart.start();
        assertTrue("the game screen at once", waitForScreen(97, 20000));
        assertTrue("in the same phase", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return phase() == phase;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertTrue("a game is on", thesimspool.isRunning(match()));
            assertEquals(state, match().state[9]);
            for (int i = 0; i < 16; i++) {
                assertEquals("ball " + i + " x", before[3 * i], ball(i).posX);
                assertEquals("ball " + i + " z", before[3 * i + 1], ball(i).posZ);
                assertEquals("ball " + i + " flags", before[3 * i + 2], ball(i).flags);
            }
        }
    }

    private static SimEntity match() {
        return ByteChunk.getFirstChild(GameHarness.registry(7));
    }

    private static CommandDispatcher ball(int id) {
        return ((CommandDispatcher[]) ((SimEntity) match().slots[5]).slots[0])[id];
    }

    private static int phase() {
        SimEntity screen = GameHarness.current();
        if (screen == null || screen.extra != 97 || screen.state[5] < 0) {
            return 0;
        }
        SimEntity controller = ((SimEntity[]) screen.slots[10])[screen.state[5]];
        return controller == null ? 0 : controller.extra;
    }

    private static boolean waitForScreen(final int kind, long ms) {
        return GameHarness.waitFor(ms, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.extra == kind;
            }
        });
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A game left in the middle (paused, then the program ended) comes back at the same position on the next start. */
public class GameSaveTest {
    @Test
    public void gameInProgressSurvivesRestart() throws Exception {
        GameHarness.startEightBall(10000);
        // The break: fire through the phases (cue ball in hand, aim, power) until the shot runs, then
        // wait for the player's next turn (the computer may play in between).
        long end = System.currentTimeMillis() + 60000;
        // Phases 76, 12 and 196 mean that the break shot is running.
        while (GameHarness.phase() != 76 && GameHarness.phase() != 12 && GameHarness.phase() != 196) {
            assertTrue("the break is struck", System.currentTimeMillis() < end);
            int phase = GameHarness.phase();
            // Fire moves on from ball in hand (19), aiming (152) and power (83).
            if (phase == 152 || phase == 83 || phase == 19) {
                GameHarness.key(GameHarness.FIRE);
            }
            GameHarness.frames(2);
        }
        // The long timeout gives time for the computer to play its turns first.
        assertTrue("the player's next turn", GameHarness.waitFor(120000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = GameHarness.phase();
                return phase == 19 || phase == 152;
            }
        }));
        // The application is paused before the balls are read, so the values read are the ones the
        // game keeps.
        GameHarness.midlet().pauseApp();
        GameHarness.frames(3);
        // Three values (x, z, flags) for each of the 16 balls make 48.
        int[] before = new int[48];
        int state;
        final int phase = GameHarness.phase();
        synchronized (GameHarness.lock()) {
            for (int i = 0; i < 16; i++) {
                before[3 * i] = GameHarness.ball(i).posX;
                before[3 * i + 1] = GameHarness.ball(i).posZ;
                before[3 * i + 2] = GameHarness.ball(i).flags;
            }
            state = GameHarness.match().state[9];
        }
        // The game is stopped and started as two steps, not with Restart.restart, so the next
        // start begins from the game that was left.
        Restart.stop();

        Restart.start();
        assertTrue("the game screen at once", GameHarness.waitForScreen(97, 20000));
        // The phase may come a few frames after the screen, so it is waited for.
        assertTrue("in the same phase", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.phase() == phase;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertTrue("a game is on", thesimspool.isRunning(GameHarness.match()));
            assertEquals(state, GameHarness.match().state[9]);
            for (int i = 0; i < 16; i++) {
                assertEquals("ball " + i + " x", before[3 * i], GameHarness.ball(i).posX);
                assertEquals("ball " + i + " z", before[3 * i + 1], GameHarness.ball(i).posZ);
                assertEquals("ball " + i + " flags", before[3 * i + 2], GameHarness.ball(i).flags);
            }
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Aim, set the power and shoot, from the player's side: in a game of 8-ball against the computer, on
 * the player's turn the arrows turn the cue (and the table view draws it turned), fire opens the power
 * meter, fire again strikes and the cue ball moves.
 */
public class AimAndShootTest {
    @Test
    public void aimPowerAndShoot() {
        GameHarness.startEightBall(10000);

        // The player's turn: place the cue ball where it is (ball in hand), then aim.
        GameHarness.waitForAim("the player aims", 60000);

        final int[] aim = new int[4];
        final short[] cueLine = new short[4];
        final int startX;
        final int startZ;
        // Snapshot under the harness lock so the game thread cannot change the state mid-read.
        // Copy the values, because quaternion().state is read again after the key press and
        // comparing it with a kept reference would compare the array with itself.
        synchronized (GameHarness.lock()) {
            System.arraycopy(quaternion().state, 0, aim, 0, 4);
            System.arraycopy(((short[][]) view().slots[72])[0], 0, cueLine, 0, 4);
            startX = GameHarness.ball(0).posX;
            startZ = GameHarness.ball(0).posZ;
        }
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.frames(3);
        synchronized (GameHarness.lock()) {
            assertEquals("still aiming", 152, GameHarness.phase());
            int[] turned = quaternion().state;
            // A turn about the vertical changes component 2 only and leaves components 1 and 3 at
            // zero.
            assertTrue("the arrow turns the aim about the vertical", turned[2] != aim[2] && turned[1] == 0 && turned[3] == 0);
            short[] line = ((short[][]) view().slots[72])[0];
            // The cue counts as drawn turned if either of the two end values changed.
            assertTrue("the cue is drawn turned", line[2] != cueLine[2] || line[3] != cueLine[3]);
        }

        GameHarness.key(GameHarness.FIRE);
        assertTrue("fire opens the power meter", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.phase() == 83;
            }
        }));
        // Ten frames pass between the presses, so the power read later is above zero.
        GameHarness.frames(10);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("fire strikes", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = GameHarness.phase();
                // Any of these three phases counts as struck.
                return phase == 76 || phase == 12 || phase == 196;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertTrue("with the power of the meter", cue().state[3] > 0);
        }
        // Compared against the position taken before aiming; a change in X or Z is enough.
        assertTrue("the cue ball moves", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                CommandDispatcher cueBall = GameHarness.ball(0);
                return cueBall.posX != startX || cueBall.posZ != startZ;
            }
        }));
    }

    private static SimEntity view() {
        return (SimEntity) GameHarness.current().slots[9];
    }

    private static SimEntity cue() {
        return (SimEntity) ((SimEntity) GameHarness.match().slots[3]).slots[0];
    }

    private static SimEntity quaternion() {
        return (SimEntity) cue().slots[2];
    }
}

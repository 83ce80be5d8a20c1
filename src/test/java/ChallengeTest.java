import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A challenge chosen from the challenge list starts with its own set-up, and its shot decides it:
 * the third challenge (the 1 into the right side pocket, kind 115) potted straight shows success;
 * played again, a shot that pots nothing shows failure.
 */
public class ChallengeTest {
    @Test
    public void chosenChallengeStartsAndEndsBySuccessOrFailure() {
        // Four presses of DOWN on the game choice select the challenges.
        GameHarness.chooseGame(10000, 4);
        assertTrue("the challenge list", GameHarness.waitForScreen(17, 10000));
        synchronized (GameHarness.lock()) {
            // The list's state[1] counts its challenges.
            assertEquals("twelve challenges", 12, ((SimEntity) GameHarness.settled().slots[18]).state[1]);
        }
        // Two presses of DOWN from the first challenge select the third.
        for (int i = 0; i < 2; i++) {
            GameHarness.key(GameHarness.DOWN);
            GameHarness.frames(2);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", GameHarness.waitForScreen(97, 20000));
        aiming();
        synchronized (GameHarness.lock()) {
            SimEntity challenge = (SimEntity) rules().slots[3];
            assertEquals("challenge 6 of kind 89's list", 115, challenge.kind);
            // Positions are fixed point with 65536 to a metre: 750 * 65536 / 1000 = 49152, i.e.
            // 0.75 m.
            assertEquals("the 1 on its line to the right side pocket", 750 * 65536 / 1000, GameHarness.ball(1).posX);
            // 580 * 65536 / 1000 = 38010 (0.58 m), the cue ball short of the 1 along x.
            assertEquals("the cue ball before it", 580 * 65536 / 1000, GameHarness.ball(0).posX);
            // Flags 0x800 mark a ball as out of play.
            assertEquals("the rack's other balls are not in play", 0x800, GameHarness.ball(3).flags);
        }

        // Sixteen taps to the right turn the aim 1.6 rad clockwise, along the line to the pocket.
        for (int i = 0; i < 16; i++) {
            GameHarness.key(GameHarness.RIGHT);
            GameHarness.frames(2);
        }
        shoot();
        // 0x10000 in match.state[6] is the success message; 0x20000 is failure.
        assertTrue("success is shown", waitForMessage(0x10000));
        synchronized (GameHarness.lock()) {
            // The challenge's state[0] counts the balls potted.
            assertTrue("the 1 went down", ((SimEntity) rules().slots[3]).state[0] >= 1);
        }

        // The results list: continue plays the same challenge again; straight up pots nothing.
        assertTrue("the results list", GameHarness.waitForScreen(142, 30000));
        GameHarness.frames(5);
        // The right soft key on the results list plays the same challenge again.
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue("the game screen again", GameHarness.waitForScreen(97, 20000));
        aiming();
        synchronized (GameHarness.lock()) {
            // The 1 back at its starting x shows that the set-up was restored, not carried over
            // from the first shot.
            assertEquals("the same challenge, set up again", 750 * 65536 / 1000, GameHarness.ball(1).posX);
        }
        // This time the aim is not turned, so the shot goes straight up the table.
        shoot();
        assertTrue("failure is shown", waitForMessage(0x20000));
    }

    private static void aiming() {
        assertTrue("the player aims from where the cue ball lies", GameHarness.waitFor(20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.phase() == 152;
            }
        }));
    }

    private static void shoot() {
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the power meter", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.phase() == 83;
            }
        }));
        // Power is never set directly here, so the 12 frames between the two fires decide the
        // strength of both shots.
        GameHarness.frames(12);
        GameHarness.key(GameHarness.FIRE);
    }

    private static boolean waitForMessage(final int message) {
        return GameHarness.waitFor(60000, new GameHarness.Condition() {
            public boolean holds() {
                // Both the message and a finished match (enabled not 0) are required, so a message
                // shown during play does not end the wait.
                return GameHarness.match().state[6] == message && GameHarness.match().enabled != 0;
            }
        });
    }

    private static SimEntity rules() {
        return (SimEntity) GameHarness.match().slots[6];
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shot stats' bank bit (4, the career's bank XP and banked-game-ball award): the first ball hit
 * meeting the cushion on a pocket's jaw (at the pocket's mouth, Engine.isReachable) is no bank.
 */
public class CareerBankTest {
    @Test
    public void jawIsNoBank() {
        GameHarness.startEightBall(20000);
        SimEntity match = GameHarness.takeBallInHand();
        // The value 3 keeps bank bit 4 clear even though a cushion was met.
        assertEquals("on the side pocket's jaw: no bank", 3, shoot(match, 0x11A00));
    }

    // Ball 3 alone at (0x1800, z), the cue ball behind it, a straight shot at the left cushion: the
    // shot stats once a cushion is met.
    private static int shoot(final SimEntity match, int z) {
        synchronized (GameHarness.lock()) {
            // The other balls are taken off first, so ball 3 and the cue ball alone are placed on
            // the cloth.
            GameHarness.takeOffBalls(match, 1, 15);
            ByteChunk.resetBallAt(0x1800, z, GameHarness.balls(match)[3]);
            ByteChunk.resetBallAt(0x3000, z, GameHarness.balls(match)[0]);
            GameHarness.setAim(match, 189812531, 189812531);
        }
        GameHarness.fireAndStrike(match, 0x2000);
        // A one-element array lets the condition record the last stats it saw. It stays -1 if the
        // condition is never polled.
        final int[] seen = { -1 };
        assertTrue("a cushion is met", GameHarness.waitFor(20000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity stats = (SimEntity) match.slots[7];
                seen[0] = stats.state[5];
                return (stats.state[5] & 2) != 0;
            }
        }));
        return seen[0];
    }
}

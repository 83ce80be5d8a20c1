import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A foul gives the other side ball in hand: the first player breaks and hits no ball (a foul);
 * the turn passes and the second player places the cue ball with the arrows, inside the kitchen
 * while the ball in hand is behind the line, and confirms with fire, which leads to aiming.
 */
public class BallInHandTest {
    @Test
    public void foulGivesBallInHand() {
        GameHarness.startEightBall(20000);
        GameHarness.frames(5);
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        final SimEntity second;
        synchronized (GameHarness.lock()) {
            // Two people at the table: the second side is a person too (kind 161).
            second = new SimEntity(1, 161);
            ((SimEntity[]) match.slots[4])[1] = second;
        }
        assertEquals(19, GameHarness.phase());
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, GameHarness.phase());
        // Aim away from the rack, toward the kitchen's cushion (yaw pi: q = (0, 0, 1, 0)); the meter
        // stopped at the press: a soft push that reaches no ball.
        GameHarness.setAim(match, 0, 1 << 28);
        GameHarness.fireAndStrike(match, 0x300);
        assertTrue("the shot ends and the turn passes", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                // This is an identity check: the side holding the turn must be the very object
                // inserted above.
                return match.slots[3] == second && GameHarness.phase() == 19;
            }
        }));
        final CommandDispatcher cue;
        synchronized (GameHarness.lock()) {
            SimEntity rules = (SimEntity) match.slots[6];
            // The foul code sits in the upper 16 bits of state[5].
            assertEquals("foul: no ball hit", 0x10, rules.state[5] >>> 16);
            assertEquals("ball in hand behind the line", 0, rules.state[9]);
            assertEquals("the HUD tells of the ball in hand", 0x4000, match.state[6]);
            cue = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[0];
            assertEquals("the cue ball is on the cloth", 1, cue.flags);
        }
        int x;
        int z;
        synchronized (GameHarness.lock()) {
            // The start is read under the lock, so the step check below measures from a consistent
            // position.
            x = cue.posX;
            z = cue.posZ;
        }
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        synchronized (GameHarness.lock()) {
            // Each RIGHT press moves the ball 655 units, so two presses add 1310 to X.
            assertEquals("two steps right", x + 2 * 655, cue.posX);
        }
        // A hundred presses go well past the head string, so the limit on Z is what gets tested.
        for (int i = 0; i < 100; i++) {
            GameHarness.key(GameHarness.UP);
        }
        synchronized (GameHarness.lock()) {
            assertTrue("moved up to the head string", cue.posZ < z);
            // Z must stop at 0x18000 and never go below it.
            assertTrue("not out of the kitchen", cue.posZ >= 0x18000);
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("placed: aiming", 152, GameHarness.phase());
        synchronized (GameHarness.lock()) {
            assertEquals(5, match.state[9]);
        }
    }
}

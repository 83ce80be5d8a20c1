import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer plays its turns by itself: in a game of 8-ball against it, the person pushes the cue
 * ball softly away from the rack (a foul); the turn passes to the computer (kind-46 shooter, phase
 * 13) with the ball in hand behind the line. With no key pressed it plans, places the cue ball, aims
 * and strikes, and its turn ends. The table is cleared to one ball that a cue ball placed behind the
 * line can pot straight into the top-left pocket, so the shot also shows that it aims true.
 */
public class ComputerTurnTest {
    @Test
    public void computerPlaysItsTurn() {
        GameHarness.startEightBall(10000);
        GameHarness.frames(5);
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];

        // The person: hand, aim toward the kitchen's cushion (yaw pi), a soft push.
        assertEquals(19, GameHarness.phase());
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, GameHarness.phase());
        // The quaternion's components use 1 << 28 for 1.0, so (0, 0, 1, 0) is a half turn (yaw
        // pi).
        GameHarness.setAim(match, 0, 1 << 28);
        // 0x300 is a soft push beside the 0x2000 used to pot the 8.
        GameHarness.fireAndStrike(match, 0x300);
        assertTrue("the turn passes to the computer", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                // Phase 13 is the computer's controller (kind 46), so the shooter must also be the
                // computer.
                return GameHarness.phase() == 13 && Actor.isComputer((SimEntity) match.slots[3]);
            }
        }));

        // The computer's turn, from here on with no key.
        final SimEntity cpu;
        final CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
        synchronized (GameHarness.lock()) {
            cpu = (SimEntity) match.slots[3];
            // match.state[9] == 3 means ball in hand.
            assertEquals("ball in hand", 3, match.state[9]);
            assertEquals("behind the line", 0, ((SimEntity) match.slots[6]).state[9]);
            // Only the flags are set: balls 2 to 15 leave play and the cue ball and the 1 remain.
            for (int id = 2; id < 16; id++) {
                balls[id].flags = 0x800;
            }
            // Ball 1 at (0.65, 1.25): the line from the top-left pocket through it meets the
            // kitchen 0.3 m behind it.
            ByteChunk.resetBallAt(42598, 81920, balls[1]);
            Actor.markDirty(balls[1]);
            // The computer's level is set to 5 and its phase reset to 0, so it plans again against
            // the changed table.
            cpu.state[2] = 5;
            cpu.phase = 0;
        }
        // Phases 76, 12 and 196 mean that the shot is running.
        assertTrue("it strikes", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = GameHarness.phase();
                return phase == 76 || phase == 12 || phase == 196;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertTrue("its plan was ready", Logic.isPlanReady(cpu));
            assertTrue("with power", ((SimEntity) cpu.slots[0]).state[3] > 0);
            // 0x18000 = 98304 = 1.5 m in z.
            assertTrue("from behind the line", balls[0].posZ >= 0x18000 || balls[0].flags != 1);
        }
        assertTrue("its shot ends and a turn starts", GameHarness.waitFor(60000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = GameHarness.phase();
                // Any of these phases, or a finished match, means the shot is over.
                return phase == 13 || phase == 19 || phase == 152 || match.enabled != 0;
            }
        }));
        synchronized (GameHarness.lock()) {
            // The low five flag bits are 0 once a ball is potted.
            assertTrue("ball 1 went down", (balls[1].flags & 0x1f) == 0);
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A game played to its end: the person, on the 8 with the rest of the solids gone, pots the 8 in a
 * side pocket through the real physics; the 8 decides the frame, the HUD shows the win, the game
 * goes on to the standings, and the left soft key there leads back to the main menu.
 */
public class GameEndTest {
    @Test
    public void eightDecidesTheGame() {
        GameHarness.startEightBall(20000);
        GameHarness.frames(5);
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, BallInHandTest.phase());
        synchronized (GameHarness.lock()) {
            // Late in the frame: the person has the solids and has potted them all, the computer
            // the stripes; left on the table: the 8 by the left side pocket, the cue ball in line.
            SimEntity person = (SimEntity) match.slots[3];
            person.state[0] = 0;
            ((SimEntity[]) match.slots[4])[1].state[0] = 1;
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            for (int i = 1; i < 16; i++) {
                if (i != 8) {
                    balls[i].flags = 0x800;
                    balls[i].posX = balls[i].nextX = -0x10000;
                }
            }
            ByteChunk.resetBallAt(0x1800, 0x10000, balls[8]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls[0]);
            SimEntity rules = (SimEntity) match.slots[6];
            rules.state[9] = 4;
            rules.ready = 1;
            // Aim along -x (yaw pi/2: q = (cos pi/4, 0, sin pi/4, 0)).
            SimEntity aim = (SimEntity) ((SimEntity) person.slots[0]).slots[2];
            aim.state[0] = 189812531;
            aim.state[2] = 189812531;
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("power", 83, BallInHandTest.phase());
        GameHarness.strike(match, 0x2000);
        assertTrue("the shot is played and evaluated", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                return match.state[9] == 11;
            }
        }));
        synchronized (GameHarness.lock()) {
            CommandDispatcher eight = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[8];
            assertEquals("the 8 went down and stays down", 0x800, eight.flags);
            assertEquals("the game is over", 1, match.enabled);
            assertEquals("the shooter won", 4, ((SimEntity) match.slots[6]).state[5] & 0xc);
            assertEquals("the HUD shows the win", 0x1000, match.state[6]);
            assertEquals("the person won", 161, ((SimEntity) match.slots[3]).extra);
        }
        assertTrue("the standings after the result", GameStartTest.waitForScreen(142));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("back at the main menu", GameHarness.waitForMenu(20000));
        synchronized (GameHarness.lock()) {
            assertNull("the match is cleared", match.slots[5]);
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 9-ball: the person, on the 1, hits the 9 first and pots it. A foul: the 9 comes back on the foot
 * spot, the computer gets the ball in hand, and the HUD tells 9-ball's own text.
 */
public class NineBallFoulTest {
    @Test
    public void nineOnAFoulIsSpotted() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", GameStartTest.waitForScreen(56));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", GameStartTest.waitForScreen(97));
        GameHarness.frames(5);
        final SimEntity screen = GameHarness.current();
        final SimEntity match = (SimEntity) screen.slots[13];
        GameHarness.key(GameHarness.FIRE);
        synchronized (GameHarness.lock()) {
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            for (int i = 2; i < 9; i++) {
                balls[i].flags = 0x800;
                balls[i].posX = balls[i].nextX = -0x10000;
            }
            ByteChunk.resetBallAt(0x8000, 0x4000, balls[1]);
            ByteChunk.resetBallAt(0x1800, 0x10000, balls[9]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls[0]);
            ((SimEntity) match.slots[6]).state[9] = 4;
            SimEntity aim = (SimEntity) ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).slots[2];
            aim.state[0] = 189812531;
            aim.state[2] = 189812531;
        }
        GameHarness.key(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        synchronized (GameHarness.lock()) {
            ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).state[3] = 0x2000;
        }
        GameHarness.release(GameHarness.FIRE);
        assertTrue("the shot is evaluated", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                return match.state[9] == 11;
            }
        }));
        synchronized (GameHarness.lock()) {
            CommandDispatcher nine = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[9];
            assertEquals("the 9 back on the table", 1, nine.flags);
            assertEquals("on the foot spot", 0x8000, nine.posZ);
            assertEquals("a foul, the turn passes", 3, ((SimEntity) match.slots[6]).state[5] & 0xf);
            assertEquals("the 9 potted, the lowest ball not hit first", 0x440, match.state[6]);
            assertEquals("the game goes on", 0, match.enabled);
            assertEquals("the computer's turn", 46, ((SimEntity) match.slots[3]).extra);
        }
        GameHarness.frames(5);
        synchronized (GameHarness.lock()) {
            String caption = CommandDispatcher.toText((ByteChunk) ((SimEntity) screen.slots[16]).slots[7]);
            assertEquals("9 ball potted", caption);
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 9-ball from the game choice: the nine balls racked in a diamond (the 10 to the 15 out of play);
 * later the person, on the 1, plays a combination 1 -> 9 into a side pocket through the real
 * physics: the chain counts as a combination and the legal 9 wins the frame.
 */
public class NineBallTest {
    @Test
    public void combinationOnTheNineWins() {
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
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        synchronized (GameHarness.lock()) {
            assertEquals("9-ball", 2, CommandDispatcher.getGameMode(match));
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            assertEquals("the 1 on the foot spot", 0x8000, balls[1].posZ);
            assertTrue("the 9 in the diamond's middle", balls[9].posZ < balls[1].posZ && Math.abs(balls[9].posX - balls[1].posX) < 0x100);
            for (int i = 10; i < 16; i++) {
                assertEquals("ball " + i + " out of play", 0x800, balls[i].flags);
            }
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, BallInHandTest.phase());
        synchronized (GameHarness.lock()) {
            // Left: the 1 and the 9 in line with the left side pocket, the cue ball behind them.
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            for (int i = 2; i < 9; i++) {
                balls[i].flags = 0x800;
                balls[i].posX = balls[i].nextX = -0x10000;
            }
            ByteChunk.resetBallAt(0x1800, 0x10000, balls[9]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls[1]);
            ByteChunk.resetBallAt(0x4800, 0x10000, balls[0]);
            ((SimEntity) match.slots[6]).state[9] = 4;
            SimEntity aim = (SimEntity) ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).slots[2];
            aim.state[0] = 189812531;
            aim.state[2] = 189812531;
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("power", 83, BallInHandTest.phase());
        GameHarness.press(GameHarness.FIRE);
        synchronized (GameHarness.lock()) {
            ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).state[3] = 0x3000;
        }
        GameHarness.release(GameHarness.FIRE);
        assertTrue("the shot is played back", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                return match.state[9] == 9;
            }
        }));
        assertTrue("the shot is evaluated", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                return match.state[9] == 11;
            }
        }));
        synchronized (GameHarness.lock()) {
            int[] chain = (int[]) ((SimEntity) ((SimEntity) match.slots[6]).slots[1]).slots[1];
            assertTrue("the chain cue -> 1 -> 9", chain[0] == 0 && chain[1] == 1 && chain[2] == 9);
            assertEquals("the evaluation: a legal combination on the 9 wins", 4, ((SimEntity) match.slots[6]).state[5] & 0xc);
            assertEquals("the 9 stays down", 0x800, ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[9].flags);
            assertEquals("the shooter won", 4, ((SimEntity) match.slots[6]).state[5] & 0xc);
            assertEquals("the game is over", 1, match.enabled);
            assertEquals("the HUD shows the win", 0x1000, match.state[6]);
        }
    }
}

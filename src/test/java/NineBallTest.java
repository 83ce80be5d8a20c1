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
        GameHarness.startGame(20000, 1);
        GameHarness.frames(5);
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        synchronized (GameHarness.lock()) {
            // Game mode 2 is 9-ball.
            assertEquals("9-ball", 2, CommandDispatcher.getGameMode(match));
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            assertEquals("the 1 on the foot spot", 0x8000, balls[1].posZ);
            // The 9 sits behind the 1 (smaller z) and within 0x100 of its x.
            assertTrue("the 9 in the diamond's middle", balls[9].posZ < balls[1].posZ && Math.abs(balls[9].posX - balls[1].posX) < 0x100);
            for (int i = 10; i < 16; i++) {
                // 0x800 marks a ball off the table. A potted ball carries the same flag further
                // down.
                assertEquals("ball " + i + " out of play", 0x800, balls[i].flags);
            }
        }
        GameHarness.key(GameHarness.FIRE);
        // Fire ends the ball-in-hand placing and goes to aiming, phase 152.
        assertEquals("aiming", 152, GameHarness.phase());
        synchronized (GameHarness.lock()) {
            // Left: the 1 and the 9 in line with the left side pocket, the cue ball behind them.
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            GameHarness.takeOffBalls(match, 2, 8);
            // The 9, the 1 and the cue ball lie on one line at z = 0x10000, 0x1800 apart in x, so
            // the cue ball drives the 1 into the 9.
            ByteChunk.resetBallAt(0x1800, 0x10000, balls[9]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls[1]);
            ByteChunk.resetBallAt(0x4800, 0x10000, balls[0]);
            ((SimEntity) match.slots[6]).state[9] = 4;
            GameHarness.setAim(match, 189812531, 189812531);
        }
        GameHarness.fireAndStrike(match, 0x3000);
        GameHarness.waitForMatchState("the shot is played back", 30000, match, 9);
        synchronized (GameHarness.lock()) {
            // Checked between match states 9 and 11, once the shot has played back and before it
            // is evaluated.
            assertTrue("a combination by the code's own test", ByteChunk.canShoot((SimEntity) ((SimEntity) match.slots[6]).slots[1]));
        }
        GameHarness.waitForMatchState("the shot is evaluated", 30000, match, 11);
        synchronized (GameHarness.lock()) {
            int[] chain = (int[]) ((SimEntity) ((SimEntity) match.slots[6]).slots[1]).slots[1];
            // The chain holds ball numbers in contact order: 0 is the cue ball.
            assertTrue("the chain cue -> 1 -> 9", chain[0] == 0 && chain[1] == 1 && chain[2] == 9);
            assertEquals("the 9 stays down", 0x800, ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[9].flags);
            // The 0xc bits of state[5] carry the outcome, 4 here. The foul test reads the 0xf bits
            // instead.
            assertEquals("the shooter won", 4, ((SimEntity) match.slots[6]).state[5] & 0xc);
            assertEquals("the game is over", 1, match.enabled);
            assertEquals("the HUD shows the win", 0x1000, match.state[6]);
        }
    }
}

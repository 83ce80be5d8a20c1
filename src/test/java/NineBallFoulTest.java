/*
 * Starts a 9-ball game with the ball in hand, takes balls 2 to 8 off the table, and places the 1,
 * the 9 and the cue ball. It then aims and strikes, waits for match state 11, and checks the ball,
 * turn, HUD bits and caption that the foul leaves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 9-ball: the person, on the 1, hits the 9 first and pots it. A foul: the 9 comes back on the foot
 * spot, the computer gets the ball in hand, and the HUD tells 9-ball's own text.
 */
public class NineBallFoulTest {
    @Test
    public void nineOnAFoulIsSpotted() {
        GameHarness.startGame(20000, 1);
        final SimEntity match = GameHarness.takeBallInHand();
        final SimEntity screen = GameHarness.current();
        synchronized (GameHarness.lock()) {
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            GameHarness.takeOffBalls(match, 2, 8);
            // The 9 and the cue ball share z 0x10000, while the 1 sits at (0x8000, 0x4000), away
            // from that line.
            ByteChunk.resetBallAt(0x8000, 0x4000, balls[1]);
            ByteChunk.resetBallAt(0x1800, 0x10000, balls[9]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls[0]);
            ((SimEntity) match.slots[6]).state[9] = 4;
            GameHarness.setAim(match, 189812531, 189812531);
        }
        GameHarness.fireAndStrike(match, 0x2000);
        GameHarness.waitForMatchState("the shot is evaluated", 30000, match, 11);
        synchronized (GameHarness.lock()) {
            CommandDispatcher nine = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[9];
            assertEquals("the 9 back on the table", 1, nine.flags);
            assertEquals("on the foot spot", 0x8000, nine.posZ);
            // Only the low four bits of slots[6].state[5] hold the shot's outcome, and 3 is the
            // foul.
            assertEquals("a foul, the turn passes", 3, ((SimEntity) match.slots[6]).state[5] & 0xf);
            assertEquals("the 9 potted, the lowest ball not hit first", 0x440, match.state[6]);
            assertEquals("the game goes on", 0, match.enabled);
            assertEquals("the computer's turn", 46, ((SimEntity) match.slots[3]).kind);
        }
        // A few frames let the HUD caption in slot 16 take the new text.
        GameHarness.frames(5);
        synchronized (GameHarness.lock()) {
            String caption = CommandDispatcher.toText((ByteChunk) ((SimEntity) screen.slots[16]).slots[7]);
            assertEquals("9 ball potted", caption);
        }
    }
}

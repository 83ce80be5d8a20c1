import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Practice (rule set 2) from the game choice: the person pots the 8 at once, which in a game would
 * lose the frame; in practice the 8 goes to the return rail like every potted ball, nothing is a
 * foul, the game goes on and the same person places the cue ball for the next shot.
 */
public class PracticeTest {
    @Test
    public void eightToTheRailAndPlayOn() {
        GameHarness.startGame(20000, 3);
        GameHarness.frames(5);
        // The match sits in the current screen's slot 13 and the person to play in its slot 3;
        // both are read again after the shot.
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        final SimEntity person = (SimEntity) match.slots[3];
        synchronized (GameHarness.lock()) {
            assertTrue("practice", Actor.isPractice(person));
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, GameHarness.phase());
        synchronized (GameHarness.lock()) {
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            // Positions are 16.16 fixed point (x, z), as ShotTest's 0x3333 for 0.2 shows. The 8
            // goes to (0.09, 1.0) and the cue ball to (0.19, 1.0), on one line.
            ByteChunk.resetBallAt(0x1800, 0x10000, balls[8]);
            ByteChunk.resetBallAt(0x3000, 0x10000, balls[0]);
            ((SimEntity) match.slots[6]).state[9] = 4;
            GameHarness.setAim(match, 189812531, 189812531);
        }
        GameHarness.fireAndStrike(match, 0x2000);
        // Match state 2 is the next shot; reaching it at all shows the potted 8 did not end the
        // game.
        GameHarness.waitForMatchState("the next shot", 40000, match, 2);
        synchronized (GameHarness.lock()) {
            CommandDispatcher eight = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[8];
            // Bits 0x600 of a ball's flags mark the return rail.
            assertTrue("the 8 on the return rail", (eight.flags & 0x600) != 0);
            assertEquals("no foul, no end", 0, ((SimEntity) match.slots[6]).state[5]);
            assertEquals("the game goes on", 0, match.enabled);
            // The turn stays with the person who potted the 8.
            assertEquals("the same person", person, match.slots[3]);
            assertEquals("placing the cue ball", 19, GameHarness.phase());
        }
    }
}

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
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", GameStartTest.waitForScreen(56));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", GameStartTest.waitForScreen(97));
        GameHarness.frames(5);
        SimEntity match = (SimEntity) GameHarness.current().slots[13];
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, BallInHandTest.phase());
        assertEquals("on the side pocket's jaw: no bank", 3, shoot(match, 0x11A00));
    }

    // Ball 3 alone at (0x1800, z), the cue ball behind it, a straight shot at the left cushion: the
    // shot stats once a cushion is met.
    private static int shoot(final SimEntity match, int z) {
        synchronized (GameHarness.lock()) {
            SimEntity person = (SimEntity) match.slots[3];
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            for (int i = 1; i < 16; i++) {
                balls[i].flags = 0x800;
                balls[i].posX = balls[i].nextX = -0x10000;
            }
            ByteChunk.resetBallAt(0x1800, z, balls[3]);
            ByteChunk.resetBallAt(0x3000, z, balls[0]);
            SimEntity aim = (SimEntity) ((SimEntity) person.slots[0]).slots[2];
            aim.state[0] = 189812531;
            aim.state[2] = 189812531;
        }
        GameHarness.key(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        synchronized (GameHarness.lock()) {
            ((SimEntity) ((SimEntity) match.slots[3]).slots[0]).state[3] = 0x2000;
        }
        GameHarness.release(GameHarness.FIRE);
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

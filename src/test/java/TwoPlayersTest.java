import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two players on one phone: Play, Two players, 8-ball. Both players are persons (kind 161) from
 * the player list of rule set 1; the first one misses every ball, and the turn passes to the
 * second with the ball in hand, who plays it himself (no computer's phase).
 */
public class TwoPlayersTest {
    @Test
    public void turnPassesBetweenTwoPersons() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", GameStartTest.waitForScreen(56));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.frames(3);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the mode choice", GameStartTest.waitForScreen(132));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", GameStartTest.waitForScreen(97));
        GameHarness.frames(5);
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        final SimEntity[] players = (SimEntity[]) match.slots[4];
        synchronized (GameHarness.lock()) {
            assertEquals("rule set 1", 1, thesimspool.getRuleSet(match));
            assertEquals("8-ball", 0, CommandDispatcher.getGameMode(match));
            assertEquals(161, players[0].extra);
            assertEquals(161, players[1].extra);
            assertEquals(players[0], match.slots[3]);
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, BallInHandTest.phase());
        synchronized (GameHarness.lock()) {
            // Aim at the head cushion, away from the rack (yaw pi: q = (0, 0, 1, 0)).
            SimEntity aim = (SimEntity) ((SimEntity) players[0].slots[0]).slots[2];
            aim.state[0] = 0;
            aim.state[2] = 1 << 28;
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("power", 83, BallInHandTest.phase());
        GameHarness.press(GameHarness.FIRE);
        synchronized (GameHarness.lock()) {
            ((SimEntity) players[0].slots[0]).state[3] = 0x1000;
        }
        GameHarness.release(GameHarness.FIRE);
        assertTrue("the second person's turn with the ball in hand", GameHarness.waitFor(40000, new GameHarness.Condition() {
            public boolean holds() {
                return match.slots[3] == players[1] && BallInHandTest.phase() == 19;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertEquals("no ball hit: a foul", 0x10, ((SimEntity) match.slots[6]).state[5] >>> 16);
            assertEquals("a foul on the break: ball in hand behind the line", 0, ((SimEntity) match.slots[6]).state[9]);
        }
    }
}

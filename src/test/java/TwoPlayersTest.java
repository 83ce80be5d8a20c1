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
        GameHarness.chooseGame(20000, 2);
        assertTrue("the mode choice", GameHarness.waitForScreen(132, 20000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", GameHarness.waitForScreen(97, 20000));
        GameHarness.frames(5);
        final SimEntity match = (SimEntity) GameHarness.current().slots[13];
        final SimEntity[] players = (SimEntity[]) match.slots[4];
        // The setup is checked under the harness lock, as the foul checks below are, so every slot
        // is read from one settled state.
        synchronized (GameHarness.lock()) {
            assertEquals("rule set 1", 1, thesimspool.getRuleSet(match));
            assertEquals("8-ball", 0, CommandDispatcher.getGameMode(match));
            assertEquals(161, players[0].kind);
            assertEquals(161, players[1].kind);
            assertEquals(players[0], match.slots[3]);
        }
        GameHarness.key(GameHarness.FIRE);
        assertEquals("aiming", 152, GameHarness.phase());
        // Aim at the head cushion, away from the rack (yaw pi: q = (0, 0, 1, 0)).
        GameHarness.setAim(match, 0, 1 << 28);
        GameHarness.fireAndStrike(match, 0x1000);
        assertTrue("the second person's turn with the ball in hand", GameHarness.waitFor(40000, new GameHarness.Condition() {
            public boolean holds() {
                // The wait needs both the turn on the second person and phase 19 (ball in hand).
                // The 40 s gives the missed shot time to end.
                return match.slots[3] == players[1] && GameHarness.phase() == 19;
            }
        }));
        synchronized (GameHarness.lock()) {
            // The unsigned shift keeps the upper 16 bits of state[5] without sign extension. 0x10
            // there marks the foul.
            assertEquals("no ball hit: a foul", 0x10, ((SimEntity) match.slots[6]).state[5] >>> 16);
            assertEquals("a foul on the break: ball in hand behind the line", 0, ((SimEntity) match.slots[6]).state[9]);
        }
    }
}

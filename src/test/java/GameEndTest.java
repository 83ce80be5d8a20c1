import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A game played to its end: the person, on the 8 with the rest of the solids gone, pots the 8 in a
 * side pocket through the real physics; the 8 decides the frame, the HUD shows the win, the game
 * goes on to the view after the match, which shows the result, and the left soft key there leads back
 * to the main menu.
 */
public class GameEndTest {
    @Test
    public void eightDecidesTheGame() {
        GameHarness.startEightBall(20000);
        final SimEntity match = GameHarness.takeBallInHand();
        // Late in the frame, the person on the 8 by the left side pocket: the shot along -x.
        GameHarness.shootTheLastEight(match);
        GameHarness.waitForMatchState("the shot is played and evaluated", 30000, match, 11);
        synchronized (GameHarness.lock()) {
            CommandDispatcher eight = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[8];
            // 0x800 is out of play; "stays down" means the 8 was not put back on the table.
            assertEquals("the 8 went down and stays down", 0x800, eight.flags);
            assertEquals("the game is over", 1, match.enabled);
            // Bits 0xc of the rules' state[5] hold the result; 4 means the shooter won.
            assertEquals("the shooter won", 4, ((SimEntity) match.slots[6]).state[5] & 0xc);
            assertEquals("the HUD shows the win", 0x1000, match.state[6]);
            // Kind 161 is the person, so the shooter who won is the person.
            assertEquals("the person won", 161, ((SimEntity) match.slots[3]).kind);
        }
        assertTrue("the view after the result", GameHarness.waitForScreen(142, 20000));
        GameHarness.frames(5);
        // Its header, its two players (labels 21-23) and its wins row (label 33) show the result.
        assertEquals("You win!", shown(21));
        assertEquals("Player 1: Won", shown(22));
        assertEquals("Computer: Lost", shown(23));
        assertEquals("Wins 1", shown(33));
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("back at the main menu", GameHarness.waitForMenu(20000));
        synchronized (GameHarness.lock()) {
            // The balls (slots[5]) are dropped once the match ends.
            assertNull("the match is cleared", match.slots[5]);
        }
    }

    private static String shown(int item) {
        synchronized (GameHarness.lock()) {
            // Items are looked up by number in the form at the settled screen's slots[2].
            SimEntity label = (SimEntity) thesimspool.getItem(item, (SimEntity) GameHarness.settled().slots[2]);
            return CommandDispatcher.toText((ByteChunk) label.slots[3]);
        }
    }
}

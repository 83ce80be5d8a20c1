import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Results and standings: the after-match commands lead to the lists of kind 142 and their soft-key
 * modes (ByteChunk.updateSoftkeys): -48 the standings (mode 3: -28 / -47), whose Continue (-47)
 * shows the results (mode 2: Menu -103 / Continue 25); Menu goes back to the main menu; -25 shows
 * the results with Back (-97) only (mode 0).
 */
public class ResultsAndStandingsTest {
    @Test
    public void afterMatchListsAndSoftKeys() {
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            // -48 goes through the MIDlet's dispatcher, -25 below through ByteChunk.handleCommand;
            // both under the lock.
            thesimspool.dispatchCommand(-48, GameHarness.navigator());
        }
        assertList(3, -28, -47);
        // The right soft key is Continue (-47): the standings give way to the results in mode 2.
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertList(2, -103, 25);
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("Menu goes to the main menu", GameHarness.waitForMenu(10000));
        // Menu leaves only the main menu on the navigator's stack.
        assertEquals(1, GameHarness.stack().state[1]);

        synchronized (GameHarness.lock()) {
            ByteChunk.handleCommand(-25, GameHarness.navigator());
        }
        // A right command of 0 means no right soft key, so assertList then expects it hidden.
        assertList(0, -97, 0);
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("Back returns to the menu", GameHarness.waitForMenu(10000));
    }

    private static void assertList(final int mode, int left, int right) {
        assertTrue("the list in mode " + mode + " shows", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                // state[13] holds the list's soft-key mode.
                return s != null && s.kind == 142 && s.state[13] == mode;
            }
        }));
        synchronized (GameHarness.lock()) {
            SimEntity s = GameHarness.settled();
            // counters[4] is read as a signed byte, so a command such as -103 compares as
            // expected.
            assertEquals("left soft key", left, (byte) ((SimEntity) ((SimEntity) s.slots[3]).slots[0]).counters[4]);
            assertEquals("right soft key", right, (byte) ((SimEntity) ((SimEntity) s.slots[4]).slots[0]).counters[4]);
            // counters[1] is 1 when the key is shown, 0 when hidden.
            assertEquals("right soft key shown", right != 0 ? 1 : 0, ((SimEntity) ((SimEntity) s.slots[4]).slots[0]).counters[1]);
        }
    }
}

/*
 * Walks the menus using keys, and using commands run straight through ByteChunk.handleCommand.
 * After each step it waits until the settled screen has the expected kind and id. Each screen is
 * then left with a soft key, and the game choice (kind 56, id 9) must come back, so every step
 * starts from the same place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The other screens that Actor.buildItem builds open from what leads to them: Play > Challenges
 * (-9, the list of challenges), Play > Two players (-10, the mode choice), the quit-match question
 * (-14: yes -28, no -97), the notice -4 (Continue = -106 goes on), the optional screen -53 (while
 * the options' flagB is set); -1 and -2 build nothing.
 */
public class RemainingScreensTest {
    @Test
    public void screensOpenAndGoBack() {
        GameHarness.bootToMenu(60000);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice shows", waitForScreen(56, 9));
        // Four DOWNs move from the first entry of the game choice to the fifth, Challenges, whose
        // list must hold 12 entries.
        for (int i = 0; i < 4; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the challenges show", waitForScreen(17, 19));
        assertEquals(12, listCount());
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(waitForScreen(56, 9));
        // The selection is still on Challenges, so two UPs move it to Two players, which the right
        // soft key opens.
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue("the mode choice shows", waitForScreen(132, 17));
        assertEquals(2, listCount());
        synchronized (GameHarness.lock()) {
            assertEquals("built by -10", 1, GameHarness.settled().enabled);
        }
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(waitForScreen(56, 9));

        command(-14);
        assertTrue("the quit-match question shows", waitForScreen(130, 25));
        synchronized (GameHarness.lock()) {
            SimEntity s = GameHarness.settled();
            // The right soft key's command, its counters[4] read as a signed byte, must be the yes
            // command.
            assertEquals(-28, (byte) ((SimEntity) ((SimEntity) s.slots[4]).slots[0]).counters[4]);
        }
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("no goes back", waitForScreen(56, 9));

        command(-4);
        assertTrue("the notice shows", waitForScreen(21, 18));
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue("continue goes on", waitForScreen(56, 9));

        command(-53);
        assertTrue("the optional screen shows", waitForScreen(11, 8));
        synchronized (GameHarness.lock()) {
            assertNull(Actor.buildItem(-1, GameHarness.navigator()));
            assertNull(Actor.buildItem(-2, GameHarness.navigator()));
        }
    }

    /**
     * Runs a command directly, under the harness lock, so it cannot interleave with a frame of the
     * game loop.
     */
    private static void command(int command) {
        synchronized (GameHarness.lock()) {
            ByteChunk.handleCommand(command, GameHarness.navigator());
        }
    }

    private static int listCount() {
        synchronized (GameHarness.lock()) {
            // Slot 18 of the settled screen is its list, and state[1] of that list is its entry
            // count: 12 for the challenges, 2 for the mode choice.
            return ((SimEntity) GameHarness.settled().slots[18]).state[1];
        }
    }

    /**
     * Polls for up to ten seconds; settled may be null while a screen changes, hence the null
     * check.
     */
    private static boolean waitForScreen(final int kind, final int id) {
        return GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.kind == kind && GameHarness.id(s) == id;
            }
        });
    }
}

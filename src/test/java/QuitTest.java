import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Quit: the quit confirmation (-13): no returns to the menu; yes ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitConfirmation() {
        List<Integer> seen = GameHarness.bootToMenu(60000);
        // The last screen seen must be id 7, the main menu, or the soft-key meanings below do not
        // hold.
        assertEquals("boot screens seen " + seen, 7, seen.get(seen.size() - 1).intValue());
        SimEntity menu = GameHarness.current();
        // The stack depth is noted so that No can be shown to leave the stack as it was.
        int depth = GameHarness.stack().state[1];

        // The main menu's left soft key (Exit) sends -13: the question, a kind-130 dialog, id 24.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("the quit question shows", waitForQuestion());
        // No (left soft key, -97) goes back to the same menu.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("no returns to the main menu", GameHarness.waitForMenu(10000));
        // assertSame: the very menu object comes back, not a new one.
        assertSame(menu, GameHarness.current());
        assertEquals(depth, GameHarness.stack().state[1]);
        assertTrue("the MIDlet goes on", !GameHarness.midlet().closing);

        // Yes (right soft key, -96) ends the MIDlet: the command fires on the release.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("the quit question shows again", waitForQuestion());
        // Press and release go in separately so the release reaches the screen directly.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.screen().keyReleased(GameHarness.RIGHT_SOFT);
        assertTrue("yes ends the MIDlet", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.midlet().closing;
            }
        }));
        // The first wait lets a frame under way finish; the frame counter must then stay put
        // through the second.
        sleep(300);
        int frames = GameScreen.frames;
        sleep(300);
        assertEquals("the loop has stopped", frames, GameScreen.frames);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than cutting the wait short unnoticed.
            throw new AssertionError(e);
        }
    }

    private static boolean waitForQuestion() {
        return GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                // settled() can be null while no screen has come to rest, hence the check.
                SimEntity s = GameHarness.settled();
                return s != null && s.kind == 130 && GameHarness.id(s) == 24;
            }
        });
    }
}

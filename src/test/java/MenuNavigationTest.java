import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu navigation: up and down move the selection, fire opens the selected item, back returns to
 * the screen before, the soft keys show their labels and do their commands, and a list longer than
 * the screen scrolls with its arrows.
 */
public class MenuNavigationTest {
    @Test
    public void navigateMainMenu() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.frames(5);
        SimEntity menu = GameHarness.current();
        SimEntity list = (SimEntity) menu.slots[18];

        // Up and down move the selection (wrapping round the ends).
        int count = list.state[1];
        int start = selected(list);
        GameHarness.key(GameHarness.DOWN);
        // The modulo covers a start on the last item, which wraps to 0.
        assertEquals((start + 1) % count, selected(list));
        GameHarness.key(GameHarness.UP);
        assertEquals(start, selected(list));

        // The soft keys show their labels: left Exit (-13), right Select (-98).
        assertSoftKey("left", (SimEntity) menu.slots[3], -13);
        assertSoftKey("right", (SimEntity) menu.slots[4], -98);

        // The list is longer than its view: the arrows show, and the last item scrolls into view.
        SimEntity scroller = (SimEntity) list.slots[7];
        synchronized (GameHarness.lock()) {
            assertTrue("the arrows show", CommandDispatcher.isVisible((SimEntity) list.slots[5])
                    && CommandDispatcher.isVisible((SimEntity) list.slots[6]));
            assertEquals("the list starts at its top", 0, scroller.counters[0]);
        }
        // No step limit: down must reach count - 1.
        while (selected(list) != count - 1) {
            GameHarness.key(GameHarness.DOWN);
        }
        synchronized (GameHarness.lock()) {
            assertTrue("the list scrolled", scroller.counters[0] > 0);
            short[] offset = new short[2];
            // offset[1] of 0 for the selected item is what this test takes as fully in view.
            Engine.computeOffset(offset, Actor.getSelectedChild(list), false, scroller);
            assertEquals("the last item is in view", 0, offset[1]);
        }
        // Down from the last item wraps to item 0 and scrolls the view back to its top.
        GameHarness.key(GameHarness.DOWN);
        assertEquals(0, selected(list));
        synchronized (GameHarness.lock()) {
            assertEquals("back at the top", 0, scroller.counters[0]);
        }

        // Fire opens the selected item (Options, -51: kind 55, screen id 35); back returns.
        while (command(list) != -51) {
            GameHarness.key(GameHarness.DOWN);
        }
        int options = selected(list);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("Options opened", waitForScreen(35));
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("back on the main menu", GameHarness.waitForMenu(10000));
        // After back, the same main menu list still holds its selection.
        assertEquals("the selection is kept", options, selected(list));

        // The right soft key (Select) opens the selected item too.
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue("Options opened by Select", waitForScreen(35));
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForMenu(10000));

        // The left soft key (Exit) asks to quit (screen id 24); its No (left) returns.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("the quit question", waitForScreen(24));
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForMenu(10000));
    }

    private static int selected(SimEntity list) {
        // Every read of entity state in these tests is made under the harness lock.
        synchronized (GameHarness.lock()) {
            return list.state[2];
        }
    }

    private static int command(SimEntity list) {
        synchronized (GameHarness.lock()) {
            // The byte cast keeps the low 8 bits as a signed value, so a stored 0xCD reads back as
            // -51.
            return (byte) Actor.getSelectedChild(list).counters[4];
        }
    }

    private static void assertSoftKey(String side, SimEntity wrapper, int command) {
        synchronized (GameHarness.lock()) {
            SimEntity button = (SimEntity) wrapper.slots[0];
            assertEquals(side + " soft key command", command, (byte) button.counters[4]);
            ByteChunk text = (ByteChunk) ((SimEntity) button.slots[4]).slots[3];
            // strlen over the label bytes must be nonzero: the label has text.
            assertTrue(side + " soft key label", ByteChunk.strlen(text.data) > 0);
        }
    }

    private static boolean waitForScreen(final int id) {
        return GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.id(GameHarness.settled()) == id;
            }
        });
    }
}

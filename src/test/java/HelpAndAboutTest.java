/*
 * Boots to the main menu, opens the help menu and then its first page, and reads the paged box
 * through its fields: box.state[4] is the page index, slots[8] the table of page-start lines, the
 * label's flagA its first shown line and counters[0] its line count. Key presses turn the pages.
 * The test then backs out and checks the about page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help and about: the first help page (-72) shows its title and the start of its long text in a
 * paged message box (kind 197) whose "more" indicator blinks while a page follows; down shows the
 * next page (the box posts -110), up the one before. The about page (-67) shows its text.
 */
public class HelpAndAboutTest {
    @Test
    public void helpPagesAndAbout() {
        GameHarness.bootToMenu(60000);
        assertTrue(GameHarness.waitForMenu(10000));
        GameHarness.open(-11, 10);
        GameHarness.open(-72, 11);
        SimEntity page = GameHarness.settled();
        final SimEntity box = (SimEntity) thesimspool.getItem(4, (SimEntity) page.slots[2]);
        final SimEntity more = (SimEntity) box.slots[4];
        SimEntity label = (SimEntity) box.slots[7];
        synchronized (GameHarness.lock()) {
            assertEquals("Controls", text((SimEntity) thesimspool.getItem(3, (SimEntity) page.slots[2])));
            assertTrue("the text starts with its first line", text(label).startsWith("Aim:"));
            assertEquals("page 0", 0, box.state[4]);
            assertEquals(0, label.flagA);
            // starts[1] is where page 1 begins; if that is below the label's line count, a second
            // page exists.
            assertTrue("the text is longer than one page", ((int[]) box.slots[8])[1] < label.counters[0]);
        }
        final boolean[] seen = new boolean[2];
        assertTrue("the more indicator blinks", GameHarness.waitFor(4000, new GameHarness.Condition() {
            public boolean holds() {
                // Records each indicator state seen, mode zero or not; the wait ends only once
                // both have shown up.
                seen[more.mode != 0 ? 1 : 0] = true;
                return seen[0] && seen[1];
            }
        }));

        GameHarness.key(GameHarness.DOWN);
        synchronized (GameHarness.lock()) {
            assertEquals("page 1", 1, box.state[4]);
            assertEquals("from the first line of page 1", ((int[]) box.slots[8])[1], label.flagA);
        }
        for (int i = 0; i < 3; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.UP);
        synchronized (GameHarness.lock()) {
            // This holds when the four DOWNs reach the last page and DOWN stays there: with 4
            // pages the index goes 1, 2, 3, 3, and UP then gives 2 = 4 − 2.
            assertEquals("the page before the last", pages(box) - 2, box.state[4]);
        }

        // Two left soft presses back out to the main menu.
        GameHarness.key(GameHarness.LEFT_SOFT);
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForMenu(10000));
        GameHarness.open(-67, 15);
        synchronized (GameHarness.lock()) {
            SimEntity about = GameHarness.settled();
            SimEntity aboutBox = (SimEntity) thesimspool.getItem(4, (SimEntity) about.slots[2]);
            assertEquals("About", text((SimEntity) thesimspool.getItem(3, (SimEntity) about.slots[2])));
            assertTrue(text((SimEntity) aboutBox.slots[7]).startsWith("Pool, version"));
        }
    }

    private static int pages(SimEntity box) {
        int[] starts = (int[]) box.slots[8];
        // Page 0 always counts, and each further start below the line count adds a page; for
        // example, starts {0, 6, 12, 18} with 15 lines gives 3.
        int n = 1;
        while (n < starts.length && starts[n] < ((SimEntity) box.slots[7]).counters[0]) {
            n++;
        }
        return n;
    }

    private static String text(SimEntity label) {
        return CommandDispatcher.toText((ByteChunk) label.slots[3]);
    }
}

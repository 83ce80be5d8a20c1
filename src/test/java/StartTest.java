import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Start: the boot sequence (navigator command -105) shows its screens in order and ends on the main menu. */
public class StartTest {
    @Test
    public void bootEndsOnMainMenu() {
        GameHarness.start();
        // The boot pushed its screens on the navigator's stack; the top one shows first.
        final int[] ids;
        // The stack is copied under the lock because it changes as the boot runs.
        synchronized (GameHarness.lock()) {
            SimEntity stack = GameHarness.stack();
            ids = new int[stack.state[1]];
            for (int i = 0; i < ids.length; i++) {
                // slots[4] holds the screens from the bottom (index 0) up; state[1] is their
                // count.
                ids[i] = GameHarness.id(((SimEntity[]) stack.slots[4])[i]);
            }
        }
        assertTrue("the boot put screens on the stack", ids.length > 1);
        assertEquals("the main menu is at the bottom of the boot stack", 7, ids[0]);

        List<Integer> seen = GameHarness.bootToMenu(60000);
        assertTrue("boot screens seen " + seen, !seen.isEmpty() && seen.get(seen.size() - 1).intValue() == 7);
        // Screens come in stack order, top first.
        int position = ids.length;
        // The last seen screen, the menu, is left out. Each id is looked for below the one before
        // it: ids {7, 3, 5} pass for seen [5, 3, 7] and fail for [3, 5, 7].
        for (int i = 0; i < seen.size() - 1; i++) {
            int id = seen.get(i).intValue();
            int at = position - 1;
            while (at >= 0 && ids[at] != id) {
                at--;
            }
            assertTrue("screen " + id + " out of order in " + seen, at >= 0);
            position = at;
        }

        synchronized (GameHarness.lock()) {
            SimEntity menu = GameHarness.current();
            // 121 is the main menu's kind and 48 its list's.
            assertEquals(121, menu.kind);
            SimEntity list = (SimEntity) menu.slots[18];
            assertTrue("the main menu has its list", list != null && list.kind == 48);
            assertTrue("the main menu list has items", list.state[1] > 1);
            assertTrue("an item is selected", Actor.getSelectedChild(list) != null);
        }
    }
}

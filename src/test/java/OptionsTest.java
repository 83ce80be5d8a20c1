/*
 * Opens the options screen and reads each check box from counters[3] of its list child, 1 for on
 * and 0 for off. It presses items 0, 1 and 3 with FIRE and checks the aim guide, sound controller
 * and profile holder they change. It then turns sound back on directly, reopens the screen, and
 * checks that the new list shows the settings as they are at that point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options: the check boxes of the options screen (-51) show the settings (ByteChunk.syncSettings
 * direction 0) and a check box pressed applies them (direction 1 through refreshSettings): the aim
 * guide (registry[16].enabled), sound (the sound controller) and the game option (the session's).
 */
public class OptionsTest {
    @Test
    public void checkBoxesShowAndApplyTheSettings() {
        GameHarness.bootToMenu(60000);
        assertTrue(GameHarness.waitForMenu(10000));
        final SimEntity sound = GameHarness.registry(11);
        GameHarness.open(-51, 35);
        final SimEntity list = (SimEntity) GameHarness.settled().slots[18];
        synchronized (GameHarness.lock()) {
            assertTrue("the options list is the form", GameHarness.registry(4).slots[0] == list);
            assertEquals("aim guide on", 1, list(list, 0));
            assertEquals("sound on (answered yes at the start)", 1, list(list, 1));
        }

        // The selection starts on item 0, so this FIRE toggles the aim guide; item 2 is passed
        // over.
        GameHarness.key(GameHarness.FIRE);
        select(list, 1);
        GameHarness.key(GameHarness.FIRE);
        select(list, 3);
        GameHarness.key(GameHarness.FIRE);
        synchronized (GameHarness.lock()) {
            assertEquals("aim guide off", 0, GameHarness.registry(16).enabled);
            assertEquals("sound off", 0, sound.enabled);
            assertEquals("game option on", 1, Engine.getProfileHolder().ready);
            assertEquals(0, list(list, 0));
            assertEquals(0, list(list, 1));
        }

        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForMenu(10000));
        synchronized (GameHarness.lock()) {
            // Set under the lock, outside the screen, so the reopened list showing 1 proves it
            // reads the controller and not the old boxes.
            sound.enabled = 1;
        }
        GameHarness.open(-51, 35);
        synchronized (GameHarness.lock()) {
            SimEntity shown = (SimEntity) GameHarness.settled().slots[18];
            assertEquals(0, list(shown, 0));
            assertEquals("shown again: sound as it is now", 1, list(shown, 1));
            assertEquals(1, list(shown, 3));
        }
    }

    private static int list(SimEntity list, int i) {
        return CommandDispatcher.getChild(i, list).counters[3];
    }

    private static void select(SimEntity list, int i) {
        // Moves only down, so it depends on the selection reaching index i that way.
        while (list.state[2] != i) {
            GameHarness.key(GameHarness.DOWN);
        }
    }
}

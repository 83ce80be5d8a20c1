/*
 * Writes known values into the current profile (registry 14) and the statistics entity (registry
 * 8). It then restarts the MIDlet through its own exit, which saves, boots the new one and expects
 * every value back. All writes and reads happen under the harness lock so no frame runs between
 * them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A profile's name, experience, level and unlocks, and the statistics and awards, kept across a restart. */
public class ProfileSaveTest {
    @Test
    public void profileAndStatsSurviveRestart() throws Exception {
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            SimEntity profile = (SimEntity) GameHarness.registry(14).slots[1];
            profile.mode = 1;
            Actor.copyStrings(CommandDispatcher.fromString("Ann"), Engine.nameOf(profile));
            profile.state[3] = 12345;
            profile.state[6] = 4;
            ((boolean[]) profile.slots[0])[2] = true;
            ((int[]) profile.slots[4])[2] = 77;
            SimEntity stats = GameHarness.registry(8);
            ((int[]) stats.slots[0])[3] = 9;
            ((int[][]) stats.slots[9])[1][2] = 5;
            ((int[]) stats.slots[1])[11] = 3;
            stats.enabled = 1;
        }
        // Restart ends the program, which saves, and starts a new MIDlet over the same in-memory
        // record store.
        Restart.restart();
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            SimEntity profiles = GameHarness.registry(14);
            SimEntity profile = (SimEntity) profiles.slots[1];
            // After the load, slot 2 of the holder must be the very profile held in slot 1.
            assertEquals(profile, profiles.slots[2]);
            assertEquals(1, profile.mode);
            assertEquals("Ann", CommandDispatcher.toText(Engine.nameOf(profile)));
            assertEquals(12345, profile.state[3]);
            assertEquals(4, profile.state[6]);
            // Only index 2 was set before the restart, so the other three of the four flags must
            // load as false.
            assertArrayEquals(new boolean[] { false, false, true, false }, (boolean[]) profile.slots[0]);
            assertEquals(77, ((int[]) profile.slots[4])[2]);
            SimEntity stats = GameHarness.registry(8);
            assertEquals(9, ((int[]) stats.slots[0])[3]);
            assertEquals(5, ((int[][]) stats.slots[9])[1][2]);
            assertEquals(3, ((int[]) stats.slots[1])[11]);
            assertEquals(1, stats.enabled);
        }
    }
}

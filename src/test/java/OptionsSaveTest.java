import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options chosen on the options screen (aim guide, language), the program ended and started again: as chosen. */
public class OptionsSaveTest {
    @Test
    public void optionsSurviveRestart() throws Exception {
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            // Nothing is saved yet, so the aim guide starts at its default of on.
            assertEquals("defaults on the first start", 1, GameHarness.registry(16).enabled);
        }
        // Main menu item 2: Options; its item 0, the aim guide check box (saves at once).
        open(GameHarness.DOWN, GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        // A few frames pass before the saved value is checked.
        GameHarness.frames(3);
        synchronized (GameHarness.lock()) {
            assertEquals(0, GameHarness.registry(16).enabled);
        }
        // Item 2: the language list; its item 3, French.
        open(GameHarness.DOWN, GameHarness.DOWN);
        // Three downs in the language list, which starts on item 0, select French. Choosing it
        // returns to the main menu.
        open(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertTrue(GameHarness.waitForMenu(10000));
        synchronized (GameHarness.lock()) {
            assertEquals(8, ByteChunk.getLanguage());
        }

        // Both values must now come back from storage, not from memory.
        Restart.restart();
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            assertEquals(0, GameHarness.registry(16).enabled);
            assertEquals(8, ByteChunk.getLanguage());
        }
    }

    // Moves with the keys given, fires, and waits for the next screen to settle.
    private static void open(int... keys) {
        // The wait ends only on a settled screen that differs from the one before the keys.
        final SimEntity before = GameHarness.settled();
        for (int k : keys) {
            GameHarness.key(k);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s != before;
            }
        }));
        GameHarness.frames(3);
    }
}

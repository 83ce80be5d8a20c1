import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Typed codes: '0' held for 3 s turns the code input on; then the digits of a code of the table
 * root.slots[9].slots[3] do what the code is for: 27d sets language d, 7015d sets the store's buy
 * link state (and goes to the main menu).
 */
public class TypedCodesTest {
    @Test
    public void codesSetTheLanguageAndTheStoreLink() {
        GameHarness.bootToMenu(60000);
        assertTrue(GameHarness.waitForMenu(10000));
        final SimEntity input = GameHarness.registry(2);

        // "270" is code 27 followed by language digit 0.
        type("270");
        // Typed language 0 reads back from getLanguage() as 4, not 0.
        assertTrue("language 0 of kind 69's list: de", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return ByteChunk.getLanguage() == 4 && GameHarness.settled() != null;
            }
        }));
        // This wait is separate from the language check because the German title may appear later.
        assertTrue("the main menu again, in German", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.kind == 121 && title(s).equals("Hauptmenü");
            }
        }));

        // "70152" is code 7015 followed by state 2.
        type("70152");
        assertTrue("store buy link state 2", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.registry(13).state[0] == 2 && input.mode == 1;
            }
        }));
    }

    // Holds '0' until the input is on, then types the digits.
    private static void type(String digits) {
        final SimEntity input = GameHarness.registry(2);
        // The key stays down until the 3 s hold turns the input on. The 6 s wait leaves margin.
        GameHarness.press(Canvas.KEY_NUM0);
        assertTrue("the code input is on after 3 s", GameHarness.waitFor(6000, new GameHarness.Condition() {
            public boolean holds() {
                return input.mode != 0;
            }
        }));
        GameHarness.release(Canvas.KEY_NUM0);
        for (int i = 0; i < digits.length(); i++) {
            // Canvas number-key codes run in order from KEY_NUM0, so this works only for '0' to
            // '9'.
            GameHarness.key(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    private static String title(SimEntity screen) {
        SimEntity label = (SimEntity) thesimspool.getItem(3, (SimEntity) screen.slots[2]);
        return CommandDispatcher.toText((ByteChunk) label.slots[3]);
    }
}

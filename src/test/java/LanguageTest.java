import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Language: the device locale "menu" (Actor.languageCode 2) puts the language choice (-39, screen
 * id 12) into the start; choosing Français sets language 8 and the screens after it, built before
 * the choice, show their text in French. A locale with its region ("de-DE") is cut to its language.
 */
public class LanguageTest {
    @Test
    public void localeMenuShowsTheChoiceAndTheChoiceHolds() {
        // Set before start, so the locale is read when the program starts.
        System.setProperty("microedition.locale", "menu");
        GameHarness.start();
        assertTrue("the language choice shows", GameHarness.waitFor(60000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                // Any screen of kind 67 or 130 with state[3] 3 that comes before the choice is
                // answered with the right soft key, so the wait can reach screen id 12.
                if (s != null && (s.kind == 67 || s.kind == 130) && s.state[3] == 3) {
                    GameHarness.screen().keyPressed(GameHarness.RIGHT_SOFT);
                    GameHarness.screen().keyReleased(GameHarness.RIGHT_SOFT);
                }
                return s != null && GameHarness.id(s) == 12;
            }
        }));
        // Code 2, the "menu" locale, holds until a language is chosen.
        assertEquals("no language yet", 2, ByteChunk.getLanguage());
        SimEntity list = (SimEntity) GameHarness.settled().slots[18];
        // No step limit: the loop ends only when down brings the selection to item 3, Français.
        while (list.state[2] != 3) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("Français: language 8", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return ByteChunk.getLanguage() == 8;
            }
        }));
        // The menu was built before the choice and must still show French text.
        GameHarness.bootToMenu(60000);
        assertTrue(GameHarness.waitForMenu(10000));
        synchronized (GameHarness.lock()) {
            SimEntity menu = GameHarness.settled();
            SimEntity title = (SimEntity) thesimspool.getItem(3, (SimEntity) menu.slots[2]);
            assertEquals("Menu principal", CommandDispatcher.toText((ByteChunk) title.slots[3]));
            SimEntity first = CommandDispatcher.getChild(0, (SimEntity) menu.slots[18]);
            assertEquals("Jouer", CommandDispatcher.toText((ByteChunk) ((SimEntity) first.slots[4]).slots[3]));
        }
        // "de-DE" must give the same code as plain German, 4.
        assertEquals("German", 4, Actor.languageCode(CommandDispatcher.fromString("de-DE")));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * More games (-17): each game shows its title, ticker and description; Buy (-20) and Catalogue
 * (-21) come only from the JAD's MG_BUYURI_/MG_CATURI_ links, else the catalogue page (-16);
 * a link the JAD lacks goes back to the main menu; Catalogue, then yes, ends the MIDlet with a
 * pending platformRequest of the link.
 */
public class MoreGamesTest {
    @Test
    public void linksFollowTheJad() {
        GameHarness.bootToMenu(60000);
        // Six downs from the top select More games. This depends on the main menu's order.
        for (int i = 0; i < 6; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the more-games list shows", waitForScreen(28, 21));

        // POOLTOUR has both links, DARTS only the catalogue, CHESS none (the -16 page).
        assertGame("Pool Tour", "The pool tour: play in ten cities around the world.", -20, -21);
        GameHarness.key(GameHarness.RIGHT);
        assertGame("Darts", "Darts: 501 and round the clock against the computer.", -21, 0);
        assertEquals("Aim for the bull!", ticker());
        GameHarness.key(GameHarness.RIGHT);
        assertGame("Chess", "Chess for one or two players, ten levels.", -16, 0);

        // DARTS has no buy link: -22 cannot launch and goes back to the main menu (-103).
        GameHarness.key(GameHarness.LEFT);
        assertGame("Darts", "Darts: 501 and round the clock against the computer.", -21, 0);
        synchronized (GameHarness.lock()) {
            // -22 is sent straight to the navigator under the lock, because Darts' list has no
            // item for it.
            ByteChunk.handleCommand(-22, GameHarness.navigator());
        }
        assertTrue("a refused launch shows the main menu", GameHarness.waitForMenu(10000));
        // A stack depth of 1: only the main menu is left.
        assertEquals(1, GameHarness.stack().state[1]);
        // A refused launch leaves no platformRequest pending.
        assertFalse(GameHarness.midlet().launchPending);

        // More games again (the lists keep their selection: DARTS); left to POOLTOUR, down to
        // Catalogue, Select: the question (-21, id 22), then yes (-23).
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the more-games list shows", waitForScreen(28, 21));
        assertGame("Darts", "Darts: 501 and round the clock against the computer.", -21, 0);
        GameHarness.key(GameHarness.LEFT);
        assertGame("Pool Tour", "The pool tour: play in ten cities around the world.", -20, -21);
        // Down moves to the second link, Catalogue (-21).
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue("the browser question shows", waitForScreen(130, 22));
        // The question alone starts nothing. The request is pending only after yes.
        assertFalse(GameHarness.midlet().launchPending);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.screen().keyReleased(GameHarness.RIGHT_SOFT);
        assertTrue("yes ends the MIDlet", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.midlet().closing;
            }
        }));
        assertTrue(GameHarness.midlet().launchPending);
        // The catalogue link set for POOLTOUR, not the -16 page.
        assertEquals("http://localhost/catalogue/pooltour", GameHarness.midlet().launchUrl);
    }

    private static void assertGame(final String title, final String description, final int first, final int second) {
        // The title is waited for first, so the other checks read the game just moved to.
        boolean shown = GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity form = (SimEntity) GameHarness.settled().slots[2];
                return title.equals(text((SimEntity) thesimspool.getItem(7, form)));
            }
        });
        assertTrue("the title " + title + " shows", shown);
        synchronized (GameHarness.lock()) {
            SimEntity form = (SimEntity) GameHarness.settled().slots[2];
            assertEquals(description, text((SimEntity) thesimspool.getItem(9, form)));
            SimEntity links = (SimEntity) thesimspool.getItem(4, form);
            // The link list holds two items when both links exist, else one.
            assertEquals("links of " + title, second != 0 ? 2 : 1, links.state[1]);
            assertEquals(first, (byte) CommandDispatcher.getChild(0, links).counters[4]);
            if (second != 0) {
                assertEquals(second, (byte) CommandDispatcher.getChild(1, links).counters[4]);
            }
        }
    }

    private static String ticker() {
        synchronized (GameHarness.lock()) {
            return CommandDispatcher.toText((ByteChunk) ((SimEntity) GameHarness.settled().slots[14]).slots[7]);
        }
    }

    private static String text(SimEntity label) {
        return CommandDispatcher.toText((ByteChunk) label.slots[3]);
    }

    private static boolean waitForScreen(final int kind, final int id) {
        return GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.kind == kind && GameHarness.id(s) == id;
            }
        });
    }
}

/*
 * Puts known numbers into the statistics entity (registry 8) and into the current profile. It then
 * opens the stats table, the career page and the profiles page by keys and compares the text of
 * their labels. The win percentage and the total are not fixed strings: they are worked out with
 * Engine.winPercent and Actor.sumAt over the same entity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stats and profiles: opening the stats table (-52) and Select on a game of it write the games'
 * numbers from the stats record (root.slots[9].slots[8]) into their columns; the career page (-46)
 * and the profiles page (-50) show the profiles' level and experience.
 */
public class StatsAndProfilesTest {
    @Test
    public void screensShowTheKeptNumbers() {
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            // Index 1 of each per-game array is the column that a single DOWN and Select in the
            // table will show.
            SimEntity stats = GameHarness.registry(8);
            ((int[]) stats.slots[3])[1] = 5;   // 9-ball: won
            ((int[]) stats.slots[2])[1] = 2;   //         lost
            ((int[]) stats.slots[7])[1] = 4;
            ((int[]) stats.slots[4])[1] = 31;
            ((int[]) stats.slots[5])[1] = 3;
            ((int[]) stats.slots[0])[2] = 1;   // one award
            // Slot 2 of the profile holder is the profile in use; state[6] = 2 and state[3] = 140
            // must come back as Level 2 and Experience 140.
            SimEntity profile = (SimEntity) Engine.getProfileHolder().slots[2];
            profile.state[6] = 2;
            profile.state[3] = 140;
        }
        // Statistics is the fourth item of the main menu.
        for (int i = 0; i < 3; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the stats table shows", waitForScreen(87));
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        final String[] column = { "7", "5", "", "4", "31", "3" };
        synchronized (GameHarness.lock()) {
            // The third cell starts empty and is filled here, under the lock, from
            // Engine.winPercent for game 1.
            column[2] = String.valueOf(Engine.winPercent(1, GameHarness.registry(8)));
        }
        assertTrue("the 9-ball column shows its numbers", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity form = (SimEntity) GameHarness.settled().slots[2];
                for (int n = 0; n < 6; n++) {
                    // Items 10 to 15 of the form are the six cells of the column; any mismatch
                    // keeps the wait polling until its five seconds run out.
                    if (!column[n].equals(text((SimEntity) thesimspool.getItem(10 + n, form)))) {
                        return false;
                    }
                }
                // Item 4 must show Actor.sumAt at index 0 of the same statistics entity.
                return String.valueOf(Actor.sumAt(0, GameHarness.registry(8))).equals(text((SimEntity) thesimspool.getItem(4, form)));
            }
        }));

        // Back, up to Career; its rows; Select opens the profiles.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForMenu(10000));
        // Back leaves the selection on Statistics, so two UPs reach Career.
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the career page shows", waitForScreen(184));
        synchronized (GameHarness.lock()) {
            SimEntity list = (SimEntity) GameHarness.settled().slots[18];
            assertEquals("Level 2", row(list, 1));
            assertEquals("Experience 140", row(list, 2));
            assertEquals("Awards 1", row(list, 3));
        }
        GameHarness.key(GameHarness.RIGHT_SOFT);
        assertTrue("the profiles page shows", waitForScreen(151));
        synchronized (GameHarness.lock()) {
            SimEntity list = (SimEntity) GameHarness.settled().slots[18];
            SimEntity holder = Engine.getProfileHolder();
            // The current profile is row 0 when holder slot 2 is the entity in slot 1, otherwise
            // row 1; that row is labelled Player 1 or Player 2.
            int current = holder.slots[2] == holder.slots[1] ? 0 : 1;
            assertEquals("Player " + (current + 1) + ": Level 2, Experience 140", row(list, current));
        }
    }

    private static String row(SimEntity list, int i) {
        // The text of row i is the label in slot 4 of list child i.
        return text((SimEntity) CommandDispatcher.getChild(i, list).slots[4]);
    }

    private static String text(SimEntity label) {
        return CommandDispatcher.toText((ByteChunk) label.slots[3]);
    }

    /**
     * Matches on kind alone; settled may be null while a screen changes.
     */
    private static boolean waitForScreen(final int kind) {
        return GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.kind == kind;
            }
        });
    }
}

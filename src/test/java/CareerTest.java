import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The career through a game played to its end: the person, one pot short of level 2, pots the 8
 * for the win. The pot and the win give experience, the level-up to 2 unlocks the computer's next
 * level (ByteChunk.getLevelTier), the award check at the end records the first-win award with its
 * experience, and the 8-ball column of the stats screen shows the kept numbers. After a restart the
 * level and experience are still there, and the computer plays at the level unlocked.
 */
public class CareerTest {
    @Test
    public void gameGivesExperienceLevelAwardAndStats() throws Exception {
        // The profile's level and experience are set only once the main menu is settled, so the
        // changes go into the profile the game then plays with.
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        final SimEntity profile = (SimEntity) Engine.getProfileHolder().slots[2];
        final SimEntity stats = GameHarness.registry(8);
        // Written under the loop's lock so that no frame sees level and experience half changed.
        synchronized (GameHarness.lock()) {
            profile.state[6] = 1;
            // 290 experience leaves the one pot (10) to reach the 300 that the check below takes
            // as level 2.
            profile.state[3] = 290;
        }
        GameHarness.startEightBall(20000);
        final SimEntity match = GameHarness.takeBallInHand();
        GameHarness.shootTheLastEight(match);
        GameHarness.waitForMatchState("the game is won", 30000, match, 11);
        synchronized (GameHarness.lock()) {
            assertEquals("the person won", 1, match.enabled);
            // 290 + 10 (the pot) = 300: level 2; + 30 (the win) + 80 (the first-win award).
            assertEquals("level 2", 2, profile.state[6]);
            assertEquals("experience", 410, profile.state[3]);
            // The first value of registry 8's first array records the first-win award.
            assertEquals("the first-win award is recorded", 1, ((int[]) stats.slots[0])[0]);
            // The profile holder's slots[3] holds the computer's unlocked level at state[0].
            assertEquals("the computer's next level is unlocked", 2,
                    ((SimEntity) Engine.getProfileHolder().slots[3]).state[0]);
        }
        // After the win comes the standings screen (kind 142); its left soft key leads back to the
        // main menu.
        assertTrue("the standings after the result", GameHarness.waitForScreen(142, 20000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("back at the main menu", GameHarness.waitForMenu(20000));
        // Three presses of DOWN on the main menu, then fire, open the stats table (kind 87).
        for (int i = 0; i < 3; i++) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the stats table", GameHarness.waitForScreen(87, 20000));
        GameHarness.key(GameHarness.FIRE);
        // 8-ball: played 1, won 1, 100 %, best run 1, pots 1, fouls 0.
        final String[] column = { "1", "1", "100", "1", "1", "0" };
        // Items 4 to 9 of the settled screen's form hold the six values, in the order of the
        // column array.
        assertTrue("the 8-ball column shows the game", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity form = (SimEntity) GameHarness.settled().slots[2];
                for (int n = 0; n < 6; n++) {
                    SimEntity label = (SimEntity) thesimspool.getItem(4 + n, form);
                    if (!column[n].equals(CommandDispatcher.toText((ByteChunk) label.slots[3]))) {
                        return false;
                    }
                }
                return true;
            }
        }));

        // The progress is kept across a restart (the profile came into play with the game), and the
        // computer of the next game plays at the raised opponent's level.
        Restart.restart();
        GameHarness.startEightBall(20000);
        synchronized (GameHarness.lock()) {
            SimEntity kept = (SimEntity) Engine.getProfileHolder().slots[2];
            assertEquals("level kept", 2, kept.state[6]);
            assertEquals("experience kept", 410, kept.state[3]);
            // The match's slots[4] holds the players; index 1 is the computer, and its state[2] is
            // its level.
            SimEntity cpu = ((SimEntity[]) GameHarness.match().slots[4])[1];
            assertEquals("the computer's level", 2, cpu.state[2]);
        }
    }
}

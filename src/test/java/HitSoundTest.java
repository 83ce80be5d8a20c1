/*
 * Reaches the 8-ball game screen from the menu, then plays two shots by hand while holding
 * GameHarness.lock() the whole time. Each shot writes aim values into the cue, calls Actor.strike,
 * and runs ByteChunk.stepPhysics in steps of 100 until a clip lands on the sound channel. Each
 * clip must be the first of one of the three hit-sound entries, and its Player must be STARTED.
 * The first shot checks a cushion contact, the second a ball contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Hit sounds: in a game, a shot's cushion and ball contacts (ByteChunk.stepPhysics) start hit sounds
 * on the channel.
 */
public class HitSoundTest {
    @Test
    public void contactsPlayHitSounds() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.id(GameHarness.settled()) == 9;
            }
        }));
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game", GameHarness.waitFor(20000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.kind == 97;
            }
        }));
        synchronized (GameHarness.lock()) {
            SimEntity match = ByteChunk.getFirstChild(GameHarness.registry(7));
            SimEntity world = (SimEntity) match.slots[2];
            CommandDispatcher cueBall = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[0];
            SimEntity cue = (SimEntity) ((SimEntity) match.slots[3]).slots[0];
            SimEntity channel = ((Actor) GameHarness.registry(11).slots[0]).state;
            SimEntity hits = (SimEntity) ((SimEntity) ((SimEntity) GameHarness.registry(11).slots[1]).slots[0]).slots[0];

            // Across the table from the baulk spot: the cue ball meets a side cushion, no ball.
            aim(cue, 0x5A82799A, 0x5A82799A);
            cue.state[3] = 0x8000;
            Actor.strike(match);
            assertHit(hits, runToHit(world, channel));
            // match.state[0] stays 0 until a ball contact is logged, so this hit came from a
            // cushion.
            assertEquals("no ball contact before it", 0, match.state[0]);
            // Runs the first shot out until world.mode turns nonzero, before the cue ball is reset
            // for the break.
            while (world.mode == 0) {
                ByteChunk.stepPhysics(100, world);
            }

            // The break from the spot: ball contacts (logged in the match) play too.
            ByteChunk.resetBallAt(32768, 98304, cueBall);
            aim(cue, 1 << 28, 0);
            cue.state[3] = 0x10000;
            Actor.strike(match);
            assertHit(hits, runToHit(world, channel));
            assertTrue("a ball contact", match.state[0] > 0);
        }
    }

    private static void aim(SimEntity cue, int w, int y) {
        // Only entries 0 and 2 take the arguments; entries 1 and 3 are zeroed.
        int[] q = ((SimEntity) cue.slots[2]).state;
        q[0] = w;
        q[1] = 0;
        q[2] = y;
        q[3] = 0;
    }

    /** Steps the physics until a contact puts a clip on the channel. */
    private static SimEntity runToHit(SimEntity world, SimEntity channel) {
        // Cleared first so that a clip left from before does not count. After 500 steps with no
        // clip, null is returned and assertHit fails on it.
        channel.slots[0] = null;
        for (int n = 0; n < 500 && channel.slots[0] == null; n++) {
            ByteChunk.stepPhysics(100, world);
        }
        return (SimEntity) channel.slots[0];
    }

    private static void assertHit(SimEntity hits, SimEntity clip) {
        assertNotNull("a hit sound", clip);
        boolean hit = false;
        for (int i = 0; i < 3; i++) {
            hit |= ((Actor) thesimspool.getItem(i, hits)).first == clip;
        }
        assertTrue("one of the hit sounds", hit);
        assertEquals("it plays", Player.STARTED, ((Player) clip.slots[2]).getState());
    }
}

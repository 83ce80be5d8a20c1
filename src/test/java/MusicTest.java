/*
 * Boots to the main menu and checks the clip on the sound channel: it must be the first entry of
 * the sounds table, and its Player must be started and looping. The test then goes Play, 8-ball
 * and waits until both the channel clip and sounds.slots[1] are cleared. The Player is kept in a
 * local so its state can still be read after those slots are emptied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music: the menu music plays on the channel in the menus and stops when a game screen opens. */
public class MusicTest {
    @Test
    public void musicInMenusStopsForGame() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        final SimEntity sounds = (SimEntity) GameHarness.registry(11).slots[1];
        final SimEntity channel = ((Actor) GameHarness.registry(11).slots[0]).state;
        final Player music;
        synchronized (GameHarness.lock()) {
            SimEntity clip = (SimEntity) channel.slots[0];
            assertNotNull("a clip on the channel", clip);
            SimEntity table = (SimEntity) ((SimEntity) sounds.slots[1]).slots[0];
            assertEquals("it is the menu music", ((Actor) thesimspool.getItem(0, table)).first, clip);
            music = (Player) clip.slots[2];
            assertEquals("the music plays", Player.STARTED, music.getState());
            assertEquals("it loops", 1, channel.mode);
        }

        // Play > 8-ball: the game screen (kind 97) opens and the music stops.
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.id(GameHarness.settled()) == 9;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertEquals("still playing in the game choice", Player.STARTED, music.getState());
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the music stops when the game opens", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                // Both references must be gone: the clip on the channel and the table holding the
                // menu music.
                return channel.slots[0] == null && sounds.slots[1] == null;
            }
        }));
        synchronized (GameHarness.lock()) {
            // During a screen change the incoming screen sits in manager().slots[1]; when that is
            // null, the current screen is read instead.
            SimEntity incoming = (SimEntity) GameHarness.manager().slots[1];
            assertEquals("the game screen opens", 97, (incoming != null ? incoming : GameHarness.current()).kind);
            // In the MIDP media API, a stopped Player falls back from STARTED to PREFETCHED.
            assertEquals("its player is stopped", Player.PREFETCHED, music.getState());
        }
    }
}

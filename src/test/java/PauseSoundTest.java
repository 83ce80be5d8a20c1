/*
 * Checks that pausing the MIDlet pauses its music and that resuming restarts it. The test boots to
 * the main menu and reaches the music Player through the first Actor in registry 11. After
 * pauseApp the sound manager's mode must be 1 and the player PREFETCHED. After startApp the mode
 * must be 0 and the player STARTED again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Pausing the program pauses the sound; resuming starts again what was running. */
public class PauseSoundTest {
    @Test
    public void pauseAndResumeSound() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        thesimspool midlet = GameHarness.midlet();
        final SimEntity audio = thesimspool.getSoundManager();
        SimEntity channel = ((Actor) GameHarness.registry(11).slots[0]).state;
        final Player music = (Player) ((SimEntity) channel.slots[0]).slots[2];
        assertEquals(Player.STARTED, music.getState());

        midlet.pauseApp();
        synchronized (GameHarness.lock()) {
            assertEquals("paused", 1, audio.mode);
            assertEquals("the music stops", Player.PREFETCHED, music.getState());
        }
        // The frames run while paused, so the game loop gets the chance to start the music on its
        // own; the player must still be PREFETCHED afterwards.
        GameHarness.frames(3);
        synchronized (GameHarness.lock()) {
            assertEquals("and stays stopped", Player.PREFETCHED, music.getState());
        }

        midlet.startApp();
        synchronized (GameHarness.lock()) {
            assertEquals("resumed", 0, audio.mode);
            assertEquals("the music plays again", Player.STARTED, music.getState());
        }
        GameHarness.frames(3);
        synchronized (GameHarness.lock()) {
            assertEquals("and goes on", Player.STARTED, music.getState());
        }
    }
}

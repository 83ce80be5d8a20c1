/*
 * Toggles the Sound check box in Options and follows both the sound controller (registry 11) and
 * the music Player. The test first steps down the main menu until the selected item's command is
 * -51, then opens Options and moves to its second item. The first fire must set the controller's
 * enabled to 0 and stop the player. The second fire must set it back to 1 and start the player
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound option: its check box in Options stops the sound and starts it again. */
public class SoundOptionTest {
    @Test
    public void soundOffAndOn() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        final SimEntity controller = GameHarness.registry(11);
        SimEntity channel = ((Actor) controller.slots[0]).state;
        final Player music = (Player) ((SimEntity) channel.slots[0]).slots[2];
        assertEquals(Player.STARTED, music.getState());

        // Options (-51): its second item is the Sound check box.
        SimEntity list = (SimEntity) GameHarness.current().slots[18];
        // The loop has no count of its own; it ends only when an item with command -51 becomes
        // selected.
        while (command(list) != -51) {
            GameHarness.key(GameHarness.DOWN);
        }
        GameHarness.key(GameHarness.FIRE);
        assertTrue("Options opened", GameHarness.waitFor(10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.id(GameHarness.settled()) == 35;
            }
        }));
        // A few frames pass so the opened screen is running before the keys reach it.
        GameHarness.frames(3);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("sound off: the music stops", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return controller.enabled == 0 && music.getState() != Player.STARTED;
            }
        }));
        GameHarness.frames(5);
        synchronized (GameHarness.lock()) {
            assertTrue("and stays off", music.getState() != Player.STARTED);
        }
        // The selection is still on the check box, so fire flips it back on.
        GameHarness.key(GameHarness.FIRE);
        assertTrue("sound on: the music plays again", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return controller.enabled == 1 && music.getState() == Player.STARTED;
            }
        }));
    }

    private static int command(SimEntity list) {
        synchronized (GameHarness.lock()) {
            // counters[4] holds the item's command; the byte cast restores its sign, so it can
            // compare equal to -51.
            return (byte) Actor.getSelectedChild(list).counters[4];
        }
    }
}

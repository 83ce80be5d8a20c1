import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the fine aim option on (options item 3, the profile holder's ready flag), fire while
 * aiming leads to fine aim (phase 86): a held arrow turns the aim, fire opens the power meter.
 */
public class FreeCameraTest {
    @Test
    public void freeCameraBeforeThePower() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        synchronized (GameHarness.lock()) {
            // The profile holder's ready flag is the fine aim option.
            Engine.getProfileHolder().ready = 1;
        }
        // The harness starts the game once per JVM, so the option is turned off again in finally;
        // otherwise later tests would aim in fine aim.
        try {
            GameHarness.startEightBall(20000);
            GameHarness.waitForAim("the player aims", 60000);
            GameHarness.key(GameHarness.FIRE);
            GameHarness.frames(3);
            final int yaw;
            synchronized (GameHarness.lock()) {
                assertEquals("fire leads to fine aim", 86, GameHarness.phase());
                // state[2] is the aim quaternion's component 2, which changes when the yaw turns.
                yaw = aim().state[2];
            }
            // The arrow is held for ten frames rather than tapped, to show that holding it turns
            // the aim.
            GameHarness.press(GameHarness.LEFT);
            GameHarness.frames(10);
            GameHarness.release(GameHarness.LEFT);
            synchronized (GameHarness.lock()) {
                assertTrue("the held arrow turns the aim", aim().state[2] != yaw);
            }
            GameHarness.key(GameHarness.FIRE);
            GameHarness.frames(3);
            assertEquals("fire opens the power meter", 83, GameHarness.phase());
        } finally {
            synchronized (GameHarness.lock()) {
                Engine.getProfileHolder().ready = 0;
            }
        }
    }

    private static SimEntity aim() {
        return (SimEntity) ((SimEntity) ((SimEntity) GameHarness.match().slots[3]).slots[0]).slots[2];
    }
}

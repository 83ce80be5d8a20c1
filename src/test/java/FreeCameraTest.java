import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the free camera option on (options item 3, the profile holder's ready flag), fire while
 * aiming leads to the free camera (phase 86): a held arrow turns the aim, fire opens the power meter.
 */
public class FreeCameraTest {
    @Test
    public void freeCameraBeforeThePower() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        synchronized (GameHarness.lock()) {
            Engine.getSession().ready = 1;
        }
        try {
            GameHarness.frames(5);
            GameHarness.key(GameHarness.FIRE);
            assertTrue("the game choice", GameStartTest.waitForScreen(56));
            GameHarness.frames(5);
            GameHarness.key(GameHarness.FIRE);
            assertTrue("the game screen", GameStartTest.waitForScreen(97));
            long end = System.currentTimeMillis() + 60000;
            while (phase() != 152 || ((SimEntity) match().slots[3]).extra != 161) {
                assertTrue("the player aims", System.currentTimeMillis() < end);
                if (phase() == 19) {
                    GameHarness.key(GameHarness.FIRE);
                }
                GameHarness.frames(2);
            }
            GameHarness.key(GameHarness.FIRE);
            GameHarness.frames(3);
            final int yaw;
            synchronized (GameHarness.lock()) {
                assertEquals("fire leads to the free camera", 86, phase());
                yaw = aim().state[2];
            }
            GameHarness.press(GameHarness.LEFT);
            GameHarness.frames(10);
            GameHarness.release(GameHarness.LEFT);
            synchronized (GameHarness.lock()) {
                assertTrue("the held arrow turns the aim", aim().state[2] != yaw);
            }
            GameHarness.key(GameHarness.FIRE);
            GameHarness.frames(3);
            assertEquals("fire opens the power meter", 83, phase());
        } finally {
            synchronized (GameHarness.lock()) {
                Engine.getSession().ready = 0;
            }
        }
    }

    static SimEntity match() {
        return ByteChunk.getFirstChild(GameHarness.registry(7));
    }

    private static SimEntity aim() {
        return (SimEntity) ((SimEntity) ((SimEntity) match().slots[3]).slots[0]).slots[2];
    }

    static int phase() {
        synchronized (GameHarness.lock()) {
            SimEntity screen = GameHarness.current();
            if (screen == null || screen.extra != 97 || screen.state[5] < 0) {
                return 0;
            }
            return ((SimEntity[]) screen.slots[10])[screen.state[5]].extra;
        }
    }
}

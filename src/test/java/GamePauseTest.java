import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The application is paused (hidden) during a game: on its return the game stands still behind the
 * in-game question; answered No, the game screen is back and the game goes on.
 */
public class GamePauseTest {
    @Test
    public void pausedGameWaitsBehindTheQuestion() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", GameStartTest.waitForScreen(56));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", GameStartTest.waitForScreen(97));
        GameHarness.frames(5);
        assertEquals(19, FreeCameraTest.phase());

        GameHarness.screen().hideNotify();
        GameHarness.frames(5);
        GameHarness.screen().showNotify();
        assertTrue("the question over the game", GameStartTest.waitForScreen(130));
        synchronized (GameHarness.lock()) {
            assertTrue("the game is paused", thesimspool.isPaused(FreeCameraTest.match()));
        }
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("No: back to the game", GameStartTest.waitForScreen(97));
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game goes on", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return FreeCameraTest.phase() == 152;
            }
        }));
    }
}

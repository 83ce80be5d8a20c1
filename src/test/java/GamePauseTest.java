import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The application is paused (hidden) during a game: on its return the game stands still behind the
 * in-game question; answered No, the game screen is back (its new table view with the balls and the
 * caption's ticker) and the game goes on.
 */
public class GamePauseTest {
    @Test
    public void pausedGameWaitsBehindTheQuestion() {
        GameHarness.startEightBall(20000);
        GameHarness.frames(5);
        // Phase 19 is the ball in hand at the start of the game.
        assertEquals(19, GameHarness.phase());

        // Hiding and then showing the screen acts as the device leaving and returning to the
        // application.
        GameHarness.screen().hideNotify();
        GameHarness.frames(5);
        GameHarness.screen().showNotify();
        // Kind 130 is the in-game question.
        assertTrue("the question over the game", GameHarness.waitForScreen(130, 20000));
        synchronized (GameHarness.lock()) {
            assertTrue("the game is paused", thesimspool.isPaused(GameHarness.match()));
        }
        // The left soft key answers No.
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue("No: back to the game", GameHarness.waitForScreen(97, 20000));
        assertTrue("the balls and the caption are drawn again", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity game = GameHarness.current();
                SimEntity view = (SimEntity) game.slots[9];
                // Drawn again means that the view's first item has a non-zero mode and the caption
                // (slots[16]) hangs under the new view.
                return ((SimEntity[]) view.slots[8])[0].mode != 0 && Engine.getParent((SimEntity) game.slots[16]) == view;
            }
        }));
        // Fire at phase 19 takes the ball in hand as it lies and leads to aiming (152).
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game goes on", GameHarness.waitFor(5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.phase() == 152;
            }
        }));
    }
}

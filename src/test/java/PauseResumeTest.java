import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause and resume: pauseApp/startApp and hideNotify/showNotify stop and restart the program; the first key release after a resume is dropped. */
public class PauseResumeTest {
    @Test
    public void pauseAndResume() throws Exception {
        GameHarness.start();
        GameHarness.frames(5);
        thesimspool midlet = GameHarness.midlet();
        GameScreen screen = GameHarness.screen();

        // Both routes, the MIDlet's pauseApp and the screen's hideNotify, must give the same
        // paused state and the same resume.
        midlet.pauseApp();
        checkPaused(midlet, screen);
        midlet.startApp();
        checkResumed(midlet, screen);

        screen.hideNotify();
        checkPaused(midlet, screen);
        screen.showNotify();
        checkResumed(midlet, screen);
    }

    private static void checkPaused(thesimspool midlet, GameScreen screen) throws Exception {
        assertTrue(midlet.paused);
        GameHarness.frames(2);
        int time = screen.time;
        // The 300 ms wait is long enough for a running loop to move the timeline, so an unchanged
        // time shows it stands.
        Thread.sleep(300);
        assertEquals("the timeline stands still while paused", time, screen.time);
        // Keys are not taken while paused.
        synchronized (GameHarness.lock()) {
            // The lock holds off the game thread, so the count is read right after the key with
            // nothing handled in between.
            screen.keyPressed(GameHarness.DOWN);
            assertEquals(0, midlet.eventCount);
        }
    }

    private static void checkResumed(thesimspool midlet, GameScreen screen) {
        assertFalse(midlet.paused);
        int time = screen.time;
        // Five frames give the restarted loop room to move the timeline.
        GameHarness.frames(5);
        assertTrue("the timeline runs again", screen.time > time);
        synchronized (GameHarness.lock()) {
            // A release left over from before the pause is dropped...
            screen.keyReleased(GameHarness.DOWN);
            assertEquals(0, midlet.eventCount);
            // The dropped release also clears the pending flag, so only the following press and
            // release count.
            assertFalse(midlet.pendingRelease);
            // ...the next keys are taken.
            screen.keyPressed(GameHarness.DOWN);
            screen.keyReleased(GameHarness.DOWN);
            // One press and one release count as two events.
            assertEquals(2, midlet.eventCount);
        }
    }
}

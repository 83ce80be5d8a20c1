import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The aim guide follows its option (options item 0, the kind-110 record's enabled): off, a game traces
 * no guide and hides the ghost ball; on, a turn of the aim traces the guide, each segment starting and
 * ending a ball's radius from the balls (ByteChunk.updateSegments), and shows the ghost ball.
 */
public class AimGuideTest {
    @Test
    public void guideFollowsTheOption() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        // Fire here toggles the first check box, the aim guide, from on to off.
        GameHarness.open(-51, 35);
        GameHarness.frames(3);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.frames(3);
        synchronized (GameHarness.lock()) {
            assertEquals("the first check box switches the aim guide off", 0, GameHarness.registry(16).enabled);
        }
        GameHarness.key(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForMenu(10000));
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.UP);

        GameHarness.startEightBall(20000);
        GameHarness.waitForAim("the player aims", 60000);
        // Turning the aim makes the game retrace, so the off checks below see a fresh trace.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.frames(3);
        final SimEntity guide = (SimEntity) GameHarness.match().slots[1];
        synchronized (GameHarness.lock()) {
            assertEquals("off: no guide traced", 0, guide.state[0]);
            assertEquals("off: no ghost ball", 0, ghost().mode);
            // The option is switched on in the registry under the lock, not through the menu. The
            // next turn of the aim then retraces with the guide enabled.
            GameHarness.registry(16).enabled = 1;
        }
        GameHarness.key(GameHarness.LEFT);
        GameHarness.frames(3);
        synchronized (GameHarness.lock()) {
            assertEquals("on: the guide is traced", 2, guide.state[0]);
            assertEquals("straight at the rack: a ball is hit", 1, guide.mode);
            assertEquals("on: the ghost ball shows", 1, ghost().mode);
            int[] path = ((int[][]) guide.slots[6])[0];
            CommandDispatcher cueBall = GameHarness.ball(0);
            CommandDispatcher ghost = (CommandDispatcher) guide.slots[4];
            // Both ends of the first segment must sit a ball's radius, 2171, from the centres. The
            // tolerance of 2 absorbs hypot's rounding.
            assertEquals("from the cue ball's edge", 2171, thesimspool.hypot(path[0] - cueBall.posX, path[1] - cueBall.posZ), 2);
            assertEquals("to the ghost ball's edge", 2171, thesimspool.hypot(path[2] - ghost.posX, path[3] - ghost.posZ), 2);
        }
    }

    private static SimEntity ghost() {
        return (SimEntity) ((SimEntity) GameHarness.current().slots[9]).slots[6];
    }
}

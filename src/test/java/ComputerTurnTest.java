import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer plays its turns by itself: in a game of 8-ball against the computer, once the turn
 * passes to it (kind-46 shooter, phase 13), it plans, aims and strikes with no key pressed, the balls
 * move and its turn ends.
 */
public class ComputerTurnTest {
    @Test
    public void computerPlaysItsTurn() {
        GameHarness.bootToMenu(60000);
        assertTrue("on the main menu", GameHarness.waitForMenu(10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game choice", waitForScreen(56, 10000));
        GameHarness.frames(5);
        GameHarness.key(GameHarness.FIRE);
        assertTrue("the game screen", waitForScreen(97, 20000));

        // The person's turns: a soft shot each time (fire to the power meter, fire at once).
        long end = System.currentTimeMillis() + 120000;
        while (!computerToPlay()) {
            assertTrue("the turn passes to the computer", System.currentTimeMillis() < end);
            int phase = phase();
            if (phase == 152 || phase == 83 || phase == 19) {
                GameHarness.key(GameHarness.FIRE);
            }
            GameHarness.frames(2);
        }

        // The computer's turn: no key from here on.
        final SimEntity cpu;
        final int cueX;
        final int cueZ;
        synchronized (GameHarness.lock()) {
            cpu = (SimEntity) match().slots[3];
            CommandDispatcher cueBall = ball(0);
            cueX = cueBall.posX;
            cueZ = cueBall.posZ;
        }
        assertTrue("it strikes", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = phase();
                return phase == 76 || phase == 12 || phase == 196;
            }
        }));
        synchronized (GameHarness.lock()) {
            assertTrue("its plan was ready", Logic.isDefaultLocale(cpu));
            assertTrue("with power", ((SimEntity) cpu.slots[0]).state[3] > 0);
        }
        assertTrue("its shot ends and a turn starts", GameHarness.waitFor(60000, new GameHarness.Condition() {
            public boolean holds() {
                int phase = phase();
                return phase == 13 || phase == 19 || phase == 152 || match().enabled != 0;
            }
        }));
        synchronized (GameHarness.lock()) {
            CommandDispatcher cueBall = ball(0);
            assertTrue("the cue ball moved", cueBall.posX != cueX || cueBall.posZ != cueZ || (cueBall.flags & 0x1f) == 0);
        }
    }

    private static SimEntity match() {
        return ByteChunk.getFirstChild(GameHarness.registry(7));
    }

    private static CommandDispatcher ball(int id) {
        return ((CommandDispatcher[]) ((SimEntity) match().slots[5]).slots[0])[id];
    }

    // The kind of the game screen's current phase controller, 0 when there is none.
    private static int phase() {
        SimEntity screen = GameHarness.current();
        if (screen == null || screen.extra != 97 || screen.state[5] < 0) {
            return 0;
        }
        SimEntity controller = ((SimEntity[]) screen.slots[10])[screen.state[5]];
        return controller == null ? 0 : controller.extra;
    }

    private static boolean computerToPlay() {
        synchronized (GameHarness.lock()) {
            return phase() == 13 && Actor.isMarker((SimEntity) match().slots[3]);
        }
    }

    private static boolean waitForScreen(final int kind, long timeoutMs) {
        return GameHarness.waitFor(timeoutMs, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity s = GameHarness.settled();
                return s != null && s.extra == kind;
            }
        });
    }
}

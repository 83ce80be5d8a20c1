import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start a game of 8-ball against the computer from the main menu: Play, then 8-ball. The game
 * screen (kind 97) shows the table with the 15 balls racked in a triangle and the cue ball in the
 * kitchen; the person (kind 161) has the break with the ball in hand behind the line.
 */
public class GameStartTest {
    @Test
    public void startEightBall() {
        GameHarness.startEightBall(20000);
        // A few frames pass before the screen's entities are read.
        GameHarness.frames(5);
        synchronized (GameHarness.lock()) {
            SimEntity screen = GameHarness.current();
            SimEntity match = (SimEntity) screen.slots[13];
            SimEntity table = (SimEntity) match.slots[5];
            CommandDispatcher[] balls = (CommandDispatcher[]) table.slots[0];
            // Index 0 is the cue ball and 1 to 15 the object balls; each pair j < i is checked
            // once.
            for (int i = 0; i < 16; i++) {
                assertEquals("ball " + i + " at rest on the cloth", 1, balls[i].flags);
                for (int j = 0; j < i; j++) {
                    int dx = balls[i].posX - balls[j].posX;
                    int dz = balls[i].posZ - balls[j].posZ;
                    long d2 = ((long) dx * dx + (long) dz * dz) >> 16;
                    assertTrue("balls " + j + " and " + i + " apart", d2 >= 287);
                }
            }
            // The rack: the apex on the foot spot, every object ball in the top half of the table.
            assertEquals(0x8000, balls[1].posX);
            assertEquals(0x8000, balls[1].posZ);
            for (int i = 1; i < 16; i++) {
                assertTrue("ball " + i + " in the rack", balls[i].posZ <= 0x8000);
            }
            // The cue ball in the kitchen (z >= 1.5 m), the person to break with the ball in hand.
            assertTrue("cue ball in the kitchen", balls[0].posZ >= 0x18000);
            assertEquals(161, ((SimEntity) match.slots[3]).kind);
            assertEquals(46, ((SimEntity[]) match.slots[4])[1].kind);
            assertEquals("break: ball in hand behind the line", 2, ((SimEntity) match.slots[6]).state[9]);
            // The current phase is the entry of slots[10] that state[5] picks.
            SimEntity phase = ((SimEntity[]) screen.slots[10])[screen.state[5]];
            assertEquals("placing the cue ball", 19, phase.kind);
        }
    }
}

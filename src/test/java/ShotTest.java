import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Aim, set the power and shoot: the balls move, collide, bounce off the cushions and drop into
 * pockets. A game against the computer is started from the menu; on the person's aim the cue ball
 * is set at (0.2, 0.4) aimed straight at the foot cushion and ball 3 at (0.17, 1.6); the power
 * meter and the shot are keys. The cue ball comes back off the cushion, cuts ball 3 into the
 * corner pocket at (0, 2), then runs to the head cushion and back (a sliding ball curves: its
 * contacts must be looked for again as it does); the replay of the shot shows all of it.
 */
public class ShotTest {
    @Test
    public void shotMovesCollidesBouncesAndPots() {
        GameHarness.startEightBall(10000);
        // The break starts with the cue ball in hand in the kitchen: fire takes it as it is.
        GameHarness.waitForAim("the person aims", 20000);

        synchronized (GameHarness.lock()) {
            // Positions are 16.16 fixed point on a table 0x10000 wide and 0x20000 long: 0x3333 is
            // about 0.2, 0x6666 0.4, 0x2b85 0.17, 0x19999 1.6.
            ByteChunk.resetBallAt(0x3333, 0x6666, GameHarness.ball(0));
            ByteChunk.resetBallAt(0x2b85, 0x19999, GameHarness.ball(3));
            // The cue's aim is overwritten with fixed values so the shot takes the same path on
            // every run.
            SimEntity aim = (SimEntity) cue().slots[2];
            aim.state[0] = 1 << 28;
            aim.state[1] = 0;
            aim.state[2] = 0;
            aim.state[3] = 0;
        }
        // Fire opens the power meter (through fine aim if the aim goes there first);
        // fire again once the meter is past half strikes.
        GameHarness.key(GameHarness.FIRE);
        // Ten seconds to reach the meter; the assertion fails the test rather than looping for
        // good.
        long end = System.currentTimeMillis() + 10000;
        // Phase 83 is the power meter, 86 fine aim; 0x9000 is 0x1000 past 0x8000, half strength.
        while (!(GameHarness.phase() == 83 && meter() > 0x9000)) {
            assertTrue("the power meter", System.currentTimeMillis() < end);
            // If the first fire went to fine aim, another one moves on to the meter.
            if (GameHarness.phase() == 86) {
                GameHarness.key(GameHarness.FIRE);
            }
            GameHarness.frames(1);
        }
        GameHarness.key(GameHarness.FIRE);

        // The simulation runs ahead of the playback; once it has settled the replay holds the shot.
        assertTrue("the shot is simulated to rest", GameHarness.waitFor(30000, new GameHarness.Condition() {
            public boolean holds() {
                SimEntity world = (SimEntity) GameHarness.match().slots[2];
                // world.mode non-zero marks the simulation settled; more than 10 replay frames
                // shows the shot was recorded.
                return world.mode != 0 && ((SimEntity) world.slots[11]).state[1] > 10;
            }
        }));
        synchronized (GameHarness.lock()) {
            SimEntity replay = (SimEntity) ((SimEntity) GameHarness.match().slots[2]).slots[11];
            int[] frames = (int[]) replay.slots[1];
            int last = replay.state[1];
            assertTrue("the shot fits the replay", last < 250);
            int nearestCushion = Integer.MAX_VALUE;
            int turn = -1;
            for (int f = 1; f <= last; f++) {
                for (int i = 0; i < 16; i++) {
                    // Each replay frame holds 16 balls of 8 ints, with x at +0, z at +2 and flags
                    // at +7. Ball 3 in frame 10 starts at 10*128 + 3*8 = 1304.
                    int at = f * 128 + i * 8;
                    // A ball whose low five flag bits are clear is left out, as a potted ball is
                    // (see below).
                    assertTrue("ball " + i + " stays inside the cushions", (frames[at + 7] & 0x1f) == 0
                            || frames[at] >= 0 && frames[at] <= 0x10000 && frames[at + 2] >= 0 && frames[at + 2] <= 0x20000);
                }
                // The cue ball is ball 0. Its least z is the nearest it got to the foot cushion,
                // and turn is the first frame its z grows again.
                int z = frames[f * 128 + 2];
                if (z < nearestCushion) {
                    nearestCushion = z;
                } else if (turn < 0 && z > nearestCushion) {
                    turn = f;
                }
            }
            // The cue ball must get within 0x900 + 2171 = 4475 of z = 0.
            assertTrue("the cue ball ran to the foot cushion", nearestCushion < 0x900 + 2171);
            // It must end past z = 0x8000, a quarter of the length back from the foot cushion.
            assertTrue("and came back off it", turn > 0 && frames[last * 128 + 2] > 0x8000);
            // At the turn, ball 3 is still at its start z, 0x19999.
            assertTrue("ball 3 stood still until hit", frames[turn * 128 + 3 * 8 + 2] == 0x19999);
            assertTrue("the cue ball hit ball 3", ((SimEntity) GameHarness.match().slots[6]).state[4] == 3);
            // Low five flag bits clear and one of 0x340 set mark a potted ball.
            assertTrue("ball 3 dropped into a pocket", (GameHarness.ball(3).flags & 0x1f) == 0 && (GameHarness.ball(3).flags & 0x340) != 0);
            // Pocket 4 of the table's pocket array is the corner at (0, 2).
            assertTrue("the corner pocket at (0, 2)", GameHarness.ball(3).pocket == ((CommandDispatcher[]) table().slots[2])[4]);
        }
    }

    private static SimEntity table() {
        return (SimEntity) GameHarness.match().slots[5];
    }

    private static SimEntity cue() {
        return (SimEntity) ((SimEntity) GameHarness.match().slots[3]).slots[0];
    }

    private static int meter() {
        synchronized (GameHarness.lock()) {
            return cue().state[3];
        }
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class Logic {
    // Cue-ball speed (16.16 m/s) of a full-power shot: Actor.strike's.
    static final int MAX_SPEED = 5 << 16;

    // Scratch rows for the kind-147 keyframe tracks: two rows of up to four channels.
    public static int[] trackRows = new int[8];

    // A timeline (kind 49) with enabled set is stopped.
    public static boolean isStopped(SimEntity timeline) {
        // stop's default case sets enabled to 1 and resume's sets it to 0.
        return timeline.enabled != 0;
    }

    public static boolean isReady(SimEntity timeline) {
        return !isStopped(timeline);
    }

    public static void stop(SimEntity entity) {
        switch (entity.kind) {
        case 93:
            // Vibration: stop the one running now.
            Display.getDisplay(CommandDispatcher.midlet).vibrate(0);
            break;
        case 119:
            // A ticker is done with its text.
            entity.state[3] = 0;
            break;
        case 107:
            // A group: state[2] counts the children in slots[2], and each is stopped in turn,
            // groups inside it too.
            for (int i = 0; i < entity.state[2]; i++) {
                stop(((SimEntity[]) entity.slots[2])[i]);
            }
            break;
        case 175:
            // A sound channel: its clip stops where it is (pause, sound off).
            try {
                ((Player) ((SimEntity) entity.slots[0]).slots[2]).stop();
            } catch (Throwable e) {
            }
            break;
        default:
            entity.enabled = 1;
            break;
        }
    }

    public static void resume(SimEntity entity) {
        switch (entity.kind) {
        case 107:
            for (int i = 0; i < entity.state[2]; i++) {
                resume(((SimEntity[]) entity.slots[2])[i]);
            }
            break;
        default:
            entity.enabled = 0;
            break;
        }
    }

    public static void setSpeed(int speed, SimEntity timeline) {
        timeline.state[1] = speed;
    }

    public static void setReadyFlag(boolean flag, SimEntity entity) {
        entity.flagB = (short) (flag ? 1 : 0);
    }

    // The screen manager (kind 135) has an incoming screen.
    public static boolean isActive(SimEntity manager) {
        return manager.slots[1] != null;
    }

    // Length in ms of the screen's intro (slots[15]) or outro (slots[16]) timeline: its longest
    // kind-147 track.
    public static int transitionLength(boolean intro, boolean filtered, SimEntity list, SimEntity screen) {
        SimEntity timeline = (SimEntity) screen.slots[intro ? 15 : 16];
        Vector tracks = (Vector) timeline.slots[0];
        int length = 0;
        for (int i = 0; i < tracks.size(); i++) {
            SimEntity track = (SimEntity) tracks.elementAt(i);
            // A track's slots[2][5] is its length. Null entries are skipped, and a timeline
            // without kind-147 tracks gives 0.
            if (track != null && track.kind == 147 && ((short[]) track.slots[2])[5] > length) {
                length = ((short[]) track.slots[2])[5];
            }
        }
        return length;
    }

    public static void resetLayout(SimEntity screen) {
        ByteChunk.updateSoftkeys(screen);
    }

    // Stage 3: the shown screen's window, then its main list, get the input focus.
    public static void resetNode(SimEntity screen) {
        thesimspool.giveFocus((SimEntity) screen.slots[5], Engine.getRoot());
        if (screen.slots[18] != null) {
            Scene.onLayout(screen);
        }
    }

    // Stops animation index of a sequence table (slots[2] the animations).
    public static void stopAnimation(int index, SimEntity table) {
        SimEntity animation = ((SimEntity[]) table.slots[2])[index];
        stop(animation);
        Scene.discard(animation);
    }

    public static void planMoves(SimEntity entity) {
        switch (entity.kind) {
        case 166:
            entity.state[0]++;
            break;
        case 46: {
            // The computer plans over several ticks. phase 0: a new turn; 1: it scores twelve
            // (ball, pocket) pairs a tick, flagA = ball * 6 + pocket; 2: it shows its aim, flagA
            // counts ticks; 3: the shot is set (match.limit) and the plan is ready.
            SimEntity match = ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
            SimEntity rules = (SimEntity) match.slots[6];
            SimEntity world = (SimEntity) match.slots[2];
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
            CommandDispatcher[] pockets = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[2];
            SimEntity[] records = (SimEntity[]) entity.slots[4];
            boolean inHand = match.state[9] == 3;
            // Once the plan has been used, the next call starts a new one.
            if (entity.phase == 3) {
                entity.phase = 0;
            }
            switch (entity.phase) {
            case 0:
                entity.index = 0;
                // Into a full rack no pot is looked for: the cue ball breaks it.
                entity.flagA = (short) (isRacked(balls) ? 96 : 6);
                entity.phase = 1;
                break;
            case 1:
                // The 90 pairs take 8 ticks. Example: flagA 33 is ball 5, pocket 3.
                for (int n = 0; n < 12 && entity.flagA < 96; n++) {
                    int id = entity.flagA / 6;
                    CommandDispatcher target = balls[id];
                    CommandDispatcher pocket = pockets[entity.flagA % 6];
                    entity.flagA++;
                    // From the kitchen (rules.state[9] == 0) a ball in it may not be hit first.
                    if (entity.index < records.length && (target.flags & 0x1f) != 0 && Actor.matchesState(id, rules)
                            && !(inHand && rules.state[9] == 0 && target.posZ >= 0x18000)
                            && (inHand ? CommandDispatcher.testShot(balls[0], target, pocket, false, entity)
                                    : ByteChunk.checkShot(balls[0], target, pocket, entity))) {
                        // The cost grows with both distances (in 3 m) and the cut (in right angles);
                        // with the ball in hand only the object ball's way counts.
                        int cost = (int) (((long) ByteChunk.distanceBetween(target, pocket, world) << 17) / 196608);
                        if (!inHand) {
                            CommandDispatcher ghost = (CommandDispatcher) entity.slots[6];
                            cost += (int) (((long) ByteChunk.distanceBetween(balls[0], ghost, world) << 16) / 196608)
                                    + (int) (((long) cutAngle(balls[0], target, pocket, ghost) << 16) / 102944);
                            if (isScratch(balls[0], target, ghost, pockets, world)) {
                                cost += 65536;
                            }
                        }
                        ByteChunk.recordCollisionFull(cost, balls[0], target, pocket, records[entity.index], world);
                        entity.index++;
                    }
                }
                // All pairs are scored. Phase 2 then waits 21 ticks, at least 0.84 s at 40 ms a
                // tick.
                if (entity.flagA >= 96) {
                    aimShot(inHand, match, entity);
                    entity.phase = 2;
                    entity.flagA = 0;
                }
                break;
            case 2:
                entity.flagA++;
                if (entity.flagA > 20) {
                    match.limit = 1;
                    entity.phase = 3;
                }
                break;
            }
            break;
        }
        }
    }

    public static boolean isPlanReady(SimEntity player) {
        return player.phase == 3;
    }

    // Angle (16.16 rad) between the object ball's way to the pocket and the cue ball's way to the
    // ghost ball.
    public static int cutAngle(CommandDispatcher cue, CommandDispatcher target, CommandDispatcher pocket, CommandDispatcher ghost) {
        int ux = pocket.posX - target.posX;
        int uz = pocket.posZ - target.posZ;
        int vx = ghost.posX - cue.posX;
        int vz = ghost.posZ - cue.posZ;
        long length = (long) thesimspool.hypot(ux, uz) * thesimspool.hypot(vx, vz);
        if (length == 0) {
            return 0;
        }
        // Dot product over the product of lengths: 16.16 × 16.16 gives 32 fraction bits, and << 16
        // brings the cosine back to 16.16.
        int c = (int) ((((long) ux * vx + (long) uz * vz) << 16) / length);
        // The clamp keeps rounding from pushing the cosine past ±1, outside acos's range.
        return Actor.acos(16, Math.max(-65536, Math.min(65536, c)));
    }

    // Takes the best scored shot (or, with none, a plain hit on the nearest ball it may play, the
    // break at full power), places the cue ball first when the computer has it in hand, and sets
    // the cue: aim with the error of its level (state[2]), power and a centre tip.
    private static void aimShot(boolean inHand, SimEntity match, SimEntity cpu) {
        SimEntity rules = (SimEntity) match.slots[6];
        SimEntity world = (SimEntity) match.slots[2];
        CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0];
        CommandDispatcher[] pockets = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[2];
        SimEntity[] records = (SimEntity[]) cpu.slots[4];
        SimEntity cue = (SimEntity) cpu.slots[0];
        CommandDispatcher cueBall = balls[0];
        SimEntity best = null;
        for (int n = 0; n < cpu.index; n++) {
            // On equal scores the earlier record is kept.
            if (best == null || records[n].state[2] > best.state[2]) {
                best = records[n];
            }
        }
        int dx;
        int dz;
        int power;
        if (best != null) {
            CommandDispatcher target = balls[best.ready];
            CommandDispatcher pocket = pockets[best.enabled];
            CommandDispatcher ghost = (CommandDispatcher) best.slots[1];
            int d2 = ByteChunk.distanceBetween(target, pocket, world);
            if (inHand) {
                // The probe goes 0.15 m behind the object ball on the pocket line; the cue ball is
                // the object ball mirrored through it.
                CommandDispatcher probe = (CommandDispatcher) cpu.slots[5];
                // k is 0.15 m over d2, as a 16.16 ratio. Example: d2 = 1 m (65536) gives k = 9830,
                // so the probe sits 0.15 × the pocket-to-ball offset beyond the ball. The max
                // avoids dividing by zero.
                int k = (int) (((long) 9830 << 16) / Math.max(d2, 1));
                ByteChunk.setBallPosition(target.posX + (int) ((long) (target.posX - pocket.posX) * k >> 16), 2171,
                        target.posZ + (int) ((long) (target.posZ - pocket.posZ) * k >> 16), probe);
                Actor.mirrorAcross(target, cpu);
                ByteChunk.directionBetween(cueBall, ghost, (SimEntity) best.slots[0]);
            }
            dx = ((SimEntity) best.slots[0]).state[0];
            dz = ((SimEntity) best.slots[0]).state[2];
            power = powerFor(ByteChunk.distanceBetween(cueBall, ghost, world), d2,
                    thesimspool.cos(16, cutAngle(cueBall, target, pocket, ghost)));
        } else {
            CommandDispatcher target = null;
            int nearest = 0;
            // Only balls 1-15 are candidates. When none may be played, ball 8 is aimed at.
            for (int id = 1; id < 16; id++) {
                CommandDispatcher ball = balls[id];
                if ((ball.flags & 0x1f) != 0 && Actor.matchesState(id, rules)
                        && !(inHand && rules.state[9] == 0 && ball.posZ >= 0x18000)) {
                    // A ball in the open counts as half its distance.
                    int d = ByteChunk.distanceBetween(cueBall, ball, world);
                    if (!ByteChunk.isPathBlocked(cueBall, ball, world)) {
                        d >>= 1;
                    }
                    if (target == null || d < nearest) {
                        target = ball;
                        nearest = d;
                    }
                }
            }
            if (target == null) {
                target = balls[8];
            }
            dx = target.posX - cueBall.posX;
            dz = target.posZ - cueBall.posZ;
            // A break is full power (65536); any other plain hit is 0.6 (39322).
            power = isRacked(balls) ? 65536 : 39322;
            if (ByteChunk.isPathBlocked(cueBall, target, world)) {
                // A kick: off the cushion whose bounce point has both ways open, the shortest.
                CommandDispatcher probe = (CommandDispatcher) cpu.slots[5];
                CommandDispatcher[] cushions = (CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[1];
                int shortest = 0;
                for (int n = 0; n < 4; n++) {
                    if (ByteChunk.placeAlongCushion(cueBall.posX, cueBall.posZ, target.posX, target.posZ, cushions[n], probe, world)
                            && !ByteChunk.isPathBlocked(cueBall, probe, world) && !ByteChunk.isPathBlocked(probe, target, world)) {
                        int d = ByteChunk.distanceBetween(cueBall, probe, world) + ByteChunk.distanceBetween(probe, target, world);
                        // The first open cushion sets shortest. A kick is played at 0.7 power
                        // (45875).
                        if (shortest == 0 || d < shortest) {
                            shortest = d;
                            dx = probe.posX - cueBall.posX;
                            dz = probe.posZ - cueBall.posZ;
                            power = 45875;
                        }
                    }
                }
            }
        }
        aimCue(dx, dz, cue);
        // Level 0 gives ±1200, level 3 ±600, and level 6 and up the floor of ±100.
        int error = Math.max(100, 1200 - 200 * cpu.state[2]);
        Engine.rotateYaw(Engine.random((short) -error, (short) error), cue);
        cue.state[3] = power;
        cue.state[4] = 0;
        cue.state[5] = 0;
        setReadyFlag(true, match);
    }

    // Power for a pot: the object ball must reach the pocket d2 away at 0.6 m/s after a cut of
    // cosine c, the cue ball rolling d1 to it. Rolling loses 0.088 m/s^2 (2a = 11534) and the
    // slide into rolling takes 2/7 of a ball's speed. 16.16 throughout.
    private static int powerFor(int d1, int d2, int c) {
        // 23593 is 0.6² (0.36). Rolling speed is the square root of v² + 2ad, and × 7/5 undoes the
        // 2/7 lost in the slide.
        int v2 = Actor.isqrt(16, 23593 + (int) ((long) 11534 * d2 >> 16)) * 7 / 5;
        // The cosine is floored at 0.3 (19661), so thin cuts cannot ask for runaway speed.
        int vi = (int) (((long) v2 << 16) / Math.max(c, 19661));
        int v0 = Actor.isqrt(16, (int) ((long) vi * vi >> 16) + (int) ((long) 11534 * d1 >> 16)) * 7 / 5;
        // Clamped to 0.15-1.0 of MAX_SPEED. Example: d1 = d2 = 0 and c = 1 give v2 0.84, v0 1.176
        // and power 15414 (0.235).
        return Math.max(9830, Math.min(65536, (int) (((long) v0 << 16) / MAX_SPEED)));
    }

    // Turns the cue (kind 140) to shoot along (dx, dz): its yaw quaternion slots[2] (28 fraction
    // bits) from the half-angle formulas, yaw 0 shooting toward -z.
    private static void aimCue(int dx, int dz, SimEntity cue) {
        int length = thesimspool.hypot(dx, dz);
        if (length == 0) {
            return;
        }
        // cos and sin of the yaw, with the -z direction as 0. Example: shooting along -z gives c =
        // 65536, s = 0, and the identity quaternion.
        int c = -(int) (((long) dz << 16) / length);
        int s = -(int) (((long) dx << 16) / length);
        // The shift binds after the subtraction: (1 - c) / 2. The half sine takes the sign of s.
        int halfSin = Actor.isqrt(16, 65536 - c >> 1);
        SimEntity q = (SimEntity) cue.slots[2];
        // << 12 turns 16 fraction bits into 28.
        q.state[0] = Actor.isqrt(16, 65536 + c >> 1) << 12;
        q.state[1] = 0;
        q.state[2] = (s < 0 ? -halfSin : halfSin) << 12;
        q.state[3] = 0;
        cue.mode = 1;
    }

    // The power meter: state[1] counts the ms it has run, state[3] rises to full power in 1 s and falls back.
    public static void setLevel(int delta, SimEntity cue) {
        // A triangle wave with a 2 s period. Example: 1500 ms gives t = 500 and power 32768. t is
        // at most 1000, so the shift cannot overflow.
        cue.state[1] = (cue.state[1] + delta) % 2000;
        int t = cue.state[1] < 1000 ? cue.state[1] : 2000 - cue.state[1];
        cue.state[3] = (t << 16) / 1000;
    }

    // The game screen's first tick: its phase controllers (slots[10]; each with the screen, the
    // table view and the match), its captions (slots[15] = items 40-88 of table 53), then the
    // phase of the match's state (a new game: a turn starts).
    public static void prepareEntity(SimEntity game) {
        switch (game.kind) {
        case 97: {
            SimEntity[] phases = (SimEntity[]) game.slots[10];
            SimEntity match = (SimEntity) game.slots[13];
            // A filled phases[0] means the screen was already built. Only the ticker is put back
            // into the table view.
            if (phases[0] != null) {
                // Shown again (after a question over it), the screen has a new table view: the
                // ticker goes into it, and the balls and the caption are drawn again.
                if (Engine.getParent((SimEntity) game.slots[16]) != game.slots[9]) {
                    thesimspool.setParent((SimEntity) game.slots[9], (SimEntity) game.slots[16]);
                    setReadyFlag(true, match);
                    match.ready = 0;
                }
                break;
            }
            // Ten controllers, so slots[10] must hold at least ten.
            int[] kinds = { 19, 152, 86, 83, 76, 12, 196, 133, 13, 22 };
            for (int i = 0; i < kinds.length; i++) {
                phases[i] = new SimEntity(game, (SimEntity) game.slots[9], match, kinds[i]);
            }
            SimEntity library = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
            SimEntity node = ByteChunk.createEntry(0x801E8035, library);
            for (int i = 0; i < 49; i++) {
                ((ByteChunk[]) game.slots[15])[i] = (ByteChunk) thesimspool.getItem(40 + i, (SimEntity) node.slots[0]);
            }
            ByteChunk.refreshTree(node, library);
            // The HUD's caption line: the ticker (slots[16]) in the table view.
            CommandDispatcher.loadLayers((SimEntity) game.slots[16]);
            thesimspool.setParent((SimEntity) game.slots[9], (SimEntity) game.slots[16]);
            game.state[5] = 0;
            int state = match.state[9];
            // States -1 and 4 start with phase 1. State 11 only sets state[5] to 7. Any other
            // state is that phase.
            if (state == -1 || state == 4) {
                CommandDispatcher.setResult(1, phases[0]);
            } else if (state == 11) {
                game.state[5] = 7;
            } else {
                CommandDispatcher.setResult(state, phases[0]);
            }
            break;
        }
        default:
            break;
        }
    }

    // The players' panel (kind 198) goes to step state: 0 closed, 1 opening, 2 open, 3 closing.
    public static void resetView(int state, SimEntity panel) {
        panel.state[0] = state;
    }

    // The rack is not broken yet: all fifteen object balls on the cloth within 0.2 m of their centre.
    private static boolean isRacked(CommandDispatcher[] balls) {
        int x = 0;
        int z = 0;
        for (int id = 1; id < 16; id++) {
            // Any ball off the cloth means the rack is broken.
            if ((balls[id].flags & 0x1f) == 0) {
                return false;
            }
            // Each position is divided before adding, so fifteen sums cannot overflow. The centre
            // may be off by up to 15 units from truncation.
            x += balls[id].posX / 15;
            z += balls[id].posZ / 15;
        }
        for (int id = 1; id < 16; id++) {
            // 13107 is 0.2 m in 16.16.
            if (thesimspool.hypot(balls[id].posX - x, balls[id].posZ - z) > 13107) {
                return false;
            }
        }
        return true;
    }

    // After the hit the cue ball leaves the ghost ball's place along its velocity across the line of
    // centres plus 2/7 of the part along it (it was rolling); it scratches when that way, 0.6 m of
    // it, passes a pocket centre closer than 0.06 m.
    private static boolean isScratch(CommandDispatcher cueBall, CommandDispatcher target, CommandDispatcher ghost,
            CommandDispatcher[] pockets, SimEntity world) {
        int lx = target.posX - ghost.posX;
        int lz = target.posZ - ghost.posZ;
        // At least 1, so a ghost ball on the object ball does not divide by zero.
        int line = Math.max(1, thesimspool.hypot(lx, lz));
        SimEntity along = Engine.newVector(0, 0, 0);
        SimEntity across = Engine.newVector(0, 0, 0);
        ByteChunk.splitVector(ghost.posX - cueBall.posX, ghost.posZ - cueBall.posZ, (int) (((long) lx << 16) / line),
                (int) (((long) lz << 16) / line), along, across, world);
        int ox = across.state[0] + along.state[0] * 2 / 7;
        int oz = across.state[2] + along.state[2] * 2 / 7;
        int length = thesimspool.hypot(ox, oz);
        // A cue ball that stops dead on the ghost ball's place cannot scratch.
        if (length == 0) {
            return false;
        }
        // 39322 is 0.6 m: the end of the checked way.
        int ex = ghost.posX + (int) ((long) ox * 39322 / length);
        int ez = ghost.posZ + (int) ((long) oz * 39322 / length);
        for (int n = 0; n < 6; n++) {
            if (thesimspool.segmentHits(ghost.posX, ghost.posZ, ex, ez, pockets[n].posX, pockets[n].posZ, 236, world)) {
                return true;
            }
        }
        return false;
    }
}

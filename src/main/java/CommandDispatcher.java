import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A physics body (ball, cushion, pocket part) of the table simulation, plus static helpers.
 * Positions, velocities and spins are 16.16 fixed point in metres, seconds and radians.
 */
public final class CommandDispatcher {
    public static SimEntity activeContext;
    public static SimEntity instance;
    public static SimEntity cursorNode;
    public static thesimspool midlet;

    // The career levels 0..12 (addExperience unlocks up to level 12, getLevelTier tops at 12).
    public static int maxLevel = 12;
    /**
     * Thirteen levels, 0 to 12.
     */
    public static int levelCount = 13;
    public static int entryCount = 13;
    // rows of the table view's per-layer data: one per ball layer
    public static int rowCount = 16;

    public int id;
    public int flags;
    public int posX;
    public int posY;
    public int posZ;
    public int nextX;
    public int nextY;
    public int nextZ;
    public int vx;
    public int vy;
    public int vz;
    public int spinX;
    public int spinY;
    public int spinZ;
    public int decelX;
    public int decelZ;
    public int stopTime;
    public boolean needsMove;
    public boolean needsCheck;
    public CommandDispatcher pocket;
    public CommandDispatcher jawLeft;
    public CommandDispatcher jawRight;
    public int side;
    public int edge;
    public int lastSound;
    public SimEntity orientation;
    public SimEntity rotationStep;
    public int kind;

    /**
     * Balls: only this constructor gives an orientation (state[0] = 1 << 28, as scaleInto also
     * starts) and a rotation step.
     */
    public CommandDispatcher(int id, int kind) {
        this.id = id;
        this.kind = kind;
        lastSound = -1;
        orientation = new SimEntity(177);
        orientation.state[0] = 1 << 28;
        rotationStep = new SimEntity(6);
    }

    /**
     * Pockets and jaws: orientation and rotationStep stay null.
     */
    public CommandDispatcher(int id, int side, int edge, int kind) {
        this.id = id;
        this.side = side;
        this.edge = edge;
        this.kind = kind;
        lastSound = -1;
    }

    public static void allocate(short type, int nSlots, int nCounters, int nState, SimEntity entity) {
        entity.kind = type;
        // Any arrays the entity had before are replaced and their content is lost.
        entity.slots = new Object[nSlots];
        entity.counters = new short[nCounters];
        entity.state = new int[nState];
    }

    // ---- fixed-point maths

    // Square root of a 16.16 value below 1.0 from the world's tables (slots[13]: steps of 64 up to
    // 16384, slots[12]: steps of 256), between two entries on the straight line.
    public static int sqrt(int x, SimEntity world) {
        // Example: x = 1000 gives index 15 and fraction 1000 & 63 = 40 of 64, so the result is
        // roots[15] + (roots[16] - roots[15]) * 40 / 64. From 16384 on, the coarser table is used,
        // starting at index 64.
        int[] roots = (int[]) world.slots[x < 16384 ? 13 : 12];
        int shift = x < 16384 ? 6 : 8;
        int i = x >> shift;
        // From x = 65280 (index 255) on, the last entry is returned as it is, because no entry
        // after 255 is read.
        if (i >= 255) {
            return roots[255];
        }
        return roots[i] + ((roots[i + 1] - roots[i]) * (x & (1 << shift) - 1) >> shift);
    }

    public static int normalX(CommandDispatcher cushion) {
        switch (cushion.side) {
        case 0:
            // Sides 0 and 1 face along x, and sides 2 and 3 along z. A side of another kind has 0
            // on that axis.
            return 65536;
        case 1:
            return -65536;
        default:
            return 0;
        }
    }

    public static int normalZ(CommandDispatcher cushion) {
        switch (cushion.side) {
        case 2:
            return 65536;
        case 3:
            return -65536;
        default:
            return 0;
        }
    }

    public static int clipRatio(int to, int from, int clamp) {
        // This is the 16.16 fraction of the way from `to` towards `from` at which the value
        // reaches -clamp. Example: to = -10, from = 10 and clamp = 0 give 10 / 20 = 32768 (0.5).
        // The long keeps the shift from overflowing, and from must differ from to.
        return (int) (((long) (-clamp - to) << 16) / (from - to));
    }

    public static void setIdentity(int bits, SimEntity matrix) {
        // Twelve entries in rows of four, with indices 0, 5 and 10 on the diagonal set to 1 <<
        // bits.
        for (int i = 0; i < 12; i++) {
            matrix.state[i] = 0;
        }
        matrix.state[0] = 1 << bits;
        matrix.state[5] = 1 << bits;
        matrix.state[10] = 1 << bits;
    }

    public static void copyTransform(SimEntity from, SimEntity to) {
        // to.state must be at least as long as from.state.
        System.arraycopy(from.state, 0, to.state, 0, from.state.length);
    }

    // The quaternion of the rotation vector source scaled by numerator / denominator.
    public static void scaleInto(SimEntity source, int numerator, int denominator, SimEntity target) {
        // The target starts from the same state[0] as a fresh orientation before the rotation is
        // applied.
        target.state[0] = 1 << 28;
        // The products are taken in long so that a large numerator cannot overflow. The
        // denominator must not be 0.
        thesimspool.rotate(Engine.newVector((int) ((long) source.state[0] * numerator / denominator),
                (int) ((long) source.state[1] * numerator / denominator),
                (int) ((long) source.state[2] * numerator / denominator)), 16, target);
    }

    // ---- table, physics and rules

    // Pocket pocketIndex: its hole (table.slots[2][pocketIndex], side = the index, edge = the hole's
    // radius, half the mouth) lies setback beyond the middle of the mouth, outward between the
    // angles of the jaws' facings; the jaw points jawLeft and jawRight (edge = facing angle).
    public static void definePocket(int idBase, int pocketIndex, int jawLeftX, int jawLeftZ, int jawRightX,
            int jawRightZ, int angleA, int angleB, int setback, SimEntity table) {
        // The sum of the two facing directions points between them. Dividing by its length below
        // turns setback into a distance. The long products keep 16.16 values from overflowing.
        int outX = thesimspool.cos(16, angleA) + thesimspool.cos(16, angleB);
        int outZ = -thesimspool.sin(16, angleA) - thesimspool.sin(16, angleB);
        int length = thesimspool.hypot(outX, outZ);
        int mouthX = jawRightX - jawLeftX;
        int mouthZ = jawRightZ - jawLeftZ;
        // The hole's radius is half the distance between the jaws. The pocket and its jaws use ids
        // idBase to idBase + 2.
        CommandDispatcher pocket = new CommandDispatcher(idBase, pocketIndex, thesimspool.hypot(mouthX, mouthZ) >> 1, 2);
        ByteChunk.setBallPosition((jawLeftX + jawRightX >> 1) + (int) ((long) outX * setback / length),
                0, (jawLeftZ + jawRightZ >> 1) + (int) ((long) outZ * setback / length), pocket);
        pocket.jawLeft = new CommandDispatcher(idBase + 1, pocketIndex, angleA, 3);
        ByteChunk.setBallPosition(jawLeftX, 0, jawLeftZ, pocket.jawLeft);
        pocket.jawRight = new CommandDispatcher(idBase + 2, pocketIndex, angleB, 3);
        ByteChunk.setBallPosition(jawRightX, 0, jawRightZ, pocket.jawRight);
        ((CommandDispatcher[]) table.slots[2])[pocketIndex] = pocket;
    }

    // Ball id took part in a contact: it moves on from there and its pairs are checked again.
    public static void markMoved(int id, SimEntity world) {
        Actor.markDirty(((CommandDispatcher[]) ((SimEntity) ((SimEntity) world.slots[10]).slots[5]).slots[0])[id]);
    }

    // The game of the holder (root.slots[9].slots[7], kind 5): 0 and 1 8-ball, 2 9-ball, 4-15 the
    // challenges.
    public static int getGameMode(SimEntity match) {
        return ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).state[0];
    }

    // The game ball went down legally: the shooter was on it, hit legally, and kept the cue ball.
    public static boolean isPocketed(int id, SimEntity world) {
        SimEntity rules = (SimEntity) ((SimEntity) world.slots[10]).slots[6];
        if (((boolean[]) rules.slots[0])[0] || rules.limit == 0 || rules.state[9] == 2) {
            return false;
        }
        // Once the checks above pass, any ball other than 8 counts. Ball 8 also needs rules.ready.
        return id != 8 || rules.ready != 0;
    }

    // The first ball hit (rules.state[4], 18 = none) is one the shooter may hit first.
    public static boolean isLegalFirstHit(SimEntity rules) {
        return rules.state[4] != 18 && Actor.matchesState(rules.state[4], rules);
    }

    // 9-ball: a ball potted after a legal first hit (the lowest ball, alone or opening a
    // combination) counts for the shooter.
    public static boolean isSatisfied(SimEntity rules) {
        return rules.limit != 0;
    }

    // The player has the ball in hand (a foul of the other side, or the break): rules.state[9] is
    // 0 (behind the line), 1 (anywhere) or 2 (the break); 4 = none.
    public static boolean hasBallInHand(SimEntity player) {
        SimEntity match = ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
        return match.slots[3] == player && ((SimEntity) match.slots[6]).state[9] != 4;
    }

    // A phase ends with a result code; the match keeps it as its state (state[9], as writeState
    // saves it) and the game screen goes on with the phase of that state: 1 (a turn starts) and 4
    // are decided at once into 2 (practice), 3 (ball in hand) or 5 (aim); 6 fine aim, 7 power,
    // 8 the strike and the cue's stroke, 10 the simulation ahead, 9 the playback, 11 the shot's
    // evaluation and the end of the shot, 13 the end of the game. The computer plays 2, 3 and 5
    // in its own phase 13.
    public static void setResult(int code, SimEntity phase) {
        SimEntity screen = (SimEntity) phase.slots[0];
        SimEntity match = (SimEntity) phase.slots[2];
        SimEntity shooter = (SimEntity) match.slots[3];
        SimEntity rules = (SimEntity) match.slots[6];
        if (code == 1 || code == 4) {
            match.limit = 0;
            // Potted balls the rail has not rolled (phase 133 rolls them only while the players' panel
            // is open) go to their end of it, where the next shots' steps keep them (nextX).
            SimEntity table = (SimEntity) match.slots[5];
            CommandDispatcher[] balls = (CommandDispatcher[]) table.slots[0];
            // Index 0 is skipped, so only balls 1 up to table.state[1] - 1 are sent to the rail's
            // end.
            for (int i = 1; i < table.state[1]; i++) {
                if ((balls[i].flags & 0x200) != 0) {
                    balls[i].nextX = balls[i].edge;
                }
            }
            Actor.rollRailBalls(0, (SimEntity) match.slots[2]);
            if (Actor.isPractice(shooter)) {
                code = 2;
            } else if (hasBallInHand(shooter)) {
                code = 3;
            } else {
                code = 5;
            }
            // Ball in hand wins over the other captions. 0x80 applies only while the shooter has
            // no group, and never in 9-ball.
            if (code == 3) {
                match.state[6] = 0x4000;
            } else if (Actor.isPractice(match) || getGameMode(match) > 2) {
                // Practice and the challenges have no groups and no turns: the caption names the game.
                match.state[6] = 0x8000;
            } else if (shooter.state[0] == -1 && getGameMode(match) != 2) {
                match.state[6] = 0x80;
            } else if ((match.state[6] & 0x8000) == 0) {
                match.state[6] = 0x100;
            }
            // match.limit and match.ready start each turn at 0.
            match.ready = 0;
        }
        match.state[9] = code;
        int kind;
        switch (code) {
        case 2:
        case 3:
            kind = 19;
            break;
        case 5:
            kind = 152;
            break;
        case 6:
            kind = 86;
            break;
        case 7:
            kind = 83;
            SimEntity cue = (SimEntity) shooter.slots[0];
            // The cue's state[1] and state[3] start the power phase at 0.
            cue.state[3] = 0;
            cue.state[1] = 0;
            break;
        case 8:
            // match.state[0] is cleared before Actor.strike runs.
            match.state[0] = 0;
            Actor.strike(match);
            kind = 76;
            break;
        case 10:
            kind = 12;
            break;
        case 9:
            match.state[8] = 0;
            kind = 196;
            break;
        case 11: {
            SimEntity world = (SimEntity) match.slots[2];
            Engine.restartReplay((SimEntity) world.slots[11]);
            // match.enabled must be set before updateSkills, which uses it to decide whether the
            // game-end results apply.
            if ((Engine.getStatusBits(rules) & 0xc) != 0) {
                match.enabled = 1;
            }
            updateSkills(match);
            // The same shot bits (rules.state[5]) that updateSkills has just read.
            ByteChunk.applyShotOutcome(rules.state[5], match);
            Actor.resetIndex(0, world);
            kind = 133;
            break;
        }
        default:
            // The game is over: the profiles, stats and awards are saved.
            thesimspool.save((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[15]);
            kind = 22;
            break;
        }
        // The computer's phase replaces only the screen phase; the switch's own steps for codes 2,
        // 3 and 5 still ran.
        if ((code == 2 || code == 3 || code == 5) && Actor.isComputer(shooter)) {
            kind = 13;
        }
        SimEntity[] phases = (SimEntity[]) screen.slots[10];
        // If several phases have this kind, the last one is chosen. If none has it,
        // screen.state[5] stays as it was.
        for (int i = 0; i < phases.length; i++) {
            if (phases[i] != null && phases[i].kind == kind) {
                SimEntity next = phases[i];
                for (int k = 0; k < next.state.length; k++) {
                    next.state[k] = 0;
                }
                next.mode = 0;
                // Phases 83 and 86 start with state[0] = -1, and phase 133 with state[1] = -1;
                // every other field starts at 0.
                if (kind == 83 || kind == 86) {
                    next.state[0] = -1;
                }
                if (kind == 133) {
                    next.state[1] = -1;
                }
                screen.state[5] = i;
            }
        }
        // The match is drawn again after every result, as applyFlag does.
        match.flagB = 1;
    }

    // Phase 86 waits while the table view is locked, as phase 83 does (Engine.isLocked).
    public static boolean isHeld(SimEntity view) {
        return Engine.isLocked(view);
    }

    public static boolean isFinished(SimEntity match) {
        return match.enabled != 0;
    }

    // A pot of target into pocket is open: nothing on the object ball's way to the pocket and, when
    // strict, nothing on the cue ball's way to the ghost ball (the CPU's probe slots[6]) and a cut
    // of at most 80 degrees. Without strict the cue ball is ignored (ball in hand).
    public static boolean testShot(CommandDispatcher cue, CommandDispatcher target, CommandDispatcher pocket,
            boolean strict, SimEntity player) {
        SimEntity world = (SimEntity) ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).slots[2];
        CommandDispatcher ghost = (CommandDispatcher) player.slots[6];
        // The ghost ball is placed behind the target and takes its id before either path is
        // tested.
        ByteChunk.placeBehind(target, pocket, ghost, world);
        ghost.id = target.id;
        if (ByteChunk.isPathBlocked(target, pocket, world)) {
            return false;
        }
        if (!strict) {
            return true;
        }
        // 91506 / 65536 ≈ 1.396 rad, which is the 80-degree cut limit.
        return !ByteChunk.isPathBlocked(cue, ghost, world) && Logic.cutAngle(cue, target, pocket, ghost) <= 91506;
    }

    // The career after a shot (not in practice or a challenge): the person's (player 0's) pots and
    // fouls in the stats row of the game (kind 1 stats: 0 8-ball and 1 9-ball against the computer,
    // 2 two players) with experience for them (action 2 a pot, 1 a bank or kick pot); at the end
    // of the game the result (lost/won, the run of wins), experience of a win (action 0), the
    // award checks, and the computer's level the player's level unlocks (ByteChunk.getLevelTier).
    public static void updateSkills(SimEntity match) {
        int set = thesimspool.getRuleSet(match);
        if (set == 2 || set == 3) {
            return;
        }
        SimEntity rules = (SimEntity) match.slots[6];
        SimEntity[] players = (SimEntity[]) match.slots[4];
        SimEntity shooter = (SimEntity) match.slots[3];
        SimEntity person = players[0];
        SimEntity stats = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[8];
        SimEntity holder = Engine.getProfileHolder();
        SimEntity profile = (SimEntity) holder.slots[2];
        int bits = rules.state[5];
        int mode = getGameMode(match);
        // The stats row is 2 for any game against a second person, 1 for 9-ball against the
        // computer, and 0 otherwise.
        int row = !Actor.isComputer(players[1]) ? 2 : mode == 2 ? 1 : 0;
        stats.mode = 1;
        if (shooter == person) {
            if ((bits & 1) != 0) {
                ((int[]) stats.slots[5])[row]++;
            } else {
                // A 9-ball shot counts its pots from rules.state[2], and any other game from
                // state[11].
                int pots = mode == 2 ? rules.state[2] : rules.state[11];
                ((int[]) stats.slots[4])[row] += pots;
                for (int i = 0; i < pots; i++) {
                    ByteChunk.addExperience(2, profile);
                }
                if (pots > 0 && Engine.hasFlag(4, (SimEntity) match.slots[7])) {
                    ByteChunk.addExperience(1, profile);
                }
            }
        }
        // The rest runs only once the game is over. setResult sets match.enabled before it calls
        // this.
        if (match.enabled == 0) {
            return;
        }
        // Bit 4 marks a win for the shooter. The person won when that bit is set on the person's
        // own shot, or when it is clear on the opponent's shot.
        boolean won = ((bits & 4) != 0) == (shooter == person);
        int[] runs = (int[]) stats.slots[6];
        if (won) {
            ((int[]) stats.slots[3])[row]++;
            runs[row]++;
            ((int[]) stats.slots[7])[row] = Math.max(runs[row], ((int[]) stats.slots[7])[row]);
            ByteChunk.addExperience(0, profile);
        } else {
            ((int[]) stats.slots[2])[row]++;
            runs[row] = 0;
        }
        int wins = 0;
        int played = 0;
        int pots = 0;
        for (int i = 0; i < 3; i++) {
            wins += ((int[]) stats.slots[3])[i];
            played += Actor.sumAt(i, stats);
            pots += ((int[]) stats.slots[4])[i];
        }
        // The awards: 0 a first win, 1 a 9-ball win, 2 a win against a friend, 3 three wins in a
        // row, 4 five in a row, 5 ten wins, 6 fifty games, 7 a hundred pots, 8 the game ball
        // banked for the win, 9 level 6, 10 the top level.
        boolean[] earned = { won, won && row == 1, won && row == 2, runs[row] >= 3, runs[row] >= 5, wins >= 10,
                played >= 50, pots >= 100, won && shooter == person && Engine.hasFlag(4, (SimEntity) match.slots[7]),
                profile.state[6] >= 6, profile.state[6] >= maxLevel };
        for (int i = 0; i < earned.length; i++) {
            if (earned[i]) {
                Actor.unlock(i, stats);
            }
        }
        SimEntity opponent = (SimEntity) holder.slots[3];
        int tier = ByteChunk.getLevelTier(profile);
        // The computer's level is raised to the tier, never lowered, and it is left alone in
        // two-person games.
        if (row != 2 && opponent.state[0] < tier) {
            Actor.setState(tier, true, opponent);
        }
    }

    // A player (161) or the computer (46): its number, no group yet (-1; 0 solids, 1 stripes), its cue.
    public static void initPlayer(int value, SimEntity player) {
        player.state[1] = value;
        player.state[0] = -1;
        player.slots[0] = new SimEntity(140);
    }

    // The match is drawn again (an option of the table view changed).
    public static void applyFlag(boolean flag, SimEntity entity) {
        entity.flagB = (short) (flag ? 1 : 0);
    }

    // Table metres to pixels: view.state[0] is the scale in pixels per metre (16.16).
    public static int projectX(int x, SimEntity view) {
        // The 16.16 × 16.16 product is 32.32, so >> 32 leaves whole pixels. Example: x = 65536 (1
        // m) with a scale of 6553600 (100 px/m) gives 100 pixels.
        return (int) ((long) x * view.state[0] >> 32);
    }

    public static short toScreenY(int z, SimEntity view) {
        // Rows start 23 pixels below the top of the screen.
        return (short) (projectX(z, view) + 23);
    }

    // The canvas runs in full-screen mode (GameScreen): each ball gets its own image.
    public static boolean isFullscreen(SimEntity view) {
        return true;
    }

    // ---- byte strings

    public static ByteChunk fromString(String s) {
        int n = s.length();
        // One byte more than the string, left zero as the terminator. Each char keeps only its low
        // 8 bits.
        byte[] data = new byte[n + 1];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) s.charAt(i);
        }
        return new ByteChunk(data);
    }

    public static String toText(ByteChunk chunk) {
        if (chunk == null) {
            return null;
        }
        int n = ByteChunk.strlen(chunk.data);
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            // & 0xff turns bytes 128..255 into chars 128..255 instead of negative values.
            chars[i] = (char) (chunk.data[i] & 0xff);
        }
        return new String(chars);
    }

    public static boolean matches(ByteChunk a, ByteChunk b) {
        // Only the bytes before each terminator are compared, so array lengths and any bytes after
        // it do not matter.
        int n = ByteChunk.strlen(a.data);
        if (n != ByteChunk.strlen(b.data)) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (a.data[i] != b.data[i]) {
                return false;
            }
        }
        return true;
    }

    public static void ensureLength(int length, ByteChunk chunk) {
        // The array only grows, always keeping one byte beyond length for the terminator, and the
        // old bytes are kept.
        if (chunk.data.length < length + 1) {
            byte[] data = new byte[length + 1];
            System.arraycopy(chunk.data, 0, data, 0, chunk.data.length);
            chunk.data = data;
        }
    }

    public static void copyBytes(byte[] dest, byte[] src, int destOffset, int srcOffset, int length) {
        // The destination comes first here, unlike System.arraycopy.
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void copyShorts3(short[] src, short[] dest) {
        System.arraycopy(src, 0, dest, 0, 3);
    }

    // ---- streams and saving

    public static void readBytes(byte[] buffer, int offset, int length, SimEntity stream) {
        InputStream in = (InputStream) stream.slots[2];
        try {
            // read may return fewer bytes than asked for, so the loop goes on until length is
            // reached. At the end of the stream, or on an error, the rest of buffer is left as it
            // was.
            while (length > 0) {
                int count = in.read(buffer, offset, length);
                if (count < 0) {
                    return;
                }
                offset += count;
                length -= count;
            }
        } catch (Exception ignored) {
        }
    }

    public static void writeInt(int value, SimEntity out) {
        // The high 16 bits are written first, then the low 16 bits.
        thesimspool.writeShort((short) (value >> 16), out);
        thesimspool.writeShort((short) value, out);
    }

    // The four blobs (kind 100) of a saved copy, sized for what Actor.encodeInto writes: options
    // (21 bytes), the two profiles (45 + 2 per name character each), statistics and awards (233),
    // the game in progress.
    public static SimEntity[] createBlobs(SimEntity store) {
        SimEntity[] blobs = new SimEntity[4];
        blobs[0] = new SimEntity(32, 100);
        // The 21 bytes of options fit the 32 of blob 0.
        blobs[1] = new SimEntity(256, 100);
        blobs[2] = new SimEntity(256, 100);
        blobs[3] = new SimEntity(1024, 100);
        return blobs;
    }

    // Reads one tagged object of the archive (src/build/GameLib.java). stream is the kind-78 context
    // of the entry being loaded: slots[1] the kind-79 stream, slots[2] the objects read so far,
    // slots[3] the entry's cache node, slots[4] the library.
    public static Object readObject(byte type, boolean shared, boolean keep, SimEntity stream) {
        // Tag 10 refers back by index into this vector, so objects must be added in the order the
        // archive wrote them. Containers (tags 1, 2, 3, 8, 9, 12) are added before their contents
        // are read, and plain values (tags 4-7) after. Results of tags 10 and 11, and the null of
        // an unknown tag, are never added.
        Vector objects = (Vector) stream.slots[2];
        byte tag = Actor.readByte(stream);
        Object result;
        switch (tag) {
        case 1:
        case 12: {
            Actor sound = null;
            SimEntity entity;
            if (tag == 12) {
                sound = new Actor(0);
                entity = sound.first;
                objects.addElement(sound);
            } else {
                entity = new SimEntity(Actor.readShort(stream));
                objects.addElement(entity);
            }
            ByteChunk.readContent(stream, entity);
            if (entity.kind == 101) {
                // A clip whose first byte is 82 is played as audio/x-wav, and any other as
                // audio/midi.
                entity.slots[1] = ((byte[]) entity.slots[0])[0] == 82 ? "audio/x-wav" : "audio/midi";
                Actor.createPlayer(entity);
            }
            return tag == 12 ? sound : entity;
        }
        case 2: {
            Engine image = new Engine();
            image.format = Actor.readByte(stream);
            objects.addElement(image);
            ByteChunk.readImage(stream, image);
            return image;
        }
        case 3: {
            Engine frames = new Engine();
            // The frame set is added before its image is read, so the image's number comes after
            // the frame set's.
            objects.addElement(frames);
            // Eight shorts per frame: 3 frames take 24 shorts.
            frames.frameData = new short[Actor.readShort(stream) * 8];
            thesimspool.readShorts(stream, frames.frameData);
            frames.frameImage = (Engine) readObject((byte) -20, true, false, stream);
            frames.width = frames.frameImage.width;
            frames.height = frames.frameImage.height;
            return frames;
        }
        case 4: {
            // The array is one byte longer than the text, and that last byte is never read into,
            // so it stays zero as the terminator.
            byte[] text = new byte[Actor.readShort(stream) + 1];
            Engine.readBytes(stream, text.length - 1, text, 0);
            result = new ByteChunk(text);
            break;
        }
        case 5:
            result = thesimspool.readBytes(Actor.readInt(stream), stream);
            break;
        case 6: {
            short[] values = new short[Actor.readInt(stream)];
            thesimspool.readShorts(stream, values);
            result = values;
            break;
        }
        case 7:
            result = new Integer(Actor.readInt(stream));
            break;
        case 8: {
            Actor font = new Actor(2);
            objects.addElement(font);
            font.values = new short[Actor.readShort(stream)];
            thesimspool.readShorts(stream, font.values);
            font.flags = Actor.readByte(stream);
            return font;
        }
        case 9: {
            SimEntity table = new SimEntity(49);
            objects.addElement(table);
            table.state[2] = Actor.readInt(stream);
            table.enabled = (short) (Actor.readBoolean(stream) ? 1 : 0);
            table.state[1] = Actor.readInt(stream);
            for (int n = Actor.readInt(stream); n > 0; n--) {
                ((Vector) table.slots[0]).addElement(readObject((byte) -1, true, false, stream));
            }
            table.mode = 0;
            return table;
        }
        case 10:
            return objects.elementAt(Actor.readShort(stream));
        case 11: {
            // An item of another entry: the entry is acquired once per loading entry and listed
            // as its dependent (6 bits per slot + 1 in the library's int[55]).
            int handle = Actor.readInt(stream);
            int item = Actor.readShort(stream);
            SimEntity library = (SimEntity) stream.slots[4];
            SimEntity loading = (SimEntity) stream.slots[3];
            int slot = handle & 0x7FFF;
            int[] dependents = (int[]) library.slots[2];
            int own = loading.state[0] & 0x7FFF;
            int list = dependents[own];
            // Each dependent list packs slot + 1 into 6 bits, the newest in the lowest bits, so 0
            // ends the list and only slots up to 62 fit; 32 bits hold five. Example: slot 3 and
            // then slot 7 give (4 << 6) | 8 = 264; the walk reads 8 (slot 7), shifts, then reads 4
            // (slot 3).
            while (list != 0 && (list & 63) != slot + 1) {
                list >>>= 6;
            }
            // Only a slot not yet on the loading entry's list is acquired, so an entry referred to
            // many times from one entry is counted once.
            if (list == 0) {
                newEntry(handle, loading.index, 0, library);
                dependents[own] = dependents[own] << 6 | slot + 1;
            }
            if (handle < 0) {
                // Flag 0x4000 marks the loading entry as using a localized entry.
                loading.state[1] |= 0x4000;
            }
            SimEntity node = thesimspool.getNode(slot, library);
            // A negative item asks for the other entry's whole object rather than one item of it.
            if (item < 0) {
                return node.slots[0];
            }
            result = thesimspool.getItem(item, (SimEntity) node.slots[0]);
            if (result instanceof ByteChunk) {
                return new ByteChunk((ByteChunk) result);
            }
            return result;
        }
        default:
            return null;
        }
        objects.addElement(result);
        return result;
    }

    // Acquires the archive entry of a handle: slot = the low 15 bits, entry = bits 15-30, bit 31 =
    // localized (entry + the language's place: de, en, es, fr, it). The node (kind 170) keeps the
    // handle in state[0], the reference count and flag 0x4000 (localized) in state[1], the
    // language in index and the object in slots[0]; it is loaded when it has none, or one of
    // another language. Every acquire also acquires the entry's dependents.
    public static SimEntity newEntry(int handle, short language, int flags, SimEntity library) {
        int slot = handle & 0x7FFF;
        SimEntity[] nodes = (SimEntity[]) library.slots[1];
        if (nodes[slot] == null) {
            nodes[slot] = new SimEntity(170);
        }
        SimEntity node = nodes[slot];
        // A localized node loaded for another language is dropped here and read again below.
        if ((node.state[1] & 0x4000) != 0 && node.index != language) {
            unload(node);
        }
        int[] dependents = (int[]) library.slots[2];
        if (node.slots[0] == null) {
            node.state[0] = handle;
            node.index = language;
            // The low 14 bits, the reference count, are kept, and 0x4000 is set again from the
            // sign of the handle.
            node.state[1] = node.state[1] & 0x3FFF | (handle < 0 ? 0x4000 : 0);
            // The list is cleared because the tag-11 reads of this entry build it again and
            // acquire each dependent as they go.
            dependents[slot] = 0;
            // The >>> and the mask keep bits 15-30 and leave out the localized bit 31. Example:
            // localized entry 30 is read from archive entry 30 for language 4, 32 for 6, 33 for 8,
            // 34 for 9 and 31 for any other language.
            int entry = handle >>> 15 & 0xFFFF;
            if (handle < 0) {
                entry += language == 4 ? 0 : language == 6 ? 2 : language == 8 ? 3 : language == 9 ? 4 : 1;
            }
            SimEntity archive = (SimEntity) library.slots[0];
            SimEntity file = new SimEntity((ByteChunk) archive.slots[1], 79);
            // The file is positioned at the entry's offset from the archive's table before it is
            // read. It is closed once the object is read.
            thesimspool.skipBytes(((int[]) archive.slots[2])[entry], file);
            SimEntity context = new SimEntity(78);
            context.slots[1] = file;
            context.slots[2] = new Vector();
            context.slots[3] = node;
            context.slots[4] = library;
            node.slots[0] = readObject((byte) -1, true, false, context);
            Actor.closeStream(file);
        } else {
            // A node that is already loaded acquires its dependents here, as a fresh load does
            // through its reads.
            for (int list = dependents[slot]; list != 0; list >>>= 6) {
                newEntry(nodes[(list & 63) - 1].state[0], language, 0, library);
            }
        }
        node.state[1] = thesimspool.setBits(node.state[1], 1, 16383, 0);
        return node;
    }

    public static short getIndex(SimEntity entity) {
        return entity.index;
    }

    public static void setIndex(short index, SimEntity entity) {
        entity.index = index;
    }

    // Drops the object of a cache node; the next acquire loads it again.
    public static void unload(SimEntity node) {
        node.slots[0] = null;
    }

    // The slots of the entries the entry loaded by its XREFs.
    public static int collectDependents(int id, int[] dependents, short index, SimEntity tree) {
        int count = 0;
        // The same 6-bit list as readObject builds. dependents needs room for every entry on it,
        // five at most.
        for (int list = ((int[]) tree.slots[2])[id & 0x7FFF]; list != 0; list >>>= 6) {
            dependents[count++] = (list & 63) - 1;
        }
        return count;
    }

    // ---- sound

    // The channel (kind 175): slots[0] the kind-101 clip bound to it, mode its loop flag, limit the
    // volume 0..255 (the player's VolumeControl takes 0..100).
    public static void setVolume(short volume, SimEntity channel) {
        synchronized (thesimspool.getSoundManager()) {
            channel.limit = volume;
            try {
                ((VolumeControl) ((Player) ((SimEntity) channel.slots[0]).slots[2]).getControl("VolumeControl"))
                        .setLevel(volume * 100 / 255);
            } catch (Throwable e) {
            }
        }
    }

    // Stops the clip bound to the channel and winds it back to its start.
    public static void release(SimEntity channel) {
        synchronized (thesimspool.getSoundManager()) {
            // The clip is stopped before it is wound back. Any failure to rewind is ignored.
            Logic.stop(channel);
            try {
                ((Player) ((SimEntity) channel.slots[0]).slots[2]).setMediaTime(0);
            } catch (Throwable e) {
            }
        }
    }

    // Starts the clip bound to the channel, looping while channel.mode is set, when the sound
    // option is on and the sound is not paused (kind-134 mode). MicroEmulator closes a MIDI player
    // at the end of its last loop: a new one is then made from the clip's bytes.
    public static void play(SimEntity channel) {
        SimEntity controller = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11];
        synchronized (thesimspool.getSoundManager()) {
            SimEntity clip = (SimEntity) channel.slots[0];
            if (clip == null || controller.enabled == 0 || Actor.hasActiveRoot(thesimspool.getSoundManager())) {
                return;
            }
            // A player that is missing or closed is made again from the clip before it starts.
            if (clip.slots[2] == null || ((Player) clip.slots[2]).getState() == Player.CLOSED) {
                Actor.createPlayer(clip);
            }
            Player player = (Player) clip.slots[2];
            // A player already started is not restarted, and one that could not be made is
            // skipped.
            if (player == null || player.getState() == Player.STARTED) {
                return;
            }
            // Looping and volume are applied before the start, so the first loop already uses
            // them.
            Actor.setLooping(channel.mode != 0, channel);
            setVolume(channel.limit, channel);
            try {
                player.prefetch();
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    // Stops the vibration of the kind-93 vibration state (on pause).
    public static void suspend(SimEntity entity) {
        Display.getDisplay(midlet).vibrate(0);
    }

    // The handset family: 2 is the one with an account notice (-3); the emulator is none of them.
    public static int getPlatform() {
        return 0;
    }

    // ---- widgets, screens and events

    public static SimEntity getChild(int i, SimEntity container) {
        return ((SimEntity[]) container.slots[4])[i];
    }

    public static SimEntity getFirstVisible(SimEntity container) {
        return getChild(0, container);
    }

    public static boolean isType(short kind, short type) {
        return kind == type;
    }

    public static short getX(SimEntity widget) {
        return widget.ready;
    }

    public static boolean isVisible(SimEntity widget) {
        return (widget.mode & 1) != 0;
    }

    public static void setIconId(byte command, SimEntity button) {
        button.counters[4] = command;
    }

    public static void setMode(int mode, SimEntity entity) {
        entity.mode = (short) mode;
    }

    public static int getLineHeight(Actor font) {
        return thesimspool.deviceFont(font).getHeight();
    }

    // Builds a screen from its table (the archive entry of the handle layout, see GameLib): state[0]
    // the screen id, slots[1] the table's cache node, slots[2] the table, then its panel and soft
    // keys (Actor.initSlots); a view's main list, item 4, goes to slots[18].
    public static void buildScreen(int id, int layout, SimEntity screen) {
        screen.state[0] = id;
        SimEntity node = ByteChunk.createEntry(layout, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6]);
        screen.slots[1] = node;
        screen.slots[2] = node.slots[0];
        Actor.initSlots(screen);
        switch (screen.kind) {
        case 97:
            // The game screen starts a new game in its match (unless one is on: a resumed game)
            // and holds the ball pictures.
            if (!thesimspool.isRunning((SimEntity) screen.slots[13])) {
                Engine.startSession((SimEntity) screen.slots[13]);
            }
            // The fine aim option (the profile holder's ready flag) goes to the persons.
            SimEntity[] persons = (SimEntity[]) ((SimEntity) screen.slots[13]).slots[4];
            persons[0].mode = Engine.getProfileHolder().ready;
            // Only a second person of kind 161 (a player) shares the fine aim option. The computer
            // gets 0.
            persons[1].mode = persons[1].kind == 161 ? persons[0].mode : 0;
            screen.slots[11] = ByteChunk.createEntry(0x10002, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6]);
            break;
        case 16:
        case 72:
        case 84:
        case 88:
            break;
        default: {
            // The stats view's main list is item 22: items 4-21 hold its numbers.
            SimEntity body = (SimEntity) thesimspool.getItem(screen.kind == 87 ? 22 : 4, (SimEntity) screen.slots[2]);
            if (body != null && body.kind == 48) {
                screen.slots[18] = body;
            }
            if (screen.kind == 142) {
                // The parts ByteChunk.resetMenu clears and thesimspool.fillResults fills: the lines
                // 21-24 and the five rows, each a kind-155 entry (slots[0] its text, state[0] what it
                // is of); the award pictures (26) and the picture of the award announced (27).
                for (int k = 21; k < 25; k++) {
                    screen.slots[k] = new SimEntity(155);
                }
                for (int n = 0; n < 5; n++) {
                    ((SimEntity[]) screen.slots[25])[n] = new SimEntity(155);
                }
                screen.slots[26] = thesimspool.getItem(26, (SimEntity) screen.slots[2]);
                screen.slots[27] = thesimspool.getItem(27, (SimEntity) screen.slots[2]);
                ByteChunk.updateSoftkeys(screen);
            }
            break;
        }
        }
    }

    // A text page: title and body are items titleItem and bodyItem of table 53; the right soft key
    // sends rightCommand with word rightWord of table 52, the left one leftCommand with word leftWord.
    public static void setupTextPage(int id, int layout, int titleItem, int bodyItem, int rightCommand, int rightWord,
            int leftCommand, int leftWord, SimEntity screen) {
        buildScreen(id, layout, screen);
        SimEntity table = (SimEntity) screen.slots[2];
        ByteChunk.setText(text(0x801E8035, titleItem), (SimEntity) thesimspool.getItem(3, table));
        SimEntity box = (SimEntity) thesimspool.getItem(4, table);
        Actor.copyStrings(text(0x801E8035, bodyItem), (ByteChunk) box.slots[6]);
        thesimspool.openPages(box);
        ByteChunk.setText(text(0x801C0034, rightWord), (SimEntity) screen.slots[4]);
        ByteChunk.setIcon(rightCommand, (SimEntity) screen.slots[4]);
        ByteChunk.setText(text(0x801C0034, leftWord), (SimEntity) screen.slots[3]);
        ByteChunk.setIcon(leftCommand, (SimEntity) screen.slots[3]);
    }

    // A yes/no question: item textItem of table 53; the right soft key answers yes, the left one no.
    public static void setupQuestion(int id, int layout, int yes, int no, int textItem, SimEntity dialog) {
        buildScreen(id, layout, dialog);
        ByteChunk.setText(text(0x801E8035, textItem), (SimEntity) thesimspool.getItem(4, (SimEntity) dialog.slots[2]));
        ByteChunk.setIcon(yes, (SimEntity) dialog.slots[4]);
        ByteChunk.setIcon(no, (SimEntity) dialog.slots[3]);
    }

    // A copy of item i of the string table with the given handle.
    public static ByteChunk text(int handle, int i) {
        SimEntity library = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
        SimEntity node = ByteChunk.createEntry(handle, library);
        ByteChunk text = new ByteChunk((ByteChunk) thesimspool.getItem(i, (SimEntity) node.slots[0]));
        ByteChunk.refreshTree(node, library);
        return text;
    }

    public static void initTables(SimEntity screen) {
        thesimspool.setupView(0, screen);
    }

    // A track's output values: 0-3 the channels, 4 a kept frame, 8-11 the values last applied.
    public static void allocateInts(SimEntity entity) {
        entity.slots[1] = new int[12];
    }

    // A command from a screen or a button goes to the navigator (kind 114, root.slots[9].slots[5]).
    public static boolean handleAction(int command, SimEntity owner) {
        switch (owner.kind) {
        case 114:
            return ByteChunk.handleCommand(command, owner);
        default:
            // Every owner other than the navigator forwards the command to it.
            return handleAction(command, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[5]);
        }
    }

    // Delivers an event to target and up its parents until one takes it: lists and scroll panels
    // through ByteChunk.handleEvent; a window hands it to its screen (Actor.handleAction).
    public static void postEvent(SimEntity source, int event, int param, SimEntity target) {
        // A list or scroll panel may decline the event, and it then goes to the parent. A window
        // always ends the walk.
        for (SimEntity e = target; e != null; e = Engine.getParent(e)) {
            switch (e.kind) {
            case 48:
            case 73:
                if (ByteChunk.handleEvent(source, event, param, e)) {
                    return;
                }
                break;
            case 122:
            case 141:
            case 168:
            case 182:
                Actor.handleAction(source, event, param, (SimEntity) e.slots[4]);
                return;
            default:
                break;
            }
        }
    }

    // A loaded entry: its object is in slots[0].
    public static boolean isReady(SimEntity entity) {
        return entity != null && entity.slots[0] != null;
    }

    // A game is on in the match (mode, set by Engine.startSession, cleared by ByteChunk.resetAll):
    // the quit question then leaves the match (-29), not the program.
    public static boolean isBusy(SimEntity entity) {
        return entity.mode != 0;
    }

    // The picture a check-box button (behaviour 5, or 14: its second child) shows has its frames.
    public static boolean isSlotsReady(SimEntity button) {
        // Behaviour 14 shows its picture in the second child, and every other behaviour in the
        // first.
        SimEntity picture = thesimspool.getChildAt(button.index == 14 ? 1 : 0, button);
        return picture != null && isType(picture.kind, (short) 99) && picture.slots[3] != null;
    }

    // The tracks of a timeline apply their values again from the next tick on.
    public static void resetScroll(SimEntity entity) {
        switch (entity.kind) {
        // A timeline resets each of its tracks and skips null ones. Only kind 147 holds the values
        // cleared.
        case 49: {
            Vector tracks = (Vector) entity.slots[0];
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.elementAt(i) != null) {
                    resetScroll((SimEntity) tracks.elementAt(i));
                }
            }
            break;
        }
        case 147:
            entity.ready = 0;
            entity.enabled = 0;
            break;
        default:
            break;
        }
    }

    // The parts of a results view (kind 155, ByteChunk.resetMenu, its only caller) keep no offset
    // of their own: the label that shows a part's text starts at its first line (ByteChunk.setText).
    public static void setScroll(int value, SimEntity entity) {
    }

    // The timeline's carried fraction of a millisecond goes.
    public static void resetFrame(SimEntity animation) {
        animation.state[0] = 0;
    }

    // The frame a picture (kind 99) shows; other kinds keep no frame.
    public static void setFrame(int frame, SimEntity entity) {
        if (entity.kind == 99) {
            entity.state[0] = frame;
            Engine.repaint(entity);
        }
    }

    public static void setCount(int count, SimEntity entity) {
        setFrame(count, entity);
    }

    public static void bindRenderer(Engine image, SimEntity widget) {
        widget.slots[3] = image;
        Engine.repaint(widget);
    }

    // Sizes a label (kind 180) to its lines: the height always, the width too when wrap is set.
    public static void autoSize(boolean wrap, SimEntity label) {
        int[] lines = (int[]) label.slots[4];
        Actor font = (Actor) label.slots[2];
        short width = label.flagB;
        // Without wrap, the width stays flagB.
        if (wrap) {
            width = 0;
            for (int i = 0; i < label.counters[0]; i++) {
                int w = thesimspool.chunkWidth((ByteChunk) label.slots[3], lines[2 * i], lines[2 * i + 1], font);
                if (w > width) {
                    width = (short) w;
                }
            }
        }
        // A label without a font gets height 0.
        short height = (short) (font == null ? 0 : label.counters[0] * getLineHeight(font));
        Actor.setPosition(width, height, label);
    }

    // The entity's origin moved by (dx, dy); its children are placed relative to it and follow.
    public static void moveBy(short dx, short dy, SimEntity entity) {
        Engine.repaint(entity);
    }

    // Scrolls a scroller's content (kind 41: x offset flagA, y offset counters[0]).
    public static void translate(short dx, short dy, SimEntity scroller) {
        scroller.flagA = (short) (scroller.flagA + dx);
        // Both offsets are shorts and take dx and dy as they are.
        scroller.counters[0] = (short) (scroller.counters[0] + dy);
        thesimspool.update(scroller);
    }

    public static void updateScroll(SimEntity container) {
        Engine.repaint(container);
    }

    // After the selection moved: the arrows show whether more items lie beyond the view.
    public static void updateTabs(SimEntity container) {
        ByteChunk.updateScrollArrows(container);
    }

    // A ticker (kind 119) gets its parts when its view is shown: it is a strip in the middle of
    // the soft-key bar; slots[5] = slots[9] a clipping viewport over it, holding the running label;
    // slots[6] the fonts' cache node. The text it already has (slots[7]) runs again.
    public static void loadLayers(SimEntity entity) {
        SimEntity fonts = ByteChunk.createEntry(0x8001, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6]);
        entity.slots[6] = fonts;
        Engine.setBounds((short) 120, (short) 606, (short) 120, (short) 28, entity);
        Actor.markActive(entity);
        SimEntity viewport = new SimEntity(41);
        Engine.setBounds((short) 0, (short) 0, (short) 120, (short) 28, viewport);
        thesimspool.setParent(entity, viewport);
        SimEntity label = new SimEntity(180);
        label.slots[2] = thesimspool.getItem(0, (SimEntity) fonts.slots[0]);
        thesimspool.setParent(viewport, label);
        entity.slots[5] = viewport;
        entity.slots[9] = viewport;
        if (entity.slots[7] != null) {
            thesimspool.setLabel((ByteChunk) entity.slots[7], null, entity);
        }
        ByteChunk.schedule(entity);
    }

    // The widget's place on the screen (x, y): its own and its ancestors' offsets summed.
    public static short[] getScreenPosition(SimEntity entity) {
        short x = 0;
        short y = 0;
        for (SimEntity e = entity; e != null; e = Engine.getParent(e)) {
            // Offsets are summed as shorts, starting from the widget itself.
            x += e.ready;
            y += e.limit;
        }
        return ByteChunk.pair(x, y);
    }

    public static boolean getCurrentValue(SimEntity entity) {
        return entity.mode != 0;
    }

    // The key that presses a button (its hotkey, counters[5]).
    public static void setHotkey(byte value, SimEntity entity) {
        entity.counters[5] = value;
    }

    // Of the shown children of a container, only entity stays selected.
    public static void apply(SimEntity entity, SimEntity child) {
        Engine.setSelected(child == entity, child);
    }

    // A results view (142) has no row chosen and starts its ticker's messages again.
    public static void clearSelection(SimEntity view) {
        view.state[10] = -1;
        view.state[11] = -1;
    }

    // A results view (142) after its parts were reset: their contents, then its soft keys for its
    // mode (state[13]).
    public static void refreshResults(SimEntity view) {
        thesimspool.fillResults(view);
        ByteChunk.updateSoftkeys(view);
    }

    public static void drawSprite(Engine image, short x, short y, short srcX, short srcY, short width,
            short height, boolean flipX, boolean flipY, SimEntity target) {
        // TRANS_MIRROR_ROT180 is a vertical flip, and flipping both ways is a half turn.
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipX) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipY) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        ((Graphics) target.slots[7]).drawRegion(image.image, srcX, srcY, width, height, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}

import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * A physics body (ball, cushion, pocket part) of the table simulation, plus static helpers.
 * Positions, velocities and spins are 16.16 fixed point in metres, seconds and radians.
 */
public final class CommandDispatcher {
    public static SimEntity activeContext;
    public static SimEntity instance;
    public static SimEntity cursorNode;
    public static thesimspool midlet;

    // TODO #6: career table sizes (levels 0..12)
    public static int maxLevel = 12;
    public static int levelCount = 13;
    public static int entryCount = 13;
    // TODO #5: rows of the table view's per-layer data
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

    public CommandDispatcher(int id, int kind) {
        this.id = id;
        this.kind = kind;
        lastSound = -1;
        orientation = new SimEntity(177);
        orientation.state[0] = 1 << 28;
        rotationStep = new SimEntity(6);
    }

    public CommandDispatcher(int id, int side, int edge, int kind) {
        this.id = id;
        this.side = side;
        this.edge = edge;
        this.kind = kind;
        lastSound = -1;
    }

    public static void allocate(short type, int nSlots, int nCounters, int nState, SimEntity entity) {
        entity.extra = type;
        entity.slots = new Object[nSlots];
        entity.counters = new short[nCounters];
        entity.state = new int[nState];
    }

    // ---- fixed-point maths

    public static int sqrt(int x, SimEntity world) {
        return Actor.isqrt(16, x);
    }

    public static int normalX(CommandDispatcher cushion) {
        switch (cushion.side) {
        case 0:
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
        return (int) (((long) (-clamp - to) << 16) / (from - to));
    }

    public static void setIdentity(int bits, SimEntity matrix) {
        for (int i = 0; i < 12; i++) {
            matrix.state[i] = 0;
        }
        matrix.state[0] = 1 << bits;
        matrix.state[5] = 1 << bits;
        matrix.state[10] = 1 << bits;
    }

    public static void copyTransform(SimEntity from, SimEntity to) {
        System.arraycopy(from.state, 0, to.state, 0, from.state.length);
    }

    public static void scaleInto(SimEntity source, int x, int y, SimEntity target) {
        // TODO #5
    }

    // ---- table, physics and rules

    public static void defineEdge(int idBase, int pocketIndex, int jawLeftX, int jawLeftZ, int jawRightX,
            int jawRightZ, int angleA, int angleB, int setback, SimEntity table) {
        // TODO #5
    }

    public static void markMoved(int id, SimEntity world) {
        // TODO #5
    }

    public static void setDirty(boolean dirty, SimEntity entity) {
        // TODO #5
    }

    public static int getGameMode(SimEntity match) {
        // TODO #5
        return 0;
    }

    public static boolean isPocketed(int id, SimEntity world) {
        // TODO #5
        return false;
    }

    public static boolean isLegalFirstHit(SimEntity rules) {
        // TODO #5
        return true;
    }

    public static boolean isSatisfied(SimEntity rules) {
        // TODO #6
        return false;
    }

    public static boolean isFoul(SimEntity player) {
        // TODO #5
        return false;
    }

    public static void setResult(int code, SimEntity state) {
        // TODO #5
    }

    public static boolean hasPendingData(SimEntity player) {
        // TODO #5
        return false;
    }

    public static boolean isHeld(SimEntity entity) {
        // TODO #5
        return false;
    }

    public static boolean isFinished(SimEntity match) {
        return match.enabled != 0;
    }

    public static boolean testShot(CommandDispatcher cue, CommandDispatcher target, CommandDispatcher pocket,
            boolean strict, SimEntity player) {
        // TODO #5
        return false;
    }

    public static void updateSkills(SimEntity match) {
        // TODO #6
    }

    public static void initBuffers(int value, SimEntity player) {
        // TODO #5
    }

    public static void applyFlag(boolean flag, SimEntity entity) {
        // TODO #5
    }

    public static int projectX(int x, SimEntity view) {
        // TODO #5
        return 0;
    }

    public static short toScreenY(int z, SimEntity view) {
        // TODO #5
        return 0;
    }

    public static boolean isFullscreen(SimEntity view) {
        // TODO #5
        return false;
    }

    // ---- byte strings

    public static ByteChunk fromString(String s) {
        int n = s.length();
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
            chars[i] = (char) (chunk.data[i] & 0xff);
        }
        return new String(chars);
    }

    public static boolean matches(ByteChunk a, ByteChunk b) {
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
        if (chunk.data.length < length + 1) {
            byte[] data = new byte[length + 1];
            System.arraycopy(chunk.data, 0, data, 0, chunk.data.length);
            chunk.data = data;
        }
    }

    public static void copyBytes(byte[] dest, byte[] src, int destOffset, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void copyShorts3(short[] src, short[] dest) {
        System.arraycopy(src, 0, dest, 0, 3);
    }

    // ---- streams and saving

    public static void readBytes(byte[] buffer, int offset, int length, SimEntity stream) {
        InputStream in = (InputStream) stream.slots[2];
        try {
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
        thesimspool.writeShort((short) (value >> 16), out);
        thesimspool.writeShort((short) value, out);
    }

    public static SimEntity[] createQuadrants(SimEntity store) {
        // TODO #8
        return new SimEntity[4];
    }

    public static Object readObject(byte type, boolean shared, boolean keep, SimEntity stream) {
        // TODO #3
        return null;
    }

    public static SimEntity newEntry(int handle, short language, int flags, SimEntity library) {
        // TODO #3
        return null;
    }

    public static short getIndex(SimEntity entity) {
        return entity.index;
    }

    public static void setIndex(short index, SimEntity entity) {
        entity.index = index;
    }

    public static void lock(SimEntity node) {
        // TODO #3
    }

    public static int collectDependents(int id, int[] dependents, short index, SimEntity tree) {
        // TODO #3
        return 0;
    }

    // ---- sound

    public static void setVolume(short volume, SimEntity channel) {
        channel.limit = volume;
    }

    public static void release(SimEntity channel) {
        // TODO #7
    }

    public static void suspend(SimEntity entity) {
        // TODO #3
    }

    public static int getPlatform() {
        // TODO #3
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
        // TODO #3: the device font stands in for the glyph art
        return Font.getDefaultFont().getHeight();
    }

    public static void setPair(int id, int layout, SimEntity screen) {
        screen.state[0] = id;
        // TODO #3
    }

    public static void setLayout(int id, int layout, int first, int second, int a, int b, int command, int c,
            SimEntity screen) {
        setPair(id, layout, screen);
        // TODO #3
    }

    public static void setSize(int id, int layout, int yes, int no, int text, SimEntity dialog) {
        setPair(id, layout, dialog);
        // TODO #3
    }

    public static void initTables(SimEntity screen) {
        // TODO #3
    }

    public static void allocateInts(SimEntity entity) {
        // TODO #3
    }

    public static boolean handleAction(int command, SimEntity owner) {
        // TODO #3
        return false;
    }

    public static void postEvent(SimEntity source, int event, int param, SimEntity target) {
        // TODO #3
    }

    public static boolean isReady(SimEntity entity) {
        // TODO #3
        return false;
    }

    public static boolean isBusy(SimEntity entity) {
        // TODO #3
        return false;
    }

    public static boolean isSlotsReady(SimEntity button) {
        // TODO #3
        return false;
    }

    public static boolean isNear(SimEntity item) {
        // TODO #3
        return false;
    }

    public static void resetScroll(SimEntity entity) {
        // TODO #3
    }

    public static void setScroll(int value, SimEntity entity) {
        // TODO #3
    }

    public static void resetFrame(SimEntity animation) {
        // TODO #3
    }

    public static void setFrame(int frame, SimEntity entity) {
        // TODO #3
    }

    public static void setCount(int count, SimEntity entity) {
        // TODO #3
    }

    public static void bindRenderer(Engine image, SimEntity widget) {
        // TODO #3
    }

    public static void autoSize(boolean wrap, SimEntity label) {
        // TODO #3
    }

    public static void moveBy(short dx, short dy, SimEntity entity) {
        // TODO #3
    }

    public static void translate(short dx, short dy, SimEntity scroller) {
        // TODO #3
    }

    public static void updateScroll(SimEntity container) {
        // TODO #3
    }

    public static void updateTabs(SimEntity container) {
        // TODO #3
    }

    public static void loadLayers(SimEntity entity) {
        // TODO #3
    }

    public static short[] getRow(SimEntity entity) {
        // TODO #4
        return null;
    }

    public static short getIndexValue(SimEntity entity) {
        // TODO #4
        return 0;
    }

    public static boolean getCurrentValue(SimEntity entity) {
        // TODO #3
        return false;
    }

    public static void setByteAt(byte value, SimEntity entity) {
        // TODO #3
    }

    public static void apply(SimEntity entity, SimEntity child) {
        // TODO #4
    }

    public static void clearSelection(SimEntity view) {
        // TODO #4
    }

    public static void rebuildShop(SimEntity view) {
        // TODO #4
    }

    public static void drawSprite(Engine image, short x, short y, short srcX, short srcY, short width,
            short height, boolean flipX, boolean flipY, SimEntity target) {
        // TODO #3
    }
}

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class thesimspool extends MIDlet {
    public boolean paused;
    public boolean closing;
    public boolean stopped;
    public boolean pendingRelease;
    public boolean wasRunning;
    public boolean launchPending;
    public int lastEventType;
    public int eventCount;
    public long[] eventQueue = new long[8];
    public String launchUrl;

    protected void startApp() {
        // TODO #3
        CommandDispatcher.midlet = this;
    }

    protected void pauseApp() {
        // TODO #3
        Actor.queueEvent(0, 2, this);
    }

    protected void destroyApp(boolean unconditional) {
        // TODO #3
        Actor.queueEvent(0, 4, this);
    }

    public static void finish(thesimspool midlet) {
        midlet.closing = true;
    }

    // The kind-134 sound manager; it is also the lock for channel state.
    public static SimEntity getCacheNode() {
        return (SimEntity) CommandDispatcher.activeContext.slots[1];
    }

    // i-th display child: the first child is slots[3], each sibling follows through slots[0].
    public static SimEntity getChildAt(int i, SimEntity entity) {
        SimEntity child = (SimEntity) entity.slots[3];
        for (; i > 0; i--) {
            child = (SimEntity) child.slots[0];
        }
        return child;
    }

    public static boolean contains(SimEntity entity, SimEntity container) {
        for (SimEntity e = entity; e != null; e = Engine.getParent(e)) {
            if (e == container) {
                return true;
            }
        }
        return false;
    }

    public static short getRight(SimEntity entity) {
        return (short) (entity.ready + entity.flagB - 1);
    }

    // Item i of a kind-49 list; -1 takes the item at the cursor state[1] and advances it.
    public static Object getItem(int i, SimEntity list) {
        if (i == -1) {
            i = list.state[1]++;
        }
        return ((Vector) list.slots[0]).elementAt(i);
    }

    // Schedules the entity on a kind-49 timeline, once.
    public static void queueRepaint(SimEntity entity, SimEntity list) {
        Vector items = (Vector) list.slots[0];
        if (!items.contains(entity)) {
            items.addElement(entity);
        }
    }

    public static boolean isTrue(ByteChunk value) {
        return value != null && ByteChunk.strlen(value.data) > 0;
    }

    public static int[][] newIntMatrix(int rows, int columns) {
        return new int[rows][columns];
    }

    public static int getBits(int value, int mask, int shift) {
        return value >>> shift & mask;
    }

    // Adds delta to the field (value >>> shift) & mask, wrapping inside the field.
    public static int setBits(int value, int delta, int mask, int shift) {
        int field = (value >>> shift) + delta & mask;
        return value & ~(mask << shift) | field << shift;
    }

    // Angles in radians with shift fraction bits; the result has the same fraction bits.
    public static int sin(int shift, int angle) {
        int one = 1 << shift;
        return (int) Math.floor(Math.sin((double) angle / one) * one + 0.5);
    }

    public static int cos(int shift, int angle) {
        int one = 1 << shift;
        return (int) Math.floor(Math.cos((double) angle / one) * one + 0.5);
    }

    public static int hypot(int x, int z) {
        return (int) Math.sqrt((double) ((long) x * x + (long) z * z));
    }

    // q <- normalise(q + 1/2 (0,step) x q); q = [w,x,y,z] in state[0..3] with 28 fraction bits,
    // step = state[0..2] with shift fraction bits.
    public static void rotate(SimEntity step, int shift, SimEntity q) {
        long vx = step.state[0];
        long vy = step.state[1];
        long vz = step.state[2];
        long w0 = q.state[0];
        long x0 = q.state[1];
        long y0 = q.state[2];
        long z0 = q.state[3];
        int s = shift + 1;
        long w = w0 - (vx * x0 + vy * y0 + vz * z0 >> s);
        long x = x0 + (w0 * vx + vy * z0 - vz * y0 >> s);
        long y = y0 + (w0 * vy + vz * x0 - vx * z0 >> s);
        long z = z0 + (w0 * vz + vx * y0 - vy * x0 >> s);
        long length = (long) Math.sqrt((double) (w * w + x * x + y * y + z * z));
        if (length == 0) {
            return;
        }
        q.state[0] = (int) ((w << 28) / length);
        q.state[1] = (int) ((x << 28) / length);
        q.state[2] = (int) ((y << 28) / length);
        q.state[3] = (int) ((z << 28) / length);
    }

    public static byte[] readBytes(int count, SimEntity stream) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = Actor.readByte(stream);
        }
        return data;
    }

    public static void readShorts(SimEntity stream, short[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = Actor.readShort(stream);
        }
    }

    // Archive index of a kind-4 library: an int count, then that many ints, into slots[2].
    public static void readIntArray(SimEntity entity) {
        SimEntity stream = (SimEntity) entity.slots[0];
        int[] index = new int[Actor.readInt(stream)];
        for (int i = 0; i < index.length; i++) {
            index[i] = Actor.readInt(stream);
        }
        entity.slots[2] = index;
    }

    public static void writeShort(short value, SimEntity blob) {
        Engine.writeByte((byte) (value >> 8), blob);
        Engine.writeByte((byte) value, blob);
    }

    public static void readHeader(int count, SimEntity stream) {
        // TODO #3
    }

    public static void readBase(SimEntity stream, SimEntity target) {
        // TODO #3
    }

    public static void loadEntry(ByteChunk name, byte code, int value, boolean flag, SimEntity entity) {
        // TODO #3
    }

    public static SimEntity getNode(int id, SimEntity tree) {
        // TODO #3
        return null;
    }

    public static SimEntity findCommand(int id, SimEntity entity) {
        // TODO #3
        return null;
    }

    public static void execute(SimEntity item, SimEntity entity) {
        // TODO #3
    }

    public static boolean dispatchCommand(int command, SimEntity entity) {
        // TODO #3
        return false;
    }

    public static void addItem(SimEntity item, SimEntity list) {
        // TODO #3
    }

    public static void onEvent(SimEntity source, int event, int param, SimEntity target) {
        // TODO #3
    }

    public static boolean isDetached(SimEntity entity) {
        // TODO #3
        return false;
    }

    public static void attachNode(SimEntity node, SimEntity target) {
        // TODO #3
    }

    public static void attachNode(SimEntity node, SimEntity child, SimEntity manager) {
        // TODO #3
    }

    // Moves child under parent; a null parent detaches it.
    public static void setParent(SimEntity parent, SimEntity child) {
        // TODO #3
    }

    public static void link(SimEntity first, SimEntity second) {
        // TODO #3
    }

    public static void replaceChild(SimEntity child, SimEntity root) {
        // TODO #3
    }

    public static void disposeNode(SimEntity entity) {
        // TODO #3
    }

    public static boolean hasFlag(int flag, SimEntity entity) {
        // TODO #3
        return false;
    }

    public static boolean hasOpenChild(SimEntity entity) {
        // TODO #3
        return false;
    }

    public static void unfocus(SimEntity container, SimEntity root) {
        // TODO #3
    }

    public static void setupWindow(SimEntity entity) {
        // TODO #3
    }

    public static void copyEntry(SimEntity source, int value, boolean flag, SimEntity entity) {
        // TODO #3
    }

    public static void update(SimEntity entity) {
        // TODO #3
    }

    public static void drawChunk(SimEntity surface, ByteChunk text, short x, short y, int start, int length, Actor font) {
        // TODO #3
    }

    public static void fillRect(short x, short y, short width, short height, int red, int green, int blue,
            SimEntity target) {
        // TODO #3
    }

    public static int getTextWidth(SimEntity label) {
        // TODO #3
        return 0;
    }

    public static void setupView(int flag, SimEntity entity) {
        // TODO #4
    }

    public static void registerEntity(SimEntity entity) {
        // TODO #4
    }

    public static void handleAction(int frame, int delta, SimEntity entity) {
        // TODO #4
    }

    public static void notifySelection(SimEntity item, SimEntity root) {
        // TODO #4
    }

    public static void scrollBy(int step, SimEntity entity) {
        // TODO #4
    }

    public static void scrollBy(int step, boolean wrap, SimEntity entity) {
        // TODO #4
    }

    public static void setSelection(SimEntity entity, int index) {
        // TODO #4
    }

    public static void setEnabled(boolean enabled, SimEntity entity) {
        switch (entity.extra) {
        case 146:
            entity.enabled = (short) (enabled ? 1 : 0);
            // TODO #7
            break;
        default:
            // TODO #4
            break;
        }
    }

    public static void setLabel(ByteChunk text, ByteChunk suffix, SimEntity entity) {
        // TODO #4
    }

    public static void setText(ByteChunk text, SimEntity entity) {
        // TODO #4
    }

    public static void startAnimation(int index, byte flags, ByteChunk data) {
        // TODO #4
    }

    public static void setLoop(int mode, SimEntity entity) {
        // TODO #4
    }

    public static void destroy(SimEntity entity) {
        // TODO #4
    }

    public static void rebuildLayer(int index, SimEntity entity) {
        // TODO #4
    }

    public static void setBusy(boolean busy, SimEntity entity) {
        // TODO #4
    }

    public static void refreshList(SimEntity entity) {
        // TODO #4
    }

    public static void resetTimer(SimEntity entity) {
        // TODO #4
    }

    public static void setTimerState(int state, SimEntity entity) {
        // TODO #4
    }

    public static void setProgress(int value, SimEntity entity) {
        // TODO #4
    }

    public static void setMode(int mode, SimEntity entity) {
        // TODO #4
    }

    public static int getRuleSet(SimEntity match) {
        // TODO #5
        return 0;
    }

    public static boolean isRunning(SimEntity game) {
        // TODO #5
        return false;
    }

    public static boolean isPaused(SimEntity game) {
        // TODO #5
        return false;
    }

    public static void dispatch(CommandDispatcher ball) {
        // TODO #5
    }

    public static boolean needsCheck(int a, int b, int horizon, SimEntity world) {
        // TODO #5
        return false;
    }

    public static boolean segmentHits(int x0, int z0, int x1, int z1, int px, int pz, int radiusSq, SimEntity world) {
        // TODO #5
        return false;
    }

    public static boolean isPlacementValid(int index, SimEntity table) {
        // TODO #5 (true until written: placeBall loops while this is false)
        return true;
    }

    public static void advanceFrame(SimEntity replay) {
        // TODO #5
    }

    public static void logEvent(int type, int a, int b, SimEntity table) {
        // TODO #5
    }

    public static boolean isStateAt(int state, SimEntity balls) {
        // TODO #5
        return false;
    }

    public static ByteChunk getNameAt(int index, SimEntity screen) {
        // TODO #5
        return null;
    }

    public static void clearListeners(SimEntity entity) {
        // TODO #5
    }

    public static void releaseResources(SimEntity entity) {
        // TODO #5
    }

    public static void clearSlots(SimEntity entity) {
        // TODO #5
    }

    public static void prepare(SimEntity container) {
        // TODO #5
    }

    public static void applyRotation(SimEntity rotation, SimEntity sprite) {
        // TODO #5
    }

    public static int getScreenX(SimEntity layer) {
        // TODO #5
        return 0;
    }

    public static void selectFrame(int frame, SimEntity entity) {
        // TODO #5
    }

    public static void syncIndex(SimEntity panel) {
        // TODO #5
    }

    public static void updateSprites(SimEntity entity) {
        // TODO #5
    }

    public static void updateLabel(SimEntity entity) {
        // TODO #5
    }

    public static void setOpen(boolean open, SimEntity entity) {
        // TODO #5
    }

    public static void setQueued(SimEntity node, boolean queued, SimEntity entity) {
        // TODO #5
    }

    public static void setLevelSlot(int slot, int value, SimEntity entity) {
        // TODO #5
    }

    public static boolean isCellFree(int cell, SimEntity entity) {
        // TODO #5
        return false;
    }

    public static void buildNode(boolean free, SimEntity entity) {
        // TODO #5
    }

    public static int xpForLevel(int level) {
        // TODO #6
        return 0;
    }

    public static int getPendingAward(SimEntity awards) {
        // TODO #6
        return -1;
    }

    public static boolean isPrimaryReady(SimEntity entity) {
        // TODO #7
        return false;
    }

    public static void releaseDisplay(SimEntity controller) {
        // TODO #7
    }

    public static void setPhase(int phase, SimEntity blob) {
        // TODO #8
    }

    public static void rebuild(SimEntity entity) {
        // TODO #8
    }

    public static void setupBuffer(int first, int second, SimEntity entity) {
        // TODO #8
    }
}

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * An image (format 1: a PNG; 0: a palette over a source image; 2+: a recoloured copy of a source
 * image) or, with pixelData and state2, a frame set over an image; plus static helpers.
 */
public final class Engine {
    private static final Random RANDOM = new Random();

    public Image image;
    public short width;
    public short height;
    public byte format;
    public short[] palette;
    public Engine source;
    public byte[] pngData;
    // 8 shorts per frame: source x, y, w, h, offset x, y, full w, h
    public short[] pixelData;
    public Engine state2;

    // ---- root and context

    public static SimEntity getRoot() {
        return (SimEntity) CommandDispatcher.activeContext.slots[0];
    }

    // The match of the game holder (kind 5 in root.slots[9].slots[7]): kind 186.
    public static SimEntity getSession() {
        return ByteChunk.getFirstChild((SimEntity) ((SimEntity) getRoot().slots[9]).slots[7]);
    }

    // The kind-165 profile holder: slots[1]/[3] the two profiles, slots[2] the current one,
    // slots[5] its six layers.
    public static SimEntity getRootEntity() {
        return (SimEntity) ((SimEntity) getRoot().slots[9]).slots[14];
    }

    public static SimEntity createLocalContext() {
        // TODO #5
        return null;
    }

    public static SimEntity getOwner(SimEntity entity) {
        // TODO #3
        return null;
    }

    public static ByteChunk lookupProperty(ByteChunk name) {
        String value = CommandDispatcher.midlet.getAppProperty(CommandDispatcher.toText(name));
        if (value == null) {
            return null;
        }
        return CommandDispatcher.fromString(value);
    }

    // ---- construction helpers

    public static int[] newIntArray(int size) {
        return new int[size];
    }

    public static SimEntity newVector(int x, int y, int z) {
        return new SimEntity(x, y, z, 6);
    }

    public static void finishSetup(SimEntity entity) {
        // TODO #5
    }

    public static void attachDefaults(SimEntity entity) {
        // TODO #3
    }

    public static void prepareSlots(SimEntity entity) {
        // TODO #6
    }

    public static void setupAt(int value, SimEntity entity) {
        // TODO #4
    }

    public static void linkChain(SimEntity entity) {
        // TODO #3
    }

    public static void startSession(SimEntity session) {
        // TODO #5
    }

    // ---- fields, geometry and the widget tree

    public static void setBounds(short x, short y, short width, short height, SimEntity entity) {
        entity.ready = x;
        entity.limit = y;
        entity.flagB = width;
        entity.enabled = height;
    }

    public static void setEntry(int i, int value, SimEntity entity) {
        ((short[]) entity.slots[7])[i] = (short) value;
    }

    public static void moveTo(short x, short y, SimEntity entity) {
        entity.ready = x;
        entity.limit = y;
    }

    public static void setLevelValue(int value, SimEntity settings) {
        settings.state[4] = value;
    }

    public static boolean hasFlag(int flag, SimEntity entity) {
        return (entity.state[5] & flag) != 0;
    }

    public static int direction(SimEntity animation) {
        return animation.state[1];
    }

    public static ByteChunk nameOf(SimEntity profile) {
        return (ByteChunk) profile.slots[3];
    }

    public static SimEntity getParent(SimEntity entity) {
        return (SimEntity) entity.slots[1];
    }

    // Inserts item into the list container's items slots[4] at index i.
    public static void insertChild(SimEntity container, SimEntity item, int i) {
        SimEntity[] items = (SimEntity[]) container.slots[4];
        for (int n = container.state[1]; n > i; n--) {
            items[n] = items[n - 1];
        }
        items[i] = item;
        container.state[1]++;
    }

    public static void linkChild(SimEntity child, SimEntity parent) {
        // TODO #3
    }

    public static void detach(SimEntity entity) {
        // TODO #3
    }

    public static void bringToFront(SimEntity container, SimEntity root) {
        // TODO #3
    }

    public static void moveEntity(SimEntity source, SimEntity destination) {
        // TODO #3
    }

    public static void computeOffset(short[] offset, SimEntity child, boolean farEdge, SimEntity scroller) {
        // TODO #3
    }

    public static short getLayerValue(SimEntity entity) {
        // TODO #4
        return 0;
    }

    public static short getPosition(SimEntity entity) {
        // TODO #3
        return 0;
    }

    public static SimEntity priority(SimEntity entity) {
        // TODO #3
        return null;
    }

    // ---- widget state, painting and navigation

    public static void setShown(boolean shown, SimEntity entity) {
        entity.mode = (short) (shown ? 1 : 0);
    }

    public static void setSelected(boolean selected, SimEntity entity) {
        // TODO #3
    }

    public static void setFocused(boolean focused, boolean notify, SimEntity entity) {
        // TODO #3
    }

    public static void setEnabled(boolean enabled, SimEntity entity) {
        // TODO #3
    }

    public static void setSlotFlag(boolean flag, SimEntity entity) {
        // TODO #4
    }

    public static void repaint(SimEntity entity) {
        // TODO #3
    }

    public static void relayout(SimEntity entity) {
        // TODO #3
    }

    public static void updateScrollbar(SimEntity entity) {
        // TODO #3
    }

    public static void drawRegion(Engine image, short fullWidth, short fullHeight, short offsetX, short offsetY,
            short sourceX, short sourceY, short width, short height, short x, short y, short boxWidth,
            short boxHeight, SimEntity surface) {
        // TODO #3
    }

    public static byte frameFlags(SimEntity entity) {
        // TODO #4
        return 0;
    }

    public static void dispatchCommand(int command, boolean apply, SimEntity track, SimEntity target) {
        // TODO #3
    }

    public static void free(SimEntity entity) {
        // TODO #3
    }

    public static void resetAnimation(SimEntity animation) {
        // TODO #3
    }

    public static void setState(int i, SimEntity entity) {
        // TODO #3
    }

    public static void resetBase(SimEntity entity) {
        // TODO #3
    }

    public static void prepare(SimEntity view) {
        // TODO #3
    }

    public static void attach(SimEntity panel) {
        // TODO #3
    }

    public static void release(SimEntity panel) {
        // TODO #3
    }

    public static void recycle(SimEntity animation) {
        // TODO #3
    }

    public static void dispose(SimEntity view) {
        // TODO #3
    }

    public static void activate(SimEntity item) {
        // TODO #3
    }

    public static void goBack(SimEntity navigator) {
        // TODO #3
    }

    public static void setFocus(int depth, SimEntity menu) {
        // TODO #3
    }

    public static void setScreen(int i, SimEntity entity) {
        // TODO #4
    }

    public static SimEntity getCurrentScreen(SimEntity entity) {
        // TODO #4
        return null;
    }

    public static void showScreenById(int id, SimEntity entity) {
        // TODO #4
    }

    public static void rebuildMenu(SimEntity entity) {
        // TODO #4
    }

    public static void applyAction(SimEntity item, int param, SimEntity target) {
        // TODO #4
    }

    public static void applyAction(int i, boolean flag, SimEntity entity) {
        // TODO #4
    }

    public static void setActive(boolean active, SimEntity code) {
        // TODO #4
    }

    public static ByteChunk getTitle(SimEntity item) {
        // TODO #4
        return null;
    }

    public static boolean hasLinks(SimEntity store) {
        // TODO #4
        return false;
    }

    // ---- archive and images

    public static void beginRead(int segment, SimEntity stream) {
        // TODO #3
    }

    public static void openSegment(int segment, SimEntity stream) {
        // TODO #3
    }

    // Reads count bytes into buffer from offset on; returns the offset after them.
    public static int readBytes(SimEntity stream, int count, byte[] buffer, int offset) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = Actor.readByte(stream);
        }
        return offset + count;
    }

    public static short valueOf(SimEntity stream) {
        // TODO #3
        return 0;
    }

    public static void decodeImage(byte[] png, byte[] palette, Engine image) {
        // TODO #3
    }

    public static void recolorImage(Engine base, byte[] palette, Engine image) {
        // TODO #3
    }

    public static boolean isUnlocked(int id, SimEntity library) {
        // TODO #3
        return false;
    }

    // ---- byte strings

    // Replaces the text of target with length bytes of data from offset on.
    public static void initChunk(byte[] data, int offset, int length, ByteChunk target) {
        byte[] text = new byte[length + 1];
        System.arraycopy(data, offset, text, 0, length);
        target.data = text;
    }

    public static int indexOf(byte value, int from, ByteChunk text) {
        byte[] data = text.data;
        for (int i = from; i < data.length && data[i] != 0; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static void deleteAt(int position, int count, ByteChunk text) {
        byte[] data = text.data;
        int length = ByteChunk.strlen(data);
        for (int i = position; i + count < length; i++) {
            data[i] = data[i + count];
        }
        for (int i = length - count; i < length; i++) {
            data[i] = 0;
        }
    }

    // ---- saving

    // Appends one byte: a blob (kind 100) at its read cursor state[0], any other stream at state[1].
    public static void writeByte(byte value, SimEntity out) {
        if (out.extra == 100) {
            ((byte[]) out.slots[0])[out.state[0]++] = value;
            return;
        }
        ByteChunk.write(new byte[] { value }, 1, out);
    }

    public static void decodeChild(SimEntity source, SimEntity session) {
        // TODO #8
    }

    public static void update(SimEntity entity) {
        // TODO #8
    }

    public static void reset(SimEntity entity) {
        switch (entity.extra) {
            case 77:
                // TODO #8
                break;
            case 199:
                // TODO #7
                break;
        }
    }

    // ---- game, rules and physics

    public static int random(short low, short high) {
        return low + RANDOM.nextInt(high - low + 1);
    }

    // Group of a ball: 1-7 solids 0, 9-15 stripes 1, others -1.
    public static int getSide(int ball) {
        if (ball >= 1 && ball <= 7) {
            return 0;
        }
        if (ball >= 9 && ball <= 15) {
            return 1;
        }
        return -1;
    }

    public static boolean isBall(CommandDispatcher body) {
        return body.kind == 4;
    }

    // Sets the next check time of the pair (a, b) in the world's triangular table.
    public static void scheduleContact(int a, int b, int time, SimEntity world) {
        if (a < b) {
            ((int[][]) world.slots[14])[b][a] = time;
        } else {
            ((int[][]) world.slots[14])[a][b] = time;
        }
    }

    public static int distanceTo(int x, int z, boolean next, CommandDispatcher point) {
        int dx = x - (next ? point.nextX : point.posX);
        int dz = z - (next ? point.nextZ : point.posZ);
        return Actor.isqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
    }

    public static void refresh(CommandDispatcher body) {
        // TODO #5
    }

    public static void stepMotion(CommandDispatcher body) {
        // TODO #5
    }

    public static void pocketBall(CommandDispatcher ball, SimEntity world) {
        // TODO #5
    }

    public static void applyImpulse(CommandDispatcher body, SimEntity world) {
        // TODO #5
    }

    public static boolean isDone(SimEntity entity) {
        // TODO #5
        return false;
    }

    public static void advanceClock(SimEntity replay) {
        // TODO #5
    }

    public static int getStatusBits(SimEntity rules) {
        // TODO #5
        return 0;
    }

    public static boolean isReachable(CommandDispatcher ball, int cushions, SimEntity balls) {
        // TODO #6
        return false;
    }

    public static boolean isActive(SimEntity meter) {
        // TODO #5
        return false;
    }

    public static boolean isLocked(SimEntity meter) {
        // TODO #5
        return false;
    }

    public static void moveBall(int index, int dx, int dz, boolean anywhere, SimEntity balls) {
        // TODO #5
    }

    public static void rotateYaw(int step, SimEntity camera) {
        // TODO #5
    }

    public static short getScreenY(SimEntity layer) {
        // TODO #5
        return 0;
    }

    public static void pause(SimEntity game) {
        // TODO #5
    }

    public static void showResults(SimEntity game) {
        // TODO #5
    }

    public static void clearBase(SimEntity match) {
        // TODO #5
    }

    public static void clearChildren(SimEntity stats) {
        // TODO #5
    }

    public static void clearContent(SimEntity entity) {
        // TODO #5
    }

    public static void resetChildren(SimEntity entity) {
        // TODO #5
    }

    public static boolean isMaxed(SimEntity profile) {
        // TODO #6
        return false;
    }

    public static int getValueAt(int slot, SimEntity stats) {
        // TODO #6
        return 0;
    }

    public static void setEntryState(int i, int value, SimEntity stats) {
        // TODO #6
    }

    // ---- sound

    public static void assign(Actor actor, Actor channel) {
        // TODO #7
    }
}

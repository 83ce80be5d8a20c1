import java.util.Random;

import javax.microedition.lcdui.Graphics;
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

    // A node's owner is its parent.
    public static SimEntity getOwner(SimEntity entity) {
        return (SimEntity) entity.slots[1];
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
        switch (entity.extra) {
        case 104:
            entity.slots[0] = new SimEntity(148);
            entity.slots[1] = new SimEntity(166);
            entity.slots[2] = new SimEntity(111);
            entity.slots[3] = new SimEntity[17];
            entity.slots[4] = new SimEntity(139);
            entity.slots[10] = new SimEntity(69);
            entity.slots[6] = new SimEntity(195);
            entity.slots[13] = new SimEntity(174);
            entity.slots[16] = new SimEntity(110);
            entity.slots[17] = new SimEntity(25);
            entity.slots[7] = new SimEntity(5);
            entity.slots[8] = new SimEntity(1);
            entity.slots[9] = new SimEntity(54);
            entity.slots[11] = new SimEntity(146);
            entity.slots[12] = new SimEntity[6];
            entity.slots[14] = new SimEntity(165);
            SimEntity navigator = new SimEntity(114);
            SimEntity stack = new SimEntity(48);
            stack.slots[4] = new SimEntity[16];
            navigator.slots[0] = stack;
            navigator.slots[1] = new SimEntity(135);
            entity.slots[5] = navigator;
            break;
        default:
            // TODO #3 (kind 197)
            break;
        }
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

    // Takes entity off the root timeline.
    public static void detach(SimEntity entity) {
        Scene.discard(entity);
    }

    // The container goes to the end of the root's children: drawn over the others.
    public static void bringToFront(SimEntity container, SimEntity root) {
        thesimspool.setParent(root, container);
    }

    // source becomes the first node of destination's chain (slots[1], then slots[0]).
    public static void moveEntity(SimEntity source, SimEntity destination) {
        source.slots[0] = destination.slots[1];
        destination.slots[1] = source;
    }

    // The scroll (x, y) that brings child wholly into the scroller's view; (0, 0) when it is in view.
    // farEdge: when the child is larger than the view, its far edge is the one brought in.
    public static void computeOffset(short[] offset, SimEntity child, boolean farEdge, SimEntity scroller) {
        int x = -scroller.flagA;
        int y = -scroller.counters[0];
        for (SimEntity e = child; e != scroller; e = getParent(e)) {
            x += e.ready;
            y += e.limit;
        }
        int dx = 0;
        int dy = 0;
        if (farEdge) {
            if (x + child.flagB > scroller.flagB) {
                dx = x + child.flagB - scroller.flagB;
            } else if (x < 0) {
                dx = x;
            }
            if (y + child.enabled > scroller.enabled) {
                dy = y + child.enabled - scroller.enabled;
            } else if (y < 0) {
                dy = y;
            }
        } else {
            if (x < 0) {
                dx = x;
            } else if (x + child.flagB > scroller.flagB) {
                dx = x + child.flagB - scroller.flagB;
            }
            if (y < 0) {
                dy = y;
            } else if (y + child.enabled > scroller.enabled) {
                dy = y + child.enabled - scroller.enabled;
            }
        }
        offset[0] = (short) dx;
        offset[1] = (short) dy;
    }

    public static short getLayerValue(SimEntity entity) {
        // TODO #4
        return 0;
    }

    // x on the screen: the sum of the x of the node and its ancestors.
    public static short getPosition(SimEntity entity) {
        short x = 0;
        for (SimEntity e = entity; e != null; e = getParent(e)) {
            x += e.ready;
        }
        return x;
    }

    // The node that stands for a list item in the display tree: the item itself.
    public static SimEntity priority(SimEntity entity) {
        return entity;
    }

    // ---- widget state, painting and navigation

    public static void setShown(boolean shown, SimEntity entity) {
        entity.mode = (short) (shown ? 1 : 0);
    }

    // A button keeps its selected (highlight) state in counters[0] and hears -126 when it changes.
    public static void setSelected(boolean selected, SimEntity entity) {
        switch (entity.extra) {
        case 51:
            if (entity.counters[0] != (selected ? 1 : 0)) {
                entity.counters[0] = (short) (selected ? 1 : 0);
                CommandDispatcher.postEvent(entity, -126, selected ? 1 : 0, entity);
            }
            break;
        default:
            break;
        }
    }

    // A list item becomes the selected one; with notify it also takes the input focus.
    public static void setFocused(boolean focused, boolean notify, SimEntity entity) {
        setSelected(focused, entity);
        if (notify) {
            thesimspool.replaceChild(entity, getRoot());
        }
    }

    public static void setEnabled(boolean enabled, SimEntity entity) {
        thesimspool.setEnabled(enabled, entity);
    }

    public static void setSlotFlag(boolean flag, SimEntity entity) {
        // TODO #4
    }

    public static void repaint(SimEntity entity) {
        if (GameScreen.current != null) {
            GameScreen.current.repaint();
        }
    }

    // Breaks a label's (kind 180) text into lines: at line breaks, and, when its size is fixed
    // (phase set), after the last space that keeps a line within its width. The lines go to
    // slots[4] as start, length pairs; counters[0] = their count, counters[1] = the width used.
    public static void relayout(SimEntity entity) {
        if (entity.extra != 180) {
            return;
        }
        ByteChunk text = (ByteChunk) entity.slots[3];
        Actor font = (Actor) entity.slots[2];
        byte[] data = text.data;
        int[] lines = new int[16];
        int count = 0;
        int start = 0;
        while (true) {
            int end = start;
            int space = -1;
            int width = 0;
            while (data[end] != 0 && (ByteChunk.charClass(data[end]) & 16) == 0) {
                width += thesimspool.chunkWidth(text, end, 1, font);
                if (entity.phase != 0 && width > entity.flagB && end > start) {
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
                if ((ByteChunk.charClass(data[end]) & 8) != 0) {
                    space = end;
                }
                end++;
            }
            if (count * 2 == lines.length) {
                int[] more = new int[lines.length * 2];
                System.arraycopy(lines, 0, more, 0, lines.length);
                lines = more;
            }
            lines[count * 2] = start;
            lines[count * 2 + 1] = end - start;
            count++;
            if (data[end] == 0) {
                break;
            }
            start = (ByteChunk.charClass(data[end]) & 8) != 0 ? end + 1 : end;
            if (data[end] == 13 && data[start] == 10) {
                start++;
            }
        }
        entity.slots[4] = lines;
        entity.counters[0] = (short) count;
        entity.counters[1] = entity.flagB;
    }

    // A timeline re-armed: back to its start and held.
    public static void updateScrollbar(SimEntity entity) {
        entity.state[2] = 0;
        Logic.updateState(entity);
    }

    // Tiles a frame (its cell fullWidth x fullHeight, the source part at offsetX, offsetY in it)
    // over the box boxWidth x boxHeight at x, y; a box side of 0 takes the cell's.
    public static void drawRegion(Engine image, short fullWidth, short fullHeight, short offsetX, short offsetY,
            short sourceX, short sourceY, short width, short height, short x, short y, short boxWidth,
            short boxHeight, SimEntity surface) {
        Graphics g = (Graphics) surface.slots[7];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int right = x + (boxWidth > 0 ? boxWidth : fullWidth);
        int bottom = y + (boxHeight > 0 ? boxHeight : fullHeight);
        g.clipRect(x, y, right - x, bottom - y);
        for (int cellY = y; cellY < bottom; cellY += fullHeight) {
            for (int cellX = x; cellX < right; cellX += fullWidth) {
                CommandDispatcher.drawSprite(image, (short) (cellX + offsetX), (short) (cellY + offsetY), sourceX,
                        sourceY, width, height, false, false, surface);
            }
        }
        Actor.setClipRect(clipX, clipY, clipWidth, clipHeight, surface);
    }

    public static byte frameFlags(SimEntity entity) {
        // TODO #4
        return 0;
    }

    // The keyframe commands of a kind-147 track other than 7 (frame), 8 (colour) and 13 (bounds).
    public static void dispatchCommand(int command, boolean apply, SimEntity track, SimEntity target) {
        // TODO #4: no track in the archive sends another command yet
    }

    // A screen given to the manager is dropped before it is shown (see Actor.attach).
    public static void free(SimEntity entity) {
        entity.state[2]--;
    }

    public static void resetAnimation(SimEntity animation) {
        Logic.resetState(animation);
    }

    // Starts sequence i of the kind-148 sequence table (slots[2] its timelines), if it has one.
    public static void setState(int i, SimEntity entity) {
        SimEntity timeline = ((SimEntity[]) entity.slots[2])[i];
        if (timeline != null) {
            Scene.clearSprite(timeline);
        }
    }

    // A view back at its start: lifecycle state 0.
    public static void resetBase(SimEntity entity) {
        entity.state[3] = 0;
    }

    // Before a view is shown: its intro and outro lengths are measured again.
    public static void prepare(SimEntity view) {
        view.state[5] = 0;
        view.state[6] = 0;
    }

    // A view's callout (kind 103): laid out again on its next use.
    public static void attach(SimEntity panel) {
        panel.enabled = 0;
    }

    public static void release(SimEntity panel) {
        panel.enabled = 0;
    }

    // A view's finished timeline leaves the root timeline.
    public static void recycle(SimEntity animation) {
        Scene.discard(animation);
    }

    // A closed screen: its window stops ticking and gives its panel back.
    public static void dispose(SimEntity view) {
        Scene.discard((SimEntity) view.slots[5]);
        thesimspool.setParent(null, (SimEntity) view.slots[6]);
    }

    // OK on a screen: its main list slots[18] activates the selected item; a button is clicked
    // (-127, then pressed and released, which sends its command).
    public static void activate(SimEntity item) {
        switch (item.extra) {
        case 16:
        case 72:
        case 84:
        case 88:
        case 97:
            break;
        case 48: {
            SimEntity selected = Actor.getSelectedChild(item);
            if (selected != null) {
                activate(selected);
            }
            break;
        }
        case 51:
            CommandDispatcher.postEvent(item, -127, 1, item);
            Actor.setFlag2(true, item);
            Actor.setFlag2(false, item);
            break;
        default:
            if ((SimEntity) item.slots[18] != null) {
                activate((SimEntity) item.slots[18]);
            }
            break;
        }
    }

    // Pops the top screen of the navigator (slots[0] the stack, slots[1] the screen manager) and
    // shows the one under it; the last screen stays.
    public static void goBack(SimEntity navigator) {
        SimEntity stack = (SimEntity) navigator.slots[0];
        if (stack.state[1] > 1) {
            setFocus(stack.state[1] - 1, stack);
            Actor.attach(Actor.getSelectedChild(stack), (SimEntity) navigator.slots[1]);
        }
    }

    // Cuts the navigator stack down to depth screens; the top one is selected.
    public static void setFocus(int depth, SimEntity menu) {
        SimEntity[] items = (SimEntity[]) menu.slots[4];
        while (menu.state[1] > depth) {
            items[--menu.state[1]] = null;
        }
        menu.state[2] = menu.state[1] - 1;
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
        openSegment(segment, stream);
    }

    // Opens segment n of a kind-79 stream: the resource named by the path slots[1] and n.
    public static void openSegment(int segment, SimEntity stream) {
        stream.state[0] = segment;
        stream.state[2] = 0;
        stream.state[4] = stream.state[1];
        stream.slots[2] = Engine.class.getResourceAsStream(CommandDispatcher.toText((ByteChunk) stream.slots[1]) + segment);
    }

    // Reads count bytes into buffer from offset on; returns the offset after them.
    public static int readBytes(SimEntity stream, int count, byte[] buffer, int offset) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = Actor.readByte(stream);
        }
        return offset + count;
    }

    // The next short of the stream.
    public static short valueOf(SimEntity stream) {
        return Actor.readShort(stream);
    }

    // png is a PNG file without its PLTE chunk (a gap for it at 33 when there is a palette) and
    // without the last 2 bytes of IEND; the image is decoded from a completed copy.
    public static void decodeImage(byte[] png, byte[] palette, Engine image) {
        byte[] data = new byte[png.length + 2];
        System.arraycopy(png, 0, data, 0, png.length);
        data[png.length] = 96;
        data[png.length + 1] = (byte) 130;
        int n = palette.length;
        if (n > 0) {
            Actor.writeString("PLTE", data, 37);
            System.arraycopy(palette, 0, data, 41, n);
            int crc = -1;
            for (int i = 37; i < 41 + n; i++) {
                crc ^= data[i] & 255;
                for (int k = 0; k < 8; k++) {
                    crc = crc >>> 1 ^ -(crc & 1) & 0xEDB88320;
                }
            }
            for (int k = 0; k < 4; k++) {
                data[33 + k] = (byte) (n >> 24 - 8 * k);
                data[41 + n + k] = (byte) (~crc >> 24 - 8 * k);
            }
        }
        image.image = Image.createImage(data, 0, data.length);
        image.width = (short) image.image.getWidth();
        image.height = (short) image.image.getHeight();
    }

    // The base image decoded again with another palette of the same size.
    public static void recolorImage(Engine base, byte[] palette, Engine image) {
        decodeImage(base.pngData, palette, image);
    }

    // A released cache entry stays loaded while the library's mode is set (the screen manager
    // sets it while it lays out the next screen).
    public static boolean isUnlocked(int id, SimEntity library) {
        return library.mode != 0;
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

    // ---- painting

    // Paints widget and its display children (first child slots[3], next sibling slots[0]; later
    // siblings over earlier ones) through the surface's Graphics slots[7]. Widget x, y (ready,
    // limit) are relative to the parent; the surface's origin (index, flagA) and clip (limit,
    // flagB, phase, ready) follow the Graphics as the primitives expect.
    public static void paint(SimEntity surface, SimEntity widget) {
        switch (widget.extra) {
        case 33:
        case 35:
        case 41:
        case 47:
        case 48:
        case 51:
        case 73:
        case 74:
        case 99:
        case 105:
        case 113:
        case 119:
        case 122:
        case 138:
        case 141:
        case 168:
        case 172:
        case 180:
        case 182:
        case 197:
            break;
        default:
            return;
        }
        if (!CommandDispatcher.isVisible(widget)) {
            return;
        }
        Graphics g = (Graphics) surface.slots[7];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(widget.ready, widget.limit);
        g.clipRect(0, 0, widget.flagB, widget.enabled);
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            setSurface(surface);
            switch (widget.extra) {
            case 51:
                if (widget.counters[2] != 0) {
                    Actor.fillRect((short) 0, (short) 0, widget.flagB, widget.enabled, 224, 176, 48, surface);
                } else if (widget.counters[0] != 0) {
                    Actor.fillRect((short) 0, (short) 0, widget.flagB, widget.enabled, 70, 150, 90, surface);
                }
                break;
            case 99: {
                Engine image = (Engine) widget.slots[3];
                if (image == null) {
                    break;
                }
                if (image.pixelData == null) {
                    Actor.drawImage(image, 0, 0, surface);
                    break;
                }
                int frame = widget.state[0] << 3;
                Actor.drawFrame(widget.state[0], surface, (short) 0, (short) 0, widget.flagB, widget.enabled,
                        false, false, widget.flagB > image.pixelData[frame + 6],
                        widget.enabled > image.pixelData[frame + 7], image);
                break;
            }
            case 172: {
                short[] rgb = (short[]) widget.slots[2];
                Actor.fillRect((short) 0, (short) 0, widget.flagB, widget.enabled, rgb[0], rgb[1], rgb[2], surface);
                break;
            }
            case 180: {
                Actor font = (Actor) widget.slots[2];
                int[] lines = (int[]) widget.slots[4];
                if (font == null || lines == null) {
                    break;
                }
                ByteChunk text = (ByteChunk) widget.slots[3];
                short lineHeight = (short) CommandDispatcher.getLineHeight(font);
                for (int i = widget.flagA; i < widget.counters[0]; i++) {
                    int y = (i - widget.flagA) * lineHeight;
                    if (y >= widget.enabled) {
                        break;
                    }
                    int start = lines[2 * i];
                    int length = lines[2 * i + 1];
                    Actor.drawTile(text, (short) 0, (short) y, widget.flagB, lineHeight, font, (byte) widget.index,
                            start, length, (short) thesimspool.chunkWidth(text, start, length, font), surface);
                }
                break;
            }
            }
            switch (widget.extra) {
            case 41:
                g.translate(-widget.flagA, -widget.counters[0]);
                paintChildren(surface, widget);
                g.translate(widget.flagA, widget.counters[0]);
                break;
            case 35:
            case 48:
            case 51:
            case 73:
            case 105:
            case 113:
            case 119:
            case 122:
            case 141:
            case 168:
            case 182:
            case 197:
                paintChildren(surface, widget);
                break;
            }
        }
        g.translate(-widget.ready, -widget.limit);
        Actor.setClipRect(clipX, clipY, clipWidth, clipHeight, surface);
        setSurface(surface);
    }

    private static void paintChildren(SimEntity surface, SimEntity widget) {
        for (SimEntity child = (SimEntity) widget.slots[3]; child != null; child = (SimEntity) child.slots[0]) {
            paint(surface, child);
        }
    }

    // Loads the surface's origin and clip fields from its Graphics.
    private static void setSurface(SimEntity surface) {
        Graphics g = (Graphics) surface.slots[7];
        surface.index = (short) g.getTranslateX();
        surface.flagA = (short) g.getTranslateY();
        surface.limit = (short) (g.getClipX() + surface.index);
        surface.flagB = (short) (g.getClipY() + surface.flagA);
        surface.phase = (short) g.getClipWidth();
        surface.ready = (short) g.getClipHeight();
    }
}

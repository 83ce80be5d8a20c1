import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;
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
        if (CommandDispatcher.midlet == null) {
            CommandDispatcher.midlet = this;
            SimEntity context = new SimEntity(200);
            CommandDispatcher.allocate((short) 200, 3, 0, 1, context);
            CommandDispatcher.activeContext = context;
            GameScreen screen = new GameScreen(this);
            Actor.createFromArray(new int[] { 0, 0, screen.getWidth(), screen.getHeight() });
            CommandDispatcher.cursorNode = CommandDispatcher.instance;
            new SimEntity(134);
            SimEntity root = new SimEntity(105);
            String locale = System.getProperty("microedition.locale");
            short language = Actor.languageCode(CommandDispatcher.fromString(locale == null ? "" : locale));
            short[] languages = (short[]) ((SimEntity) ((SimEntity) root.slots[9]).slots[10]).slots[0];
            ByteChunk.setSelectedIndex((short) 5);
            for (int i = 0; i < languages.length; i++) {
                if (languages[i] == (language & 0xff)) {
                    ByteChunk.setSelectedIndex(languages[i]);
                }
            }
            Actor.setControls(1, 0);
            ByteChunk.createDefaults(Engine.getRootEntity());
            ByteChunk.refreshSettings(root);
            ByteChunk.resetAll((SimEntity) ((SimEntity) root.slots[9]).slots[7]);
            ByteChunk.handleCommand(-105, (SimEntity) ((SimEntity) root.slots[9]).slots[5]);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
            return;
        }
        if (paused) {
            paused = false;
            pendingRelease = true;
            Actor.setFlag(wasRunning, getCacheNode());
            GameScreen.current.repaint();
        }
    }

    protected void pauseApp() {
        Actor.queueEvent(0, 2, this);
    }

    protected void destroyApp(boolean unconditional) {
        Actor.queueEvent(0, 4, this);
    }

    // Ends the program: the loop stops; a pending browser launch is requested before the exit.
    public static void finish(thesimspool midlet) {
        midlet.closing = true;
        if (midlet.launchPending) {
            try {
                midlet.platformRequest(midlet.launchUrl);
            } catch (Exception e) {
            }
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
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
        Actor.closeStream(stream);
    }

    public static void writeShort(short value, SimEntity blob) {
        Engine.writeByte((byte) (value >> 8), blob);
        Engine.writeByte((byte) value, blob);
    }

    // Skips count bytes of the stream.
    public static void readHeader(int count, SimEntity stream) {
        for (int i = 0; i < count; i++) {
            Actor.readByte(stream);
        }
    }

    // The widget header, the index, then the display children in order.
    public static void readBase(SimEntity stream, SimEntity target) {
        ByteChunk.readWidgetHeader(stream, target);
        target.index = Actor.readByte(stream);
        SimEntity last = null;
        for (int n = Actor.readShort(stream); n > 0; n--) {
            SimEntity child = (SimEntity) CommandDispatcher.readObject((byte) -58, true, false, stream);
            child.slots[1] = target;
            if (last == null) {
                target.slots[3] = child;
            } else {
                last.slots[0] = child;
            }
            last = child;
        }
    }

    public static void loadEntry(ByteChunk name, byte code, int value, boolean flag, SimEntity entity) {
        // TODO #3
    }

    // The cache node of a handle (or slot) in the library.
    public static SimEntity getNode(int id, SimEntity tree) {
        return ((SimEntity[]) tree.slots[1])[id & 0x7FFF];
    }

    // Pushes the screen on the navigator's stack and hands it to the screen manager.
    public static void execute(SimEntity item, SimEntity entity) {
        addItem(item, (SimEntity) entity.slots[0]);
        Actor.attach(item, (SimEntity) entity.slots[1]);
    }

    // Commands no screen builder knows: the answers of the yes/no questions.
    public static boolean dispatchCommand(int command, SimEntity entity) {
        switch (command) {
        case -96:
            finish(CommandDispatcher.midlet);
            return true;
        case -84:
        case -83:
            Actor.setOption(command == -83, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16]);
            Engine.goBack(entity);
            return true;
        default:
            return false;
        }
    }

    // Puts the item on top of the list and selects it.
    public static void addItem(SimEntity item, SimEntity list) {
        ((SimEntity[]) list.slots[4])[list.state[1]] = item;
        list.state[2] = list.state[1]++;
    }

    // Notices to an owner: 1 its sequence (kind 107) ended; 2 its ticker (kind 142: slots[14]) is
    // idle, 3 and 4 the ticker text passed half of the ticker.
    public static void onEvent(SimEntity source, int event, int param, SimEntity target) {
        switch (target.extra) {
        case 142:
            // TODO #4: the messages of the hub's ticker
            break;
        default:
            break;
        }
    }

    // The screen manager (kind 135) is changing screens: an incoming or an outgoing one.
    public static boolean isDetached(SimEntity entity) {
        return (SimEntity) entity.slots[1] != null || (SimEntity) entity.slots[3] != null;
    }

    // node follows target in its chain (next in slots[0]).
    public static void attachNode(SimEntity node, SimEntity target) {
        node.slots[0] = target.slots[0];
        target.slots[0] = node;
    }

    // The manager (kind 135) changes from the current screen child to node: child closes (slots[3])
    // and node comes in (slots[1]); its adapter is ticked until the change is done.
    public static void attachNode(SimEntity node, SimEntity child, SimEntity manager) {
        manager.slots[3] = child;
        manager.slots[1] = node;
        ByteChunk.requestRepaint((SimEntity) manager.slots[4]);
    }

    // Moves child to the end of parent's display children (drawn on top); a null parent detaches it.
    // A screen stands for its window; a kind-103 callout goes to the screen's slots[7].
    public static void setParent(SimEntity parent, SimEntity child) {
        switch (child.extra) {
        case 103:
            parent.slots[7] = child;
            break;
        case 10:
        case 11:
        case 16:
        case 17:
        case 21:
        case 28:
        case 36:
        case 42:
        case 55:
        case 56:
        case 66:
        case 67:
        case 72:
        case 75:
        case 84:
        case 87:
        case 88:
        case 94:
        case 97:
        case 117:
        case 121:
        case 126:
        case 130:
        case 132:
        case 142:
        case 143:
        case 151:
        case 156:
        case 157:
        case 160:
        case 178:
        case 184:
            setParent(parent, (SimEntity) child.slots[5]);
            break;
        default: {
            SimEntity old = Engine.getParent(child);
            if (old != null) {
                SimEntity root = Engine.getRoot();
                if (parent == null && contains((SimEntity) root.slots[2], child)) {
                    replaceChild(old, root);
                }
                if ((SimEntity) old.slots[3] == child) {
                    old.slots[3] = child.slots[0];
                } else {
                    SimEntity prev = (SimEntity) old.slots[3];
                    while ((SimEntity) prev.slots[0] != child) {
                        prev = (SimEntity) prev.slots[0];
                    }
                    prev.slots[0] = child.slots[0];
                }
            }
            child.slots[0] = null;
            child.slots[1] = parent;
            if (parent != null) {
                if ((SimEntity) parent.slots[3] == null) {
                    parent.slots[3] = child;
                } else {
                    SimEntity last = (SimEntity) parent.slots[3];
                    while ((SimEntity) last.slots[0] != null) {
                        last = (SimEntity) last.slots[0];
                    }
                    last.slots[0] = child;
                }
            }
            break;
        }
        }
    }

    // Gives the input focus to child: root.slots[2] is the focused widget; the widgets that leave
    // and enter the focused chain get -128 (ByteChunk.propagateFocus).
    public static void replaceChild(SimEntity child, SimEntity root) {
        SimEntity old = (SimEntity) root.slots[2];
        int level = 0;
        for (SimEntity e = child; e != null; e = Engine.getParent(e)) {
            level++;
        }
        for (SimEntity e = old; e != null; e = Engine.getParent(e)) {
            level--;
        }
        root.slots[2] = child;
        ByteChunk.propagateFocus(old, child, level);
    }

    // Stage 4: the closed screen gives back what it held while shown.
    public static void disposeNode(SimEntity entity) {
        switch (entity.extra) {
        case 16:
        case 72:
        case 84:
        case 88:
        case 97:
            Engine.dispose(entity);
            break;
        default:
            Actor.releaseResources(entity);
            break;
        }
    }

    // Screen flags in state[1]: 4 no menu resources, 2 and 32 see the kind-135 stages.
    public static boolean hasFlag(int flag, SimEntity entity) {
        return (entity.state[1] & flag) != 0;
    }

    // The screen's table (slots[1], a cache node) is loaded.
    public static boolean hasOpenChild(SimEntity entity) {
        return (SimEntity) entity.slots[1] != null && Actor.isPending((SimEntity) entity.slots[1]);
    }

    // The container comes to the front: a focus inside it is dropped.
    public static void unfocus(SimEntity container, SimEntity root) {
        if (contains((SimEntity) root.slots[2], container)) {
            replaceChild(root, root);
        }
    }

    // A window (141, 168, 182, 122) is a visible container; the screen manager fills slots[4].
    public static void setupWindow(SimEntity entity) {
        Actor.markActive(entity);
        entity.index = -1;
    }

    public static void copyEntry(SimEntity source, int value, boolean flag, SimEntity entity) {
        // TODO #3
    }

    // A scroller (kind 41) moved its content (flagA, counters[0]).
    public static void update(SimEntity entity) {
        Engine.repaint(entity);
    }

    // Draws length bytes of text from start with the device font of the font's style; bytes the
    // font's character map lacks (255) are left out.
    public static void drawChunk(SimEntity surface, ByteChunk text, short x, short y, int start, int length, Actor font) {
        char[] chars = new char[length];
        int n = 0;
        for (int i = start; i < start + length; i++) {
            if (Actor.lookupPixel(text.data[i], font) != 255) {
                chars[n++] = (char) (text.data[i] & 0xff);
            }
        }
        Graphics g = (Graphics) surface.slots[7];
        g.setFont(deviceFont(font));
        g.setColor(255, 255, 255);
        g.drawChars(chars, 0, n, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillRect(short x, short y, short width, short height, int red, int green, int blue,
            SimEntity target) {
        Graphics g = (Graphics) target.slots[7];
        g.setColor(red, green, blue);
        g.fillRect(x, y, width, height);
    }

    // Width of a label's (kind 180) whole text on one line.
    public static int getTextWidth(SimEntity label) {
        ByteChunk text = (ByteChunk) label.slots[3];
        return chunkWidth(text, 0, ByteChunk.strlen(text.data), (Actor) label.slots[2]);
    }

    // Width of length bytes of text from start as drawChunk draws them; 0 without a font.
    public static int chunkWidth(ByteChunk text, int start, int length, Actor font) {
        if (font == null) {
            return 0;
        }
        Font f = deviceFont(font);
        int width = 0;
        for (int i = start; i < start + length; i++) {
            if (Actor.lookupPixel(text.data[i], font) != 255) {
                width += f.charWidth((char) (text.data[i] & 0xff));
            }
        }
        return width;
    }

    // The device font standing in for a font's glyph art: flags bit 0 bold, bit 1 large.
    public static Font deviceFont(Actor font) {
        int style = (font.flags & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        int size = (font.flags & 2) != 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        return Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    // Construct-time set-up of a view, table or dialog: mode = use the filtered list; the two
    // soft-key wrappers that Actor.initSlots fills from the screen table.
    public static void setupView(int flag, SimEntity entity) {
        entity.mode = (short) flag;
        entity.slots[3] = new SimEntity(33);
        entity.slots[4] = new SimEntity(33);
        entity.slots[17] = new short[15][];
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

    // A list (48) selects the next item step away (wrap: round the ends), skipping items that cannot
    // be pressed when counters[4] says so; a scroll panel (73) scrolls by half its view.
    public static void scrollBy(int step, boolean wrap, SimEntity entity) {
        switch (entity.extra) {
        case 48: {
            int count = entity.state[1];
            int i = entity.state[2];
            for (int n = 0; n < count; n++) {
                i += step;
                if (i < 0 || i >= count) {
                    if (!wrap) {
                        return;
                    }
                    i = (i + count) % count;
                }
                SimEntity item = CommandDispatcher.getChild(i, entity);
                if (item.counters[1] != 0 || entity.counters[4] == 0) {
                    ByteChunk.switchTab(i, true, true, entity);
                    return;
                }
            }
            break;
        }
        case 73: {
            SimEntity scroller = (SimEntity) entity.slots[7];
            int bottom = 0;
            for (SimEntity child = (SimEntity) scroller.slots[3]; child != null; child = (SimEntity) child.slots[0]) {
                if (child.limit + child.enabled > bottom) {
                    bottom = child.limit + child.enabled;
                }
            }
            int y = scroller.counters[0] + step * scroller.enabled / 2;
            if (y > bottom - scroller.enabled) {
                y = bottom - scroller.enabled;
            }
            if (y < 0) {
                y = 0;
            }
            CommandDispatcher.translate((short) 0, (short) (y - scroller.counters[0]), scroller);
            ByteChunk.updateScrollArrows(entity);
            break;
        }
        default:
            break;
        }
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
        case 33:
            setEnabled(enabled, (SimEntity) entity.slots[0]);
            break;
        case 51:
            entity.counters[1] = (short) (enabled ? 1 : 0);
            Engine.setShown(enabled, entity);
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
        // TODO #7 (true until the music is written: isPending of the screens 72, 121, 142, 184 waits on it)
        return true;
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
        entity.slots[0] = new Vector(first, second);
    }
}

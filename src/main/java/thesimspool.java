import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class thesimspool extends MIDlet {
    public boolean paused;
    public boolean closing;
    public boolean stopped;
    public boolean pendingRelease;
    public boolean soundWasHeld;
    public boolean launchPending;
    public int lastEventType;
    public int eventCount;
    public long[] eventQueue = new long[8];
    public String launchUrl;

    protected void startApp() {
        // The first start builds everything. A later start only returns from a pause, restoring
        // the sound and repainting.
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
            // Language 5 stands unless the low byte of the locale's code is in the list of
            // languages. Code 2, no language set, is kept as it is so that the language choice
            // shows.
            ByteChunk.setLanguage((short) 5);
            for (int i = 0; i < languages.length; i++) {
                if (languages[i] == (language & 0xff)) {
                    ByteChunk.setLanguage(languages[i]);
                }
            }
            if (language == 2) {
                ByteChunk.setLanguage(language);
            }
            Actor.setControls(1, 0);
            ByteChunk.createDefaults(Engine.getProfileHolder());
            ByteChunk.syncSettings(0, (SimEntity) ((SimEntity) root.slots[9]).slots[4]);
            ByteChunk.refreshSettings(root);
            ByteChunk.resetAll((SimEntity) ((SimEntity) root.slots[9]).slots[7]);
            // Options, profiles and statistics are loaded before -105 builds the first screens.
            // The saved game is read only afterwards, since the main menu clears the game holder.
            load((SimEntity) ((SimEntity) root.slots[9]).slots[15]);
            ByteChunk.handleCommand(-105, (SimEntity) ((SimEntity) root.slots[9]).slots[5]);
            resume((SimEntity) ((SimEntity) root.slots[9]).slots[15]);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
            return;
        }
        if (paused) {
            paused = false;
            pendingRelease = true;
            Actor.setFlag(soundWasHeld, getSoundManager());
            Actor.applyFlag(((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).enabled != 0);
            GameScreen.current.repaint();
        }
    }

    protected void pauseApp() {
        Actor.queueEvent(0, 2, this);
    }

    // The program saves as it ends, on the loop's lock (a frame is not cut in two).
    protected void destroyApp(boolean unconditional) {
        Actor.queueEvent(0, 4, this);
        synchronized (GameScreen.current) {
            save((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[15]);
        }
    }

    // Ends the program: the loop stops; a pending browser launch is requested before the exit.
    public static void finish(thesimspool midlet) {
        midlet.closing = true;
        // closing is set first so the loop stops. The exit goes on even when the platform refuses
        // the request.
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
    public static SimEntity getSoundManager() {
        return (SimEntity) CommandDispatcher.activeContext.slots[1];
    }

    // i-th display child: the first child is slots[3], each sibling follows through slots[0].
    public static SimEntity getChildAt(int i, SimEntity entity) {
        SimEntity child = (SimEntity) entity.slots[3];
        // i must be less than the number of children; a null sibling on the way throws.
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
            // Post-increment: the item at the cursor is returned and the cursor moves on to the
            // next one.
            i = list.state[1]++;
        }
        return ((Vector) list.slots[0]).elementAt(i);
    }

    // Schedules the entity on a kind-49 timeline, once.
    public static void schedule(SimEntity entity, SimEntity list) {
        Vector items = (Vector) list.slots[0];
        // The contains test keeps an entity on a timeline once, so scheduling it twice still ticks
        // it once per tick.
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
        // The sum wraps inside the field and leaves the other bits as they were: value 0xF30, mask
        // 0xF, shift 4, delta 1 gives 0xF40; a field of 0xF plus 1 gives 0.
        int field = (value >>> shift) + delta & mask;
        return value & ~(mask << shift) | field << shift;
    }

    // Angles in radians with shift fraction bits; the result has the same fraction bits.
    public static int sin(int shift, int angle) {
        int one = 1 << shift;
        // Adding 0.5 before floor rounds to the nearest: with shift 16, angle 102944 (about pi/2)
        // gives 65536, which is 1.0.
        return (int) Math.floor(Math.sin((double) angle / one) * one + 0.5);
    }

    public static int cos(int shift, int angle) {
        int one = 1 << shift;
        return (int) Math.floor(Math.cos((double) angle / one) * one + 0.5);
    }

    public static int hypot(int x, int z) {
        // The squares are taken in long, so int coordinates do not overflow before the root.
        return (int) Math.sqrt((long) x * x + (long) z * z);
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
        // One shift more than the step's fraction bits applies the factor 1/2 of q' = q + 1/2 w q.
        int s = shift + 1;
        long w = w0 - (vx * x0 + vy * y0 + vz * z0 >> s);
        long x = x0 + (w0 * vx + vy * z0 - vz * y0 >> s);
        long y = y0 + (w0 * vy + vz * x0 - vx * z0 >> s);
        long z = z0 + (w0 * vz + vx * y0 - vy * x0 >> s);
        // Normalising after each step keeps q of unit length despite the rounding of the shifts. A
        // zero length, which would divide by zero, leaves q as it was.
        long length = (long) Math.sqrt(w * w + x * x + y * y + z * z);
        if (length == 0) {
            return;
        }
        // length has 28 fraction bits like w, so the quotient has 28 fraction bits as well.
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
    public static void skipBytes(int count, SimEntity stream) {
        for (int i = 0; i < count; i++) {
            Actor.readByte(stream);
        }
    }

    // The widget header, the index, then the display children in order.
    public static void readBase(SimEntity stream, SimEntity target) {
        ByteChunk.readWidgetHeader(stream, target);
        target.index = Actor.readByte(stream);
        SimEntity last = null;
        // Children are linked in read order through slots[0], each pointing back at target. A
        // count of 0 leaves target.slots[3] as it was.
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

    // A named resource (kind 34): its name (slots[1]), the tag of its object (state[0]) and where it
    // starts (state[1]); with openNow its stream is opened now (Actor.ensureBuffer).
    public static void loadEntry(ByteChunk name, byte tag, int start, boolean openNow, SimEntity resource) {
        resource.slots[2] = null;
        resource.slots[1] = new ByteChunk(name);
        resource.state[0] = tag;
        resource.state[1] = start;
        if (openNow) {
            Actor.ensureBuffer(resource);
        }
    }

    // The cache node of a handle (or slot) in the library.
    public static SimEntity getNode(int id, SimEntity tree) {
        // Only the low 15 bits of id index the array.
        return ((SimEntity[]) tree.slots[1])[id & 0x7FFF];
    }

    // Pushes the screen on the navigator's stack and hands it to the screen manager.
    public static void pushScreen(SimEntity screen, SimEntity navigator) {
        addItem(screen, (SimEntity) navigator.slots[0]);
        Actor.attach(screen, (SimEntity) navigator.slots[1]);
    }

    // Commands no screen builder knows: the answers of the yes/no questions.
    public static boolean dispatchCommand(int command, SimEntity entity) {
        switch (command) {
        case -96:
            finish(CommandDispatcher.midlet);
            return true;
        case -48:
            return ByteChunk.handleCommand(-48, entity);
        case -29:
        case -28:
            // Leaving the match (quit during the game, or after its result) for the main menu.
            ByteChunk.resetAll((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
            return ByteChunk.handleCommand(-103, entity);
        case 25:
            // Continue after a result: a new game.
            return ByteChunk.handleCommand(-104, entity);
        case -84:
        case -83:
            Actor.setOption(command == -83, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[8]);
            // The options form shows the answer, so that a pause (refreshSettings) keeps it.
            ByteChunk.syncSettings(0, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[4]);
            Engine.goBack(entity);
            return true;
        case -101:
            // A check box of the options: the settings take the form's values and are saved.
            ByteChunk.refreshSettings(Engine.getRoot());
            save((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[15]);
            return true;
        case -94:
            // Options, Language: no language set (code 2), then the language choice on its own (-100).
            ByteChunk.setLanguage((short) 2);
            ByteChunk.handleCommand(-100, entity);
            return true;
        case -95: {
            // The language choice: the code at the chosen place of kind 69's list; then the screen
            // under it (the start goes on) or, when it is alone, the main menu.
            SimEntity stack = (SimEntity) entity.slots[0];
            SimEntity choice = Actor.getSelectedChild(stack);
            short[] codes = (short[]) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[10]).slots[0];
            ByteChunk.setLanguage(codes[((SimEntity) choice.slots[18]).state[2]]);
            ByteChunk.handleCommand(stack.state[1] > 1 ? -106 : -103, entity);
            return true;
        }
        default:
            return false;
        }
    }

    // Puts the item on top of the list and selects it.
    public static void addItem(SimEntity item, SimEntity list) {
        ((SimEntity[]) list.slots[4])[list.state[1]] = item;
        // state[1] is the count and state[2] the selection: the new top item becomes selected and
        // the count grows. The array must have room for it.
        list.state[2] = list.state[1]++;
    }

    // Notices to an owner: 1 its sequence (kind 107) ended; 2 its ticker (kind 142: slots[14]) is
    // idle, 3 and 4 the ticker text passed half of the ticker.
    public static void onEvent(SimEntity source, int event, int param, SimEntity target) {
        switch (target.kind) {
        case 142:
            // The idle ticker of a list screen runs the next of its mode's two messages.
            if (event == 2) {
                // The ticker alternates between its mode's two messages: with state[13] 1 and
                // param 0, the event is 90 + 2 + 1 = 93.
                target.state[10] = (param + 1) % 2;
                Actor.triggerEvent(90 + 2 * target.state[13] + target.state[10], target);
            }
            break;
        default:
            break;
        }
    }

    // The screen manager (kind 135) is changing screens: an incoming or an outgoing one.
    public static boolean isChangingScreens(SimEntity entity) {
        return entity.slots[1] != null || entity.slots[3] != null;
    }

    // node follows target in its chain (next in slots[0]).
    public static void attachNode(SimEntity node, SimEntity target) {
        node.slots[0] = target.slots[0];
        target.slots[0] = node;
    }

    // The manager (kind 135) changes screens: outgoing, the current one, closes (slots[3]) and
    // incoming comes in (slots[1]); its adapter is ticked until the change is done.
    public static void changeScreen(SimEntity incoming, SimEntity outgoing, SimEntity manager) {
        manager.slots[3] = outgoing;
        manager.slots[1] = incoming;
        ByteChunk.schedule((SimEntity) manager.slots[4]);
    }

    // Moves child to the end of parent's display children (drawn on top); a null parent detaches it.
    // A screen stands for its window; a kind-103 callout goes to the screen's slots[7].
    public static void setParent(SimEntity parent, SimEntity child) {
        switch (child.kind) {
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
                // The focus leaves a subtree that is being detached before any link changes, so
                // giveFocus still sees the old parent chain.
                if (parent == null && contains((SimEntity) root.slots[2], child)) {
                    giveFocus(old, root);
                }
                // child must be in old's list, since the walk below does not stop at the end.
                if (old.slots[3] == child) {
                    old.slots[3] = child.slots[0];
                } else {
                    SimEntity prev = (SimEntity) old.slots[3];
                    while (prev.slots[0] != child) {
                        prev = (SimEntity) prev.slots[0];
                    }
                    prev.slots[0] = child.slots[0];
                }
            }
            // Re-parenting to the same parent also moves child to the end, on top of its siblings.
            child.slots[0] = null;
            child.slots[1] = parent;
            if (parent != null) {
                if (parent.slots[3] == null) {
                    parent.slots[3] = child;
                } else {
                    SimEntity last = (SimEntity) parent.slots[3];
                    while (last.slots[0] != null) {
                        last = (SimEntity) last.slots[0];
                    }
                    last.slots[0] = child;
                }
            }
            break;
        }
        }
    }

    // Gives the input focus to widget: root.slots[2] is the focused widget; the widgets that leave
    // and enter the focused chain get -128 (ByteChunk.propagateFocus).
    public static void giveFocus(SimEntity widget, SimEntity root) {
        SimEntity old = (SimEntity) root.slots[2];
        int level = 0;
        // level is depth(widget) - depth(old): widget three deep and old five deep give -2; a null
        // old gives the widget's depth.
        for (SimEntity e = widget; e != null; e = Engine.getParent(e)) {
            level++;
        }
        for (SimEntity e = old; e != null; e = Engine.getParent(e)) {
            level--;
        }
        root.slots[2] = widget;
        ByteChunk.propagateFocus(old, widget, level);
    }

    // Stage 4: the closed screen gives back what it held while shown.
    public static void disposeNode(SimEntity entity) {
        switch (entity.kind) {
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
    public static boolean isTableReady(SimEntity entity) {
        return entity.slots[1] != null && Actor.isPending((SimEntity) entity.slots[1]);
    }

    // The container comes to the front: a focus inside it is dropped.
    public static void unfocus(SimEntity container, SimEntity root) {
        if (contains((SimEntity) root.slots[2], container)) {
            giveFocus(root, root);
        }
    }

    // A window (141, 168, 182, 122) is a visible container; the screen manager fills slots[4].
    public static void setupWindow(SimEntity entity) {
        Actor.markActive(entity);
        entity.index = -1;
    }

    // A sequence group (kind 107) runs the timelines of source (a table, kind 49) together: slots[2],
    // state[2] of them; endStep is the step its first timeline ends the group at (-1: never); with
    // startNow it starts now.
    public static void setupSequence(SimEntity source, int endStep, boolean startNow, SimEntity group) {
        Vector items = (Vector) source.slots[0];
        SimEntity[] tracks = new SimEntity[items.size()];
        items.copyInto(tracks);
        group.slots[2] = tracks;
        group.state[2] = tracks.length;
        group.state[1] = endStep;
        if (startNow) {
            ByteChunk.schedule(group);
        }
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
            // Characters the font cannot draw are dropped. chunkWidth drops the same ones, so the
            // measured and drawn widths agree.
            if (Actor.lookupPixel(text.data[i], font) != 255) {
                chars[n++] = (char) (text.data[i] & 0xff);
            }
        }
        Graphics g = (Graphics) surface.slots[7];
        g.setFont(deviceFont(font));
        // Text is always drawn white.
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

    // A character (179) is the profile holder's layer of its id (slots[5], Actor.update 165).
    public static void registerCharacter(SimEntity entity) {
        ((SimEntity[]) Engine.getProfileHolder().slots[5])[entity.state[0]] = entity;
    }

    // The tick of a list view (42, 94, 117, 142, 160, 178): its parts (ticker, lists, timelines) are
    // scheduled on their own, so the view itself has nothing to run.
    public static void handleAction(int frame, int delta, SimEntity entity) {
    }

    // A list selected item: on the "more games" list (item 3 of kind 28) the store takes the
    // game's key and the screen shows the game.
    public static void notifySelection(SimEntity item, SimEntity root) {
        SimEntity list = Engine.getParent(Engine.getParent(item));
        SimEntity window = list;
        while (window != null && window.kind != 141) {
            window = Engine.getParent(window);
        }
        if (window == null) {
            return;
        }
        SimEntity view = (SimEntity) window.slots[4];
        if (view.kind == 28 && list == getItem(3, (SimEntity) view.slots[2])) {
            SimEntity game = ((SimEntity[]) view.slots[19])[list.state[2]];
            ((SimEntity) ((SimEntity) root.slots[9]).slots[13]).slots[1] = game.slots[1];
            ByteChunk.selectItem(list.state[2], view);
            SimEntity links = (SimEntity) getItem(4, (SimEntity) view.slots[2]);
            Actor.layout(links);
            giveFocus(links, root);
        }
    }

    // A paged message box (197) shows the page step pages on, when there is one.
    public static void scrollBy(int step, SimEntity entity) {
        switch (entity.kind) {
        case 197: {
            int page = entity.state[4] + step;
            // The last entry is never a page, because showPage reads the entry after the page to
            // know whether a page follows.
            if (page >= 0 && page < ((int[]) entity.slots[8]).length - 1
                    && ((int[]) entity.slots[8])[page] < ((SimEntity) entity.slots[7]).counters[0]) {
                Actor.turnToPage(page, entity);
            }
            break;
        }
        default:
            break;
        }
    }

    // A paged message box (197) takes its text (slots[6]) into its label and cuts the lines into
    // pages of the label's height: slots[8][k] is the first line of page k; then page 0 shows.
    public static void openPages(SimEntity box) {
        SimEntity label = (SimEntity) box.slots[7];
        ByteChunk.layoutLabel(box);
        // The label is cut to whole lines: a height of 100 with 14 px lines gives 7 lines a page
        // and a label 98 high.
        int perPage = label.enabled / CommandDispatcher.getLineHeight((Actor) label.slots[2]);
        label.enabled = (short) (perPage * CommandDispatcher.getLineHeight((Actor) label.slots[2]));
        SimEntity more = (SimEntity) box.slots[4];
        more.limit = (short) (label.enabled - more.enabled);
        int[] pages = (int[]) box.slots[8];
        for (int k = 0; k < pages.length; k++) {
            // Entries past the end equal the line count, so a page exists only while its first
            // line is below the count. With 17 lines at 7 a page, pages holds 0, 7, 14, 17, 17,
            // and so on.
            pages[k] = Math.min(k * perPage, label.counters[0]);
        }
        Actor.turnToPage(0, box);
    }

    // A list (48) selects the next item step away (wrap: round the ends), skipping items that cannot
    // be pressed when counters[4] says so; a scroll panel (73) scrolls by half its view.
    public static void scrollBy(int step, boolean wrap, SimEntity entity) {
        switch (entity.kind) {
        case 48: {
            int count = entity.state[1];
            int i = entity.state[2];
            // At most count tries, so a list with nothing to press stops; a count of 0 does
            // nothing.
            for (int n = 0; n < count; n++) {
                i += step;
                if (i < 0 || i >= count) {
                    if (!wrap) {
                        return;
                    }
                    // For steps of one, -1 becomes count - 1 and count becomes 0.
                    i = (i + count) % count;
                }
                SimEntity item = CommandDispatcher.getChild(i, entity);
                // An item is taken when it can be pressed (counters[1]) or when the list does not
                // skip items (counters[4] 0).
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
            // A step moves half the view: a view 100 high at offset 0 goes to 50 with step 1. The
            // bottom clamp comes first and the clamp at 0 last, so content shorter than the view
            // stays at 0.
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

    // The list keeps its first count items; the others leave it and its scroller.
    public static void truncate(SimEntity list, int count) {
        SimEntity[] items = (SimEntity[]) list.slots[4];
        while (list.state[1] > count) {
            // Items go from the top down, each detached from its parent. A selection among them is
            // cleared to -1.
            SimEntity item = items[--list.state[1]];
            items[list.state[1]] = null;
            setParent(null, item);
        }
        if (list.state[2] >= count) {
            list.state[2] = -1;
        }
    }

    public static void setEnabled(boolean enabled, SimEntity entity) {
        switch (entity.kind) {
        case 146:
            entity.enabled = (short) (enabled ? 1 : 0);
            // The sound option: off stops the channel; on starts its clip again if it loops (music).
            SimEntity channel = ((Actor) entity.slots[0]).state;
            if (!enabled) {
                CommandDispatcher.release(channel);
            } else if (channel.mode != 0) {
                CommandDispatcher.play(channel);
            }
            break;
        case 33:
            setEnabled(enabled, (SimEntity) entity.slots[0]);
            break;
        case 51:
            entity.counters[1] = (short) (enabled ? 1 : 0);
            Engine.setShown(enabled, entity);
            break;
        default:
            // Other kinds keep no enabled state.
            break;
        }
    }

    // A ticker (kind 119) runs text, then suffix: slots[7] holds it; once it has its parts
    // (CommandDispatcher.loadLayers) it runs, state[3] = 1, until Actor.update 119 ends it.
    public static void setLabel(ByteChunk text, ByteChunk suffix, SimEntity entity) {
        if (entity.kind == 97) {
            // The game screen's caption goes to its ticker (slots[16]).
            setLabel(text, suffix, (SimEntity) entity.slots[16]);
            return;
        }
        ByteChunk line = new ByteChunk(text);
        if (suffix != null) {
            // The two messages run one after the other, apart.
            ByteChunk.append(CommandDispatcher.fromString(" - ").data, line);
            ByteChunk.append(suffix.data, line);
        }
        entity.slots[7] = line;
        if (entity.slots[5] != null) {
            // The run needs the ticker's parts (slots[5]); without them the line waits in
            // slots[7].
            entity.state[3] = 1;
            // The clock restarts so the text enters from the right edge again (Scene.advance).
            entity.state[5] = 0;
            setText(line, entity);
        }
    }

    // The ticker's label (child 0 of its viewport slots[5]) shows text on one line: centred when
    // it fits, else from the right edge, where Scene.advance moves it.
    public static void setText(ByteChunk text, SimEntity entity) {
        SimEntity viewport = (SimEntity) entity.slots[5];
        SimEntity label = getChildAt(0, viewport);
        label.flagB = Short.MAX_VALUE;
        ByteChunk.setText(new ByteChunk(text), label);
        int x = Actor.getWidth(viewport);
        // A label narrower than the viewport is centred (viewport 128, label 100: x 14). A label
        // as wide or wider starts at the viewport's width, just past the right edge.
        if (Actor.getWidth(label) < x) {
            x = (x - Actor.getWidth(label)) / 2;
        }
        Engine.moveTo((short) x, (short) ((viewport.enabled - label.enabled) / 2), label);
    }

    // A paged box's page text animation: the archive's boxes have none (state[2] 0): nothing runs.
    public static void startAnimation(int index, byte flags, ByteChunk data) {
    }

    // A paged box (197) shows its page (Actor.turnToPage): the label from the page's first line
    // (state[0]) on; while a page follows, the box ticks (counters[4]) and its "more" indicator
    // blinks every 800 ms. Mode 0: the page turns by itself when state[3] runs out; 1: on a key.
    public static void showPage(int mode, SimEntity entity) {
        SimEntity label = (SimEntity) entity.slots[7];
        // state[4] must be below the last index of slots[8]; scrollBy keeps it there.
        boolean more = ((int[]) entity.slots[8])[entity.state[4] + 1] < label.counters[0];
        label.flagA = (short) entity.state[0];
        entity.counters[4] = (short) (more || mode == 0 ? 1 : 0);
        entity.state[1] = 800;
        Engine.setShown(more, (SimEntity) entity.slots[4]);
        ByteChunk.schedule(entity);
        Engine.repaint(entity);
    }

    // A closed view lets go of its ticker: it leaves the panel and its parts go (CommandDispatcher.
    // loadLayers makes them at the next show).
    public static void destroy(SimEntity entity) {
        switch (entity.kind) {
        case 119:
            // The ticker leaves its timeline first, so no tick reaches it while its parts go.
            Scene.discard(entity);
            setParent(null, entity);
            ByteChunk.refreshTree((SimEntity) entity.slots[6], (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6]);
            entity.slots[3] = null;
            entity.slots[5] = null;
            entity.slots[6] = null;
            entity.state[3] = 0;
            break;
        default:
            break;
        }
    }

    // A layer of the profile holder (165) has its picture in: it waits no more and is drawn again.
    public static void rebuildLayer(int index, SimEntity entity) {
        SimEntity layer = ByteChunk.getChildAt(index, entity);
        layer.counters[1] = 0;
        Engine.repaint(layer);
    }

    // Busy as CommandDispatcher.isBusy reads it (mode).
    public static void setBusy(boolean busy, SimEntity entity) {
        entity.mode = (short) (busy ? 1 : 0);
    }

    // A layer gave back its picture (ByteChunk.releaseChild): it is drawn again without it.
    public static void refreshLayer(SimEntity entity) {
        Engine.repaint(entity);
    }

    // A ticker (119) counts its time (state[5], Actor.update 119) from 0.
    public static void resetTimer(SimEntity entity) {
        entity.state[5] = 0;
    }

    // A paged box's page timer (state[3]) was stopped (1): the box ticks no more until a page shows.
    public static void setTimerState(int state, SimEntity entity) {
        entity.counters[4] = (short) (state == 1 ? 0 : 1);
    }

    // The progress field (state[4]; ByteChunk.markUpdated adds its flag 16 after).
    public static void setProgress(int value, SimEntity entity) {
        entity.state[4] = value;
    }

    // The options form is in step with the settings again.
    public static void setMode(int mode, SimEntity entity) {
        entity.mode = (short) mode;
    }

    // 0 a single game, 1 a player list, 2 practice, 3 a challenge: the match's state[2]; a player
    // answers for the match it plays in.
    public static int getRuleSet(SimEntity match) {
        switch (match.kind) {
        case 186:
            return match.state[2];
        default:
            return ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).state[2];
        }
    }

    // A game is on in the match: it has its table and has not ended.
    public static boolean isRunning(SimEntity game) {
        return game.slots[5] != null && game.enabled == 0;
    }

    // The game stands still while its screen is not the one shown (a question over it, the menus).
    public static boolean isPaused(SimEntity game) {
        SimEntity shown = (SimEntity) ((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[5]).slots[1]).slots[0];
        return shown == null || shown.kind != 97 || shown.slots[13] != game;
    }

    // The struck ball slides from now on; the world runs again for the new shot.
    public static void startSliding(CommandDispatcher ball) {
        ball.flags = 2;
        Actor.markDirty(ball);
        ((SimEntity) ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).slots[2]).mode = 0;
    }

    // The pair (a, b) is due for a check before the end of this step (world.slots[14]: -65536 now,
    // Integer.MAX_VALUE never).
    public static boolean needsCheck(int a, int b, int horizon, SimEntity world) {
        // Each pair is held once, at [larger][smaller], so the order of a and b does not matter.
        if (a < b) {
            return ((int[][]) world.slots[14])[b][a] < horizon;
        }
        return ((int[][]) world.slots[14])[a][b] < horizon;
    }

    // The point (px, pz) lies closer than sqrt(radiusSq) to the segment (x0, z0)-(x1, z1); 16.16.
    public static boolean segmentHits(int x0, int z0, int x1, int z1, int px, int pz, int radiusSq, SimEntity world) {
        long dx = x1 - x0;
        long dz = z1 - z0;
        long length = dx * dx + dz * dz;
        long t = 0;
        if (length != 0) {
            // t is the point's projection on the segment in 16.16, clamped to the ends 0 and
            // 65536, so the distance is measured to the nearest point of the segment. A
            // zero-length segment measures from its start.
            t = (((px - x0) * dx + (pz - z0) * dz) << 16) / length;
            if (t < 0) {
                t = 0;
            } else if (t > 65536) {
                t = 65536;
            }
        }
        long ex = px - x0 - (dx * t >> 16);
        long ez = pz - z0 - (dz * t >> 16);
        return (ex * ex >> 16) + (ez * ez >> 16) < radiusSq;
    }

    // Ball index lies on the cloth and overlaps no other ball on the cloth.
    public static boolean isPlacementValid(int index, SimEntity table) {
        CommandDispatcher[] balls = (CommandDispatcher[]) table.slots[0];
        CommandDispatcher ball = balls[index];
        // The cloth runs from state[5] to state[3] in x and from state[6] to state[4] in z.
        if (ball.nextX < table.state[5] || ball.nextX > table.state[3] || ball.nextZ < table.state[6] || ball.nextZ > table.state[4]) {
            return false;
        }
        for (int i = 0; i < table.state[1]; i++) {
            // Only balls with a flag in the low five bits count. The bound is on squared distance
            // in 16.16, the same 287 that traceGuide uses for a touch.
            if (i != index && (balls[i].flags & 0x1f) != 0) {
                int dx = balls[i].nextX - ball.nextX;
                int dz = balls[i].nextZ - ball.nextZ;
                if ((int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16) < 287) {
                    return false;
                }
            }
        }
        return true;
    }

    // Records the balls as they are at the end of a step: frame state[1] of the replay's ring of
    // 250 frames, 8 ints per ball (x, y, z, orientation w x y z, flags).
    public static void recordFrame(SimEntity replay) {
        // state[1] counts frames from -1, so the first one recorded is frame 0. Each frame holds
        // 16 balls of 8 ints, 128 ints in all. Frame 251 lands in slot 1 at offset 128, and the
        // array needs 250 * 128 = 32000 ints.
        replay.state[1]++;
        int[] frames = (int[]) replay.slots[1];
        int at = replay.state[1] % 250 * 128;
        CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) replay.slots[0]).slots[0];
        for (int i = 0; i < 16; i++) {
            CommandDispatcher ball = balls[i];
            frames[at] = ball.posX;
            frames[at + 1] = ball.posY;
            frames[at + 2] = ball.posZ;
            System.arraycopy(ball.orientation.state, 0, frames, at + 3, 4);
            frames[at + 7] = ball.flags;
            at += 8;
        }
    }

    // Contacts (0) and pots (2) of the simulation: this program keeps no trace of them.
    public static void logEvent(int type, int a, int b, SimEntity table) {
    }

    // What the table view shows of ball i (field 0..2 position, 3..6 orientation, 7 flags): the
    // replay's current frame while a shot plays back, else the ball itself.
    public static int getShown(int i, int field, SimEntity match) {
        SimEntity world = (SimEntity) match.slots[2];
        SimEntity replay = (SimEntity) world.slots[11];
        // A recorded frame is shown while the world stands (mode 0) or while playback (state[0])
        // is behind the recording. The slot arithmetic is the same as in recordFrame.
        if (replay.state[1] >= 0 && (world.mode == 0 || replay.state[0] < replay.state[1])) {
            return ((int[]) replay.slots[1])[replay.state[0] % 250 * 128 + i * 8 + field];
        }
        CommandDispatcher ball = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[i];
        switch (field) {
        case 0:
            return ball.posX;
        case 1:
            return ball.posY;
        case 2:
            return ball.posZ;
        case 7:
            return ball.flags;
        default:
            return ball.orientation.state[field - 3];
        }
    }

    // The ball at index ball of the table may stay where it is: on the cloth, clear of the other balls.
    public static boolean canBallStay(int ball, SimEntity table) {
        return (((CommandDispatcher[]) table.slots[0])[ball].flags & 0x1f) != 0 && isPlacementValid(ball, table);
    }

    // The caption naming player index of the game screen: "Player 1", "Player 2" or "Computer".
    public static ByteChunk getNameAt(int index, SimEntity screen) {
        SimEntity match = (SimEntity) screen.slots[13];
        SimEntity player = ((SimEntity[]) match.slots[4])[index];
        // Index 0 gives caption 44 and index 1 gives 45; a computer player gives 46 whatever its
        // index.
        return ((ByteChunk[]) screen.slots[15])[Actor.isComputer(player) ? 46 : 44 + index];
    }

    // The match forgets its shot: no aim guide, no contact log.
    public static void forgetShot(SimEntity entity) {
        entity.slots[1] = null;
        entity.state[0] = 0;
    }

    // The match's game objects go: table, rules, world and players.
    public static void releaseResources(SimEntity entity) {
        entity.slots[5] = null;
        entity.slots[6] = null;
        entity.slots[2] = null;
        Engine.clearBase(entity);
    }

    // Back at the main menu: a game that has ended is cleared (ByteChunk.resetAll); one still
    // on is kept.
    public static void clearEndedGame(SimEntity entity) {
        if (ByteChunk.getFirstChild(entity).enabled != 0) {
            ByteChunk.resetAll(entity);
        }
    }

    // The table view is the game screen's window; its four arrow marks (slots[63..66]: down, left, right,
    // up) show while an arrow key is held (ByteChunk.handleKey).
    public static void prepare(SimEntity container) {
        setupWindow(container);
        switch (container.kind) {
        case 168:
            for (int i = 63; i < 67; i++) {
                container.slots[i] = new SimEntity(i, 0, 29);
            }
            break;
        }
    }

    public static void applyRotation(SimEntity rotation, SimEntity sprite) {
        CommandDispatcher.copyTransform(rotation, sprite);
    }

    public static int getScreenX(SimEntity layer) {
        return layer.index;
    }

    public static void selectFrame(int frame, SimEntity entity) {
        CommandDispatcher.setFrame(frame, entity);
    }

    // The replay shows another frame (replay.state[0]); the table view reads it through getShown.
    public static void syncIndex(SimEntity match) {
    }

    // The table view follows the balls: each layer to its ball's place, then the cue and the ghost ball.
    // The ball pictures (entry 2) and the cue's 58 pieces along its local z are taken on the first call.
    public static void updateSprites(SimEntity view) {
        Engine[] images = (Engine[]) view.slots[61];
        // A null images[0] marks the first call. The pictures are taken from the entry, which is
        // then released again.
        if (images[0] == null) {
            SimEntity library = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
            SimEntity node = ByteChunk.createEntry(0x10002, library);
            for (int i = 0; i < images.length; i++) {
                images[i] = (Engine) getItem(i, (SimEntity) node.slots[0]);
            }
            ByteChunk.refreshTree(node, library);
            for (int i = 0; i < 58; i++) {
                int[] piece = ((int[][]) view.slots[68])[i];
                // Each of the 58 pieces spans 1582 units of z: piece 0 runs from 0 to 1582, and
                // piece 57 ends at 91756.
                piece[1] = i * 1582;
                piece[3] = (i + 1) * 1582;
            }
        }
        SimEntity match = (SimEntity) view.slots[13];
        for (int i = 0; i < 16; i++) {
            SimEntity layer = ((SimEntity[]) view.slots[8])[i];
            ByteChunk.setPosition(ByteChunk.toScreenX(getShown(i, 0, match), view), CommandDispatcher.toScreenY(getShown(i, 2, match), view), layer);
            // On the cloth, falling into a pocket, or at rest at its end of the return rail.
            Engine.setShown((getShown(i, 7, match) & 0x45f) != 0, layer);
        }
        // The guide, when on, is traced for the table as it is now (a new turn, the cue turned in phase 86).
        updateGuide(Scene.findNode(2, (SimEntity) ((SimEntity) match.slots[3]).slots[0]),
                ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16]).enabled != 0, (SimEntity) match.slots[1]);
        ByteChunk.updateProjections(view);
        Actor.updateHighlight(view);
    }

    // The aim guide (kind 20): the cue ball's path along the aim (rotation) up to the first ball
    // it would touch (the ghost ball slots[4], mode 1) or the cushion, then the struck ball's direction;
    // ByteChunk.updateSegments then starts and ends each segment at the balls' edges.
    private static void traceGuide(SimEntity rotation, SimEntity guide) {
        SimEntity table = (SimEntity) guide.slots[5];
        CommandDispatcher[] balls = (CommandDispatcher[]) table.slots[0];
        CommandDispatcher from = balls[0];
        SimEntity direction = (SimEntity) guide.slots[3];
        Actor.multiplyMatrix(direction, 0, 0, -0x10000, 16, rotation);
        int dx = direction.state[0];
        int dz = direction.state[2];
        // t starts at the largest int. Each axis with motion lowers it to its nearer cushion; an
        // axis with no motion sets no bound.
        long t = 0x7fffffffL;
        if (dx > 0) {
            t = Math.min(t, ((long) (table.state[3] - from.posX) << 16) / dx);
        } else if (dx < 0) {
            t = Math.min(t, ((long) (table.state[5] - from.posX) << 16) / dx);
        }
        if (dz > 0) {
            t = Math.min(t, ((long) (table.state[4] - from.posZ) << 16) / dz);
        } else if (dz < 0) {
            t = Math.min(t, ((long) (table.state[6] - from.posZ) << 16) / dz);
        }
        CommandDispatcher hit = null;
        for (int i = 1; i < 16; i++) {
            CommandDispatcher ball = balls[i];
            int wx = ball.posX - from.posX;
            int wz = ball.posZ - from.posZ;
            // along is the ball's distance along the aim, and off is its squared distance from the
            // aim line. A ball ahead (along > 0) whose line passes inside the 287 bound is touched
            // sqrt(287 - off) before along. The nearest such touch wins.
            int along = (int) ((long) wx * dx + (long) wz * dz >> 16);
            int off = (int) ((long) wx * wx >> 16) + (int) ((long) wz * wz >> 16) - (int) ((long) along * along >> 16);
            if ((ball.flags & 0x1f) != 0 && along > 0 && off < 287 && along - Actor.isqrt(16, 287 - off) < t) {
                t = along - Actor.isqrt(16, 287 - off);
                hit = ball;
            }
        }
        int[] path = ((int[][]) guide.slots[6])[0];
        path[0] = from.posX;
        path[1] = from.posZ;
        path[2] = from.posX + (int) (t * dx >> 16);
        path[3] = from.posZ + (int) (t * dz >> 16);
        ((boolean[]) guide.slots[0])[0] = true;
        CommandDispatcher ghost = (CommandDispatcher) guide.slots[4];
        ghost.posX = path[2];
        ghost.posZ = path[3];
        guide.mode = (short) (hit != null ? 1 : 0);
        guide.state[0] = 2;
        ((boolean[]) guide.slots[0])[1] = hit != null;
        if (hit != null) {
            int[] after = ((int[][]) guide.slots[6])[1];
            after[0] = hit.posX;
            after[1] = hit.posZ;
            // The struck ball's line runs from its centre away from the ghost, for four times the
            // distance between their centres.
            after[2] = hit.posX + 4 * (hit.posX - ghost.posX);
            after[3] = hit.posZ + 4 * (hit.posZ - ghost.posZ);
        }
        ByteChunk.updateSegments(guide);
    }

    // The power meter is painted by the table view (phase 83's slots[1]) from the cue's power while
    // phase 83 waits for fire (its state[0] is -1); closing it only needs a new picture.
    public static void updatePowerMeter(SimEntity view) {
        Engine.repaint(view);
    }

    public static void setOpen(boolean open, SimEntity view) {
        Engine.repaint(view);
    }

    // The aim (the cue's rotation) changed with the guide on (guideOn): the guide (kind 20) is traced again.
    public static void updateGuide(SimEntity rotation, boolean guideOn, SimEntity guide) {
        if (guideOn) {
            traceGuide(rotation, guide);
        }
    }

    // The players' panel (kind 198) is at step, its clock (slots[3]) at time ms.
    public static void setPanelStep(int step, int time, SimEntity panel) {
        panel.state[0] = step;
        ((SimEntity) panel.slots[3]).state[2] = time;
    }

    // The ball at index ball of the table may be put down where it is (what fire asks in phase 19).
    public static boolean isCellFree(int ball, SimEntity table) {
        return canBallStay(ball, table);
    }

    // The soft key (kind 33) is offered only while the cue ball may be put down.
    public static void setPlaceKeyEnabled(boolean free, SimEntity softKey) {
        setEnabled(free, softKey);
    }

    // The experience a level needs: 0, 100, 300, 600, ... 7800 for level 12.
    public static int xpForLevel(int level) {
        return 50 * level * (level + 1);
    }

    // The first award earned and not yet announced (kind-1 awards slots[0]: 0 none, 1 earned, 2
    // announced: the results view after the match, fillResults, announces it); -1 if none.
    public static int getPendingAward(SimEntity awards) {
        int[] earned = (int[]) awards.slots[0];
        for (int i = 0; i < earned.length; i++) {
            if (earned[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    // The sounds (kind 199): the menu music, when it is wanted, is loaded.
    public static boolean isPrimaryReady(SimEntity entity) {
        return entity.slots[1] == null || Actor.isPending((SimEntity) entity.slots[1]);
    }

    // A game screen opens: the music on the channel stops and loops no more (releaseSlot unbinds it).
    public static void stopMusic(SimEntity controller) {
        SimEntity channel = ((Actor) controller.slots[0]).state;
        synchronized (getSoundManager()) {
            Logic.stop(channel);
            channel.mode = 0;
        }
    }

    // A blob's phase, 0x1000000 load or 0x2000000 save, with its cursor back at the start.
    public static void setPhase(int phase, SimEntity blob) {
        // Only the bits 0x3000000 hold the phase; the other bits of state[1] stay as they were.
        blob.state[1] = blob.state[1] & ~0x3000000 | phase;
        blob.state[0] = 0;
    }

    // A match made again (table, rules, world, players and their cues) for its save to be read into.
    public static void rebuild(SimEntity entity) {
        Engine.startSession(entity);
    }

    public static void setupBuffer(int capacity, int increment, SimEntity entity) {
        entity.slots[0] = new Vector(capacity, increment);
    }

    // ---- saving: root.slots[9].slots[15], kind 15, holds two copies (kind 136) "a1" and "a2", each
    // a record store of one record: an int generation, an int checksum, then its four blobs
    // (Actor.encodeInto case 100). slots[0] is the copy in use: the newest one read or written.

    // The object saved in blob i: options (110), the profiles (165), statistics and awards (1),
    // the game in progress (5).
    public static SimEntity getSaved(int i) {
        SimEntity registry = (SimEntity) Engine.getRoot().slots[9];
        switch (i) {
        case 0:
            return (SimEntity) registry.slots[16];
        case 1:
            return (SimEntity) registry.slots[14];
        case 2:
            return (SimEntity) registry.slots[8];
        default:
            return (SimEntity) registry.slots[7];
        }
    }

    // Reads both copies and takes the newer one that holds valid data, then gives the options, the
    // profiles and the statistics their blobs; an object whose blob holds no data keeps its
    // defaults. The game waits for resume.
    public static void load(SimEntity store) {
        SimEntity first = (SimEntity) store.slots[0];
        SimEntity second = (SimEntity) store.slots[1];
        boolean firstValid = readRecord(first);
        // The second copy wins only when it is valid and either the first is not or its generation
        // is higher. When neither is valid, the first stays in use.
        if (readRecord(second) && (!firstValid || second.state[1] > first.state[1])) {
            store.slots[0] = second;
            store.slots[1] = first;
        }
        for (int i = 0; i < 3; i++) {
            Actor.decodeInto(Actor.pinSlot(i, store), getSaved(i));
        }
    }

    // The game in progress, if one was saved, read back once the start's screens are built (the
    // main menu clears the game holder) and shown at once.
    public static void resume(SimEntity store) {
        SimEntity game = getSaved(3);
        Actor.decodeInto(Actor.pinSlot(3, store), game);
        if (isRunning(ByteChunk.getFirstChild(game))) {
            ByteChunk.handleCommand(-104, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[5]);
        }
    }

    // Writes the four saved objects into the older copy, which becomes the one in use. The game's
    // blob holds data only while a game is in progress.
    public static void save(SimEntity store) {
        SimEntity newer = (SimEntity) store.slots[0];
        SimEntity older = (SimEntity) store.slots[1];
        store.slots[0] = older;
        store.slots[1] = newer;
        // Before it is written, the older copy takes the next generation and slot 0, so that load
        // reads it as the newer one.
        older.state[1] = newer.state[1] + 1;
        for (int i = 0; i < 3; i++) {
            Actor.encodeInto(Actor.lockSlot(i, store), getSaved(i));
        }
        SimEntity game = getSaved(3);
        if (isRunning(ByteChunk.getFirstChild(game))) {
            Actor.encodeInto(Actor.lockSlot(3, store), game);
        } else {
            // Without a running game the game blob is written with no data, so resume finds no
            // game to show.
            Actor.updateBits(false, Actor.lockSlot(3, store));
        }
        writeRecord(older);
    }

    // A record's bytes as a stream: slots[0] the bytes, state[1] the cursor (ByteChunk.write,
    // Actor.readInt and decodeInto case 100 use it).
    public static SimEntity newRecord(byte[] data) {
        SimEntity record = new SimEntity(200);
        CommandDispatcher.allocate((short) 14, 1, 0, 4, record);
        record.slots[0] = data;
        return record;
    }

    public static int checksum(byte[] data) {
        int sum = 0;
        // The sum starts at byte 8, leaving out the generation and the checksum, so writing them
        // afterwards does not change it.
        for (int i = 8; i < data.length; i++) {
            sum = sum * 31 + (data[i] & 255);
        }
        return sum;
    }

    // Reads a copy's record into its blobs; false when there is none or it is not whole.
    public static boolean readRecord(SimEntity copy) {
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore(CommandDispatcher.toText((ByteChunk) copy.slots[1]), false);
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
        // A record of any other size, such as one cut short, is rejected before it is decoded.
        if (data == null || data.length != Actor.encodedSize(copy)) {
            return false;
        }
        SimEntity record = newRecord(data);
        int generation = Actor.readInt(record);
        // Reading the generation, then the checksum, leaves the cursor at the first blob for
        // decodeInto.
        if (Actor.readInt(record) != checksum(data)) {
            return false;
        }
        copy.state[1] = generation;
        for (int i = 0; i < copy.state[0]; i++) {
            Actor.decodeInto(record, ((SimEntity[]) copy.slots[0])[i]);
        }
        return true;
    }

    public static void writeRecord(SimEntity copy) {
        byte[] data = new byte[Actor.encodedSize(copy)];
        SimEntity record = newRecord(data);
        // The blobs are written from byte 8. The cursor then goes back to 0 for the generation and
        // for the checksum, which is computed over the finished blobs.
        record.state[1] = 8;
        for (int i = 0; i < copy.state[0]; i++) {
            Actor.encodeInto(record, ((SimEntity[]) copy.slots[0])[i]);
        }
        record.state[1] = 0;
        CommandDispatcher.writeInt(copy.state[1], record);
        CommandDispatcher.writeInt(checksum(data), record);
        try {
            RecordStore rs = RecordStore.openRecordStore(CommandDispatcher.toText((ByteChunk) copy.slots[1]), true);
            try {
                // The store holds record 1 only: it is added on the first write and replaced on
                // every later one.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // The "more games" view (kind 28) at show: its games (slots[19], one per item of the list,
    // item 3) from the items 10 + 4 n of its table: key, title, ticker text, description; the
    // store takes the selected game's key.
    public static void fillStore(SimEntity view) {
        SimEntity form = (SimEntity) view.slots[2];
        SimEntity list = (SimEntity) getItem(3, form);
        SimEntity[] games = new SimEntity[list.state[1]];
        for (int n = 0; n < games.length; n++) {
            SimEntity game = new SimEntity(35);
            // Game n takes the four items from 10 + 4n: game 1 takes items 14 to 17.
            game.slots[1] = getItem(10 + 4 * n, form);
            game.slots[3] = getItem(11 + 4 * n, form);
            game.slots[4] = getItem(12 + 4 * n, form);
            game.slots[2] = getItem(13 + 4 * n, form);
            games[n] = game;
        }
        view.slots[19] = games;
        // Left and right choose a game, up and down a link: the links' list (the main list, focused)
        // sits in the games' list, so the keys it leaves go there.
        SimEntity links = (SimEntity) getItem(4, form);
        // The links move into the games' list only once. Their position is first made relative to
        // the list, so they stay where they were drawn.
        if (Engine.getParent(links) != list) {
            list.counters[1] = 0;
            Engine.moveTo((short) (links.ready - list.ready), (short) (links.limit - list.limit), links);
            setParent(list, links);
            Actor.setPosition(list.flagB, (short) (links.limit + links.enabled), list);
        }
        // With no selection (-1), the first game is shown.
        int selected = list.state[2] < 0 ? 0 : list.state[2];
        ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[13]).slots[1] = games[selected].slots[1];
        ByteChunk.selectItem(selected, view);
        Actor.layout(links);
    }

    // The parts of a results view (142; ByteChunk.resetMenu cleared them): at the start (mode 1), or
    // with no match kept (ByteChunk.resetAll), the header (21) is the current profile's name; after
    // a match the header is its result, 22 and 23 the two players, won or lost (a challenge: its
    // name and its pots), and in mode 3 the footer (24) and the picture 27 announce the first award
    // earned and not yet announced. The rows: the profile's level, experience and awards, and the
    // wins and losses of the stats; the pictures (26) of the awards earned, side by side (state[9]
    // of them). The labels 21-24 and 30-34 of the view's table show the lines and the rows.
    public static void fillResults(SimEntity view) {
        SimEntity form = (SimEntity) view.slots[2];
        SimEntity words = (SimEntity) ((SimEntity) view.slots[12]).slots[0];
        SimEntity profile = (SimEntity) Engine.getProfileHolder().slots[2];
        SimEntity stats = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[8];
        SimEntity match = ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
        SimEntity[] rows = (SimEntity[]) view.slots[25];
        int[] earned = (int[]) stats.slots[0];
        SimEntity rules = (SimEntity) match.slots[6];
        if (view.state[13] == 1 || rules == null) {
            ByteChunk name = Engine.nameOf(profile);
            setPart(isTrue(name) ? name : (ByteChunk) getItem(84, words), null, null, -1, (SimEntity) view.slots[21]);
        } else {
            SimEntity challenge = (SimEntity) rules.slots[3];
            SimEntity[] players = (SimEntity[]) match.slots[4];
            // The last shot decided the match (Engine.getStatusBits, rules.state[5]): 4 its shooter
            // won, 8 lost; with 2 the turn has passed on since (ByteChunk.applyShotOutcome).
            int bits = rules.state[5];
            int last = ByteChunk.getId((SimEntity) match.slots[3]);
            if ((bits & 2) != 0) {
                // Player indexes wrap at the player count state[7]: with 2 players, 1 + 1 becomes
                // 0.
                last = (last + 1) % match.state[7];
            }
            int winner = (bits & 4) != 0 ? last : (last + 1) % match.state[7];
            if (challenge != null) {
                setPart((ByteChunk) getItem((bits & 4) != 0 ? 72 : 73, words), null, null, -1, (SimEntity) view.slots[21]);
                int n = CommandDispatcher.getGameMode(match) - 4;
                setPart((ByteChunk) getItem(123 + n, words), null, null, n, (SimEntity) view.slots[22]);
                setPart((ByteChunk) getItem(77, words), " ", new ByteChunk(challenge.state[0]), 77, (SimEntity) view.slots[23]);
            } else {
                for (int n = 0; n < 2; n++) {
                    setPart((ByteChunk) getItem(Actor.isComputer(players[n]) ? 86 : 84 + n, words), ": ",
                            (ByteChunk) getItem(n == winner ? 116 : 135, words), n, (SimEntity) view.slots[22 + n]);
                }
                // Two players: the winner's line; against the computer: "You win!" or "You lose.".
                ByteChunk header = getRuleSet(match) == 1 ? (ByteChunk) ((SimEntity) view.slots[22 + winner]).slots[0]
                        : (ByteChunk) getItem(Actor.isComputer(players[winner]) ? 13 : 12, words);
                setPart(header, null, null, -1, (SimEntity) view.slots[21]);
            }
            int award = getPendingAward(stats);
            if (view.state[13] == 3 && award != -1) {
                // Setting the award to 2 here announces it only once; the next results view takes
                // the next award.
                earned[award] = 2;
                setPart((ByteChunk) getItem(122, words), ": ", (ByteChunk) getItem(136 + award, words), award, (SimEntity) view.slots[24]);
                SimEntity picture = (SimEntity) view.slots[27];
                CommandDispatcher.bindRenderer((Engine) getChildAt(award, (SimEntity) view.slots[26]).slots[3], picture);
                Engine.setShown(true, picture);
            }
        }
        int wins = 0;
        int losses = 0;
        for (int i = 0; i < 3; i++) {
            wins += ((int[]) stats.slots[3])[i];
            losses += ((int[]) stats.slots[2])[i];
        }
        int awards = 0;
        for (int k = 0; k < earned.length; k++) {
            if (earned[k] != 0) {
                SimEntity picture = getChildAt(k, (SimEntity) view.slots[26]);
                // Award pictures stand 30 px apart in order; state[9] counts the pictures placed.
                Engine.moveTo((short) (30 * view.state[9]++), (short) 0, picture);
                Engine.setShown(true, picture);
                awards++;
            }
        }
        int[] items = { 74, 121, 122, 79, 80 };
        int[] values = { profile.state[6], profile.state[3], awards, wins, losses };
        for (int n = 0; n < 5; n++) {
            setPart((ByteChunk) getItem(items[n], words), " ", new ByteChunk(values[n]), items[n], rows[n]);
        }
        for (int k = 21; k < 25; k++) {
            showPart((SimEntity) view.slots[k], (SimEntity) getItem(k, form));
        }
        for (int n = 0; n < 5; n++) {
            showPart(rows[n], (SimEntity) getItem(30 + n, form));
        }
    }

    // A part of a results view (kind 155) shows text, then the separator and tail when given;
    // index is what it is of.
    private static void setPart(ByteChunk text, String separator, ByteChunk tail, int index, SimEntity part) {
        ByteChunk line = new ByteChunk(text);
        if (tail != null) {
            ByteChunk.append(CommandDispatcher.fromString(separator).data, line);
            ByteChunk.append(tail.data, line);
        }
        part.slots[0] = line;
        part.state[0] = index;
    }

    // The label shows the part's text; an empty part, none.
    private static void showPart(SimEntity part, SimEntity label) {
        ByteChunk.setText(part.slots[0] == null ? new ByteChunk() : new ByteChunk((ByteChunk) part.slots[0]), label);
    }

    // Show-time contents of the views that list what the game keeps: the games of "more games"
    // (28); the current profile's level, experience and awards on the career page (184, rows 1-3
    // of its list; row 0 opens the profiles); the two profiles on the profiles page (151, its
    // texts slots[19]). Table 53 gives the words: 74 level, 121 experience, 122 awards, 84/85 the
    // players.
    public static void fillView(SimEntity view) {
        SimEntity form = (SimEntity) view.slots[2];
        SimEntity holder = Engine.getProfileHolder();
        SimEntity words = (SimEntity) ((SimEntity) view.slots[12]).slots[0];
        switch (view.kind) {
        case 28:
            fillStore(view);
            break;
        case 142:
            ByteChunk.resetMenu(view);
            break;
        case 55: {
            // The options list is the options form: it shows the settings as they are now.
            SimEntity settings = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[4];
            // The view's main list becomes the form that syncSettings fills.
            settings.slots[0] = view.slots[18];
            ByteChunk.syncSettings(0, settings);
            break;
        }
        case 184: {
            SimEntity list = (SimEntity) getItem(4, form);
            SimEntity profile = (SimEntity) holder.slots[2];
            int[] unlocked = (int[]) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[8]).slots[0];
            int awards = 0;
            for (int i = 0; i < unlocked.length; i++) {
                if (unlocked[i] != 0) {
                    awards++;
                }
            }
            int[] values = { profile.state[6], profile.state[3], awards };
            for (int i = 0; i < 3; i++) {
                ByteChunk row = new ByteChunk((ByteChunk) getItem(i == 0 ? 74 : 120 + i, words));
                ByteChunk.append(CommandDispatcher.fromString(" ").data, row);
                ByteChunk.append(new ByteChunk(values[i]).data, row);
                ByteChunk.setText(row, (SimEntity) CommandDispatcher.getChild(1 + i, list).slots[4]);
            }
            break;
        }
        case 151: {
            SimEntity list = (SimEntity) getItem(4, form);
            ByteChunk[] texts = (ByteChunk[]) view.slots[19];
            for (int i = 0; i < 2; i++) {
                SimEntity profile = (SimEntity) holder.slots[1 + 2 * i];
                ByteChunk row = new ByteChunk(Engine.nameOf(profile));
                if (!isTrue(row)) {
                    row = new ByteChunk((ByteChunk) getItem(i == 0 ? 84 : 85, words));
                }
                ByteChunk.append(CommandDispatcher.fromString(": ").data, row);
                ByteChunk.append(((ByteChunk) getItem(74, words)).data, row);
                ByteChunk.append(CommandDispatcher.fromString(" ").data, row);
                ByteChunk.append(new ByteChunk(profile.state[6]).data, row);
                ByteChunk.append(CommandDispatcher.fromString(", ").data, row);
                ByteChunk.append(((ByteChunk) getItem(121, words)).data, row);
                ByteChunk.append(CommandDispatcher.fromString(" ").data, row);
                ByteChunk.append(new ByteChunk(profile.state[3]).data, row);
                texts[i] = row;
                ByteChunk.setText(new ByteChunk(row), (SimEntity) CommandDispatcher.getChild(i, list).slots[4]);
            }
            break;
        }
        case 87: {
            // The stats table shows every game's numbers as they are now, as Select on its row puts them.
            SimEntity list = (SimEntity) view.slots[18];
            // handleAction reads the selection, so each row is selected in turn and the old
            // selection is put back after.
            int selected = list.state[2];
            for (int i = 0; i < list.state[1]; i++) {
                list.state[2] = i;
                Actor.handleAction(CommandDispatcher.getChild(i, list), -127, 1, view);
            }
            list.state[2] = selected;
            break;
        }
        default:
            break;
        }
    }
}

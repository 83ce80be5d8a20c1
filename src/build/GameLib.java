/*
 * GameLib: makes the resource archive /gamelib.0 from the readable sources beside this file
 * (screens.txt, text/<lang>.txt). The build runs it in generate-resources:
 *     java src/build/GameLib.java <output dir> [<source dir, default src/build>]
 * It writes <output dir>/gamelib.0 and nothing else; the same sources give the same bytes.
 *
 * ===== FORMAT OF /gamelib.0 =====  (numbers big-endian; bool = one byte, 0 false, 1 true;
 * short/int as Actor.readShort/readInt read them; "obj(t)" = CommandDispatcher.readObject(t, ...))
 *
 * 1. FILE. One segment. Kind 79 opens "/" + "gamelib" + "." + segment number: "/gamelib.0".
 *      int 0            the kind-79 header: first = 0, so first = second = 0x7FFFFFFF: the
 *      int 0x7FFFFFFF   segment limit state[4] is never reached and /gamelib.1 is never opened
 *      int N            number of entries (66)
 *      int off[N]       start of entry k counted from the end of the 8-byte header (file offset - 8);
 *                       -1 = no entry k
 *      ...              the entries, each one object (section 3)
 *
 * 2. HANDLES (ByteChunk.createEntry -> CommandDispatcher.newEntry).
 *      slot  = h & 0x7FFF           the cache slot, index into the kind-195 library's SimEntity[55]
 *      entry = (h >>> 15) & 0xFFFF  the archive entry
 *      h < 0 (bit 31): localized: entry += lang, where lang is the place of the language code
 *      (getLanguage(), one of kind 69's list) in {4 de, 5 en, 6 es, 8 fr, 9 it}: de 0, en 1,
 *      es 2, fr 3, it 4 (another code: en). The node then has flag 0x4000 in state[1].
 *    The cache node is a kind 170 in library.slots[1][slot]: slots[0] the entry's object, state[0]
 *    the handle (ByteChunk.getId), state[1] the reference count (bits 0-13) | 0x4000, index the
 *    language code it was loaded with (CommandDispatcher.getIndex, which refreshTree and the
 *    kind-135 code compare with getLanguage()). A createEntry loads the entry when the node has
 *    no object, or a localized one of another language; CommandDispatcher.unload drops the object.
 *    library.slots[2][slot] lists the slots its XREFs acquired (6 bits each, slot + 1):
 *    collectDependents returns them, every later createEntry of the entry acquires them again and
 *    refreshTree releases them with it. At count 0 the object is dropped unless library.mode != 0
 *    (Engine.isUnlocked).
 *
 * 3. OBJECTS. readObject reads one tag byte, then the body; the type argument is not needed to
 *    decode. Its stream argument s is a kind-78 context whose slots[1] is the kind-79 stream
 *    (readContent case 71 relies on that); it also keeps, per entry, the list of objects read so
 *    far (for REF) and the handles acquired (for XREF). "Register" = append the new object to that
 *    list, before its body's own objects, so ids 0, 1, 2 ... run in pre-order.
 *      tag 0  NULL    -                          null
 *      tag 1  ENTITY  short kind                 o = new SimEntity(kind); register;
 *                                                ByteChunk.readContent(s, o); result o
 *      tag 2  IMAGE   byte format                e = new Engine(); e.format = format; register;
 *                                                ByteChunk.readImage(s, e); result e
 *      tag 3  FRAMES  short n; 8n shorts;        e = new Engine(); register; e.frameData = the
 *                     obj(-20)                   shorts (per frame: src x, y, w, h, offset x, y,
 *                                                full w, h); e.frameImage = the image; e.width/height =
 *                                                the image's; result e (what kind 99's obj(-57) wants)
 *      tag 4  TEXT    short len; len bytes       a ByteChunk of the bytes (Latin-1, no 0 byte;
 *                                                10 = line break), registered
 *      tag 5  BYTES   int len; len bytes         byte[], registered
 *      tag 6  SHORTS  int len; len shorts        short[], registered
 *      tag 7  INT     int v                      Integer, registered
 *      tag 8  FONT    short n; n shorts;         a = new Actor(2); register; a.values = the shorts;
 *                     byte flags                 a.flags = flags (section 5)
 *      tag 9  TABLE   int; bool; int; int n;     t = new SimEntity(49); register; then the bytes of
 *                     n x obj(-1)                readContent's case 49 (state[2]; enabled; state[1],
 *                                                the cursor, 0; n; the items into the Vector
 *                                                slots[0]; mode = 0), read by readObject itself
 *                                                because the items are of any class (ByteChunk,
 *                                                Engine, Integer, SimEntity) and case 49 casts them
 *                                                to SimEntity. thesimspool.getItem(i, t) =
 *                                                elementAt(i); i = -1: elementAt
 *                                                (state[1]++).
 *      tag 10 REF     short id                   the object registered with id in this entry
 *      tag 11 XREF    int handle; short item     node = newEntry(handle, ...) once per loading
 *                                                entry and slot (a nested load with its own
 *                                                stream and context), its slot added to the
 *                                                loading entry's dependents (section 2); if it is
 *                                                localized, the loading entry counts as localized
 *                                                too (flag 0x4000 and lang). Result: the item
 *                                                getItem(item, node.slots[0]), a copy of it (new
 *                                                ByteChunk(it)) when it is a ByteChunk so that no
 *                                                label shares the table's text; node.slots[0]
 *                                                itself when item = -1. Not registered.
 *      tag 12 SOUND   int len; len bytes         a = new Actor(0); register; a.first (its kind-101
 *                                                clip) gets the bytes through readContent(s,
 *                                                a.first); result a
 *    After readContent of any kind-101 object (tag 12, or tag 1 with kind 101) readObject sets its
 *    slots[1] (MIME) to "audio/midi" when the data starts "MThd", "audio/x-wav" for "RIFF", and
 *    calls Actor.createPlayer on it (loadStream's setLooping needs the Player).
 *
 * 4. READERS the missing code writes (the bodies not listed are fixed by readContent,
 *    readContainer, readWidgetHeader, readImage, readSprite, loadStream):
 *    thesimspool.readIntArray(a)   a = the kind-4 archive: from a.slots[0] (kind 79, just opened,
 *                                  header read) int N, then N ints -> a.slots[2] = int[N]; then
 *                                  closes that stream
 *    Actor.ensureBuffer(a)         opens a's kind-79 stream (the kind-4 archive's constructor, kind
 *                                  34), then readIntArray (kind 4) or ByteChunk.skipToObject
 *    Engine.openSegment(n, s)      state[0] = n; state[2] = 0; slots[2] =
 *                                  getResourceAsStream(path + n), path = slots[1] ("/gamelib.")
 *    thesimspool.skipBytes(n, s)   skip n bytes of kind-79 stream s with readByte (0: nothing)
 *    Loading entry k (newEntry): s79 = new SimEntity(archive.slots[1], 79); skipBytes(off[k],
 *                                  s79); ctx = new SimEntity(78); ctx.slots[1] = s79, [2] a Vector
 *                                  (the objects registered), [3] the node, [4] the library;
 *                                  node.slots[0] = readObject(-1, true, false, ctx);
 *                                  Actor.closeStream(s79).
 *    thesimspool.readBase(s, t)    readWidgetHeader(s, t); byte -> t.index (-1, or a button's
 *                                  behaviour 1/3/5/7/8/11/14); short n; n x obj(-58), each attached
 *                                  in order as t's next display child (t.slots[3] first child,
 *                                  child.slots[0] next sibling). Used by kinds 51 and 197, by
 *                                  readContainer (48, 73) and by the default case (here 35 and 41).
 *    Actor.readLabel(s, t)         readWidgetHeader(s, t). Kinds 47 and 99.
 *    Actor.readList(s, t)          obj(-58) -> t.slots[0] (the widget the track drives); int ->
 *                                  t.state[0]. Kinds 74 and 147; none in the archive yet.
 *    thesimspool.readBytes(n, s)   new byte[n], n x readByte. thesimspool.readShorts(s, a): a.length
 *                                  shorts. CommandDispatcher.readBytes(b, off, n, s): n x
 *                                  readByte into b. Engine.readBytes(s, n, b, off): the same,
 *                                  returns off + n.
 *    Actor.writeString(str, b, off) writes str's chars as bytes, stops at b.length, returns the
 *                                  offset after the last byte written. readImage's four
 *                                  literals are, in the order they are written:
 *                                  "\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", "tRNS", "IDAT",
 *                                  "\0\0\0\0IEND\u00aeB`\u0082".
 *    Engine.decodeImage(png, plte, e)  png has a gap of plte.length + 12 bytes at offset 33 when
 *                                  plte.length > 0: write int plte.length, "PLTE", plte, the CRC32
 *                                  of "PLTE" + plte; png is 2 bytes short of IEND's last 2 bytes
 *                                  (0x60 0x82): decode from a copy 2 bytes longer with them set;
 *                                  e.image = Image.createImage(...); e.width/height from it. The
 *                                  archive's images are format 1, colour type 6 (RGBA), 8 bit, no
 *                                  palette (plte = byte[0]), no tRNS, one IDAT, keepPng false.
 *
 * 5. CONVENTIONS of this archive's content
 *    Fonts (entry 1): values[0] = line height in pixels, values[1] = 32 (first code), values[2] =
 *    224 (count), values[3 + c - 32] = c - 32 for c = 32..126 and 160..255, 255 for 127..159;
 *    flags bit 0 bold, bit 1 large. Text is drawn with the lcdui Font of that style (medium size
 *    unless bit 1), so drawChunk/getTextWidth/getLineHeight may use Font's own measures.
 *    Widgets: 35 group, 41 scroll viewport, 48 list, 51 button, 99 picture (its int, state[0], is
 *    the frame shown first: 0), 172 colour fill (r, g, b), 180 label, 197 paged box. x, y are
 *    relative to the parent. A list (48) has two display
 *    children, as ByteChunk.layoutRow expects: [0] a kind-35 bar holding [0] the "next" arrow
 *    (slots[5], shown as "v") and [1] the "previous" arrow (slots[6], "^"), both kind-51 buttons;
 *    [1] the kind-41 scroller (slots[7]); its items (kind-51 buttons, each with a kind-180 label
 *    child that is also its content slots[4]) are in slots[4] only; layoutRow attaches them to the
 *    scroller. Button command = counters[4] (a command id, -128..127), hotkey counters[5] = -1.
 *    Labels' text and fonts are XREFs into the string tables and entry 1.
 *
 *    Screen tables (entries 24-50, screens.txt) are TABLEs: item 0 the screen's panel (kind 35,
 *    the whole screen, holding every shown widget), 1 the right soft-key button (Actor.initSlots
 *    puts it into the kind-33 wrapper slots[4], key 5), 2 the left one (slots[3], key 6), 3 the
 *    title label, 4 the body (a kind-48 list, the view's main list slots[18]; or a label; or a
 *    kind-197 box); more items where the code reads them (kind 142: 10-14 soft-key words, 21-34; kind
 *    28: 4-7 and 9; kind 87: 4-21). The screen node's slots[1] is the table's cache node and
 *    slots[2] the table. Geometry is for a 360 x 640 screen (W, H below).
 *
 * 6. ENTRIES (k: what; handle). Each entry is one TABLE: Actor.isPending casts a cache node's
 *    object (kind 170's slots[0]) to SimEntity.
 *    1      TABLE [FONT normal, FONT bold]                             fonts; 0x8001
 *    2      TABLE [IMAGE x 9] 11 x 11                                   balls; 0x10002: item 0 the cue
 *           ball, 1-8 the balls 1-8 (the table view's slots[61]; balls 9-15 use 1-7)
 *    4      TABLE [group, group, FRAMES x 4]                           shared; 0x20004: items 0, 1
 *           become a view's slots[9], slots[8] (Actor.resetBuffers; hidden placeholders); 2-5 are
 *           the 16x16 check-box pictures Actor.handleAction swaps: 2 off, 3 off focused, 4 on,
 *           5 on focused; 3 frames each (0 focused, 1 pressed, 2 plain: what -126/-125 set)
 *    6      TABLE [SOUND (a short MIDI tune)]                          menu music; 0x30006
 *    7      TABLE [SOUND x 3]                                          hit sounds; 0x38007: one short
 *           tone per impact class (CommandDispatcher.lastSound 0 soft, 1 medium, 2 hard)
 *    24-50  TABLE screen tables, see screens.txt                       slot = entry
 *    49     TABLE [group, label]                                       kind 102's memory readout
 *           (its state[0] is handle 49; it writes the number into item 1)
 *    56-60  TABLE of TEXT, table 52 in de, en, es, fr, it              0x801C0034 (slot 52)
 *    61-65  TABLE of TEXT, table 53                                    0x801E8035 (slot 53)
 *           (items 40-88 are kind 97's 49 in-game captions: slots[15][i] = item 40 + i)
 *    Text items in text/en.txt say what each is for; entries 0, 3, 5, 8-23, 33, 34, 36, 39, 41,
 *    42, 44, 47, 51-55 are absent (-1): no code names them yet.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GameLib {
    static final int W = 360, H = 640, ENTRIES = 66;
    /**
     * FONTS is slot 1, entry 1. TABLE52 has bit 31 set (localized), slot 0x34 = 52 and entry (h
     * >>> 15) & 0xFFFF = 0x38 = 56; adding the language index gives 56-60. TABLE53 is slot 53,
     * entry 0x3D = 61.
     */
    static final int FONTS = 0x8001, TABLE52 = 0x801C0034, TABLE53 = 0x801E8035;
    /**
     * The order is the handle's language index (de 0 to it 4), and entries 56 + l and 61 + l
     * follow it.
     */
    static final String[] LANGS = {"de", "en", "es", "fr", "it"};
    static final int NULL = 0, ENTITY = 1, IMAGE = 2, FRAMES = 3, TEXT = 4, BYTES = 5, SHORTS = 6,
            INT = 7, FONT = 8, TABLE = 9, REF = 10, XREF = 11, SOUND = 12;

    // ----- what the archive holds -----

    record Xref(int handle, int item) {}
    record Txt(String s) {}
    record Img(int w, int h, int rgb) {}
    record Frames(Img img, int n) {
        Frames(Img img) {
            this(img, 1);
        }
    }
    record Font(int lineHeight, int flags) {}
    record Sound(byte[] data) {}
    record Table(List<Object> items) {}

    /** A widget, written as tag ENTITY; the fields used depend on the kind. */
    static final class Node {
        final int kind;
        int x, y, w, h, index = -1;
        boolean visible = true;
        final List<Node> children = new ArrayList<>();
        Object text, font;                      // 180
        int align;                              // 180: 0 left, 1 centre, 2 right
        int rgb;                                // 172
        Node content;                           // 51
        int command;                            // 51
        Node next, prev, scroller, more, label; // 48, 197
        final List<Node> items = new ArrayList<>();
        Object frames;                          // 99: Frames, or an Xref to them

        Node(int kind, int x, int y, int w, int h) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        Node add(Node child) {
            children.add(child);
            return child;
        }
    }

    /**
     * "52:7" gives Xref(0x801C0034, 7), and "-" gives null. Only tables 52 and 53 are accepted.
     */
    static Xref text(String ref) {
        if (ref.equals("-")) {
            return null;
        }
        String[] p = ref.split(":");
        int table = Integer.parseInt(p[0]);
        if (table != 52 && table != 53) {
            throw new IllegalArgumentException("text must be 52:<i>, 53:<i> or -: " + ref);
        }
        return new Xref(table == 52 ? TABLE52 : TABLE53, Integer.parseInt(p[1]));
    }

    static Node fill(int x, int y, int w, int h, int rgb) {
        Node n = new Node(172, x, y, w, h);
        n.rgb = rgb;
        return n;
    }

    static Node label(Object text, int x, int y, int w, int h, int align, int font) {
        Node n = new Node(180, x, y, w, h);
        // A label always gets a text object; null (from "-") becomes an empty TEXT of its own.
        n.text = text == null ? new Txt("") : text;
        // This is an item of entry 1: 0 normal, 1 bold.
        n.font = new Xref(FONTS, font);
        n.align = align;
        return n;
    }

    static Node button(int command, Object text, int x, int y, int w, int h, int align) {
        Node b = new Node(51, x, y, w, h);
        // The label is centred vertically with 8 pixels on each side: h 52 gives y 14, h 40 gives
        // y 8.
        b.content = b.add(label(text, 8, (h - 24) / 2, w - 16, 24, align, 0));
        b.command = command;
        return b;
    }

    static Node list(int x, int y, int w, int h) {
        Node l = new Node(48, x, y, w, h);
        // The bar must be display child 0 and the scroller child 1, and in the bar the next arrow
        // comes before the previous one, because layoutRow takes them in that order.
        Node bar = l.add(new Node(35, 0, h - 28, w, 28));
        l.next = bar.add(button(0, new Txt("v"), w - 36, 0, 32, 28, 1));
        l.prev = bar.add(button(0, new Txt("^"), 4, 0, 32, 28, 1));
        l.scroller = l.add(new Node(41, 0, 0, w, h));
        return l;
    }

    /** A check box (button behaviour 5): child 0 the box picture (frames 0 focused, 1 pressed,
     *  2 plain; the picture set is entry 4 item 2 off or 4 on, swapped by Actor.handleAction and
     *  Actor.setChecked), then its label. */
    static Node check(int command, Object text) {
        Node b = button(command, text, 0, 0, W - 60, 52, 0);
        b.index = 5;
        // y 18 centres the 16-pixel box in the 52-pixel button.
        Node box = new Node(99, 8, 18, 16, 16);
        box.frames = new Xref(0x20004, 2);
        // The picture goes in as child 0, before the label.
        b.children.add(0, box);
        // The label clears the box (x 8, 16 wide) plus 8 pixels; width 260 leaves 8 pixels at the
        // right of the 300-pixel button.
        b.content.x = 32;
        b.content.w = W - 60 - 40;
        return b;
    }

    static Node picture(Img img, int x, int y) {
        Node p = new Node(99, x, y, img.w(), img.h());
        p.frames = new Frames(img);
        return p;
    }

    /** The pictures of the eleven awards: a group of 24 x 24 pictures 30 pixels apart, one colour each. */
    static Node awards(int x, int y) {
        Node g = new Node(35, x, y, 330, 24);
        int[] rgb = {0xF0C020, 0x2040C0, 0xD02020, 0x6020A0, 0xF07010, 0x30C0A0, 0x802020, 0xC0C0C0, 0x40A040,
                0xE060A0, 0xFFFFFF};
        for (int k = 0; k < rgb.length; k++) {
            g.add(picture(new Img(24, 24, rgb[k]), 30 * k, 0));
        }
        return g;
    }

    // ----- screens.txt -----

    /** Reads screens.txt into entries[24..50]; see that file for the lines. */
    static void screens(List<String> lines, Object[] entries) {
        Screen s = null;
        for (String raw : lines) {
            // Everything from '#' on is a comment.
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            if (t[0].equals("entry")) {
                // An entry line closes the screen before it, and the last screen is built after
                // the loop. The file must therefore begin with an entry line and hold at least
                // one.
                if (s != null) {
                    entries[s.entry] = s.build();
                }
                s = new Screen(num(t[1]));
                continue;
            }
            switch (t[0]) {
                case "bare" -> s.bare = true;
                case "title" -> s.title = label(text(t[1]), 8, 12, W - 16, 24, 1, 1);
                case "image" -> s.image = new Img(num(t[1]), num(t[2]), Integer.parseInt(t[3], 16));
                case "menu" -> {
                    Node b = button(num(t[1]), text(t[2]), 0, 0, W - 60, 52, 1);
                    // The optional fourth word is the button behaviour (index); without it the
                    // index is -1.
                    b.index = t.length > 3 ? num(t[3]) : -1;
                    s.menu.add(b);
                }
                case "add" -> {
                    // The target item must already be a list from an earlier item line.
                    Node l = (Node) s.items.get(num(t[1]));
                    Node b = button(num(t[2]), text(t[3]), 0, 0, l.w, 44, 1);
                    b.index = t.length > 4 ? num(t[4]) : -1;
                    l.items.add(b);
                }
                case "check" -> s.menu.add(check(num(t[1]), text(t[2])));
                case "list", "text", "box" -> {
                    s.body = t[0];
                    s.bodyText = t.length > 1 ? text(t[1]) : null;
                    s.bodyHeight = t.length > 2 ? num(t[2]) : 0;
                }
                case "right" -> s.right = button(num(t[1]), text(t[2]), W - 120, 0, 120, 40, 2);
                case "left" -> s.left = button(num(t[1]), text(t[2]), 0, 0, 120, 40, 0);
                case "item" -> s.item(num(t[1]), t[2], Arrays.copyOfRange(t, 3, t.length));
                default -> throw new IllegalArgumentException("screens.txt: " + raw);
            }
        }
        entries[s.entry] = s.build();
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static final class Screen {
        final int entry;
        boolean bare;
        Img image;
        Node title, left, right;
        String body;
        Xref bodyText;
        int bodyHeight;
        final List<Node> menu = new ArrayList<>();
        final List<Node> placed = new ArrayList<>();
        final TreeMap<Integer, Object> items = new TreeMap<>();

        Screen(int entry) {
            this.entry = entry;
        }

        void item(int n, String what, String[] a) {
            Object o = switch (what) {
                case "string" -> text(a[0]);
                case "label" -> place(label(text(a[0]), num(a[1]), num(a[2]), num(a[3]), num(a[4]), 1, 0));
                // With two words the button is kept only in the table, not placed on the panel.
                case "button" -> a.length == 2 ? button(num(a[0]), text(a[1]), 0, 0, 160, 40, 1)
                        : place(button(num(a[0]), text(a[1]), num(a[2]), num(a[3]), num(a[4]), num(a[5]), 1));
                case "list" -> place(list(num(a[0]), num(a[1]), num(a[2]), num(a[3])));
                case "picture" -> place(picture(new Img(num(a[0]), num(a[1]), Integer.parseInt(a[2], 16)), num(a[3]),
                        num(a[4])));
                case "awards" -> place(awards(num(a[0]), num(a[1])));
                default -> throw new IllegalArgumentException("screens.txt item: " + what);
            };
            items.put(n, o);
        }

        Node place(Node n) {
            placed.add(n);
            return n;
        }

        /** The panel: background, title bar, title, picture, body, placed items, soft-key bar. */
        Table build() {
            Node panel = new Node(35, 0, 0, W, H);
            if (!bare) {
                panel.add(fill(0, 0, W, H, 0x1E5A32));
                panel.add(fill(0, 0, W, 48, 0x0C2A16));
            }
            // Items 0-4 set in build() replace item lines with the same numbers.
            if (title != null) {
                items.put(3, panel.add(title));
            }
            // top starts below the 48-pixel title bar plus a 16-pixel gap.
            int top = 64;
            if (image != null) {
                panel.add(picture(image, (W - image.w()) / 2, top));
                top += image.h() + 16;
            }
            // menu or check lines make the body a list even without a list line.
            if (!menu.isEmpty() || "list".equals(body)) {
                // The list ends 56 pixels above the bottom, leaving the 40-pixel soft-key bar and
                // 16 pixels. With top 64, h is 640 - 56 - 64 = 520.
                Node l = list(30, top, W - 60, H - 56 - top);
                l.items.addAll(menu);
                items.put(4, panel.add(l));
            } else if ("text".equals(body)) {
                items.put(4, panel.add(label(bodyText, 16, top, W - 32, 200, 1, 0)));
            } else if ("box".equals(body)) {
                Node b = new Node(197, 16, top, W - 32, bodyHeight > 0 ? bodyHeight : H - 56 - top);
                // This leaves 24 pixels at the right for the ">" marker in the bottom-right
                // corner.
                b.label = label(bodyText, 0, 0, b.w - 24, b.h, 0, 0);
                b.more = label(new Txt(">"), b.w - 24, b.h - 24, 24, 24, 2, 1);
                items.put(4, panel.add(b));
            }
            // Placed items come after the body and before the soft-key bar, in the order of their
            // lines.
            placed.forEach(panel::add);
            Node bar = panel.add(new Node(35, 0, H - 40, W, 40));
            if (!bare) {
                bar.add(fill(0, 0, W, 40, 0x0C2A16));
            }
            if (right != null) {
                items.put(1, bar.add(right));
            }
            if (left != null) {
                items.put(2, bar.add(left));
            }
            items.put(0, panel);
            List<Object> table = new ArrayList<>();
            // Numbers without an item become NULL so the table stays indexed by item number.
            // lastKey is at least 0 because the panel is item 0.
            for (int i = 0; i <= items.lastKey(); i++) {
                table.add(items.get(i));
            }
            return new Table(table);
        }
    }

    // ----- the other entries -----

    static Table fonts() {
        // Item 0 is normal with 16-pixel lines; item 1 is bold (flag bit 0) with 20-pixel lines.
        return new Table(List.of(new Font(16, 0), new Font(20, 1)));
    }

    static Table shared() {
        // Two hidden, empty groups, items 0 and 1.
        Node a = new Node(35, 0, 0, 0, 0), b = new Node(35, 0, 0, 0, 0);
        a.visible = false;
        b.visible = false;
        // The order is off, off focused, on, on focused, with three frames each.
        return new Table(List.of(a, b, new Frames(new Img(16, 16, 0x808080), 3),
                new Frames(new Img(16, 16, 0xC0C0C0), 3), new Frames(new Img(16, 16, 0x30A030), 3),
                new Frames(new Img(16, 16, 0x60E060), 3)));
    }

    /** The table view's ball pictures: the cue ball, then balls 1-8 (9-15 reuse 1-7). */
    static Table balls() {
        List<Object> items = new ArrayList<>();
        // The cue ball comes first, then balls 1-8.
        for (int rgb : new int[] {0xF4F4F0, 0xF0C020, 0x2040C0, 0xD02020, 0x6020A0, 0xF07010, 0x30C0A0, 0x802020,
                0x101010}) {
            items.add(new Img(11, 11, rgb));
        }
        return new Table(items);
    }

    static Table memory() {
        Node panel = new Node(35, 0, 0, 120, 24);
        Node number = panel.add(label(null, 4, 0, 116, 24, 0, 0));
        // Item 1 is the label that kind 102 writes the number into.
        return new Table(List.of(panel, number));
    }

    /** A format-0 MIDI file: one track, 96 ticks a beat, the notes one beat each. */
    static Sound music(int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // A program change to program 0 on channel 0, before the first note.
        track.writeBytes(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Note on at delta 0 (velocity 100), then note off after delta 0x60 = 96 ticks, one
            // beat; 96 fits a one-byte delta.
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 64});
        }
        return midi(track);
    }

    /** A hit sound: one woodblock note of a sixteenth of a beat, as loud as velocity. */
    static Sound hit(int note, int velocity) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Program change to 115, a note on, and after 6 ticks (96 / 16) the note off. velocity
        // must be 0..127 to be a MIDI data byte.
        track.writeBytes(new byte[] {0, (byte) 0xC0, 115, 0, (byte) 0x90, (byte) note, (byte) velocity, 6, (byte) 0x80,
                (byte) note, 64});
        return midi(track);
    }

    /** A format-0 MIDI file of the track's events, 96 ticks a beat. */
    static Sound midi(ByteArrayOutputStream track) {
        // The end-of-track meta event; the track length written below includes it.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(midi);
        try {
            d.writeBytes("MThd");
            // Header length 6, format 0, one track, 96 ticks a beat.
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.size());
            track.writeTo(d);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Sound(midi.toByteArray());
    }

    /** Tables 52 and 53 of one language from text/<lang>.txt: "52.<i> text" lines. */
    static Table[] strings(List<String> lines) {
        List<List<Object>> t = List.of(new ArrayList<>(), new ArrayList<>());
        for (String raw : lines) {
            if (raw.isBlank() || raw.startsWith("#")) {
                continue;
            }
            String[] p = raw.split(" ", 2);
            String[] key = p[0].split("\\.");
            // Only keys 52.<i> and 53.<i> are accepted.
            List<Object> table = t.get(num(key[0]) - 52);
            int i = num(key[1]);
            // Missing indices are padded with empty texts; a repeated key keeps its last line.
            while (table.size() <= i) {
                table.add(new Txt(""));
            }
            String v = p.length > 1 ? p[1].strip() : "";
            // Quotes keep leading and trailing spaces that strip() would drop, and "" gives an
            // empty text.
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            // A literal \n in the file becomes a line break (byte 10).
            table.set(i, new Txt(v.replace("\\n", "\n")));
        }
        return new Table[] {new Table(t.get(0)), new Table(t.get(1))};
    }

    // ----- writing -----

    /** Writes one entry's object; ids restart at 0 for each entry. */
    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);
        final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<>();
        /** The slots this entry's XREFs name: the library keeps at most 5 per entry (section 2). */
        final TreeSet<Integer> xrefSlots = new TreeSet<>();

        void obj(Object o) throws IOException {
            if (o == null) {
                d.writeByte(NULL);
                return;
            }
            // This is checked before the id lookup because an XREF is never registered. It takes
            // no id, and the reader's count of registered objects stays in step.
            if (o instanceof Xref x) {
                // The slot is the low 15 bits (0x801C0034 gives 52). The TreeSet counts each slot
                // once, so any number of XREFs into the same table count as one of the five.
                xrefSlots.add(x.handle() & 0x7FFF);
                if (xrefSlots.size() > 5) {
                    throw new IllegalArgumentException("an entry may name at most 5 other entries");
                }
                d.writeByte(XREF);
                d.writeInt(x.handle());
                d.writeShort(x.item());
                return;
            }
            Integer id = ids.get(o);
            if (id != null) {
                d.writeByte(REF);
                d.writeShort(id);
                return;
            }
            // The id is taken before the body is written, so an object gets its id ahead of the
            // objects inside it. Ids therefore run in pre-order, as the reader registers them.
            // ids.size() is the next free id; REF stores it as a short.
            ids.put(o, ids.size());
            if (o instanceof Node n) {
                d.writeByte(ENTITY);
                d.writeShort(n.kind);
                entity(n);
            } else if (o instanceof Img im) {
                d.writeByte(IMAGE);
                d.writeByte(1);
                image(im);
            } else if (o instanceof Frames f) {
                d.writeByte(FRAMES);
                d.writeShort(f.n());
                for (int k = 0; k < f.n(); k++) {
                    // Each frame is the whole image at offset 0, so all frames of one picture look
                    // alike.
                    for (int v : new int[] {0, 0, f.img().w(), f.img().h(), 0, 0, f.img().w(), f.img().h()}) {
                        d.writeShort(v);
                    }
                }
                // The image follows the frame data and is registered after the FRAMES object.
                obj(f.img());
            } else if (o instanceof Txt t) {
                byte[] b = latin1(t.s());
                d.writeByte(TEXT);
                d.writeShort(b.length);
                d.write(b);
            } else if (o instanceof byte[] b) {
                d.writeByte(BYTES);
                d.writeInt(b.length);
                d.write(b);
            } else if (o instanceof short[] a) {
                d.writeByte(SHORTS);
                d.writeInt(a.length);
                for (short v : a) {
                    d.writeShort(v);
                }
            } else if (o instanceof Integer v) {
                d.writeByte(INT);
                d.writeInt(v);
            } else if (o instanceof Font f) {
                d.writeByte(FONT);
                // This is 227 shorts: values[0..2] (line height, first code 32, count 224), then
                // one for each code from 32 to 255.
                d.writeShort(3 + 224);
                d.writeShort(f.lineHeight());
                d.writeShort(32);
                d.writeShort(224);
                for (int c = 32; c < 256; c++) {
                    // Codes 127..159 map to 255; every other code c maps to c - 32, e.g. 'A' (65)
                    // to 33 and 0xE9 to 201.
                    d.writeShort(c >= 127 && c < 160 ? 255 : c - 32);
                }
                d.writeByte(f.flags());
            } else if (o instanceof Table t) {
                d.writeByte(TABLE);
                // state[2] 0, enabled false and cursor state[1] 0, so getItem(-1) starts at item
                // 0.
                d.writeInt(0);
                d.writeBoolean(false);
                d.writeInt(0);
                d.writeInt(t.items().size());
                for (Object item : t.items()) {
                    obj(item);
                }
            } else if (o instanceof Sound s) {
                d.writeByte(SOUND);
                d.writeInt(s.data().length);
                d.write(s.data());
            } else {
                throw new IllegalArgumentException("cannot write " + o);
            }
        }

        /** The body ByteChunk.readContent reads for the kind. */
        void entity(Node n) throws IOException {
            switch (n.kind) {
                case 47, 138 -> header(n);
                case 172 -> {
                    header(n);
                    // r, g and b are written as three shorts, each 0..255.
                    d.writeShort(n.rgb >> 16 & 255);
                    d.writeShort(n.rgb >> 8 & 255);
                    d.writeShort(n.rgb & 255);
                }
                case 180 -> {
                    header(n);
                    obj(n.text);
                    obj(n.font);
                    d.writeByte(n.align);
                    d.writeShort(0);
                    d.writeBoolean(true);
                }
                case 99 -> {
                    header(n);
                    obj(n.frames);
                    // state[0] is the frame shown first.
                    d.writeInt(0);
                }
                case 51 -> {
                    base(n);
                    // n.content is the label already written among the display children, so this
                    // writes a REF to it, not a second label.
                    obj(n.content);
                    d.writeBoolean(true);
                    d.writeBoolean(false);
                    d.writeBoolean(false);
                    d.writeByte(-1);
                    // Each is one byte, so a command outside -128..127 would keep only its low 8
                    // bits.
                    d.writeByte(n.command);
                }
                case 48 -> {
                    container(n);
                    d.writeInt(n.items.isEmpty() ? -1 : 0);
                    d.writeBoolean(true);
                    d.writeBoolean(false);
                }
                case 73 -> container(n);
                case 197 -> {
                    base(n);
                    // more and label are not display children, so they are written in full here.
                    obj(n.more);
                    obj(n.label);
                    d.writeShort(32767);        // counters[5]: the longest text the box pages
                    d.writeBoolean(false);
                    d.writeBoolean(false);
                    d.writeBoolean(true);       // counters[3]: the pages turn on a key, not by time
                }
                default -> base(n);
            }
        }

        /** ByteChunk.readWidgetHeader: x, y, w, h, flags (bit 0 visible). */
        void header(Node n) throws IOException {
            d.writeShort(n.x);
            d.writeShort(n.y);
            d.writeShort(n.w);
            d.writeShort(n.h);
            // Flags: only bit 0, visible.
            d.writeByte(n.visible ? 1 : 0);
        }

        /** thesimspool.readBase: header, index, display children. */
        void base(Node n) throws IOException {
            header(n);
            // -1, or a button behaviour.
            d.writeByte(n.index);
            d.writeShort(n.children.size());
            for (Node c : n.children) {
                obj(c);
            }
        }

        /** ByteChunk.readContainer. */
        void container(Node n) throws IOException {
            base(n);
            // next, prev and scroller are display children already written by base(), so these
            // three are REFs.
            obj(n.next);
            obj(n.prev);
            obj(n.scroller);
            d.writeBoolean(true);
            d.writeBoolean(false);
            d.writeInt(n.items.size());
            d.writeInt(Math.max(n.items.size(), 8));
            // The items are written only here, not as display children; layoutRow attaches them to
            // the scroller.
            for (Node item : n.items) {
                obj(item);
            }
        }

        /** ByteChunk.readImage, format 1: a PNG without signature, chunk names and IEND. */
        void image(Img im) throws IOException {
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(im.w());
            h.writeInt(im.h());
            // Bit depth 8, colour type 6 (RGBA), then compression, filter and interlace method 0.
            // With these 13 IHDR bytes, the reader's rebuilt PNG reaches 8 + 8 + 13 + 4 = 33
            // bytes, the offset where decodeImage opens the PLTE gap.
            h.write(new byte[] {8, 6, 0, 0, 0});
            // One scanline is filter byte 0 (none, left at 0) followed by 4 bytes per pixel, so an
            // image 11 wide gives 45 bytes. Every row is the same solid colour.
            byte[] row = new byte[1 + 4 * im.w()];
            for (int x = 0; x < im.w(); x++) {
                row[1 + 4 * x] = (byte) (im.rgb() >> 16);
                row[2 + 4 * x] = (byte) (im.rgb() >> 8);
                row[3 + 4 * x] = (byte) im.rgb();
                // Alpha 255: fully opaque.
                row[4 + 4 * x] = (byte) 255;
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < im.h(); y++) {
                raw.writeBytes(row);
            }
            byte[] idat = deflate(raw.toByteArray());
            // This is the length of the rest of the PNG data: IHDR's 13 bytes plus CRC (17),
            // IDAT's length (4), the compressed data and its CRC (4). An image whose data deflates
            // to 30 bytes gives 55. The two shorts and the bool that follow are not counted.
            d.writeInt(17 + 4 + idat.length + 4);
            d.writeShort(0);
            d.writeShort(0);
            d.writeBoolean(false);
            d.write(ihdr.toByteArray());
            // PNG CRCs cover the chunk name and its data, not the length.
            d.writeInt(crc("IHDR", ihdr.toByteArray()));
            d.writeInt(idat.length);
            d.write(idat);
            d.writeInt(crc("IDAT", idat));
            // The empty palette is a BYTES object and is registered, so every image takes two ids.
            // A fresh array each time means it is never a REF.
            obj(new byte[0]);
        }
    }

    static byte[] latin1(String s) {
        // Only chars 0..255 fit one byte each; 0 is refused because the reader's text holds no 0
        // byte.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(s) || s.indexOf(0) >= 0) {
            throw new IllegalArgumentException("not Latin-1 text: " + s);
        }
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.ISO_8859_1));
        c.update(data);
        // The cast keeps CRC32's low 32 bits, as writeInt needs.
        return (int) c.getValue();
    }

    static byte[] deflate(byte[] data) {
        // Deflater's default zlib wrapper is the stream format IDAT data holds.
        Deflater z = new Deflater(9);
        z.setInput(data);
        z.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Loop until all input is compressed; one call may not empty it into a 4096-byte buffer.
        while (!z.finished()) {
            out.write(buf, 0, z.deflate(buf));
        }
        z.end();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]);
        Path src = Path.of(args.length > 1 ? args[1] : "src/build");
        Object[] entries = new Object[ENTRIES];
        entries[1] = fonts();
        entries[2] = balls();
        entries[4] = shared();
        entries[6] = new Table(List.of(music(72, 76, 79, 84, 79, 76, 72)));
        // One sound per impact class (0 soft, 1 medium, 2 hard), each higher and louder than the
        // last.
        entries[7] = new Table(List.of(hit(60, 50), hit(64, 90), hit(67, 127)));
        entries[49] = memory();
        screens(Files.readAllLines(src.resolve("screens.txt")), entries);
        for (int l = 0; l < LANGS.length; l++) {
            Table[] t = strings(Files.readAllLines(src.resolve("text/" + LANGS[l] + ".txt")));
            // Only the item counts are compared with the German tables (l = 0), so every language
            // needs the same highest index in both tables.
            if (l > 0 && (t[0].items().size() != ((Table) entries[56]).items().size()
                    || t[1].items().size() != ((Table) entries[61]).items().size())) {
                throw new IllegalArgumentException("text/" + LANGS[l] + ".txt lacks items of text/de.txt");
            }
            // Language l goes to entries 56 + l and 61 + l, the ones a localized handle reaches.
            entries[56 + l] = t[0];
            entries[61 + l] = t[1];
        }
        // Bodies are buffered so that each offset is known when it is written into the table ahead
        // of them.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(Files.newOutputStream(Files.createDirectories(out).resolve("gamelib.0")));
        // first = 0 and second = 0x7FFFFFFF, so the segment limit is never reached and /gamelib.1
        // is never opened.
        file.writeInt(0);
        file.writeInt(0x7FFFFFFF);
        file.writeInt(ENTRIES);
        for (Object entry : entries) {
            if (entry == null) {
                file.writeInt(-1);
                continue;
            }
            // Offsets count from the end of the 8-byte header, so they include the entry count (4
            // bytes) and the 4 * 66 = 264-byte offset table. Entry 1, the first one present, gets
            // 4 + 264 + 0 = 268, which is file offset 276. Each later entry adds the sizes of the
            // bodies before it.
            file.writeInt(4 + 4 * ENTRIES + body.size());
            // A new Out for each entry restarts both the ids and the five-slot limit.
            Out o = new Out();
            o.obj(entry);
            o.bytes.writeTo(body);
        }
        body.writeTo(file);
        file.close();
    }
}

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image (format 1: a PNG; 0: a palette over a source image; 2+: a recoloured copy of a source
 * image) or, with frameData and frameImage, a frame set over an image; plus static helpers.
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
    public short[] frameData;
    public Engine frameImage;

    // ---- root and context

    public static SimEntity getRoot() {
        return (SimEntity) CommandDispatcher.activeContext.slots[0];
    }

    // The kind-165 profile holder: slots[1]/[3] the two profiles, slots[2] the current one,
    // slots[5] its six layers.
    public static SimEntity getProfileHolder() {
        return (SimEntity) ((SimEntity) getRoot().slots[9]).slots[14];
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
        switch (entity.kind) {
        case 140:
            // The cue: its three quaternions start at rest, the tip one ball radius behind the ball.
            Actor.resetVector((SimEntity) entity.slots[0]);
            Actor.resetVector((SimEntity) entity.slots[1]);
            Actor.resetVector((SimEntity) entity.slots[2]);
            entity.state[0] = 0x87b;
            break;
        default:
            break;
        }
    }

    // A holder of an archive entry (kinds 24, 102) starts with no entry taken (slots[1]) and no handle.
    public static void attachDefaults(SimEntity entity) {
        entity.slots[1] = null;
        entity.state[0] = -1;
    }

    // A profile (77) gets its fresh kind-131 part (slots[1]), as a loaded profile does.
    public static void prepareSlots(SimEntity entity) {
        entity.slots[1] = new SimEntity(131);
    }

    public static void initCharacter(int id, SimEntity entity) {
        switch (entity.kind) {
        case 179: {
            // The character's id (0 the player, 1-5 the computer's levels) is kept, and once its name
            // (table 52, as Actor.setState takes it) is in, it is ready (CommandDispatcher.isReady).
            entity.state[0] = id;
            // id indexes this table, so only 0-5 are valid. The name is taken from the entry made
            // at 0x801C0034, and the tree is refreshed after the copy.
            int[] names = { 11, 15, 17, 14, 16, 18 };
            SimEntity library = (SimEntity) ((SimEntity) getRoot().slots[9]).slots[6];
            SimEntity node = ByteChunk.createEntry(0x801C0034, library);
            entity.slots[0] = new ByteChunk((ByteChunk) thesimspool.getItem(names[id], (SimEntity) node.slots[0]));
            ByteChunk.refreshTree(node, library);
            break;
        }
        default:
            // A character (181): its id.
            entity.state[0] = id;
            break;
        }
    }

    public static void linkChain(SimEntity entity) {
        switch (entity.kind) {
        case 104:
            entity.slots[0] = new SimEntity(148);
            entity.slots[1] = new SimEntity(166);
            entity.slots[2] = new SimEntity(111);
            entity.slots[3] = new SimEntity[17];
            initCodes((SimEntity[]) entity.slots[3]);
            entity.slots[4] = new SimEntity(139);
            SimEntity form = new SimEntity(48);
            form.slots[4] = new SimEntity[] { new SimEntity(51), new SimEntity(51), new SimEntity(51), new SimEntity(51) };
            form.state[1] = 4;
            ((SimEntity) entity.slots[4]).slots[0] = form;
            entity.slots[10] = new SimEntity(69);
            entity.slots[6] = new SimEntity(195);
            entity.slots[13] = new SimEntity(174);
            entity.slots[16] = new SimEntity(110);
            entity.slots[17] = new SimEntity(25);
            entity.slots[7] = new SimEntity(5);
            entity.slots[19] = entity.slots[7];
            entity.slots[8] = new SimEntity(1);
            entity.slots[9] = new SimEntity(54);
            entity.slots[11] = new SimEntity(146);
            entity.slots[12] = new SimEntity[6];
            entity.slots[14] = new SimEntity(165);
            entity.slots[15] = new SimEntity(15);
            SimEntity navigator = new SimEntity(114);
            SimEntity stack = new SimEntity(48);
            stack.slots[4] = new SimEntity[16];
            navigator.slots[0] = stack;
            navigator.slots[1] = new SimEntity(135);
            entity.slots[5] = navigator;
            break;
        case 197:
            // A paged box's page indicator blinks every 800 ms (Actor.update 197).
            entity.state[1] = 800;
            break;
        default:
            break;
        }
    }

    // A new game in the match: table (balls, cushions, pockets), rules, physics world, aim guide,
    // the player (kind 161) against the computer (kind 46), and the rack with the cue ball in the
    // kitchen for the break.
    public static void startSession(SimEntity match) {
        match.slots[5] = new SimEntity(match, 31);
        match.slots[6] = new SimEntity(match, 89);
        match.slots[2] = new SimEntity(match, 123);
        match.slots[1] = new SimEntity((SimEntity) match.slots[5], 20);
        SimEntity[] players = (SimEntity[]) match.slots[4];
        players[0] = new SimEntity(0, 161);
        players[1] = thesimspool.getRuleSet(match) == 1 ? new SimEntity(1, 161) : new SimEntity(1, 46);
        match.slots[3] = players[0];
        match.state[7] = 2;
        match.state[9] = -1;
        match.state[6] = 0x80;
        match.state[8] = 0;
        match.state[0] = 0;
        match.ready = 0;
        match.enabled = 0;
        match.limit = 0;
        match.flagB = 1;
        match.mode = 1;
        // The game's sequences (root.slots[9].slots[0], kind 148) that phases 133 and 196 wait on:
        // still timelines of length 0 where none is set.
        SimEntity[] sequences = (SimEntity[]) ((SimEntity) ((SimEntity) getRoot().slots[9]).slots[0]).slots[2];
        for (int i = 0; i < sequences.length; i++) {
            // Phases 133 and 196 wait on these sequences, so a null entry would leave them with
            // nothing to wait for.
            if (sequences[i] == null) {
                sequences[i] = new SimEntity(49);
                sequences[i].enabled = 1;
            }
        }
        SimEntity profiles = getProfileHolder();
        if (profiles != null) {
            // The portraits the game screen waits for: the player's, and the computer's level.
            // A profile as it is made (state 6) comes into play: it is active, so it is kept on load.
            if (((SimEntity) profiles.slots[2]).state[0] == 6) {
                Actor.setState(0, true, (SimEntity) profiles.slots[2]);
                ByteChunk.setActive(true, (SimEntity) profiles.slots[2]);
            }
            if (((SimEntity) profiles.slots[3]).state[0] == 6) {
                Actor.setState(1, true, (SimEntity) profiles.slots[3]);
            }
            // The computer plays at the career opponent's level (1 Novice to 5 Champion).
            if (players[1].kind == 46) {
                players[1].state[2] = ((SimEntity) profiles.slots[3]).state[0];
            }
            // Two players on one phone: the player list (slots[4]), both persons.
            for (int i = 0; i < 2; i++) {
                if (((SimEntity[]) profiles.slots[4])[i].state[0] == 6) {
                    Actor.setState(0, true, ((SimEntity[]) profiles.slots[4])[i]);
                }
            }
        }
        SimEntity table = (SimEntity) match.slots[5];
        SimEntity rules = (SimEntity) match.slots[6];
        rules.state[6] = 16;
        table.state[1] = 16;
        table.state[0] = 0;
        // The rack: apex on the foot spot, five rows toward the foot rail, the 8 in the middle of
        // the third row, a solid and a stripe in the back corners.
        int[] rack = { 1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 6, 13, 7, 14, 15 };
        ByteChunk.placeBallAtSpot(rack[0], 2, false, table);
        int first = 1;
        // Row r (1-4) holds r + 1 balls from rack[first] on; previous is the start of the row
        // before. Each ball but the last is placed off the ball at the same place in that row. The
        // last is placed off the previous row's last ball with the other offset. For example, row
        // 2 puts 10 by 9, and 8 and 3 by 2.
        for (int row = 1; row < 5; row++) {
            int previous = first - row;
            for (int k = 0; k <= row; k++) {
                if (k < row) {
                    ByteChunk.placeBallNear(rack[first + k], rack[previous + k], 274517, 20, false, false, table);
                } else {
                    ByteChunk.placeBallNear(rack[first + k], rack[previous + k - 1], 343146, 20, false, false, table);
                }
            }
            // After the fifth row, first reaches 15 (1 + 2 + 3 + 4 + 5), the whole rack.
            first += row + 1;
        }
        if (((SimEntity) getRoot().slots[9]).slots[7] != null && CommandDispatcher.getGameMode(match) == 2) {
            // 9-ball (the match made with the holder at start is not yet one): a diamond of the 1 to the 9, the 1 on the foot spot and the 9 in its middle;
            // the 10 to the 15 are not in play.
            ByteChunk.placeBallAtSpot(1, 2, false, table);
            ByteChunk.placeBallNear(2, 1, 274517, 20, false, false, table);
            ByteChunk.placeBallNear(3, 1, 343146, 20, false, false, table);
            ByteChunk.placeBallNear(4, 2, 274517, 20, false, false, table);
            ByteChunk.placeBallNear(9, 2, 343146, 20, false, false, table);
            ByteChunk.placeBallNear(5, 3, 343146, 20, false, false, table);
            ByteChunk.placeBallNear(6, 4, 343146, 20, false, false, table);
            ByteChunk.placeBallNear(7, 9, 343146, 20, false, false, table);
            ByteChunk.placeBallNear(8, 6, 343146, 20, false, false, table);
            for (int i = 10; i < 16; i++) {
                ((CommandDispatcher[]) table.slots[0])[i].flags = 0x800;
            }
            // rules.state[6] counts the balls in play, cue ball included: 16 in 8-ball, 10 in
            // 9-ball, and one per spot in a challenge.
            rules.state[6] = 10;
        }
        // The cue ball is placed last, after the rack, in the kitchen.
        ByteChunk.placeBallAtSpot(0, 1, false, table);
        rules.state[9] = 2;
        if (rules.slots[3] != null) {
            setupChallenge(rules, table);
        }
        Actor.resetIndex(0, (SimEntity) match.slots[2]);
    }

    // A challenge's balls (rule set 3, the kind in rules.slots[3]): (ball, x, z) in millimetres,
    // each object ball on a plain line to its pocket (pockets 0 (0, 0), 1 (1, 0), 2 (0, 1),
    // 3 (1, 1), 4 (0, 2), 5 (1, 2) metres); the other balls are not in play, and the cue ball is
    // played from where it lies (no ball in hand).
    public static void setupChallenge(SimEntity rules, SimEntity table) {
        int[] spots;
        switch (((SimEntity) rules.slots[3]).kind) {
        case 124:
            spots = new int[] { 0, 450, 1000, 4, 750, 1000, 1, 600, 850, 2, 600, 1150, 3, 300, 600 };
            break;
        case 52:
            spots = new int[] { 0, 500, 1000, 1, 250, 1000, 2, 750, 1000 };
            break;
        case 115:
            spots = new int[] { 0, 580, 988, 1, 750, 993, 2, 300, 500 };
            break;
        case 30:
            spots = new int[] { 0, 500, 1000, 1, 700, 600, 2, 800, 1000, 3, 300, 600 };
            break;
        case 64:
            spots = new int[] { 0, 500, 1000, 1, 250, 1000, 2, 750, 1000, 3, 150, 850 };
            break;
        case 145:
            spots = new int[] { 0, 500, 1000, 1, 200, 1000, 2, 800, 1000, 3, 200, 1600, 4, 800, 1600, 5, 200, 400, 6, 800, 400 };
            break;
        case 194:
            spots = new int[] { 0, 500, 1000, 1, 200, 1600, 2, 200, 400 };
            break;
        case 128:
            spots = new int[] { 0, 500, 1500, 1, 800, 1800 };
            break;
        case 95:
            spots = new int[] { 0, 500, 1500, 1, 800, 1800, 2, 800, 1200 };
            break;
        case 185:
            spots = new int[] { 0, 500, 1000, 1, 200, 400, 2, 800, 400, 3, 200, 1600, 4, 800, 1600, 5, 200, 1000 };
            break;
        case 50:
            spots = new int[] { 0, 500, 1000, 1, 200, 400, 2, 800, 400, 3, 200, 1600, 4, 800, 1600 };
            break;
        default:
            spots = new int[] { 0, 500, 1000, 1, 200, 1000, 2, 800, 1000, 3, 500, 400 };
            break;
        }
        // Every object ball is marked out of play before the listed ones are placed, so only the
        // balls in spots are placed on the table.
        for (int i = 1; i < 16; i++) {
            ((CommandDispatcher[]) table.slots[0])[i].flags = 0x800;
        }
        for (int i = 0; i < spots.length; i += 3) {
            // Millimetres to 16.16 metres: 500 mm gives 32768 (0.5 m), 1000 mm gives 65536. The
            // largest value, 1800, still fits in an int once multiplied.
            ByteChunk.placeBall(spots[i], spots[i + 1] * 65536 / 1000, spots[i + 2] * 65536 / 1000, false, false, table);
        }
        rules.state[6] = spots.length / 3;
        rules.state[9] = 4;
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
        // Items are shifted from the top down so none is overwritten. items must have room for
        // state[1] + 1 entries, and i must lie in 0..state[1].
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
        // The child's position is summed up its parents to the scroller, less the scroller's
        // current scroll (flagA, counters[0]). A child outside the scroller sums up to the root.
        int x = -scroller.flagA;
        int y = -scroller.counters[0];
        for (SimEntity e = child; e != scroller && e != null; e = getParent(e)) {
            x += e.ready;
            y += e.limit;
        }
        int dx = 0;
        int dy = 0;
        // The two modes differ only when the child is larger than the view. For example, with a
        // 100-wide view and a 150-wide child at x = -10, near-edge mode gives dx -10 and farEdge
        // gives dx 40.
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

    // x on the screen: the sum of the x of the node and its ancestors.
    public static short getScreenX(SimEntity entity) {
        short x = 0;
        // The sum is kept in a short, so a total past 32767 wraps around.
        for (SimEntity e = entity; e != null; e = getParent(e)) {
            x += e.ready;
        }
        return x;
    }

    // The node that stands for a list item in the display tree: the item itself.
    public static SimEntity displayNode(SimEntity entity) {
        return entity;
    }

    // ---- widget state, painting and navigation

    public static void setShown(boolean shown, SimEntity entity) {
        entity.mode = (short) (shown ? 1 : 0);
    }

    // A button keeps its selected (highlight) state in counters[0] and hears -126 when it changes.
    public static void setSelected(boolean selected, SimEntity entity) {
        switch (entity.kind) {
        case 51:
            // The event is posted only on a change, so setting the same state twice sends nothing.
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
            thesimspool.giveFocus(entity, getRoot());
        }
    }

    public static void setEnabled(boolean enabled, SimEntity entity) {
        thesimspool.setEnabled(enabled, entity);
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
        if (entity.kind != 180) {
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
            // A line ends at the 0 terminator or at a character of class bit 16 (a line break).
            // Text must be zero-terminated, which initChunk's extra byte gives.
            while (data[end] != 0 && (ByteChunk.charClass(data[end]) & 16) == 0) {
                width += thesimspool.chunkWidth(text, end, 1, font);
                // The line wraps only when the label's size is fixed (phase != 0). Because of end
                // > start, a line always keeps at least one character, even one wider than the
                // label, so the outer loop always moves on.
                if (entity.phase != 0 && width > entity.flagB && end > start) {
                    // The break goes back to the last space seen after the line start. With no
                    // such space, the word is cut before the character that overflowed, and that
                    // character starts the next line.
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
            // The line table starts at 8 lines (16 ints) and doubles when full, so a long text
            // never writes past it.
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
            // The character that ended the line (a space or line break) is skipped when its class
            // has bit 8. A CR directly followed by LF counts as one break.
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
        Logic.stop(entity);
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
        // fullWidth and fullHeight must be positive, or these loops never end. The clip set above
        // cuts the last tile of each row and column to the box.
        for (int cellY = y; cellY < bottom; cellY += fullHeight) {
            for (int cellX = x; cellX < right; cellX += fullWidth) {
                CommandDispatcher.drawSprite(image, (short) (cellX + offsetX), (short) (cellY + offsetY), sourceX,
                        sourceY, width, height, false, false, surface);
            }
        }
        // The caller's clip is put back.
        Actor.setClipRect(clipX, clipY, clipWidth, clipHeight, surface);
    }

    // A paged box's flags for its page text animation: counters[1] bit 0, counters[2] bit 1.
    public static byte frameFlags(SimEntity entity) {
        // counters[1] and counters[2] are expected to be 0 or 1; for example, both 1 give 3.
        return (byte) (entity.counters[1] | entity.counters[2] << 1);
    }

    // The keyframe commands of a kind-147 track other than 7 (frame), 8 (colour) and 13 (bounds).
    // Labels (47, 138, 180) take the bounds (13) as other widgets do; no other command is defined.
    public static void dispatchCommand(int command, boolean apply, SimEntity track, SimEntity target) {
        switch (command) {
        case 13:
            if (apply) {
                short[] bounds = ByteChunk.getBounds(track);
                short x = target.ready;
                short y = target.limit;
                setBounds(bounds[0], bounds[1], bounds[2], bounds[3], target);
                CommandDispatcher.moveBy((short) (bounds[0] - x), (short) (bounds[1] - y), target);
            } else {
                Actor.setRect(target.ready, target.limit, target.flagB, target.enabled, track);
            }
            break;
        default:
            break;
        }
    }

    // A screen given to the manager is dropped before it is shown (see Actor.attach).
    public static void free(SimEntity entity) {
        entity.state[2]--;
    }

    public static void resetAnimation(SimEntity animation) {
        Logic.resume(animation);
    }

    // Starts sequence i of the kind-148 sequence table (slots[2] its timelines), if it has one.
    public static void startSequence(int i, SimEntity entity) {
        SimEntity timeline = ((SimEntity[]) entity.slots[2])[i];
        if (timeline != null) {
            Scene.restartTimeline(timeline);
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

    // A closed screen: its window stops ticking and gives its panel back.
    public static void dispose(SimEntity view) {
        Scene.discard((SimEntity) view.slots[5]);
        thesimspool.setParent(null, (SimEntity) view.slots[6]);
    }

    // OK on a screen: its main list slots[18] activates the selected item; a button is clicked
    // (-127, then pressed and released, which sends its command).
    public static void activate(SimEntity item) {
        switch (item.kind) {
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
            // A kind-5 button flips counters[3] before the click, so the command sent already sees
            // the new value.
            if ((byte) item.index == 5) {
                item.counters[3] = (short) (1 - item.counters[3]);
            }
            CommandDispatcher.postEvent(item, -127, 1, item);
            Actor.setPressed(true, item);
            Actor.setPressed(false, item);
            break;
        default:
            if (item.slots[18] != null) {
                activate((SimEntity) item.slots[18]);
            }
            break;
        }
    }

    // Pops the top screen of the navigator (slots[0] the stack, slots[1] the screen manager) and
    // shows the one under it; the last screen stays.
    public static void goBack(SimEntity navigator) {
        SimEntity stack = (SimEntity) navigator.slots[0];
        // The bottom screen is never popped.
        if (stack.state[1] > 1) {
            truncateStack(stack.state[1] - 1, stack);
            Actor.attach(Actor.getSelectedChild(stack), (SimEntity) navigator.slots[1]);
        }
    }

    // Cuts the navigator stack down to depth screens; the top one is selected.
    public static void truncateStack(int depth, SimEntity stack) {
        SimEntity[] items = (SimEntity[]) stack.slots[4];
        while (stack.state[1] > depth) {
            items[--stack.state[1]] = null;
        }
        // The top screen becomes the selected one; cutting to depth 0 leaves the selection at -1.
        stack.state[2] = stack.state[1] - 1;
    }

    // A view's pages are the items of its list (slots[18]): page i becomes the selected one.
    public static void setScreen(int i, SimEntity entity) {
        ByteChunk.selectTab(i, false, (SimEntity) entity.slots[18]);
    }

    public static SimEntity getCurrentScreen(SimEntity entity) {
        SimEntity list = (SimEntity) entity.slots[18];
        return CommandDispatcher.getChild(list.state[2], list);
    }

    // The page whose item has the id is shown (ByteChunk.showScreen).
    public static void showScreenById(int id, SimEntity entity) {
        SimEntity list = (SimEntity) entity.slots[18];
        for (int i = 0; i < list.state[1]; i++) {
            if (ByteChunk.getId(CommandDispatcher.getChild(i, list)) == id) {
                ByteChunk.showScreen(i, entity);
                return;
            }
        }
    }

    // A view (not the store, 142) after its rows were reset: its content again.
    public static void rebuildMenu(SimEntity entity) {
        thesimspool.fillView(entity);
    }

    // A behaviour-1 button of a game menu picks the game into target (the game holder, kind 5, as
    // root.slots[9].slots[19]) by the row chosen on the screen it is on: the game mode (holder.state[0]:
    // 0 8-ball, 2 9-ball) and the rule set (the match's state[2]: 0 against the computer, 1 two
    // players, 2 practice).
    public static void applyAction(SimEntity item, int param, SimEntity target) {
        SimEntity screen = Actor.getSelectedChild((SimEntity) ((SimEntity) ((SimEntity) getRoot().slots[9]).slots[5]).slots[0]);
        int row = ((SimEntity) screen.slots[18]).state[2];
        SimEntity match = ByteChunk.getFirstChild(target);
        switch (screen.kind) {
        case 56:
            // On screens 56 and 132, row 1 is 9-ball and every other row 8-ball. On 56, row 3 is
            // practice; on 132, the screen's enabled flag picks two players.
            target.state[0] = row == 1 ? 2 : 0;
            match.state[2] = row == 3 ? 2 : 0;
            break;
        case 132:
            target.state[0] = row == 1 ? 2 : 0;
            match.state[2] = screen.enabled != 0 ? 1 : 0;
            break;
        case 17:
            // The challenge list: row n is the challenge that kind 89 picks by index 4 + n.
            target.state[0] = 4 + row;
            match.state[2] = 3;
            break;
        default:
            break;
        }
    }

    // A list selects item i (ByteChunk.applyIfSet: -1 none), telling it on with flag.
    public static void applyAction(int i, boolean flag, SimEntity entity) {
        ByteChunk.selectTab(i, flag, entity);
    }

    // Typed code 43: the free-memory readout (kind 102, its table entry 49) over the screen: the
    // table's panel joins the root and the readout ticks (Actor.update 102); false takes it away.
    public static void showMemoryReadout(boolean active, SimEntity code) {
        SimEntity registry = (SimEntity) getRoot().slots[9];
        SimEntity library = (SimEntity) registry.slots[6];
        if (active) {
            SimEntity readout = new SimEntity(102);
            readout.slots[1] = ByteChunk.createEntry(readout.state[0], library);
            registry.slots[18] = readout;
            thesimspool.setParent(getRoot(), (SimEntity) thesimspool.getItem(0, (SimEntity) ((SimEntity) readout.slots[1]).slots[0]));
            ByteChunk.schedule(readout);
        } else {
            // This expects an earlier call with true, which left the readout in
            // registry.slots[18].
            SimEntity readout = (SimEntity) registry.slots[18];
            thesimspool.setParent(null, (SimEntity) thesimspool.getItem(0, (SimEntity) ((SimEntity) readout.slots[1]).slots[0]));
            Scene.discard(readout);
            ByteChunk.refreshTree((SimEntity) readout.slots[1], library);
            registry.slots[18] = null;
        }
        repaint(getRoot());
    }


    // A "more games" item: slots[1] key, [2] description, [3] title, [4] ticker text.
    public static ByteChunk getTitle(SimEntity item) {
        return (ByteChunk) item.slots[3];
    }

    // The store's links may open only when the JAD allows the browser.
    public static boolean hasLinks(SimEntity store) {
        ByteChunk enabled = lookupProperty(CommandDispatcher.fromString("Browser-Launch-Enabled"));
        // Links open only when the property is exactly "1"; a missing property or any other value
        // means no links.
        return enabled != null && "1".equals(CommandDispatcher.toText(enabled));
    }

    // ---- archive and images

    // Opens segment n of a kind-79 stream: the resource named by the path slots[1] and n.
    public static void openSegment(int segment, SimEntity stream) {
        stream.state[0] = segment;
        stream.state[2] = 0;
        stream.state[4] = stream.state[1];
        // The resource name is the path text followed by the segment number in decimal; for
        // example, path "/d" and segment 3 give "/d3". getResourceAsStream gives null when no such
        // resource exists.
        stream.slots[2] = Engine.class.getResourceAsStream(CommandDispatcher.toText((ByteChunk) stream.slots[1]) + segment);
    }

    // Reads count bytes into buffer from offset on; returns the offset after them.
    public static int readBytes(SimEntity stream, int count, byte[] buffer, int offset) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = Actor.readByte(stream);
        }
        return offset + count;
    }

    // png is a PNG file without its PLTE chunk (a gap for it at 33 when there is a palette) and
    // without the last 2 bytes of IEND; the image is decoded from a completed copy.
    public static void decodeImage(byte[] png, byte[] palette, Engine image) {
        // The PNG signature (8 bytes) and IHDR chunk (25 bytes) fill 0-32, so the palette gap
        // starts at 33: length at 33-36, "PLTE" at 37-40, colours from 41 on, CRC at 41 + n. The
        // copy is 2 bytes longer so the IEND tail can be put back.
        byte[] data = new byte[png.length + 2];
        System.arraycopy(png, 0, data, 0, png.length);
        // These two bytes end the IEND chunk's CRC; without them the PNG is cut short and
        // Image.createImage cannot read it.
        data[png.length] = 96;
        data[png.length + 1] = (byte) 130;
        int n = palette.length;
        if (n > 0) {
            Actor.writeString("PLTE", data, 37);
            System.arraycopy(palette, 0, data, 41, n);
            // Standard PNG CRC-32 (reflected polynomial 0xEDB88320, start all ones, inverted at
            // the end), taken over the chunk type and data (37 up to 41 + n) but not the length.
            int crc = -1;
            for (int i = 37; i < 41 + n; i++) {
                crc ^= data[i] & 255;
                for (int k = 0; k < 8; k++) {
                    crc = crc >>> 1 ^ -(crc & 1) & 0xEDB88320;
                }
            }
            // Length and CRC are written big-endian, as PNG requires. For 16 colours (n = 48) the
            // length bytes are 0, 0, 0, 48 and the CRC goes to 89-92.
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
        // The extra byte stays 0 and ends the text for the byte-string helpers.
        byte[] text = new byte[length + 1];
        System.arraycopy(data, offset, text, 0, length);
        target.data = text;
    }

    public static int indexOf(byte value, int from, ByteChunk text) {
        byte[] data = text.data;
        // The search stops at the first 0 byte as well as at the array end.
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
        // position + count is expected to lie within the text. The tail moves left and the last
        // count bytes become 0.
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
        if (out.kind == 100) {
            ((byte[]) out.slots[0])[out.state[0]++] = value;
            return;
        }
        ByteChunk.write(new byte[] { value }, 1, out);
    }

    // Reads back what Actor.writeState wrote, in the same order and widths, into the match that
    // thesimspool.rebuild has made again.
    public static void readState(SimEntity source, SimEntity entity) {
        switch (entity.kind) {
        case 31:
            entity.state[1] = Actor.readInt(source);
            for (int r = 0; r < 16; r++) {
                CommandDispatcher ball = ((CommandDispatcher[]) entity.slots[0])[r];
                ball.flags = Actor.readInt(source);
                ball.posX = Actor.readInt(source);
                ball.posY = Actor.readInt(source);
                ball.posZ = Actor.readInt(source);
                for (int i = 0; i < 4; i++) {
                    ball.orientation.state[i] = Actor.readInt(source);
                }
                ball.edge = Actor.readInt(source);
            }
            entity.state[0] = Actor.readInt(source);
            return;
        case 140: {
            entity.state[3] = Actor.readInt(source);
            // A flag is stored as one byte: 1 is on, and any other value is off.
            entity.ready = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            entity.enabled = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            // The quaternions come in the order slots[1], slots[2], slots[0], not slot order.
            SimEntity[] order = { (SimEntity) entity.slots[1], (SimEntity) entity.slots[2], (SimEntity) entity.slots[0] };
            for (int n = 0; n < 3; n++) {
                for (int i = 0; i < 4; i++) {
                    order[n].state[i] = Actor.readInt(source);
                }
            }
            for (int i = 0; i < 3; i++) {
                ((SimEntity) entity.slots[3]).state[i] = Actor.readInt(source);
            }
            entity.state[4] = Actor.readInt(source);
            entity.state[5] = Actor.readInt(source);
            entity.state[2] = Actor.readInt(source);
            entity.state[1] = Actor.readInt(source);
            return;
        }
        case 89:
            entity.state[9] = Actor.readByte(source);
            entity.state[10] = Actor.readByte(source);
            entity.state[3] = Actor.readInt(source);
            entity.flagB = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            entity.ready = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            entity.state[6] = Actor.readInt(source);
            entity.phase = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            entity.state[8] = Actor.readByte(source);
            entity.state[7] = Actor.readInt(source);
            return;
        case 186: {
            entity.state[6] = Actor.readInt(source);
            entity.state[9] = Actor.readInt(source);
            entity.enabled = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            int shooter = Actor.readInt(source);
            // Only the first state[7] players are read. The shooter is found again by id, since
            // the player objects are new.
            for (int i = 0; i < entity.state[7]; i++) {
                SimEntity player = ((SimEntity[]) entity.slots[4])[i];
                readState(source, player);
                if (ByteChunk.getId(player) == shooter) {
                    entity.slots[3] = player;
                }
            }
            readState(source, (SimEntity) entity.slots[5]);
            readState(source, (SimEntity) entity.slots[6]);
            return;
        }
        default:
            entity.state[0] = Actor.readByte(source);
            entity.mode = (short) (Actor.readByte(source) == 1 ? 1 : 0);
            readState(source, (SimEntity) entity.slots[0]);
            return;
        }
    }

    // A match read back from its save: the balls at rest where they were, the replay restarted
    // from the table as it is now.
    public static void update(SimEntity entity) {
        switch (entity.kind) {
        case 186: {
            CommandDispatcher[] balls = (CommandDispatcher[]) ((SimEntity) entity.slots[5]).slots[0];
            for (int i = 0; i < 16; i++) {
                ByteChunk.setBallPosition(balls[i].posX, balls[i].posY, balls[i].posZ, balls[i]);
            }
            Scene.syncNode((SimEntity) ((SimEntity) entity.slots[2]).slots[11]);
            break;
        }
        default:
            break;
        }
    }

    public static void reset(SimEntity entity) {
        switch (entity.kind) {
            case 77:
                // A profile as it is made: inactive, no name, no progress, state 6.
                entity.mode = 0;
                for (int i = 0; i < 8; i++) {
                    entity.state[i] = 0;
                }
                entity.state[0] = 6;
                for (int i = 0; i < 4; i++) {
                    ((boolean[]) entity.slots[0])[i] = false;
                    ((int[]) entity.slots[4])[i] = 0;
                }
                entity.slots[1] = null;
                entity.slots[2] = new SimEntity(61);
                entity.slots[3] = new ByteChunk();
                // The 131 part is made after the fields are cleared, so a reset profile matches a
                // loaded one.
                prepareSlots(entity);
                break;
            case 199: {
                // The sounds (root.slots[9].slots[11].slots[1]): slots[0] the hit sounds, taken once for
                // good; slots[1] the menu music while the screen manager keeps it (a game screen lets it go).
                SimEntity library = (SimEntity) ((SimEntity) getRoot().slots[9]).slots[6];
                // Each sound entry is taken only while its slot is empty; the music starts playing
                // only when it is first taken.
                if (entity.slots[0] == null) {
                    entity.slots[0] = ByteChunk.createEntry(0x38007, library);
                }
                if (entity.slots[1] == null) {
                    SimEntity music = ByteChunk.createEntry(0x30006, library);
                    entity.slots[1] = music;
                    Actor channel = ((Actor[]) thesimspool.getSoundManager().slots[1])[0];
                    assign((Actor) thesimspool.getItem(0, (SimEntity) music.slots[0]), channel);
                    channel.state.mode = 1;
                    CommandDispatcher.play(channel.state);
                }
                break;
            }
        }
    }

    // ---- game, rules and physics

    public static int random(short low, short high) {
        // Both bounds are inclusive; low == high returns low. high < low gives nextInt a bound of
        // 0 or less, which throws IllegalArgumentException.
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
        // The table is triangular, with the larger index as the row, so (a, b) and (b, a) share
        // one cell.
        if (a < b) {
            ((int[][]) world.slots[14])[b][a] = time;
        } else {
            ((int[][]) world.slots[14])[a][b] = time;
        }
    }

    public static int distanceTo(int x, int z, boolean next, CommandDispatcher point) {
        int dx = x - (next ? point.nextX : point.posX);
        int dz = z - (next ? point.nextZ : point.posZ);
        // 16.16 coordinates are squared in 64 bits and shifted back by 16, so 0.5 m (32768) gives
        // 16384 (0.25 m²) before the square root.
        return Actor.isqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
    }

    // The body's pairs are checked again at once. A body set moving while the world rests starts a
    // new shot: the replay restarts from the table as it is (frame 0).
    public static void refresh(CommandDispatcher body) {
        SimEntity world = (SimEntity) ByteChunk.getFirstChild((SimEntity) ((SimEntity) getRoot().slots[9]).slots[7]).slots[2];
        if (world.mode != 0) {
            Scene.syncNode((SimEntity) world.slots[11]);
        }
        rescheduleContacts(body);
    }

    // A sliding ball curves (its spin pulls it), so the times foreseen for its contacts do not hold:
    // all its pairs are due again.
    public static void rescheduleContacts(CommandDispatcher body) {
        SimEntity world = (SimEntity) ByteChunk.getFirstChild((SimEntity) ((SimEntity) getRoot().slots[9]).slots[7]).slots[2];
        for (int other = 0; other < world.state[0]; other++) {
            if (other != body.id) {
                // -65536 is -1.0 in 16.16, a time before any foreseen one, so each pair with this
                // body is checked at the next step.
                scheduleContact(body.id, other, -65536, world);
            }
        }
    }

    // ball.pocket is the pocket it entered: over the hole (pocket.edge = its radius) or past the
    // cushion line it falls, before that the jaw points stop it, and while it falls the hole's wall holds it.
    public static void pocketBall(CommandDispatcher ball, SimEntity world) {
        CommandDispatcher pocket = ball.pocket;
        SimEntity queue = (SimEntity) world.slots[1];
        if ((ball.flags & 0x40) == 0) {
            SimEntity table = (SimEntity) ((SimEntity) world.slots[10]).slots[5];
            // 2171 is the value finishSetup uses as one ball radius. The ball falls once its
            // centre is over the hole, or once it is more than a radius past any cushion line
            // (table.state[5]/[3] the x bounds, [6]/[4] the z bounds).
            if (distanceTo(ball.nextX, ball.nextZ, true, pocket) <= pocket.edge || ball.nextX < table.state[5] - 2171
                    || ball.nextX > table.state[3] + 2171 || ball.nextZ < table.state[6] - 2171 || ball.nextZ > table.state[4] + 2171) {
                // Falling replaces every other flag with 0x40, and the per-ball record of
                // slots[12] is marked -1.
                ball.flags = 0x40;
                ((int[]) ((SimEntity) world.slots[10]).slots[12])[ball.id] = -1;
                return;
            }
            // Back on the cloth inside the cushion lines, the ball is no longer at this pocket.
            if (ball.nextX >= table.state[5] && ball.nextX <= table.state[3] && ball.nextZ >= table.state[6]
                    && ball.nextZ <= table.state[4]) {
                ball.pocket = null;
                return;
            }
            for (int i = 0; i < 2; i++) {
                CommandDispatcher jaw = i == 0 ? pocket.jawLeft : pocket.jawRight;
                int dx = ball.nextX - jaw.nextX;
                int dz = ball.nextZ - jaw.nextZ;
                int dist = distanceTo(ball.nextX, ball.nextZ, true, jaw);
                // A jaw pushes only when it is within a radius and the ball moves toward it (dot
                // product of jaw-to-ball and velocity below 0). dist > 0 keeps the normal's
                // division defined. The normal is the 16.16 unit vector from the jaw to the ball.
                if (dist < 2171 && dist > 0 && (long) dx * ball.vx + (long) dz * ball.vz < 0) {
                    Actor.setEntry(0, jaw, ball, (int) (((long) dx << 16) / dist), 0, (int) (((long) dz << 16) / dist), queue);
                }
            }
            return;
        }
        int dx = pocket.nextX - ball.nextX;
        int dz = pocket.nextZ - ball.nextZ;
        int dist = distanceTo(ball.nextX, ball.nextZ, true, pocket);
        // While falling, the wall holds the ball once it reaches the hole's edge less a radius and
        // moves away from the centre. The normal then points from the ball to the centre.
        if (dist > pocket.edge - 2171 && (long) dx * ball.vx + (long) dz * ball.vz < 0) {
            Actor.setEntry(0, pocket, ball, (int) (((long) dx << 16) / dist), 0, (int) (((long) dz << 16) / dist), queue);
        }
    }

    // Adds the contact's velocity change (world.slots[7]) and spin change (slots[6]); a ball on the
    // cloth slides again (the cloth takes the vertical part); lastSound = the impact class 0/1/2 (|dv| below 0.5, 1.5 m/s, above).
    public static void applyImpulse(CommandDispatcher body, SimEntity world) {
        int[] dv = ((SimEntity) world.slots[7]).state;
        int[] dw = ((SimEntity) world.slots[6]).state;
        body.vx += dv[0];
        // Vertical velocity changes only for a falling ball. On the cloth the vertical part is
        // dropped, and the flags become 2 (sliding), replacing any others.
        if ((body.flags & 0x40) != 0) {
            body.vy += dv[1];
        }
        body.vz += dv[2];
        body.spinX += dw[0];
        body.spinY += dw[1];
        body.spinZ += dw[2];
        if ((body.flags & 0x40) == 0) {
            body.flags = 2;
        }
        // Each square is taken in 64 bits and scaled back to 16.16 before the sum, as in
        // distanceTo. A change of 1 m/s (65536) is class 1.
        int size = Actor.isqrt(16, (int) ((long) dv[0] * dv[0] >> 16) + (int) ((long) dv[1] * dv[1] >> 16)
                + (int) ((long) dv[2] * dv[2] >> 16));
        body.lastSound = size < 32768 ? 0 : size < 98304 ? 1 : 2;
    }

    // 164: the replay's ring is full of frames not yet played; 92: the combination chain is full.
    public static boolean isDone(SimEntity entity) {
        switch (entity.kind) {
        case 164:
            // The ring counts as full with 248 frames written ahead of the one being played. This
            // leaves 2 of the 250 slots as slack.
            return entity.state[1] - entity.state[2] >= 248;
        default:
            return entity.state[0] >= 17;
        }
    }

    // Every frame has been played: the last one becomes frame 0 of the next shot.
    public static void restartReplay(SimEntity replay) {
        if (replay.state[1] > 0) {
            int[] frames = (int[]) replay.slots[1];
            // The ring holds 250 frames of 128 ints. Frame state[1] % 250 is copied to slot 0; for
            // example, state[1] = 260 copies ints 1280-1407 to 0-127.
            System.arraycopy(frames, replay.state[1] % 250 * 128, frames, 0, 128);
        }
        replay.state[0] = 0;
        replay.state[2] = 0;
        // A negative state[1] is left as it is; only a count of 0 or more is reset.
        if (replay.state[1] >= 0) {
            replay.state[1] = 0;
        }
    }

    // The outcome of the shot just played, kept in rules.state[5]: 1 foul, 2 the turn passes,
    // 4 the shooter wins the frame, 8 the shooter loses it; bits 16 and up are the HUD's foul bits
    // (match.state[6]: 1 cue ball potted, 2 the 8 potted too early, 4 the 8 hit first, 8 a wrong
    // ball hit first, 0x10 no ball hit, 0x20 no cushion after the hit).
    public static int getStatusBits(SimEntity rules) {
        boolean[] potted = (boolean[]) rules.slots[0];
        int bits = 0;
        int hud = 0;
        SimEntity challenge = (SimEntity) rules.slots[3];
        if (challenge != null) {
            // A challenge goes on while each shot pots and keeps its rules (mode); it is won at its
            // goal count of pots (ByteChunk.getStateCode) and lost by a wrong pot or contact, the
            // cue ball down, or a shot that pots nothing.
            if (challenge.mode == 0 || potted[0] || rules.state[2] == 0) {
                bits = 8;
            } else if (challenge.state[0] >= ByteChunk.getStateCode(challenge)) {
                bits = 4;
            }
            rules.state[5] = bits;
            return bits;
        }
        int mode = CommandDispatcher.getGameMode((SimEntity) rules.slots[2]);
        if (mode == 0 || mode == 1 || mode == 2) {
            // 1 cue ball potted, 0x10 no ball hit, 0x20 no cushion after the hit; a wrong first hit is
            // 4 (the 8 too early) or 8 in 8-ball and 0x40 (not the lowest ball) in 9-ball.
            if (potted[0]) {
                // hud is built completely before the 8- and 9-ball checks below, so hud == 0 there
                // means the shot had no foul.
                hud |= 1;
            }
            if (rules.state[4] == 18) {
                hud |= 0x10;
            } else if (rules.limit == 0) {
                hud |= mode == 2 ? 0x40 : rules.state[4] == 8 && rules.ready == 0 ? 4 : 8;
            } else if (rules.state[2] == 0 && rules.state[1] == 0) {
                hud |= 0x20;
            }
            if (mode == 2 && potted[9]) {
                // 9-ball: the 9 potted on a foul comes back on its spot (0x400).
                if (hud == 0) {
                    bits |= 4;
                } else {
                    hud |= 0x400;
                }
            } else if (mode != 2 && potted[8] && rules.state[9] != 2) {
                // In 8-ball, the 8 potted (not on the break, state[9] 2) wins only with the
                // shooter's group cleared (rules.ready) and no foul; otherwise the frame is lost.
                if (rules.ready != 0 && hud == 0) {
                    bits |= 4;
                } else {
                    bits |= 8;
                    if (rules.ready == 0) {
                        hud |= 2;
                    }
                }
            }
            if (hud != 0) {
                bits |= 1;
            }
            if (hud != 0 || rules.state[11] == 0) {
                bits |= 2;
            }
        } else {
            bits = 2;
        }
        // This check comes after all the others so that practice overrides any foul or end found
        // above.
        if (Actor.isPractice((SimEntity) rules.slots[2])) {
            // Practice: no fouls, no end, the same player on.
            bits = 0;
            hud = 0;
        }
        // For example, the cue ball potted in 8-ball with nothing else gives hud 1 and bits 1 | 2,
        // so state[5] = 0x10003.
        rules.state[5] = bits | hud << 16;
        return rules.state[5];
    }

    // The first ball hit met the cushion at a pocket's mouth (a pocket of the table, kind 31 slots[2],
    // within the squared reach, 16.16): it went for the pocket, no bank.
    public static boolean isReachable(CommandDispatcher ball, int reach, SimEntity table) {
        CommandDispatcher[] pockets = (CommandDispatcher[]) table.slots[2];
        for (int i = 0; i < pockets.length; i++) {
            int dx = ball.posX - pockets[i].posX;
            int dz = ball.posZ - pockets[i].posZ;
            // reach is a squared distance in 16.16. For a 0.1 m reach, pass 655 (0.01 m²).
            if ((int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16) < reach) {
                return true;
            }
        }
        return false;
    }

    // The power meter (the table view, phase 83's slots[1]) has no opening or closing animation: it
    // never holds the keys back.
    public static boolean isActive(SimEntity meter) {
        return false;
    }

    public static boolean isLocked(SimEntity meter) {
        return false;
    }

    // Moves ball index by (dx, dz) on the cloth (behind the head string when kitchen); a place that
    // overlaps another ball is refused.
    public static void moveBall(int index, int dx, int dz, boolean kitchen, SimEntity balls) {
        CommandDispatcher ball = ((CommandDispatcher[]) balls.slots[0])[index];
        int x = ball.nextX;
        int z = ball.nextZ;
        ByteChunk.placeBall(index, x + dx, z + dz, kitchen, false, balls);
        // An overlapping place is undone by putting the ball back at its previous x, z.
        if (!thesimspool.isPlacementValid(index, balls)) {
            ByteChunk.resetBallAt(x, z, ball);
        }
    }

    // Turns the cue's aim (slots[2]) by step radians (16.16) clockwise on the screen, the way
    // Actor.turnAim turns it for a held key (right: a negative turn about the vertical).
    public static void rotateYaw(int step, SimEntity cue) {
        thesimspool.rotate(newVector(0, -step, 0), 16, (SimEntity) cue.slots[2]);
        cue.mode = 1;
    }

    public static short getScreenY(SimEntity layer) {
        return layer.flagA;
    }

    // The game on the screen stops where it is: the in-game question (-13, as the left soft key
    // asks it) comes over it; answered No, the game goes on.
    public static void pause(SimEntity game) {
        ByteChunk.handleCommand(-13, (SimEntity) ((SimEntity) getRoot().slots[9]).slots[5]);
    }

    // A game that has ended on the screen shows its result at once: phase 133's wait is cut short.
    public static void showResults(SimEntity game) {
        SimEntity screen = (SimEntity) ((SimEntity) ((SimEntity) ((SimEntity) getRoot().slots[9]).slots[5]).slots[1]).slots[0];
        SimEntity phase = thesimspool.isPaused(ByteChunk.getFirstChild(game)) ? null : ((SimEntity[]) screen.slots[10])[screen.state[5]];
        if (phase != null && phase.kind == 133) {
            ByteChunk.finishAction(phase);
        }
    }

    // A cleared match has no players and no guide.
    public static void clearBase(SimEntity match) {
        SimEntity[] players = (SimEntity[]) match.slots[4];
        for (int i = 0; i < players.length; i++) {
            players[i] = null;
        }
        match.slots[3] = null;
    }

    // The shot stats (kind 127) of a new shot.
    public static void clearChildren(SimEntity stats) {
        stats.state[5] = 0;
        stats.slots[0] = null;
    }

    // The match's per-ball sound and pocket records.
    public static void clearContent(SimEntity entity) {
        int[] times = (int[]) entity.slots[13];
        for (int i = 0; i < times.length; i++) {
            times[i] = 0;
            ((int[]) entity.slots[12])[i] = 0;
        }
        entity.state[0] = 0;
    }

    public static void resetChildren(SimEntity entity) {
        entity.state[1] = 0;
    }

    // The profile has all the experience of the top level.
    public static boolean isMaxed(SimEntity profile) {
        return profile.state[3] >= thesimspool.xpForLevel(CommandDispatcher.maxLevel);
    }

    // The share of games won in a stats row, in percent.
    public static int winPercent(int slot, SimEntity stats) {
        int played = Actor.sumAt(slot, stats);
        // Zero games played gives 0 rather than a division by zero. The result is truncated: 2
        // wins of 3 gives 66.
        return played == 0 ? 0 : ((int[]) stats.slots[3])[slot] * 100 / played;
    }

    public static void setEntryState(int i, int value, SimEntity stats) {
        ((int[]) stats.slots[8])[i] = value;
    }

    // ---- sound

    // Binds a sound (its kind-101 clip) to the channel, stopping the clip bound before; null unbinds.
    public static void assign(Actor sound, Actor channel) {
        // Releasing the old clip and binding the new one both happen under the sound manager's
        // lock, so no other holder of that lock sees the channel between the two.
        synchronized (thesimspool.getSoundManager()) {
            CommandDispatcher.release(channel.state);
            channel.state.slots[0] = sound == null ? null : sound.first;
        }
    }

    // ---- painting

    // Paints widget and its display children (first child slots[3], next sibling slots[0]; later
    // siblings over earlier ones) through the surface's Graphics slots[7]. Widget x, y (ready,
    // limit) are relative to the parent; the surface's origin (index, flagA) and clip (limit,
    // flagB, phase, ready) follow the Graphics as the primitives expect.
    public static void paint(SimEntity surface, SimEntity widget) {
        switch (widget.kind) {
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
        // Kinds not listed above return before this check, so neither they nor their children are
        // ever painted.
        if (!CommandDispatcher.isVisible(widget)) {
            return;
        }
        Graphics g = (Graphics) surface.slots[7];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The widget's x, y are relative to its parent. The translate is undone at the end, and
        // the clip is saved first and restored last.
        g.translate(widget.ready, widget.limit);
        g.clipRect(0, 0, widget.flagB, widget.enabled);
        // clipRect only narrows the clip, so a widget wholly outside it draws nothing, and neither
        // do its children.
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            syncSurface(surface);
            switch (widget.kind) {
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
                if (image.frameData == null) {
                    Actor.drawImage(image, 0, 0, surface);
                    break;
                }
                // Frame data holds 8 shorts per frame. Entries 6 and 7 are the frame's full width
                // and height; a widget larger than these tiles the frame on that axis.
                int frame = widget.state[0] << 3;
                Actor.drawFrame(widget.state[0], surface, (short) 0, (short) 0, widget.flagB, widget.enabled,
                        false, false, widget.flagB > image.frameData[frame + 6],
                        widget.enabled > image.frameData[frame + 7], image);
                break;
            }
            case 168:
                paintTable(surface, widget);
                break;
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
                // flagA is the first visible line (the scroll). Drawing stops at the first line
                // that would start below the widget's height.
                for (int i = widget.flagA; i < widget.counters[0]; i++) {
                    int y = (i - widget.flagA) * lineHeight;
                    if (y >= widget.enabled) {
                        break;
                    }
                    int start = lines[2 * i];
                    int length = lines[2 * i + 1];
                    Actor.drawTextLine(text, (short) 0, (short) y, widget.flagB, lineHeight, font, (byte) widget.index,
                            start, length, (short) thesimspool.chunkWidth(text, start, length, font), surface);
                }
                break;
            }
            }
            switch (widget.kind) {
            case 41:
                // Kind 41 scrolls its children by (flagA, counters[0]) and shifts back afterwards,
                // so its own fill is not scrolled.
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
        // The surface fields are reloaded after the restore, so the parent's primitives see its
        // own origin and clip again.
        syncSurface(surface);
    }

    // The game screen's window: the table seen from above (1 x 2 m, projectX / toScreenY), the aim guide
    // and ghost ball, the 16 ball layers, the cue's 58 pieces, the tip's place on the cue ball (spin) and,
    // in the power phase (83), the meter.
    private static void paintTable(SimEntity surface, SimEntity view) {
        Graphics g = (Graphics) surface.slots[7];
        int left = ByteChunk.toScreenX(0, view);
        int top = CommandDispatcher.toScreenY(0, view);
        int width = CommandDispatcher.projectX(0x10000, view);
        int length = CommandDispatcher.projectX(0x20000, view);
        g.setColor(0x10301a);
        g.fillRect(0, 0, view.flagB, view.enabled);
        g.setColor(0x6a3a18);
        g.fillRect(left - 12, top - 12, width + 24, length + 24);
        g.setColor(0x1f7a3a);
        g.fillRect(left, top, width, length);
        g.setColor(0x000000);
        for (int i = 0; i < 6; i++) {
            // i & 1 picks the left or right rail. i >> 1 picks the top, middle or foot of the
            // length, matching pockets 0-5 in setupChallenge.
            g.fillArc(left + (i & 1) * width - 8, top + (i >> 1) * length / 2 - 8, 16, 16, 0, 360);
        }
        g.setColor(0x9fd0a8);
        // 0x18000 is 1.5 m down the 2 m table, in 16.16.
        int head = CommandDispatcher.toScreenY(0x18000, view);
        g.drawLine(left, head, left + width - 1, head);
        SimEntity match = (SimEntity) view.slots[13];
        SimEntity guide = (SimEntity) match.slots[1];
        SimEntity screen = (SimEntity) view.slots[4];
        int phase = screen.state[5] < 0 ? -1 : ((SimEntity[]) screen.slots[10])[screen.state[5]].kind;
        g.setColor(0xffffff);
        // The guide only with its option on (root.slots[9].slots[16].enabled).
        boolean shown = ((SimEntity) ((SimEntity) getRoot().slots[9]).slots[16]).enabled != 0;
        for (int i = 0; shown && i < guide.state[0] && (phase == 83 || phase == 86 || phase == 152); i++) {
            int[] line = ((int[][]) guide.slots[6])[i];
            if (((boolean[]) guide.slots[0])[i]) {
                g.drawLine(ByteChunk.toScreenX(line[0], view), CommandDispatcher.toScreenY(line[1], view),
                        ByteChunk.toScreenX(line[2], view), CommandDispatcher.toScreenY(line[3], view));
            }
        }
        SimEntity ghost = (SimEntity) view.slots[6];
        if (ghost.mode != 0) {
            g.drawArc(ghost.index, ghost.flagA, 10, 10, 0, 360);
        }
        SimEntity cueBall = ((SimEntity[]) view.slots[8])[0];
        int cx = cueBall.index + 5;
        int cy = cueBall.flagA + 5;
        g.setColor(0xf0f0f0);
        for (int i = 63; i < 67; i++) {
            if (((SimEntity) view.slots[i]).mode != 0) {
                // Layers 63-66 are the four place arrows around the cue ball: 64 left, 65 right,
                // 66 up, 63 down. Each is drawn 12-20 px from the cue ball's centre.
                int dx = i == 64 ? -1 : i == 65 ? 1 : 0;
                int dy = i == 66 ? -1 : i == 63 ? 1 : 0;
                int tipX = cx + dx * 20;
                int tipY = cy + dy * 20;
                g.fillTriangle(tipX, tipY, cx + dx * 12 - dy * 5, cy + dy * 12 - dx * 5, cx + dx * 12 + dy * 5,
                        cy + dy * 12 + dx * 5);
            }
        }
        Engine[] images = (Engine[]) view.slots[61];
        for (int i = 0; i < 16; i++) {
            SimEntity layer = ((SimEntity[]) view.slots[8])[i];
            if (layer.mode != 0 && images[layer.state[1]] != null) {
                Actor.drawImage(images[layer.state[1]], layer.index, layer.flagA, surface);
            }
        }
        if (phase == 13 || phase == 76 || phase == 83 || phase == 86 || phase == 152) {
            for (int i = 0; i < 58; i++) {
                short[] piece = ((short[][]) view.slots[72])[i];
                // Pieces 0-1 are drawn blue, 2-37 light and 38-57 dark.
                g.setColor(i < 2 ? 0x4060e0 : i < 38 ? 0xe8d0a0 : 0x6a3010);
                g.drawLine(piece[0], piece[1], piece[2], piece[3]);
                g.drawLine(piece[0] + 1, piece[1], piece[2] + 1, piece[3]);
            }
        }
        SimEntity cue = (SimEntity) ((SimEntity) match.slots[3]).slots[0];
        if (phase == 83 || phase == 86 || phase == 152) {
            int ballX = left + width + 44;
            g.setColor(0xf4f4f0);
            g.fillArc(ballX - 16, top + 4, 32, 32, 0, 360);
            g.setColor(0xd02020);
            // The tip offsets (cue.state[4], [5], 16.16) scale to a 13 px reach from the ball's
            // centre. For example, 0x8000 puts the dot 6 px to the right.
            g.fillArc(ballX - 3 + (cue.state[4] * 13 >> 16), top + 17 + (cue.state[5] * 13 >> 16), 6, 6, 0, 360);
        }
        if (phase == 83 && ((SimEntity[]) screen.slots[10])[screen.state[5]].state[0] == -1) {
            int y = top + length + 24;
            g.setColor(0x000000);
            g.fillRect(left - 12, y, width + 24, 14);
            g.setColor(0xf0c020);
            // cue.state[3] is the power as a 16.16 fraction: 0x10000 fills all width + 20 px of
            // the bar, and 0x8000 fills half.
            g.fillRect(left - 10, y + 2, (int) ((long) (width + 20) * cue.state[3] >> 16), 10);
        }
    }

    private static void paintChildren(SimEntity surface, SimEntity widget) {
        for (SimEntity child = (SimEntity) widget.slots[3]; child != null; child = (SimEntity) child.slots[0]) {
            paint(surface, child);
        }
    }

    // Loads the surface's origin and clip fields from its Graphics.
    private static void syncSurface(SimEntity surface) {
        Graphics g = (Graphics) surface.slots[7];
        surface.index = (short) g.getTranslateX();
        surface.flagA = (short) g.getTranslateY();
        surface.limit = (short) (g.getClipX() + surface.index);
        surface.flagB = (short) (g.getClipY() + surface.flagA);
        surface.phase = (short) g.getClipWidth();
        surface.ready = (short) g.getClipHeight();
    }

    // The typed codes that Actor.handleAction matches once '0' was held for 3 s (root.slots[9].slots[3]).
    // Per code: its kind (what it does), the number of digits typed after it (the number it reads),
    // state[1] (for kind 70, the store field set: 14 state[4], 15 state[0], 16 state[1]), its digits.
    private static final int[][] CODES = {
        { 153, 0, 17, 1, 5, 3 },       // 153: unlock every award, challenge and level
        { 27, 1, 17, 2, 7 },           // 27d: language d (the place in kind 69's list: 0 de ... 4 it)
        { 70, 1, 14, 7, 0, 1, 4 },     // 7014d: store.state[4] = d (0-3), then the main menu
        { 70, 1, 15, 7, 0, 1, 5 },     // 7015d: store.state[0] = d (0-2): the buy link
        { 70, 1, 16, 7, 0, 1, 6 },     // 7016d: store.state[1] = d (0-2): the catalogue link
        { 125, 2, 17, 1, 2, 5 },       // 125dd: dd more experience points for the current profile
        { 43, 0, 17, 4, 3 },           // 43: the free-memory readout on / off
        { 187, 0, 17, 1, 8, 7 },       // 187: the match's aim guide (slots[1]).enabled on / off
        { 23, 1, 17, 2, 3 },           // 23d: in a game of rule set 0/1: flag d, command 22
        { 58, 0, 17, 5, 8 },           // 58: its flag (mode) on / off
    };

    public static void initCodes(SimEntity[] codes) {
        for (int i = 0; i < CODES.length; i++) {
            int[] c = CODES[i];
            SimEntity code = new SimEntity(c[0]);
            int[] keys = new int[c.length - 3];
            for (int k = 0; k < keys.length; k++) {
                // Each digit is kept as 7 + the digit, so code 153 is stored as 8, 12, 10.
                keys[k] = 7 + c[3 + k];
            }
            code.slots[0] = keys;
            code.state[0] = keys.length;
            // state[0] is the number of keys, state[1] the store field (17 where none), and
            // state[2] the number of digits typed after the code.
            code.state[1] = c[2];
            code.state[2] = c[1];
            codes[i] = code;
        }
    }
}

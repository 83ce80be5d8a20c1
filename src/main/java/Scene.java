import java.util.Vector;

public final class Scene {

    // Unschedules entity from the root timeline (kind 49); the timeline compacts its list after the tick.
    public static void discard(SimEntity entity) {
        // A null entity is ignored.
        if (entity == null) {
            return;
        }
        // Nulling the entry instead of removing it keeps the other items at their places while the
        // timeline may be walking its list; mode 1 asks for the compaction. An entity that is not
        // scheduled changes nothing.
        SimEntity rootTimeline = (SimEntity) Engine.getRoot().slots[6];
        Vector items = (Vector) rootTimeline.slots[0];
        int i = items.indexOf(entity);
        if (i >= 0) {
            items.setElementAt(null, i);
            rootTimeline.mode = 1;
        }
    }

    // Rewinds a timeline (kind 49), resumes it and schedules it on the root timeline.
    public static void restartTimeline(SimEntity timeline) {
        // Cursor and state[2] go back to 0 before resume, so the timeline plays from its start and
        // not from where it stopped.
        timeline.state[0] = 0;
        timeline.state[2] = 0;
        Logic.resume(timeline);
        ByteChunk.schedule(timeline);
    }

    // Playback speed (16.16) of a timeline; negative runs it backwards.
    public static int getSpeed(SimEntity timeline) {
        return timeline.state[1];
    }

    // Releases one reference to the resource id in the cache tree.
    public static void releaseEntry(int id, SimEntity tree) {
        ByteChunk.refreshTree(thesimspool.getNode(id, tree), tree);
    }

    public static void setOffset(short offset, SimEntity panel) {
        panel.counters[1] = offset;
    }

    // Stage 0 of a screen change: the resources a screen holds while it is shown.
    public static void beginLayout(SimEntity screen) {
        // The five kinds skipped here are the same five that updatePaging skips and disposeNode
        // hands to Engine.dispose. A kind added to one of these lists must be added to the others.
        switch (screen.kind) {
        case 16:
        case 72:
        case 84:
        case 88:
        case 97:
            break;
        default: {
            // After a change of language (-102 shows the screen again) the screen takes its table
            // again, in the new language.
            SimEntity node = (SimEntity) screen.slots[1];
            // Bit 0x4000 marks a table tied to a language. Only a table built in another language
            // is released and built again, and its handle is read before refreshTree lets the node
            // go.
            if ((node.state[1] & 0x4000) != 0 && CommandDispatcher.getIndex(node) != ByteChunk.getLanguage()) {
                int handle = ByteChunk.getId(node);
                ByteChunk.refreshTree(node, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6]);
                CommandDispatcher.buildScreen(screen.state[0], handle, screen);
            }
            Actor.initComponents(screen);
            Actor.resetBuffers(screen);
            if (screen.slots[14] != null) {
                thesimspool.setParent((SimEntity) screen.slots[6], (SimEntity) screen.slots[14]);
            }
            thesimspool.fillView(screen);
            break;
        }
        }
    }

    // Stage 1: the new window (slots[5]) takes the screen's panel and starts ticking the screen.
    public static void openPanel(SimEntity screen) {
        SimEntity window = (SimEntity) screen.slots[5];
        thesimspool.setParent(window, (SimEntity) screen.slots[6]);
        ByteChunk.schedule(window);
    }

    // Stage 1, once the window is under the root: the main list follows its selection.
    public static void updatePaging(SimEntity screen) {
        switch (screen.kind) {
        case 16:
        case 72:
        case 84:
        case 88:
        case 97:
            break;
        default:
            if (screen.slots[18] != null) {
                Actor.layout((SimEntity) screen.slots[18]);
            }
            break;
        }
    }

    // The main list of the screen gets the input focus.
    public static void onLayout(SimEntity screen) {
        thesimspool.giveFocus((SimEntity) screen.slots[18], Engine.getRoot());
    }

    public static void finishNode(SimEntity screen) {
        Logic.resetNode(screen);
    }

    // The screen leaves the manager: one attach (Actor.attach) is done.
    public static void detachNode(SimEntity screen) {
        screen.state[2]--;
    }

    // A cache node whose entry is loaded.
    public static boolean isLoaded(SimEntity node) {
        return node.slots[0] != null;
    }

    public static void advance(int delta, SimEntity entity) {
        switch (entity.kind) {
        case 119: {
            // The marquee: the label runs from the right edge of the viewport to the left, 60 px/s.
            SimEntity viewport = (SimEntity) entity.slots[5];
            SimEntity label = thesimspool.getChildAt(0, viewport);
            entity.state[5] = entity.state[5] + delta;
            // state[5] is the milliseconds since the run began: after 2000 ms on a 128 px viewport
            // x = 128 - 120 = 8.
            short x = (short) (Actor.getWidth(viewport) - entity.state[5] * 60 / 1000);
            Engine.moveTo(x, ByteChunk.getY(label), label);
            // The run ends only once the label's right edge is past the left edge; the clock then
            // goes back to 0 for the next run.
            if (x + Actor.getWidth(label) < 0) {
                entity.state[5] = 0;
                Logic.stop(entity);
            }
            break;
        }
        default:
            entity.state[0] = entity.state[0] + delta;
            break;
        }
    }

    public static void syncNode(SimEntity entity) {
        switch (entity.kind) {
        case 164:
            // The replay restarts from the table as it is now: frame 0, shown and played.
            entity.state[1] = -1;
            thesimspool.recordFrame(entity);
            entity.state[0] = 0;
            entity.state[2] = 0;
            break;
        default:
            break;
        }
    }

    // The balls of the game screen's shot are moving (stroke 8, playback 9, simulation 10): the
    // game plays on while the screen gives way, which waits for them.
    public static boolean isShotMoving(SimEntity game) {
        int state = ((SimEntity) game.slots[13]).state[9];
        return state >= 8 && state <= 10;
    }

    // The cue moved (aim, tip, stroke): the table view is drawn again this tick.
    public static void refresh(SimEntity phase) {
        Logic.setReadyFlag(true, (SimEntity) phase.slots[2]);
    }

    // The view stops scrolling and is back at rest (ball in hand shows the whole table).
    public static void stop(SimEntity entity) {
        setOffset((short) 0, entity);
    }

    // The shooter and its group: "Player 1: Solids" (the open table while there is none); in
    // practice "Practice", in a challenge "Challenge: " and its goal (the challenge list's row).
    public static ByteChunk buildCaption(SimEntity game) {
        ByteChunk[] captions = (ByteChunk[]) game.slots[15];
        SimEntity shooter = (SimEntity) ((SimEntity) game.slots[13]).slots[3];
        int mode = CommandDispatcher.getGameMode((SimEntity) game.slots[13]);
        // Practice is tested before the mode, so a practice game never shows a goal or a player
        // name.
        if (Actor.isPractice((SimEntity) game.slots[13])) {
            return new ByteChunk(captions[2]);
        }
        // Mode 4 takes text 123, mode 5 text 124, and so on.
        if (mode > 2) {
            ByteChunk goal = new ByteChunk(captions[3]);
            ByteChunk.append(captions[22].data, goal);
            ByteChunk.append(CommandDispatcher.text(0x801E8035, 123 + mode - 4).data, goal);
            return goal;
        }
        ByteChunk text = new ByteChunk(thesimspool.getNameAt(ByteChunk.getId(shooter), game));
        if (mode == 2) {
            // 9-ball has no groups: whose turn it is.
            ByteChunk.append(CommandDispatcher.fromString(" ").data, text);
            ByteChunk.append(captions[21].data, text);
            return text;
        }
        ByteChunk.append(captions[22].data, text);
        // A shooter with no group yet (state[0] -1) shows caption 9; group g shows caption 18 + g.
        ByteChunk.append(captions[shooter.state[0] == -1 ? 9 : 18 + shooter.state[0]].data, text);
        return text;
    }

    // The view scrolls back to rest at the speed it scrolls away (Actor.update 97).
    public static void pulse(int delta, SimEntity panel) {
        // Shifting delta << 16 times 13107 back by 32 bits gives about delta / 5: delta 50 gives
        // 655350 >> 16 = 9 px.
        int step = (int) ((long) (delta << 16) * 13107 >> 16) >> 16;
        int offset = panel.counters[1];
        // The offset moves that far toward 0 from either side and stops at 0 without passing it.
        setOffset((short) (offset > step ? offset - step : offset < -step ? offset + step : 0), panel);
    }

    public static SimEntity findNode(int index, SimEntity entity) {
        return (SimEntity) entity.slots[index];
    }
}

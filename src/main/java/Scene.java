import java.util.Vector;

public final class Scene {

    // Unschedules entity from the root timeline (kind 49); the timeline compacts its list after the tick.
    public static void discard(SimEntity entity) {
        if (entity == null) {
            return;
        }
        SimEntity list = (SimEntity) Engine.getRoot().slots[6];
        Vector items = (Vector) list.slots[0];
        int i = items.indexOf(entity);
        if (i >= 0) {
            items.setElementAt(null, i);
            list.mode = 1;
        }
    }

    // Rewinds a timeline (kind 49), resumes it and schedules it on the root timeline.
    public static void clearSprite(SimEntity timeline) {
        timeline.state[0] = 0;
        timeline.state[2] = 0;
        Logic.resetState(timeline);
        ByteChunk.requestRepaint(timeline);
    }

    // Playback speed (16.16) of a timeline; negative runs it backwards.
    public static int getSignedValue(SimEntity timeline) {
        return timeline.state[1];
    }

    // Releases one reference to the resource id in the cache tree.
    public static void clearFlagBits(int id, SimEntity tree) {
        ByteChunk.refreshTree(thesimspool.getNode(id, tree), tree);
    }

    public static void setOffset(short offset, SimEntity panel) {
        panel.counters[1] = offset;
    }

    public static void beginLayout(SimEntity screen) {
        // TODO #3
    }

    public static void openPanel(SimEntity screen) {
        // TODO #3
    }

    public static void updatePaging(SimEntity screen) {
        // TODO #3
    }

    public static void onLayout(SimEntity screen) {
        // TODO #3
    }

    public static void finishNode(SimEntity screen) {
        // TODO #3
    }

    public static void detachNode(SimEntity screen) {
        // TODO #3
    }

    public static boolean isAlive(SimEntity node) {
        // TODO #3
        return false;
    }

    public static void advance(int delta, SimEntity entity) {
        // TODO #3
    }

    public static boolean flagSlot(int flag, SimEntity menu) {
        // TODO #4
        return false;
    }

    public static void syncNode(SimEntity entity) {
        // TODO #5
    }

    public static boolean isPaused(SimEntity game) {
        // TODO #5
        return false;
    }

    public static void refresh(SimEntity phase) {
        // TODO #5
    }

    public static void stop(SimEntity entity) {
        // TODO #5
    }

    public static ByteChunk buildFrame(SimEntity game) {
        // TODO #5
        return null;
    }

    public static void pulse(int delta, SimEntity panel) {
        // TODO #5
    }

    public static SimEntity findNode(int index, SimEntity entity) {
        // TODO #5
        return null;
    }
}

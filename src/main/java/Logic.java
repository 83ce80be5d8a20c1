public final class Logic {

    // Scratch rows for the kind-147 keyframe tracks: two rows of up to four channels.
    public static int[] colorTable = new int[8];

    // A timeline (kind 49) with enabled set is stopped.
    public static boolean isBusy(SimEntity timeline) {
        return timeline.enabled != 0;
    }

    public static boolean isReady(SimEntity timeline) {
        return !isBusy(timeline);
    }

    public static void updateState(SimEntity entity) {
        switch (entity.extra) {
        case 93:
        case 119:
            // TODO #3
            break;
        case 107:
            for (int i = 0; i < entity.state[2]; i++) {
                updateState(((SimEntity[]) entity.slots[2])[i]);
            }
            break;
        case 175:
            // TODO #7
            break;
        default:
            entity.enabled = 1;
            break;
        }
    }

    public static void resetState(SimEntity entity) {
        switch (entity.extra) {
        case 107:
            // TODO #3
            break;
        default:
            entity.enabled = 0;
            break;
        }
    }

    public static void setWeight(int speed, SimEntity timeline) {
        timeline.state[1] = speed;
    }

    public static void setReadyFlag(boolean flag, SimEntity entity) {
        entity.flagB = (short) (flag ? 1 : 0);
    }

    // The screen manager (kind 135) has an incoming screen.
    public static boolean isActive(SimEntity manager) {
        return manager.slots[1] != null;
    }

    public static int layoutSlots(boolean intro, boolean filtered, SimEntity list, SimEntity screen) {
        // TODO #3
        return 0;
    }

    public static void resetLayout(SimEntity screen) {
        // TODO #3
    }

    public static void resetNode(SimEntity screen) {
        // TODO #3
    }

    public static void clearChild(int index, SimEntity table) {
        // TODO #3
    }

    public static void planMoves(SimEntity entity) {
        // TODO #5
    }

    public static boolean isDefaultLocale(SimEntity player) {
        // TODO #5
        return false;
    }

    public static void setLevel(int delta, SimEntity player) {
        // TODO #5
    }

    public static void prepareEntity(SimEntity game) {
        // TODO #5
    }

    public static void resetView(int state, SimEntity panel) {
        // TODO #5
    }
}

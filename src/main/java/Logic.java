import java.util.Vector;

import javax.microedition.lcdui.Display;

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
            // Vibration: stop the one running now.
            Display.getDisplay(CommandDispatcher.midlet).vibrate(0);
            break;
        case 119:
            // A ticker is done with its text.
            entity.state[3] = 0;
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
            for (int i = 0; i < entity.state[2]; i++) {
                resetState(((SimEntity[]) entity.slots[2])[i]);
            }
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

    // Length in ms of the screen's intro (slots[15]) or outro (slots[16]) timeline: its longest
    // kind-147 track.
    public static int layoutSlots(boolean intro, boolean filtered, SimEntity list, SimEntity screen) {
        SimEntity timeline = (SimEntity) screen.slots[intro ? 15 : 16];
        Vector tracks = (Vector) timeline.slots[0];
        int length = 0;
        for (int i = 0; i < tracks.size(); i++) {
            SimEntity track = (SimEntity) tracks.elementAt(i);
            if (track != null && track.extra == 147 && ((short[]) track.slots[2])[5] > length) {
                length = ((short[]) track.slots[2])[5];
            }
        }
        return length;
    }

    public static void resetLayout(SimEntity screen) {
        ByteChunk.updateSoftkeys(screen);
    }

    // Stage 3: the shown screen's window, then its main list, get the input focus.
    public static void resetNode(SimEntity screen) {
        SimEntity root = Engine.getRoot();
        thesimspool.replaceChild((SimEntity) screen.slots[5], root);
        if ((SimEntity) screen.slots[18] != null) {
            Scene.onLayout(screen);
        }
    }

    // Stops animation index of a sequence table (slots[2] the animations).
    public static void clearChild(int index, SimEntity table) {
        SimEntity animation = ((SimEntity[]) table.slots[2])[index];
        updateState(animation);
        Scene.discard(animation);
    }

    public static void planMoves(SimEntity entity) {
        switch (entity.extra) {
        case 166:
            entity.state[0]++;
            break;
        default:
            // TODO #5
            break;
        }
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

/*
 * Static helpers that act on SimEntity nodes and choose their behaviour from each node's kind
 * code. update is the per-tick entry point: it advances one node and calls update again on the
 * nodes that node owns. Saving runs through encodeInto and writeState and loading through
 * decodeInto, all built on readByte, readShort and readInt, so each write sequence needs a read
 * sequence with the same order and widths. queueEvent packs input and lifecycle events into the
 * app's queue, and handleAction routes input events to handleEvent or handleInput; these set
 * fields that later update ticks act on. Ball motion is stepped in 16.16 fixed point by
 * updateMotion and started by strike, while shared subsystems are reached through
 * Engine.getRoot().slots[9] and the static renderQuality.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Reads and writes an entity's saved state, evaluates conditions against a dispatcher's
// current step and rotates fixed-point vectors.
// Static helpers that read entity data from buffers and streams, update entity state,
// queue input events, draw sprites and drive media playback.
public final class Actor {
    public SimEntity first;
    public short[] pixelData;
    /**
     * The SimEntity that clearSlots, releaseSlot, playHitSound and the save code treat as a sound
     * channel's state; the constructor creates it only for kind 1.
     */
    public SimEntity state;
    public Actor next;
    /**
     * When this Actor is used as a font by lookupPixel, index 1 holds the first character code,
     * index 2 the number of codes, and index 3 onward one byte per code; each entry is read
     * through a 0xFF mask.
     */
    public short[] values;
    public Engine state2;
    public byte flags;
    /**
     * Set from the constructor argument, truncated to a byte; the same argument picks which member
     * the constructor fills.
     */
    public byte kind;
    public Actor sibling;

    /**
     * Lays out the children first, because layoutChildren stores the right and left side pieces in
     * slots[5] and slots[6], and the two setHotkey calls then read those slots. countValue is
     * truncated to a byte for both calls, so values above 127 wrap to negative bytes.
     */
    public static void initSlots(SimEntity entity, int slotIndex, int countValue) {
        layoutChildren(entity);
        ByteChunk.selectTab(slotIndex, false, entity);
        CommandDispatcher.setHotkey((byte) countValue, (SimEntity) entity.slots[5]);
        CommandDispatcher.setHotkey((byte) countValue, (SimEntity) entity.slots[6]);
    }

    public static void setCount(int value, SimEntity entity) {
        // Entities whose kind is not 5 forward the count to the entity under the root's
        // slots[9].slots[7].
        if (entity.kind != 5) {
            setCount(value, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
            return;
        }
        entity.state[1] = value;
    }

    /**
     * True only when isReady holds, slots[2] exists and is occupied, and the profile holder's slot
     * entity at the parent's state[0] is also occupied. Occupied means that at least one of the
     * two timelines in slots[4] and slots[5] is not stopped. The && chain stops at the first
     * failed test, so later calls are not made.
     */
    private static boolean canUse(SimEntity entity) {
        if (isReady(entity) && entity.slots[2] != null && isOccupied((SimEntity) entity.slots[2])) {
            SimEntity active = Engine.getProfileHolder();
            if (isOccupied(ByteChunk.getSlotEntity(Engine.getParent(entity).state[0], active))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets state[1] to 55, clears state[0], state[3] and state[4], and gives slots[3] and slots[4]
     * fresh entities built with argument 33. state[2] and any higher entries keep their earlier
     * values.
     */
    public static void initialize(SimEntity entity) {
        entity.state[1] = 55;
        entity.state[4] = 0;
        entity.state[0] = 0;
        entity.state[3] = 0;
        entity.slots[4] = new SimEntity(33);
        entity.slots[3] = new SimEntity(33);
    }

    /**
     * Creates the stream entity over the chunk in slots[1] only once; a non-null slots[0] means
     * the work is already done. The stream is built with kind argument 79, which readByte and
     * readInt treat as a segmented input stream. Kind 4 entities then read an int array from it
     * and all others skip to the object, so the first read happens right after creation.
     */
    public static void ensureBuffer(SimEntity entity) {
        if (entity.slots[0] != null) {
            return;
        }
        SimEntity stream = new SimEntity((ByteChunk) entity.slots[1], 79);
        entity.slots[0] = stream;
        if (entity.kind != 4) {
            ByteChunk.skipToObject(entity);
            return;
        }
        thesimspool.readIntArray(entity);
    }

    /**
     * The holder's slot entity is disposed and the array entry at entity.state[0] cleared only
     * while that entry still refers to this entity and the slot is occupied. Releasing an entity
     * whose place was taken by another one therefore leaves the newer entry alone.
     */
    public static void release(SimEntity entity, SimEntity holder) {
        int offset = entity.state[0];
        SimEntity slotEntity = ByteChunk.getSlotEntity(offset, holder);
        if (isOccupied(slotEntity) && entity == ((SimEntity[]) holder.slots[5])[offset]) {
            thesimspool.disposeNode(slotEntity);
            ((SimEntity[]) holder.slots[5])[offset] = null;
        }
    }

    /**
     * Linear scan over the first state[1] children, comparing only the low byte of counters[4]; a
     * counters[4] of 0x105 matches value 5. Returns -1 when nothing matches, including when
     * state[1] is 0.
     */
    public static int indexOf(SimEntity entity, int value) {
        int count = entity.state[1];
        for (int i = 0; i < count; i++) {
            if ((byte) CommandDispatcher.getChild(i, entity).counters[4] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Flag indices 0, 1, 2 and 3 enable or disable the entities in owner slots 19, 17, 15 and 18
     * in that order; any other index does nothing.
     */
    private static void dispatchFlag(int idx, boolean value, SimEntity owner) {
        switch (idx) {
            case 0:
                Engine.setEnabled(value, (SimEntity) owner.slots[19]);
                break;
            case 1:
                Engine.setEnabled(value, (SimEntity) owner.slots[17]);
                break;
            case 2:
                Engine.setEnabled(value, (SimEntity) owner.slots[15]);
                break;
            case 3:
                Engine.setEnabled(value, (SimEntity) owner.slots[18]);
                break;
        }
    }

    /**
     * True when the first child of slots[5] is strictly wider than slots[5] itself. update's
     * kind-119 branch makes the same width comparison with >=, and its kind-142 branch uses this
     * method to decide on events 3 and 4.
     */
    private static boolean hasHigherLevel(SimEntity entity) {
        if (getWidth(thesimspool.getChildAt(0, (SimEntity) entity.slots[5])) > getWidth((SimEntity) entity.slots[5])) {
            return true;
        }
        return false;
    }

    /**
     * Adds the entries at offset in the int arrays held in slots[3] and slots[2]; handleAction
     * shows this sum as the first value of a stats row.
     */
    public static int sumAt(int offset, SimEntity entity) {
        return ((int[]) entity.slots[3])[offset] + ((int[]) entity.slots[2])[offset];
    }

    // Reads one row of packed elements (one or two bytes each) from source into dest.
    private static void unpackRow(int row, int[] dest, int destOffset, short[] source) {
        // source starts with a header: index 0 holds the number of keys, index 1 the elements per
        // row, index 2 the bytes per element, and the sorted keys begin at index 7. The packed row
        // data therefore starts right after those keys.
        int headerSize = source[0];
        int bytesPerElement = source[2];
        int elementCount = source[1];
        int dataStart = 7 + headerSize;
        // The row passes through ByteChunk.wrapIndex and is multiplied into a byte offset within
        // the data; for example row 2 with 3 one-byte elements starts at byte 6.
        int baseOffset = ByteChunk.wrapIndex(row, source) * bytesPerElement * elementCount;
        // For elements wider than one byte the byte offset is halved into a short index, and the
        // data start is added here once, so the loop can read source[baseOffset] directly.
        if (bytesPerElement > 1) {
            baseOffset = dataStart + (baseOffset >> 1);
        }
        for (int i = 0; i < elementCount; i++) {
            short element;
            if (bytesPerElement == 2) {
                element = source[baseOffset];
            } else {
                // One-byte elements are packed two per short. An even byte offset shifts by 8 and
                // takes the high byte, an odd one shifts by 0 and takes the low byte, and the byte
                // cast sign-extends. Byte offset 3 reads the low byte of short dataStart + 1.
                element = (byte) (source[dataStart + (baseOffset >> 1)] >> ((~baseOffset & 1) << 3));
            }
            baseOffset++;
            dest[i + destOffset] = element;
        }
    }

    public static SimEntity lockSlot(int index, SimEntity entity) {
        // Walks down slots[0] until it reaches the entity of kind 136, whose slots[0] is the
        // slot array.
        if (entity.kind != 136) {
            return lockSlot(index, (SimEntity) entity.slots[0]);
        }
        SimEntity slot = ((SimEntity[]) entity.slots[0])[index];
        // 33554432 is 0x2000000, the same phase value that encodeInto gives a kind-100 block
        // before writing it.
        thesimspool.setPhase(33554432, slot);
        return slot;
    }

    public static SimEntity pinSlot(int index, SimEntity entity) {
        if (entity.kind != 136) {
            return pinSlot(index, (SimEntity) entity.slots[0]);
        }
        SimEntity slot = ((SimEntity[]) entity.slots[0])[index];
        // 16777216 is 0x1000000, the phase value that decodeInto gives a kind-100 block before
        // reading it; apart from that value pinSlot makes the same walk as lockSlot.
        thesimspool.setPhase(16777216, slot);
        return slot;
    }

    public static void setFlag(boolean value, SimEntity entity) {
        // Only kind 134 forwards down slots[0]; every other entity writes the flag to the shared
        // sound manager.
        if (entity.kind != 134) {
            // The sound manager's mode stores the flag as 1 or 0, which hasActiveRoot reads back.
            // Setting it also stops the channel listed first in the manager's slots[1] through
            // clearSlots. queueEvent saves hasActiveRoot before it calls this with true on a
            // pause.
            thesimspool.getSoundManager().mode = (short) (value ? 1 : 0);
            if (value) {
                clearSlots(thesimspool.getSoundManager());
                return;
            }
            return;
        }
        setFlag(value, (SimEntity) entity.slots[0]);
    }

    public static void setValues4(int a, int b, int c, int d, SimEntity entity) {
        entity.state[0] = a;
        entity.state[1] = b;
        entity.state[2] = c;
        entity.state[3] = d;
    }

    public static void setBits(SimEntity entity, int value, SimEntity target) {
        int id = ByteChunk.getId(entity);
        // Each id owns a 2-bit field in state[7] at bit 2*id; the old field is cleared first
        // so the OR below cannot mix old and new bits, e.g. id 2 uses bits 4 and 5.
        int cleared = ~(3 << 2 * id) & target.state[7];
        target.state[7] = cleared;
        // value is not masked, so only values 0 to 3 stay inside this id's field.
        int merged = value << 2 * id | target.state[7];
        target.state[7] = merged;
    }

    /**
     * 0x15e has the bits for flag values 2, 4, 8, 16, 64 and 256, so a ball whose flags hold only
     * 1, 0x200 or 1024 is left as it is. A matching ball gets both needsCheck and needsMove set
     * and is passed to Engine.refresh.
     */
    public static void markDirty(CommandDispatcher ball) {
        if ((ball.flags & 0x15e) != 0) {
            ball.needsCheck = true;
            ball.needsMove = true;
            Engine.refresh(ball);
        }
    }

    // Advances one entity by a tick, dispatching on its kind.
    public static void update(int frame, int delta, SimEntity entity) {
        SimEntity child;
        SimEntity holder;
        int value;

        // delta is the time elapsed since the previous call, which the branches add to their own
        // timers such as state[0], state[2] or state[5]. frame is a time value handed down to
        // owned entities; a kind-49 timeline passes its own time state[2]. Several branches call
        // update with frame or delta 0 to apply one step at once.
        switch (entity.kind) {
        // Two timelines alternate. slots[5] runs until its time passes 3000 (2500 when mode is
        // set); then it stops and, if slots[4] is stopped, slots[4] starts at 750 with speed
        // -0x10000, which is -1.0 in 16.16. Once slots[5] is stopped, slots[4] going above 750, or
        // stopping with time still above 0, restarts slots[5] from 0. slots[4] falling below 0
        // finishes the action.
        case 8:
            if (Logic.isStopped((SimEntity) entity.slots[5])) {
                if (((SimEntity) entity.slots[4]).state[2] > 750 || (Logic.isStopped((SimEntity) entity.slots[4]) && ((SimEntity) entity.slots[4]).state[2] > 0)) {
                    if (!Logic.isStopped((SimEntity) entity.slots[4])) {
                        ((SimEntity) entity.slots[4]).enabled = 1;
                    }
                    ((SimEntity) entity.slots[5]).state[2] = 0;
                    Logic.resume((SimEntity) entity.slots[5]);
                    // The immediate update with frame and delta 0 applies time 0 to slots[5] in
                    // this same tick, instead of waiting for the next one.
                    update(0, 0, (SimEntity) entity.slots[5]);
                } else if (((SimEntity) entity.slots[4]).state[2] < 0) {
                    ByteChunk.finishAction(entity);
                }
            } else if (((SimEntity) entity.slots[5]).state[2] > (entity.mode != 0 ? 2500 : 3000)) {
                Logic.stop((SimEntity) entity.slots[5]);
                if (Logic.isStopped((SimEntity) entity.slots[4])) {
                    Logic.setSpeed(-0x10000, (SimEntity) entity.slots[4]);
                    ((SimEntity) entity.slots[4]).state[2] = 750;
                    Logic.resume((SimEntity) entity.slots[4]);
                    // Runs slots[4] once at time 750 so that its starting position takes effect in
                    // this tick.
                    update(750, 0, (SimEntity) entity.slots[4]);
                }
            }
            break;
        // Gives result 9 once the entity in child.slots[11] has state[1] at least equal to
        // state[2], or child.mode is set, and slots[1] also passes isInBounds. Until then the
        // child's physics is stepped by delta each tick.
        case 12:
            child = (SimEntity) ((SimEntity) entity.slots[2]).slots[2];
            if (((((SimEntity) child.slots[11]).state[1] - ((SimEntity) child.slots[11]).state[2] >= 0)
                    || (child.mode != 0)) &&
                    isInBounds((SimEntity) entity.slots[1])) {
                CommandDispatcher.setResult(9, entity);
            } else {
                ByteChunk.stepPhysics(delta, child);
            }
            break;
        // A nonzero child.limit at the start of a tick gives result 8. Otherwise, when the holder
        // is kind 46 (isComputer), planMoves runs every tick. child.limit is tested again after
        // that call, so the ready flag and node sync happen only in the tick where limit has
        // become nonzero and Logic.isPlanReady holds.
        case 13:
            child = (SimEntity) entity.slots[2];
            holder = (SimEntity) child.slots[3];
            if (child.limit != 0) {
                CommandDispatcher.setResult(8, entity);
            } else if (isComputer(holder)) {
                Logic.planMoves(holder);
                if (child.limit != 0 && Logic.isPlanReady(holder)) {
                    Logic.setReadyFlag(true, child);
                    Scene.syncNode((SimEntity) ((SimEntity) child.slots[2]).slots[11]);
                }
            }
            break;
        // child.state[4] and child.state[5] are read as a key and a hold time, the same pair
        // handleInput writes into a match. Only a hold longer than 250 nudges the cue ball here,
        // every tick with delta; handleEvent's kind-19 branch nudges once when the hold time is
        // 250 or less.
        case 19:
            child = (SimEntity) entity.slots[2];
            holder = (SimEntity) ((SimEntity) child.slots[2]).slots[11];
            if (child.state[4] != 0 && child.state[5] > 250) {
                ByteChunk.nudgeCueBall(child.state[4], delta, (SimEntity) child.slots[3]);
                Scene.syncNode(holder);
            }
            if (child.flagB != 0) {
                Scene.syncNode(holder);
            }
            // The place key is enabled exactly when cell 0 of child.slots[5] is free, and this is
            // recomputed on every tick.
            thesimspool.setPlaceKeyEnabled(thesimspool.isCellFree(0, (SimEntity) child.slots[5]), (SimEntity) ((SimEntity) entity.slots[0]).slots[4]);
            break;
        // Wrapper kinds pass frame and delta unchanged to the entity in slots[4]. update's
        // kind-135 branch builds such a wrapper (kind 141, or 168 for kind 97) around a screen and
        // points its slots[4] back at that screen.
        case 35:
        case 141:
        case 168:
        case 182:
            update(frame, delta, (SimEntity) entity.slots[4]);
            break;
        case 42:
        case 94:
        case 117:
        case 160:
        case 178:
            thesimspool.handleAction(frame, delta, entity);
            break;
        // Finishes as soon as slots[3] has neither of its two timelines running, that is when
        // isOccupied is false.
        case 45:
            if (!isOccupied((SimEntity) entity.slots[3])) {
                ByteChunk.finishAction(entity);
            }
            break;
        case 49: {
            int d = delta;
            // A kind-49 timeline: state[1] is its rate in 16.16 (0x10000 is normal speed),
            // state[0] the carried fraction, state[2] its time, and slots[0] a Vector of children,
            // each updated with that time. Nothing runs while Logic.isStopped holds for the
            // entity, but the compaction below still happens.
            if (!Logic.isStopped(entity)) {
                if (entity.state[1] != 0x10000) {
                    // fixed-point rate scaling; whole steps carry into d, the fraction stays in state[0]
                    entity.state[0] = entity.state[0] + (int) ((((long) (d << 16)) * entity.state[1]) >> 16);
                    // For example rate 0x8000 and delta 33 add 33 * 0x8000 = 0x108000 to state[0].
                    // That gives d = 16 with 0x8000, one half, left over; the next tick with delta
                    // 33 then yields 17.
                    d = entity.state[0] >> 16;
                    entity.state[0] = entity.state[0] - (d << 16);
                }
                entity.state[2] = entity.state[2] + d;
                value = entity.state[2];
                // Children added while the loop runs are still visited, because size() is read on
                // every pass, but they get delta 0 because they did not exist during the elapsed
                // time. Null entries are skipped.
                int origSize = ((Vector) entity.slots[0]).size();
                for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++) {
                    SimEntity item = (SimEntity) ((Vector) entity.slots[0]).elementAt(i);
                    if (item != null) {
                        if (i >= origSize) d = 0;
                        update(value, d, item);
                    }
                }
            }
            // With mode set, the null entries are removed at the end of the tick and mode goes
            // back to 0. [A, null, B, C] becomes [A, C, B], so the order of children is not kept.
            if (entity.mode != 0) {
                // compact out null entries by moving the last element into each gap
                Vector children = (Vector) entity.slots[0];
                int gap;
                while ((gap = children.indexOf(null)) != -1) {
                    SimEntity last = (SimEntity) children.elementAt(children.size() - 1);

                    children.setElementAt(last, gap);
                    children.removeElementAt(children.size() - 1);
                }
                entity.mode = 0;
            }
            break;
        }
        // state[5] counts the time since the last firing. After more than 3000, slots[5] is
        // discarded, the counter restarts at 0 and action -106 is handled, so this repeats about
        // every 3000; kind 84 below behaves the same way.
        case 72:
            entity.state[5] = entity.state[5] + delta;
            if (entity.state[5] > 3000) {
                Scene.discard((SimEntity) entity.slots[5]);
                entity.state[5] = 0;
                CommandDispatcher.handleAction(-106, entity);
            }
            break;
        case 76: {
            child = (SimEntity) ((SimEntity) entity.slots[2]).slots[2];
            entity.state[0] = entity.state[0] + delta;
            // state[0] is the elapsed time. The effect ends once it reaches 900, which is split
            // into three phases of 300 below.
            if (entity.state[0] >= 900) {
                ByteChunk.finishAction(entity);
            } else {
                holder = (SimEntity) ((SimEntity) ((SimEntity) entity.slots[2]).slots[3]).slots[0];
                // value is holder.state[3] scaled by 0x4c53 / 0x10000, about 0.298, and sets how
                // far holder.state[0] swings.
                value = (int) (((long) holder.state[3] * 0x4c53) >> 16);
                int k, l, m, d;
                // 0x3243f is 205887, the value acos uses for pi in 16.16. k's argument therefore
                // reaches pi/2 at time 300, and l's argument, built from m = state[0] - 300,
                // reaches pi/2 at time 600.
                k = 65536 - thesimspool.sin(16, (entity.state[0] * 0x3243f) / 600);
                m = entity.state[0] - 300;
                l = thesimspool.sin(16, (0x3243f * m) / 600);
                // Before 300, d follows k; from 600 on it follows l. In between, t = (m << 16) /
                // 300 runs from 0 to 0x10000 and fades linearly from k to l, so at time 450 t is
                // 0x8000 and each term counts half.
                if (entity.state[0] < 300) {
                    d = k;
                } else if (entity.state[0] < 600) {
                    int t = (m << 16) / 300;
                    d = (int) (((long) (65536 - t) * k) >> 16) + (int) (((long) t * l) >> 16);
                } else {
                    d = l;
                }
                // holder.state[0] becomes the base 0x087b plus d times value, and holder.mode is
                // set to 1 on every tick of the effect before the child's physics step.
                holder.state[0] = 0x087b + (int) (((long) d * value) >> 16);
                holder.mode = 1;
                ByteChunk.stepPhysics(delta, child);
            }
            break;
        }
        // While slots[1] is not locked, a state[0] chosen by handleEvent (8, 6 or 5) is reported
        // as the result. With state[0] still -1 and mode 0, the level in
        // slots[2].slots[3].slots[0] advances by delta and the meter is redrawn. handleInput sets
        // mode to 1 on key 5, which stops the level from changing.
        case 83:
            if (!Engine.isLocked((SimEntity) entity.slots[1])) {
                if (entity.state[0] != -1) {
                    CommandDispatcher.setResult(entity.state[0], entity);
                } else if (entity.mode == 0) {
                    Logic.setLevel(delta, (SimEntity) ((SimEntity) ((SimEntity) entity.slots[2]).slots[3]).slots[0]);
                    thesimspool.updatePowerMeter((SimEntity) entity.slots[1]);
                }
            }
            break;
        // Same 3000 timer, slot discard and action -106 as kind 72.
        case 84:
            entity.state[5] = entity.state[5] + delta;
            if (entity.state[5] > 3000) {
                Scene.discard((SimEntity) entity.slots[5]);
                entity.state[5] = 0;
                CommandDispatcher.handleAction(-106, entity);
            }
            break;
        // Follows kind 83: a state[0] chosen by handleEvent (7 or 5) becomes the result once
        // slots[1] is not held. Otherwise a key in child.state[4] with any nonzero hold time
        // rotates the camera by delta on each tick.
        case 86:
            if (!CommandDispatcher.isHeld((SimEntity) entity.slots[1])) {
                if (entity.state[0] != -1) {
                    CommandDispatcher.setResult(entity.state[0], entity);
                } else {
                    child = (SimEntity) entity.slots[2];
                    if (child.state[4] != 0 && child.state[5] > 0) {
                        ByteChunk.rotateCamera(child.state[4], child.state[5], delta, (SimEntity) child.slots[3]);
                    }
                }
            }
            break;
        case 97: {
            // Only the active child, slots[10][state[5]], is updated, and only while state[3] is 3
            // or Scene.isShotMoving holds.
            Logic.prepareEntity(entity);
            child = ((SimEntity[]) entity.slots[10])[entity.state[5]];
            if (entity.state[3] == 3 || Scene.isShotMoving(entity)) {
                update(frame, delta, child);
            }
            holder = (SimEntity) entity.slots[13];
            // holder.state[4] is the key handleInput stores and state[5] its hold time, grown here
            // by delta. handleEvent clears both, so state[5] measures how long the key has been
            // down.
            if (holder.state[4] != 0) {
                holder.state[5] = holder.state[5] + delta;
            }
            SimEntity top = (SimEntity) ((SimEntity) holder.slots[3]).slots[0];
            if (top.mode != 0) {
                Scene.refresh(child);
            }
            // When holder.flagB is set, the sprites in slots[9] are refreshed and the active
            // child's kind decides the extra step. Kind 19 stops its slots[1]; kind 196 selects
            // the frame listed in panel.slots[11] at panel.state[1], but only when
            // child.slots[1].slots[7] exists.
            if (holder.flagB != 0) {
                thesimspool.updateSprites((SimEntity) entity.slots[9]);
                switch (child.kind) {
                case 19:
                    Scene.stop((SimEntity) child.slots[1]);
                    break;
                case 196:
                    if (((SimEntity) child.slots[1]).slots[7] != null) {
                        SimEntity panel = (SimEntity) child.slots[2];
                        int frameIndex = ((int[]) panel.slots[11])[panel.state[1]];
                        thesimspool.selectFrame(frameIndex, (SimEntity) child.slots[1]);
                    }
                }
            }
            // the caption is built once, while the node is not yet marked ready
            if (((SimEntity) entity.slots[13]).ready == 0) {
                ByteChunk caption = null;
                ByteChunk suffix = null;

                // flags from state[6] choose the caption by a fixed priority: 0x1000, 0x2000,
                // 0x80, 0x100, 0x200, 0x4000, 0x8000, 0x10000, 0x20000, and after them the low
                // bits by gameMode. The first set bit wins, so flags 0x1080 use entry 26 of
                // slots[15].
                int gameMode = CommandDispatcher.getGameMode((SimEntity) entity.slots[13]);
                SimEntity shooter = (SimEntity) ((SimEntity) entity.slots[13]).slots[3];
                int flags = ((SimEntity) entity.slots[13]).state[6];
                ((SimEntity) entity.slots[16]).counters[1] = 0;
                if ((flags & 0x1000) != 0) {
                    caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[26]);
                } else if ((flags & 0x2000) != 0) {
                    caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[27]);
                } else if ((flags & 0x80) != 0) {
                    caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[9]);
                } else if ((flags & 0x100) != 0) {
                    caption = new ByteChunk(thesimspool.getNameAt(ByteChunk.getId(shooter), entity));
                    ByteChunk.append(CommandDispatcher.fromString(" ").data, caption);
                    ByteChunk.append(((ByteChunk[]) entity.slots[15])[21].data, caption);
                } else if ((flags & 0x200) != 0) {
                    // getId is taken as 0 or 1, and (id + 1) % 2 picks the other entry.
                    caption = new ByteChunk(thesimspool.getNameAt((ByteChunk.getId(shooter) + 1) % 2, entity));
                    ByteChunk.append(CommandDispatcher.fromString(" ").data, caption);
                    ByteChunk.append(((ByteChunk[]) entity.slots[15])[21].data, caption);
                } else if ((flags & 0x4000) != 0) {
                    // count is slots[13].slots[6].state[9]. A count of 2 outside rule set 2
                    // prefixes the player's name and entry 23; entry 7 follows for a count of 1
                    // and entry 6 otherwise. Any count other than 2 also gets Scene.buildCaption
                    // as a suffix.
                    int count;

                    SimEntity player = (SimEntity) ((SimEntity) entity.slots[13]).slots[3];
                    count = ((SimEntity) ((SimEntity) entity.slots[13]).slots[6]).state[9];
                    caption = new ByteChunk();
                    if ((thesimspool.getRuleSet((SimEntity) entity.slots[13]) != 2) && count == 2) {
                        ByteChunk.append(thesimspool.getNameAt(ByteChunk.getId(player), entity).data, caption);
                        ByteChunk.append(((ByteChunk[]) entity.slots[15])[23].data, caption);
                    }
                    ByteChunk.append(((ByteChunk[]) entity.slots[15])[5].data, caption);
                    ByteChunk.append(CommandDispatcher.fromString(" ").data, caption);
                    if (count == 1) {
                        ByteChunk.append(((ByteChunk[]) entity.slots[15])[7].data, caption);
                    } else {
                        ByteChunk.append(((ByteChunk[]) entity.slots[15])[6].data, caption);
                    }
                    if (((SimEntity) ((SimEntity) entity.slots[13]).slots[6]).state[9] != 2) {
                        suffix = Scene.buildCaption(entity);
                    }
                } else if ((flags & 0x8000) != 0) {
                    caption = Scene.buildCaption(entity);
                } else if ((flags & 0x10000) != 0) {
                    caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[32]);
                } else if ((flags & 0x20000) != 0) {
                    caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[33]);
                } else {
                    // This is reached only when none of the higher flag bits is set. gameMode
                    // values other than 0, 1 and 2 leave caption null.
                    switch (gameMode) {
                    case 0:
                    case 1:
                        if ((flags & 1) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[10].data, caption);
                        } else if ((flags & 2) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[11]);
                        } else if ((flags & 0x10) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[15].data, caption);
                        } else if ((flags & 0x20) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[16].data, caption);
                        } else if ((flags & 0x8) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[14].data, caption);
                        } else if ((flags & 0x4) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[13].data, caption);
                        }
                        break;
                    case 2:
                        if ((flags & 0x400) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[24]);
                        } else if ((flags & 1) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[10].data, caption);
                        } else if ((flags & 0x40) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[17].data, caption);
                        } else if ((flags & 0x10) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[15].data, caption);
                        } else if ((flags & 0x20) != 0) {
                            caption = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[22].data, caption);
                            ByteChunk.append(((ByteChunk[]) entity.slots[15])[16].data, caption);
                        }
                        break;
                    default:
                        break;
                    }
                }
                // ready is set even when no bit matched and caption stayed null, so a node whose
                // flags yield nothing is not retried until ready is reset.
                if (caption != null) {
                    thesimspool.setLabel(caption, suffix, entity);
                }
                ((SimEntity) entity.slots[13]).ready = 1;
            }
            // The remaining steps move the sprite in slots[9], driven by node = child.slots[13].
            // node.state[4] is the held key; it is forced to 1 when node.slots[6].state[9] is 2,
            // the entry of node.slots[11] at node.state[1] is nonzero and the slot index is 10.
            child = (SimEntity) entity.slots[9];
            SimEntity node = (SimEntity) child.slots[13];
            int id = ByteChunk.getSlotIndex(node);
            int selected = node.state[4];
            if (((SimEntity) node.slots[6]).state[9] == 2 && ((int[]) node.slots[11])[node.state[1]] != 0 && id == 10) {
                selected = 1;
            }
            // Slot indices 2, 3, 6 and 7 only pulse the sprite, then clear top.mode and the
            // holder's ready flag and leave; these are the same two closing steps as the normal
            // path.
            if (id != 5) {
                int slotIndex = ByteChunk.getSlotIndex(node);
                if ((slotIndex == 3) || (slotIndex == 5) || (slotIndex == 6) || (slotIndex == 7) || (slotIndex == 2)) {
                    Scene.pulse(delta, child);
                    top.mode = 0;
                    Logic.setReadyFlag(false, holder);
                    break;
                }
            }
            if (selected == 1 || selected == 2) {
                thesimspool.selectFrame(18, child);
                // dx is minus a fifth of delta in whole pixels, rounded toward minus infinity by
                // the arithmetic shift. Delta 50 gives 50 * 13107 = 655350 in 16.16, so dx is -10,
                // and key 2 flips it to +10.
                int dx = (short) (-(int) ((long) (delta << 16) * 13107 >> 16) >> 16);
                if (selected == 2) {
                    dx = -dx;
                }
                Scene.setOffset((short) (child.counters[1] + dx), child);
            } else {
                Scene.pulse(delta, child);
            }
            top.mode = 0;
            Logic.setReadyFlag(false, holder);
            break;
        }
        // System.gc runs before Runtime.freeMemory is read so values from different ticks are
        // comparable. The text child is rebuilt only when the value differs from the one kept in
        // state[1].
        case 102: {
            System.gc();
            int w = (int) Runtime.getRuntime().freeMemory();
            if (w != entity.state[1]) {
                child = (SimEntity) thesimspool.getItem(1, (SimEntity) ((SimEntity) entity.slots[1]).slots[0]);
                ByteChunk.setText(new ByteChunk(w), child);
                entity.state[1] = w;
            }
            break;
        }
        // Planning on slots[9].slots[1] runs on every tick. When that entity's slot index reaches
        // 9, this entity discards itself and clears the reference.
        case 105:
            child = (SimEntity) ((SimEntity) entity.slots[9]).slots[1];
            Logic.planMoves(child);
            if (ByteChunk.getSlotIndex(child) == 9) {
                Scene.discard(entity);
                ((SimEntity) entity.slots[9]).slots[1] = null;
            }
            break;
        // Updates the first state[2] entries of slots[2] with frame 0. Then, if an end time other
        // than -1 is set in state[1], entry 0 decides whether the group stops.
        case 107:
            for (int i = 0; i < entity.state[2]; i++) {
                update(0, delta, ((SimEntity[]) entity.slots[2])[i]);
            }
            // The two nested tests stop the group only when entry 0 runs forward (speed at least
            // 0) with time at or past state[1], or runs backward with time at or below 0; speed 1,
            // time 500 and end 500 stop it. With mode 0 it is resumed right after the stop, and
            // slots[0], if present, gets event 1 with state[0].
            if (-1 != entity.state[1]) {
                if ((Scene.getSpeed(((SimEntity[]) entity.slots[2])[0]) >= 0) || (((SimEntity[]) entity.slots[2])[0].state[2] > 0)) {
                    if ((Scene.getSpeed(((SimEntity[]) entity.slots[2])[0]) < 0) || (((SimEntity[]) entity.slots[2])[0].state[2] < entity.state[1])) {
                        break;
                    }
                }
                Logic.stop(entity);
                if (entity.mode == 0) {
                    Logic.resume(entity);
                }
                if (entity.slots[0] != null) {
                    thesimspool.onEvent(null, 1, entity.state[0], (SimEntity) entity.slots[0]);
                }
            }
            break;
        // In state 7 with mode 0, state[1] waits 3000; then the quality before setQuality(0, ...)
        // is saved in state[4], mode becomes 1 and both timers are cleared. Any other state
        // discards slots[0] while mode is 0, and with mode set clears the buffer once state[2]
        // reaches 3000. State 7 with mode set does nothing here.
        case 111:
            if ((entity.state[0] == 7) && (entity.mode == 0)) {
                entity.state[1] = entity.state[1] + delta;
                if (entity.state[1] >= 3000) {
                    value = setQuality(0, ((SimEntity) Engine.getRoot().slots[9]).state[0]);
                    entity.state[4] = value;
                    entity.mode = 1;
                    entity.state[3] = 0;
                    entity.state[2] = 0;
                }
            } else if ((entity.state[0] != 7) && (entity.mode == 0)) {
                Scene.discard((SimEntity) entity.slots[0]);
            } else if (entity.state[0] != 7) {
                entity.state[2] = entity.state[2] + delta;
                if (entity.state[2] >= 3000) {
                    ByteChunk.clearBuffer(entity);
                }
            }
            break;
        // If the first child of slots[5] is at least as wide as slots[5], Scene.advance moves it
        // on. Otherwise state[5] gathers delta until it reaches the limit in state[6], and then
        // the entity stops.
        case 119:
            if (getWidth(thesimspool.getChildAt(0, (SimEntity) entity.slots[5])) >= getWidth((SimEntity) entity.slots[5])) {
                Scene.advance(delta, entity);
            } else {
                entity.state[5] = entity.state[5] + delta;
                if (entity.state[5] >= entity.state[6]) {
                    Logic.stop(entity);
                }
            }
            // With counters[2] set and state[3] zero, slots[7] gets a fresh copy of
            // slots[8].slots[3], the chunk it held before is passed to setText, and the node is
            // synced. This repeats on every tick that meets the condition.
            if (entity.counters[2] != 0) {
                if ((entity.state[3] != 0) == false) {
                    ByteChunk last = (ByteChunk) entity.slots[7];
                    entity.slots[7] = new ByteChunk((ByteChunk) ((SimEntity) entity.slots[8]).slots[3]);
                    thesimspool.setText(last, entity);
                    Scene.syncNode(entity);
                }
            }
            break;
        case 122:
            Scene.advance(delta, entity);
            break;
        case 133: {
            boolean res;
            child = (SimEntity) entity.slots[2];
            SimEntity world = (SimEntity) child.slots[2];
            SimEntity playersPanel = (SimEntity) ((SimEntity) entity.slots[0]).slots[7];
            // res starts as whether any entry of world.slots[10].slots[5] still has flag 0x200.
            // Only while the players panel's stream is open are those entries rolled, and res then
            // becomes whether any is still rolling after this step.
            if (res = hasRollingBalls(world)) {
                if (ByteChunk.isStreamOpen(playersPanel)) {
                    res = rollRailBalls(delta, world);
                    Scene.syncNode((SimEntity) world.slots[11]);
                }
            }
            // With nothing rolling and the panel open, the panel's view is reset every time 800 of
            // time has gathered in state[2].
            if (!res && ByteChunk.isStreamOpen(playersPanel)) {
                entity.state[2] = entity.state[2] + delta;
                if (entity.state[2] >= 800) {
                    Logic.resetView(3, playersPanel);
                    entity.state[2] = 0;
                }
            }
            // res now says whether the action may end: the panel must be inactive, and entry 2 of
            // the root list must not be ready while in mid-run (time in range and reachedEnd
            // false).
            res = !isActive(playersPanel);
            SimEntity list = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[0];
            int pos = ((SimEntity[]) list.slots[2])[2].state[2];
            if (pos >= 0 && pos < ((int[]) list.slots[3])[2]) {
                if (Logic.isReady(((SimEntity[]) list.slots[2])[2]) && (!reachedEnd(2, list))) {
                    res = false;
                }
            }
            // state[0] is the wait: 4000 when slots[2].enabled is set, 2000 otherwise. Even then
            // the action finishes only once child.ready is set and slots[0].slots[16].state[3] is
            // 0.
            entity.state[0] = entity.state[0] + delta;
            if (((((SimEntity) entity.slots[2]).enabled != 0) && res && (entity.state[0] >= 4000)) ||
                    ((((SimEntity) entity.slots[2]).enabled == 0) && res && (entity.state[0] >= 2000))) {
                if ((child.ready != 0) && ((((SimEntity) ((SimEntity) entity.slots[0]).slots[16]).state[3] != 0) == false)) {
                    ByteChunk.finishAction(entity);
                }
            }
            break;
        }
        case 135: {
            int d;
            // slots[3] is the outgoing screen. Its state[3] goes from 3 to 4 in one tick and stays
            // at 4 until its exit has run. After that it is disposed, unless the next screen is
            // not yet pending; in that case the entity in root.slots[9].slots[9] is shown and
            // disposal waits.
            if (entity.slots[3] != null) {
                SimEntity outgoing = (SimEntity) entity.slots[3];
                // On leaving, the timeline kinds restart slots[16], and kinds 16, 72, 84, 88, 97
                // and 142 need no step. The rest pass their flag 32 to setFlagState and hide
                // slots[19] where it exists; kind 117 also hides slots[21].
                if (outgoing.state[3] == 3) {
                    boolean flagged = thesimspool.hasFlag(32, outgoing);
                    switch (outgoing.kind) {
                    case 11:
                    case 55:
                    case 56:
                    case 66:
                    case 156:
                    case 157:
                    case 184:
                        Scene.restartTimeline((SimEntity) outgoing.slots[16]);
                        break;
                    case 16:
                    case 72:
                    case 84:
                    case 88:
                    case 97:
                    case 142:
                        break;
                    case 42:
                    case 94:
                        Actor.setFlagState(flagged, outgoing);
                        if (outgoing.slots[19] != null) {
                            ByteChunk.setVisible(false, (SimEntity) outgoing.slots[19]);
                        }
                        break;
                    case 160:
                    case 178:
                        Actor.setFlagState(flagged, outgoing);
                        if (outgoing.slots[19] != null) {
                            ByteChunk.setVisible(false, (SimEntity) outgoing.slots[19]);
                        }
                        break;
                    case 117:
                        ByteChunk.setVisible(false, (SimEntity) outgoing.slots[21]);
                        Actor.setFlagState(flagged, outgoing);
                        if (outgoing.slots[19] != null) {
                            ByteChunk.setVisible(false, (SimEntity) outgoing.slots[19]);
                        }
                        break;
                    default:
                        Actor.setFlagState(flagged, outgoing);
                        break;
                    }
                    outgoing.state[3] = 4;
                }
                // The exit is complete at once for kinds 16, 72, 84 and 88, for kind 97 when
                // Scene.isShotMoving no longer holds, and for every other kind when the time of
                // slots[16] reaches state[6].
                if (outgoing.state[3] == 4) {
                    boolean res;
                    switch (outgoing.kind) {
                    case 16:
                    case 72:
                    case 84:
                    case 88:
                        res = true;
                        break;
                    default:
                        if (outgoing.kind != 97) {
                            res = ((SimEntity) outgoing.slots[16]).state[2] >= outgoing.state[6];
                        } else {
                            res = !Scene.isShotMoving(outgoing);
                        }
                        break;
                    }
                    if (res) {
                        // A screen queued in slots[2] (see attach) replaces the incoming slots[1];
                        // the node of the old incoming screen is detached first.
                        if (entity.slots[2] != null) {
                            Scene.detachNode((SimEntity) entity.slots[1]);
                            entity.slots[1] = entity.slots[2];
                            entity.slots[2] = null;
                        }
                        child = (SimEntity) entity.slots[1];
                        SimEntity root = Engine.getRoot();
                        // d is 1 when the incoming screen exists and is not yet pending, or when
                        // the incoming screen is the outgoing one and its slots[1] index differs
                        // from the current language. In that case root.slots[9].slots[9] is shown
                        // if it is not already active, and disposal waits for a later tick.
                        value = (child == null) ? 0 : (isPending(child) ? 0 : 1);
                        if ((value != 0) || ((child == outgoing) && (CommandDispatcher.getIndex((SimEntity) outgoing.slots[1]) != ByteChunk.getLanguage()))) {
                            d = 1;
                        } else {
                            d = 0;
                        }
                        holder = (SimEntity) ((SimEntity) root.slots[9]).slots[9];
                        if ((d != 0) && (!isActive(holder))) {
                            ByteChunk.setVisible(true, holder);
                        } else {
                            // Disposal unparents and disposes the outgoing screen, resets its
                            // phase to 0 and drops its wrapper in slots[5]. Kind 97 first copies
                            // the wrapper's counters[1] back into enabled, the reverse of the
                            // wrapper creation in phase 1.
                            child = (SimEntity) entity.slots[3];
                            thesimspool.setParent(null, child);
                            thesimspool.disposeNode(child);
                            child.state[3] = 0;
                            if (child.kind != 97) {
                                child.slots[5] = null;
                            } else {
                                if (child.slots[5] != null) {
                                    child.enabled = ((SimEntity) child.slots[5]).counters[1];
                                }
                                child.slots[5] = null;
                                child.slots[9] = null;
                            }
                            Scene.detachNode(child);
                            entity.slots[3] = null;
                            SimEntity panel = (SimEntity) ((SimEntity) root.slots[9]).slots[6];
                            // Each of the 55 widgets in root.slots[9].slots[6].slots[1] that is
                            // loaded, pending and has bit 0x4000 in state[1] is then unloaded when
                            // its index differs from the current language.
                            for (int idx = 0; idx < 55; idx++) {
                                SimEntity widget = ((SimEntity[]) panel.slots[1])[idx];
                                if (widget != null) {
                                    if (Scene.isLoaded(widget)) {
                                        if (isPending(widget)) {
                                            d = ((widget.state[1] & 0x4000) != 0) ? (CommandDispatcher.getIndex(widget) != ByteChunk.getLanguage() ? 1 : 0) : 0;
                                            if (d != 0) {
                                                CommandDispatcher.unload(widget);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The incoming screen in slots[1] goes through state[3] phases 0 to 3, at most one
            // phase step per tick, and only once no outgoing screen remains. slots[1] must be
            // non-null whenever the entity is active and slots[3] is empty.
            if (Logic.isActive(entity)) {
                if (entity.slots[3] == null) {
                    child = (SimEntity) entity.slots[1];
                    SimEntity root = Engine.getRoot();
                    // Phase 0 creates or releases four layout entries according to the child's
                    // flag 4. Bit 2 of options.state[0] records whether they are held, so each set
                    // is created or released once. The phase then sets the quality, starts the
                    // layout, and moves to phase 1 with the panel's mode restored.
                    if (child.state[3] == 0) {
                        // save current draw mode of layout panel
                        SimEntity layoutPanel = (SimEntity) ((SimEntity) root.slots[9]).slots[6];
                        short savedMode = layoutPanel.mode;
                        layoutPanel.mode = 1;
                        SimEntity options = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[17];
                        if (thesimspool.hasFlag(4, child) == false) {
                            if ((options.state[0] & 2) == 0) {
                                SimEntity layout = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
                                ByteChunk.createEntry(0x20004, layout);
                                ByteChunk.createEntry(0x801E8035, layout);
                                ByteChunk.createEntry(0x8001, layout);
                                ByteChunk.createEntry(0x30006, layout);
                                options.state[0] = options.state[0] | 2;
                            }
                        } else {
                            if ((options.state[0] & 2) != 0) {
                                SimEntity rootNode = Engine.getRoot();
                                SimEntity layout = (SimEntity) ((SimEntity) rootNode.slots[9]).slots[6];
                                Scene.releaseEntry(0x20004, layout);
                                Scene.releaseEntry(0x801E8035, layout);
                                Scene.releaseEntry(0x8001, layout);
                                SimEntity widgets = (SimEntity) ((SimEntity) rootNode.slots[9]).slots[11];

                                // Releasing also stops the music of the widgets entity, releases
                                // its channel, and frees owner.slots[1] before the last entry
                                // goes.
                                thesimspool.stopMusic(widgets);
                                releaseSlot(widgets);
                                SimEntity owner = (SimEntity) widgets.slots[1];
                                if (owner.slots[1] != null) {
                                    SimEntity panel = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
                                    ByteChunk.refreshTree((SimEntity) owner.slots[1], panel);
                                    owner.slots[1] = null;
                                }
                                Scene.releaseEntry(0x30006, layout);
                                options.state[0] = options.state[0] & ~2;
                            }
                        }
                        // Quality 0 is requested when the child has neither flag 4 nor flag 2, or
                        // when its id is 13, and 1 for all other children. A nonzero current
                        // setting in root.slots[9].state[0] keeps setQuality from changing it.
                        d = ((SimEntity) Engine.getRoot().slots[9]).state[0];
                        if (!thesimspool.hasFlag(4, child) && !thesimspool.hasFlag(2, child)) {
                            setQuality(0, d);
                        } else if (ByteChunk.getId(child) == 13) {
                            setQuality(0, d);
                        } else {
                            setQuality(1, d);
                        }
                        Scene.beginLayout(child);
                        child.state[3] = 1;
                        layoutPanel.mode = savedMode;
                    }
                    // Phase 1 waits for isPending. The first tick that passes builds the wrapper
                    // in slots[5] (kind 141, or 168 for kind 97 with counters[1] taken from
                    // enabled), sizes it to the root and opens the panel. The next tick attaches
                    // the child to the root, updates paging, starts its entry timeline and enters
                    // phase 2.
                    if (child.state[3] == 1 && isPending(child)) {
                        if (child.slots[5] == null) {
                            if (child.kind != 97) {
                                child.slots[5] = new SimEntity(141);
                            } else {
                                child.slots[5] = new SimEntity((SimEntity) child.slots[13], 168);
                                ((SimEntity) child.slots[5]).counters[1] = child.enabled;
                                child.slots[9] = child.slots[5];
                            }
                            SimEntity sprite = (SimEntity) child.slots[5];
                            sprite.slots[4] = child;
                            Engine.setBounds(CommandDispatcher.getX(root), ByteChunk.getY(root), getWidth(root), ByteChunk.getHeight(root), sprite);
                            Scene.openPanel(child);
                        } else {
                            thesimspool.setParent(Engine.getRoot(), child);
                            Scene.updatePaging(child);
                            child.state[3] = 2;
                            boolean flagged = thesimspool.hasFlag(32, child);
                            switch (child.kind) {
                            case 11:
                            case 55:
                            case 56:
                            case 66:
                            case 156:
                            case 157:
                            case 184:
                                Scene.restartTimeline((SimEntity) child.slots[15]);
                                break;
                            case 16:
                            case 72:
                            case 84:
                            case 88:
                            case 97:
                            case 142:
                                break;
                            default:
                                // For most kinds, the wait length state[5] is raised to the
                                // transition length and never lowered. With mode set and flag 32,
                                // the transition is measured against slots[18] rather than null.
                                boolean filtered = (child.slots[13] == null) ? false : true;
                                Scene.restartTimeline((SimEntity) child.slots[15]);
                                if ((child.mode != 0) && flagged) {
                                    int extent = Logic.transitionLength(true, filtered, (SimEntity) child.slots[18], child);
                                    child.state[5] = (extent > child.state[5]) ? extent : child.state[5];
                                } else {
                                    int extent = Logic.transitionLength(true, filtered, null, child);
                                    child.state[5] = (extent > child.state[5]) ? extent : child.state[5];
                                }
                                break;
                            }
                            ByteChunk.setVisible(false, (SimEntity) ((SimEntity) root.slots[9]).slots[9]);
                        }
                    } else if (child.state[3] == 2) {
                        // Phase 2 ends when the timeline in slots[15] has reached state[5], which
                        // also stops and discards that timeline; kinds 16, 72, 84, 88 and 97 end
                        // it at once.
                        if (child.kind != 16 &&
                                child.kind != 88 &&
                                child.kind != 97 &&
                                child.kind != 72 &&
                                child.kind != 84) {
                            d = (((SimEntity) child.slots[15]).state[2] >= child.state[5]) ? 1 : 0;
                            if (d != 0) {
                                SimEntity effect = (SimEntity) child.slots[15];
                                Logic.stop(effect);
                                Scene.discard(effect);
                            }
                        } else {
                            d = 1;
                        }
                        // Phase 3 makes the child current in slots[0] and frees slots[1] for the
                        // next screen, and clears root.state[1]. A screen queued in slots[2] goes
                        // straight to changeScreen; otherwise the child's kind decides which
                        // entries get focus or are reset.
                        if (d != 0) {
                            root.state[1] = 0;
                            entity.slots[0] = child;
                            entity.slots[1] = null;
                            child.state[3] = 3;
                            if (entity.slots[2] != null) {
                                thesimspool.changeScreen((SimEntity) entity.slots[2], child, entity);
                                entity.slots[2] = null;
                            } else {
                                switch (child.kind) {
                                case 11:
                                    thesimspool.giveFocus((SimEntity) child.slots[5], Engine.getRoot());
                                    if (child.kind != 142) {
                                        Scene.onLayout(child);
                                    } else {
                                        Logic.resetLayout(child);
                                    }
                                    break;
                                case 55:
                                case 56:
                                case 156:
                                case 157:
                                    thesimspool.giveFocus((SimEntity) child.slots[5], Engine.getRoot());
                                    thesimspool.giveFocus((SimEntity) child.slots[18], Engine.getRoot());
                                    break;
                                case 16:
                                case 66:
                                case 72:
                                case 84:
                                case 88:
                                case 97:
                                case 184:
                                    thesimspool.giveFocus((SimEntity) child.slots[5], Engine.getRoot());
                                    break;
                                case 117:
                                    ByteChunk.setVisible(true, (SimEntity) child.slots[21]);
                                    Logic.resetNode(child);
                                    break;
                                case 42:
                                case 94:
                                    Logic.resetNode(child);
                                    break;
                                case 160:
                                case 178:
                                    Logic.resetNode(child);
                                    break;
                                case 142:
                                    Logic.resetNode(child);
                                    if (child.kind != 142) {
                                        Scene.onLayout(child);
                                    } else {
                                        Logic.resetLayout(child);
                                    }
                                    break;
                                default:
                                    Scene.finishNode(child);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Unless a screen change is under way, slot 4 is discarded on every tick.
            if (!thesimspool.isChangingScreens(entity)) {
                Scene.discard((SimEntity) entity.slots[4]);
            }
            break;
        }
        // After the usual action handling, event 2 is sent while slots[14].state[3] is 0.
        // Otherwise, with flag 2, event 3 is sent when the wider first child of slots[14].slots[5]
        // has its left edge at or left of half of slots[9]'s width, and event 4 when its right
        // edge is.
        case 142:
            thesimspool.handleAction(frame, delta, entity);
            if (((SimEntity) entity.slots[14]).state[3] == 0) {
                thesimspool.onEvent((SimEntity) entity.slots[14], 2, entity.state[10], entity);
            } else if (thesimspool.hasFlag(2, entity)) {
                child = (SimEntity) entity.slots[14];
                if (hasHigherLevel(child) && (CommandDispatcher.getX(thesimspool.getChildAt(0, (SimEntity) child.slots[5])) <= (getWidth((SimEntity) child.slots[9]) / 2))) {
                    thesimspool.onEvent((SimEntity) entity.slots[14], 3, entity.state[10], entity);
                }
                child = (SimEntity) entity.slots[14];
                if (hasHigherLevel(child) && (CommandDispatcher.getX(thesimspool.getChildAt(0, (SimEntity) child.slots[5])) + getWidth(thesimspool.getChildAt(0, (SimEntity) child.slots[5])) <= (getWidth((SimEntity) child.slots[9]) / 2))) {
                    thesimspool.onEvent((SimEntity) entity.slots[14], 4, entity.state[10], entity);
                }
            }
            break;
        // A track sampler. slots[2] holds the keyed table, slots[1] the int output with a cached
        // copy at indices 8 to 11, slots[0] the target, and state[0] the command applied to that
        // target.
        case 147: {
            if (entity.slots[0] == null) break;

            short[] params = (short[]) entity.slots[2];
            int[] out = (int[]) entity.slots[1];
            int pos = frame;
            short channels = params[1];
            short period = params[5];
            int[] table = Logic.trackRows;

            // wrap the sample position into the period
            if (period != 0) {
                // Java's % keeps the sign of the dividend, so a negative frame is shifted up by
                // one period: frame -30 with period 100 gives 70.
                int wrapped = frame % period;
                if (wrapped < 0) wrapped += period;
                pos = wrapped;
            }

            // row is the last key not above pos. unpackRow writes that row's values into trackRows
            // from 0 and, with interpolation, the next row from 4, so at most four channels fit.
            int row = searchIndex(pos, params);

            unpackRow(row, table, 0, params);

            if (params[4] == 1) {
                // interpolate between this row and the next one
                unpackRow(row + 1, table, 4, params);
                int rowIndex = ByteChunk.wrapIndex(row, params);
                int nextIndex = ByteChunk.wrapIndex(row + 1, params);
                short start = params[7 + rowIndex];
                int last = params[7 + nextIndex];
                // When the next row has wrapped around to the start, last and, if needed, pos move
                // up by one period. Period 100, start 90, last 10 and pos 5 become last 110 and
                // pos 105.
                if (rowIndex > nextIndex) {
                    if (pos < last) pos += period;
                    last += period;
                }

                // r is the key span. Adding half of |r|, signed like sum, before the division
                // rounds to the nearest value: start 10, last 20, pos 15 and values 100 and 200
                // give (1500 + 5) / 10 = 150. A zero span keeps the first row's values.
                int r = last - start;

                if (r != 0) {
                    int half = r >> 1;
                    int c = half;
                    if (half < 0) {
                        c = -half;
                    }

                    for (int channel = 0; channel < channels; channel++) {
                        int sum = (last - pos) * table[channel] + (pos - start) * table[4 + channel];
                        table[channel] = (sum + ((sum < 0) ? (-c + 1) : c)) / r;
                    }
                }
            }

            for (int q = 0; q < channels; q++) {
                out[q] = table[q];
            }

            if (entity.slots[0] == null) break;

            // On the first pass applyCommand runs with apply false, which lets the target copy its
            // current value into the track as a base before anything is applied.
            if ((byte) entity.ready == 0) {
                applyCommand(entity.state[0], false, entity, (SimEntity) entity.slots[0]);
                entity.ready = 1;
            }

            // re-apply only when the first four values changed since the last apply
            boolean matches;
            // With enabled still 0 the values are applied once unconditionally and enabled becomes
            // 1; from then on the cached copy decides.
            if ((byte) entity.enabled != 0) {
                matches = false;
                for (int u = 0; u < 4; u++) {
                    if (((int[]) entity.slots[1])[8 + u] != ((int[]) entity.slots[1])[u]) {
                        matches = true;
                        break;
                    }
                }
            } else {
                matches = true;
            }
            if (matches) {
                applyCommand(entity.state[0], true, entity, (SimEntity) entity.slots[0]);
                for (int u = 0; u < 4; u++) {
                    ((int[]) entity.slots[1])[8 + u] = ((int[]) entity.slots[1])[0 + u];
                }
                entity.enabled = 1;
            }
            break;
        }
        // A hold of key 3 or 4 longer than 250 turns the aim on every tick through turnAim, which
        // ignores other keys. With top.mode set and root.slots[9].slots[16] enabled, the guide is
        // updated for the selected entity in child.slots[1].
        case 152: {
            child = (SimEntity) entity.slots[2];
            holder = (SimEntity) child.slots[3];
            SimEntity top = (SimEntity) holder.slots[0];
            if ((child.state[4] != 0) && (child.state[5] > 250)) {
                turnAim(child.state[4], child.state[5], delta, holder);
            }
            if ((top.mode != 0) && (((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16]).enabled != 0)) {
                SimEntity sel = (SimEntity) child.slots[1];
                thesimspool.updateGuide(Scene.findNode(2, top), true, sel);
            }
            break;
        }
        // Finishes only when none of the first slots[2].state[7] entries of slots[0].slots[14] is
        // occupied. The scan continues to index 0 even after a busy entry is found.
        case 159: {
            boolean res = true;
            int i = ((SimEntity) entity.slots[2]).state[7] - 1;
            while (i >= 0) {
                if (isOccupied(((SimEntity[]) ((SimEntity) entity.slots[0]).slots[14])[i])) {
                    res = false;
                }
                i--;
            }
            if (res) {
                ByteChunk.finishAction(entity);
            }
            break;
        }
        // Among the six children, those with counters[1] set are rebuilt while pending and keep
        // the entity alive while not. The entity discards itself once no flagged child is waiting,
        // which includes having no flagged child at all.
        case 165: {
            boolean topDone = true;
            for (int i = 0; i < 6; i++) {
                SimEntity sel = ByteChunk.getChildAt(i, entity);
                if (sel.counters[1] != 0) {
                    if (isPending(sel)) {
                        thesimspool.rebuildLayer(i, entity);
                    } else {
                        topDone = false;
                    }
                }
            }
            if (topDone) {
                Scene.discard(entity);
            }
            break;
        }
        case 196: {
            if (reachedEnd(0, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[0])) {
                Logic.stopAnimation(0, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[0]);
            }
            entity.state[0] = entity.state[0] + delta;
            SimEntity panel = (SimEntity) entity.slots[2];
            child = (SimEntity) panel.slots[2];
            holder = (SimEntity) ((SimEntity) panel.slots[2]).slots[11];
            int done;
            // With mode set the step animation is skipped: the child gets waitForFrames(500) and
            // holder.state[2] jumps to the final step state[1]. Otherwise the step is the time
            // since panel.state[8] divided by 32 and capped at holder.state[1], so 320 elapsed
            // gives step 10.
            if (entity.mode != 0) {
                ByteChunk.waitForFrames(500, child);
                holder.state[2] = holder.state[1];
                if (child.mode != 0) {
                    Scene.syncNode(holder);
                    thesimspool.syncIndex(panel);
                    Logic.setReadyFlag(true, panel);
                }
                done = 1;
            } else {
                ByteChunk.stepPhysics(delta, child);
                int elapsed = entity.state[0] - panel.state[8];
                int prev = holder.state[0];
                int step = Math.min(elapsed / 32, holder.state[1]);
                if (prev != step) {
                    holder.state[0] = step;
                    thesimspool.syncIndex(panel);
                    Logic.setReadyFlag(true, panel);
                    holder.state[2] = prev;
                }
                // done needs the step to be at its cap in a tick where it did not change, so
                // result 11 comes one tick after the last step, and only once child.mode is set.
                done = ((step >= holder.state[1]) && (prev == step)) ? 1 : 0;
            }
            if ((child.mode != 0) && done != 0) {
                CommandDispatcher.setResult(11, entity);
            }
            break;
        }
        // Acts only while counters[4] is set. state[1] counts down, and every 800 slots[4] is
        // shown if its mode is 0 and hidden otherwise. state[3], which turnToPage sets to 800,
        // counts down to a single scrollBy(1).
        case 197: {
            if (entity.counters[4] != 0) {
                entity.state[1] = entity.state[1] - delta;
                if ((entity.slots[4] != null) && (entity.state[1] <= 0)) {
                    boolean shown = isActive((SimEntity) entity.slots[4]) ? false : true;
                    if (entity.slots[4] != null) {
                        entity.state[1] = 800;
                        Engine.setShown(shown, (SimEntity) entity.slots[4]);
                    }
                }
                if (entity.state[3] > 0) {
                    entity.state[3] = entity.state[3] - delta;
                    if (entity.state[3] <= 0) {
                        thesimspool.scrollBy(1, entity);
                    }
                }
            }
            break;
        }
        // State 3 puts the panel back to step 0 once the time of slots[3] is at or below 0. State
        // 1 moves it to step 2 with 400 once that time reaches 400.
        case 198:
            if (entity.state[0] == 3) {
                if (((SimEntity) entity.slots[3]).state[2] <= 0) {
                    thesimspool.setPanelStep(0, 0, entity);
                }
            } else if ((entity.state[0] == 1) && (((SimEntity) entity.slots[3]).state[2] >= 400)) {
                thesimspool.setPanelStep(2, 400, entity);
            }
            break;
        default:
            break;
        }
    }

  /**
   * The lock on list guards its slot array. The loop bound of 1 means only index 0 is compared and
   * cleared.
   */
  public static void removeFromList(SimEntity entity, SimEntity list)
  {
    synchronized (list)
    {
      for (int i = 0; i < 1; i++)
      {
        if (((SimEntity[])list.slots[0])[i] == entity)
        {
          ((SimEntity[])list.slots[0])[i] = null;
          break;
        }
      }
      return;
    }
  }

  /**
   * Switches the controller at root.slots[9].slots[11], the same entity that decodeInto's kind-110
   * branch enables and setOption switches for kind 1.
   */
  public static void applyFlag(boolean enabled)
  {
    thesimspool.setEnabled(enabled, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[11]);
  }

  /**
   * Recolors engine from its source with the given bytes unless engine.format is 1, in which case
   * the method returns with nothing changed. setCell passes the palette bytes chosen by image and
   * palette.
   */
  public static void writeBytes(byte[] bytes, Engine engine)
  {
    if (engine.format != 1)
    {
      Engine.recolorImage(engine.source, bytes, engine);
      return;
    }
  }

  /**
   * Advances one ball by dt in 16.16 fixed point. flags 4 is the rolling state, with constant
   * deceleration toward a stop; any other value runs the sliding step, which switches to rolling
   * once the slip is small. vy is never changed here.
   */
  public static void updateMotion(int dt, CommandDispatcher body)
  {
    int velX = body.vx;
    int velY = body.vy;
    int velZ = body.vz;
    int startX = body.nextX;
    int x = startX;
    int startY = body.nextZ;
    int y = startY;
    int nextVelX;
    int nextVelZ;
    if (body.flags == 4)
    {
      // stopTime counts the remaining deceleration time. Once dt would use it all up, the body stops
      // outright instead of overshooting.
      if (body.stopTime > dt)
      {
        // decelX and decelZ were set when rolling began, as a fixed deceleration against the
        // direction of the velocity. A component whose magnitude falls to 66 or below, about
        // 0.001, snaps to 0.
        int decX = velX + (int)((long)body.decelX * dt >> 16);
        nextVelX = decX;
        int decZ = velZ + (int)((long)body.decelZ * dt >> 16);
        nextVelZ = decZ;
        int absX;
        if (decX < 0)
          absX = -decX;
        else
          absX = decX;
        if (absX <= 66)
          nextVelX = 0;
        int absZ;
        if (decZ < 0)
          absZ = -decZ;
        else
          absZ = decZ;
        if (absZ <= 66)
          nextVelZ = 0;
        // vy must be zero as well for the ball to stop. A nonzero vy keeps the ball in this branch
        // with no horizontal speed.
        if ((nextVelX == 0) && (velY == 0) && (nextVelZ == 0))
        {
          body.needsCheck = false;
          body.needsMove = false;
          body.flags = 1;
          body.spinX = 0;
          body.spinY = 0;
          body.spinZ = 0;
          body.lastSound = -1;
        }
        else
        {
          x = startX + (int)((long)nextVelX * dt >> 16);
          y = startY + (int)((long)nextVelZ * dt >> 16);
          // While rolling, spin follows the velocity exactly: spinZ is -vx and spinX is vz, each
          // times 1977996 / 0x10000, about 30.18.
          body.spinZ = (int)((long) -nextVelX * 1977996 >> 16);
          body.spinX = (int)((long)nextVelZ * 1977996 >> 16);
          body.stopTime -= dt;
        }
      }
      else
      {
        body.needsCheck = false;
        body.needsMove = false;
        body.flags = 1;
        nextVelX = 0;
        nextVelZ = 0;
        body.spinX = 0;
        body.spinY = 0;
        body.spinZ = 0;
        body.lastSound = -1;
      }
    }
    else
    {
      // aheadX and aheadZ are the slip. 2171 / 0x10000 is about 0.0331, close to 1 / 30.18, so a
      // spin that matches rolling cancels the velocity and the slip is near zero.
      int aheadX = velX + (int)((long)body.spinZ * 2171 >> 16);
      int aheadZ = velZ - (int)((long)body.spinX * 2171 >> 16);
      int distSq = (int)((long)aheadX * aheadX >> 16) + (int)((long)aheadZ * aheadZ >> 16);
      // 2621 is about 0.04 in 16.16, which means a slip speed of about 0.2; below it the ball
      // switches to rolling.
      if (distSq < 2621)
      {
        body.flags = 4;
        // Each Newton step computes (r + lenSq / r) / 2; because + binds tighter than >>, the
        // shift applies to the whole sum. For lenSq 4.0 (262144) the steps give 2.5, 2.05 and
        // 2.0006 and then settle at 2.0 (131072).
        int lenSq = (int)((long)velX * velX >> 16) + (int)((long)velZ * velZ >> 16);
        // fixed-point square root by Newton iteration
        int root1 = 65536 + (int)(((long)lenSq << 16) / 65536) >> 1;
        int root2 = root1 + (int)(((long)lenSq << 16) / root1) >> 1;
        int root3 = root2 + (int)(((long)lenSq << 16) / root2) >> 1;
        int root4 = root3 + (int)(((long)lenSq << 16) / root3) >> 1;
        int root5 = root4 + (int)(((long)lenSq << 16) / root4) >> 1;
        int length = root5 + (int)(((long)lenSq << 16) / root5) >> 1;
        int isZero;
        // length can reach zero when both velocities are zero. In that case decelX and decelZ keep
        // their earlier values, and stopTime becomes zero, so the recursive call takes the stop
        // branch.
        if (length == 0)
          isZero = 1;
        else
          isZero = 0;
        if (isZero == 0)
        {
          // 2^62 / length >> 30 equals 2^32 / length, the reciprocal of length in 16.16; length
          // 1.0 (65536) gives 65536. The deceleration is the unit velocity times -5786 / 0x10000,
          // about -0.0883.
          int inverse = (int)(4611686018427387904L / length >> 30);
          body.decelX = (int)((long)(int)((long)inverse * velX >> 16) * -5786 >> 16);
          body.decelZ = (int)((long)(int)((long)inverse * velZ >> 16) * -5786 >> 16);
        }
        // 742281 / 0x10000 is about 11.33, and 11.33 * 0.0883 is close to 1, so stopTime is the
        // time the constant deceleration needs to bring speed length down to zero.
        body.stopTime = (int)((long)length * 742281 >> 16);
        // A recursive call with flags now set to 4, so the same tick runs the deceleration branch
        // with the freshly computed decelX, decelZ and stopTime. It recurses once only, because the
        // state-4 branch never calls back here.
        updateMotion(dt, body);
        return;
      }
      // With d = distSq the factor is 4 (1 + d) / (1 + d (d + 6)) in 16.16: 4.0 at zero slip,
      // falling as the slip grows. The velocity then changes by -2 * factor * slip * dt.
      int factor = (int)(((long)(distSq + 65536 << 2) << 16) / (65536 + (int)((long)(distSq + 393216) * distSq >> 16)));
      int accelX = velX + (int)((long)(int)((long)(int)((long)factor * aheadX >> 16) * -131072 >> 16) * dt >> 16);
      nextVelX = accelX;
      int accelZ = velZ + (int)((long)(int)((long)(int)((long)factor * aheadZ >> 16) * -131072 >> 16) * dt >> 16);
      nextVelZ = accelZ;
      if (accelX < 0)
        accelX = -accelX;
      if (accelX <= 66)
        nextVelX = 0;
      int absZ;
      if (accelZ < 0)
        absZ = -accelZ;
      else
        absZ = accelZ;
      if (absZ <= 66)
        nextVelZ = 0;
      // flags 16 marks a ball that came to rest while sliding; otherwise the position moves by the
      // new velocity.
      if ((nextVelX == 0) && (nextVelZ == 0))
        body.flags = 16;
      else
      {
        x = startX + (int)((long)nextVelX * dt >> 16);
        y = startY + (int)((long)nextVelZ * dt >> 16);
      }
      // spinX and spinZ build up from the velocity change scaled by a constant factor. Note
      // the opposite sign order between the two lines, which matches the signs used for spinZ and
      // spinX in the look-ahead above.
      body.spinX += (int)((long)(velZ - nextVelZ) * 4944989 >> 16);
      body.spinZ += (int)((long)(nextVelX - velX) * 4944989 >> 16);
      // 4944989 is 2.5 times the 1977996 factor used for rolling spin. Balls whose flags hold 2
      // have their contacts rescheduled through Engine.rescheduleContacts.
      if (body.flags == 2)
        Engine.rescheduleContacts(body);
    }
    body.vx = nextVelX;
    body.vy = velY;
    body.vz = nextVelZ;
    body.nextX = x;
    body.nextZ = y;
    // spinY loses 50 * dt per tick while its magnitude is above 52429 (0.8), so dt 20 removes 1000
    // a tick; at or below that it is zeroed.
    int spin = body.spinY;
    if (spin < 0)
      spin = -spin;
    if (spin > 52429)
    {
      if (body.spinY > 0)
        body.spinY -= dt * 50;
      else
        body.spinY += dt * 50;
    }
    else
      body.spinY = 0;
    // The per-tick rotation deltas are written before placeItem, which reads rotationStep. The write
    // must come first.
    body.rotationStep.state[0] = (int)((long)body.spinX * dt >> 16);
    body.rotationStep.state[1] = (int)((long)body.spinY * dt >> 16);
    body.rotationStep.state[2] = (int)((long)body.spinZ * dt >> 16);
    thesimspool.rotate(body.rotationStep, 16, body.orientation);
    // needsMove is cleared on every path through the method, including the stop paths.
    body.needsMove = false;
  }

  /**
   * Stops the channel state of the first Actor in slots[1] while holding the sound manager lock,
   * the same lock setLooping and createPlayer take. Only index 0 is visited.
   */
  public static void clearSlots(SimEntity entity)
  {
    synchronized (thesimspool.getSoundManager())
    {
      for (int i = 0; i < 1; i++)
        Logic.stop(((Actor[])entity.slots[1])[i].state);
    }
  }

  public static boolean handleAction(SimEntity item, int event, int param, SimEntity owner)
  {
    boolean handled = false;
    // Events -128 to -125 and -122 act on items of type 51, where item.index (cast to a byte)
    // names the control. On -127, controls 1 and 7 apply the action, and with param 1 and owner
    // kind 87 controls 3, 7 and 11 refresh the stats row. Controls 5 and 14 swap or set frames.
    if ((event == -127) || (event == -126) || (event == -128) || (event == -125) || (event == -122))
    {
      SimEntity actionTarget = (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[19];
      if ((item instanceof SimEntity) && (CommandDispatcher.isType(item.kind, (short)51)))
      {
        byte kind = (byte)item.index;
        if (event == -127)
        {
          if (kind == 1)
            Engine.applyAction(item, param, actionTarget);
          else if (kind == 7)
          {
            SimEntity group = thesimspool.getChildAt(1, item);
            for (int n = group.state[1] - 1; n >= 0; n--)
              Engine.applyAction(CommandDispatcher.getChild(n, group), param, actionTarget);
          }
          // param 1 on event -127 also runs command 24 on the owner for controls 7, 8 and 11.
          if (param == 1)
          {
            if ((kind == 8) || (kind == 7) || (kind == 11))
              CommandDispatcher.handleAction(24, owner);
            if (((kind == 3) || (kind == 7) || (kind == 11)) && (owner.kind == 87))
            {
              // The stats row for slot is written by putting the list cursor at 4 + slot * 6
              // before six getItem(-1) calls, so slot 2 starts at 16. The values are the sum, the
              // slots[3] entry, the win percentage, and the entries of slots[7], slots[4] and
              // slots[5].
              int slot = ((SimEntity)owner.slots[18]).state[2];
              SimEntity table = (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[8];
              int[] values = new int[6];
              values[0] = sumAt(slot, table);
              values[1] = ((int[])table.slots[3])[slot];
              values[2] = Engine.winPercent(slot, table);
              values[3] = ((int[])table.slots[7])[slot];
              values[4] = ((int[])table.slots[4])[slot];
              values[5] = ((int[])table.slots[5])[slot];
              ((SimEntity)owner.slots[2]).state[1] = 4 + slot * 6;
              for (int n = 0; n < 6; n++)
              {
                SimEntity record = (SimEntity)thesimspool.getItem(-1, (SimEntity)owner.slots[2]);
                ByteChunk.setText(new ByteChunk(values[n]), record);
              }
            }
          }
        }
        if ((kind == 14) || (kind == 5))
        {
          SimEntity parent = thesimspool.getChildAt(0, item);
          SimEntity frameTarget = parent;
          // A kind-5 control toggles its parent's renderer between paired sprite frames: with
          // counters[3] set, 3 becomes 5 and 2 becomes 4; otherwise 5 goes back to 3 and 4 to 2.
          // Other frames stay as they are, and the entry created here is released by refreshTree.
          if ((event == -127) && (kind == 5))
          {
            Engine current = (Engine)parent.slots[3];
            SimEntity sprites = (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6];
            SimEntity sprite = ByteChunk.createEntry(131076, sprites);
            SimEntity frames = (SimEntity)sprite.slots[0];
            Engine frame3 = (Engine)thesimspool.getItem(3, frames);
            Engine frame2 = (Engine)thesimspool.getItem(2, frames);
            Engine frame5 = (Engine)thesimspool.getItem(5, frames);
            Engine frame4 = (Engine)thesimspool.getItem(4, frames);
            if (item.counters[3] != 0)
            {
              if (current == frame3)
                CommandDispatcher.bindRenderer(frame5, parent);
              else if (current == frame2)
                CommandDispatcher.bindRenderer(frame4, parent);
            }
            else if (current == frame5)
              CommandDispatcher.bindRenderer(frame3, parent);
            else if (current == frame4)
              CommandDispatcher.bindRenderer(frame2, parent);
            ByteChunk.refreshTree(sprite, sprites);
          }
          else if (kind == 14)
            frameTarget = thesimspool.getChildAt(1, item);
          // Event -125 shows frame 1 for param 1 and frame 0 otherwise, but only with counters[1]
          // set and ready slots. Event -126 shows frame 0 for param 1 and frame 2 otherwise,
          // without those checks.
          if ((item.counters[1] != 0) && (event == -125) && CommandDispatcher.isSlotsReady(item))
          {
            SimEntity pressTarget = frameTarget;
            int frame;
            if (param == 1)
              frame = 1;
            else
              frame = 0;
            CommandDispatcher.setFrame(frame, pressTarget);
          }
          if (event == -126)
          {
            int frame;
            if (param == 1)
              frame = 0;
            else
              frame = 2;
            CommandDispatcher.setFrame(frame, frameTarget);
          }
        }
      }
      // With owner flag 2, choosing control 1, 7, 8 or 11 moves the highlight panel of
      // owner.slots[7] onto the item. Its pieces are sized only while layout.enabled is 0; enabled
      // is then set, so later selections only reposition the panel.
      if (thesimspool.hasFlag(2, owner) && (event == -127) && (param == 1))
      {
        SimEntity layout = (SimEntity)owner.slots[7];
        if ((layout != null) && (item instanceof SimEntity) && CommandDispatcher.isType(item.kind, (short)51))
        {
          byte kind = (byte)item.index;
          if ((kind == 1) || (kind == 7) || (kind == 8) || (kind == 11))
          {
            if (layout.enabled == 0)
            {
              SimEntity itemParent = thesimspool.getChildAt(0, item);
              SimEntity header = thesimspool.getChildAt(0, (SimEntity)layout.slots[2]);
              SimEntity footer = thesimspool.getChildAt(2, (SimEntity)layout.slots[2]);
              SimEntity body = thesimspool.getChildAt(1, (SimEntity)layout.slots[2]);
              SimEntity bodyTop = thesimspool.getChildAt(0, body);
              SimEntity bodyMiddle = thesimspool.getChildAt(1, body);
              SimEntity bodyBottom = thesimspool.getChildAt(2, body);
              short bodyWidth = getWidth(body);
              // offset and footerOffset come from the row of the item's parent minus 7 and minus
              // 14 respectively. headerWidth is whatever remains of the panel's width after
              // offset.
              short offset = (short)(CommandDispatcher.getScreenPosition(itemParent)[0] - 7);
              short headerWidth = (short)(getWidth((SimEntity)layout.slots[2]) - offset);
              short height = 28;
              if (layout.mode != 0)
                height = ByteChunk.getHeight(item);
              short topHeight = ByteChunk.getHeight(bodyTop);
              // middleHeight is what remains of the row height between the body's top and bottom
              // pieces. height is 28 unless layout.mode asks for the item's own height.
              short middleHeight = (short)(height - topHeight - ByteChunk.getHeight(bodyBottom));
              short footerOffset = (short)(CommandDispatcher.getScreenPosition(itemParent)[0] - 14);
              setPosition(bodyWidth, height, body);
              Engine.moveTo((short)(offset - bodyWidth), (short)2, body);
              setPosition(bodyWidth, middleHeight, bodyMiddle);
              Engine.moveTo((short)0, (short)(middleHeight + topHeight), bodyBottom);
              setPosition(headerWidth, height, header);
              Engine.moveTo(offset, (short)2, header);
              Engine.moveTo(footerOffset, ByteChunk.pair(CommandDispatcher.getX(footer), ByteChunk.getY(footer))[1], footer);
              SimEntity panel = (SimEntity)layout.slots[2];
              setPosition(getWidth((SimEntity)layout.slots[2]), (short)(height + 4), panel);
            }
            // The panel is placed 2 above the item and shown only while the item's counters[3] is
            // set. The first time, its timeline in slots[1] is cleared and resumed.
            short top = (short)(CommandDispatcher.getScreenPosition(item)[1] - 2);
            SimEntity layoutPanel = (SimEntity)layout.slots[2];
            SimEntity indexPanel = (SimEntity)layout.slots[2];
            Engine.moveTo(ByteChunk.pair(CommandDispatcher.getX(indexPanel), ByteChunk.getY(indexPanel))[0], top, layoutPanel);
            Engine.setShown(item.counters[3] != 0, (SimEntity)layout.slots[2]);
            if (layout.enabled == 0)
            {
              ByteChunk.clearBuffer((SimEntity)layout.slots[1]);
              Logic.resume((SimEntity)layout.slots[1]);
              layout.enabled = 1;
            }
          }
        }
      }
    }
    switch (event)
    {
    // -125 with param 0 on an item with counters[1] set runs the command byte from counters[4],
    // and handled is what that call returns. setPressed posts -125 with param 0 on release, which
    // is the case handled here.
    case -125:
      {
        boolean consumed = false;
        if ((param == 0) && (item.counters[1] != 0))
          consumed = CommandDispatcher.handleAction((byte)item.counters[4], owner);
        handled = consumed;
        break;
      }
    // -121 counts as a release and -120 as a press. -119 skips both the code entry and the
    // fallbacks and only reaches the key 5 and 6 handling, as a press.
    case -121:
    case -120:
    case -119:
      {
        int releaseFlag;
        if (event == -121)
          releaseFlag = 1;
        else
          releaseFlag = 0;
        int isRelease = releaseFlag;
        handled = false;
        if (event != -119)
        {
          SimEntity input = (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[2];
          handled = false;
          if (releaseFlag == 0)
          {
            // While input.mode is set, keys 7 to 16 are appended to input.slots[1] and compared
            // against up to 17 codes in root.slots[9].slots[3]. Any other key in this mode clears
            // the typed keys, and every key in this mode is reported as handled.
            if (input.mode != 0)
            {
              input.state[2] = 0;
              int clearInput = 1;
              matching:
              {
                if ((param >= 7) && (param <= 16))
                {
                  int[] keys = (int[])input.slots[1];
                  int keyCount = input.state[3];
                  // The typed count in state[3] goes down only through ByteChunk.reset, which runs
                  // on a full match or when no code still matches the typed prefix.
                  input.state[3] = keyCount + 1;
                  keys[keyCount] = param;
                  SimEntity[] codes = (SimEntity[])((SimEntity)Engine.getRoot().slots[9]).slots[3];
                  // compare the typed keys against every known code
                  for (int n = 0; n < 17; n++)
                  {
                    SimEntity code = codes[n];
                    if (code != null)
                    {
                      int[] typed = (int[])input.slots[1];
                      int typedCount = input.state[3];
                      int[] pattern = (int[])code.slots[0];
                      int patternLength = code.state[0];
                      int digitCount = code.state[2];
                      // match is 0 when a typed key differs within the shared length, 2 when the
                      // typed count equals the pattern length plus the digit count, and 1 for a
                      // prefix still in progress. A pattern of length 3 with 2 digits matches
                      // fully after 5 keys.
                      int shorter = patternLength;
                      if (typedCount < patternLength)
                        shorter = typedCount;
                      int compareLength = shorter;
                      int pos = 0;
                      int match;
                      while (true)
                      {
                        if (pos >= compareLength)
                        {
                          if (typedCount == patternLength + digitCount)
                            match = 2;
                          else
                            match = 1;
                          break;
                        }
                        if (typed[pos] != pattern[pos])
                        {
                          match = 0;
                          break;
                        }
                        pos++;
                      }
                      if (match == 2)
                      {
                        if (code.mode != 0)
                          updateFlags(code);
                        else
                        {
                          int[] digits = (int[])input.slots[1];
                          int digitsEnd = input.state[3];
                          int digitsLength = code.state[2];
                          // Keys 7 to 16 stand for digits 0 to 9, and the last digitCount keys are
                          // read with the most significant first: keys 9 then 11 give 2 and then
                          // 24. A key outside that range adds -1 in its place.
                          int number = 0;
                          // read the trailing keys as a decimal number
                          for (int back = digitsLength - 1; back >= 0; back--)
                          {
                            int shifted = number * 10;
                            int key = digits[digitsEnd - 1 - back];
                            int digit;
                            if ((key >= 7) && (key <= 16))
                              digit = key - 7;
                            else
                              digit = -1;
                            number = shifted + digit;
                          }
                          // code.kind picks the effect. Kinds 187, 153, 58, 23, 43 and 125 set
                          // code.mode and act as below, kind 70 changes a setting chosen by
                          // state[1], and any other kind sets the language from number.
                          short codeId = code.kind;
                          if (codeId != 187)
                          {
                            if (codeId != 153)
                            {
                              if (codeId != 58)
                              {
                                if (codeId != 23)
                                {
                                  if (codeId != 43)
                                  {
                                    if (codeId != 125)
                                    {
                                      if (codeId != 70)
                                      {
                                        SimEntity context = Engine.getRoot();
                                        // number is used as an index into the language table only
                                        // when it is below 5.
                                        if (number < 5)
                                        {
                                          ByteChunk.setLanguage(((short[])((SimEntity)((SimEntity)context.slots[9]).slots[10]).slots[0])[number]);
                                          ByteChunk.handleCommand(-102, (SimEntity)((SimEntity)context.slots[9]).slots[5]);
                                        }
                                      }
                                      else
                                      {
                                        // State code 14 sets the level to 0 to 3 only when it
                                        // differs from the current one, while 15 and 16 set
                                        // settings.state[0] or state[1] to 0, 1 or 2. Other
                                        // numbers change nothing, but command -103 is sent in
                                        // every case.
                                        int stateCode = code.state[1];
                                        SimEntity context = Engine.getRoot();
                                        SimEntity settings = (SimEntity)((SimEntity)context.slots[9]).slots[13];
                                        if (stateCode == 14)
                                        {
                                          int value = number;
                                          if (((number == 0) || (number == 1) || (number == 2) || (number == 3)) && (settings.state[4] != value))
                                            Engine.setLevelValue(value, settings);
                                        }
                                        else if (stateCode == 15)
                                        {
                                          int value = number;
                                          if ((number == 0) || (number == 1) || (number == 2))
                                            settings.state[0] = value;
                                        }
                                        else if (stateCode == 16)
                                        {
                                          int value = number;
                                          if ((number == 0) || (number == 1) || (number == 2))
                                            settings.state[1] = value;
                                        }
                                        ByteChunk.handleCommand(-103, (SimEntity)((SimEntity)context.slots[9]).slots[5]);
                                      }
                                    }
                                    else
                                    {
                                      code.mode = 1;
                                      // Experience is added in steps of action 2 until
                                      // profile.state[3] reaches its old value plus number.
                                      SimEntity profile = (SimEntity)Engine.getProfileHolder().slots[2];
                                      int goal = profile.state[3] + number;
                                      int previous = -1;
                                      // The loop stops once the goal is reached, or when
                                      // addExperience no longer changes state[3]. The second
                                      // condition prevents an endless loop at the limit.
                                      while ((profile.state[3] < goal) && (profile.state[3] != previous))
                                      {
                                        previous = profile.state[3];
                                        ByteChunk.addExperience(2, profile);
                                      }
                                      updateFlags(code);
                                    }
                                  }
                                  else
                                  {
                                    code.mode = 1;
                                    Engine.showMemoryReadout(true, code);
                                  }
                                }
                                else
                                {
                                  code.mode = 1;
                                  SimEntity context = Engine.getRoot();
                                  // Outside rule set 2, a nonzero number switches code.enabled on
                                  // and 0 switches it off, and command 22 follows. Under rule set
                                  // 2 the code is turned back off through updateFlags.
                                  if (thesimspool.getRuleSet(ByteChunk.getFirstChild((SimEntity)((SimEntity)context.slots[9]).slots[7])) != 2)
                                  {
                                    int flag;
                                    if (number != 0)
                                      flag = 1;
                                    else
                                      flag = 0;
                                    code.enabled = (short)flag;
                                    ByteChunk.handleCommand(22, (SimEntity)((SimEntity)context.slots[9]).slots[5]);
                                  }
                                  else
                                    updateFlags(code);
                                }
                              }
                              else
                                code.mode = 1;
                            }
                            else
                            {
                              code.mode = 1;
                              // Unlocks indices 10 down to 0, each awarding experience only the
                              // first time, and sets entries 0 to 2 to state 2. It then fills all
                              // 12 entries of slots[1] with 1 and sets progress value 3 to
                              // entryCount - 1.
                              SimEntity stats = (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[8];
                              for (int k = 10; k >= 0; k--)
                                unlock(k, stats);
                              for (int k = 2; k >= 0; k--)
                                Engine.setEntryState(k, 2, stats);
                              for (int k = 11; k >= 0; k--)
                                ((int[])stats.slots[1])[k] = 1;
                              SimEntity progress = (SimEntity)Engine.getProfileHolder().slots[2];
                              ByteChunk.setValueAt(3, CommandDispatcher.entryCount - 1, progress);
                              updateFlags(code);
                            }
                          }
                          else
                          {
                            // Enables the first match's slots[1]; updateFlags for kind 187 is what
                            // clears it again.
                            code.mode = 1;
                            ((SimEntity)ByteChunk.getFirstChild((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[1]).enabled = 1;
                          }
                        }
                        ByteChunk.reset(input);
                        break matching;
                      }
                      // A prefix match on any code keeps the typed keys; input is reset only when
                      // no code still matches.
                      if (match == 1)
                        clearInput = 0;
                    }
                  }
                }
                if (clearInput != 0)
                  ByteChunk.reset(input);
              }
              handled = true;
            }
            else if ((param == 7) && (input.state[0] == 0))
            {
              // Outside entry mode, key 7 arms the entry while state[0] is 0: it records 7, resets
              // state[1] and clears the buffer in slots[0]. A release sets state[0] back to 0.
              input.state[0] = param;
              input.state[1] = 0;
              ByteChunk.clearBuffer((SimEntity)input.slots[0]);
            }
          }
          else
            input.state[0] = 0;
        }
        // Unhandled releases go to handleEvent and presses to handleInput; -119 is not passed on.
        if (!handled)
        {
          if (isRelease != 0)
            handled = handleEvent(param, owner);
          else if (event == -119)
            handled = false;
          else
            handled = handleInput(param, owner);
        }
        if (!handled)
        {
          // Keys 6 and 5 then press or release the key items in owner.slots[3] and owner.slots[4];
          // pressed is true for every event except a release.
          if (param == 6)
          {
            SimEntity key = (SimEntity)owner.slots[3];
            boolean pressed;
            if (isRelease == 0)
              pressed = true;
            else
              pressed = false;
            setPressed(pressed, key);
            handled = true;
            break;
          }
          if (param == 5)
          {
            SimEntity key = (SimEntity)owner.slots[4];
            boolean pressed;
            if (isRelease == 0)
              pressed = true;
            else
              pressed = false;
            setPressed(pressed, key);
            handled = true;
          }
        }
        break;
      }
    default:
      break;
    }
    return handled;
  }

  public static SimEntity zeroVector()
  {
    return Engine.newVector(0, 0, 0);
  }

  /**
   * Returns the first of the 11 entries of slots[0] that equals 1, the marker value unlock writes,
   * or -1 when none does.
   */
  public static int findFlaggedIndex(SimEntity entity)
  {
    int index = -1;
    for (int i = 0; i < 11; i++)
    {
      if (((int[])entity.slots[0])[i] == 1)
      {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Kind 174 reports whether its state[4] is nonzero; every other kind reports whether its mode is
   * nonzero.
   */
  public static boolean isFinished(SimEntity entity)
  {
    if (entity.kind != 174)
      return entity.mode != 0;
    if (entity.state[4] != 0)
      return true;
    return false;
  }

  public static boolean hasActiveRoot(SimEntity entity)
  {
    if (entity.kind != 134)
      return thesimspool.getSoundManager().mode != 0;
    // Entities of kind 134 are followed through slot 0 until a different kind is found. A cycle
    // would recurse without end.
    return hasActiveRoot((SimEntity)entity.slots[0]);
  }

  /**
   * The offset is read from source.state[0] before Engine.moveEntity runs, so node is attached at
   * the position source had before the move.
   */
  public static void relocate(SimEntity source, SimEntity node, SimEntity destination)
  {
    int offset = source.state[0];
    Engine.moveEntity(source, destination);
    thesimspool.attachNode(node, ByteChunk.getNode(offset, destination));
  }

    /**
     * Restores target's fields from the stream held by source, dispatching on target.kind; each
     * case must read fields in exactly the order and width that encodeInto writes them for the
     * same type.
     */
    public static void decodeInto(SimEntity source, SimEntity target) {
        switch (target.kind) {
            case 165: // '¥'
                // Bit 0x8000000 of source.state[1] gates the read; when it is clear nothing is
                // consumed and target keeps its current state.
                if ((source.state[1] & 0x8000000) != 0) {
                    // The nested reads take the slots[1] record and then the slots[3] record, the
                    // order encodeInto writes them, and slots[2] is pointed at slots[1]
                    // afterwards. Each nested call checks the same gate bit again.
                    decodeInto(source, (SimEntity) target.slots[1]);
                    if (((SimEntity) target.slots[1]).mode == 0) {
                        Engine.reset((SimEntity) target.slots[1]);
                    }
                    decodeInto(source, (SimEntity) target.slots[3]);
                    target.slots[2] = target.slots[1];
                }
                return;

            case 110: // 'n'
                if ((source.state[1] & 0x8000000) != 0) {
                    // The field order follows encodeInto's kind-110 branch: a byte, a short
                    // (written from the controller's limit and discarded here), two bytes, two
                    // shorts, a byte, an int language, five flag bytes and a short setting.
                    boolean enabled = readByte(source) == 1;
                    readShort(source);
                    readByte(source);
                    readByte(source);
                    readShort(source);
                    readShort(source);
                    boolean chunkActive = readByte(source) == 1;
                    int language = readInt(source);
                    target.limit = (short)(readByte(source) == 1 ? 1 : 0);
                    target.flagB = (short)(readByte(source) == 1 ? 1 : 0);
                    target.mode = (short)(readByte(source) == 1 ? 1 : 0);
                    target.enabled = (short)(readByte(source) == 1 ? 1 : 0);
                    target.ready = (short)(readByte(source) == 1 ? 1 : 0);
                    int setting = readShort(source);
                    target.state[0] = setting;
                    SimEntity controller = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11];
                    // Loading also applies the values: the controller is enabled from the first
                    // byte and its channel volume is set to 255.
                    thesimspool.setEnabled(enabled, controller);
                    CommandDispatcher.setVolume((short)255, ((Actor) controller.slots[0]).state);
                    ByteChunk.setActive(chunkActive, ByteChunk.getCurrent());
                    ByteChunk.setLanguage((short)language);
                }
                return;

            case 77: // 'M'
                if ((source.state[1] & 0x8000000) != 0) {
                    int activeValue = readByte(source);
                    target.mode = (short)(activeValue != 1 ? 0 : 1);
                    new ByteChunk();
                    // The name is saved padded with '0' characters to six. The first int is the
                    // real length, the second the padded count, and each character arrives as a
                    // short cut to a byte; substring then drops the padding, so Ann000 becomes Ann
                    // again.
                    int nameLength = readInt(source);
                    ByteChunk name = new ByteChunk();
                    int charCount = readInt(source);
                    for(int n = 0; n < charCount; n++)
                        ByteChunk.append(wrapByte((byte)readShort(source)).data, name);

                    copyStrings(ByteChunk.substring(0, nameLength, name), (ByteChunk)target.slots[3]);
                    // The first byte after the name is written from state[0] and is passed to
                    // setState rather than stored directly.
                    setState(readByte(source), false, target);
                    target.state[2] = readByte(source);
                    target.state[7] = readByte(source);
                    target.state[1] = readByte(source);
                    target.state[5] = readByte(source);
                    target.state[3] = readInt(source);
                    target.state[6] = readInt(source);
                    // This byte is the constant 1 that encodeInto writes and is skipped. slots[1]
                    // is replaced with a new entity built with argument 131 rather than restored
                    // from the stream.
                    readByte(source);
                    target.slots[1] = null;
                    target.slots[1] = new SimEntity(131);
                    for(int slot = 0; slot < 4; slot++)
                    {
                        boolean slotEnabled = readByte(source) == 1;
                        ((boolean[])target.slots[0])[slot] = slotEnabled;
                        int slotValue = readInt(source);
                        // Slot values are handed to setValueAt, while encodeInto reads them back
                        // from slots[4]; the two must agree on where each slot's value lives.
                        ByteChunk.setValueAt(slot, slotValue, target);
                    }

                    // The nested record in slots[2] comes last, matching encodeInto.
                    decodeInto(source, (SimEntity)target.slots[2]);
                }
                return;

            case 5: // '\005'
                if ((source.state[1] & 0x8000000) != 0)
                {
                    // The child's four slots[4] entries are cleared, and the child is detached and
                    // rebuilt before Engine.readState fills it from the bytes writeState wrote.
                    target.state[1] = readByte(source);
                    ByteChunk.clearEntity((SimEntity)target.slots[0]);
                    SimEntity child = (SimEntity)target.slots[0];
                    for(int n = 0; n < 4; n++)
                        ((SimEntity[])child.slots[4])[n] = null;

                    Engine.detach((SimEntity)target.slots[0]);
                    thesimspool.rebuild((SimEntity)target.slots[0]);
                    Engine.readState(source, (SimEntity)target.slots[0]);
                    Engine.update((SimEntity)target.slots[0]);
                }
                return;

            case 1: // '\001'
                if ((source.state[1] & 0x8000000) != 0)
                {
                    // The read order is interleaved per index: for i = 0, 1, 2 the values for
                    // slots 3, 2, 4, 6, 7 and 5. The whole record is 57 ints and 5 flag bytes, 233
                    // bytes.
                    for(int i = 0; i < 3; i++)
                    {
                        ((int[])target.slots[3])[i] = readInt(source);
                        ((int[])target.slots[2])[i] = readInt(source);
                        ((int[])target.slots[4])[i] = readInt(source);
                        ((int[])target.slots[6])[i] = readInt(source);
                        ((int[])target.slots[7])[i] = readInt(source);
                        ((int[])target.slots[5])[i] = readInt(source);
                    }

                    target.state[3] = readInt(source);
                    for(int i = 0; i < 11; i++)
                        ((int[])target.slots[0])[i] = readInt(source);

                    for(int i = 0; i < 3; i++)
                    {
                        for(int j = 0; j < 3; j++)
                            ((int[][])target.slots[9])[i][j] = readInt(source);

                        ((int[])target.slots[8])[i] = readInt(source);
                    }

                    for(int i = 0; i < 12; i++)
                        ((int[])target.slots[1])[i] = readInt(source);

                    target.state[2] = readInt(source);
                    target.mode = (short)(readByte(source) == 1 ? 1 : 0);
                    target.flagB = (short)(readByte(source) == 1 ? 1 : 0);
                    target.state[0] = readInt(source);
                    target.state[1] = readInt(source);
                    target.enabled = (short)(readByte(source) == 1 ? 1 : 0);
                    target.ready = (short)(readByte(source) == 1 ? 1 : 0);
                    target.limit = (short)(readByte(source) == 1 ? 1 : 0);
                }
                return;

            case 100: // 'd'
                thesimspool.setPhase(0x1000000, target);
                // This case is not gated by bit 0x8000000. The int flag goes to updateBits on the
                // target, so the target's 0x8000000 bit takes the saved value.
                boolean flagged = readInt(source) == 1;
                updateBits(flagged, target);
                byte[] buffer = (byte[])target.slots[0];
                int count = ByteChunk.countItems(target);
                // Copies count raw bytes straight from the source buffer at offset state[1] and
                // then advances that offset by the same count; the target buffer must hold at
                // least count bytes.
                System.arraycopy((byte[])source.slots[0], source.state[1], buffer, 0, count);
                source.state[1] += count;
                // Bit 67108864 (0x4000000) is cleared in target.state[1] once the block has been
                // loaded.
                int bits = setFlagBits(target.state[1], false, 67108864);
                target.state[1] = bits;
                return;

            // Any other kind reads two bytes into slots[0][0] and slots[0][1], matching
            // encodeInto's default branch.
            default:
                int index = 0;
                do
                {
                    if(index >= 2)
                        break;
                    ((int[])target.slots[0])[index] = readByte(source);
                    index++;
                } while(true);
                break;
        }
    }

    /**
     * 2227 - 56 is 2171, so the result is 198779 when enabled is set (adding 0x30000) and 8725
     * otherwise.
     */
    public static int sizeFor(SimEntity entity) {
        int i = entity.enabled != 0 ? 0x30000 : 6554;
        return (2227 - 56) + i;
    }

    /**
     * Tests the potted ball (its number and its pocket) against the pattern for entity.kind;
     * a match increments state[0], and most mismatches clear entity.mode.
     */
    public static void applyCondition(CommandDispatcher ball, SimEntity entity)
    {
        boolean matched;
        switch(entity.kind)
        {
        // Kind 89 records ball.id as potted in slots[0] and counts every pot in state[2]. A
        // nonzero ball also counts in state[11] when it fits the rules: matchesState in modes 0
        // and 1, CommandDispatcher.isSatisfied in mode 2.
        case 89: // 'Y'
            int ballNumber = ball.id;
            ((boolean[])entity.slots[0])[ballNumber] = true;
            entity.state[2]++;
            int mode = CommandDispatcher.getGameMode((SimEntity)entity.slots[2]);
            if(ballNumber != 0)
            {
                if(mode == 0 || mode == 1)
                {
                    if(matchesState(ballNumber, entity))
                        entity.state[11]++;
                } else
                if(mode == 2 && CommandDispatcher.isSatisfied(entity))
                    entity.state[11]++;
                // flagB latches on the first qualifying pot and is not recomputed later; ball 0
                // never sets it.
                if(entity.flagB == 0)
                    if(mode == 0 || mode == 1)
                    {
                        SimEntity match = ByteChunk.getFirstChild((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]);
                        int expected = ((SimEntity)match.slots[3]).state[0];
                        // An expected value of -1 counts any ball as complete, otherwise only a
                        // ball whose side (Engine.getSide) equals expected does.
                        if(expected == -1)
                            entity.flagB = 1;
                        else
                            entity.flagB = (short)(Engine.getSide(ballNumber) != expected ? 0 : 1);
                    } else
                    if(mode == 2)
                        entity.flagB = 1;
            }
            // Recurses into the chained entity in slots[3], so every entity in the chain sees the
            // same potted ball.
            if(entity.slots[3] != null)
                applyCondition(ball, (SimEntity)entity.slots[3]);
            return;

        // The pattern kinds below pair each listed ball id with the pocket side it must enter, and
        // a correct pocket increments state[0]. A ball id that is not listed clears mode, but a
        // listed ball in the wrong pocket only goes uncounted.
        case 64: // '@'
            matched = false;
            switch(ball.id)
            {
            case 1: // '\001'
                matched = ball.pocket.side == 2;
                break;

            case 2: // '\002'
                matched = ball.pocket.side == 3;
                break;

            case 3: // '\003'
                matched = ball.pocket.side == 2;
                break;

            default:
                entity.mode = 0;
                break;
            }
            if(matched)
                entity.state[0]++;
            return;

        case 95: // '_'
            matched = false;
            if(ball.id == 1)
                matched = ball.pocket.side == 5;
            else
            if(ball.id == 2)
                matched = ball.pocket.side == 3;
            else
                entity.mode = 0;
            if(matched)
                entity.state[0]++;
            return;

        case 145:
            matched = false;
            switch(ball.id)
            {
            case 1: // '\001'
                matched = ball.pocket.side == 2;
                break;

            case 2: // '\002'
                matched = ball.pocket.side == 3;
                break;

            case 3: // '\003'
                matched = ball.pocket.side == 4;
                break;

            case 4: // '\004'
                matched = ball.pocket.side == 5;
                break;

            case 5: // '\005'
                matched = ball.pocket.side == 0;
                break;

            case 6: // '\006'
                matched = ball.pocket.side == 1;
                break;

            default:
                entity.mode = 0;
                break;
            }
            if(matched)
                entity.state[0]++;
            return;

        case 30: // '\036'
            matched = false;
            switch(ball.id)
            {
            case 1: // '\001'
                matched = ball.pocket.side == 1;
                break;

            case 2: // '\002'
                matched = ball.pocket.side == 3;
                break;

            case 3: // '\003'
                matched = ball.pocket.side == 0;
                break;

            default:
                entity.mode = 0;
                break;
            }
            if(matched)
                entity.state[0]++;
            return;

        // Kinds 128 and 115 clear mode on any pot other than ball 1 in the named side, including
        // ball 1 entering a different side.
        case 128: // '\200'
            matched = false;
            if(ball.id == 1)
                matched = ball.pocket.side == 5;
            if(matched)
                entity.state[0]++;
            else
                entity.mode = 0;
            return;

        case 124: // '|'
            matched = false;
            switch(ball.id)
            {
            case 4: // '\004'
                matched = ball.pocket.side == 3;
                break;

            default:
                entity.mode = 0;
                break;
            }
            if(matched)
                entity.state[0]++;
            return;

        case 194:
            matched = false;
            switch(ball.id)
            {
            case 1: // '\001'
                matched = ball.pocket.side == 4;
                break;

            case 2: // '\002'
                matched = ball.pocket.side == 0;
                break;

            default:
                entity.mode = 0;
                break;
            }
            if(matched)
                entity.state[0]++;
            return;

        case 115: // 's'
            matched = false;
            if(ball.id == 1)
                matched = ball.pocket.side == 3;
            if(matched)
                entity.state[0]++;
            else
                entity.mode = 0;
            return;

        case 52: // '4'
            matched = false;
            switch(ball.id)
            {
            case 1: // '\001'
                matched = ball.pocket.side == 2;
                break;

            case 2: // '\002'
                matched = ball.pocket.side == 3;
                break;

            default:
                entity.mode = 0;
                break;
            }
            if(matched)
                entity.state[0]++;
            return;

        // Unknown kinds count every nonzero ball in state[0] and clear mode when ball 0 is potted.
        default:
            if(ball.id == 0)
                entity.mode = 0;
            else
                entity.state[0]++;
            break;
        }
    }

    /**
     * Resets state[3] and repaints the entity.
     */
    public static void restart(SimEntity entity)
    {
        entity.state[3] = 0;
        refresh(entity);
    }

    /**
     * The channel state is released before Engine.assign is called with null for the same Actor.
     */
    public static void releaseSlot(SimEntity entity)
    {
        CommandDispatcher.release(((Actor)entity.slots[0]).state);
        Engine.assign((Actor)null, (Actor)entity.slots[0]);
    }

    // Rotates (x, y, z) by the fixed-point quaternion held in rotation and stores the
    // rotated vector in the first three values of result.
    public static void multiplyMatrix(SimEntity result, int x, int y, int z, int bits, SimEntity rotation)
    {
        // The quaternion is stored with 28 fraction bits and shifted down to bits. t = q * (0, v)
        // is computed first, then t * conjugate(q) gives the rotated vector. With the identity (1
        // << 28, 0, 0, 0) that resetVector sets, x, y and z come back unchanged.
        int shift = 28 - bits;
        int qw = rotation.state[0] >> shift;
        int qx = rotation.state[1] >> shift;
        int qy = rotation.state[2] >> shift;
        int qz = rotation.state[3] >> shift;
        int tw = -((int)((long)qx * x >> bits) + (int)((long)qy * y >> bits) + (int)((long)qz * z >> bits));
        int tx = (int)((long)qw * x >> bits) + (int)((long)qy * z >> bits) - (int)((long)qz * y >> bits);
        int ty = (int)((long)qw * y >> bits) - (int)((long)qx * z >> bits) + (int)((long)qz * x >> bits);
        int tz = (int)((long)qw * z >> bits) + (int)((long)qx * y >> bits) - (int)((long)qy * x >> bits);
        result.state[0] = (int)((long)tx * qw >> bits) - (int)((long)tw * qx >> bits) - (int)((long)ty * qz >> bits) + (int)((long)tz * qy >> bits);
        result.state[1] = (int)((long)ty * qw >> bits) - (int)((long)tw * qy >> bits) + (int)((long)tx * qz >> bits) - (int)((long)tz * qx >> bits);
        result.state[2] = (int)((long)tz * qw >> bits) - (int)((long)tw * qz >> bits) - (int)((long)tx * qy >> bits) + (int)((long)ty * qx >> bits);
    }

    /**
     * Writes target's fields into stream; the order and widths must stay in
     * step with decodeInto for every type.
     */
    public static void encodeInto(SimEntity stream, SimEntity target) {
        switch (target.kind) {
            case 165: // '¥'
                // Writes the slots[1] and slots[3] records before setting the gate bit on the
                // stream; the nested calls set it too, and updateBits latches 0x4000000 on any
                // change.
                encodeInto(stream, (SimEntity) target.slots[1]);
                encodeInto(stream, (SimEntity) target.slots[3]);
                updateBits(true, stream);
                return;

            case 110: // 'n'
                SimEntity controller = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11];
                // extendedFlag is the controller's enabled state, which decodeInto restores
                // through setEnabled.
                short extendedFlag = controller.enabled;
                SimEntity controllerState = ((Actor) controller.slots[0]).state;
                short marked;
                // marked on the controller state is read while holding the lock object returned by
                // thesimspool.getSoundManager().
                synchronized (thesimspool.getSoundManager()) {
                    marked = controllerState.limit;
                }
                short language = ByteChunk.getLanguage();
                boolean chunkActive = isActive(ByteChunk.getCurrent());
                writeBoolean(extendedFlag != 0, stream);
                thesimspool.writeShort(marked, stream);
                // The zero byte, the false flag and the two zero shorts keep the layout that
                // decodeInto reads and skips.
                Engine.writeByte((byte) 0, stream);
                writeBoolean(false, stream);
                thesimspool.writeShort((short) 0, stream);
                thesimspool.writeShort((short) 0, stream);
                writeBoolean(chunkActive, stream);
                CommandDispatcher.writeInt(language, stream);
                writeBoolean(target.limit != 0, stream);
                writeBoolean(target.flagB != 0, stream);
                writeBoolean(target.mode != 0, stream);
                writeBoolean(target.enabled != 0, stream);
                writeBoolean(target.ready != 0, stream);
                thesimspool.writeShort((short) target.state[0], stream);
                updateBits(true, stream);
                return;

            case 77: // 'M'
                writeBoolean(target.mode != 0, stream);
                ByteChunk name = Engine.nameOf(target);
                int nameLength = ByteChunk.strlen(name.data);
                // Names are padded with '0' to six characters; a name of six or more gets no
                // padding because the loop then runs zero times.
                int padding = 6 - nameLength;
                ByteChunk padded = new ByteChunk(name);
                for (int n = 0; n < padding; n++) {
                    ByteChunk.append(CommandDispatcher.fromString("0").data, padded);
                }

                CommandDispatcher.writeInt(nameLength, stream);
                int paddedLength = ByteChunk.strlen(padded.data);
                CommandDispatcher.writeInt(paddedLength, stream);
                for (int n = 0; n < paddedLength; n++) {
                    thesimspool.writeShort((short) padded.data[n], stream);
                }

                Engine.writeByte((byte) target.state[0], stream);
                Engine.writeByte((byte) target.state[2], stream);
                Engine.writeByte((byte) target.state[7], stream);
                Engine.writeByte((byte) target.state[1], stream);
                Engine.writeByte((byte) target.state[5], stream);
                CommandDispatcher.writeInt(target.state[3], stream);
                CommandDispatcher.writeInt(target.state[6], stream);
                // The constant 1 fills the byte that decodeInto skips.
                Engine.writeByte((byte) 1, stream);
                for (int slot = 0; slot < 4; slot++) {
                    writeBoolean(((boolean[]) target.slots[0])[slot], stream);
                    CommandDispatcher.writeInt(((int[]) target.slots[4])[slot], stream);
                }

                encodeInto(stream, (SimEntity) target.slots[2]);
                updateBits(true, stream);
                return;

            case 100: // 'd'
                thesimspool.setPhase(0x2000000, target);
                // The block writes the target's own bit 0x8000000 as an int, then countItems raw
                // bytes, and clears 0x4000000 on the target. Unlike the other cases it does not
                // set the stream's gate bit.
                int flagged = (target.state[1] & 0x8000000) == 0 ? 0 : 1;
                CommandDispatcher.writeInt(flagged, stream);
                ByteChunk.write((byte[]) target.slots[0], ByteChunk.countItems(target), stream);
                int bits = setFlagBits(target.state[1], false, 67108864);
                target.state[1] = bits;
                return;

            case 5: // '\005'
                // writeState serialises slots[0], and decodeInto reads it back with
                // Engine.readState.
                Engine.writeByte((byte) target.state[1], stream);
                writeState(stream, (SimEntity) target.slots[0]);
                updateBits(true, stream);
                return;

            case 1: // '\001'
                // Same interleaved per-index layout as decodeInto's kind-1 branch, 233 bytes in
                // all.
                for (int i = 0; i < 3; i++) {
                    CommandDispatcher.writeInt(((int[]) target.slots[3])[i], stream);
                    CommandDispatcher.writeInt(((int[]) target.slots[2])[i], stream);
                    CommandDispatcher.writeInt(((int[]) target.slots[4])[i], stream);
                    CommandDispatcher.writeInt(((int[]) target.slots[6])[i], stream);
                    CommandDispatcher.writeInt(((int[]) target.slots[7])[i], stream);
                    CommandDispatcher.writeInt(((int[]) target.slots[5])[i], stream);
                }

                CommandDispatcher.writeInt(target.state[3], stream);
                for (int i = 0; i < 11; i++) {
                    CommandDispatcher.writeInt(((int[]) target.slots[0])[i], stream);
                }

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        CommandDispatcher.writeInt(((int[][]) target.slots[9])[i][j], stream);
                    }

                    CommandDispatcher.writeInt(((int[]) target.slots[8])[i], stream);
                }

                for (int i = 0; i < 12; i++) {
                    CommandDispatcher.writeInt(((int[]) target.slots[1])[i], stream);
                }

                CommandDispatcher.writeInt(target.state[2], stream);
                writeBoolean(target.mode != 0, stream);
                writeBoolean(target.flagB != 0, stream);
                CommandDispatcher.writeInt(target.state[0], stream);
                CommandDispatcher.writeInt(target.state[1], stream);
                writeBoolean(target.enabled != 0, stream);
                writeBoolean(target.ready != 0, stream);
                writeBoolean(target.limit != 0, stream);
                updateBits(true, stream);
                return;

            default:
                // The default writes the low byte of each of the first two ints of slots[0].
                for (int i = 0; i < 2; i++) {
                    Engine.writeByte((byte) ((int[]) target.slots[0])[i], stream);
                }

                return;
        }
    }

    // Serializes the state of entity into stream, recursing into child entities.
    private static void writeState(SimEntity stream, SimEntity entity) {
        switch (entity.kind) {
            // Sixteen records of nine ints each (flags, position, the four orientation components
            // and edge) sit between two state ints: 146 ints, 584 bytes in all.
            case 31: {
                CommandDispatcher.writeInt(entity.state[1], stream);
                for (int r = 0; r < 16; r++) {
                    CommandDispatcher ball = ((CommandDispatcher[]) entity.slots[0])[r];
                    CommandDispatcher.writeInt(ball.flags, stream);
                    CommandDispatcher.writeInt(ball.posX, stream);
                    CommandDispatcher.writeInt(ball.posY, stream);
                    CommandDispatcher.writeInt(ball.posZ, stream);
                    CommandDispatcher.writeInt(ball.orientation.state[0], stream);
                    CommandDispatcher.writeInt(ball.orientation.state[1], stream);
                    CommandDispatcher.writeInt(ball.orientation.state[2], stream);
                    CommandDispatcher.writeInt(ball.orientation.state[3], stream);
                    CommandDispatcher.writeInt(ball.edge, stream);
                }
                CommandDispatcher.writeInt(entity.state[0], stream);
                return;
            }
            case 140: {
                CommandDispatcher.writeInt(entity.state[3], stream);
                writeBoolean(entity.ready != 0, stream);
                writeBoolean(entity.enabled != 0, stream);

                // Groups are written in the order slots[1], slots[2], slots[0], four ints each.
                SimEntity[] groups = new SimEntity[3];
                groups[0] = (SimEntity) entity.slots[1];
                groups[1] = (SimEntity) entity.slots[2];
                groups[2] = (SimEntity) entity.slots[0];
                for (int i = 0; i < 3; i++) {
                    CommandDispatcher.writeInt(groups[i].state[0], stream);
                    CommandDispatcher.writeInt(groups[i].state[1], stream);
                    CommandDispatcher.writeInt(groups[i].state[2], stream);
                    CommandDispatcher.writeInt(groups[i].state[3], stream);
                }
                SimEntity state = (SimEntity) entity.slots[3];
                CommandDispatcher.writeInt(state.state[0], stream);
                CommandDispatcher.writeInt(state.state[1], stream);
                CommandDispatcher.writeInt(state.state[2], stream);
                CommandDispatcher.writeInt(entity.state[4], stream);
                CommandDispatcher.writeInt(entity.state[5], stream);
                CommandDispatcher.writeInt(entity.state[2], stream);
                CommandDispatcher.writeInt(entity.state[1], stream);
                return;
            }
            case 89: {
                Engine.writeByte((byte) entity.state[9], stream);
                Engine.writeByte((byte) entity.state[10], stream);
                CommandDispatcher.writeInt(entity.state[3], stream);
                writeBoolean(entity.flagB != 0, stream);
                writeBoolean(entity.ready != 0, stream);
                CommandDispatcher.writeInt(entity.state[6], stream);
                writeBoolean(entity.phase != 0, stream);
                Engine.writeByte((byte) entity.state[8], stream);
                CommandDispatcher.writeInt(entity.state[7], stream);
                return;
            }
            // For mode values 4 and 8..10, this branch changes entity.state[9] and other entity
            // state before serializing, so writing has side effects.
            case 186: {
                // State 4 is resolved before writing: 2 when slots[3] is active, 3 when it has a
                // ball in hand, else 5.
                if (entity.state[9] == 4) {
                    if (isActive((SimEntity) entity.slots[3])) {
                        entity.state[9] = 2;
                    } else if (CommandDispatcher.hasBallInHand((SimEntity) entity.slots[3])) {
                        entity.state[9] = 3;
                    } else {
                        entity.state[9] = 5;
                    }
                } else if (entity.state[9] >= 8 && entity.state[9] <= 10) {
                    // States 8 to 10 are settled before saving: the replay clock restarts, skills
                    // and the shot outcome of slots[6] are applied, the per-shot record is reset,
                    // and state 11 is written. A state of 11 only resets the record again.
                    SimEntity clock = (SimEntity) ((SimEntity) entity.slots[2]).slots[11];
                    // waits until the entity in slot 2 leaves mode 0
                    while (((SimEntity) entity.slots[2]).mode == 0) {
                        ByteChunk.waitForFrames(500, (SimEntity) entity.slots[2]);
                        clock.state[2] = clock.state[1];
                    }
                    Engine.restartReplay(clock);
                    SimEntity last = (SimEntity) entity.slots[6];
                    if ((Engine.getStatusBits(last) & 0xc) != 0) {
                        entity.enabled = 1;
                    }
                    CommandDispatcher.updateSkills(entity);
                    ByteChunk.applyShotOutcome(last.state[5], entity);
                    resetIndex(0, (SimEntity) entity.slots[2]);
                    entity.state[9] = 11;
                } else if (entity.state[9] == 11) {
                    resetIndex(0, (SimEntity) entity.slots[2]);
                }
                CommandDispatcher.writeInt(entity.state[6], stream);
                CommandDispatcher.writeInt(entity.state[9], stream);
                writeBoolean(entity.enabled != 0, stream);
                CommandDispatcher.writeInt(ByteChunk.getId((SimEntity) entity.slots[3]), stream);
                // entity.state[7] gives how many entries of the child array in slots[4] are
                // serialized, and it must not exceed the array length.
                for (int i = 0; i < entity.state[7]; i++) {
                    writeState(stream, ((SimEntity[]) entity.slots[4])[i]);
                }

                writeState(stream, (SimEntity) entity.slots[5]);
                writeState(stream, (SimEntity) entity.slots[6]);
                return;
            }
            // Other kinds write their state[0] byte and mode flag and then continue into slots[0],
            // so the chain has to end at one of the kinds above.
            default:
                Engine.writeByte((byte) entity.state[0], stream);
                writeBoolean(entity.mode != 0, stream);
                writeState(stream, (SimEntity) entity.slots[0]);
                return;
        }
    }

    /**
     * Kind 89 keeps its count of qualifying pots in state[11] (see applyCondition); other kinds
     * use state[6].
     */
    public static int getCounter(SimEntity entity) {
        if (entity.kind != 89) {
            return entity.state[6];
        }
        return entity.state[11];
    }

    /**
     * Kind 110 answers from limit and other kinds from mode. handleEvent uses this on a player to
     * choose state 6 or 5 for kind 83 and result 6 or 7 for kind 152.
     */
    public static boolean hasFlag(SimEntity entity) {
        if (entity.kind != 110) {
            return entity.mode != 0;
        }
        return entity.limit != 0;
    }

    // Handles an input event code for the entity; always returns false.
    public static boolean handleEvent(int code, SimEntity entity) {
        switch (entity.kind) {
            case 12:
            case 13:
            case 22:
            case 39:
            case 45:
            case 63:
            case 76:
            case 133:
            case 163:
            case 196:
                // These kinds only finish their action, and only on code 5.
                if (code == 5) {
                    ByteChunk.finishAction(entity);
                }
                return false;
            case 19: {
                SimEntity match = (SimEntity) entity.slots[2];
                // Code 5 is accepted only when cell 0 of match.slots[5] can hold the ball, giving
                // result 5.
                if (code == 5) {
                    if (thesimspool.canBallStay(0, (SimEntity) match.slots[5])) {
                        CommandDispatcher.setResult(5, entity);
                    }
                } else if (code == 1 || code == 2 || code == 3 || code == 4) {
                    // Cursor moves happen only while match.state[5] is at most 250, but facing
                    // still changes.
                    if (match.state[5] <= 250) {
                        ByteChunk.nudgeCueBall(code, 0, (SimEntity) ((SimEntity) entity.slots[2]).slots[3]);
                    }
                    // Codes 1, 2, 3 and 4 map to key indices 0, 2, 1 and 3 with false; handleInput
                    // uses the same mapping with true.
                    if (code == 1) {
                        ByteChunk.handleKey(0, false, (SimEntity) entity.slots[1]);
                    } else if (code == 2) {
                        ByteChunk.handleKey(2, false, (SimEntity) entity.slots[1]);
                    } else if (code == 3) {
                        ByteChunk.handleKey(1, false, (SimEntity) entity.slots[1]);
                    } else if (code == 4) {
                        ByteChunk.handleKey(3, false, (SimEntity) entity.slots[1]);
                    }
                }
                return false;
            }
            case 72:
            case 84:
            case 88:
                return false;
            case 83:
                // Acts only while slots[1] is unlocked and the slot index of slots[0].slots[7] is
                // 0. Code 5 closes and picks 8, code 7 closes and picks 6 or 5 by hasFlag, and
                // update's kind-83 branch turns that choice into the result.
                if (!Engine.isLocked((SimEntity) entity.slots[1])
                        && ByteChunk.getSlotIndex((SimEntity) ((SimEntity) entity.slots[0]).slots[7]) == 0) {
                    if (code == 5) {
                        thesimspool.setOpen(false, (SimEntity) entity.slots[1]);
                        entity.state[0] = 8;
                    } else if (code == 7) {
                        thesimspool.setOpen(false, (SimEntity) entity.slots[1]);
                        if (hasFlag((SimEntity) ((SimEntity) entity.slots[2]).slots[3])) {
                            entity.state[0] = 6;
                        } else {
                            entity.state[0] = 5;
                        }
                    }
                }
                return false;
            case 86:
                // Acts only while no choice has been made (state[0] is -1), slots[1] is not held
                // and the slot index is 0. Code 5 picks 7, code 7 picks 5, and direction codes go
                // to handleKey with false.
                if (entity.state[0] == -1 && !CommandDispatcher.isHeld((SimEntity) entity.slots[1])
                        && ByteChunk.getSlotIndex((SimEntity) ((SimEntity) entity.slots[0]).slots[7]) == 0) {
                    if (code == 5) {
                        thesimspool.setOpen(false, (SimEntity) entity.slots[1]);
                        entity.state[0] = 7;
                    } else if (code == 7) {
                        thesimspool.setOpen(false, (SimEntity) entity.slots[1]);
                        entity.state[0] = 5;
                    } else if (code == 1) {
                        ByteChunk.handleKey(0, false, (SimEntity) entity.slots[1]);
                    } else if (code == 2) {
                        ByteChunk.handleKey(2, false, (SimEntity) entity.slots[1]);
                    } else if (code == 3) {
                        ByteChunk.handleKey(1, false, (SimEntity) entity.slots[1]);
                    } else if (code == 4) {
                        ByteChunk.handleKey(3, false, (SimEntity) entity.slots[1]);
                    }
                }
                return false;
            case 97: {
                SimEntity match = (SimEntity) entity.slots[13];
                // Code 14 toggles ticker.ready at root.slots[9].slots[16] and applies the flag to
                // the match.
                if (code == 14) {
                    SimEntity ticker = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16];
                    ticker.ready = (short) (ticker.ready == 0 ? 1 : 0);
                    CommandDispatcher.applyFlag(true, match);
                }
                SimEntity playersPanel = (SimEntity) entity.slots[7];
                // Codes 25 and 6 leave the players panel alone. For other codes an open panel, or
                // one in state 1, has its view reset, and a closed panel in state 0 shows the
                // sides on code 10; a kind-8 panel resets its animations instead.
                if (code != 25 && code != 6) {
                    if (!ByteChunk.isStreamOpen(playersPanel) && playersPanel.state[0] != 1) {
                        if (playersPanel.state[0] == 0 && code == 10) {
                            if (playersPanel.kind != 8) {
                                showSides(playersPanel);
                            } else {
                                ByteChunk.resetAnimations(playersPanel);
                            }
                        }
                    } else {
                        Logic.resetView(3, playersPanel);
                    }
                }
                // The event always reaches the active child; afterwards the held key and hold time
                // are cleared, ending the hold that handleInput began.
                handleEvent(code, ((SimEntity[]) entity.slots[10])[entity.state[5]]);
                match.state[4] = 0;
                match.state[5] = 0;
                return false;
            }
            case 152: {
                SimEntity player = (SimEntity) ((SimEntity) entity.slots[2]).slots[3];
                // Code 5 gives result 6 or 7 by hasFlag, and code 7 gives 3 when the player has a
                // ball in hand. Other codes rotate the camera once, and only if the hold time in
                // slots[2].state[5] is at most 250.
                if (code == 5) {
                    if (hasFlag(player)) {
                        CommandDispatcher.setResult(6, entity);
                    } else {
                        CommandDispatcher.setResult(7, entity);
                    }
                } else if (code == 7 && CommandDispatcher.hasBallInHand(player)) {
                    CommandDispatcher.setResult(3, entity);
                } else if (((SimEntity) entity.slots[2]).state[5] <= 250) {
                    ByteChunk.rotateCamera(code, 0, 0, player);
                }
                return false;
            }
            case 159:
                if (code == 5) {
                    ByteChunk.finishAction(entity);
                }
                return false;
            default:
                return false;
        }
    }

    // Arccosine of x (with the given fraction bits) by the arcsine power series (x + x^3/6 +
    // 3x^5/40 + ...): pi/2 - asin(x) below one half, asin(sqrt(1 - x^2)) from there on;
    // 205887 is pi in 16.16 fixed point.
    public static int acos(int bits, int x) {
        // 1 << bits - 1 is one half, since - binds tighter than <<. For x = 0 with bits 16 the
        // series is 0 and the result is 102943, pi/2; for x = 1.0 the second branch takes the
        // series of sqrt(0) and returns 0.
        boolean belowHalf = x < 1 << bits - 1;
        if (!belowHalf) {
            x = isqrt(bits, (1 << bits) - (int) ((long) x * x >> bits));
        }
        // Each product is widened to long before the shift by bits, so the intermediate square of
        // a fixed-point value cannot overflow int; the narrowed result must still fit in int.
        int cube = (int) ((long) (int) ((long) x * x >> bits) * x >> bits);
        int fifth = (int) ((long) (int) ((long) cube * x >> bits) * x >> bits);
        // Coefficients 1/6, 3/40, 15/336 and 105/3456 are the first terms of the same power
        // series; integer division truncates each term toward zero.
        int cubeTerm = cube / 6;
        int fifthTerm = fifth * 3 / 40;
        int seventh = (int) ((long) (int) ((long) fifth * x >> bits) * x >> bits);
        int seventhTerm = seventh * 15 / 336;
        int ninthTerm = (int) ((long) (int) ((long) seventh * x >> bits) * x >> bits) * 105 / 3456;
        int rootValue = x + cubeTerm + fifthTerm + seventhTerm + ninthTerm;

        if (belowHalf) {
            int pi;
            // The 16.16 constant is rescaled to bits fraction bits; for bits < 16 the right shift
            // drops low bits, so precision falls with fewer fraction bits.
            if (bits == 16) {
                pi = 205887;
            } else if (bits < 16) {
                pi = 205887 >> 16 - bits;
            } else {
                pi = 205887 << bits - 16;
            }
            // pi >> 1 is pi/2 in the same fixed-point scale, e.g. 102943 when bits is 16.
            return (pi >> 1) - rootValue;
        } else {
            return rootValue;
        }
    }

    /**
     * Indices 2 and 3 read flags 1 and 2 of slots[0]; every other index counts as enabled.
     */
    public static boolean isSlotEnabled(int index, SimEntity entity) {
        if (index == 2) return ((boolean[]) entity.slots[0])[1];
        if (index == 3) return ((boolean[]) entity.slots[0])[2];
        return true;
    }

    /**
     * rotation.state[0..3] and w, x, y, z are treated as four fixed-point components with 28
     * fraction bits; each product is shifted back by 28 through a long to avoid int overflow.
     */
    public static SimEntity rotatePoint(int w, int x, int y, int z, int bits, SimEntity rotation) {
        // The three components are the vector part of (w, x, y, z) times the conjugate of
        // rotation, the second half of the q * v * conjugate(q) product in multiplyMatrix. Passing
        // in the t values from its first half gives the rotated vector.
        SimEntity result = Engine.newVector(
                (int) ((long) rotation.state[0] * x >> 28) - (int) ((long) rotation.state[1] * w >> 28)
                        - (int) ((long) rotation.state[3] * y >> 28) + (int) ((long) rotation.state[2] * z >> 28),
                (int) ((long) rotation.state[0] * y >> 28) - (int) ((long) rotation.state[2] * w >> 28)
                        + (int) ((long) rotation.state[3] * x >> 28) - (int) ((long) rotation.state[1] * z >> 28),
                (int) ((long) rotation.state[0] * z >> 28) - (int) ((long) rotation.state[3] * w >> 28)
                        - (int) ((long) rotation.state[2] * x >> 28) + (int) ((long) rotation.state[1] * y >> 28)
        );
        // Rescales the result from 28 fraction bits down to the given bits; bits must be at most
        // 28, since a negative shift count in Java is masked, not reversed.
        int depth = 28 - bits;
        result.state[0] = result.state[0] >> depth;
        result.state[1] = result.state[1] >> depth;
        result.state[2] = result.state[2] >> depth;
        return result;
    }

    // Sets mode to 1 and clears ready when value differs from whether mode is zero.
    public static void setFlagState(boolean value, SimEntity entity) {
        boolean current = (byte) entity.mode == 0;
        if (value != current) {
            entity.mode = 1;
            entity.ready = 0;
        }
    }

    public static boolean isPending(SimEntity target) {
        // Wrapping kinds recurse through the entity they hold until they reach a kind with a
        // direct readiness test; a null link makes the chain not pending.
        switch (target.kind) {
            case 16:
            case 84:
            case 88:
                return thesimspool.isTableReady(target);
            case 24:
            case 102:
                return target.slots[1] != null
                        && isPending((SimEntity) ((SimEntity) target.slots[1]).slots[0]);
            case 32:
                return target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 42:
            case 94:
            case 117:
            case 160:
            case 178:
                return isReady(target);
            case 72:
                return thesimspool.isTableReady(target)
                        && thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1]);
            case 78:
                // Kind 78 is pending only at mode 6, and the byte cast compares just the low byte
                // of mode.
                return (byte) target.mode == 6;
            case 97: {
                SimEntity resolver = Engine.getProfileHolder();
                // Every listed player's sprite must be ready, or the entity is not pending.
                for (int i = 0; i < ((SimEntity) target.slots[13]).state[7]; i++) {
                    SimEntity player = ByteChunk.getPlayer(i, target);
                    if (!CommandDispatcher.isReady(ByteChunk.findById(player.state[0], resolver))) {
                        return false;
                    }
                }
                // Once every listed player's sprite is ready, kind 97 also needs its table, its
                // slots[11] and the primary entity's slots[0] to be pending.
                if (thesimspool.isTableReady(target) && isPending((SimEntity) target.slots[11])) {
                    SimEntity primary = (SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1];
                    if (primary.slots[0] != null && isPending((SimEntity) primary.slots[0])) {
                        return true;
                    }
                }
                return false;
            }
            case 103:
                return target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 121:
            case 184:
                return isDefaultReady(target)
                        && thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1]);
            case 142:
                return isReady(target)
                        && thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1]);
            case 170:
                return target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 174:
                return target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 179:
            case 181:
                return target.slots[4] != null && isPending((SimEntity) target.slots[4]);
            default:
                return isDefaultReady(target);
        }
    }

    // Builds a configured child entity for the given tag; tags not handled here
    // fall back to ByteChunk.buildDefault.
    public static SimEntity buildItem(int tag, SimEntity navigator) {
        SimEntity result = null;
        SimEntity dialog = null;
        SimEntity textPage = null;
        SimEntity matrix = null;
        SimEntity match = ByteChunk.getFirstChild((SimEntity)
                ((SimEntity) Engine.getRoot().slots[9]).slots[7]);

        SimEntity root = Engine.getRoot();
        SimEntity matchHolder = (SimEntity) ((SimEntity) root.slots[9]).slots[7];
        SimEntity ticker = (SimEntity) ((SimEntity) root.slots[9]).slots[16];
        switch (tag) {
            // Each tag builds one entity and stores it in the variable for its role. At the end a
            // dialog wins over a text page, a text page over a matrix, and a matrix over result.
            case -78:
            case -53: {
                // When ticker.flagB is zero no entity is built, and the default builder supplies
                // the result after the frame is cleared.
                if (ticker.flagB != 0) {
                    SimEntity screen = new SimEntity(-78 == tag, 11);
                    result = screen;
                    CommandDispatcher.buildScreen(8, 1310760, screen);
                    break;
                }
                ByteChunk.clearFrame(-99, navigator);
                break;
            }
            case -77:
            case -76:
            case -75:
            case -74:
            case -73:
            case -72: {
                SimEntity page = new SimEntity(156);
                textPage = page;
                // -72 - tag runs from 0 to 5 over tags -72 to -77, so the two values go from 29 to
                // 34 and from 23 to 28.
                CommandDispatcher.setupTextPage(11, 1015839, 29 + (-72 - tag), 23 + (-72 - tag), 0, 7, -97, 6, page);
                break;
            }
            case -67: {
                SimEntity page = new SimEntity(156);
                textPage = page;
                CommandDispatcher.setupTextPage(15, 1015839, 18, 19, 0, 7, -97, 6, page);
                break;
            }
            case -50: {
                matrix = new SimEntity(151);
                CommandDispatcher.buildScreen(32, 1409067, matrix);
                matrix.slots[14] = new SimEntity(119);
                break;
            }
            case -46: {
                matrix = new SimEntity(184);
                CommandDispatcher.buildScreen(31, 1212453, matrix);
                matrix.slots[14] = new SimEntity(119);
                break;
            }
            case -45: {
                matrix = new SimEntity(3, 142);
                CommandDispatcher.buildScreen(27, 1146915, matrix);
                matrix.slots[14] = new SimEntity(false, 119);
                break;
            }
            case -42:
            case -43:
            case -44: {
                // tag + 45 gives 2 for -43 and 1 for -44, while -42 uses 0; -45 above uses 3 with
                // the same screen setup.
                matrix = new SimEntity(tag == -42 ? 0 : tag + 45, 142);
                CommandDispatcher.buildScreen(27, 1146915, matrix);
                matrix.slots[14] = new SimEntity(false, 119);
                break;
            }
            case -52: {
                SimEntity screen = new SimEntity(87);
                CommandDispatcher.buildScreen(34, 1474605, screen);
                result = screen;
                break;
            }
            case -51: {
                SimEntity screen = new SimEntity(55);
                CommandDispatcher.buildScreen(35, 1507374, screen);
                result = screen;
                break;
            }
            case -26: {
                SimEntity screen = new SimEntity(84);
                CommandDispatcher.buildScreen(2, 819225, screen);
                result = screen;
                break;
            }
            case -14: {
                SimEntity question = new SimEntity(130);
                dialog = question;
                CommandDispatcher.setupQuestion(25, 1048608, -28, -97, 9, question);
                break;
            }
            case -13: {
                SimEntity question = new SimEntity(130);
                dialog = question;
                // The chosen slot value depends on whether the match is busy at build
                // time.
                int slot = CommandDispatcher.isBusy(match) ? -29 : -96;
                CommandDispatcher.setupQuestion(24, 1048608, slot, -97, 8, question);
                break;
            }
            case -12: {
                SimEntity launcher = new SimEntity(56);
                CommandDispatcher.buildScreen(9, 917532, launcher);
                result = launcher;
                break;
            }
            case -11: {
                SimEntity screen = new SimEntity(1, 36);
                result = screen;
                CommandDispatcher.buildScreen(10, 884763, screen);
                thesimspool.setParent(screen, new SimEntity(103));
                break;
            }
            case -10:
            case -66: {
                // The boolean argument is true only for -10; otherwise tags -10 and -66 build the
                // same screen.
                SimEntity screen = new SimEntity(tag == -10, 132);
                CommandDispatcher.buildScreen(17, 950301, screen);
                result = screen;
                thesimspool.setParent(screen, new SimEntity(103));
                break;
            }
            case -9: {
                SimEntity screen = new SimEntity(17);
                result = screen;
                CommandDispatcher.buildScreen(19, 983070, screen);
                thesimspool.setParent(screen, new SimEntity(103));
                break;
            }
            case -8: {
                SimEntity gameScreen = new SimEntity(match, 97);
                CommandDispatcher.buildScreen(37, 1245222, gameScreen);
                result = gameScreen;
                break;
            }
            case -7: {
                thesimspool.clearEndedGame(matchHolder);
                SimEntity screen = new SimEntity(121);
                result = screen;
                CommandDispatcher.buildScreen(7, 851994, screen);
                thesimspool.setParent(screen, new SimEntity(103));
                break;
            }
            case -6: {
                SimEntity screen = new SimEntity(72);
                CommandDispatcher.buildScreen(3, 786456, screen);
                result = screen;
                break;
            }
            case -5: {
                SimEntity question = new SimEntity(67);
                dialog = question;
                CommandDispatcher.setupQuestion(5, 1048608, -83, -84, 15, question);
                break;
            }
            case -4: {
                SimEntity screen = new SimEntity(21);
                result = screen;
                CommandDispatcher.buildScreen(18, 1572912, screen);
                thesimspool.setParent(screen, new SimEntity(103));
                break;
            }
            case -3: {
                SimEntity screen = new SimEntity(21);
                result = screen;
                CommandDispatcher.buildScreen(6, 1572912, screen);
                thesimspool.setParent(screen, new SimEntity(103));
                break;
            }
            default:
                break;
        }

        if (dialog != null) result = dialog;
        else if (textPage != null) result = textPage;
        else if (matrix != null) result = matrix;
        else if (result == null) result = ByteChunk.buildDefault(tag, navigator);
        return result;
    }

    /**
     * Applies the rotation in slots[2] to the profile holder's entry whose id is state[0].
     */
    public static void syncView(SimEntity entity) {
        SimEntity sprite = ByteChunk.findById(entity.state[0], Engine.getProfileHolder());
        thesimspool.applyRotation((SimEntity) entity.slots[2], sprite);
    }

    // Inserts a new entry ordered by priority; an existing entry for the same pair,
    // or a conflicting entry of lower priority, leaves the list unchanged.
    public static void setEntry(int time, CommandDispatcher first, CommandDispatcher second, int normalX, int normalY, int normalZ, SimEntity queue) {
        SimEntity entry;
        int priority;
        int count;
        // Every time below 66 collapses to priority 0, so those entries all rank equally.
        if (time < 66) priority = 0;
        else priority = time;
        // The pooled entry just past the count is filled first. If the insert is refused, that
        // entry is simply left outside the count, so slots[1] needs one spare entry beyond the
        // count.
        entry = ((SimEntity[]) queue.slots[1])[queue.state[0]];
        entry.state[0] = priority;
        entry.slots[2] = first;
        entry.slots[1] = second;
        ((SimEntity) entry.slots[0]).state[0] = normalX;
        ((SimEntity) entry.slots[0]).state[1] = normalY;
        ((SimEntity) entry.slots[0]).state[2] = normalZ;
        if (queue.state[0] == 0) {
            count = queue.state[0];
            queue.state[0] = count + 1;
        } else {
            int movedCount = 0;
            int orderedCount = 0;
            boolean unchanged = false;
            boolean placed = false;
            int n = 0;
            SimEntity other = null;
            // Entries are kept sorted by priority. A new entry goes before the first later entry
            // and after entries of equal priority. A conflicting entry with earlier priority
            // refuses the insert, and a conflicting later one is pushed out of the count.
            for (n = 0; n < queue.state[0]; n++) {
                other = ((SimEntity[]) queue.slots[1])[n];
                if (other.slots[2] == first && other.slots[1] == second) {
                    unchanged = true;
                    break;
                }
                // Because && binds tighter than ||, a clash on first counts only while
                // Engine.isBall(first) holds, but a clash on second always counts.
                if (Engine.isBall(first) && (other.slots[2] == first || other.slots[1] == first) || other.slots[2] == second || other.slots[1] == second) {
                    if (other.state[0] < priority) {
                        unchanged = true;
                        break;
                    }
                    if (other.state[0] > priority) {
                        ((SimEntity[]) queue.slots[2])[movedCount++] = other;
                        if (!placed) {
                            placed = true;
                            ((SimEntity[]) queue.slots[0])[orderedCount++] = entry;
                        }
                    } else if (other.state[0] == priority) {
                        ((SimEntity[]) queue.slots[0])[orderedCount++] = other;
                        if (!placed) {
                            placed = true;
                            ((SimEntity[]) queue.slots[0])[orderedCount++] = entry;
                        }
                    }
                } else if (other.state[0] >= priority) {
                    if (!placed) {
                        placed = true;
                        ((SimEntity[]) queue.slots[0])[orderedCount++] = entry;
                    }
                    ((SimEntity[]) queue.slots[0])[orderedCount++] = other;
                } else {
                    ((SimEntity[]) queue.slots[0])[orderedCount++] = other;
                }
            }
            // The ordered list is copied back, and pushed-out entries are placed after it, beyond
            // the new count of count + 1 - movedCount, so their objects stay in the pool. One
            // entry at 100 and a conflicting new entry at 80 leave a count of 1 holding the new
            // entry. An entry later than all others is never copied and stays in its pool slot at
            // the end.
            if (!unchanged) {
                for (n = 0; n < orderedCount; n++) {
                    ((SimEntity[]) queue.slots[1])[n] = ((SimEntity[]) queue.slots[0])[n];
                    ((SimEntity[]) queue.slots[0])[n] = null;
                }
                for (n = 0; n < movedCount; n++) {
                    ((SimEntity[]) queue.slots[1])[orderedCount + n] = ((SimEntity[]) queue.slots[2])[n];
                    ((SimEntity[]) queue.slots[2])[n] = null;
                }
                queue.state[0] = queue.state[0] + 1 - movedCount;
            }
        }
    }

    // Writes i as decimal digits ending before buf[15] (set to 0); returns the start index.
    public static int writeDecimal(byte[] buf, int i) {
        // buf must hold at least 16 bytes. -42 writes '-', '4' and '2' at indices 12 to 14 and 0
        // at 15, and returns 12.
        boolean negative = false;
        if (i < 0) {
            negative = true;
            i = -i;
        }
        int pos = 15;
        buf[pos] = 0;
        do {
            buf[--pos] = (byte) ('0' + (i % 10));
            i /= 10;
        } while (i != 0);
        if (negative) {
            buf[--pos] = '-';
        }
        return pos;
    }

	/**
	 * Kinds 8, 49, 74, 108, 112, 147, 165 and 198 ignore commands. With apply false the target's
	 * current value is read into the track as a base; with apply true the track's value is
	 * written, plus that base when track.mode is set.
	 */
	private static void applyCommand(final int command, final boolean apply, final SimEntity track, final SimEntity target) {
		switch (target.kind) {
		case 8:
		case 49:
		case 74:
		case 108:
		case 112:
		case 147:
		case 165:
		case 198:
			return;
		case 47:
		case 138:
		case 180:
			Engine.dispatchCommand(command, apply, track, target);
			return;
		case 99: {
			// Command 7 sets a frame: the track value in slots[1][0], offset by the base kept in
			// slots[1][4] when the track is relative.
			if (command != 7) {
				Engine.dispatchCommand(command, apply, track, target);
				return;
			}
			if (apply) {
				final int[] frame = (int[])target.slots[4];
				frame[0] = ((int[])track.slots[1])[0];
				if ((byte)track.mode != 0) {
					frame[0] += ((int[])track.slots[1])[4];
				}
				CommandDispatcher.setFrame(frame[0], target);
				return;
			}
			final int[] values = new int[1];
			values[0] = target.state[0];
			((int[])track.slots[1])[4] = values[0];
			return;
		}
		case 172: {
			// Command 8 sets a colour. Each channel is the track value plus the base in values 4
			// to 6, wrapped to 0..255 by the byte cast, so 200 + 100 gives 44; an unchanged colour
			// skips the repaint.
			if (command != 8) {
				Engine.dispatchCommand(command, apply, track, target);
				return;
			}
			if (!apply) {
				final short[] color = (short[])target.slots[2];
				final int[] values = (int[])track.slots[1];
				values[4] = color[0];
				values[5] = color[1];
				values[6] = color[2];
				return;
			}
			final int[] values = (int[])track.slots[1];
			final short[] color = new short[3];
			if ((byte)track.mode != 0) {
				color[0] = (short)(0xFF & (byte)(values[0] + values[4]));
				color[1] = (short)(0xFF & (byte)(values[1] + values[5]));
				color[2] = (short)(0xFF & (byte)(values[2] + values[6]));
			}
			else {
				color[0] = (short)(0xFF & (byte)values[0]);
				color[1] = (short)(0xFF & (byte)values[1]);
				color[2] = (short)(0xFF & (byte)values[2]);
			}
			if (ByteChunk.sameTriple(color, (short[])target.slots[2])) {
				return;
			}
			CommandDispatcher.copyShorts3(color, (short[])target.slots[2]);
			Engine.repaint(target);
			return;
		}
		default: {
			if (apply) {
				switch (command) {
				// Command 13 applies the bounds from the track, treating ready and limit as the
				// old x and y and moving the content by the difference. Reading stores ready,
				// limit, flagB and enabled in values 4 to 7 through setRect.
				case 13: {
					final short[] bounds = ByteChunk.getBounds(track);
					final short x = bounds[0];
					final short y = bounds[1];
					final short width = bounds[2];
					final short height = bounds[3];
					final short oldX = target.ready;
					final short oldY = target.limit;
					Engine.setBounds(x, y, width, height, target);
					CommandDispatcher.moveBy((short)(x - oldX), (short)(y - oldY), target);
					return;
				}
				}
			}
			else {
				switch (command) {
				case 13: {
					setRect(target.ready, target.limit, target.flagB, target.enabled, track);
					return;
				}
				}
			}
			Engine.dispatchCommand(command, apply, track, target);
			return;
		}
		}
	}

	/**
	 * True while either timeline, slots[5] or slots[4], is not stopped.
	 */
	private static boolean isOccupied(final SimEntity entity) {
		return !Logic.isStopped((SimEntity)entity.slots[5]) || !Logic.isStopped((SimEntity)entity.slots[4]);
	}

	private static void turnAim(final int key, final int heldTime, final int dt, final SimEntity player) {
		if (key == 3 || key == 4) {
			int speed;
			// With dt 0 the fixed speed 286 is used without scaling by time.
			if (dt == 0) {
				speed = 286;
			}
			else {
				// Speed grows by 96 per 1000 ms of heldTime from a base of 14 and is capped at 206;
				// e.g. heldTime = 1000 gives 110.
				if ((speed = 14 + 96 * heldTime / 1000) > 206) {
					speed = 206;
				}
				// Scales the clamped speed (14..206) by dt as 16.16; dt is widened before the shift.
				speed = (int)(((long)dt << 16) * speed >> 16);
			}
			// When root.slots[9].slots[16].enabled is set, speed is divided by 1 plus the first
			// match's slots[1].state[1] in 16.16, so a value of 0x10000 halves it.
			if (((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[16]).enabled != 0) {
				speed = (int)(((long)speed << 16) / (((SimEntity)ByteChunk.getFirstChild((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[1]).state[1] + 65536));
			}
			// Key 4 is key 3 in the opposite direction.
			if (key == 4) {
				speed = -speed;
			}
			final SimEntity cue = (SimEntity)player.slots[0];
			// The turn vector (0, speed, 0) is applied to the cue's rotation in slots[2], and
			// cue.mode is set to 1.
			final SimEntity turn = new SimEntity(6);
			turn.state[0] = 0;
			turn.state[1] = speed;
			turn.state[2] = 0;
			thesimspool.rotate(turn, 16, (SimEntity)cue.slots[2]);
			cue.mode = 1;
		}
	}

	/**
	 * slots[2] is cleared even when close fails, so readByte's call to Engine.openSegment that
	 * follows starts from an empty slot.
	 */
	public static void closeStream(final SimEntity entity) {
		try {
			((InputStream)entity.slots[2]).close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		entity.slots[2] = null;
	}

	/**
	 * Returns true only for kind 156 with keys 1 to 4; every other path reports the key as not
	 * handled.
	 */
	public static boolean handleInput(final int key, final SimEntity entity) {
		switch (entity.kind) {
		case 86: {
			// Keys map to indices as in handleEvent but with true; the camera then turns once for
			// any key.
			if (entity.state[0] == -1 && !CommandDispatcher.isHeld((SimEntity)entity.slots[1]) && ByteChunk.getSlotIndex((SimEntity)((SimEntity)entity.slots[0]).slots[7]) == 0) {
				if (key == 1) {
					ByteChunk.handleKey(0, true, (SimEntity)entity.slots[1]);
				}
				else if (key == 2) {
					ByteChunk.handleKey(2, true, (SimEntity)entity.slots[1]);
				}
				else if (key == 3) {
					ByteChunk.handleKey(1, true, (SimEntity)entity.slots[1]);
				}
				else if (key == 4) {
					ByteChunk.handleKey(3, true, (SimEntity)entity.slots[1]);
				}
				ByteChunk.rotateCamera(key, 0, 0, (SimEntity)((SimEntity)entity.slots[2]).slots[3]);
				return false;
			}
			return false;
		}
		case 97: {
			final SimEntity match = (SimEntity)entity.slots[13];
			// Starts a hold: the key goes into match.state[4] and the hold time in state[5]
			// restarts at 0.
			match.state[4] = key;
			match.state[5] = 0;
			handleInput(key, ((SimEntity[])entity.slots[10])[entity.state[5]]);
			return false;
		}
		case 19: {
			if (key == 1) {
				ByteChunk.handleKey(0, true, (SimEntity)entity.slots[1]);
				return false;
			}
			if (key == 2) {
				ByteChunk.handleKey(2, true, (SimEntity)entity.slots[1]);
				return false;
			}
			if (key == 3) {
				ByteChunk.handleKey(1, true, (SimEntity)entity.slots[1]);
				return false;
			}
			if (key == 4) {
				ByteChunk.handleKey(3, true, (SimEntity)entity.slots[1]);
				return false;
			}
			return false;
		}
		case 156: {
			// A text page: down and right show the next page of its box, up and left the one before.
			final SimEntity box = (SimEntity)thesimspool.getItem(4, (SimEntity)entity.slots[2]);
			if (key == 2 || key == 4) {
				thesimspool.scrollBy(1, box);
				return true;
			}
			if (key == 1 || key == 3) {
				thesimspool.scrollBy(-1, box);
				return true;
			}
			return false;
		}
		case 83: {
			// Key 5 sets mode to 1, which stops update's kind-83 branch from advancing the level.
			if (key == 5 && !Engine.isActive((SimEntity)entity.slots[1]) && ByteChunk.getSlotIndex((SimEntity)((SimEntity)entity.slots[0]).slots[7]) == 0) {
				entity.mode = 1;
				return false;
			}
			return false;
		}
		default: {
			return false;
		}
		}
	}

	// Writes the string as big-endian UTF-16 and returns the next free offset.
	public static int writeUtf16(final String text, final byte[] buffer, int offset) {
		// Each char becomes two bytes with the high byte first, so 'A' gives 0x00 and 0x41; buffer
		// needs 2 * length bytes from offset.
		for (int length = text.length(), i = 0; i < length; ++i) {
			final char ch = text.charAt(i);
			buffer[offset] = (byte)(ch >>> 8);
			buffer[offset + 1] = (byte)(ch & '\u00ff');
			offset += 2;
		}
		return offset;
	}

	/**
	 * Undoes what initComponents and resetBuffers set up: slots 7 and 14 are destroyed, the
	 * entries in slots 12 and 11 are released to the layout panel, and slots 9 and 8 are
	 * unparented.
	 */
	public static void releaseResources(final SimEntity entity) {
		if (entity.slots[7] != null) {
			thesimspool.destroy((SimEntity)entity.slots[7]);
		}
		if (entity.slots[14] != null) {
			thesimspool.destroy((SimEntity)entity.slots[14]);
		}
		if (entity.slots[12] != null) {
			ByteChunk.refreshTree((SimEntity)entity.slots[12], (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
			entity.slots[12] = null;
		}
		if (entity.slots[11] != null) {
			ByteChunk.refreshTree((SimEntity)entity.slots[11], (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
			entity.slots[11] = null;
		}
		if (entity.slots[9] != null) {
			thesimspool.setParent(null, (SimEntity)entity.slots[9]);
			entity.slots[9] = null;
		}
		if (entity.slots[8] != null) {
			thesimspool.setParent(null, (SimEntity)entity.slots[8]);
			entity.slots[8] = null;
		}
		if (entity.slots[15] != null && Logic.isReady((SimEntity)entity.slots[15])) {
			Logic.stop((SimEntity)entity.slots[15]);
			Engine.detach((SimEntity)entity.slots[15]);
		}
		// Timeline slots[16] is jumped to its end time state[6] and updated once before it stops,
		// so it finishes on its last frame.
		if (entity.slots[16] != null && Logic.isReady((SimEntity)entity.slots[16])) {
			((SimEntity)entity.slots[16]).state[2] = entity.state[6];
			update(0, 0, (SimEntity)entity.slots[16]);
			Logic.stop((SimEntity)entity.slots[16]);
			Engine.detach((SimEntity)entity.slots[16]);
		}
		entity.slots[15] = null;
		entity.slots[16] = null;
		ByteChunk.clearTiles(entity);
		Engine.dispose(entity);
	}

	/**
	 * Index 0 is skipped: only entries 1 to state[1] - 1 with flag 0x200 move, each along x toward
	 * edge. world.slots[10] gets its ready flag once for each such entry.
	 */
	public static boolean rollRailBalls(final int dt, final SimEntity world) {
		boolean rolling = false;
		final SimEntity table = (SimEntity)((SimEntity)world.slots[10]).slots[5];
		for (int i = -1 + table.state[1]; i > 0; --i) {
			final CommandDispatcher ball = ((CommandDispatcher[])table.slots[0])[i];
			if ((ball.flags & 0x200) != 0x0) {
				// dt is scaled by 1000 into the 16.16 step; dt = 0 snaps the position straight to
				// its end.
				final int step = dt * 1000;
				if (step == 0) {
					ball.posX = ball.edge;
				}
				if (ball.posX == ball.edge) {
					ball.flags = 1024;
				}
				else {
					// Advances by vx * step, clamped so posX never passes edge; reaching
					// it sets flags to 1024, which also clears the 0x200 bit so the entry stops
					// ticking.
					ball.posX += (int)((long)ball.vx * step >> 16);
					if (ball.posX > ball.edge) {
						ball.posX = ball.edge;
					}
					ball.rotationStep.state[0] = (int)((long)ball.spinX * step >> 16);
					ball.rotationStep.state[1] = (int)((long)ball.spinY * step >> 16);
					ball.rotationStep.state[2] = (int)((long)ball.spinZ * step >> 16);
					thesimspool.rotate(ball.rotationStep, 16, ball.orientation);
				}
				int finished;
				if (ball.flags == 1024) {
					finished = 1;
				}
				else {
					finished = 0;
				}
				if (finished == 0) {
					rolling = true;
				}
				Logic.setReadyFlag(true, (SimEntity)world.slots[10]);
			}
		}
		return rolling;
	}

	/**
	 * setFlagBits(0xC000000, false, 0x4000000) gives 0x8000000.
	 */
	public static int setFlagBits(final int bits, final boolean set, final int mask) {
		if (set) {
			return bits | mask;
		}
		return bits & ~mask;
	}

	/**
	 * Stores a rectangle in values 4 to 7 of the track, where applyCommand keeps its base for
	 * command 13.
	 */
	public static void setRect(final short x, final short y, final short width, final short height, final SimEntity track) {
		final int[] values = (int[])track.slots[1];
		values[4] = x;
		values[5] = y;
		values[6] = width;
		values[7] = height;
	}

	/**
	 * Places ball 0 at the reflection of ball through the reference ball in slots[5]: x' = 2 *
	 * baseX - ballX, so base 100 and ball 130 give 70. The coordinates count as absolute only
	 * while the first match's slots[6].state[9] is 0.
	 */
	public static void mirrorAcross(final CommandDispatcher ball, final SimEntity entity) {
		boolean absolute = true;
		if (((SimEntity)ByteChunk.getFirstChild((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[6]).state[9] != 0) {
			absolute = false;
		}
		final int baseX = ((CommandDispatcher)entity.slots[5]).nextX;
		final int x = baseX + (baseX - ball.nextX);
		final int baseZ = ((CommandDispatcher)entity.slots[5]).nextZ;
		ByteChunk.placeBall(0, x, baseZ + (baseZ - ball.nextZ), absolute, true, (SimEntity)ByteChunk.getFirstChild((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[5]);
	}

	/**
	 * Indexes the table in values starting from the first code in values[1]. A code outside the
	 * values[2] codes that follow gives 255; with first code 32, code 65 reads values[36].
	 */
	public static int lookupPixel(final byte code, final Actor font) {
		final short index = (short)((code & 0xFF) - (font.values[1] & 0xFF));
		if (index >= 0 && index < (font.values[2] & 0xFF)) {
			return font.values[3 + index] & 0xFF;
		}
		return 255;
	}

	/**
	 * Returns floor(sqrt(value * 2^bits)); with bits = 16 this is the square root of a 16.16
	 * fixed-point value, e.g. isqrt(16, 65536) = 65536, i.e. sqrt(1.0) = 1.0.
	 */
	public static int isqrt(final int bits, final int value) {
		return (int)Math.sqrt((long)value << bits);
	}

	/**
	 * Adds amount to component 5 and clamps the vector (state[4], state[5]) to unit length in 16.16
	 * fixed point, keeping the sign of the added amount.
	 */
	public static void moveTip(final int amount, final SimEntity entity) {
		// For example state[4] 0.6 and state[5] 0.7 plus 0.2: 0.81 + 0.36 is above 1, so state[5]
		// becomes sqrt(1 - 0.36), about 52428, which is 0.8.
		entity.state[5] += amount;
		if ((int)((long)entity.state[5] * entity.state[5] >> 16) + (int)((long)entity.state[4] * entity.state[4] >> 16) > 65536) {
			final int limit = isqrt(16, 65536 - (int)((long)entity.state[4] * entity.state[4] >> 16));
			if (amount > 0) {
				entity.state[5] = limit;
			}
			else {
				entity.state[5] = -limit;
			}
		}
		entity.mode = 1;
	}

	/**
	 * The repaints before and after cover both the old area and the new one. Width goes to flagB,
	 * which getWidth reads, and height to enabled.
	 */
	public static void setPosition(final short width, final short height, final SimEntity entity) {
		Engine.repaint(entity);
		entity.flagB = width;
		entity.enabled = height;
		ByteChunk.relayoutLabel(entity);
		Engine.repaint(entity);
	}

	/**
	 * frame is child 0 and strip is child 1; the frame's children 1 and 2 are the left and right
	 * side pieces. They are stored with the strip in slots 6, 5 and 7 for initSlots and
	 * updateCamera.
	 */
	public static void layoutChildren(final SimEntity entity) {
		final SimEntity frame = thesimspool.getChildAt(0, entity);
		final SimEntity strip = thesimspool.getChildAt(1, entity);
		final SimEntity first = CommandDispatcher.getChild(0, entity);
		final SimEntity left = thesimspool.getChildAt(1, frame);
		final SimEntity right = thesimspool.getChildAt(2, frame);
		final short width = getWidth(entity);
		final short height = ByteChunk.getHeight(entity);
		final short itemWidth = getWidth(first);
		final short itemHeight = ByteChunk.getHeight(first);
		final short itemY = ByteChunk.getY(first);
		final short leftWidth = getWidth(left);
		final short leftHeight = ByteChunk.getHeight(left);
		// leftX is 0 only when the left piece is 21 wide. labelWidth leaves room for both side
		// pieces, so width 200 and side width 30 give 140.
		final int leftX = leftWidth - 21;
		final int labelWidth = width - 2 * leftWidth;
		Engine.moveTo(leftWidth, (short)0, strip);
		setPosition(itemWidth, itemHeight, strip);
		entity.slots[5] = right;
		entity.slots[6] = left;
		entity.slots[7] = strip;
		setPosition(width, height, frame);
		Engine.moveTo((short)0, (short)0, frame);
		int sideY;
		// When left is exactly 21 wide it is pinned to x 0 and centred on first; otherwise it sits
		// at x leftX and is centred on the first child of frame.
		if (leftX == 0) {
			sideY = itemY + (itemHeight - leftHeight) / 2;
			Engine.moveTo((short)0, (short)sideY, left);
		}
		else {
			sideY = itemY + (ByteChunk.getHeight(thesimspool.getChildAt(0, frame)) - leftHeight) / 2;
			Engine.moveTo((short)leftX, (short)sideY, left);
		}
		Engine.moveTo((short)(width - leftWidth), (short)sideY, right);
		final int length = entity.state[1];
		int x = 0;
		// The state[1] items are re-parented into the strip side by side at multiples of
		// itemWidth, all at the first item's y. Items whose first child is of type 180 get a label
		// labelWidth wide and as tall as the item.
		for (int i = 0; i < length; ++i) {
			final SimEntity item = CommandDispatcher.getChild(i, entity);
			thesimspool.setParent(strip, item);
			Engine.moveTo((short)x, itemY, item);
			x += itemWidth;
			final SimEntity content = thesimspool.getChildAt(0, item);
			if (content instanceof SimEntity && CommandDispatcher.isType(content.kind, (short)180)) {
				final SimEntity label = thesimspool.getChildAt(0, item);
				setPosition((short)labelWidth, ByteChunk.getHeight(item), label);
			}
		}
		updateCamera(entity);
	}

	public static void showSides(final SimEntity panel) {
		final SimEntity shooter = (SimEntity)((SimEntity)panel.slots[2]).slots[3];
		final int gameMode = CommandDispatcher.getGameMode((SimEntity)panel.slots[2]);
		final int side = shooter.state[0];
		// Nothing is set unless the shooter has a side, the profile's state[5] is not 1 and the
		// game mode is 0 or 1; the panel's mode is set to 1 in every case.
		if (-1 != side && ((SimEntity)Engine.getProfileHolder().slots[2]).state[5] != 1 && (gameMode == 0 || gameMode == 1)) {
			final int shooterId = ByteChunk.getId(shooter);
			// The other player is (shooterId + 1) % 2 and has the other side, likewise flipped
			// between 0 and 1.
			final int otherId = (shooterId + 1) % 2;
			final int otherSide = (side + 1) % 2;
			// Frames come in pairs per side: the odd one for the shooter, the even one for the
			// other player, with the first set offset by 2.
			CommandDispatcher.setFrame(2 + 2 * side + 1, ((SimEntity[])panel.slots[0])[shooterId]);
			CommandDispatcher.setFrame(2 + 2 * otherSide + 0, ((SimEntity[])panel.slots[0])[otherId]);
			Engine.setShown(true, ((SimEntity[])panel.slots[1])[shooterId]);
			Engine.setShown(true, ((SimEntity[])panel.slots[1])[otherId]);
			CommandDispatcher.setFrame(2 * side + 1, ((SimEntity[])panel.slots[1])[shooterId]);
			CommandDispatcher.setFrame(2 * otherSide + 0, ((SimEntity[])panel.slots[1])[otherId]);
		}
		CommandDispatcher.setMode(1, panel);
	}

	public static short[] packQuad(final short x, final short y, final short width, final short height) {
		return new short[] { x, y, width, height };
	}

	public static SimEntity getLinked(final SimEntity entity) {
		return (SimEntity)entity.slots[1];
	}

	/**
	 * The old state is not left when the profile is in state 6 or when the tier does not change.
	 */
	public static void setState(final int tier, final boolean reset, final SimEntity profile) {
		if (6 != profile.state[0] && tier != profile.state[0]) {
			leaveState(profile, Engine.getProfileHolder());
		}
		profile.state[0] = tier;
		if (reset) {
			int nameId = -1;
			// States 0..5 map to resource ids; any other state leaves nameId at -1, which is passed on
			// unchanged.
			switch (profile.state[0]) {
			case 0: {
				nameId = 11;
				break;
			}
			case 1: {
				nameId = 15;
				break;
			}
			case 2: {
				nameId = 17;
				break;
			}
			case 3: {
				nameId = 14;
				break;
			}
			case 4: {
				nameId = 16;
				break;
			}
			case 5: {
				nameId = 18;
				break;
			}
			}
			// The names entry is created only for this copy and released again by refreshTree on
			// the same layout panel, the same pairing that handleAction and setChecked use.
			final SimEntity names = ByteChunk.createEntry(-2145648588, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
			copyStrings((ByteChunk)thesimspool.getItem(nameId, (SimEntity)names.slots[0]), (ByteChunk)profile.slots[3]);
			profile.state[2] = 3;
			profile.state[7] = 0;
			profile.state[1] = 0;
			profile.state[5] = 0;
			ByteChunk.refreshTree(names, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
		}
	}

	public static void updateAngle(final SimEntity entity) {
		// 205887 is pi in 16.16, so state[3] from 0 to 0x10000 covers 0 to pi. (0x10000 - cos) >>
		// 1 turns a cosine of 1 into 0 and one of -1 into 0x10000, giving 4343 at state[3] 0,
		// 13029 at one half and 21715 at 0x10000.
		entity.state[0] = 4343 + (int)((long)((-thesimspool.cos(16, (int)((long)entity.state[3] * 205887 >> 16)) + 65536) >> 1) * 17372 >> 16);
		entity.mode = 1;
	}

	/**
	 * Reads back the 2-bit field that setBits writes for the entity's id, so id 2 with state[7]
	 * 0x30 gives 3.
	 */
	public static int readBits(final SimEntity entity, final SimEntity target) {
		final int id = ByteChunk.getId(entity);
		return (3 << id * 2 & target.state[7]) >> id * 2;
	}

	/**
	 * slots[8] lists each page's start offset, so page p runs from slots[8][p] up to slots[8][p +
	 * 1]. An empty page returns after recording the page and its offset.
	 */
	public static void turnToPage(final int page, final SimEntity box) {
		if (ByteChunk.strlen(((ByteChunk)box.slots[6]).data) < box.counters[5]) {
			ByteChunk.cancelTimer(box);
			box.state[4] = page;
			box.state[0] = ((int[])box.slots[8])[box.state[4]];
			if (box.state[0] == ((int[])box.slots[8])[box.state[4] + 1]) {
				return;
			}
			final byte frameFlags = Engine.frameFlags(box);
			thesimspool.startAnimation(box.state[2], frameFlags, (ByteChunk)box.slots[6]);
			ByteChunk.layoutLabel(box);
			// A page of more than one character without counters[3] starts the 800 countdown in
			// state[3], which update's kind-197 branch runs down to scrollBy(1); otherwise the
			// page is shown with argument 1.
			int autoTurn;
			if (box.counters[3] != 0) {
				autoTurn = 0;
			}
			else if (((int[])box.slots[8])[box.state[4]] != ((int[])box.slots[8])[box.state[4] + 1] - 1) {
				autoTurn = 1;
			}
			else {
				autoTurn = 0;
			}
			if (autoTurn != 0) {
				box.state[3] = 800;
				thesimspool.showPage(0, box);
			}
			else {
				thesimspool.showPage(1, box);
			}
			CommandDispatcher.postEvent(box, -110, 1, box);
		}
	}

	public static void setClipRect(final int x, final int y, final int width, final int height, final SimEntity surface) {
		((Graphics)surface.slots[7]).setClip(x, y, width, height);
	}

	/**
	 * ready and enabled pass through a byte cast, so only their low byte is copied.
	 */
	public static void copyState(final SimEntity source, final SimEntity target) {
		target.mode = source.mode;
		target.state[3] = source.state[3];
		target.state[2] = source.state[2];
		target.ready = (byte)source.ready;
		target.enabled = (byte)source.enabled;
		target.state[0] = source.state[0];
		target.state[1] = source.state[1];
		((CommandDispatcher)target.slots[1]).kind = ((CommandDispatcher)source.slots[1]).kind;
		ByteChunk.setBallPosition(((CommandDispatcher)source.slots[1]).nextX, ((CommandDispatcher)source.slots[1]).nextY, ((CommandDispatcher)source.slots[1]).nextZ, (CommandDispatcher)target.slots[1]);
		CommandDispatcher.copyTransform((SimEntity)source.slots[0], (SimEntity)target.slots[0]);
	}

	private static void writeBoolean(final boolean value, final SimEntity stream) {
		if (value) {
			Engine.writeByte((byte)1, stream);
			return;
		}
		Engine.writeByte((byte)0, stream);
	}

	public static int pocketAt(final int x, final int z, final SimEntity table) {
		int pocket = 7;
		// Coordinates are 16.16: the outer bands split x and z into corners and middle edges,
		// returning 0..5, or 7 for anything else, including a point in the central horizontal
		// band.
		if (x < 6766) {
			if (z < 6766) {
				pocket = 0;
			}
			else if (z > 124306) {
				pocket = 4;
			}
			else if (z < 70736 && z > 60336) {
				pocket = 2;
			}
		}
		else if (x > 58770) {
			if (z < 6766) {
				pocket = 1;
			}
			else if (z > 124306) {
				pocket = 5;
			}
			else if (z < 70736 && z > 60336) {
				pocket = 3;
			}
		}
		return pocket;
	}

	public static void updateCamera(final SimEntity list) {
		if (list.state[1] > 0) {
			final SimEntity viewport = CommandDispatcher.getFirstVisible(list);
			final SimEntity anchor = findTarget(list);
			final SimEntity scroller = (SimEntity)list.slots[7];
			int overflow;
			if (list.counters[1] != 0) {
				overflow = ((ByteChunk.getBottom(anchor) - ByteChunk.getY(viewport) > ByteChunk.getHeight(scroller)) ? 1 : 0);
			}
			else {
				overflow = ((thesimspool.getRight(anchor) - CommandDispatcher.getX(viewport) > getWidth(scroller)) ? 1 : 0);
			}
			short offsetX = scroller.flagA;
			short offsetY = scroller.counters[0];
			if (list.counters[2] != 0 && overflow == 0) {
				if (list.counters[1] != 0) {
					offsetY = (short)(-(ByteChunk.getHeight(scroller) + ByteChunk.getY(viewport) - ByteChunk.getBottom(anchor)) / 2);
				}
				else {
					offsetX = (short)(-(getWidth(scroller) + CommandDispatcher.getX(viewport) - thesimspool.getRight(anchor)) / 2);
				}
			}
			else if (list.counters[1] != 0) {
				offsetY = ByteChunk.getY(viewport);
			}
			else {
				offsetX = CommandDispatcher.getX(viewport);
			}
			scroller.flagA = offsetX;
			scroller.counters[0] = offsetY;
			thesimspool.update(scroller);
		}
		ByteChunk.updateScrollArrows(list);
		CommandDispatcher.updateScroll(list);
	}

	public static void updateHighlight(final SimEntity screen) {
		final SimEntity guide = (SimEntity)((SimEntity)screen.slots[13]).slots[1];
		boolean shown;
		if (((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[16]).enabled != 0) {
			final int mode = ByteChunk.getSlotIndex((SimEntity)screen.slots[13]);
			shown = (mode == 5 || mode == 6 || mode == 7) && guide.mode != 0;
		}
		else {
			shown = false;
		}
		if (shown) {
			final CommandDispatcher ball = (CommandDispatcher)guide.slots[4];
			ByteChunk.setPosition(ByteChunk.toScreenX(ball.posX, screen), CommandDispatcher.toScreenY(ball.posZ, screen), (SimEntity)screen.slots[6]);
		}
		Engine.setShown(shown, (SimEntity)screen.slots[6]);
	}

	public static void drawTextLine(final ByteChunk text, final short x, final short y, final short width, final short height, final Actor font, final byte align, final int start, final int length, final short textWidth, final SimEntity surface) {
		// A zero byte at start marks an empty line that draws nothing.
		if (text.data[start] == 0) {
			return;
		}
		final short screenX = (short)(x + surface.index);
		final short screenY = (short)(y + surface.flagA);
		final short clipX = surface.limit;
		final short clipY = surface.flagB;
		final short clipWidth = surface.phase;
		final short clipHeight = surface.ready;
		// Fully inside the clip area, or at least overlapping it
		if (screenX >= clipX && screenY >= clipY && (short)(screenX + width - 1) <= (short)(clipX + clipWidth - 1) && (short)(screenY + height - 1) <= (short)(clipY + clipHeight - 1)) {
			surface.mode = 1;
		}
		else {
			int overlaps;
			if (screenX + width >= clipX && screenY + height >= clipY && clipX + clipWidth >= screenX && clipY + clipHeight >= screenY) {
				overlaps = 1;
			}
			else {
				overlaps = 0;
			}
			if (overlaps == 0) {
				return;
			}
		}
		thesimspool.drawChunk(surface, text, (short)(x + ByteChunk.alignOffset(align, width, textWidth)), y, start, length, font);
		surface.mode = 0;
	}

	public static void initComponents(final SimEntity screen) {
		Engine.prepare(screen);
		if (screen.slots[7] != null) {
			Engine.attach((SimEntity)screen.slots[7]);
		}
		final SimEntity words = ByteChunk.createEntry(-2145484747, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
		screen.slots[12] = words;
		Engine.reset((SimEntity)((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[11]).slots[1]);
		final SimEntity sprites = ByteChunk.createEntry(131076, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
		screen.slots[11] = sprites;
		screen.slots[15] = new SimEntity(49);
		screen.slots[16] = new SimEntity(49);
	}

	public static boolean isComputer(final SimEntity player) {
		return player.kind == 46;
	}

	public static boolean createFromArray(final int[] array) {
		final SimEntity created = new SimEntity(array, 81);
		CommandDispatcher.instance = null;
		CommandDispatcher.instance = created;
		return (null != CommandDispatcher.instance);
	}

	public static ByteChunk wrapByte(final byte value) {
		final byte[] bytes = new byte[2];
		bytes[0] = value;
		bytes[1] = 0;
		return new ByteChunk(bytes);
	}

	public static boolean isFlagged(final int index, final SimEntity entity) {
		if ((((SimEntity)entity.slots[0]).state[3] & 2) != 0) {
			return false;
		}
		if (CommandDispatcher.getGameMode(ByteChunk.getFirstChild((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7])) == 2) {
			return ((boolean[])((SimEntity)entity.slots[0]).slots[0])[((int[])entity.slots[1])[index]];
		}
		return matchesState(((int[])entity.slots[1])[index], (SimEntity)entity.slots[0]) && ((boolean[])((SimEntity)entity.slots[0]).slots[0])[((int[])entity.slots[1])[index]];
	}

	public static void launch(int vx, int vy, int vz, CommandDispatcher ball) {
		ball.vx = vx;
		ball.vy = vy;
		ball.vz = vz;
		thesimspool.startSliding(ball);
	}

	/**
	 * Big-endian: the high byte is shifted into 0xFF00 and the low byte masked to 8 bits, so 0x12
	 * and 0xF4 give 0x12F4, and 0xFF and 0xFE give -2.
	 */
	public static short readShort(SimEntity entity) {
		short high = (short) (readByte(entity) << 8 & 65280);
		short low = (short) readByte(entity);
		return (short) (high | low & 255);
	}

	public static void initState(SimEntity entity) {
		markActive(entity);
		entity.index = -1;
		entity.slots[7] = new short[26];
		entity.state[1] = 0;
		entity.counters[3] = 1;
		entity.counters[4] = 0;
		entity.slots[8] = new short[2];
		SimEntity timeline = new SimEntity(49);
		entity.slots[6] = timeline;
		CommandDispatcher.activeContext.slots[0] = entity;
		entity.slots[4] = entity;
		final short[] bounds = ByteChunk.getBounds(CommandDispatcher.cursorNode);
		Engine.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], entity);
		Engine.setEntry(22, 6, entity);
		Engine.setEntry(23, 6, entity);
		Engine.setEntry(20, 5, entity);
		Engine.setEntry(24, 5, entity);
		Engine.setEntry(25, 6, entity);
	}

	// Fixed-point length of the vector held in state[0..2].
	public static int magnitude(int shift, SimEntity entity) {
		int x = entity.state[0];
		int y = entity.state[1];
		int z = entity.state[2];
		return isqrt(shift, (int) ((long) x * x >> shift) + (int) ((long) y * y >> shift)
				+ (int) ((long) z * z >> shift));
	}

	public static int getStride() {
		return 4;
	}

	// Type 79 reads from an input stream, type 78 delegates to a wrapped source,
	// anything else reads from an in-memory byte array.
	public static byte readByte(SimEntity entity) {
		byte value;
		switch (entity.kind) {
		default:
			byte[] buffer = (byte[]) entity.slots[0];
			// In-memory buffers use state[0] as the byte cursor, while readInt's default uses
			// state[1], so the two keep separate positions in the same buffer.
			int cursor = entity.state[0];
			entity.state[0] = cursor + 1;
			value = buffer[cursor];
			break;
		case 79:
			// Kind 79 reads a segmented stream: state[2] counts the bytes read in the current
			// segment and state[4] is its length. At the end of a segment the stream is closed and
			// segment state[0] + 1 is opened before the read.
			if (entity.state[2] >= entity.state[4]) {
				closeStream(entity);
				entity.state[0]++;
				Engine.openSegment(entity.state[0], entity);
			}
			buffer = (byte[]) entity.slots[0];
			try {
				int count;
				do {
					// read is retried while it returns 0. End of stream raises an IOException that
					// is caught here, so the returned byte is whatever buffer[0] held, and
					// state[2] still advances.
					count = ((InputStream) entity.slots[2]).read(buffer, 0, 1);
					if (count >= 1)
						break;
				} while (count >= 0);

				if (count < 1)
					throw new IOException();
			} catch (Exception ignored) {
			}
			entity.state[2]++;
			value = buffer[0];
			break;
		case 78:
			value = readByte((SimEntity) entity.slots[1]);
			break;
		}
		return value;
	}

	public static void setInputBuffer(short[] shorts, SimEntity entity) {
		entity.slots[2] = shorts;
	}

	public static int readInt(SimEntity entity) {
		int value;
		switch (entity.kind) {
		default:
			byte[] buffer = (byte[]) entity.slots[0];
			int cursor = entity.state[1];
			// Big-endian from the cursor in state[1], which then advances by 4; bytes 0x00, 0x00,
			// 0x01, 0x02 give 258.
			value = (buffer[cursor] & 255) << 24
					| (buffer[cursor + 1] & 255) << 16
					| (buffer[cursor + 2] & 255) << 8 | buffer[cursor + 3]
					& 255;
			entity.state[1] += 4;
			break;
		case 79:
			buffer = (byte[]) entity.slots[0];
			// Kind 79 reads the four bytes through CommandDispatcher.readBytes into the entity's
			// scratch buffer.
			CommandDispatcher.readBytes(buffer, 0, 4, entity);
			value = (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16
					| (buffer[2] & 255) << 8 | buffer[3] & 255;
			break;
		case 78:
			value = readInt((SimEntity) entity.slots[1]);
			break;
		case 100:
			// Kind 100 builds the int from two shorts read through readByte's default cursor, high
			// short first; the mask keeps the low short from sign-extending.
			value = readShort(entity) << 16 | readShort(entity) & 65535;
			break;

		}
		return value;
	}

	/**
	 * Copies source into target up to its strlen and returns target, so a terminator in source
	 * ends the copy.
	 */
	public static ByteChunk copyStrings(ByteChunk source, ByteChunk target) {
		Engine.initChunk(source.data, 0, ByteChunk.strlen(source.data), target);
		return target;
	}

	/**
	 * The control in row 3 of slots[18] gives the value, narrowed to a short. It goes both into
	 * the profile record and into the copy for the current tier in slots[26].
	 */
	public static void updateCursor(SimEntity entity) {
		SimEntity profile = (SimEntity) Engine.getProfileHolder().slots[2];
		SimEntity record = (SimEntity) profile.slots[2];
		SimEntity row = CommandDispatcher.getChild(
				3,
				(SimEntity) entity.slots[18]);
		SimEntity control = thesimspool.getChildAt(1, row);
		short value = (short) control.state[2];
		((int[]) record.slots[0])[1] = value;
		int tier = profile.state[0];
		((int[]) ((SimEntity[]) entity.slots[26])[tier].slots[0])[1] = value;
	}

	public static boolean isActive(SimEntity entity) {
		return entity.mode != 0;
	}

	/**
	 * Rule set 2 accepts any ball. In modes 0 and 1 a ready entity accepts only ball 8, a side of
	 * -1 accepts any ball except 8, and otherwise the ball's Engine.getSide must equal the side.
	 * Mode 2 accepts only ball state[8], and other modes accept any ball.
	 */
	public static boolean matchesState(int ball, SimEntity entity) {
		boolean matches;
		if (thesimspool.getRuleSet((SimEntity) entity.slots[2]) == 2)
			matches = true;
		else {
			int gameMode = CommandDispatcher.getGameMode((SimEntity) entity.slots[2]);
			if (gameMode == 0 || gameMode == 1) {
				int side = ((SimEntity) ByteChunk.getFirstChild((SimEntity) ((SimEntity) Engine
						.getRoot().slots[9]).slots[7]).slots[3]).state[0];
				if (entity.ready != 0) {
					if (ball == 8)
						matches = true;
					else
						matches = false;
				} else if (side == -1) {
					if (ball != 8)
						matches = true;
					else
						matches = false;
				} else if (side == Engine.getSide(ball))
					matches = true;
				else
					matches = false;
			} else if (gameMode == 2) {
				if (ball == entity.state[8])
					matches = true;
				else
					matches = false;
			} else {
				matches = true;
			}
		}
		return matches;
	}

	/**
	 * Runs the one-argument initSlots first, which resets the table cursor, and then fills slots 9
	 * and 8 with items 0 and 1 from the entry in slots[11].
	 */
	public static void resetBuffers(SimEntity screen) {
		initSlots(screen);
		if (screen.slots[7] != null)
			Engine.release((SimEntity) screen.slots[7]);
		if (screen.slots[14] != null)
			CommandDispatcher.loadLayers((SimEntity) screen.slots[14]);
		screen.slots[9] = thesimspool.getItem(
				0,
				(SimEntity) ((SimEntity) screen.slots[11]).slots[0]);
		screen.slots[8] = thesimspool.getItem(
				1,
				(SimEntity) ((SimEntity) screen.slots[11]).slots[0]);
	}

	/**
	 * Clears a used code. Kinds 70 and 27 are left as they are, kind 43 also hides the memory
	 * readout, and kind 187 disables the first match's slots[1] again.
	 */
	public static void updateFlags(SimEntity entity) {
		switch (entity.kind) {
		case 43:
			entity.mode = 0;
			Engine.showMemoryReadout(false, entity);
			break;

		case 58:
			entity.mode = 0;
			break;

		case 70:
			break;

		case 187:
			entity.mode = 0;
			((SimEntity) ByteChunk.getFirstChild(
					(SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).slots[1]).enabled = 0;
			break;

		case 27:
			break;

		default:
			entity.mode = 0;
			break;
		}
	}

	public static void drawFrame(int frame, SimEntity surface,
			short x, short y, short boxWidth, short boxHeight, boolean flipX,
			boolean flipY, boolean fillX, boolean fillY, Engine image) {
		// Each frame takes 8 shorts in frameData: source x/y/width/height at 0..3, offsets at 4..5
		// and full size at 6..7. Frame 3 therefore starts at index 24.
		int base = frame << 3;
		short[] frameData = image.frameData;
		short drawX;
		// Flipping mirrors the trimmed frame inside its full size: drawX = x + fullWidth - offsetX
		// - width, so 20, 3 and 10 give x + 7.
		if (flipX)
			drawX = (short) (x + (frameData[base + 6] - frameData[base + 4]) - frameData[base + 2]);
		else
			drawX = (short) (x + frameData[base + 4]);
		short drawY;
		if (flipY)
			drawY = (short) (y + frameData[base + 7] - frameData[base + 5] - frameData[base + 3]);
		else
			drawY = (short) (y + frameData[base + 5]);
		// Filling passes the whole frame layout to drawRegion, with offsets relative to x and y;
		// otherwise the frame is drawn once at drawX and drawY.
		if (fillX != false || fillY != false)
			Engine.drawRegion(image.frameImage,
					frameData[base + 6], frameData[base + 7], (short) (drawX - x),
					(short) (drawY - y), frameData[base + 0], frameData[base + 1],
					frameData[base + 2], frameData[base + 3], x, y, boxWidth,
					boxHeight, surface);
		else
			CommandDispatcher.drawSprite(image.frameImage, drawX, drawY,
					frameData[base + 0], frameData[base + 1], frameData[base + 2],
					frameData[base + 3], flipX, flipY, surface);
	}

	/**
	 * Codes -118 to -114 map to 9, 8, 5, 6 and 4; every other code maps to 1.
	 */
	public static short mapKeyCode(int key) {
		switch (key) {
		default:
			return 1;

		case -118:
			return 9;

		case -117:
			return 8;

		case -116:
			return 5;

		case -115:
			return 6;

		case -114:
			return 4;
		}
	}

	/**
	 * table.state[1] is reset to 0 before three getItem(-1) calls. handleAction sets the same
	 * cursor before its own run, so here slots[6] and the two sub-slots are filled from the start
	 * of the table.
	 */
	public static void initSlots(SimEntity screen) {
		SimEntity table = (SimEntity) screen.slots[2];
		table.state[1] = 0;
		screen.slots[6] = thesimspool.getItem(-1, table);
		((SimEntity) screen.slots[4]).slots[0] = thesimspool.getItem(-1,
				table);
		((SimEntity) screen.slots[3]).slots[0] = thesimspool.getItem(-1,
				table);
	}

	public static short getWidth(SimEntity entity) {
		return entity.flagB;
	}

	/**
	 * Posts -125 only when the key is enabled (counters[1]) and the pressed state in counters[2]
	 * changes, so repeated presses do nothing. Kind 33 passes the call to the key in slots[0] if
	 * that key is enabled.
	 */
	public static void setPressed(boolean pressed, SimEntity key) {
		if (key.kind != 33) {
			if (key.counters[1] != 0 && (pressed ? 1 : 0) != key.counters[2]) {
				key.counters[2] = (short) (pressed ? 1 : 0);
				CommandDispatcher.postEvent(key, -125, pressed ? 1 : 0, key);
			}
		} else if (key.slots[0] != null
				&& ((SimEntity) key.slots[0]).counters[1] != 0) {
			setPressed(pressed, (SimEntity) key.slots[0]);
		}
	}

	public static boolean readBoolean(SimEntity entity) {
		return readByte(entity) != 0;
	}

	// Queues an input or lifecycle event; type 2 pauses the app, type 4 stops it.
	// Each event is packed as the code in the low word and the type in the high word.
	public static void queueEvent(int code, int type, thesimspool app) {
		// Events are dropped while paused or closing, except type 4; once stopped, nothing more is
		// queued.
		if (!app.paused && !app.closing || type == 4) {
			if (app.stopped) {
				return;
			}
			switch (type) {
			case 0:
			case 1:
				// After pendingRelease, a type-1 event is dropped when the last queued type was
				// not 0, and only its type is recorded.
				if (app.pendingRelease) {
					app.pendingRelease = false;
					if (type == 1 && app.lastEventType != 0) {
						app.lastEventType = type;
						return;
					}
				}
				break;
			case 2:
				app.paused = true;
				// Whether sound was already held back is saved before the sound manager holds it. The
				// queue is emptied, so any input queued before the pause is discarded.
				app.soundWasHeld = hasActiveRoot(thesimspool.getSoundManager());
				setFlag(true, thesimspool.getSoundManager());
				CommandDispatcher.suspend(ByteChunk.getCurrent());
				synchronized (app.eventQueue) {
					app.eventCount = 0;
				}
				break;
			case 4:
				setFlag(false, thesimspool.getSoundManager());
				app.stopped = true;
				break;
			default:
				break;
			}
			boolean accepted = true;
			synchronized (app.eventQueue) {
				switch (type) {
				// Capacity depends on type: at most 5 entries for type 0, 6 for other input, and 8
				// for pause and stop, so lifecycle events still fit when input has filled its
				// share.
				case 0:
					if (app.eventCount >= 5) {
						accepted = false;
					}
					break;
				case 2:
				case 4:
					if (app.eventCount >= 8) {
						accepted = false;
					}
					break;
				default:
					if (app.eventCount >= 6) {
						accepted = false;
					}
					break;
				}
				if (accepted) {
					app.lastEventType = type;
					// Code 7 of type 1 is stored as 0x100000007. The mask keeps a negative code
					// inside the low word.
					app.eventQueue[app.eventCount++] = code & 0xffffffffL | (long) type << 32;
				}
			}
		}
	}

	public static short peekValue(SimEntity entity) {
		return readShort(entity);
	}

	// Searches the sorted keys stored from index 7 for the last one not above the given
	// key. Index 0 holds the count, index 6 caches the previous hit and index 5 a fallback key.
	private static int searchIndex(int key, short[] table) {
		// A hit on the cached index in table[6], or on the entry after it with wrap to 0, is
		// returned without a search.
		if (table[6] != -1) {
			short last = table[6];
			short next;
			if (last < table[0] - 1)
				next = (short) (last + 1);
			else
				next = 0;

			if (table[7 + last] <= key
					&& (next == 0 || table[7 + next] > key))
				return last;
			short after;
			if (next < table[0] - 1)
				after = (short) (next + 1);
			else
				after = 0;
			if (table[7 + next] <= key
					&& (after == 0 || table[7 + after] > key)) {
				table[6] = next;
				return next;
			}
		}
		// Binary search over the keys stored from index 7: with keys 0, 10, 20, 30 and key 25 it
		// tests 20 and then 30, and ends at index 2.
		int mid = table[0] >> 1;
		int high = table[0] - 1;
		int low = 0;
		while (high != low) {
			short value = table[7 + mid];
			if (value < key) {
				low = mid;
				int step = high - mid >> 1;
				if (step <= 0)
					step = 1;
				mid += step;
				continue;
			}
			if (value <= key) {
				table[6] = (short) mid;
				return mid;
			}
			high = mid - 1;
			mid = high - (high - low >> 1);
		}

		// A key before the first key clears the cache and retries with table[5], which update's
		// kind-147 branch reads as the period. A position before the first key thus gets the row
		// in force at the end of the period; without such a key the result is -1.
		if (low == 0 && table[7] > key) {
			table[6] = -1;
			if (table[5] != 0 && table[5] != key)
				return searchIndex(table[5], table);
			else
				return -1;
		} else {
			table[6] = (short) low;
			return low;
		}
	}

	public static void attach(SimEntity entity, SimEntity target) {
		// When the target's mode is nonzero, the entity is freed instead of attached. While it
		// changes screens, the entity waits in its slots[2], freeing any old one first.
		if (target.mode == 0) {
			// The entity's state[2] is incremented each time the target accepts it.
			entity.state[2]++;
			if (!thesimspool.isChangingScreens(target)) {
				thesimspool.changeScreen(entity, (SimEntity) target.slots[0],
						target);
			} else if (target.slots[2] != null) {
				Engine.free((SimEntity) target.slots[2]);
				target.slots[2] = entity;
			} else {
				target.slots[2] = entity;
			}
		} else {
			Engine.free(entity);
		}
	}

	/**
	 * Needs slots[7] to be absent or pending, the table and the primary entity ready, and
	 * slots[12] present and pending; a missing slots[12] makes it false.
	 */
	private static boolean isReady(SimEntity screen) {
		boolean childReady;
		if (screen.slots[7] != null
				&& !isPending((SimEntity) screen.slots[7]))
			childReady = false;
		else
			childReady = true;
		boolean tableReady;
		if (!thesimspool.isTableReady(screen))
			tableReady = false;
		else if (!thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9])
				.slots[11]).slots[1]))
			tableReady = false;
		else
			tableReady = true;
		if (tableReady == true && childReady == true
				&& screen.slots[12] != null
				&& isPending((SimEntity) screen.slots[12]))
			return true;
		else
			return false;
	}

	public static void markActive(SimEntity entity) {
		entity.mode = 1;
	}

	/**
	 * counters[1] is an offset. The position of slots[7] plus 5 is out of bounds when it is below
	 * offset + 104 with a positive offset, or above offset + 274 with a negative one; offset 50
	 * and position 120 fail.
	 */
	public static boolean isInBounds(SimEntity entity) {
		boolean inBounds = true;
		if (entity.slots[7] != null) {
			short position = (short) (Engine.getScreenX((SimEntity) entity.slots[7]) + 5);
			int nearLeft = position >= entity.counters[1] + 104 ? 0 : 1;
			int positive = entity.counters[1] <= 0 ? 0 : 1;
			int nearRight = position <= (entity.counters[1] + 378) - 104 ? 0
					: 1;
			int negative = entity.counters[1] >= 0 ? 0 : 1;
			inBounds = nearLeft != 0 & positive != 0 | nearRight != 0 & negative != 0 ? false : true;
		}
		return inBounds;
	}

	public static void updateBits(boolean value, SimEntity entity) {
		// Bit 0x8000000 holds the current value. Bit 0x4000000 latches once the value has ever
		// changed and is never cleared here.
		boolean current = (entity.state[1] & 0x8000000) != 0 ? true : false;
		// With both bits clear, a value of true gives 0xC000000, and a later call with true keeps
		// both bits.
		boolean changed = current != value || (entity.state[1] & 0x4000000) != 0 ? true : false;
		int bits = setFlagBits(entity.state[1], changed, 0x4000000);
		entity.state[1] = bits;
		bits = setFlagBits(entity.state[1], value, 0x8000000);
		entity.state[1] = bits;
	}

	/**
	 * slots[6] keeps five palette byte arrays per image at image * 5 + palette. The recolored
	 * image is then bound to the cell's renderer and repainted.
	 */
	public static void setCell(int cell, int image, int palette, SimEntity table) {
		writeBytes(((byte[][]) table.slots[6])[image * 5 + palette],
				((Engine[]) table.slots[8])[image]);
		((Engine) ((SimEntity[]) table.slots[7])[cell].slots[3]).frameImage = ((Engine[]) table.slots[8])[image];
		Engine.repaint(((SimEntity[]) table.slots[7])[cell]);
	}

	/**
	 * Only kinds 0 and 1 create a member: first for kind 0, state for kind 1. Kind 2 sets values
	 * to null, and other kinds create nothing.
	 */
	public Actor(int i) {
		kind = (byte) i;
		switch (i) {
		case 0:
			first = new SimEntity(101);
			break;
		case 1:
			state = new SimEntity(175);
			break;

		case 2:
			values = null;
			break;
		}
	}

	public static void clear(SimEntity entity) {
		entity.state[3] = 0;
		entity.state[2] = 0;
		entity.slots[1] = new CommandDispatcher(18, 4);
		entity.state[0] = 0;
		entity.state[1] = 0;
		entity.slots[0] = new SimEntity(6);
	}

	/**
	 * An item running backward ends at time 0 and one running forward at the end time in
	 * slots[3][index]. update's kind-133 and kind-196 branches use this on root.slots[9].slots[0].
	 */
	private static boolean reachedEnd(int index, SimEntity entity) {
		SimEntity item = ((SimEntity[]) entity.slots[2])[index];
		boolean reversed = Engine.direction(item) < 0;
		boolean done;
		if (!reversed) {
			done = item.state[2] >= ((int[]) entity.slots[3])[index];
		} else {
			done = item.state[2] <= 0;
		}
		return done;
	}

	/**
	 * After the header and the sprite, bits 1, 2, 4 and 8 of the flag byte become flagA,
	 * counters[0], phase and index, each as 0 or 1.
	 */
	public static void readSprite(SimEntity input, SimEntity target) {
		ByteChunk.readWidgetHeader(input, target);
		Engine sprite = (Engine) CommandDispatcher.readObject((byte) -20, true, false, input);
		target.slots[2] = sprite;
		byte bits = readByte(input);
		target.flagA = (short) ((bits & 1) != 0 ? 1 : 0);
		target.counters[0] = (short) ((bits & 2) != 0 ? 1 : 0);
		target.phase = (short) ((bits & 4) != 0 ? 1 : 0);
		target.index = (short) ((bits & 8) != 0 ? 1 : 0);
	}

	/**
	 * Same scan as rollRailBalls, skipping index 0, and true at the first entry with flag 0x200.
	 */
	public static boolean hasRollingBalls(SimEntity world) {
		SimEntity table = (SimEntity) ((SimEntity) world.slots[10]).slots[5];
		for (int i = table.state[1] - 1; i > 0; i--) {
			if ((((CommandDispatcher[]) table.slots[0])[i].flags & 0x200) != 0) {
				return true;
			}
		}
		return false;
	}

	// Maps a locale name to a language code after stripping space, underscore and hyphen.
	public static short languageCode(ByteChunk name) {
		// Names shorter than 2 give 1. Only the first space, underscore and hyphen are removed, so
		// en_US becomes enus and maps to 8197. Otherwise the first two letters decide, so de-AT
		// gives 4, and anything unmatched gives 1.
		if (ByteChunk.strlen(name.data) < 2) {
			return 1;
		}
		ByteChunk lower = CommandDispatcher.fromString(CommandDispatcher.toText(name).toLowerCase());
		byte[] separators = new byte[3];
		separators[0] = 32;
		separators[1] = 95;
		separators[2] = 45;
		for (int i = 0; i < 3; i++) {
			int position = Engine.indexOf(separators[i], 0, lower);
			if (position != -1) {
				Engine.deleteAt(position, 1, lower);
			}
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("menu"), lower)) {
			return 2;
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("engb"), lower)) {
			return 4101;
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("enus"), lower)) {
			return 8197;
		}
		copyStrings(ByteChunk.substring(0, 2, lower), lower);
		if (CommandDispatcher.matches(CommandDispatcher.fromString("de"), lower)) {
			return 4;
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("en"), lower)) {
			return 5;
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("es"), lower)) {
			return 6;
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("fr"), lower)) {
			return 8;
		}
		if (CommandDispatcher.matches(CommandDispatcher.fromString("it"), lower)) {
			return 9;
		}
		return 1;
	}

	/**
	 * Writes five root entries with the values 1, 3, 5, 4 and 2, or zeros when disabled, and
	 * returns result unchanged so the call can sit inside an expression.
	 */
	public static int setControls(int enabled, int result) {
		SimEntity root = Engine.getRoot();
		if (enabled != 0) {
			Engine.setEntry(9, 1, root);
			Engine.setEntry(11, 3, root);
			Engine.setEntry(12, 5, root);
			Engine.setEntry(13, 4, root);
			Engine.setEntry(15, 2, root);
		} else {
			Engine.setEntry(9, 0, root);
			Engine.setEntry(11, 0, root);
			Engine.setEntry(12, 0, root);
			Engine.setEntry(13, 0, root);
			Engine.setEntry(15, 0, root);
		}
		return result;
	}

	/**
	 * A kind-81 target draws straight onto its Graphics with anchor 20, which is TOP | LEFT. Other
	 * targets shift by their origin in index and flagA and draw the whole sprite.
	 */
	public static void drawImage(Engine sprite, int x, int y, SimEntity target) {
		if (target.kind != 81) {
			CommandDispatcher.drawSprite(sprite, (short) (x - target.index), (short) (y - target.flagA),
					(short) 0, (short) 0, sprite.width, sprite.height, false, false, target);
			return;
		}
		((Graphics) target.slots[7]).drawImage(sprite.image, x, y, 20);
	}

	/**
	 * Gives the container arrays of 16 entities, six flags and 16 chunks, records owner in
	 * slots[13], and starts two kind-49 lists.
	 */
	public static void initContainer(SimEntity owner, SimEntity container) {
		thesimspool.prepare(container);
		container.slots[8] = new SimEntity[16];
		container.slots[5] = new boolean[6];
		container.slots[20] = new ByteChunk[16];
		container.slots[13] = owner;
		SimEntity secondList = new SimEntity(49);
		container.slots[22] = secondList;
		SimEntity firstList = new SimEntity(49);
		container.slots[21] = firstList;
		ByteChunk.initList((SimEntity) container.slots[21]);
		ByteChunk.initList((SimEntity) container.slots[22]);
	}

	/**
	 * Same split as drawImage: kind 81 fills on its Graphics in the given colour, and other
	 * targets shift by their origin.
	 */
	public static void fillRect(short x, short y, short width, short height, int red, int green, int blue,
			SimEntity target) {
		if (target.kind != 81) {
			thesimspool.fillRect((short) (x - target.index), (short) (y - target.flagA), width, height, red,
					green, blue, target);
			return;
		}
		((Graphics) target.slots[7]).setColor(red, green, blue);
		((Graphics) target.slots[7]).fillRect(x, y, width, height);
	}

	/**
	 * 268435456 is 1 << 28, so this sets the identity (1, 0, 0, 0) in the 28-bit form that
	 * multiplyMatrix reads.
	 */
	public static void resetVector(SimEntity entity) {
		entity.state[0] = 268435456;
		entity.state[1] = 0;
		entity.state[2] = 0;
		entity.state[3] = 0;
	}

	/**
	 * Only when slots[6] exists is it parented under slots[5], and then the six root items present
	 * are updated.
	 */
	public static void refreshLinks(SimEntity entity) {
		if (entity.slots[6] != null) {
			thesimspool.setParent((SimEntity) entity.slots[5], (SimEntity) entity.slots[6]);
			SimEntity[] items = (SimEntity[]) ((SimEntity) Engine.getRoot().slots[9]).slots[12];
			for (int i = 0; i < 6; i++) {
				if (items[i] != null) {
					Engine.update(items[i]);
				}
			}
		}
	}

	/**
	 * Kind 169 copies the source's flag 1024 into the mode of its slots[0][13]. Other targets only
	 * gain bit 0x400 in state[5] while source.mode is 0, and never lose it here.
	 */
	public static void updateMask(SimEntity source, SimEntity target) {
		if (target.kind != 169) {
			if (source.mode == 0) {
				target.state[5] = target.state[5] | 0x400;
			}
			return;
		}
		((SimEntity[]) target.slots[0])[13].mode = (short) (Engine.hasFlag(1024, source) ? 1 : 0);
	}

	public static void unlock(int index, SimEntity entity) {
		// Only the first unlock of an index awards the experience of action 3 + index; later calls do nothing.
		if (((int[]) entity.slots[0])[index] == 0) {
			((int[]) entity.slots[0])[index] = 1;
			ByteChunk.addExperience(3 + index, (SimEntity) Engine.getProfileHolder().slots[2]);
		}
	}

	/**
	 * Labels slots[14] with item index from the entry in slots[12]; nothing happens without
	 * slots[14].
	 */
	public static void triggerEvent(int index, SimEntity entity) {
		if (entity.slots[14] != null)
			thesimspool.setLabel(
					(ByteChunk) thesimspool.getItem(index, (SimEntity) ((SimEntity) entity.slots[12]).slots[0]),
					null,
					(SimEntity) entity.slots[14]);
	}

	/**
	 * Resumes the node, then recurses into the children of type 49 in its Vector; other entries
	 * are skipped.
	 */
	public static void walkTree(SimEntity node) {
		Logic.resume(node);
		Object child = null;
		Vector children = (Vector) node.slots[0];
		for (int i = 0; i < children.size(); i++) {
			child = children.elementAt(i);
			if (child != null && child instanceof SimEntity) {
				SimEntity componentNode = (SimEntity) child;
				if (CommandDispatcher.isType(componentNode.kind,
						(short) 49)) {
					walkTree(componentNode);
				}
			}
		}
	}

	/**
	 * Returns the last visible item whose display node lies in the scroller, or else the last
	 * item. state[1] must be at least 1, which updateCamera ensures before calling.
	 */
	public static SimEntity findTarget(SimEntity list) {
		SimEntity[] items = (SimEntity[]) list.slots[4];
		for (int i = list.state[1] - 1; i >= 0; i--) {
			if (CommandDispatcher.isVisible(items[i])) {
				SimEntity scroller = (SimEntity) list.slots[7];
				if (thesimspool.contains(Engine.displayNode(items[i]), scroller))
					return items[i];
			}
		}
		return ((SimEntity[]) list.slots[4])[list.state[1] - 1];
	}

	public static void setLooping(boolean loop, SimEntity entity) {
		synchronized (thesimspool.getSoundManager()) {
			// Changes are made under the sound manager lock, the same one used by createPlayer. A
			// loop count of -1 loops forever and 1 plays once.
			entity.mode = (short) (loop ? 1 : 0);
			if (entity.slots[0] != null)
				((Player) ((SimEntity) entity.slots[0]).slots[2])
						.setLoopCount(loop ? -1 : 1);
		}
	}

	/**
	 * Creates the player from the bytes in slots[0] with the content type in slots[1] and realizes
	 * it. Any Throwable is swallowed, so slots[2] keeps its earlier value when creation fails.
	 */
	public static void createPlayer(SimEntity sound) {
		try {
			synchronized (thesimspool.getSoundManager()) {
				Player player = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) sound.slots[0]), (String) sound.slots[1]);
				sound.slots[2] = player;
				((Player) sound.slots[2]).realize();
			}
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Reads the data object, then the int for state[0], then the looping flag, which setLooping
	 * applies.
	 */
	public static void loadStream(SimEntity input, SimEntity entity) {
		SimEntity data = (SimEntity) CommandDispatcher.readObject((byte) -1,
				true, false, input);
		entity.slots[0] = data;
		entity.state[0] = readInt(input);
		setLooping(readBoolean(input), entity);
	}

	/**
	 * A kind-136 container costs 8 plus its children, a stream its state[1], and anything else 4
	 * plus its item count; two plain children of 10 and 20 items give 8 + 14 + 24 = 46.
	 */
	public static int encodedSize(SimEntity object) {
		switch (object.kind) {
		case 136:
			int size = 8;
			for (int n = 0; n < object.state[0]; n++)
				size += encodedSize(((SimEntity[]) object.slots[0])[n]);

			return size;

		case 79:
			return object.state[1];
		default:
			return 4 + ByteChunk.countItems(object);
		}
	}

	/**
	 * Returns null when state[2] lies outside 0 to state[1] - 1, including -1 for no selection.
	 */
	public static SimEntity getSelectedChild(SimEntity list) {
		int selected = list.state[2];
		if (selected < 0 || selected >= list.state[1]) {
			return null;
		}
		return ((SimEntity[]) list.slots[4])[selected];
	}

	public static boolean isPractice(SimEntity match) {
		return thesimspool.getRuleSet(match) == 2;
	}

	// Writes the characters as single bytes from offset on and returns the offset after the last
	// one; characters that do not fit in the buffer are dropped.
	public static int writeString(String text, byte[] buffer, int offset) {
		int length = text.length();
		for (int i = 0; i < length && offset < buffer.length; i++) {
			buffer[offset++] = (byte) text.charAt(i);
		}
		return offset;
	}

	public static void readLabel(SimEntity stream, SimEntity target) {
		ByteChunk.readWidgetHeader(stream, target);
	}

	// A track: the widget it drives and its command.
	public static void readList(SimEntity stream, SimEntity target) {
		target.slots[0] = CommandDispatcher.readObject((byte) -58, true, false, stream);
		target.state[0] = readInt(stream);
	}

	public static void refresh(SimEntity entity) {
		Engine.repaint(entity);
	}

	// Sets the clock of a timeline (kind 49: the carried fraction and the time) and updates it there
	// at once; other kinds are just updated.
	public static void scrollTo(int fraction, int time, SimEntity timeline) {
		switch (timeline.kind) {
		case 49:
			timeline.state[0] = fraction;
			timeline.state[2] = time;
			break;
		default:
			break;
		}
		update(time, 0, timeline);
	}

	// The drawing quality: 1 for the game and animated screens, 0 for still ones. A nonzero current
	// setting (root.slots[9].state[0]) fixes it. Returns the quality before.
	public static int setQuality(int quality, int current) {
		int previous = renderQuality;
		if (current == 0) {
			renderQuality = quality;
		}
		return previous;
	}

	public static int renderQuality = 1;

	// Loaded tables are ready; a screen is ready when its table (slots[1]) is loaded.
	private static boolean isDefaultReady(SimEntity target) {
		switch (target.kind) {
		case 49:
			return true;
		default:
			return thesimspool.isTableReady(target);
		}
	}

	// A list (48) or scroll panel (73): its items go into the scroller (ByteChunk.layoutRow, which
	// comes back here), then the selected item is scrolled into view and the arrows are set.
	public static void layout(SimEntity container) {
		switch (container.kind) {
		case 48:
		case 73:
			for (int n = 0; n < container.state[1]; n++) {
				if (Engine.getParent(CommandDispatcher.getChild(n, container)) != container.slots[7]) {
					ByteChunk.layoutRow(container, 0);
					return;
				}
			}
			// Only kind 48 scrolls the selected item into view, and only when state[2] is a valid
			// index.
			if (container.kind == 48 && container.state[2] >= 0 && container.state[2] < container.state[1]) {
				ByteChunk.positionRelative(CommandDispatcher.getChild(container.state[2], container), false,
						(SimEntity) container.slots[7]);
			}
			ByteChunk.updateScrollArrows(container);
			CommandDispatcher.updateScroll(container);
			break;
		default:
			break;
		}
	}

	// The view's frame (a label) shows the name of the character of its current page.
	public static void openScreen(SimEntity screen, SimEntity frame, SimEntity game) {
		ByteChunk.setText((ByteChunk) ByteChunk.findById(screen.state[0], game).slots[0], frame);
	}

	// The flags (kind 110) say the player is signed in to the platform (state[0]).
	public static boolean isLoggedIn(SimEntity flags) {
		return flags.state[0] != 0;
	}

	// The store (kind 174) has a game chosen: its key slots[1].
	public static boolean isStoreAvailable(SimEntity store) {
		return thesimspool.isTrue((ByteChunk) store.slots[1]);
	}

	// The options form (root.slots[9].slots[4].slots[0]) is a list of check boxes: item i.
	public static SimEntity getOption(int index, SimEntity settings) {
		return CommandDispatcher.getChild(index, settings);
	}

	public static boolean isChecked(int index, SimEntity settings) {
		return getOption(index, settings).counters[3] != 0;
	}

	// The check box shows the model's setting: counters[3] and its picture (entry 4: 4 on, 2 off).
	public static void setChecked(SimEntity option, SimEntity model) {
		boolean on;
		switch (model.kind) {
		case 110:
			on = model.enabled != 0;
			break;
		case 1:
			on = ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).enabled != 0;
			break;
		default:
			on = model.ready != 0;
			break;
		}
		option.counters[3] = (short) (on ? 1 : 0);
		if (CommandDispatcher.isSlotsReady(option)) {
			SimEntity sprites = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
			SimEntity sprite = ByteChunk.createEntry(131076, sprites);
			CommandDispatcher.bindRenderer((Engine) thesimspool.getItem(on ? 4 : 2, (SimEntity) sprite.slots[0]),
					thesimspool.getChildAt(0, option));
			ByteChunk.refreshTree(sprite, sprites);
		}
	}

	// The aim guide (kind 110): enabled, as the ghost ball, the aim and the guide's trace read it;
	// sound (kind 1): the sound controller's switch; the game option of the session (kind 165): ready.
	public static void setOption(boolean checked, SimEntity model) {
		switch (model.kind) {
		case 110:
			model.enabled = (short) (checked ? 1 : 0);
			break;
		case 1:
			thesimspool.setEnabled(checked, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]);
			break;
		default:
			model.ready = (short) (checked ? 1 : 0);
			break;
		}
	}

	// Up and down move the cue tip on the ball (state[5]; negative is above the centre: top spin).
	public static void rotatePitch(int angle, SimEntity cue) {
		moveTip(angle, cue);
	}

	// Ready for the next shot from index on: the rules' per-shot record (contacts, first hit,
	// balls potted), the combination chain, the shot stats and the match's contact log.
	public static void resetIndex(int index, SimEntity world) {
		SimEntity match = (SimEntity) world.slots[10];
		SimEntity rules = (SimEntity) match.slots[6];
		// Clears the potted flags from index to 15, the counters and flags, sets state[4] to 18,
		// and empties the chain and the match's log in slots[7].
		for (int i = index; i < 16; i++) {
			((boolean[]) rules.slots[0])[i] = false;
		}
		rules.state[0] = 0;
		rules.state[1] = 0;
		rules.state[2] = 0;
		rules.state[4] = 18;
		rules.state[11] = 0;
		rules.limit = 0;
		rules.mode = 0;
		rules.flagB = 0;
		SimEntity chain = (SimEntity) rules.slots[1];
		chain.state[0] = -1;
		chain.mode = 0;
		Engine.clearChildren((SimEntity) match.slots[7]);
		match.state[0] = 0;
	}

	// A profile leaves its character: the character (the holder's layer of its id) gives back its picture.
	public static void leaveState(SimEntity profile, SimEntity session) {
		ByteChunk.releaseChild(ByteChunk.getChildAt(profile.state[0], session));
	}

	// A contact: the ball's hit sound of its impact class (lastSound, set with the impulse: 0 soft,
	// 1 medium, 2 hard) starts on the channel, in place of the clip before; the class is used up.
	public static void playHitSound(CommandDispatcher ball) {
		if (ball.lastSound != -1) {
			SimEntity controller = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11];
			SimEntity hits = (SimEntity) ((SimEntity) ((SimEntity) controller.slots[1]).slots[0]).slots[0];
			Actor channel = (Actor) controller.slots[0];
			// Math.min caps the class at 2, so any larger value plays the same clip as 2.
			Engine.assign((Actor) thesimspool.getItem(Math.min(ball.lastSound, 2), hits), channel);
			channel.state.mode = 0;
			CommandDispatcher.play(channel.state);
			ball.lastSound = -1;
		}
	}

	// The vibration option (kind 93) turned off stops a vibration that runs.
	public static void applyState(boolean on, SimEntity target) {
		if (!on) {
			CommandDispatcher.suspend(target);
		}
	}

	// The shot: the cue ball leaves along the cue's aim (local -z turned by cue.slots[2]) at up to 5 m/s
	// with the power cue.state[3]; the tip offset (state[4] right, state[5] below the centre) gives side
	// spin and draw or follow, up to 1.25 times the rolling spin.
	public static void strike(SimEntity match) {
		SimEntity cue = (SimEntity) ((SimEntity) match.slots[3]).slots[0];
		CommandDispatcher ball = ((CommandDispatcher[]) ((SimEntity) match.slots[5]).slots[0])[0];
		SimEntity velocity = (SimEntity) cue.slots[3];
		// Power state[3] times 0x50000 (5.0) along local -z is rotated by the cue's quaternion in
		// slots[2] into the velocity vector.
		multiplyMatrix(velocity, 0, 0, -(int) ((long) cue.state[3] * 0x50000 >> 16), 16, (SimEntity) cue.slots[2]);
		int follow = (int) ((long) -cue.state[5] * 81920 >> 16);
		int side = (int) ((long) cue.state[4] * 81920 >> 16);
		ball.spinX = (int) ((long) (int) ((long) velocity.state[2] * follow >> 16) * 1977996 >> 16);
		ball.spinY = (int) ((long) (int) ((long) thesimspool.hypot(velocity.state[0], velocity.state[2]) * -side >> 16) * 1977996 >> 16);
		ball.spinZ = (int) ((long) (int) ((long) -velocity.state[0] * follow >> 16) * 1977996 >> 16);
		launch(velocity.state[0], 0, velocity.state[2], ball);
	}
}

public final class Actor {
    public SimEntity first;
    public short[] pixelData;
    public SimEntity state;
    public Actor next;
    public short[] values;
    public Engine state2;
    public byte flags;
    public byte kind;
    public Actor sibling;

    public static void initSlots(SimEntity entity, int slotIndex, int countValue) {
        layoutChildren(entity);
        ByteChunk.setSlot(slotIndex, false, entity);
        CommandDispatcher.setByteAt((byte) countValue, (SimEntity) entity.slots[5]);
        CommandDispatcher.setByteAt((byte) countValue, (SimEntity) entity.slots[6]);
    }

    public static void setCount(int value, SimEntity entity) {
        // Entities whose extra is not 5 forward the count to the entity under the root's
        // slots[9].slots[7].
        if (entity.extra != 5) {
            setCount(value, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
            return;
        }
        entity.state[1] = value;
    }

    private static boolean canUse(SimEntity entity) {
        if (isReady(entity) && (SimEntity) entity.slots[2] != null && isOccupied((SimEntity) entity.slots[2])) {
            SimEntity active = Engine.getActive();
            if (isOccupied(ByteChunk.getSlotEntity(Engine.getOwner(entity).state[0], active))) {
                return true;
            }
        }
        return false;
    }

    public static void initialize(SimEntity entity) {
        entity.state[1] = 55;
        entity.state[4] = 0;
        entity.state[0] = 0;
        entity.state[3] = 0;
        SimEntity child = new SimEntity(33);
        entity.slots[4] = child;
        SimEntity child2 = new SimEntity(33);
        entity.slots[3] = child2;
    }

    public static void ensureBuffer(SimEntity entity) {
        // Runs once: an existing buffer in slots[0] is kept as is.
        if ((SimEntity) entity.slots[0] != null) {
            return;
        }
        SimEntity byteChunk = new SimEntity((ByteChunk) entity.slots[1], 79);
        entity.slots[0] = byteChunk;
        if (entity.extra != 4) {
            ByteChunk.attachDefaults(entity);
            return;
        }
        thesimspool.readIntArray(entity);
    }

    public static void release(SimEntity entity, SimEntity state) {
        int offset = entity.state[0];
        SimEntity slotEntity = ByteChunk.getSlotEntity(offset, state);
        // The slot is disposed and cleared only while this entity is still the one registered at
        // its offset, so a stale owner cannot release a newer occupant.
        if (isOccupied(slotEntity) && entity == ((SimEntity[]) state.slots[5])[offset]) {
            thesimspool.disposeNode(slotEntity);
            ((SimEntity[]) state.slots[5])[offset] = null;
        }
    }

    public static int indexOf(SimEntity entity, int value) {
        int count = entity.state[1];
        for (int i = 0; i < count; i++) {
            if ((byte) CommandDispatcher.getChildAt(i, entity).cursorNode[4] == value) {
                return i;
            }
        }
        // -1 means no child among the first state[1] children has this value.
        return -1;
    }

    private static void dispatchFlag(int idx, boolean value, SimEntity state) {
        switch (idx) {
            case 0:
                Engine.setEnabled(value, (SimEntity) state.slots[19]);
                break;
            case 1:
                Engine.setEnabled(value, (SimEntity) state.slots[17]);
                break;
            case 2:
                Engine.setEnabled(value, (SimEntity) state.slots[15]);
                break;
            case 3:
                Engine.setEnabled(value, (SimEntity) state.slots[18]);
                break;
        }
    }

    private static boolean hasHigherLevel(SimEntity entity) {
        if (getCount(thesimspool.getAncestor(0, (SimEntity) entity.slots[5])) > getCount((SimEntity) entity.slots[5])) {
            return true;
        }
        return false;
    }

    public static int sumAt(int offset, SimEntity entity) {
        return ((int[]) entity.slots[3])[offset] + ((int[]) entity.slots[2])[offset];
    }

    // Reads one row of packed elements (one or two bytes each) from source into dest.
    private static void unpackRow(int row, int[] dest, int destOffset, short[] source) {
        int headerSize = source[0];
        int bytesPerElement = source[2];
        int elementCount = source[1];
        // Element data begins after a 7-entry header plus headerSize extra entries; source[0..2]
        // hold headerSize, elementCount and bytesPerElement.
        int dataStart = 7 + headerSize;
        // The row start is counted in bytes: row * bytesPerElement * elementCount, e.g. row 3 of 4
        // two-byte elements is byte 24.
        int baseOffset = ByteChunk.clampIndex(row, source) * bytesPerElement * elementCount;
        if (bytesPerElement > 1) {
            // For two-byte elements the byte offset is halved into a short index once here, so the
            // loop can then step one short per element.
            baseOffset = dataStart + (baseOffset >> 1);
        }
        for (int i = 0; i < elementCount; i++) {
            short element;
            if (bytesPerElement == 2) {
                element = source[baseOffset];
            } else {
                // Two one-byte elements share each short: an even byte offset takes the high byte
                // (shift 8), an odd one the low byte (shift 0), sign-extended through the byte
                // cast.
                element = (byte) (source[dataStart + (baseOffset >> 1)] >> ((~baseOffset & 1) << 3));
            }
            baseOffset++;
            dest[i + destOffset] = element;
        }
    }

    public static SimEntity lockSlot(int index, SimEntity entity) {
        // Walks down slots[0] until it reaches the entity with extra 136, whose slots[0] is the
        // slot array.
        if (entity.extra != 136) {
            return lockSlot(index, (SimEntity) entity.slots[0]);
        }
        SimEntity slot = ((SimEntity[]) entity.slots[0])[index];
        thesimspool.setPhase(33554432, slot);
        return slot;
    }

    public static SimEntity pinSlot(int index, SimEntity entity) {
        if (entity.extra != 136) {
            return pinSlot(index, (SimEntity) entity.slots[0]);
        }
        SimEntity slot = ((SimEntity[]) entity.slots[0])[index];
        thesimspool.setPhase(16777216, slot);
        return slot;
    }

    public static void setFlag(boolean value, SimEntity entity) {
        // Only extra 134 forwards down slots[0]; every other entity writes the flag to the shared
        // cache node.
        if (entity.extra != 134) {
            thesimspool.getCacheNode().mode = (short) (value ? 1 : 0);
            if (value) {
                clearSlots(thesimspool.getCacheNode());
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

    public static void setBits(SimEntity entity, int value, SimEntity state) {
        int idx = ByteChunk.getKind(entity);
        // Each kind owns a 2-bit field in state[7] at bit 2*kind; the old field is cleared first
        // so the OR below cannot mix old and new bits, e.g. kind 2 uses bits 4 and 5.
        int s7 = ~(3 << 2 * idx) & state.state[7];
        state.state[7] = s7;
        // value is not masked, so only values 0 to 3 stay inside this kind's field.
        int s72 = value << 2 * idx | state.state[7];
        state.state[7] = s72;
    }

    public static void markDirty(CommandDispatcher entity) {
        if ((entity.flags2 & 0x15e) != 0) {
            entity.dirty = true;
            entity.blocked = true;
            Engine.refresh(entity);
        }
    }

}

// Reads and writes an entity's saved state, evaluates conditions against a dispatcher's
// current step and rotates fixed-point vectors.
public final class Actor {
    public short[] pixelData;
    public SimEntity state;
    public Actor next;
    public short[] values;
    public Engine state2;
    public byte flags;
    public byte kind;
    public Actor sibling;

    /**
     * Restores target's fields from the stream held by source, dispatching on target.typeId; each
     * case must read fields in exactly the order and width that encodeInto writes them for the
     * same type.
     */
    public static void decodeInto(SimEntity source, SimEntity target) {
        switch (target.typeId) {
            case 165: // '¥'
                // Bit 0x8000000 of source.values[1] gates the read; when it is clear nothing is
                // consumed and target keeps its current state.
                if ((source.values[1] & 0x8000000) != 0) {
                    decodeInto(source, (SimEntity) target.slots[1]);
                    if (((SimEntity) target.slots[1]).active == 0) {
                        // Reset runs only when the decoded first child came back inactive, and
                        // before the second child is read.
                        Engine.reset((SimEntity) target.slots[1]);
                    }
                    decodeInto(source, (SimEntity) target.slots[3]);
                    // Slot 2 is made to reference the same entity as slot 1 after both children
                    // are decoded, so the two slots share one object.
                    target.slots[2] = (SimEntity) target.slots[1];
                }
                return;

            case 110: // 'n'
                if ((source.values[1] & 0x8000000) != 0) {
                    boolean enabled = readByte(source) == 1;
                    // These reads correspond to the marked value, a zero byte, a false flag and
                    // two zero shorts that encodeInto writes; they are consumed only to keep the
                    // stream position aligned.
                    readShort(source);
                    readByte(source);
                    readByte(source);
                    readShort(source);
                    readShort(source);
                    boolean chunkActive = readByte(source) == 1;
                    int sprite = readInt(source);
                    // Any byte other than 1 decodes as 0, so only an exact 1 sets the flag.
                    target.marked = (short)(readByte(source) == 1 ? 1 : 0);
                    target.complete = (short)(readByte(source) == 1 ? 1 : 0);
                    target.active = (short)(readByte(source) == 1 ? 1 : 0);
                    target.extended = (short)(readByte(source) == 1 ? 1 : 0);
                    target.locked = (short)(readByte(source) == 1 ? 1 : 0);
                    int setting = readShort(source);
                    target.values[0] = setting;
                    // The controller is found through fixed slot indices on the engine root: slot
                    // 9, then slot 11 of that entity.
                    SimEntity controller = (SimEntity) ((SimEntity) Engine.root().slots[9]).slots[11];
                    thesimspool.setEnabled(enabled, controller);
                    // Volume is set to 255 on the controller's first actor state every time this
                    // type is loaded, whatever was saved.
                    CommandDispatcher.setVolume((short)255, ((Actor) controller.slots[0]).state);
                    ByteChunk.setActive(chunkActive, ByteChunk.getCurrent());
                    ByteChunk.setSprite((short)sprite);
                }
                return;

            case 77: // 'M'
                if ((source.values[1] & 0x8000000) != 0) {
                    // Only a byte equal to 1 marks the entity active; any other value leaves it
                    // inactive.
                    int activeValue = readByte(source);
                    target.active = (short)(activeValue != 1 ? 0 : 1);
                    new ByteChunk();
                    // nameLength is the true name length and charCount the padded length written
                    // by encodeInto; the name is rebuilt from charCount characters and then cut
                    // back to nameLength.
                    int nameLength = readInt(source);
                    ByteChunk name = new ByteChunk();
                    int charCount = readInt(source);
                    for(int n = 0; n < charCount; n++)
                        ByteChunk.append(chunkOf((byte)readShort(source)).data, name);

                    assignChunk(ByteChunk.substring(0, nameLength, name), (ByteChunk)target.slots[3]);
                    // The first byte after the name is written from values[0] and is passed to
                    // setState rather than stored directly.
                    setState(readByte(source), false, target);
                    target.values[2] = readByte(source);
                    target.values[7] = readByte(source);
                    target.values[1] = readByte(source);
                    target.values[5] = readByte(source);
                    target.values[3] = readInt(source);
                    target.values[6] = readInt(source);
                    // Consumes the constant 1 byte that encodeInto writes at this point.
                    readByte(source);
                    target.slots[1] = null;
                    // Slot 1 is always replaced with a fresh type-131 entity, so any previous
                    // contents are dropped rather than restored.
                    target.slots[1] = new SimEntity(131);
                    for(int slot = 0; slot < 4; slot++)
                    {
                        boolean slotEnabled = readByte(source) == 1;
                        ((boolean[])target.slots[0])[slot] = slotEnabled;
                        int slotValue = readInt(source);
                        // Slot values are handed to storeValue, while encodeInto reads them back
                        // from slots[4]; the two must agree on where each slot's value lives.
                        ByteChunk.storeValue(slot, slotValue, target);
                    }

                    // The nested child is decoded last, matching its position at the end of the
                    // encoded record.
                    decodeInto(source, (SimEntity)target.slots[2]);
                }
                return;

            case 5: // '\005'
                if ((source.values[1] & 0x8000000) != 0)
                {
                    target.values[1] = readByte(source);
                    ByteChunk.resetSprite((SimEntity)target.slots[0]);
                    SimEntity child = (SimEntity)target.slots[0];
                    for(int n = 0; n < 4; n++)
                        ((SimEntity[])child.slots[4])[n] = null;

                    Engine.detach((SimEntity)target.slots[0]);
                    thesimspool.rebuild((SimEntity)target.slots[0]);
                    Engine.decodeChild(source, (SimEntity)target.slots[0]);
                    Engine.update((SimEntity)target.slots[0]);
                }
                return;

            case 1: // '\001'
                if ((source.values[1] & 0x8000000) != 0)
                {
                    // Six three-element int arrays are read interleaved by index, not one array
                    // after another; encodeInto writes them in the same interleaved order.
                    for(int i = 0; i < 3; i++)
                    {
                        ((int[])target.slots[3])[i] = readInt(source);
                        ((int[])target.slots[2])[i] = readInt(source);
                        ((int[])target.slots[4])[i] = readInt(source);
                        ((int[])target.slots[6])[i] = readInt(source);
                        ((int[])target.slots[7])[i] = readInt(source);
                        ((int[])target.slots[5])[i] = readInt(source);
                    }

                    target.values[3] = readInt(source);
                    for(int i = 0; i < 11; i++)
                        ((int[])target.slots[0])[i] = readInt(source);

                    for(int i = 0; i < 3; i++)
                    {
                        // Each row of the 3x3 array in slot 9 is followed immediately by one
                        // element of slot 8.
                        for(int j = 0; j < 3; j++)
                            ((int[][])target.slots[9])[i][j] = readInt(source);

                        ((int[])target.slots[8])[i] = readInt(source);
                    }

                    for(int i = 0; i < 12; i++)
                        ((int[])target.slots[1])[i] = readInt(source);

                    target.values[2] = readInt(source);
                    target.active = (short)(readByte(source) == 1 ? 1 : 0);
                    target.complete = (short)(readByte(source) == 1 ? 1 : 0);
                    target.values[0] = readInt(source);
                    target.values[1] = readInt(source);
                    target.extended = (short)(readByte(source) == 1 ? 1 : 0);
                    target.locked = (short)(readByte(source) == 1 ? 1 : 0);
                    target.marked = (short)(readByte(source) == 1 ? 1 : 0);
                }
                return;

            case 100: // 'd'
                // Case 100 has no 0x8000000 gate and always reads; the phase value 0x1000000 here
                // differs from the 0x2000000 used by encodeInto.
                thesimspool.setPhase(0x1000000, target);
                boolean flagged = readInt(source) == 1;
                updateBits(flagged, target);
                byte[] buffer = (byte[])target.slots[0];
                int count = ByteChunk.countItems(target);
                // Copies count raw bytes straight from the source buffer at offset values[1] and
                // then advances that offset by the same count; the target buffer must hold at
                // least count bytes.
                System.arraycopy((byte[])source.slots[0], source.values[1], buffer, 0, count);
                source.values[1] += count;
                // Bit 67108864 (0x4000000) is cleared in target.values[1] once the block has been
                // loaded.
                int bits = setFlagBits(target.values[1], false, 67108864);
                target.values[1] = bits;
                return;

            default:
                // Reads exactly two bytes into slots[0]; encodeInto writes the same two for
                // unknown types.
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

    public static int sizeFor(SimEntity entity) {
        // The extended flag picks between two sizes: 2171 + 196608 = 198779 when set, or 2171 +
        // 6554 = 8725 when clear.
        int i = entity.extended != 0 ? 0x30000 : 6554;
        return (2227 - 56) + i;
    }

    /**
     * Tests the dispatcher's current step against the pattern for entity.typeId; a match
     * increments values[0], and most mismatches clear entity.active.
     */
    public static void applyCondition(CommandDispatcher dispatcher, SimEntity entity)
    {
        boolean matched;
        switch(entity.typeId)
        {
        case 89: // 'Y'
            int slot = dispatcher.position;
            ((boolean[])entity.slots[0])[slot] = true;
            entity.values[2]++;
            int mode = CommandDispatcher.modeOf((SimEntity)entity.slots[2]);
            if(slot != 0)
            {
                if(mode == 0 || mode == 1)
                {
                    if(checkSlot(slot, entity))
                        entity.values[11]++;
                } else
                if(mode == 2 && CommandDispatcher.isSatisfied(entity))
                    entity.values[11]++;
                // Completion is decided only once; after complete is set, later calls never
                // recompute it.
                if(entity.complete == 0)
                    if(mode == 0 || mode == 1)
                    {
                        SimEntity found = ByteChunk.lookup((SimEntity)((SimEntity)Engine.root().slots[9]).slots[7]);
                        int expected = ((SimEntity)found.slots[3]).values[0];
                        // An expected value of -1 counts any slot as complete, otherwise only a
                        // slot whose indexFor result equals expected does.
                        if(expected == -1)
                            entity.complete = 1;
                        else
                            entity.complete = (short)(Engine.indexFor(slot) != expected ? 0 : 1);
                    } else
                    if(mode == 2)
                        entity.complete = 1;
            }
            // Recurses into the chained entity in slots[3], so every entity in the chain sees the
            // same dispatcher step.
            if((SimEntity)entity.slots[3] != null)
                applyCondition(dispatcher, (SimEntity)entity.slots[3]);
            return;

        case 64: // '@'
            matched = false;
            // Positions outside the listed cases deactivate the entity; listed positions whose
            // kind does not match leave it active and just skip the count.
            switch(dispatcher.position)
            {
            case 1: // '\001'
                matched = dispatcher.current.kind == 2;
                break;

            case 2: // '\002'
                matched = dispatcher.current.kind == 3;
                break;

            case 3: // '\003'
                matched = dispatcher.current.kind == 2;
                break;

            default:
                entity.active = 0;
                break;
            }
            if(matched)
                entity.values[0]++;
            return;

        case 95: // '_'
            matched = false;
            if(dispatcher.position == 1)
                matched = dispatcher.current.kind == 5;
            else
            if(dispatcher.position == 2)
                matched = dispatcher.current.kind == 3;
            else
                entity.active = 0;
            if(matched)
                entity.values[0]++;
            return;

        case 145:
            matched = false;
            switch(dispatcher.position)
            {
            case 1: // '\001'
                matched = dispatcher.current.kind == 2;
                break;

            case 2: // '\002'
                matched = dispatcher.current.kind == 3;
                break;

            case 3: // '\003'
                matched = dispatcher.current.kind == 4;
                break;

            case 4: // '\004'
                matched = dispatcher.current.kind == 5;
                break;

            case 5: // '\005'
                matched = dispatcher.current.kind == 0;
                break;

            case 6: // '\006'
                matched = dispatcher.current.kind == 1;
                break;

            default:
                entity.active = 0;
                break;
            }
            if(matched)
                entity.values[0]++;
            return;

        case 30: // '\036'
            matched = false;
            switch(dispatcher.position)
            {
            case 1: // '\001'
                matched = dispatcher.current.kind == 1;
                break;

            case 2: // '\002'
                matched = dispatcher.current.kind == 3;
                break;

            case 3: // '\003'
                matched = dispatcher.current.kind == 0;
                break;

            default:
                entity.active = 0;
                break;
            }
            if(matched)
                entity.values[0]++;
            return;

        case 128: // '\200'
            matched = false;
            // Unlike the switch cases, this type and type 115 clear active on any non-match,
            // including a wrong kind at position 1.
            if(dispatcher.position == 1)
                matched = dispatcher.current.kind == 5;
            if(matched)
                entity.values[0]++;
            else
                entity.active = 0;
            return;

        case 124: // '|'
            matched = false;
            switch(dispatcher.position)
            {
            case 4: // '\004'
                matched = dispatcher.current.kind == 3;
                break;

            default:
                entity.active = 0;
                break;
            }
            if(matched)
                entity.values[0]++;
            return;

        case 194:
            matched = false;
            switch(dispatcher.position)
            {
            case 1: // '\001'
                matched = dispatcher.current.kind == 4;
                break;

            case 2: // '\002'
                matched = dispatcher.current.kind == 0;
                break;

            default:
                entity.active = 0;
                break;
            }
            if(matched)
                entity.values[0]++;
            return;

        case 115: // 's'
            matched = false;
            if(dispatcher.position == 1)
                matched = dispatcher.current.kind == 3;
            if(matched)
                entity.values[0]++;
            else
                entity.active = 0;
            return;

        case 52: // '4'
            matched = false;
            switch(dispatcher.position)
            {
            case 1: // '\001'
                matched = dispatcher.current.kind == 2;
                break;

            case 2: // '\002'
                matched = dispatcher.current.kind == 3;
                break;

            default:
                entity.active = 0;
                break;
            }
            if(matched)
                entity.values[0]++;
            return;

        default:
            // Types without a specific pattern count every step except position 0, which
            // deactivates them.
            if(dispatcher.position == 0)
                entity.active = 0;
            else
                entity.values[0]++;
            break;
        }
    }

    public static void restart(SimEntity entity)
    {
        entity.values[3] = 0;
        // values[3] is zeroed before refresh, so refresh always works from a cleared value.
        refresh(entity);
    }

    public static void releaseSlot(SimEntity entity)
    {
        // The dispatcher releases the first actor's state before that actor is assigned null.
        CommandDispatcher.release(((Actor)entity.slots[0]).state);
        Engine.assign((Actor)null, (Actor)entity.slots[0]);
    }

    // Rotates (x, y, z) by the fixed-point quaternion held in rotation and stores the
    // rotated vector in the first three values of result.
    public static void multiplyMatrix(SimEntity result, int x, int y, int z, int bits, SimEntity rotation)
    {
        // Quaternion components are stored with 28 fractional bits and rescaled to the caller's
        // bits; for example, bits = 16 gives shift 12, so 1.0 stored as 1<<28 becomes 1<<16.
        int shift = 28 - bits;
        int qw = rotation.values[0] >> shift;
        int qx = rotation.values[1] >> shift;
        int qy = rotation.values[2] >> shift;
        int qz = rotation.values[3] >> shift;
        // Computes t = q * (0, v) with each product widened to long before the shift to avoid int
        // overflow; tw carries the scalar part.
        int tw = -((int)((long)qx * (long)x >> bits) + (int)((long)qy * (long)y >> bits) + (int)((long)qz * (long)z >> bits));
        int tx = (int)((long)qw * (long)x >> bits) + (int)((long)qy * (long)z >> bits) - (int)((long)qz * (long)y >> bits);
        int ty = (int)((long)qw * (long)y >> bits) - (int)((long)qx * (long)z >> bits) + (int)((long)qz * (long)x >> bits);
        int tz = (int)((long)qw * (long)z >> bits) + (int)((long)qx * (long)y >> bits) - (int)((long)qy * (long)x >> bits);
        // Multiplies t by the conjugate of q to give q * v * q^-1; the result is a pure rotation
        // only when q is unit length.
        result.values[0] = (int)((long)tx * (long)qw >> bits) - (int)((long)tw * (long)qx >> bits) - (int)((long)ty * (long)qz >> bits) + (int)((long)tz * (long)qy >> bits);
        result.values[1] = (int)((long)ty * (long)qw >> bits) - (int)((long)tw * (long)qy >> bits) + (int)((long)tx * (long)qz >> bits) - (int)((long)tz * (long)qx >> bits);
        result.values[2] = (int)((long)tz * (long)qw >> bits) - (int)((long)tw * (long)qz >> bits) - (int)((long)tx * (long)qy >> bits) + (int)((long)ty * (long)qx >> bits);
    }

    /**
     * Writes target's fields into the stream held by source; the order and widths must stay in
     * step with decodeInto for every type.
     */
    public static void encodeInto(SimEntity source, SimEntity target) {
        switch (target.typeId) {
            case 165: // '¥'
                encodeInto(source, (SimEntity) target.slots[1]);
                encodeInto(source, (SimEntity) target.slots[3]);
                updateBits(true, source);
                return;

            case 110: // 'n'
                SimEntity controller = (SimEntity) ((SimEntity) Engine.root().slots[9]).slots[11];
                short extendedFlag = controller.extended;
                SimEntity controllerState = ((Actor) controller.slots[0]).state;
                short marked;
                // marked on the controller state is read while holding the lock object returned by
                // thesimspool.lock().
                synchronized (thesimspool.lock()) {
                    marked = controllerState.marked;
                }
                short sprite = ByteChunk.getSprite();
                boolean chunkActive = isActive(ByteChunk.getCurrent());
                setEnabledFlag(extendedFlag != 0, source);
                thesimspool.writeShort(marked, source);
                Engine.writeByte((byte) 0, source);
                setEnabledFlag(false, source);
                thesimspool.writeShort((short) 0, source);
                thesimspool.writeShort((short) 0, source);
                setEnabledFlag(chunkActive, source);
                CommandDispatcher.writeInt(sprite, source);
                setEnabledFlag(target.marked != 0, source);
                setEnabledFlag(target.complete != 0, source);
                setEnabledFlag(target.active != 0, source);
                setEnabledFlag(target.extended != 0, source);
                setEnabledFlag(target.locked != 0, source);
                thesimspool.writeShort((short) target.values[0], source);
                updateBits(true, source);
                return;

            case 77: // 'M'
                setEnabledFlag(target.active != 0, source);
                ByteChunk name = Engine.nameOf(target);
                int nameLength = ByteChunk.length(name.data);
                // Names shorter than 6 characters are padded with "0" up to 6; longer names get no
                // padding because the loop does not run for a negative count.
                int padding = 6 - nameLength;
                ByteChunk padded = new ByteChunk(name);
                for (int n = 0; n < padding; n++) {
                    ByteChunk.append(CommandDispatcher.fromString("0").data, padded);
                }

                // The true length is written before the padded length so decodeInto can read every
                // padded character and then trim back to the real name.
                CommandDispatcher.writeInt(nameLength, source);
                int paddedLength = ByteChunk.length(padded.data);
                CommandDispatcher.writeInt(paddedLength, source);
                for (int n = 0; n < paddedLength; n++) {
                    thesimspool.writeShort((short) padded.data[n], source);
                }

                Engine.writeByte((byte) target.values[0], source);
                Engine.writeByte((byte) target.values[2], source);
                Engine.writeByte((byte) target.values[7], source);
                Engine.writeByte((byte) target.values[1], source);
                Engine.writeByte((byte) target.values[5], source);
                CommandDispatcher.writeInt(target.values[3], source);
                CommandDispatcher.writeInt(target.values[6], source);
                Object reserved = null;
                // A constant 1 byte is written here; decodeInto reads it and discards it.
                Engine.writeByte((byte) 1, source);
                for (int slot = 0; slot < 4; slot++) {
                    setEnabledFlag(((boolean[]) target.slots[0])[slot], source);
                    CommandDispatcher.writeInt(((int[]) target.slots[4])[slot], source);
                }

                encodeInto(source, (SimEntity) target.slots[2]);
                updateBits(true, source);
                return;

            case 100: // 'd'
                thesimspool.setPhase(0x2000000, target);
                // Only the 0x8000000 bit of values[1] is saved, as an int of 0 or 1.
                int flagged = (target.values[1] & 0x8000000) == 0 ? 0 : 1;
                CommandDispatcher.writeInt(flagged, source);
                ByteChunk.appendBytes((byte[]) target.slots[0], ByteChunk.countItems(target), source);
                // Bit 67108864 (0x4000000) is cleared after saving, just as it is after loading.
                int bits = setFlagBits(target.values[1], false, 67108864);
                target.values[1] = bits;
                return;

            case 5: // '\005'
                Engine.writeByte((byte) target.values[1], source);
                // Unlike decodeInto, encoding type 5 has no 0x8000000 gate and always writes.
                encodeChild(source, (SimEntity) target.slots[0]);
                updateBits(true, source);
                return;

            case 1: // '\001'
                for (int i = 0; i < 3; i++) {
                    CommandDispatcher.writeInt(((int[]) target.slots[3])[i], source);
                    CommandDispatcher.writeInt(((int[]) target.slots[2])[i], source);
                    CommandDispatcher.writeInt(((int[]) target.slots[4])[i], source);
                    CommandDispatcher.writeInt(((int[]) target.slots[6])[i], source);
                    CommandDispatcher.writeInt(((int[]) target.slots[7])[i], source);
                    CommandDispatcher.writeInt(((int[]) target.slots[5])[i], source);
                }

                CommandDispatcher.writeInt(target.values[3], source);
                for (int i = 0; i < 11; i++) {
                    CommandDispatcher.writeInt(((int[]) target.slots[0])[i], source);
                }

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        CommandDispatcher.writeInt(((int[][]) target.slots[9])[i][j], source);
                    }

                    CommandDispatcher.writeInt(((int[]) target.slots[8])[i], source);
                }

                for (int i = 0; i < 12; i++) {
                    CommandDispatcher.writeInt(((int[]) target.slots[1])[i], source);
                }

                CommandDispatcher.writeInt(target.values[2], source);
                setEnabledFlag(target.active != 0, source);
                setEnabledFlag(target.complete != 0, source);
                CommandDispatcher.writeInt(target.values[0], source);
                CommandDispatcher.writeInt(target.values[1], source);
                setEnabledFlag(target.extended != 0, source);
                setEnabledFlag(target.locked != 0, source);
                setEnabledFlag(target.marked != 0, source);
                updateBits(true, source);
                return;

            default:
                for (int i = 0; i < 2; i++) {
                    Engine.writeByte((byte) ((int[]) target.slots[0])[i], source);
                }

                return;
        }
    }
}

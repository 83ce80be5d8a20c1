public final class Actor {

    public SimEntity state;
    public Actor nextActor;
    public Engine state2;
    public byte flags;
    public Actor linkedActor;

    // Serializes the state of val into ctrl, recursing into child entities.
    private static void writeState(SimEntity ctrl, SimEntity val) {
        switch (val.extra) {
            case 31: {
                CommandDispatcher.writeInt(val.state[1], ctrl);
                // Always writes exactly 16 entries, so the array in slots[0] must hold at least 16
                // non-null dispatchers.
                for (int r = 0; r < 16; r++) {
                    CommandDispatcher byteCtrl = ((CommandDispatcher[]) val.slots[0])[r];
                    CommandDispatcher.writeInt(byteCtrl.flags2, ctrl);
                    CommandDispatcher.writeInt(byteCtrl.posX, ctrl);
                    CommandDispatcher.writeInt(byteCtrl.rank, ctrl);
                    CommandDispatcher.writeInt(byteCtrl.posY, ctrl);
                    CommandDispatcher.writeInt(byteCtrl.owner.state[0], ctrl);
                    CommandDispatcher.writeInt(byteCtrl.owner.state[1], ctrl);
                    CommandDispatcher.writeInt(byteCtrl.owner.state[2], ctrl);
                    CommandDispatcher.writeInt(byteCtrl.owner.state[3], ctrl);
                    CommandDispatcher.writeInt(byteCtrl.clipWidth, ctrl);
                }
                CommandDispatcher.writeInt(val.state[0], ctrl);
                return;
            }
            case 140: {
                Engine.writeShortValue(val.state[3], ctrl);
                setEnabledFlag(val.ready != 0, ctrl);
                setEnabledFlag(val.enabled != 0, ctrl);

                // Fixed write order slots 1, 2, 0; a reader must consume the three four-int groups
                // in the same order.
                SimEntity[] dispatchOrder = new SimEntity[3];
                dispatchOrder[0] = (SimEntity) val.slots[1];
                dispatchOrder[1] = (SimEntity) val.slots[2];
                dispatchOrder[2] = (SimEntity) val.slots[0];
                for (int i = 0; i < 3; i++) {
                    CommandDispatcher.writeInt(dispatchOrder[i].state[0], ctrl);
                    CommandDispatcher.writeInt(dispatchOrder[i].state[1], ctrl);
                    CommandDispatcher.writeInt(dispatchOrder[i].state[2], ctrl);
                    CommandDispatcher.writeInt(dispatchOrder[i].state[3], ctrl);
                }
                SimEntity state = (SimEntity) val.slots[3];
                Engine.writeShortValue(state.state[0], ctrl);
                Engine.writeShortValue(state.state[1], ctrl);
                Engine.writeShortValue(state.state[2], ctrl);
                Engine.writeShortValue(val.state[4], ctrl);
                Engine.writeShortValue(val.state[5], ctrl);
                Engine.writeShortValue(val.state[2], ctrl);
                Engine.writeShortValue(val.state[1], ctrl);
                return;
            }
            case 89: {
                Engine.writeByteValue((byte) val.state[9], ctrl);
                Engine.writeByteValue((byte) val.state[10], ctrl);
                CommandDispatcher.writeInt(val.state[3], ctrl);
                setEnabledFlag(val.flagB != 0, ctrl);
                setEnabledFlag(val.ready != 0, ctrl);
                CommandDispatcher.writeInt(val.state[6], ctrl);
                setEnabledFlag(val.phase != 0, ctrl);
                Engine.writeByteValue((byte) val.state[8], ctrl);
                CommandDispatcher.writeInt(val.state[7], ctrl);
                return;
            }
            // For mode values 4 and 8..10, this branch changes val.state[9] and other entity state
            // before serializing, so writing has side effects.
            case 186: {
                if (val.state[9] == 4) {
                    if (isActive((SimEntity) val.slots[3])) {
                        val.state[9] = 2;
                    } else if (CommandDispatcher.hasPendingData((SimEntity) val.slots[3])) {
                        val.state[9] = 3;
                    } else {
                        val.state[9] = 5;
                    }
                } else if (val.state[9] >= 8 && val.state[9] <= 10) {
                    SimEntity clkEntity = (SimEntity) ((SimEntity) val.slots[2]).slots[11];
                    // waits until the entity in slot 2 leaves mode 0
                    while (((SimEntity) val.slots[2]).mode == 0) {
                        ByteChunk.waitForFrames(500, (SimEntity) val.slots[2]);
                        clkEntity.state[2] = clkEntity.state[1];
                    }
                    Engine.advanceClock(clkEntity);
                    SimEntity last = (SimEntity) val.slots[6];
                    if ((Engine.getStatusBits(last) & 0xc) != 0) {
                        val.enabled = 1;
                    }
                    CommandDispatcher.updateSkills(val);
                    ByteChunk.clearTileRange(last.state[5], val);
                    resetIndex(0, (SimEntity) val.slots[2]);
                    // Mode 11 marks the transition as finished; later writes only reset the index
                    // again.
                    val.state[9] = 11;
                } else if (val.state[9] == 11) {
                    resetIndex(0, (SimEntity) val.slots[2]);
                }
                CommandDispatcher.writeInt(val.state[6], ctrl);
                CommandDispatcher.writeInt(val.state[9], ctrl);
                setEnabledFlag(val.enabled != 0, ctrl);
                CommandDispatcher.writeInt(ByteChunk.getKind((SimEntity) val.slots[3]), ctrl);
                // val.state[7] gives how many entries of the child array in slots[4] are
                // serialized, and it must not exceed the array length.
                for (int i = 0; i < val.state[7]; i++) {
                    writeState(ctrl, ((SimEntity[]) val.slots[4])[i]);
                }

                writeState(ctrl, (SimEntity) val.slots[5]);
                writeState(ctrl, (SimEntity) val.slots[6]);
                return;
            }
            // Other kinds write one byte and a flag, then recurse into slots[0], which must not be
            // null or the recursion throws.
            default:
                Engine.writeByteValue((byte) val.state[0], ctrl);
                setEnabledFlag(val.mode != 0, ctrl);
                writeState(ctrl, (SimEntity) val.slots[0]);
                return;
        }
    }

    /**
     * Kind 89 keeps its counter in state[11]; all other kinds use state[6].
     */
    public static int getCounter(SimEntity arg) {
        if (arg.extra != 89) {
            return arg.state[6];
        }
        return arg.state[11];
    }

    /**
     * Kind 110 reports its limit field; all other kinds report mode.
     */
    public static boolean hasFlag(SimEntity arg) {
        if (arg.extra != 110) {
            return arg.mode != 0;
        }
        return arg.limit != 0;
    }

    // Handles an input event code for the entity; always returns false.
    private static boolean handleEvent(int code, SimEntity ctrl) {
        switch (ctrl.extra) {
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
                // For these kinds only code 5 has an effect.
                if (code == 5) {
                    ByteChunk.processCommands(ctrl);
                }
                return false;
            case 19: {
                SimEntity inner = (SimEntity) ctrl.slots[2];
                if (code == 5) {
                    if (thesimspool.isStateAt(0, (SimEntity) inner.slots[5])) {
                        CommandDispatcher.setState(5, ctrl);
                    }
                } else if (code == 1 || code == 2 || code == 3 || code == 4) {
                    // Cursor moves happen only while inner.state[5] is at most 250, but facing
                    // still changes.
                    if (inner.state[5] <= 250) {
                        ByteChunk.moveCursor(code, 0, (SimEntity) ((SimEntity) ctrl.slots[2]).slots[3]);
                    }
                    // Codes 1 to 4 map to facings 0, 2, 1, 3, so codes 2 and 3 are not in numeric
                    // order.
                    if (code == 1) {
                        ByteChunk.setFacing(0, false, (SimEntity) ctrl.slots[1]);
                    } else if (code == 2) {
                        ByteChunk.setFacing(2, false, (SimEntity) ctrl.slots[1]);
                    } else if (code == 3) {
                        ByteChunk.setFacing(1, false, (SimEntity) ctrl.slots[1]);
                    } else if (code == 4) {
                        ByteChunk.setFacing(3, false, (SimEntity) ctrl.slots[1]);
                    }
                }
                return false;
            }
            case 72:
            case 84:
            case 88:
                return false;
            case 83:
                if (!Engine.isLocked((SimEntity) ctrl.slots[1])
                        && ByteChunk.getPendingCount((SimEntity) ((SimEntity) ctrl.slots[0]).slots[7]) == 0) {
                    if (code == 5) {
                        thesimspool.setOpen(false, (SimEntity) ctrl.slots[1]);
                        ctrl.state[0] = 8;
                    } else if (code == 7) {
                        thesimspool.setOpen(false, (SimEntity) ctrl.slots[1]);
                        if (hasFlag((SimEntity) ((SimEntity) ctrl.slots[2]).slots[3])) {
                            ctrl.state[0] = 6;
                        } else {
                            ctrl.state[0] = 5;
                        }
                    }
                }
                return false;
            case 86:
                if (ctrl.state[0] == -1 && !CommandDispatcher.isHeld((SimEntity) ctrl.slots[1])
                        && ByteChunk.getPendingCount((SimEntity) ((SimEntity) ctrl.slots[0]).slots[7]) == 0) {
                    if (code == 5) {
                        ByteChunk.setOpenState(false, (SimEntity) ctrl.slots[1]);
                        ctrl.state[0] = 7;
                    } else if (code == 7) {
                        ByteChunk.setOpenState(false, (SimEntity) ctrl.slots[1]);
                        ctrl.state[0] = 5;
                    } else if (code == 1) {
                        applyDirection(0, false, (SimEntity) ctrl.slots[1]);
                    } else if (code == 2) {
                        applyDirection(2, false, (SimEntity) ctrl.slots[1]);
                    } else if (code == 3) {
                        applyDirection(1, false, (SimEntity) ctrl.slots[1]);
                    } else if (code == 4) {
                        applyDirection(3, false, (SimEntity) ctrl.slots[1]);
                    }
                }
                return false;
            case 97: {
                SimEntity series = (SimEntity) ctrl.slots[13];
                if (code == 14) {
                    SimEntity ticker = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16];
                    // Toggles ready between 0 and 1; any nonzero value becomes 0.
                    ticker.ready = (short) (ticker.ready == 0 ? 1 : 0);
                    CommandDispatcher.applyFlag(true, series);
                }
                SimEntity ctrl0 = (SimEntity) ctrl.slots[7];
                if (code != 25 && code != 6) {
                    if (!ByteChunk.isStreamOpen(ctrl0) && ctrl0.state[0] != 1) {
                        if (ctrl0.state[0] == 0 && code == 10) {
                            if (ctrl0.extra != 8) {
                                swapBuffers(ctrl0);
                            } else {
                                ByteChunk.onEnter(ctrl0);
                            }
                        }
                    } else {
                        CommandDispatcher.resetView(3, ctrl0);
                    }
                }
                // Forwards the same code to the child at index state[5]; that child's return value
                // is ignored.
                handleEvent(code, ((SimEntity[]) ctrl.slots[10])[ctrl.state[5]]);
                series.state[4] = 0;
                series.state[5] = 0;
                return false;
            }
            case 152: {
                SimEntity target = (SimEntity) ((SimEntity) ctrl.slots[2]).slots[3];
                if (code == 5) {
                    if (hasFlag(target)) {
                        CommandDispatcher.setState(6, ctrl);
                    } else {
                        CommandDispatcher.setState(7, ctrl);
                    }
                } else if (code == 7 && CommandDispatcher.hasPendingData(target)) {
                    CommandDispatcher.setState(3, ctrl);
                } else if (((SimEntity) ctrl.slots[2]).state[5] <= 250) {
                    handleMove(code, 0, 0, target);
                }
                return false;
            }
            case 159:
                if (code == 5) {
                    ByteChunk.processCommands(ctrl);
                }
                return false;
            default:
                return false;
        }
    }

    // Fixed-point power series (x + x^3/6 + 3x^5/40 + ...) with arg0 fraction bits;
    // 205887 is pi in 16.16 fixed point.
    public static int computeCubic(int arg0, int arg1) {
        boolean cursor = arg1 < 1 << arg0 - 1;
        if (!cursor) {
            arg1 = ratio(arg0, (1 << arg0) - (int) ((long) arg1 * arg1 >> arg0));
        }
        // Each product is widened to long before the shift by arg0, so the intermediate square of
        // a fixed-point value cannot overflow int; the narrowed result must still fit in int.
        int cube = (int) ((long) (int) ((long) arg1 * arg1 >> arg0) * arg1 >> arg0);
        int fifth = (int) ((long) (int) ((long) cube * arg1 >> arg0) * arg1 >> arg0);
        // Coefficients 1/6, 3/40, 15/336 and 105/3024 are the first terms of the same power
        // series; integer division truncates each term toward zero.
        int cubeTerm = cube / 6;
        int fifthTerm = fifth * 3 / 40;
        int seventh = (int) ((long) (int) ((long) fifth * arg1 >> arg0) * arg1 >> arg0);
        int seventhTerm = seventh * 15 / 336;
        int ninthTerm = (int) ((long) (int) ((long) seventh * arg1 >> arg0) * arg1 >> arg0) * 105 / 3024;
        int rootValue = arg1 + cubeTerm + fifthTerm + seventhTerm + ninthTerm;

        if (cursor) {
            int pi;
            // The 16.16 constant is rescaled to arg0 fraction bits; for arg0 < 16 the right shift
            // drops low bits, so precision falls with fewer fraction bits.
            if (arg0 == 16) {
                pi = 205887;
            } else if (arg0 < 16) {
                pi = 205887 >> 16 - arg0;
            } else {
                pi = 205887 << arg0 - 16;
            }
            // pi >> 1 is pi/2 in the same fixed-point scale, e.g. 102943 when arg0 is 16.
            return (pi >> 1) - rootValue;
        } else {
            return rootValue;
        }
    }

    public static boolean isSlotEnabled(int arg0, SimEntity arg1) {
        // Only indices 2 and 3 are looked up; any other index counts as enabled.
        if (arg0 == 2) return ((boolean[]) arg1.slots[0])[1];
        if (arg0 == 3) return ((boolean[]) arg1.slots[0])[2];
        return true;
    }

    /**
     * arg5.state[0..3] and arg0..arg3 are treated as four fixed-point components with 28 fraction
     * bits; each product is shifted back by 28 through a long to avoid int overflow.
     */
    public static SimEntity rotatePoint(int arg0, int arg1, int arg2, int arg3, int arg4, SimEntity arg5) {
        SimEntity result = Engine.newVector(
                (int) ((long) arg5.state[0] * arg1 >> 28) - (int) ((long) arg5.state[1] * arg0 >> 28)
                        - (int) ((long) arg5.state[3] * arg2 >> 28) + (int) ((long) arg5.state[2] * arg3 >> 28),
                (int) ((long) arg5.state[0] * arg2 >> 28) - (int) ((long) arg5.state[2] * arg0 >> 28)
                        + (int) ((long) arg5.state[3] * arg1 >> 28) - (int) ((long) arg5.state[1] * arg3 >> 28),
                (int) ((long) arg5.state[0] * arg3 >> 28) - (int) ((long) arg5.state[3] * arg0 >> 28)
                        - (int) ((long) arg5.state[2] * arg1 >> 28) + (int) ((long) arg5.state[1] * arg2 >> 28)
        );
        // Rescales the result from 28 fraction bits down to arg4 bits; arg4 must be at most 28,
        // since a negative shift count in Java is masked, not reversed.
        int depth = 28 - arg4;
        result.state[0] = result.state[0] >> depth;
        result.state[1] = result.state[1] >> depth;
        result.state[2] = result.state[2] >> depth;
        return result;
    }

    // Sets mode to 1 and clears ready when value differs from whether mode is zero.
    public static void setFlagState(boolean value, SimEntity arg) {
        boolean current = (byte) arg.mode == 0;
        if (value != current) {
            arg.mode = 1;
            arg.ready = 0;
        }
    }

    public static boolean isPending(SimEntity target) {
        switch (target.extra) {
            case 16:
            case 84:
            case 88:
                return thesimspool.hasOpenChild(target);
            case 24:
            case 102:
                // Null-checked children short-circuit to false; otherwise readiness recurses into
                // the child.
                return (SimEntity) target.slots[1] != null
                        && isPending((SimEntity) ((SimEntity) target.slots[1]).slots[0]);
            case 32:
                return (SimEntity) target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 42:
            case 94:
            case 117:
            case 160:
            case 178:
                return isStateReady(target);
            case 72:
                return thesimspool.hasOpenChild(target)
                        && thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1]);
            case 78:
                return (byte) target.mode == 6;
            case 97: {
                SimEntity resolver = Engine.createLocalContext();
                // Every listed item's sprite must be ready, or the entity is not pending.
                for (int i = 0; i < ((SimEntity) target.slots[13]).state[7]; i++) {
                    SimEntity item = ByteChunk.getItemAt(i, target);
                    if (!CommandDispatcher.isReady(ByteChunk.getSprite(item.state[0], resolver))) {
                        return false;
                    }
                }
                if (thesimspool.hasOpenChild(target) && isPending((SimEntity) target.slots[11])) {
                    SimEntity primary = (SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1];
                    if ((SimEntity) primary.slots[0] != null && isPending((SimEntity) primary.slots[0])) {
                        return true;
                    }
                }
                return false;
            }
            case 103:
                return (SimEntity) target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 121:
            case 184:
                return isDefaultReady(target)
                        && thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1]);
            case 142:
                return isStateReady(target)
                        && thesimspool.isPrimaryReady((SimEntity) ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[11]).slots[1]);
            case 170:
                return (SimEntity) target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 174:
                return (SimEntity) target.slots[0] != null && isPending((SimEntity) target.slots[0]);
            case 179:
            case 181:
                return (SimEntity) target.slots[4] != null && isPending((SimEntity) target.slots[4]);
            default:
                return isDefaultReady(target);
        }
    }

    // Builds a configured child entity for the given tag; tags not handled here
    // fall back to ByteChunk.buildDefault.
    public static SimEntity buildItem(int tag, SimEntity x) {
        SimEntity result = null;
        SimEntity vector = null;
        SimEntity graph = null;
        SimEntity matrix = null;
        SimEntity selectedVector = ByteChunk.getParentSprite((SimEntity)
                ((SimEntity) Engine.getRoot().slots[9]).slots[7]);

        SimEntity root = Engine.getRoot();
        SimEntity par = (SimEntity) ((SimEntity) root.slots[9]).slots[7];
        SimEntity captured = (SimEntity) ((SimEntity) root.slots[9]).slots[16];
        switch (tag) {
            case -78:
            case -53: {
                // When captured.flagB is zero no entity is built, and the default builder supplies
                // the result after the frame is cleared.
                if (captured.flagB != 0) {
                    SimEntity s = new SimEntity(-78 == tag, 11);
                    result = s;
                    CommandDispatcher.setPair(8, 1310760, s);
                    break;
                }
                ByteChunk.clearFrame(-99, x);
                break;
            }
            case -77:
            case -76:
            case -75:
            case -74:
            case -73:
            case -72: {
                SimEntity g = new SimEntity(156);
                graph = g;
                // For tags -77 through -72, (-72 - tag) runs 5 down to 0, so the two values range
                // from 34/28 for -77 to 29/23 for -72.
                CommandDispatcher.setLayout(11, 1015839, 29 + (-72 - tag), 23 + (-72 - tag), 0, 7, -97, 6, g);
                break;
            }
            case -67: {
                SimEntity g = new SimEntity(156);
                graph = g;
                CommandDispatcher.setLayout(15, 1015839, 18, 19, 0, 7, -97, 6, g);
                break;
            }
            case -50: {
                matrix = new SimEntity(151);
                CommandDispatcher.setPair(32, 1409067, matrix);
                matrix.slots[14] = new SimEntity(119);
                break;
            }
            case -46: {
                matrix = new SimEntity(184);
                CommandDispatcher.setPair(31, 1212453, matrix);
                matrix.slots[14] = new SimEntity(119);
                break;
            }
            case -45: {
                matrix = new SimEntity(3, 142);
                CommandDispatcher.setPair(27, 1146915, matrix);
                matrix.slots[14] = new SimEntity(false, 119);
                break;
            }
            case -42:
            case -43:
            case -44: {
                // Tag -42 maps to 0, and tags -43 and -44 map to 2 and 1.
                matrix = new SimEntity(tag == -42 ? 0 : tag + 45, 142);
                CommandDispatcher.setPair(27, 1146915, matrix);
                matrix.slots[14] = new SimEntity(false, 119);
                break;
            }
            case -52: {
                SimEntity sp = new SimEntity(87);
                CommandDispatcher.setPair(34, 1474605, sp);
                result = sp;
                break;
            }
            case -51: {
                SimEntity sp = new SimEntity(55);
                CommandDispatcher.setPair(35, 1507374, sp);
                result = sp;
                break;
            }
            case -26: {
                SimEntity sp = new SimEntity(84);
                CommandDispatcher.setPair(2, 819225, sp);
                result = sp;
                break;
            }
            case -14: {
                SimEntity regions = new SimEntity(130);
                vector = regions;
                CommandDispatcher.setSize(25, 1048608, -28, -97, 9, regions);
                break;
            }
            case -13: {
                SimEntity regions = new SimEntity(130);
                vector = regions;
                // The chosen slot value depends on whether the selected sprite is busy at build
                // time.
                int slot = CommandDispatcher.isBusy(selectedVector) ? -29 : -96;
                CommandDispatcher.setSize(24, 1048608, slot, -97, 8, regions);
                break;
            }
            case -12: {
                SimEntity launcher = new SimEntity(56);
                CommandDispatcher.setPair(9, 917532, launcher);
                result = launcher;
                break;
            }
            case -11: {
                SimEntity l = new SimEntity(1, 36);
                result = l;
                CommandDispatcher.setPair(10, 884763, l);
                Engine.linkChild(new SimEntity(103), l);
                break;
            }
            case -10:
            case -66: {
                SimEntity sp = new SimEntity(tag == -10, 132);
                CommandDispatcher.setPair(17, 950301, sp);
                result = sp;
                Engine.linkChild(new SimEntity(103), sp);
                break;
            }
            case -9: {
                SimEntity l = new SimEntity(17);
                result = l;
                CommandDispatcher.setPair(19, 983070, l);
                Engine.linkChild(new SimEntity(103), l);
                break;
            }
            case -8: {
                SimEntity dispatcher = new SimEntity(selectedVector, 97);
                CommandDispatcher.setPair(37, 1245222, dispatcher);
                result = dispatcher;
                break;
            }
            case -7: {
                thesimspool.clearSlots(par);
                SimEntity l = new SimEntity(121);
                result = l;
                CommandDispatcher.setPair(7, 851994, l);
                Engine.linkChild(new SimEntity(103), l);
                break;
            }
            case -6: {
                SimEntity sp = new SimEntity(72);
                CommandDispatcher.setPair(3, 786456, sp);
                result = sp;
                break;
            }
            case -5: {
                SimEntity m = new SimEntity(67);
                vector = m;
                CommandDispatcher.setSize(5, 1048608, -83, -84, 15, m);
                break;
            }
            case -4: {
                SimEntity l = new SimEntity(21);
                result = l;
                CommandDispatcher.setPair(18, 1572912, l);
                Engine.linkChild(new SimEntity(103), l);
                break;
            }
            case -3: {
                SimEntity l = new SimEntity(21);
                result = l;
                CommandDispatcher.setPair(6, 1572912, l);
                Engine.linkChild(new SimEntity(103), l);
                break;
            }
            default:
                break;
        }

        if (vector != null) result = vector;
        else if (graph != null) result = graph;
        else if (matrix != null) result = matrix;
        else if (result == null) result = ByteChunk.buildDefault(tag, x);
        return result;
    }

    public static void syncView(SimEntity arg) {
        SimEntity sprite = ByteChunk.getSprite(arg.state[0], Engine.createLocalContext());
        thesimspool.applyRotation((SimEntity) arg.slots[2], sprite);
    }

    // Inserts a new entry ordered by priority; an existing entry for the same pair,
    // or a conflicting entry of lower priority, leaves the list unchanged.
    public static void setEntry(int i, CommandDispatcher dispatcher1, CommandDispatcher dispatcher2, int state1, int state2, int state3, SimEntity dispatcher) {
        SimEntity cmdSlot;
        int cmdType;
        int sprLevel;
        // Every i below 66 collapses to priority 0, so those entries all rank equally.
        if (i < 66) cmdType = 0;
        else cmdType = i;
        cmdSlot = ((SimEntity[]) dispatcher.slots[1])[dispatcher.state[0]];
        cmdSlot.state[0] = cmdType;
        cmdSlot.slots[2] = dispatcher1;
        cmdSlot.slots[1] = dispatcher2;
        ((SimEntity) cmdSlot.slots[0]).state[0] = state1;
        ((SimEntity) cmdSlot.slots[0]).state[1] = state2;
        ((SimEntity) cmdSlot.slots[0]).state[2] = state3;
        // With an empty list the new entry is already at index 0, so only the count needs to grow.
        if (dispatcher.state[0] == 0) {
            sprLevel = dispatcher.state[0];
            dispatcher.state[0] = sprLevel + 1;
        } else {
            int coreMax = 0;
            int worldMax = 0;
            boolean possible = false;
            boolean isplaced = false;
            int x = 0;
            SimEntity sprCtrl = null;
            // slots[0] collects the rebuilt order and slots[2] collects conflicting entries of
            // higher priority, which are moved to the end of the list.
            for (x = 0; x < dispatcher.state[0]; x++) {
                sprCtrl = ((SimEntity[]) dispatcher.slots[1])[x];
                // A matching pair stops the scan and the list stays unchanged; the prefilled
                // scratch slot beyond the count is simply left unused.
                if (sprCtrl.slots[2] == dispatcher1 && sprCtrl.slots[1] == dispatcher2) {
                    possible = true;
                    break;
                }
                // Because && binds tighter than ||, a clash on dispatcher1 counts only while
                // Engine.isOpen(dispatcher1) holds, but a clash on dispatcher2 always counts.
                if (Engine.isOpen(dispatcher1) && (sprCtrl.slots[2] == dispatcher1 || sprCtrl.slots[1] == dispatcher1) || sprCtrl.slots[2] == dispatcher2 || sprCtrl.slots[1] == dispatcher2) {
                    // A conflicting entry of lower priority than the new one rejects the
                    // insertion.
                    if (sprCtrl.state[0] < cmdType) {
                        possible = true;
                        break;
                    }
                    if (sprCtrl.state[0] > cmdType) {
                        ((SimEntity[]) dispatcher.slots[2])[coreMax++] = sprCtrl;
                        if (!isplaced) {
                            isplaced = true;
                            ((SimEntity[]) dispatcher.slots[0])[worldMax++] = cmdSlot;
                        }
                    } else if (sprCtrl.state[0] == cmdType) {
                        ((SimEntity[]) dispatcher.slots[0])[worldMax++] = sprCtrl;
                        if (!isplaced) {
                            isplaced = true;
                            ((SimEntity[]) dispatcher.slots[0])[worldMax++] = cmdSlot;
                        }
                    }
                } else if (sprCtrl.state[0] >= cmdType) {
                    if (!isplaced) {
                        isplaced = true;
                        ((SimEntity[]) dispatcher.slots[0])[worldMax++] = cmdSlot;
                    }
                    ((SimEntity[]) dispatcher.slots[0])[worldMax++] = sprCtrl;
                } else {
                    ((SimEntity[]) dispatcher.slots[0])[worldMax++] = sprCtrl;
                }
            }
            // Copies the rebuilt order back and nulls the scratch arrays so they do not hold
            // references into the next call.
            if (!possible) {
                for (x = 0; x < worldMax; x++) {
                    ((SimEntity[]) dispatcher.slots[1])[x] = ((SimEntity[]) dispatcher.slots[0])[x];
                    ((SimEntity[]) dispatcher.slots[0])[x] = null;
                }
                for (x = 0; x < coreMax; x++) {
                    ((SimEntity[]) dispatcher.slots[1])[worldMax + x] = ((SimEntity[]) dispatcher.slots[2])[x];
                    ((SimEntity[]) dispatcher.slots[2])[x] = null;
                }
                // The count grows by one for the new entry, and higher-priority conflicting
                // entries pushed past the end are dropped from it.
                dispatcher.state[0] = dispatcher.state[0] + 1 - coreMax;
            }
        }
    }

    // Writes i as decimal digits ending before buf[15] (set to 0); returns the start index.
    public static int writeDecimal(byte[] buf, int i) {
        boolean negative = false;
        if (i < 0) {
            negative = true;
            // Negating Integer.MIN_VALUE leaves it negative, so i % 10 yields negative digits for
            // that one input.
            i = -i;
        }
        int pos = 15;
        buf[pos] = 0;
        // The do-while writes at least one digit, so zero produces "0" rather than an empty
        // string.
        do {
            buf[--pos] = (byte) ('0' + (i % 10));
            i /= 10;
        } while (i != 0);
        if (negative) {
            buf[--pos] = '-';
        }
        return pos;
    }
}

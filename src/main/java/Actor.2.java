import java.util.Vector;

public final class Actor {
    public SimEntity owner;
    public Actor next;
    public short[] values;
    public Scene scene;
    public byte flags;

    // Advances one entity by a tick, dispatching on its kind.
    public static void update(int frame, int delta, SimEntity entity) {
        SimEntity child;
        SimEntity holder;
        int value;

        switch (entity.extra) {
        case 8:
            if (Logic.isBusy((SimEntity) entity.slots[5])) {
                // The first branch is taken when slot 4 has passed 750, or is busy with a positive
                // count. Slot 5 is then reset and updated at once with zero time, so it starts
                // fresh in this same tick.
                if (((SimEntity) entity.slots[4]).state[2] > 750 || (Logic.isBusy((SimEntity) entity.slots[4]) && ((SimEntity) entity.slots[4]).state[2] > 0)) {
                    if (!Logic.isBusy((SimEntity) entity.slots[4])) {
                        ((SimEntity) entity.slots[4]).enabled = 1;
                    }
                    ((SimEntity) entity.slots[5]).state[2] = 0;
                    Logic.resetState((SimEntity) entity.slots[5]);
                    update(0, 0, (SimEntity) entity.slots[5]);
                } else if (((SimEntity) entity.slots[4]).state[2] < 0) {
                    ByteChunk.processCommands(entity);
                }
            } else if (((SimEntity) entity.slots[5]).state[2] > (entity.mode != 0 ? 2500 : 3000)) {
                Logic.updateState((SimEntity) entity.slots[5]);
                if (Logic.isBusy((SimEntity) entity.slots[4])) {
                    Logic.setWeight(-0x10000, (SimEntity) entity.slots[4]);
                    ((SimEntity) entity.slots[4]).state[2] = 750;
                    Logic.resetState((SimEntity) entity.slots[4]);
                    // Slot 4 is restarted with its counter preset to 750 and updated at that
                    // frame, which matches the 750 threshold tested above.
                    update(750, 0, (SimEntity) entity.slots[4]);
                }
            }
            break;
        case 12:
            child = (SimEntity) ((SimEntity) entity.slots[2]).slots[2];
            if (((((SimEntity) child.slots[11]).state[1] - ((SimEntity) child.slots[11]).state[2] >= 0)
                    || (child.mode != 0)) &&
                    isInBounds((SimEntity) entity.slots[1])) {
                Logic.setLimit(9, entity);
            } else {
                ByteChunk.updateAll(delta, child);
            }
            break;
        case 13:
            child = (SimEntity) entity.slots[2];
            holder = (SimEntity) child.slots[3];
            if (child.limit != 0) {
                Logic.setLimit(8, entity);
            } else if (isMarker(holder)) {
                Logic.planMoves(holder);
                if (child.limit != 0 && Logic.isDefaultLocale(holder)) {
                    Logic.setReadyFlag(true, child);
                    Scene.syncNode((SimEntity) ((SimEntity) child.slots[2]).slots[11]);
                }
            }
            break;
        case 19:
            child = (SimEntity) entity.slots[2];
            holder = (SimEntity) ((SimEntity) child.slots[2]).slots[11];
            if (child.state[4] != 0 && child.state[5] > 250) {
                ByteChunk.placeItem(child.state[4], delta, (SimEntity) child.slots[3]);
                Scene.syncNode(holder);
            }
            if (child.flagB != 0) {
                Scene.syncNode(holder);
            }
            thesimspool.buildNode(thesimspool.isCellFree(0, (SimEntity) child.slots[5]), (SimEntity) ((SimEntity) entity.slots[0]).slots[4]);
            break;
        case 35:
        case 141:
        case 168:
        case 182:
            // These kinds only forward the tick to their wrapped entity in slot 4.
            update(frame, delta, (SimEntity) entity.slots[4]);
            break;
        case 42:
        case 94:
        case 117:
        case 160:
        case 178:
            thesimspool.handleAction(frame, delta, entity);
            break;
        case 45:
            if (!isOccupied((SimEntity) entity.slots[3])) {
                ByteChunk.processCommands(entity);
            }
            break;
        case 49: {
            int d = delta;
            if (!Logic.isBusy(entity)) {
                if (entity.state[1] != 0x10000) {
                    // fixed-point rate scaling; whole steps carry into d, the fraction stays in state[0]
                    entity.state[0] = entity.state[0] + (int) ((((long) (d << 16)) * entity.state[1]) >> 16);
                    d = entity.state[0] >> 16;
                    entity.state[0] = entity.state[0] - (d << 16);
                }
                entity.state[2] = entity.state[2] + d;
                value = entity.state[2];
                // The size is taken before the loop because an update can append children to this
                // list. Children added during this tick are still updated, but with a delta of 0,
                // so they do not advance by time they were not present for.
                int origSize = ((Vector) entity.slots[0]).size();
                for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++) {
                    SimEntity item = (SimEntity) ((Vector) entity.slots[0]).elementAt(i);
                    if (item != null) {
                        if (i >= origSize) d = 0;
                        update(value, d, item);
                    }
                }
            }
            // A nonzero mode marks that children were nulled out during the tick. Compaction runs
            // here, after the loop, so the indices the loop used stay stable while it runs. The
            // flag is then cleared.
            if (entity.mode != 0) {
                // compact out null entries by moving the last element into each gap
                Vector _tv = (Vector) entity.slots[0];
                int idx;
                // Each gap takes the last element, so the order of the list is not kept. If the
                // last element is itself null, it lands in the gap and the next indexOf finds it
                // again. The loop ends only when no null is left.
                while ((idx = _tv.indexOf(null)) != -1) {
                    SimEntity chobj = (SimEntity) _tv.elementAt(_tv.size() - 1);

                    _tv.setElementAt(chobj, idx);
                    _tv.removeElementAt(_tv.size() - 1);
                }
                entity.mode = 0;
            }
            break;
        }
        case 72:
            entity.state[5] = entity.state[5] + delta;
            if (entity.state[5] > 3000) {
                Scene.discard((SimEntity) entity.slots[5]);
                entity.state[5] = 0;
                Logic.handleAction(-106, entity);
            }
            break;
        case 76: {
            child = (SimEntity) ((SimEntity) entity.slots[2]).slots[2];
            entity.state[0] = entity.state[0] + delta;
            // Once 900 ms have passed, the timed sequence ends and the commands run instead of
            // another curve step.
            if (entity.state[0] >= 900) {
                ByteChunk.processCommands(entity);
            } else {
                holder = (SimEntity) ((SimEntity) ((SimEntity) entity.slots[2]).slots[3]).slots[0];
                // This scales holder.state[3] by 0x4c53/0x10000, which is about 0.298, in fixed
                // point. The long cast keeps the product from overflowing.
                value = (int) (((long) holder.state[3] * 0x4c53) >> 16);
                int k, l, m, d;
                // The angle is state[0] * 0x3243f / 600, which is π in 16.16 (0x3243f) scaled so
                // that 600 ms of state[0] spans half a turn. k therefore falls from 1.0 toward 0
                // and back up over the first 600 ms.
                k = 65536 - thesimspool.sinFixed(16, (entity.state[0] * 0x3243f) / 600);
                m = entity.state[0] - 300;
                l = thesimspool.sinFixed(16, (0x3243f * m) / 600);
                if (entity.state[0] < 300) {
                    d = k;
                } else if (entity.state[0] < 600) {
                    // Between 300 and 600 ms, t ramps linearly in 16.16 from 0 to 1.0. The result
                    // blends from the k curve into the l curve, so the output has no jump at
                    // either boundary. Example: at state[0] = 450, t is 0x8000 and d is half of k
                    // plus half of l.
                    int t = (m << 16) / 300;
                    d = (int) (((long) (65536 - t) * k) >> 16) + (int) (((long) t * l) >> 16);
                } else {
                    d = l;
                }
                // The result is a base offset plus the curve d (16.16) times the scaled amplitude.
                // mode = 1 marks the holder as changed.
                holder.state[0] = 0x087b + (int) (((long) d * value) >> 16);
                holder.mode = 1;
                ByteChunk.updateAll(delta, child);
            }
            break;
        }
        case 83:
            if (!Scene.isLocked((SimEntity) entity.slots[1])) {
                if (entity.state[0] != -1) {
                    Logic.setLimit(entity.state[0], entity);
                } else if (entity.mode == 0) {
                    Logic.setLevel(delta, (SimEntity) ((SimEntity) ((SimEntity) entity.slots[2]).slots[3]).slots[0]);
                    thesimspool.updateLabel((SimEntity) entity.slots[1]);
                }
            }
            break;
        case 84:
            entity.state[5] = entity.state[5] + delta;
            if (entity.state[5] > 3000) {
                Scene.discard((SimEntity) entity.slots[5]);
                entity.state[5] = 0;
                Logic.handleAction(-106, entity);
            }
            break;
        case 86:
            if (!Logic.isNear((SimEntity) entity.slots[1])) {
                if (entity.state[0] != -1) {
                    Logic.setLimit(entity.state[0], entity);
                } else {
                    child = (SimEntity) entity.slots[2];
                    if (child.state[4] != 0 && child.state[5] > 0) {
                        ByteChunk.placeInGrid(child.state[4], child.state[5], delta, (SimEntity) child.slots[3]);
                    }
                }
            }
            break;
        case 97: {
            Logic.prepareEntity(entity);
            child = ((SimEntity[]) entity.slots[10])[entity.state[5]];
            if (entity.state[3] == 3 || Scene.isPaused(entity)) {
                update(frame, delta, child);
            }
            holder = (SimEntity) entity.slots[13];
            if (holder.state[4] != 0) {
                holder.state[5] = holder.state[5] + delta;
            }
            SimEntity top = (SimEntity) ((SimEntity) holder.slots[3]).slots[0];
            if (top.mode != 0) {
                Scene.refresh(child);
            }
            if (holder.flagB != 0) {
                thesimspool.updateSprites((SimEntity) entity.slots[9]);
                switch (child.extra) {
                case 19:
                    Scene.stop((SimEntity) child.slots[1]);
                    break;
                case 196:
                    if ((SimEntity) ((SimEntity) child.slots[1]).slots[7] != null) {
                        SimEntity _t = (SimEntity) child.slots[2];
                        int f = ((int[]) _t.slots[11])[_t.state[1]];
                        thesimspool.selectFrame(f, (SimEntity) child.slots[1]);
                    }
                }
            }
            // the caption is built once, while the node is not yet marked ready
            if (((SimEntity) entity.slots[13]).ready == 0) {
                ByteChunk ps = null;
                ByteChunk suffix = null;

                int txc = Logic.readIndex((SimEntity) entity.slots[13]);
                SimEntity txm = (SimEntity) ((SimEntity) entity.slots[13]).slots[3];
                int f = ((SimEntity) entity.slots[13]).state[6];
                ((SimEntity) entity.slots[16]).counters[1] = 0;
                // The flag bits are tested in a fixed priority order, and only the first set bit
                // chooses the caption. Reordering these branches changes which text wins when
                // several bits are set.
                if ((f & 0x1000) != 0) {
                    ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[26]);
                } else if ((f & 0x2000) != 0) {
                    ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[27]);
                } else if ((f & 0x80) != 0) {
                    ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[9]);
                } else if ((f & 0x100) != 0) {
                    ps = new ByteChunk(thesimspool.getNameAt(ByteChunk.getKind(txm), entity));
                    ByteChunk.appendChunk(Logic.encode(" ").data, ps);
                    ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[21].data, ps);
                } else if ((f & 0x200) != 0) {
                    // getKind is taken as 0 or 1, and (kind + 1) % 2 picks the other entry.
                    ps = new ByteChunk(thesimspool.getNameAt((ByteChunk.getKind(txm) + 1) % 2, entity));
                    ByteChunk.appendChunk(Logic.encode(" ").data, ps);
                    ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[21].data, ps);
                } else if ((f & 0x4000) != 0) {
                    int count;

                    SimEntity marker = (SimEntity) ((SimEntity) entity.slots[13]).slots[3];
                    count = ((SimEntity) ((SimEntity) entity.slots[13]).slots[6]).state[9];
                    ps = new ByteChunk();
                    if ((thesimspool.getNodeValue((SimEntity) entity.slots[13]) != 2) && count == 2) {
                        ByteChunk.appendChunk(thesimspool.getNameAt(ByteChunk.getKind(marker), entity).data, ps);
                        ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[23].data, ps);
                    }
                    ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[5].data, ps);
                    ByteChunk.appendChunk(Logic.encode(" ").data, ps);
                    if (count == 1) {
                        ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[7].data, ps);
                    } else {
                        ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[6].data, ps);
                    }
                    // The suffix is built only when state[9] differs from 2. setText receives a
                    // null suffix otherwise.
                    if (((SimEntity) ((SimEntity) entity.slots[13]).slots[6]).state[9] != 2) {
                        suffix = Scene.buildFrame(entity);
                    }
                } else if ((f & 0x8000) != 0) {
                    ps = Scene.buildFrame(entity);
                } else if ((f & 0x10000) != 0) {
                    ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[32]);
                } else if ((f & 0x20000) != 0) {
                    ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[33]);
                } else {
                    // This is reached only when none of the higher flag bits is set. txc values
                    // other than 0, 1 and 2 leave ps null.
                    switch (txc) {
                    case 0:
                    case 1:
                        if ((f & 1) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[10].data, ps);
                        } else if ((f & 2) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[11]);
                        } else if ((f & 0x10) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[15].data, ps);
                        } else if ((f & 0x20) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[16].data, ps);
                        } else if ((f & 0x8) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[14].data, ps);
                        } else if ((f & 0x4) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[13].data, ps);
                        }
                        break;
                    case 2:
                        if ((f & 0x400) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[24]);
                        } else if ((f & 1) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[10].data, ps);
                        } else if ((f & 0x40) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[17].data, ps);
                        } else if ((f & 0x10) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[15].data, ps);
                        } else if ((f & 0x20) != 0) {
                            ps = new ByteChunk(((ByteChunk[]) entity.slots[15])[8]);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[22].data, ps);
                            ByteChunk.appendChunk(((ByteChunk[]) entity.slots[15])[16].data, ps);
                        }
                        break;
                    default:
                        break;
                    }
                }
                if (ps != null) {
                    thesimspool.setText(ps, suffix, entity);
                }
                ((SimEntity) entity.slots[13]).ready = 1;
            }
            child = (SimEntity) entity.slots[9];
            SimEntity node = (SimEntity) child.slots[13];
            int id = ByteChunk.getSlotIndex(node);
            int selected = node.state[4];
            // This overrides selected to 1 only when all three conditions hold together.
            if (((SimEntity) node.slots[6]).state[9] == 2 && ((int[]) node.slots[11])[node.state[1]] != 0 && id == 10) {
                selected = 1;
            }
            if (id != 5) {
                int isa = ByteChunk.getSlotIndex(node);
                // For these slot kinds, the node only pulses and resets its flags, and the offset
                // logic below is skipped. The break leaves the whole case 97 early, with the same
                // cleanup as the normal end.
                if ((isa == 3) || (isa == 5) || (isa == 6) || (isa == 7) || (isa == 2)) {
                    Scene.pulse(delta, child);
                    top.mode = 0;
                    Logic.setReadyFlag(false, holder);
                    break;
                }
            }
            if (selected == 1 || selected == 2) {
                thesimspool.selectFrame(18, child);
                // This is delta times 13107/65536 (about 0.2) in 16.16, truncated to whole units
                // and negated. Example: delta 50 gives 50 * 0.2 = 10, so dx = -10. selected == 2
                // flips the sign to move the other way.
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
        case 102: {
            // Forcing a collection before reading free memory makes the reading less noisy. The
            // display updates only when the value changes. The long is narrowed to an int.
            System.gc();
            int w = (int) Runtime.getRuntime().freeMemory();
            if (w != entity.state[1]) {
                child = (SimEntity) thesimspool.nextObject(1, (SimEntity) ((SimEntity) entity.slots[1]).slots[0]);
                ByteChunk.assignChunk(new ByteChunk(w), child);
                entity.state[1] = w;
            }
            break;
        }
        case 105:
            child = (SimEntity) ((SimEntity) entity.slots[9]).slots[1];
            Logic.planMoves(child);
            if (ByteChunk.getSlotIndex(child) == 9) {
                Scene.discard(entity);
                ((SimEntity) entity.slots[9]).slots[1] = null;
            }
            break;
        case 107:
            // state[2] is the number of live entries in the array, and only those are updated.
            for (int _k = 0; _k < entity.state[2]; _k++) {
                update(0, delta, ((SimEntity[]) entity.slots[2])[_k]);
            }
            if (-1 != entity.state[1]) {
                // The break is reached only when the value is not negative and state[2] is below
                // the target. In every other case the sequence is counted as finished. A state[1]
                // of -1 disables this completion check entirely.
                if ((Scene.getSignedValue(((SimEntity[]) entity.slots[2])[0]) >= 0) || (((SimEntity[]) entity.slots[2])[0].state[2] > 0)) {
                    if ((Scene.getSignedValue(((SimEntity[]) entity.slots[2])[0]) < 0) || (((SimEntity[]) entity.slots[2])[0].state[2] < entity.state[1])) {
                        break;
                    }
                }
                Logic.updateState(entity);
                if (entity.mode == 0) {
                    Logic.resetState(entity);
                }
                if ((SimEntity) entity.slots[0] != null) {
                    thesimspool.onEvent(null, 1, entity.state[0], (SimEntity) entity.slots[0]);
                }
            }
            break;
        case 111:
            if ((entity.state[0] == 7) && (entity.mode == 0)) {
                entity.state[1] = entity.state[1] + delta;
                // After 3000 ms in state 7, quality is recalculated and the entity switches to
                // mode 1. In the other states, the buffer is cleared after 3000 ms.
                if (entity.state[1] >= 3000) {
                    value = setQuality(0, ((SimEntity) Scene.currentContext().slots[9]).state[0]);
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
        case 119:
            if (getCount(thesimspool.getAncestor(0, (SimEntity) entity.slots[5])) >= getCount((SimEntity) entity.slots[5])) {
                Scene.advance(delta, entity);
            } else {
                entity.state[5] = entity.state[5] + delta;
                if (entity.state[5] >= entity.state[6]) {
                    Logic.updateState(entity);
                }
            }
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
            SimEntity rate = (SimEntity) child.slots[2];
            SimEntity tu = (SimEntity) ((SimEntity) entity.slots[0]).slots[7];
            if (res = hasFlagSet(rate)) {
                if (ByteChunk.isStreamOpen(tu)) {
                    res = tickBlocks(delta, rate);
                    Scene.syncNode((SimEntity) rate.slots[11]);
                }
            }
            if (!res && ByteChunk.isStreamOpen(tu)) {
                entity.state[2] = entity.state[2] + delta;
                if (entity.state[2] >= 800) {
                    Logic.resetView(3, tu);
                    entity.state[2] = 0;
                }
            }
            res = !Logic.isDone(tu);
            SimEntity list = (SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[0];
            int pos = ((SimEntity[]) list.slots[2])[2].state[2];
            // The ready test on entry 2 applies only while its position is inside the bound stored
            // for it.
            if (pos >= 0 && pos < ((int[]) list.slots[3])[2]) {
                if (Logic.isReady(((SimEntity[]) list.slots[2])[2]) && (!canAdvance(2, list))) {
                    res = false;
                }
            }
            entity.state[0] = entity.state[0] + delta;
            // The wait is 4000 ms when slot 2 is enabled and 2000 ms otherwise. Commands run only
            // when nothing reports that it is still in progress.
            if (((((SimEntity) entity.slots[2]).enabled != 0) && res && (entity.state[0] >= 4000)) ||
                    ((((SimEntity) entity.slots[2]).enabled == 0) && res && (entity.state[0] >= 2000))) {
                if ((child.ready != 0) && ((((SimEntity) ((SimEntity) entity.slots[0]).slots[16]).state[3] != 0) == false)) {
                    ByteChunk.processCommands(entity);
                }
            }
            break;
        }
        case 135: {
            int d;
            if ((SimEntity) entity.slots[3] != null) {
                SimEntity tu = (SimEntity) entity.slots[3];
                if (tu.state[3] == 3) {
                    // Step 3 is the teardown: each kind clears or disables its own parts, then
                    // moves on to step 4. The state[3] values form the sequence 0 (start layout),
                    // 1 (open), 2 (wait), 3 (active) and 4 (closing).
                    boolean flagged = thesimspool.hasFlag(32, tu);
                    switch (tu.extra) {
                    case 11:
                    case 55:
                    case 56:
                    case 66:
                    case 156:
                    case 157:
                    case 184:
                        Scene.clearSprite((SimEntity) tu.slots[16]);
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
                        ByteChunk.setFlagState(flagged, tu);
                        if ((SimEntity) tu.slots[19] != null) {
                            Scene.setFlagEnabled(false, (SimEntity) tu.slots[19]);
                        }
                        break;
                    case 160:
                    case 178:
                        ByteChunk.setFlagState(flagged, tu);
                        if ((SimEntity) tu.slots[19] != null) {
                            Scene.setFlagEnabled(false, (SimEntity) tu.slots[19]);
                        }
                        break;
                    case 117:
                        Scene.setFlagEnabled(false, (SimEntity) tu.slots[21]);
                        ByteChunk.setFlagState(flagged, tu);
                        if ((SimEntity) tu.slots[19] != null) {
                            Scene.setFlagEnabled(false, (SimEntity) tu.slots[19]);
                        }
                        break;
                    default:
                        ByteChunk.setFlagState(flagged, tu);
                        break;
                    }
                    tu.state[3] = 4;
                }
                if (tu.state[3] == 4) {
                    boolean res;
                    switch (tu.extra) {
                    case 16:
                    case 72:
                    case 84:
                    case 88:
                        res = true;
                        break;
                    default:
                        // Kind 97 finishes when it is no longer paused. The other kinds finish
                        // when their slot 16 counter reaches the stored length in state[6].
                        if (tu.extra != 97) {
                            res = ((SimEntity) tu.slots[16]).state[2] >= tu.state[6];
                        } else {
                            res = !Scene.isPaused(tu);
                        }
                        break;
                    }
                    if (res) {
                        if ((SimEntity) entity.slots[2] != null) {
                            // A pending entity in slot 2 replaces the current one in slot 1, and
                            // the old one is detached first.
                            Scene.detachNode((SimEntity) entity.slots[1]);
                            entity.slots[1] = (SimEntity) entity.slots[2];
                            entity.slots[2] = null;
                        }
                        child = (SimEntity) entity.slots[1];
                        SimEntity score = Scene.currentContext();
                        value = (child == null) ? 0 : (isAvailable(child) ? 0 : 1);
                        if ((value != 0) || ((child == tu) && (Logic.readKind((SimEntity) tu.slots[1]) != ByteChunk.getDefaultState()))) {
                            d = 1;
                        } else {
                            d = 0;
                        }
                        holder = (SimEntity) ((SimEntity) score.slots[9]).slots[9];
                        // While the replacement is unavailable or still differs in kind, the
                        // holder stays shown. Only otherwise is the old node torn down and slot 3
                        // cleared.
                        if ((d != 0) && (!Logic.isDone(holder))) {
                            Scene.setFlagEnabled(true, holder);
                        } else {
                            child = (SimEntity) entity.slots[3];
                            thesimspool.attachToParent(null, child);
                            thesimspool.disposeNode(child);
                            child.state[3] = 0;
                            if (child.extra != 97) {
                                child.slots[5] = null;
                            } else {
                                if ((SimEntity) child.slots[5] != null) {
                                    child.enabled = ((SimEntity) child.slots[5]).counters[1];
                                }
                                child.slots[5] = null;
                                child.slots[9] = null;
                            }
                            Scene.detachNode(child);
                            entity.slots[3] = null;
                            SimEntity panel = (SimEntity) ((SimEntity) score.slots[9]).slots[6];
                            // The panel array is scanned at a fixed size of 55. Null entries are
                            // skipped.
                            for (int idx = 0; idx < 55; idx++) {
                                SimEntity widget = ((SimEntity[]) panel.slots[1])[idx];
                                if (widget != null) {
                                    if (Scene.isAlive(widget)) {
                                        if (isAvailable(widget)) {
                                            d = ((widget.state[1] & 0x4000) != 0) ? (Logic.readKind(widget) != ByteChunk.getDefaultState() ? 1 : 0) : 0;
                                            if (d != 0) {
                                                Logic.detachChild(widget);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (Logic.isActive(entity)) {
                if ((SimEntity) entity.slots[3] == null) {
                    child = (SimEntity) entity.slots[1];
                    SimEntity _top = Scene.currentContext();
                    if (child.state[3] == 0) {
                        // save current draw mode of layout panel
                        SimEntity _tx = (SimEntity) ((SimEntity) _top.slots[9]).slots[6];
                        // The panel mode is forced to 1 while the colours and layout are changed,
                        // then restored once layout starts.
                        short mtm = _tx.mode;
                        _tx.mode = 1;
                        SimEntity opt = (SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[17];
                        if (thesimspool.hasFlag(4, child) == false) {
                            if ((opt.state[0] & 2) == 0) {
                                SimEntity lay = (SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[6];
                                Logic.applyColorTree(0x20004, lay);
                                Logic.applyColorTree(0x801E8035, lay);
                                Logic.applyColorTree(0x8001, lay);
                                Logic.applyColorTree(0x30006, lay);
                                // Bit 2 of the options records that the colour tree was applied.
                                // This keeps the apply and clear steps paired and stops either
                                // from running twice.
                                opt.state[0] = opt.state[0] | 2;
                            }
                        } else {
                            if ((opt.state[0] & 2) != 0) {
                                SimEntity lay = Scene.currentContext();
                                SimEntity lpl = (SimEntity) ((SimEntity) lay.slots[9]).slots[6];
                                Scene.clearFlagBits(0x20004, lpl);
                                Scene.clearFlagBits(0x801E8035, lpl);
                                Scene.clearFlagBits(0x8001, lpl);
                                SimEntity wgts = (SimEntity) ((SimEntity) lay.slots[9]).slots[11];

                                thesimspool.releaseDisplay(wgts);
                                releaseSlot(wgts);
                                SimEntity omy = (SimEntity) wgts.slots[1];
                                if ((SimEntity) omy.slots[1] != null) {
                                    SimEntity dm = (SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[6];
                                    ByteChunk.transferChild((SimEntity) omy.slots[1], dm);
                                    omy.slots[1] = null;
                                }
                                // This last group is cleared only after the widgets are released
                                // and the child is moved back to the panel.
                                Scene.clearFlagBits(0x30006, lpl);
                                opt.state[0] = opt.state[0] & ~2;
                            }
                        }
                        d = ((SimEntity) Scene.currentContext().slots[9]).state[0];
                        if (!thesimspool.hasFlag(4, child) && !thesimspool.hasFlag(2, child)) {
                            setQuality(0, d);
                        } else if (ByteChunk.getKind(child) == 13) {
                            setQuality(0, d);
                        } else {
                            setQuality(1, d);
                        }
                        Scene.beginLayout(child);
                        child.state[3] = 1;
                        _tx.mode = mtm;
                    }
                    if (child.state[3] == 1 && isAvailable(child)) {
                        if ((SimEntity) child.slots[5] == null) {
                            if (child.extra != 97) {
                                child.slots[5] = new SimEntity(141);
                            } else {
                                child.slots[5] = new SimEntity((SimEntity) child.slots[13], 168);
                                ((SimEntity) child.slots[5]).counters[1] = child.enabled;
                                child.slots[9] = (SimEntity) child.slots[5];
                            }
                            SimEntity sprite = (SimEntity) child.slots[5];
                            sprite.slots[4] = child;
                            Scene.setSpriteBounds(Logic.getIndexValue(_top), Scene.getTop(_top), getCount(_top), ByteChunk.getWidth(_top), sprite);
                            Scene.openPanel(child);
                        } else {
                            thesimspool.attachToParent(Scene.currentContext(), child);
                            Scene.updatePaging(child);
                            child.state[3] = 2;
                            boolean flagged = thesimspool.hasFlag(32, child);
                            switch (child.extra) {
                            case 11:
                            case 55:
                            case 56:
                            case 66:
                            case 156:
                            case 157:
                            case 184:
                                Scene.clearSprite((SimEntity) child.slots[15]);
                                break;
                            case 16:
                            case 72:
                            case 84:
                            case 88:
                            case 97:
                            case 142:
                                break;
                            default:
                                boolean tt = ((SimEntity) child.slots[13] == null) ? false : true;
                                Scene.clearSprite((SimEntity) child.slots[15]);
                                if ((child.mode != 0) && flagged) {
                                    int bx = Logic.layoutSlots(true, tt, (SimEntity) child.slots[18], child);
                                    // state[5] only grows here and keeps the largest layout extent
                                    // seen.
                                    child.state[5] = (bx > child.state[5]) ? bx : child.state[5];
                                } else {
                                    int bx = Logic.layoutSlots(true, tt, null, child);
                                    child.state[5] = (bx > child.state[5]) ? bx : child.state[5];
                                }
                                break;
                            }
                            Scene.setFlagEnabled(false, (SimEntity) ((SimEntity) _top.slots[9]).slots[9]);
                        }
                    } else if (child.state[3] == 2) {
                        if (child.extra != 16 &&
                                child.extra != 88 &&
                                child.extra != 97 &&
                                child.extra != 72 &&
                                child.extra != 84) {
                            d = (((SimEntity) child.slots[15]).state[2] >= child.state[5]) ? 1 : 0;
                            if (d != 0) {
                                SimEntity q2 = (SimEntity) child.slots[15];
                                Logic.updateState(q2);
                                Scene.discard(q2);
                            }
                        } else {
                            d = 1;
                        }
                        if (d != 0) {
                            _top.state[1] = 0;
                            entity.slots[0] = child;
                            entity.slots[1] = null;
                            child.state[3] = 3;
                            if ((SimEntity) entity.slots[2] != null) {
                                thesimspool.attachNode((SimEntity) entity.slots[2], child, entity);
                                entity.slots[2] = null;
                            } else {
                                switch (child.extra) {
                                case 11:
                                    thesimspool.replaceChild((SimEntity) child.slots[5], Scene.currentContext());
                                    // For kind 11, the check against 142 is always unequal, so
                                    // onLayout runs.
                                    if (child.extra != 142) {
                                        Scene.onLayout(child);
                                    } else {
                                        Logic.resetLayout(child);
                                    }
                                    break;
                                case 55:
                                case 56:
                                case 156:
                                case 157:
                                    thesimspool.replaceChild((SimEntity) child.slots[5], Scene.currentContext());
                                    thesimspool.replaceChild((SimEntity) child.slots[18], Scene.currentContext());
                                    break;
                                case 16:
                                case 66:
                                case 72:
                                case 84:
                                case 88:
                                case 97:
                                case 184:
                                    thesimspool.replaceChild((SimEntity) child.slots[5], Scene.currentContext());
                                    break;
                                case 117:
                                    Scene.setFlagEnabled(true, (SimEntity) child.slots[21]);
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
                                    // For kind 142, the check is always equal here, so resetLayout
                                    // runs.
                                    if (child.extra != 142) {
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
            // Unless this entity is detached, slot 4 is discarded on every tick.
            if (!thesimspool.isDetached(entity)) {
                Scene.discard((SimEntity) entity.slots[4]);
            }
            break;
        }
        case 142:
            thesimspool.handleAction(frame, delta, entity);
            if (((SimEntity) entity.slots[14]).state[3] == 0) {
                thesimspool.onEvent((SimEntity) entity.slots[14], 2, entity.state[10], entity);
            } else if (Scene.flagSlot(2, entity)) {
                child = (SimEntity) entity.slots[14];
                // Event 3 fires when the ancestor's index is in the first half of slot 9's count.
                // Event 4 fires when its whole span, index plus count, fits in the first half.
                if (hasHigherLevel(child) && (Logic.getIndexValue(thesimspool.getAncestor(0, (SimEntity) child.slots[5])) <= (getCount((SimEntity) child.slots[9]) / 2))) {
                    thesimspool.onEvent((SimEntity) entity.slots[14], 3, entity.state[10], entity);
                }
                child = (SimEntity) entity.slots[14];
                if (hasHigherLevel(child) && (Logic.getIndexValue(thesimspool.getAncestor(0, (SimEntity) child.slots[5])) + getCount(thesimspool.getAncestor(0, (SimEntity) child.slots[5])) <= (getCount((SimEntity) child.slots[9]) / 2))) {
                    thesimspool.onEvent((SimEntity) entity.slots[14], 4, entity.state[10], entity);
                }
            }
            break;
        case 147: {
            if ((SimEntity) entity.slots[0] == null) break;

            short[] params = (short[]) entity.slots[2];
            int[] out = (int[]) entity.slots[1];
            int pos = frame;
            short channels = params[1];
            short period = params[5];
            int[] table = Logic.colorTable;

            // wrap the sample position into the period
            if (period != 0) {
                // In Java, % keeps the sign of the dividend, so a negative frame gives a negative
                // remainder. Adding the period brings it into 0..period-1. Example: frame -3 with
                // period 10 gives -3, which becomes 7.
                int wrapped = frame % period;
                if (wrapped < 0) wrapped += period;
                pos = wrapped;
            }

            int row = searchIndex(pos, params);

            unpackRow(row, table, 0, params);

            if (params[4] == 1) {
                // interpolate between this row and the next one
                unpackRow(row + 1, table, 4, params);
                int st = ByteChunk.clampIndex(row, params);
                int en = ByteChunk.clampIndex(row + 1, params);
                short start = params[7 + st];
                int last = params[7 + en];
                // The next row's start lies before the current one, so the interval wraps past the
                // period. last is moved up by one period, and pos is moved up too when it sits in
                // the wrapped part, so that start <= pos <= last holds.
                if (st > en) {
                    if (pos < last) pos += period;
                    last += period;
                }

                int r = last - start;

                // A zero range would divide by zero, so the row values are then used without
                // blending.
                if (r != 0) {
                    int half = r >> 1;
                    int c = half;
                    if (half < 0) {
                        c = -half;
                    }

                    for (int channel = 0; channel < channels; channel++) {
                        int sum = (last - pos) * table[channel] + (pos - start) * table[4 + channel];
                        // This is a linear blend of the two rows weighted by the distance of pos
                        // from each end. Adding half the range before dividing rounds to nearest,
                        // and the sign-dependent offset makes negative sums round the same way,
                        // since Java division truncates toward zero. Example: r = 10, table values
                        // 0 and 100, pos 3 past start gives (700 + 0 + 5)/10 = 70, where the
                        // weights come from last - pos = 7 and pos - start = 3.
                        table[channel] = (sum + ((sum < 0) ? (-c + 1) : c)) / r;
                    }
                }
            }

            for (int q = 0; q < channels; q++) {
                out[q] = table[q];
            }

            // This is checked again because the unpack steps above may clear slots[0].
            if ((SimEntity) entity.slots[0] == null) break;

            // The first tick sends the command once with false before any change-driven apply.
            if ((byte) entity.ready == 0) {
                applyCommand(entity.state[0], false, entity, (SimEntity) entity.slots[0]);
                entity.ready = 1;
            }

            // re-apply only when the first four values changed since the last apply
            boolean matches;
            // Despite its name, matches is true when the values differ. Slots 8..11 of the output
            // hold the values last applied, so the command is sent again only when one of the
            // first four channels changed. Before the first send (enabled == 0), it is always
            // sent.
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
                // The applied values are copied so that the next tick compares against them.
                for (int u = 0; u < 4; u++) {
                    ((int[]) entity.slots[1])[8 + u] = ((int[]) entity.slots[1])[0 + u];
                }
                entity.enabled = 1;
            }
            break;
        }
        case 152: {
            child = (SimEntity) entity.slots[2];
            holder = (SimEntity) child.slots[3];
            SimEntity top = (SimEntity) holder.slots[0];
            if ((child.state[4] != 0) && (child.state[5] > 250)) {
                applyVolume(child.state[4], child.state[5], delta, holder);
            }
            if ((top.mode != 0) && (((SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[16]).enabled != 0)) {
                SimEntity sel = (SimEntity) child.slots[1];
                thesimspool.setQueued(Scene.findNode(2, top), true, sel);
            }
            break;
        }
        case 159: {
            boolean res = true;
            // The state[7] entries are checked, from the last to the first. Any entry that is
            // occupied holds the commands back.
            int d = ((SimEntity) entity.slots[2]).state[7] - 1;
            while (d >= 0) {
                if (isOccupied(((SimEntity[]) ((SimEntity) entity.slots[0]).slots[14])[d])) {
                    res = false;
                }
                d--;
            }
            if (res) {
                ByteChunk.processCommands(entity);
            }
            break;
        }
        case 165: {
            boolean topDone = true;
            // Six layers are checked. The entity is discarded only when every layer that is
            // flagged is also available.
            for (int i = 0; i < 6; i++) {
                SimEntity sel = ByteChunk.getChildAt(i, entity);
                if (sel.counters[1] != 0) {
                    if (isAvailable(sel)) {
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
            if (canAdvance(0, (SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[0])) {
                Logic.clearChild(0, (SimEntity) ((SimEntity) Scene.currentContext().slots[9]).slots[0]);
            }
            entity.state[0] = entity.state[0] + delta;
            SimEntity panel = (SimEntity) entity.slots[2];
            child = (SimEntity) panel.slots[2];
            holder = (SimEntity) ((SimEntity) panel.slots[2]).slots[11];
            int done;
            // A nonzero mode skips the animation and jumps straight to the end.
            if (entity.mode != 0) {
                ByteChunk.advanceTo(500, child);
                holder.state[2] = holder.state[1];
                if (child.mode != 0) {
                    Scene.syncNode(holder);
                    thesimspool.syncIndex(panel);
                    Logic.setReadyFlag(true, panel);
                }
                done = 1;
            } else {
                ByteChunk.updateAll(delta, child);
                int lm = entity.state[0] - panel.state[8];
                int prev = holder.state[0];
                // One step is taken per 32 ms since the panel's start time, capped at the total in
                // state[1]. It counts as done only once the cap is reached and a tick passes
                // without change.
                int nt = Math.min(lm / 32, holder.state[1]);
                if (prev != nt) {
                    holder.state[0] = nt;
                    thesimspool.syncIndex(panel);
                    Logic.setReadyFlag(true, panel);
                    holder.state[2] = prev;
                }
                done = ((nt >= holder.state[1]) && (prev == nt)) ? 1 : 0;
            }
            if ((child.mode != 0) && done != 0) {
                Logic.setLimit(11, entity);
            }
            break;
        }
        case 197: {
            if (entity.counters[4] != 0) {
                entity.state[1] = entity.state[1] - delta;
                // When the countdown runs out, it re-arms at 800 and toggles the flag based on
                // whether slot 4 is done.
                if (((SimEntity) entity.slots[4] != null) && (entity.state[1] <= 0)) {
                    boolean con = Logic.isDone((SimEntity) entity.slots[4]) ? false : true;
                    if ((SimEntity) entity.slots[4] != null) {
                        entity.state[1] = 800;
                        Scene.setFlagEnabled(con, (SimEntity) entity.slots[4]);
                    }
                }
                // Scrolling happens once, on the tick where state[3] crosses to 0 or below.
                if (entity.state[3] > 0) {
                    entity.state[3] = entity.state[3] - delta;
                    if (entity.state[3] <= 0) {
                        thesimspool.scrollBy(1, entity);
                    }
                }
            }
            break;
        }
        case 198:
            if (entity.state[0] == 3) {
                if (((SimEntity) entity.slots[3]).state[2] <= 0) {
                    thesimspool.setLevelSlot(0, 0, entity);
                }
            } else if ((entity.state[0] == 1) && (((SimEntity) entity.slots[3]).state[2] >= 400)) {
                thesimspool.setLevelSlot(2, 400, entity);
            }
            break;
        default:
            break;
        }
    }
}

public final class Actor
{
  public SimEntity target;
  public Actor sibling;
  public Engine engine;
  public Actor next;

  public static void removeFromList(SimEntity entity, SimEntity list)
  {
    synchronized (list)
    {
      // The bound of 1 means only element 0 of the array in slot 0 is checked and cleared. The
      // check runs under the list's lock, so concurrent removals on the same list are serialised.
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

  public static void applyFlag(boolean enabled)
  {
    thesimspool.setEnabled(enabled, (SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[11]);
  }

  public static void writeBytes(byte[] bytes, Engine engine)
  {
    // Bytes are sent only when the engine stage is not 1; in stage 1 they are dropped without any
    // signal.
    if (engine.stage != 1)
    {
      Engine.sendBytes(engine.pending, bytes, engine);
      return;
    }
  }

  public static void updateMotion(int dt, CommandDispatcher body)
  {
    int velX = body.limit;
    int velY = body.colCount;
    int velZ = body.depth2;
    int startX = body.posX;
    int x = startX;
    int startY = body.posY;
    int y = startY;
    int nextVelX;
    int nextVelZ;
    if (body.flags2 == 4)
    {
      // depth counts the remaining deceleration time. Once dt would use it all up, the body stops
      // outright instead of overshooting.
      if (body.depth > dt)
      {
        int decX = velX + (int)((long)body.flag * dt >> 16);
        nextVelX = decX;
        int decZ = velZ + (int)((long)body.mode * dt >> 16);
        nextVelZ = decZ;
        int absX;
        if (decX < 0)
          absX = -decX;
        else
          absX = decX;
        // A velocity component of 66 or less in 16.16 (about 0.001) is snapped to zero. Without
        // this snap the decay would never quite reach rest and the stop state would never trigger.
        if (absX <= 66)
          nextVelX = 0;
        int absZ;
        if (decZ < 0)
          absZ = -decZ;
        else
          absZ = decZ;
        if (absZ <= 66)
          nextVelZ = 0;
        // All three components must be zero before the body returns to state 1. velY is carried
        // through unchanged, so a nonzero velY keeps the body moving.
        if ((nextVelX == 0) && (velY == 0) && (nextVelZ == 0))
        {
          body.dirty = false;
          body.blocked = false;
          body.flags2 = 1;
          body.pageCount = 0;
          body.count = 0;
          body.baseX = 0;
          body.baseY = -1;
        }
        else
        {
          x = startX + (int)((long)nextVelX * dt >> 16);
          y = startY + (int)((long)nextVelZ * dt >> 16);
          body.baseX = (int)((long) -nextVelX * 1977996 >> 16);
          body.pageCount = (int)((long)nextVelZ * 1977996 >> 16);
          body.depth -= dt;
        }
      }
      else
      {
        body.dirty = false;
        body.blocked = false;
        body.flags2 = 1;
        nextVelX = 0;
        nextVelZ = 0;
        body.pageCount = 0;
        body.count = 0;
        body.baseX = 0;
        body.baseY = -1;
      }
    }
    else
    {
      int aheadX = velX + (int)((long)body.baseX * 2171 >> 16);
      int aheadZ = velZ - (int)((long)body.pageCount * 2171 >> 16);
      // The two squared terms are each shifted back to 16.16 before they are added. For inputs of
      // ordinary size this keeps the sum inside an int.
      int distSq = (int)((long)aheadX * aheadX >> 16) + (int)((long)aheadZ * aheadZ >> 16);
      // 2621 is about 0.04 in 16.16. Below it, the point one step ahead is close enough for the
      // body to switch to the deceleration state 4.
      if (distSq < 2621)
      {
        body.flags2 = 4;
        int lenSq = (int)((long)velX * velX >> 16) + (int)((long)velZ * velZ >> 16);
        // fixed-point square root by Newton iteration
        int root1 = 65536 + (int)(((long)lenSq << 16) / 65536) >> 1;
        int root2 = root1 + (int)(((long)lenSq << 16) / root1) >> 1;
        int root3 = root2 + (int)(((long)lenSq << 16) / root2) >> 1;
        int root4 = root3 + (int)(((long)lenSq << 16) / root3) >> 1;
        int root5 = root4 + (int)(((long)lenSq << 16) / root4) >> 1;
        int length = root5 + (int)(((long)lenSq << 16) / root5) >> 1;
        int isZero;
        // length can reach zero when both velocities are zero. In that case flag and mode keep
        // their earlier values, and depth becomes zero, so the recursive call takes the stop
        // branch.
        if (length == 0)
          isZero = 1;
        else
          isZero = 0;
        if (isZero == 0)
        {
          // Dividing 2^62 by length and shifting right by 30 gives 2^32/length, the 16.16
          // reciprocal. Example: length 2.0 (131072) gives 32768, which is 0.5. This is skipped
          // when length is zero, so the division never sees a zero divisor.
          int inverse = (int)(4611686018427387904L / length >> 30);
          body.flag = (int)((long)(int)((long)inverse * velX >> 16) * -5786 >> 16);
          body.mode = (int)((long)(int)((long)inverse * velZ >> 16) * -5786 >> 16);
        }
        body.depth = (int)((long)length * 742281 >> 16);
        // A recursive call with flags2 now set to 4, so the same tick runs the deceleration branch
        // with the freshly computed flag, mode and depth. It recurses once only, because the
        // state-4 branch never calls back here.
        updateMotion(dt, body);
        return;
      }
      // factor = 4(d+1) / (1 + (d+6)d) in 16.16, where d is distSq. Example: d = 1.0 gives 8/8 =
      // 1.0 (65536). The pull eases off as the distance grows.
      int factor = (int)(((long)(distSq + 65536 << 2) << 16) / (65536 + (int)((long)(distSq + 393216) * distSq >> 16)));
      int accelX = velX + (int)((long)(int)((long)(int)((long)factor * aheadX >> 16) * -131072 >> 16) * dt >> 16);
      nextVelX = accelX;
      int accelZ = velZ + (int)((long)(int)((long)(int)((long)factor * aheadZ >> 16) * -131072 >> 16) * dt >> 16);
      nextVelZ = accelZ;
      // accelX is overwritten with its absolute value here, so only nextVelX holds the signed
      // velocity from this point on.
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
      // When the pull leaves no velocity the body enters state 16, and its position is left
      // unchanged for this tick.
      if ((nextVelX == 0) && (nextVelZ == 0))
        body.flags2 = 16;
      else
      {
        x = startX + (int)((long)nextVelX * dt >> 16);
        y = startY + (int)((long)nextVelZ * dt >> 16);
      }
      // pageCount and baseX build up from the velocity change scaled by a constant factor. Note
      // the opposite sign order between the two lines, which matches the signs used for baseX and
      // pageCount in the look-ahead above.
      body.pageCount += (int)((long)(velZ - nextVelZ) * 4944989 >> 16);
      body.baseX += (int)((long)(nextVelX - velX) * 4944989 >> 16);
      if (body.flags2 == 2)
        Engine.stepMotion(body);
    }
    body.limit = nextVelX;
    body.colCount = velY;
    body.depth2 = nextVelZ;
    body.posX = x;
    body.posY = y;
    int spin = body.count;
    if (spin < 0)
      spin = -spin;
    // Spin above 0.8 (52429) decays by 50 units per time unit, toward zero from either side; at or
    // below that threshold it is zeroed. With a large dt the step can overshoot past zero and flip
    // the sign.
    if (spin > 52429)
    {
      if (body.count > 0)
        body.count -= dt * 50;
      else
        body.count += dt * 50;
    }
    else
      body.count = 0;
    // The per-tick rotation deltas are written before placeItem, which reads owner2. The write
    // must come first.
    body.owner2.state[0] = (int)((long)body.pageCount * dt >> 16);
    body.owner2.state[1] = (int)((long)body.count * dt >> 16);
    body.owner2.state[2] = (int)((long)body.baseX * dt >> 16);
    thesimspool.placeItem(body.owner2, 16, body.owner);
    body.blocked = false;
  }

  public static void clearSlots(SimEntity entity)
  {
    synchronized (thesimspool.getCacheNode())
    {
      for (int i = 0; i < 1; i++)
        CommandDispatcher.updateState(((Actor[])entity.slots[1])[i].target);
    }
  }

  public static boolean handleAction(SimEntity item, int event, int param, SimEntity owner)
  {
    boolean handled = false;
    // Only these five event codes take part in item and layout handling. The switch below runs for
    // every event.
    if ((event == -127) || (event == -126) || (event == -128) || (event == -125) || (event == -122))
    {
      SimEntity actionTarget = (SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[19];
      if ((item instanceof SimEntity) && (CommandDispatcher.isConnected(item.extra, (short)51)))
      {
        byte kind = (byte)item.index;
        if (event == -127)
        {
          if (kind == 1)
            Engine.applyAction(item, param, actionTarget);
          else if (kind == 7)
          {
            SimEntity group = thesimspool.getAncestor(1, item);
            // Children are applied from the last index down to 0. The count comes from state[1] of
            // the group.
            for (int n = group.state[1] - 1; n >= 0; n--)
              Engine.applyAction(CommandDispatcher.getChildAt(n, group), param, actionTarget);
          }
          if (param == 1)
          {
            if ((kind == 8) || (kind == 7) || (kind == 11))
              CommandDispatcher.handleAction(24, owner);
            if (((kind == 3) || (kind == 7) || (kind == 11)) && (owner.extra == 87))
            {
              int slot = ((SimEntity)owner.slots[18]).state[2];
              SimEntity table = (SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[8];
              int[] values = new int[6];
              values[0] = sumAt(slot, table);
              values[1] = ((int[])table.slots[3])[slot];
              values[2] = Engine.getValueAt(slot, table);
              values[3] = ((int[])table.slots[7])[slot];
              values[4] = ((int[])table.slots[4])[slot];
              values[5] = ((int[])table.slots[5])[slot];
              ((SimEntity)owner.slots[2]).state[1] = 4 + slot * 6;
              for (int n = 0; n < 6; n++)
              {
                SimEntity record = (SimEntity)thesimspool.nextObject(-1, (SimEntity)owner.slots[2]);
                ByteChunk.addRecord(new ByteChunk(values[n]), record);
              }
            }
          }
        }
        if ((kind == 14) || (kind == 5))
        {
          SimEntity parent = thesimspool.getAncestor(0, item);
          SimEntity frameTarget = parent;
          if ((event == -127) && (kind == 5))
          {
            Engine current = (Engine)parent.slots[3];
            SimEntity sprites = (SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[6];
            SimEntity sprite = ByteChunk.createSprite(131076, sprites);
            SimEntity frames = (SimEntity)sprite.slots[0];
            Engine frame3 = (Engine)thesimspool.nextObject(3, frames);
            Engine frame2 = (Engine)thesimspool.nextObject(2, frames);
            Engine frame5 = (Engine)thesimspool.nextObject(5, frames);
            Engine frame4 = (Engine)thesimspool.nextObject(4, frames);
            // counters[3] selects the direction of the frame swap: 3→5 and 2→4 when set, the
            // reverse when clear. Any other current frame is left as it is. The sprite is released
            // afterwards in both cases.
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
            ByteChunk.releaseSprite(sprite, sprites);
          }
          else if (kind == 14)
            frameTarget = thesimspool.getAncestor(1, item);
          if ((item.counters[1] != 0) && (event == -125) && CommandDispatcher.isSlotsReady(item))
          {
            SimEntity pressTarget = frameTarget;
            int frame;
            if (param == 1)
              frame = 1;
            else
              frame = 0;
            CommandDispatcher.applyFrame(frame, pressTarget);
          }
          if (event == -126)
          {
            int frame;
            if (param == 1)
              frame = 0;
            else
              frame = 2;
            CommandDispatcher.applyFrame(frame, frameTarget);
          }
        }
      }
      if (thesimspool.hasFlag(2, owner) && (event == -127) && (param == 1))
      {
        SimEntity layout = (SimEntity)owner.slots[7];
        if ((layout != null) && (item instanceof SimEntity) && CommandDispatcher.isConnected(item.extra, (short)51))
        {
          byte kind = (byte)item.index;
          if ((kind == 1) || (kind == 7) || (kind == 8) || (kind == 11))
          {
            // The layout geometry is computed only on the first activation. enabled is set to 1
            // further down, so later presses only reposition the panel.
            if (layout.enabled == 0)
            {
              SimEntity itemParent = thesimspool.getAncestor(0, item);
              SimEntity header = thesimspool.getAncestor(0, (SimEntity)layout.slots[2]);
              SimEntity footer = thesimspool.getAncestor(2, (SimEntity)layout.slots[2]);
              SimEntity body = thesimspool.getAncestor(1, (SimEntity)layout.slots[2]);
              SimEntity bodyLeft = thesimspool.getAncestor(0, body);
              SimEntity bodyMiddle = thesimspool.getAncestor(1, body);
              SimEntity bodyRight = thesimspool.getAncestor(2, body);
              short bodyCount = getCount(body);
              // offset and footerOffset come from the row of the item's parent minus 7 and minus
              // 14 respectively. headerCount is whatever remains of the panel's count after
              // offset.
              short offset = (short)(CommandDispatcher.getRow(itemParent)[0] - 7);
              short headerCount = (short)(getCount((SimEntity)layout.slots[2]) - offset);
              short width = 28;
              if (layout.mode != 0)
                width = ByteChunk.getWidth(item);
              short leftWidth = ByteChunk.getWidth(bodyLeft);
              short middleWidth = (short)(width - leftWidth - ByteChunk.getWidth(bodyRight));
              short footerOffset = (short)(CommandDispatcher.getRow(itemParent)[0] - 14);
              setPosition(bodyCount, width, body);
              Engine.setCellPosition((short)(offset - bodyCount), (short)2, body);
              setPosition(bodyCount, middleWidth, bodyMiddle);
              Engine.setCellPosition((short)0, (short)(middleWidth + leftWidth), bodyRight);
              setPosition(headerCount, width, header);
              Engine.setCellPosition(offset, (short)2, header);
              Engine.setCellPosition(footerOffset, ByteChunk.clampIndex(CommandDispatcher.getIndexValue(footer), Engine.getLayerValue(footer))[1], footer);
              SimEntity panel = (SimEntity)layout.slots[2];
              setPosition(getCount((SimEntity)layout.slots[2]), (short)(width + 4), panel);
            }
            short top = (short)(CommandDispatcher.getRow(item)[1] - 2);
            SimEntity layoutPanel = (SimEntity)layout.slots[2];
            SimEntity indexPanel = (SimEntity)layout.slots[2];
            Engine.setCellPosition(ByteChunk.clampIndex(CommandDispatcher.getIndexValue(indexPanel), Engine.getLayerValue(indexPanel))[0], top, layoutPanel);
            Engine.setSlotFlag(item.counters[3] != 0, (SimEntity)layout.slots[2]);
            if (layout.enabled == 0)
            {
              ByteChunk.clearBuffer((SimEntity)layout.slots[1]);
              CommandDispatcher.resetState((SimEntity)layout.slots[1]);
              layout.enabled = 1;
            }
          }
        }
      }
    }
    switch (event)
    {
    case -125:
      {
        boolean consumed = false;
        if ((param == 0) && (item.counters[1] != 0))
          consumed = CommandDispatcher.handleAction((byte)item.counters[4], owner);
        handled = consumed;
        break;
      }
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
          SimEntity input = (SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[2];
          handled = false;
          // Only press events (-120) feed the code matcher. A release (-121) clears the latched
          // state[0].
          if (releaseFlag == 0)
          {
            if (input.mode != 0)
            {
              input.state[2] = 0;
              int clearInput = 1;
              matching:
              {
                // Key codes 7 to 16 are the digits 0 to 9. Other keys skip the matching step, and
                // the buffer is reset because clearInput stays 1.
                if ((param >= 7) && (param <= 16))
                {
                  int[] keys = (int[])input.slots[1];
                  // Keys are appended without a bounds check against the length of the buffer. Any
                  // keystroke that does not fully match or stay a prefix resets the buffer, and
                  // that reset keeps it short.
                  int keyCount = input.state[3];
                  input.state[3] = keyCount + 1;
                  keys[keyCount] = param;
                  SimEntity[] codes = (SimEntity[])((SimEntity)Engine.getContext().slots[9]).slots[3];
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
                      int shorter = patternLength;
                      if (typedCount < patternLength)
                        shorter = typedCount;
                      int compareLength = shorter;
                      int pos = 0;
                      int match;
                      // The result is 0 on a mismatch within the shared prefix, 2 when the typed
                      // length equals the pattern plus its trailing digit count, and 1 for a
                      // prefix that may still be completed. A result of 1 keeps the buffer.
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
                          short codeId = code.extra;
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
                                        SimEntity context = Engine.getContext();
                                        // number is used as an index into the sound table only
                                        // when it is below 5.
                                        if (number < 5)
                                        {
                                          ByteChunk.triggerSound(((short[])((SimEntity)((SimEntity)context.slots[9]).slots[10]).slots[0])[number]);
                                          ByteChunk.applyEffect(-102, (SimEntity)((SimEntity)context.slots[9]).slots[5]);
                                        }
                                      }
                                      else
                                      {
                                        int stateCode = ByteChunk.getStateCode(code);
                                        SimEntity context = Engine.getContext();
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
                                        ByteChunk.applyEffect(-103, (SimEntity)((SimEntity)context.slots[9]).slots[5]);
                                      }
                                    }
                                    else
                                    {
                                      code.mode = 1;
                                      SimEntity counter = (SimEntity)Engine.getRootEntity().slots[2];
                                      int goal = counter.state[3] + number;
                                      int previous = -1;
                                      // The loop stops once the goal is reached, or when
                                      // advanceSlot no longer changes state[3]. The second
                                      // condition prevents an endless loop at the limit.
                                      while ((counter.state[3] < goal) && (counter.state[3] != previous))
                                      {
                                        previous = counter.state[3];
                                        ByteChunk.advanceSlot(2, counter);
                                      }
                                      updateFlags(code);
                                    }
                                  }
                                  else
                                  {
                                    code.mode = 1;
                                    Engine.setActiveFlag(true, code);
                                  }
                                }
                                else
                                {
                                  code.mode = 1;
                                  SimEntity context = Engine.getContext();
                                  if (thesimspool.getNodeValue(ByteChunk.getIndexValue((SimEntity)((SimEntity)context.slots[9]).slots[7])) != 2)
                                  {
                                    int flag;
                                    if (number != 0)
                                      flag = 1;
                                    else
                                      flag = 0;
                                    code.enabled = (short)flag;
                                    thesimspool.handleCommand(22, (SimEntity)((SimEntity)context.slots[9]).slots[5]);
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
                              SimEntity stats = (SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[8];
                              for (int k = 10; k >= 0; k--)
                                markLoaded(k, stats);
                              for (int k = 2; k >= 0; k--)
                                Engine.setEntryState(k, 2, stats);
                              for (int k = 11; k >= 0; k--)
                                ((int[])stats.slots[1])[k] = 1;
                              SimEntity progress = (SimEntity)Engine.getRootEntity().slots[2];
                              ByteChunk.setSlotValue(3, CommandDispatcher.entryCount - 1, progress);
                              updateFlags(code);
                            }
                          }
                          else
                          {
                            code.mode = 1;
                            ((SimEntity)ByteChunk.getIndexValue((SimEntity)((SimEntity)Engine.getContext().slots[9]).slots[7]).slots[1]).enabled = 1;
                          }
                        }
                        // After a full match the buffer is reset and matching stops, so only one
                        // code fires per keystroke.
                        ByteChunk.reset(input);
                        break matching;
                      }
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
              input.state[0] = param;
              input.state[1] = 0;
              ByteChunk.clearBuffer((SimEntity)input.slots[0]);
            }
          }
          else
            input.state[0] = 0;
        }
        // Only if the code matcher did not consume the key does it fall through to the press and
        // release handlers. Event -119 never reaches them.
        if (!handled)
        {
          if (isRelease != 0)
            handled = onKeyReleased(param, owner);
          else if (event == -119)
            handled = false;
          else
            handled = onKeyPressed(param, owner);
        }
        if (!handled)
        {
          // Keys 6 and 5 drive the pressed state of owner slots 3 and 4 directly, as a fallback.
          // Press sets them and release clears them.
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

  public static SimEntity get_context()
  {
    return Engine.createEntity(0, 0, 0);
  }

  public static int findFlaggedIndex(SimEntity entity)
  {
    int index = -1;
    // Scans the first 11 entries for the value 1 and returns the first such index, or -1 if there
    // is none.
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

  public static boolean isFinished(SimEntity entity)
  {
    if (entity.extra != 174)
      return entity.mode != 0;
    if (entity.state[4] != 0)
      return true;
    return false;
  }

  public static boolean hasActiveRoot(SimEntity entity)
  {
    if (entity.extra != 134)
      return thesimspool.getCacheNode().mode != 0;
    // Entities with extra 134 are followed through slot 0 until a different kind is found. A cycle
    // would recurse without end.
    return hasActiveRoot((SimEntity)entity.slots[0]);
  }

  public static void relocate(SimEntity source, SimEntity node, SimEntity destination)
  {
    // The offset is read before the move, because moveEntity may change the source.
    int offset = source.state[0];
    Engine.moveEntity(source, destination);
    thesimspool.attachNode(node, ByteChunk.getExtentX(offset, destination));
  }
}

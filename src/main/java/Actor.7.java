import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Static helpers that read entity data from buffers and streams, update entity state,
// queue input events, draw sprites and drive media playback.
public final class Actor {

	public SimEntity first;
	public short[] values;
	public SimEntity state;
	public Actor next;
	public short[] extraValues;
	public Engine engine;
	public byte variant;
	public byte kind;
	public Actor linked;

	public static void configure(int limit, int colCount, int depth, CommandDispatcher dispatcher) {
		dispatcher.limit = limit;
		dispatcher.colCount = colCount;
		dispatcher.depth2 = depth;
		thesimspool.dispatch(dispatcher);
	}

	private static short readShort(SimEntity entity) {
		// Reads a big-endian 16-bit value from two consecutive bytes. The low byte is masked with
		// 255 because readByte returns a signed byte, so a byte of -1 must not smear ones into the
		// high half.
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
		SimEntity buffer = new SimEntity(49);
		entity.slots[6] = buffer;
		CommandDispatcher.activeContext.slots[0] = entity;
		entity.slots[4] = entity;
		final short[] bounds = CommandDispatcher.getShortArray(CommandDispatcher.cursorNode);
		Engine.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], entity);
		Engine.setEntry(22, 6, entity);
		Engine.setEntry(23, 6, entity);
		Engine.setEntry(20, 5, entity);
		Engine.setEntry(24, 5, entity);
		Engine.setEntry(25, 6, entity);
	}

	// Fixed-point length of the vector held in state[0..2].
	public static int magnitude(int shift, SimEntity entity) {
		// The components are fixed-point with shift fractional bits. Each square is widened to
		// long before shifting back, so values up to about 2^31 do not overflow before the shift.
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
		switch (entity.extra) {
		default:
			byte[] buffer = (byte[]) entity.slots[0];
			int cursor = entity.state[0];
			entity.state[0] = cursor + 1;
			value = buffer[cursor];
			break;
		case 79:
			// When state[2] (bytes read from this segment) reaches state[4], the current stream is
			// closed and state[0] moves on to the next segment before reading. Reads can therefore
			// span segments transparently.
			if (entity.state[2] >= entity.state[4]) {
				closeStream(entity);
				entity.state[0]++;
				Engine.openSegment(entity.state[0], entity);
			}
			buffer = (byte[]) entity.slots[0];
			try {
				int count;
				// A read of 0 bytes is retried and a negative count ends the loop. A failed or
				// finished stream raises an exception that is swallowed, so buffer[0] then still
				// holds the previously read byte.
				do {
					count = ((InputStream) entity.slots[2]).read(buffer, 0, 1);
					if (count >= 1)
						break;
				} while (count >= 0);

				if (count < 1)
					throw new IOException();
			} catch (Exception ignored) {
			}
			// The segment counter advances even when the read failed, so the end-of-segment check
			// still fires.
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

	/**
	 * Reads a big-endian 32-bit value. The in-memory path uses state[1] as its cursor, unlike
	 * readByte which uses state[0], so mixing the two calls on one buffer reads from different
	 * positions.
	 */
	public static int readInt(SimEntity entity) {
		int value;
		switch (entity.extra) {
		default:
			byte[] buffer = (byte[]) entity.slots[0];
			int cursor = entity.state[1];
			value = (buffer[cursor] & 255) << 24
					| (buffer[cursor + 1] & 255) << 16
					| (buffer[cursor + 2] & 255) << 8 | buffer[cursor + 3]
					& 255;
			entity.state[1] += 4;
			break;
		case 79:
			buffer = (byte[]) entity.slots[0];
			CommandDispatcher.readBytes(buffer, 0, 4, entity);
			value = (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16
					| (buffer[2] & 255) << 8 | buffer[3] & 255;
			break;
		case 78:
			value = readInt((SimEntity) entity.slots[1]);
			break;
		case 100:
			// Type 100 builds the int from two big-endian shorts. The low half is masked with
			// 65535 so that its sign does not overwrite the high half. Java evaluates the left
			// operand first, so the high short is read before the low one.
			value = readShort(entity) << 16 | readShort(entity) & 65535;
			break;

		}
		return value;
	}

	public static ByteChunk copyStrings(ByteChunk source, ByteChunk target) {
		Engine.append(source.data, 0, ByteChunk.length(source.data), target);
		return target;
	}

	public static void updateCursor(SimEntity entity) {
		SimEntity entity1 = (SimEntity) Engine.current().slots[2];
		SimEntity entity2 = (SimEntity) entity1.slots[2];
		SimEntity entity3 = CommandDispatcher.getChildAt(
				3,
				(SimEntity) entity.slots[18]);
		SimEntity entity4 = thesimspool.childAt(1, entity3);
		short value = (short) entity4.state[2];
		((int[]) entity2.slots[0])[1] = value;
		int i = entity1.state[0];
		((int[]) ((SimEntity[]) entity.slots[26])[i].slots[0])[1] = value;
	}

	public static boolean isActive(SimEntity entity) {
		return entity.mode != 0;
	}

	public static boolean matchesState(int i, SimEntity entity) {
		boolean flag;
		if (thesimspool.getNodeValue((SimEntity) entity.slots[2]) == 2)
			flag = true;
		else {
			int j = CommandDispatcher.readIndex((SimEntity) entity.slots[2]);
			if (j == 0 || j == 1) {
				int k = ((SimEntity) ByteChunk.getParentSprite((SimEntity) ((SimEntity) Engine
						.world().slots[9]).slots[7]).slots[3]).state[0];
				if (entity.ready != 0) {
					if (i == 8)
						flag = true;
					else
						flag = false;
				} else if (k == -1) {
					if (i != 8)
						flag = true;
					else
						flag = false;
				} else if (k == Engine.mapIndex(i))
					flag = true;
				else
					flag = false;
			} else if (j == 2) {
				if (i == entity.state[8])
					flag = true;
				else
					flag = false;
			} else {
				flag = true;
			}
		}
		return flag;
	}

	public static void resetBuffers(SimEntity buffer) {
		SimEntity entity = buffer;
		initSlots(entity);
		if ((SimEntity) entity.slots[7] != null)
			Engine.release((SimEntity) entity.slots[7]);
		if ((SimEntity) entity.slots[14] != null)
			CommandDispatcher.loadLayers((SimEntity) entity.slots[14]);
		entity.slots[9] = (SimEntity) thesimspool.nextObject(
				0,
				(SimEntity) ((SimEntity) entity.slots[11]).slots[0]);
		entity.slots[8] = (SimEntity) thesimspool.nextObject(
				1,
				(SimEntity) ((SimEntity) entity.slots[11]).slots[0]);
	}

	public static void updateFlags(SimEntity entity) {
		switch (entity.extra) {
		case 43:
			entity.mode = 0;
			Engine.setActive(false, entity);
			break;

		case 58:
			entity.mode = 0;
			break;

		case 70:
			break;

		case 187:
			entity.mode = 0;
			((SimEntity) ByteChunk.getParentSprite(
					(SimEntity) ((SimEntity) Engine.world().slots[9]).slots[7]).slots[1]).enabled = 0;
			break;

		case 27:
			break;

		default:
			entity.mode = 0;
			break;
		}
	}

	public static void drawFrame(int i, SimEntity entity,
			short word0, short word1, short word2, short word3, boolean flag,
			boolean flag1, boolean flag2, boolean flag3, Engine engine) {
		// Each frame takes 8 shorts in pixelData: source x/y/width/height at 0..3, offsets at 4..5
		// and full size at 6..7. Frame 3 therefore starts at index 24.
		int j = i << 3;
		short[] pixelData = engine.pixelData;
		short word6;
		// When the frame is mirrored horizontally, the x offset is measured from the opposite
		// edge: full width minus offset minus width. The vertical case does the same with height.
		if (flag)
			word6 = (short) (word0 + ((int) pixelData[j + 6] - (int) pixelData[j + 4]) - (int) pixelData[j + 2]);
		else
			word6 = (short) (word0 + (int) pixelData[j + 4]);
		short word7;
		if (flag1)
			word7 = (short) (word1 + (int) pixelData[j + 7] - (int) pixelData[j + 5] - (int) pixelData[j + 3]);
		else
			word7 = (short) (word1 + (int) pixelData[j + 5]);
		if (flag2 != false || flag3 != false)
			Engine.drawRegion(engine.state2,
					pixelData[j + 6], pixelData[j + 7], (short) (word6 - word0),
					(short) (word7 - word1), pixelData[j + 0], pixelData[j + 1],
					pixelData[j + 2], pixelData[j + 3], word0, word1, word2,
					word3, entity);
		else
			CommandDispatcher.drawSprite(engine.state2, word6, word7,
					pixelData[j + 0], pixelData[j + 1], pixelData[j + 2],
					pixelData[j + 3], flag, flag1, entity);
	}

	public static short mapKeyCode(int i) {
		switch (i) {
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

	public static void initSlots(SimEntity entity) {
		SimEntity buffer = (SimEntity) entity.slots[2];
		buffer.state[1] = 0;
		entity.slots[6] = (SimEntity) thesimspool.nextObject(-1, buffer);
		((SimEntity) entity.slots[4]).slots[0] = (SimEntity) thesimspool.nextObject(-1,
				buffer);
		((SimEntity) entity.slots[3]).slots[0] = (SimEntity) thesimspool.nextObject(-1,
				buffer);
	}

	public static short getCount(SimEntity entity) {
		return entity.pixelData;
	}

	public static void setFlag2(boolean flags, SimEntity entity) {
		if (entity.extra != 33) {
			if (entity.counters[1] != 0 && (flags ? 1 : 0) != entity.counters[2]) {
				entity.counters[2] = (short) (flags ? 1 : 0);
				CommandDispatcher.sendEvent(entity, -125, flags ? 1 : 0, entity);
			}
		} else if ((SimEntity) entity.slots[0] != null
				&& ((SimEntity) entity.slots[0]).counters[1] != 0) {
			setFlag2(flags, (SimEntity) entity.slots[0]);
		}
	}

	public static boolean readBoolean(SimEntity entity) {
		return readByte(entity) != 0;
	}

	// Queues an input or lifecycle event; type 2 pauses the app, type 4 stops it.
	// Each event is packed as the code in the low word and the type in the high word.
	public static void queueEvent(int code, int type, thesimspool app) {
		// While paused or closing, only a stop event (type 4) gets through. Once stopped, every
		// event is dropped, including a second stop.
		if (!app.paused && !app.closing || type == 4) {
			if (app.stopped) {
				return;
			}
			switch (type) {
			case 0:
			case 1:
				// After a release is pending, the first key event clears it. A type-1 event that
				// follows a nonzero last type is only recorded as lastEventType and is not queued.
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
				// The running state is saved before pausing the cache node. The queue is emptied,
				// so any input queued before the pause is discarded.
				app.wasRunning = isRunning(thesimspool.getCacheNode());
				setPaused(true, thesimspool.getCacheNode());
				CommandDispatcher.suspend(ByteChunk.active());
				synchronized (app.eventQueue) {
					app.eventCount = 0;
				}
				break;
			case 4:
				setPaused(false, thesimspool.getCacheNode());
				app.stopped = true;
				break;
			default:
				break;
			}
			boolean accepted = true;
			synchronized (app.eventQueue) {
				// Queue limits depend on type: type 0 stops at 5 entries, types 2 and 4 at 8, and
				// others at 6. Lifecycle events therefore keep room after input fills the queue.
				// The array must hold at least 8 entries.
				switch (type) {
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
			}
			if (accepted) {
				app.lastEventType = type;
				// The code is masked with 0xffffffffL so that a negative key code does not
				// sign-extend into the type word. For example, code -118 with type 1 becomes
				// 0x1_FFFFFF8A.
				app.eventQueue[app.eventCount++] = code & 0xffffffffL | (long) type << 32;
			}
		}
	}

	public static short peekValue(SimEntity entity) {
		return Engine.valueOf(entity);
	}

	// Searches the sorted keys stored from index 7 for the last one not above the given
	// key. Index 0 holds the count, index 6 caches the previous hit and index 5 a fallback key.
	private static int searchIndex(int key, short[] table) {
		// Before searching, the cached hit and its successor are checked, which makes sequential
		// lookups constant time. The successor wraps to 0 at the last entry, and next == 0 is
		// taken to mean "no upper bound".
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
		// A bisection over table[7 .. 7+count-1] that keeps low as the greatest index whose key is
		// below the search key. The step is at least 1 so that mid always moves.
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

		// If the key is below every stored key, the cache is cleared and the search retries with
		// the fallback key in table[5]. It returns -1 when there is no fallback or the fallback
		// equals the key, which prevents endless recursion.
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
		// When the target's mode is nonzero, the entity is freed instead of attached. A detached
		// target replaces any existing slots[2] entity, freeing the old one first.
		if (target.mode == 0) {
			entity.state[2]++;
			if (!thesimspool.isDetached(target)) {
				thesimspool.attachNode(entity, (SimEntity) target.slots[0],
						target);
			} else if ((SimEntity) target.slots[2] != null) {
				Engine.free((SimEntity) target.slots[2]);
				target.slots[2] = entity;
			} else {
				target.slots[2] = entity;
			}
		} else {
			Engine.free(entity);
		}
	}

	private static boolean isReady(SimEntity buffer) {
		boolean flag;
		if ((SimEntity) buffer.slots[7] != null
				&& !isAvailable((SimEntity) buffer.slots[7]))
			flag = false;
		else
			flag = true;
		boolean flag1;
		if (!thesimspool.hasOpenChild(buffer))
			flag1 = false;
		else if (!thesimspool.hasChild((SimEntity) ((SimEntity) ((SimEntity) Engine.world().slots[9])
				.slots[11]).slots[1]))
			flag1 = false;
		else
			flag1 = true;
		if (flag1 == true && flag == true
				&& (SimEntity) buffer.slots[12] != null
				&& isAvailable((SimEntity) buffer.slots[12]))
			return true;
		else
			return false;
	}

	public static void markActive(SimEntity entity) {
		entity.mode = 1;
	}

	public static boolean isInBounds(SimEntity obj) {
		boolean flag = true;
		if ((SimEntity) obj.slots[7] != null) {
			short word0 = (short) (Engine.getPosition((SimEntity) obj.slots[7]) + 5);
			// The object counts as out of bounds when the position plus 5 is within 104 of the
			// left edge while counters[1] is positive. It also counts as out of bounds when the
			// position is within 104 of the right edge of the 378-wide span while counters[1] is
			// negative.
			int i = word0 >= obj.counters[1] + 104 ? 0 : 1;
			int j = obj.counters[1] <= 0 ? 0 : 1;
			int k = word0 <= (obj.counters[1] + 378) - 104 ? 0
					: 1;
			int l = obj.counters[1] >= 0 ? 0 : 1;
			flag = i != 0 & j != 0 | k != 0 & l != 0 ? false : true;
		}
		return flag;
	}

	public static void updateBits(boolean flag, SimEntity entity) {
		// Bit 0x8000000 holds the current flag. Bit 0x4000000 latches once the flag has ever
		// changed and is never cleared here.
		boolean flag1 = (entity.state[1] & 0x8000000) != 0 ? true : false;
		boolean flag2 = flag1 != flag || (entity.state[1] & 0x4000000) != 0 ? true : false;
		int i = setFlagBits(entity.state[1], flag2, 0x4000000);
		entity.state[1] = i;
		i = setFlagBits(entity.state[1], flag, 0x8000000);
		entity.state[1] = i;
	}

	public static void setCell(int i, int j, int k, SimEntity cbf) {
		writeBytes(((byte[][]) cbf.slots[6])[j * 5 + k],
				((Engine[]) cbf.slots[8])[j]);
		((Engine) ((SimEntity[]) cbf.slots[7])[i].slots[3]).state2 = ((Engine[]) cbf.slots[8])[j];
		Engine.refresh(((SimEntity[]) cbf.slots[7])[i]);
	}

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
			extraValues = null;
			break;
		}
	}

	public static void clear(SimEntity entity) {
		entity.state[3] = 0;
		entity.state[2] = 0;
		CommandDispatcher dispatcher = new CommandDispatcher(18, 4);
		entity.slots[1] = dispatcher;
		entity.state[0] = 0;
		entity.state[1] = 0;
		SimEntity child = new SimEntity(6);
		entity.slots[0] = child;
	}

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

	public static void readSprite(SimEntity input, SimEntity target) {
		ByteChunk.readHeader(input, target);
		Engine sprite = (Engine) CommandDispatcher.readObject((byte) -20, true, false, input);
		target.slots[2] = sprite;
		byte bits = readByte(input);
		target.offsetY = (short) ((bits & 1) != 0 ? 1 : 0);
		target.counters[0] = (short) ((bits & 2) != 0 ? 1 : 0);
		target.option = (short) ((bits & 4) != 0 ? 1 : 0);
		target.index = (short) ((bits & 8) != 0 ? 1 : 0);
	}

	public static boolean hasMarkedItem(SimEntity entity) {
		SimEntity list = (SimEntity) ((SimEntity) entity.slots[10]).slots[5];
		// Index 0 is never examined; the loop stops at i > 0.
		for (int i = list.state[1] - 1; i > 0; i--) {
			if ((((CommandDispatcher[]) list.slots[0])[i].flags & 0x200) != 0) {
				return true;
			}
		}
		return false;
	}

	// Maps a locale name to a language code after stripping space, underscore and hyphen.
	public static short languageCode(ByteChunk name) {
		// Names shorter than two characters map to the default code 1.
		if (ByteChunk.length(name.data) < 2) {
			return 1;
		}
		ByteChunk lower = CommandDispatcher.fromString(CommandDispatcher.asString(name).toLowerCase());
		byte[] separators = new byte[3];
		separators[0] = 32;
		separators[1] = 95;
		separators[2] = 45;
		// Only the first occurrence of each separator is removed. For example, "en_us" becomes
		// "enus", but "en-us-x" keeps its second hyphen.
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
		// The full-name checks come first. After them the name is cut to its first two letters, so
		// "engb" and "enus" must be tested before this step.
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

	public static int setControls(int enabled, int result) {
		SimEntity world = Engine.world();
		if (enabled != 0) {
			Engine.setEntry(9, 1, world);
			Engine.setEntry(11, 3, world);
			Engine.setEntry(12, 5, world);
			Engine.setEntry(13, 4, world);
			Engine.setEntry(15, 2, world);
		} else {
			Engine.setEntry(9, 0, world);
			Engine.setEntry(11, 0, world);
			Engine.setEntry(12, 0, world);
			Engine.setEntry(13, 0, world);
			Engine.setEntry(15, 0, world);
		}
		return result;
	}

	public static void drawImage(Engine sprite, int x, int y, SimEntity target) {
		if (target.extra != 81) {
			CommandDispatcher.drawSprite(sprite, (short) (x - target.index), (short) (y - target.offsetY),
					(short) 0, (short) 0, sprite.width, sprite.height, false, false, target);
			return;
		}
		((Graphics) target.slots[7]).drawImage(sprite.image, x, y, 20);
	}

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

	public static void fillRect(short x, short y, short width, short height, int red, int green, int blue,
			SimEntity target) {
		if (target.extra != 81) {
			thesimspool.fillRect((short) (x - target.index), (short) (y - target.offsetY), width, height, red,
					green, blue, target);
			return;
		}
		((Graphics) target.slots[7]).setColor(red, green, blue);
		((Graphics) target.slots[7]).fillRect(x, y, width, height);
	}

	public static void resetVector(SimEntity entity) {
		// Sets state[0] to 1 << 28, which is 1.0 at 28 fractional bits, and zeroes the other three
		// components.
		entity.state[0] = 268435456;
		entity.state[1] = 0;
		entity.state[2] = 0;
		entity.state[3] = 0;
	}

	public static void refreshLinks(SimEntity entity) {
		if ((SimEntity) entity.slots[6] != null) {
			thesimspool.link((SimEntity) entity.slots[5], (SimEntity) entity.slots[6]);
			SimEntity[] items = (SimEntity[]) ((SimEntity) Engine.world().slots[9]).slots[12];
			for (int i = 0; i < 6; i++) {
				if (items[i] != null) {
					Engine.update(items[i]);
				}
			}
		}
	}

	public static void updateMask(SimEntity source, SimEntity target) {
		if (target.extra != 169) {
			if (source.group == 0) {
				target.state[5] = target.state[5] | 0x400;
			}
			return;
		}
		((SimEntity[]) target.slots[0])[13].mode = (short) (Engine.hasFlag(1024, source) ? 1 : 0);
	}

	public static void unlock(int index, SimEntity entity) {
		// Only the first unlock of an index raises its signal (3 + index); later calls do nothing.
		if (((int[]) entity.slots[0])[index] == 0) {
			((int[]) entity.slots[0])[index] = 1;
			ByteChunk.signal(3 + index, (SimEntity) Engine.current().slots[2]);
		}
	}

	public static void triggerEvent(int i, SimEntity entity) {
		if ((SimEntity) entity.slots[14] != null)
			thesimspool.setDisplayText(
					(ByteChunk) thesimspool.nextObject(i, (SimEntity) ((SimEntity) entity.slots[12]).slots[0]),
					null,
					(SimEntity) entity.slots[14]);
	}

	public static void walkTree(SimEntity object) {
		SimEntity node = object;
		CommandDispatcher.resetState(node);
		Object child = null;
		Vector children = (Vector) node.slots[0];
		for (int i = 0; i < children.size(); i++) {
			child = children.elementAt(i);
			if (child != null && child instanceof SimEntity) {
				SimEntity componentNode = (SimEntity) child;
				if (CommandDispatcher.isConnected(componentNode.extra,
						(short) 49)) {
					walkTree(componentNode);
				}
			}
		}
	}

	public static SimEntity findTarget(SimEntity obj) {
		SimEntity entity1 = obj;
		SimEntity[] entityarray = (SimEntity[]) entity1.slots[4];
		for (int i = entity1.state[1] - 1; i >= 0; i--) {
			if (CommandDispatcher.isNear(entityarray[i])) {
				SimEntity entity4 = (SimEntity) entity1.slots[7];
				if (thesimspool.contains(Engine.priority(entityarray[i]), entity4))
					return entityarray[i];
			}
		}
		// If no near entry matches, the last entry is returned. This requires state[1] to be at
		// least 1.
		return ((SimEntity[]) entity1.slots[4])[entity1.state[1] - 1];
	}

	public static void setLooping(boolean flag, SimEntity entity) {
		synchronized (thesimspool.getCacheNode()) {
			// Changes are made under the cache node lock, the same one used by createPlayer. A
			// loop count of -1 loops forever and 1 plays once.
			entity.mode = (short) (flag ? 1 : 0);
			if ((SimEntity) entity.slots[0] != null)
				((Player) ((SimEntity) entity.slots[0]).slots[2])
						.setLoopCount(flag ? -1 : 1);
		}
	}

	public static void createPlayer(SimEntity obj) {
		try {
			synchronized (thesimspool.getCacheNode()) {
				// Any failure while creating or realizing the player is swallowed, which leaves
				// slots[2] either unset or holding an unrealized player.
				Player player = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) obj.slots[0]), (String) obj.slots[1]);
				obj.slots[2] = player;
				((Player) obj.slots[2]).realize();
			}
		} catch (Throwable throwable) {
		}
	}

	public static void loadStream(SimEntity datain, SimEntity entity) {
		SimEntity obj = (SimEntity) CommandDispatcher.readObject((byte) -1,
				true, false, datain);
		entity.slots[0] = obj;
		int i = readInt(datain);
		entity.state[0] = i;
		setRepeat(readBoolean(datain), entity);
	}

	public static int encodedSize(SimEntity object) {
		switch (object.extra) {
		case 136:
			// A type-136 object takes 8 bytes plus the encoded size of each of its state[0]
			// children. Type 79 reports state[1] directly. Any other type takes 4 bytes plus its
			// payload size.
			int i = 8;
			for (int j = 0; j < object.state[0]; j++)
				i += encodedSize(((SimEntity[]) object.slots[0])[j]);

			return i;

		case 79:
			return object.state[1];
		default:
			return 4 + ByteChunk.sizeOf(object);
		}
	}
}

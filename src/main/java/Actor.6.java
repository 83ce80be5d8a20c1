import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Actor{ 
	public short[] pixelData; 
	public byte flags;
	public byte kind;
	public SimEntity first;
	public Actor next;
	public Actor sibling;
	public SimEntity second;
	public short[] values;
	public Engine engine;

	private static void applyCommand(final int n, final boolean b, final SimEntity simEntity, final SimEntity simEntity3) {
		switch (simEntity3.extra) {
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
			Engine.dispatchCommand(n, b, simEntity, simEntity3);
			return;
		case 99: {
			if (n != 7) {
				Engine.dispatchCommand(n, b, simEntity, simEntity3);
				return;
			}
			if (b) {
				final int[] array = (int[])simEntity3.slots[4];
				array[0] = ((int[])simEntity.slots[1])[0];
				// A non-zero mode adds the offset stored at index 4 to the base frame.
				if ((byte)simEntity.mode != 0) {
					array[0] += ((int[])simEntity.slots[1])[4];
				}
				CommandDispatcher.setFrame(array[0], simEntity3);
				return;
			}
			final int[] a = new int[1];
			a[0] = simEntity3.state[0];
			((int[])simEntity.slots[1])[4] = a[0];
			return;
		}
		case 172: {
			if (n != 8) {
				Engine.dispatchCommand(n, b, simEntity, simEntity3);
				return;
			}
			if (!b) {
				final short[] array2 = (short[])simEntity3.slots[2];
				final int[] target = (int[])simEntity.slots[1];
				target[4] = array2[0];
				target[5] = array2[1];
				target[6] = array2[2];
				return;
			}
			final int[] a = (int[])simEntity.slots[1];
			final short[] array3 = new short[3];
			if ((byte)simEntity.mode != 0) {
				// Each channel is wrapped to 0..255 through a byte cast, so 250 + 10 becomes 4.
				array3[0] = (short)(0xFF & (byte)(a[0] + a[4]));
				array3[1] = (short)(0xFF & (byte)(a[1] + a[5]));
				array3[2] = (short)(0xFF & (byte)(a[2] + a[6]));
			}
			else {
				array3[0] = (short)(0xFF & (byte)a[0]);
				array3[1] = (short)(0xFF & (byte)a[1]);
				array3[2] = (short)(0xFF & (byte)a[2]);
			}
			// Writing and marking dirty only happen when the color actually changes.
			if (ByteChunk.sameValues(array3, (short[])simEntity3.slots[2])) {
				return;
			}
			CommandDispatcher.copyShorts3(array3, (short[])simEntity3.slots[2]);
			Engine.markDirty(simEntity3);
			return;
		}
		default: {
			if (b) {
				switch (n) {
				case 13: {
					final short[] a3 = ByteChunk.getBounds(simEntity);
					final short n2 = a3[0];
					final short n3 = a3[1];
					final short n4 = a3[2];
					final short n5 = a3[3];
					final short ready = simEntity3.ready;
					final short limit = simEntity3.limit;
					Engine.setBounds(n2, n3, n4, n5, simEntity3);
					// The bounds are applied first, then the entity is shifted by how far its
					// origin moved relative to the old ready/limit, read before setBounds
					// overwrote them.
					CommandDispatcher.moveBy((short)(n2 - ready), (short)(n3 - limit), simEntity3);
					return;
				}
				}
			}
			else {
				switch (n) {
				case 13: {
					setRect(simEntity3.ready, simEntity3.limit, simEntity3.flagB, simEntity3.enabled, simEntity);
					return;
				}
				}
			}
			Engine.dispatchCommand(n, b, simEntity, simEntity3);
			return;
		}
		}
	}

	private static boolean isOccupied(final SimEntity simEntity) {
		// True when either of slots 4 or 5 is not busy, false only when both are.
		return !CommandDispatcher.isBusy((SimEntity)simEntity.slots[5]) || !CommandDispatcher.isBusy((SimEntity)simEntity.slots[4]);
	}

	private static void applyVolume(final int n, final int n2, final int n3, final SimEntity simEntity) {
		if (n == 3 || n == 4) {
			int n4;
			if (n3 == 0) {
				n4 = 286;
			}
			else {
				// Speed grows by 96 per 1000 of n2 from a base of 14 and is capped at 206; e.g. n2
				// = 1000 gives 110.
				if ((n4 = 14 + 96 * n2 / 1000) > 206) {
					n4 = 206;
				}
				// Scales the clamped speed (14..206) by n3 as 16.16: n3 << 16 is a 32-bit int
				// shift before widening, so n3 of 32768 or more overflows.
				n4 = (int)((long)(n3 << 16) * n4 >> 16);
			}
			if (((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[16]).enabled != 0) {
				// Divides by (1 + state[1]) in 16.16; state[1] = 65536 halves the value.
				n4 = (int)(((long)n4 << 16) / (((SimEntity)ByteChunk.resolve((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[1]).state[1] + 65536));
			}
			// Mode 4 is mode 3 in the opposite direction.
			if (n == 4) {
				n4 = -n4;
			}
			final SimEntity simEntity2 = (SimEntity)simEntity.slots[0];
			final SimEntity simEntity3 = new SimEntity(6);
			simEntity3.state[0] = 0;
			simEntity3.state[1] = n4;
			simEntity3.state[2] = 0;
			thesimspool.transform(simEntity3, 16, (SimEntity)simEntity2.slots[2]);
			simEntity2.mode = 1;
		}
	}

	public static void closeStream(final SimEntity simEntity) {
		try {
			((InputStream)simEntity.slots[2]).close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// The slot is cleared even when close fails, so a closed stream is never reused.
		simEntity.slots[2] = null;
	}

	private static boolean handleInput(final int n, final SimEntity simEntity) {
		switch (simEntity.extra) {
		case 86: {
			if (simEntity.state[0] == -1 && !CommandDispatcher.isConnected((SimEntity)simEntity.slots[1]) && ByteChunk.getMode((SimEntity)((SimEntity)simEntity.slots[0]).slots[7]) == 0) {
				if (n == 1) {
					setFacing(0, true, (SimEntity)simEntity.slots[1]);
				}
				else if (n == 2) {
					setFacing(2, true, (SimEntity)simEntity.slots[1]);
				}
				else if (n == 3) {
					setFacing(1, true, (SimEntity)simEntity.slots[1]);
				}
				else if (n == 4) {
					setFacing(3, true, (SimEntity)simEntity.slots[1]);
				}
				ByteChunk.move(n, 0, 0, (SimEntity)((SimEntity)simEntity.slots[2]).slots[3]);
				return false;
			}
			return false;
		}
		case 97: {
			final SimEntity simEntity2 = (SimEntity)simEntity.slots[13];
			simEntity2.state[4] = n;
			simEntity2.state[5] = 0;
			handleInput(n, ((SimEntity[])simEntity.slots[10])[simEntity.state[5]]);
			return false;
		}
		case 19: {
			if (n == 1) {
				ByteChunk.setDirection(0, true, (SimEntity)simEntity.slots[1]);
				return false;
			}
			if (n == 2) {
				ByteChunk.setDirection(2, true, (SimEntity)simEntity.slots[1]);
				return false;
			}
			if (n == 3) {
				ByteChunk.setDirection(1, true, (SimEntity)simEntity.slots[1]);
				return false;
			}
			if (n == 4) {
				ByteChunk.setDirection(3, true, (SimEntity)simEntity.slots[1]);
				return false;
			}
			return false;
		}
		case 83: {
			if (n == 5 && !Engine.isActive((SimEntity)simEntity.slots[1]) && ByteChunk.getMode((SimEntity)((SimEntity)simEntity.slots[0]).slots[7]) == 0) {
				simEntity.mode = 1;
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
	public static int writeUtf16(final String s, final byte[] array, int n) {
		for (int length = s.length(), i = 0; i < length; ++i) {
			final char char1 = s.charAt(i);
			array[n] = (byte)(char1 >>> 8);
			array[n + 1] = (byte)(char1 & '\u00ff');
			n += 2;
		}
		return n;
	}

	public static void releaseResources(final SimEntity simEntity) {
		if ((SimEntity)simEntity.slots[7] != null) {
			thesimspool.destroy((SimEntity)simEntity.slots[7]);
		}
		if ((SimEntity)simEntity.slots[14] != null) {
			thesimspool.destroy((SimEntity)simEntity.slots[14]);
		}
		if ((SimEntity)simEntity.slots[12] != null) {
			ByteChunk.release((SimEntity)simEntity.slots[12], (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
			simEntity.slots[12] = null;
		}
		if ((SimEntity)simEntity.slots[11] != null) {
			ByteChunk.release((SimEntity)simEntity.slots[11], (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
			simEntity.slots[11] = null;
		}
		if ((SimEntity)simEntity.slots[9] != null) {
			thesimspool.setParent(null, (SimEntity)simEntity.slots[9]);
			simEntity.slots[9] = null;
		}
		if ((SimEntity)simEntity.slots[8] != null) {
			thesimspool.setParent(null, (SimEntity)simEntity.slots[8]);
			simEntity.slots[8] = null;
		}
		// Slots 15 and 16 are finished only when ready, but both are cleared afterwards either
		// way.
		if ((SimEntity)simEntity.slots[15] != null && CommandDispatcher.isReady((SimEntity)simEntity.slots[15])) {
			CommandDispatcher.updateState((SimEntity)simEntity.slots[15]);
			Engine.recycle((SimEntity)simEntity.slots[15]);
		}
		if ((SimEntity)simEntity.slots[16] != null && CommandDispatcher.isReady((SimEntity)simEntity.slots[16])) {
			((SimEntity)simEntity.slots[16]).state[2] = simEntity.state[6];
			setValues(0, 0, (SimEntity)simEntity.slots[16]);
			CommandDispatcher.updateState((SimEntity)simEntity.slots[16]);
			Engine.recycle((SimEntity)simEntity.slots[16]);
		}
		simEntity.slots[15] = null;
		simEntity.slots[16] = null;
		// Tiles are cleared before the entity is disposed.
		ByteChunk.clearTiles(simEntity);
		Engine.dispose(simEntity);
	}

	public static boolean tickBlocks(final int n, final SimEntity simEntity) {
		boolean b = false;
		final SimEntity simEntity2 = (SimEntity)((SimEntity)simEntity.slots[10]).slots[5];
		// Walks from the last entry down to index 1; index 0 is never visited.
		for (int i = -1 + simEntity2.state[1]; i > 0; --i) {
			final CommandDispatcher b2 = ((CommandDispatcher[])simEntity2.slots[0])[i];
			if ((b2.flags2 & 0x200) != 0x0) {
				// n is scaled by 1000 into the 16.16 step; n = 0 snaps the position straight to
				// its end.
				final int n2 = n * 1000;
				if (n2 == 0) {
					b2.posX = b2.clipWidth;
				}
				if (b2.posX == b2.clipWidth) {
					b2.flags2 = 1024;
				}
				else {
					// Advances by angle * step, clamped so posX never passes clipWidth; reaching
					// it sets flags2 to 1024, which also clears the 0x200 bit so the entry stops
					// ticking.
					b2.posX += (int)((long)b2.angle * n2 >> 16);
					if (b2.posX > b2.clipWidth) {
						b2.posX = b2.clipWidth;
					}
					b2.stepVector.state[0] = (int)((long)b2.pixelPosX * n2 >> 16);
					b2.stepVector.state[1] = (int)((long)b2.posY * n2 >> 16);
					b2.stepVector.state[2] = (int)((long)b2.flagA * n2 >> 16);
					thesimspool.transform(b2.stepVector, 16, b2.stepTarget);
				}
				int n4;
				if (b2.flags2 == 1024) {
					n4 = 1;
				}
				else {
					n4 = 0;
				}
				// Returns true while any entry has not yet finished.
				if (n4 == 0) {
					b = true;
				}
				CommandDispatcher.setReadyFlag(true, (SimEntity)simEntity.slots[10]);
			}
		}
		return b;
	}

	public static int setFlagBits(final int n, final boolean b, final int n2) {
		if (b) {
			return n | n2;
		}
		return n & ~n2;
	}

	public static void setRect(final short n, final short n2, final short n3, final short n4, final SimEntity simEntity) {
		final int[] a = (int[])simEntity.slots[1];
		a[4] = n;
		a[5] = n2;
		a[6] = n3;
		a[7] = n4;
	}

	public static void mirrorAcross(final CommandDispatcher commandDispatcher, final SimEntity simEntity) {
		boolean b = true;
		if (((SimEntity)ByteChunk.resolve((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[6]).state[9] != 0) {
			b = false;
		}
		final int baseX = ((CommandDispatcher)simEntity.slots[5]).baseX;
		final int n2 = baseX + (baseX - commandDispatcher.baseX);
		final int baseY = ((CommandDispatcher)simEntity.slots[5]).baseY;
		ByteChunk.moveTo(0, n2, baseY + (baseY - commandDispatcher.baseY), b, true, (SimEntity)ByteChunk.resolve((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7]).slots[5]);
	}

	public static int lookupPixel(final byte b, final Actor actor) {
		// values[1] is the first code, values[2] the count and the table starts at values[3]; a
		// code outside the range yields 255. The subtraction is done on unsigned bytes, so codes
		// below the first go negative and are rejected.
		final short n = (short)((b & 0xFF) - (actor.values[1] & 0xFF));
		if (n >= 0 && n < (actor.values[2] & 0xFF)) {
			return actor.values[3 + n] & 0xFF;
		}
		return 255;
	}

	/**
	 * Returns floor(sqrt(n2 * 2^n)); with n = 16 this is the square root of a 16.16 fixed-point
	 * value, e.g. isqrt(16, 65536) = 65536, i.e. sqrt(1.0) = 1.0.
	 */
	public static int isqrt(final int n, final int n2) {
		return (int)Math.sqrt((long)n2 << n);
	}

	/**
	 * Adds n to component 5 and clamps the vector (state[4], state[5]) to unit length in 16.16
	 * fixed point, keeping the sign of the added amount.
	 */
	public static void addVelocity(final int n, final SimEntity simEntity) {
		simEntity.state[5] += n;
		// Squared length in 16.16: each product is shifted down by 16, so 1.0 * 1.0 = 65536; a sum
		// above 65536 means the length exceeds 1.0.
		if ((int)((long)simEntity.state[5] * simEntity.state[5] >> 16) + (int)((long)simEntity.state[4] * simEntity.state[4] >> 16) > 65536) {
			// Largest component 5 that keeps the length at 1.0 given component 4; if state[4]^2
			// alone exceeds 1.0 the argument turns negative and Math.sqrt yields NaN, cast to 0.
			final int isqrt = isqrt(16, 65536 - (int)((long)simEntity.state[4] * simEntity.state[4] >> 16));
			if (n > 0) {
				simEntity.state[5] = isqrt;
			}
			else {
				simEntity.state[5] = -isqrt;
			}
		}
		simEntity.mode = 1;
	}

	public static void setPosition(final short n, final short n2, final SimEntity simEntity) {
		// Marked dirty before and after the resize so both the old and new areas are repainted.
		Engine.markDirty(simEntity);
		simEntity.flagB = n;
		simEntity.enabled = n2;
		ByteChunk.relayout(simEntity);
		Engine.markDirty(simEntity);
	}

	public static void layoutChildren(final SimEntity simEntity) {
		final SimEntity i = thesimspool.child(0, simEntity);
		final SimEntity j = thesimspool.child(1, simEntity);
		final SimEntity k = CommandDispatcher.childAt(0, simEntity);
		final SimEntity l = thesimspool.child(1, i);
		final SimEntity m = thesimspool.child(2, i);
		final short f = getWidth(simEntity);
		final short e = ByteChunk.getHeight(simEntity);
		final short f2 = getWidth(k);
		final short e2 = ByteChunk.getHeight(k);
		final short o = Engine.getY(k);
		final short f3 = getWidth(l);
		final short e3 = ByteChunk.getHeight(l);
		final int n = f3 - 21;
		final int n2 = f - 2 * f3;
		Engine.setOffset(f3, (short)0, j);
		setPosition(f2, e2, j);
		simEntity.slots[5] = m;
		simEntity.slots[6] = l;
		simEntity.slots[7] = j;
		setPosition(f, e, i);
		Engine.setOffset((short)0, (short)0, i);
		int n3;
		// When l is exactly 21 wide it is pinned to x 0 and centred on k; otherwise it sits at x n
		// and is centred on the first child of i.
		if (n == 0) {
			n3 = o + (e2 - e3) / 2;
			Engine.setOffset((short)0, (short)n3, l);
		}
		else {
			n3 = o + (ByteChunk.getHeight(thesimspool.child(0, i)) - e3) / 2;
			Engine.setOffset((short)n, (short)n3, l);
		}
		Engine.setOffset((short)(f - f3), (short)n3, m);
		final int length = simEntity.state[1];
		int n4 = 0;
		for (int n5 = 0; n5 < length; ++n5) {
			final SimEntity f4 = CommandDispatcher.childAt(n5, simEntity);
			thesimspool.setParent(j, f4);
			Engine.setOffset((short)n4, o, f4);
			n4 += f2;
			final SimEntity simEntity2 = thesimspool.child(0, f4);
			if (simEntity2 instanceof SimEntity && CommandDispatcher.isType(((SimEntity)simEntity2).extra, (short)180)) {
				final SimEntity j2 = thesimspool.child(0, f4);
				setPosition((short)n2, ByteChunk.getHeight(f4), j2);
			}
		}
		updateCamera(simEntity);
	}

	public static void swapBuffers(final SimEntity simEntity) {
		final SimEntity simEntity2 = (SimEntity)((SimEntity)simEntity.slots[2]).slots[3];
		final int k = CommandDispatcher.getState((SimEntity)simEntity.slots[2]);
		final int state = simEntity2.state[0];
		if (-1 != state && ((SimEntity)Engine.getSession().slots[2]).state[5] != 1 && (k == 0 || k == 1)) {
			final int l = ByteChunk.getIndex(simEntity2);
			// Two buffers alternate, so the other one is (l + 1) % 2; state is likewise flipped
			// between 0 and 1.
			final int n = (l + 1) % 2;
			final int n2 = (state + 1) % 2;
			// Frames are laid out in pairs per state: even entries for the back buffer, odd
			// entries for the front, with the first set offset by 2.
			CommandDispatcher.setFrame(2 + 2 * state + 1, ((SimEntity[])simEntity.slots[0])[l]);
			CommandDispatcher.setFrame(2 + 2 * n2 + 0, ((SimEntity[])simEntity.slots[0])[n]);
			Engine.setVisible(true, ((SimEntity[])simEntity.slots[1])[l]);
			Engine.setVisible(true, ((SimEntity[])simEntity.slots[1])[n]);
			CommandDispatcher.setFrame(2 * state + 1, ((SimEntity[])simEntity.slots[1])[l]);
			CommandDispatcher.setFrame(2 * n2 + 0, ((SimEntity[])simEntity.slots[1])[n]);
		}
		CommandDispatcher.setMode(1, simEntity);
	}

	public static short[] packQuad(final short n, final short n2, final short n3, final short n4) {
		return new short[] { n, n2, n3, n4 };
	}

	public static SimEntity getLinked(final SimEntity simEntity) {
		return (SimEntity)simEntity.slots[1];
	}

	public static void setState(final int i, final boolean b, final SimEntity simEntity) {
		// Leaving is skipped when the old state is 6 or unchanged, so re-entering the same state
		// does not run its exit logic.
		if (6 != simEntity.state[0] && i != simEntity.state[0]) {
			leaveState(simEntity, Engine.getSession());
		}
		simEntity.state[0] = i;
		if (b) {
			int n = -1;
			// States 0..5 map to resource ids; any other state leaves n at -1, which is passed on
			// unchanged.
			switch (simEntity.state[0]) {
			case 0: {
				n = 11;
				break;
			}
			case 1: {
				n = 15;
				break;
			}
			case 2: {
				n = 17;
				break;
			}
			case 3: {
				n = 14;
				break;
			}
			case 4: {
				n = 16;
				break;
			}
			case 5: {
				n = 18;
				break;
			}
			}
			final SimEntity simEntity2 = ByteChunk.acquire(-2145648588, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
			copyChunk((ByteChunk)thesimspool.resource(n, (SimEntity)simEntity2.slots[0]), (ByteChunk)simEntity.slots[3]);
			simEntity.state[2] = 3;
			simEntity.state[7] = 0;
			simEntity.state[1] = 0;
			simEntity.state[5] = 0;
			// The chunk acquired above is released once its resource has been copied; acquire and
			// release must stay paired.
			ByteChunk.release(simEntity2, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
		}
	}

	public static void updateAngle(final SimEntity simEntity) {
		// Maps state[3] through the wave function to (1 - wave) / 2, a 0..65536 fraction, then
		// scales it by 17372 and adds 4343, so the result stays in 4343..21715 when the wave stays
		// within -65536..65536.
		simEntity.state[0] = 4343 + (int)((long)((-thesimspool.wave(16, (int)((long)simEntity.state[3] * 205887 >> 16)) + 65536) >> 1) * 17372 >> 16);
		simEntity.mode = 1;
	}

	public static int readBits(final SimEntity simEntity, final SimEntity simEntity2) {
		final int l = ByteChunk.getIndex(simEntity);
		// Each index owns a 2-bit field in state[7]; index 2 reads bits 4..5, giving 0..3.
		return (3 << l * 2 & simEntity2.state[7]) >> l * 2;
	}

	public static void advanceFrame(final int n, final SimEntity simEntity) {
		if (ByteChunk.frameCount(((ByteChunk)simEntity.slots[6]).data) < simEntity.counters[5]) {
			ByteChunk.stopAnimation(simEntity);
			simEntity.state[4] = n;
			simEntity.state[0] = ((int[])simEntity.slots[8])[simEntity.state[4]];
			if (simEntity.state[0] == ((int[])simEntity.slots[8])[simEntity.state[4] + 1]) {
				return;
			}
			final byte frameFlags = Engine.frameFlags(simEntity);
			thesimspool.startAnimation(simEntity.state[2], frameFlags, (ByteChunk)simEntity.slots[6]);
			ByteChunk.applyFrame(simEntity);
			int n2;
			if (simEntity.counters[3] != 0) {
				n2 = 0;
			}
			else if (((int[])simEntity.slots[8])[simEntity.state[4]] != ((int[])simEntity.slots[8])[simEntity.state[4] + 1] - 1) {
				n2 = 1;
			}
			else {
				n2 = 0;
			}
			if (n2 != 0) {
				simEntity.state[3] = 800;
				thesimspool.setLoop(0, simEntity);
			}
			else {
				thesimspool.setLoop(1, simEntity);
			}
			CommandDispatcher.post(simEntity, -110, 1, simEntity);
		}
	}

	public static void setClipRect(final int n, final int n2, final int n3, final int n4, final SimEntity simEntity) {
		((Graphics)simEntity.slots[7]).setClip(n, n2, n3, n4);
	}

	public static void copyState(final SimEntity simEntity, final SimEntity simEntity2) {
		simEntity2.mode = (short)simEntity.mode;
		simEntity2.state[3] = simEntity.state[3];
		simEntity2.state[2] = simEntity.state[2];
		simEntity2.ready = (byte)simEntity.ready;
		simEntity2.enabled = (byte)simEntity.enabled;
		simEntity2.state[0] = simEntity.state[0];
		simEntity2.state[1] = simEntity.state[1];
		((CommandDispatcher)simEntity2.slots[1]).kind = ((CommandDispatcher)simEntity.slots[1]).kind;
		ByteChunk.setBase(((CommandDispatcher)simEntity.slots[1]).baseX, ((CommandDispatcher)simEntity.slots[1]).anchorX, ((CommandDispatcher)simEntity.slots[1]).baseY, (CommandDispatcher)simEntity2.slots[1]);
		CommandDispatcher.copyTransform((SimEntity)simEntity.slots[0], (SimEntity)simEntity2.slots[0]);
	}

	private static void setEnabledFlag(final boolean b, final SimEntity simEntity) {
		if (b) {
			Engine.setFlag((byte)1, simEntity);
			return;
		}
		Engine.setFlag((byte)0, simEntity);
	}

	public static int classifyRegion(final int n, final int n2, final SimEntity simEntity) {
		int n3 = 7;
		// Coordinates are 16.16: the outer bands split x and y into corners and middle edges,
		// returning 0..5, or 7 for anything else, including a point in the central horizontal
		// band.
		if (n < 6766) {
			if (n2 < 6766) {
				n3 = 0;
			}
			else if (n2 > 124306) {
				n3 = 4;
			}
			else if (n2 < 70736 && n2 > 60336) {
				n3 = 2;
			}
		}
		else if (n > 58770) {
			if (n2 < 6766) {
				n3 = 1;
			}
			else if (n2 > 124306) {
				n3 = 5;
			}
			else if (n2 < 70736 && n2 > 60336) {
				n3 = 3;
			}
		}
		return n3;
	}

	public static void updateCamera(final SimEntity simEntity) {
		if (simEntity.state[1] > 0) {
			final SimEntity viewport = CommandDispatcher.getViewport(simEntity);
			final SimEntity anchor = getAnchor(simEntity);
			final SimEntity simEntity2 = (SimEntity)simEntity.slots[7];
			int n;
			if (simEntity.counters[1] != 0) {
				n = ((ByteChunk.getBottom(anchor) - Engine.getY(viewport) > ByteChunk.getHeight(simEntity2)) ? 1 : 0);
			}
			else {
				n = ((thesimspool.getRight(anchor) - CommandDispatcher.getX(viewport) > getWidth(simEntity2)) ? 1 : 0);
			}
			short n2 = simEntity2.flagA;
			short n3 = simEntity2.counters[0];
			// Content smaller than the view is centred, by half the leftover space, along the
			// active axis; otherwise it follows the viewport.
			if (simEntity.counters[2] != 0 && n == 0) {
				if (simEntity.counters[1] != 0) {
					n3 = (short)(-(ByteChunk.getHeight(simEntity2) + Engine.getY(viewport) - ByteChunk.getBottom(anchor)) / 2);
				}
				else {
					n2 = (short)(-(getWidth(simEntity2) + CommandDispatcher.getX(viewport) - thesimspool.getRight(anchor)) / 2);
				}
			}
			else if (simEntity.counters[1] != 0) {
				n3 = Engine.getY(viewport);
			}
			else {
				n2 = CommandDispatcher.getX(viewport);
			}
			simEntity2.flagA = n2;
			simEntity2.counters[0] = n3;
			thesimspool.update(simEntity2);
		}
		ByteChunk.refresh(simEntity);
		CommandDispatcher.updateScroll(simEntity);
	}

	public static void updateHighlight(final SimEntity simEntity) {
		final SimEntity simEntity2 = (SimEntity)((SimEntity)simEntity.slots[13]).slots[1];
		boolean b;
		if (((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[16]).enabled != 0) {
			final int mode = ByteChunk.getMode((SimEntity)simEntity.slots[13]);
			b = (mode == 5 || mode == 6 || mode == 7) && simEntity2.mode != 0;
		}
		else {
			b = false;
		}
		if (b) {
			final CommandDispatcher commandDispatcher = (CommandDispatcher)simEntity2.slots[4];
			ByteChunk.placeAt(ByteChunk.toScreenX(commandDispatcher.posX, simEntity), CommandDispatcher.toScreenY(commandDispatcher.depth, simEntity), (SimEntity)simEntity.slots[6]);
		}
		Engine.setVisible(b, (SimEntity)simEntity.slots[6]);
	}

	public static void drawTile(final ByteChunk byteChunk, final short n, final short n2, final short n3, final short n4, final Actor actor, final byte b, final int n5, final int n6, final short n7, final SimEntity simEntity) {
		// A zero byte at n5 marks an empty tile that draws nothing.
		if (byteChunk.data[n5] == 0) {
			return;
		}
		final short n8 = (short)(n + simEntity.index);
		final short n9 = (short)(n2 + simEntity.flagA);
		final short limit = simEntity.limit;
		final short flagB = simEntity.flagB;
		final short phase = simEntity.phase;
		final short ready = simEntity.ready;
		// Fully inside the clip area, or at least overlapping it
		if (n8 >= limit && n9 >= flagB && (short)(n8 + n3 - 1) <= (short)(limit + phase - 1) && (short)(n9 + n4 - 1) <= (short)(flagB + ready - 1)) {
			simEntity.mode = 1;
		}
		else {
			int n10;
			if (n8 + n3 >= limit && n9 + n4 >= flagB && limit + phase >= n8 && flagB + ready >= n9) {
				n10 = 1;
			}
			else {
				n10 = 0;
			}
			if (n10 == 0) {
				return;
			}
		}
		thesimspool.drawChunk(simEntity, byteChunk, (short)(n + ByteChunk.alignOffset(b, n3, n7)), n2, n5, n6, actor);
		// Mode is reset after every draw so the next tile starts unclipped.
		simEntity.mode = 0;
	}

	public static void initComponents(final SimEntity simEntity) {
		Engine.prepare(simEntity);
		if ((SimEntity)simEntity.slots[7] != null) {
			Engine.attach((SimEntity)simEntity.slots[7]);
		}
		final SimEntity simEntity2 = ByteChunk.acquire(-2145484747, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
		simEntity.slots[12] = simEntity2;
		Engine.reset((SimEntity)((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[11]).slots[1]);
		final SimEntity simEntity3 = ByteChunk.acquire(131076, (SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[6]);
		simEntity.slots[11] = simEntity3;
		simEntity.slots[15] = new SimEntity(49);
		simEntity.slots[16] = new SimEntity(49);
	}

	public static boolean isMarker(final SimEntity simEntity) {
		return simEntity.extra == 46;
	}

	public static boolean createFromArray(final int[] array) {
		final SimEntity lc = new SimEntity(array, 81);
		// The field is cleared before assignment, so the result is true whenever construction
		// succeeds.
		CommandDispatcher.instance = null;
		CommandDispatcher.instance = lc;
		return (null != CommandDispatcher.instance);
	}

	public static ByteChunk wrapByte(final byte b) {
		final byte[] array = new byte[2];
		array[0] = b;
		array[1] = 0;
		return new ByteChunk(array);
	}

	public static boolean isFlagged(final int n, final SimEntity simEntity) {
		if ((((SimEntity)simEntity.slots[0]).state[3] & 2) != 0) {
			// Bit 1 of the owner's state[3] forces a false result before any lookup.
			return false;
		}
		// In state 2 only the boolean table is consulted; otherwise the entry must also be
		// unlocked.
		if (CommandDispatcher.getState(ByteChunk.resolve((SimEntity)((SimEntity)Engine.getRoot().slots[9]).slots[7])) == 2) {
			return ((boolean[])((SimEntity)simEntity.slots[0]).slots[0])[((int[])simEntity.slots[1])[n]];
		}
		return isUnlocked(((int[])simEntity.slots[1])[n], (SimEntity)simEntity.slots[0]) && ((boolean[])((SimEntity)simEntity.slots[0]).slots[0])[((int[])simEntity.slots[1])[n]];
	}

}

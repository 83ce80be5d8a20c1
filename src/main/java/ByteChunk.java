import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ByteChunk {
	public byte[] data;

	public ByteChunk() {
		Engine.initChunk(new byte[]{ 0 }, 0, 0, this);
	}

	public static short[] getBounds(SimEntity entity) {
		int[] rect = (int[]) entity.slots[1];
		if ((byte) entity.mode != 0) {
			return Actor.packQuad((short) (rect[0] + rect[4]), (short) (rect[1] + rect[5]), (short) (rect[2] + rect[6]), (short) (rect[3] + rect[7]));
		} else {
			return Actor.packQuad((short) rect[0], (short) rect[1], (short) rect[2], (short) rect[3]);
		}
	}

	public static void waitForFrames(int pollMs, SimEntity entity) {
		int startTime = (int) System.currentTimeMillis();
		do {
			stepPhysics(100, entity);
		} while (entity.mode == 0 && !Engine.isDone((SimEntity) entity.slots[11]) && (int) System.currentTimeMillis() - startTime < pollMs);
	}

	public static void setPosition(short x, short y, SimEntity entity) {
		x -= 5;
		y -= 5;
		int moved;
		if (entity.index == x && entity.flagA == y) {
			moved = 0;
		} else {
			moved = 1;
		}
		entity.enabled = (short) moved;
		if (entity.enabled != 0) {
			entity.index = x;
			entity.flagA = y;
		}
	}

	public static int findSlot(short keyCode, SimEntity entity) {
		for (int i = 0; i < 5; i++) {
			if (keyCode == Actor.mapKeyCode((int) (byte) CommandDispatcher.getChild(i, (SimEntity) entity.slots[18]).counters[4])) {
				return i;
			}
		}
		return 0;
	}

	public static void showScreen(int page, SimEntity entity) {
		Engine.setScreen(page, entity);
		SimEntity game = Engine.getProfileHolder();
		thesimspool.setBusy(false, findById(Engine.getCurrentScreen(entity).state[0], game));
		Actor.openScreen(Engine.getCurrentScreen(entity), (SimEntity) entity.slots[20], game);
	}

	public static void setFont(Actor font, SimEntity entity) {
		if (entity.slots[2] != font) {
			entity.slots[2] = font;
			Engine.relayout(entity);
			if (entity.phase == 0) {
				CommandDispatcher.autoSize(true, entity);
			}
			Engine.repaint(entity);
		}
	}

	public ByteChunk(byte[] data) {
		Engine.initChunk(data, 0, strlen(data), this);
	}

	public static void relayoutLabel(SimEntity entity) {
		if (entity.kind != 180) {
			return;
		}
		if (entity.phase != 0 && entity.counters[1] != Actor.getWidth(entity)) {
			Engine.relayout(entity);
		}
	}

	public static void handleKey(int keyCode, boolean down, SimEntity entity) {
		switch (keyCode) {
			case 0:
				Engine.setShown(down, (SimEntity) entity.slots[66]);
				break;
			case 1:
				Engine.setShown(down, (SimEntity) entity.slots[64]);
				break;
			case 2:
				Engine.setShown(down, (SimEntity) entity.slots[63]);
				break;
			case 3:
				Engine.setShown(down, (SimEntity) entity.slots[65]);
				break;
		}
	}

	public final boolean equals(Object obj) {
		if (obj instanceof ByteChunk) {
			return CommandDispatcher.matches((ByteChunk) obj, this);
		} else {
			return false;
		}
	}

	public static SimEntity createEntry(int handle, SimEntity library) {
		return CommandDispatcher.newEntry(handle, getLanguage(), 0, library);
	}

	public static int countItems(SimEntity entity) {
		if (entity.kind != 71) {
			return thesimspool.getBits(entity.state[1], 0xffffff, 0);
		}
		int count;
		if (entity.slots[0] == null) {
			count = 0;
		} else {
			count = ((int[]) entity.slots[0]).length;
		}
		return count;
	}

	public static void resetState(SimEntity entity) {
		entity.slots[20] = null;
		entity.slots[19] = null;
		entity.enabled = 0;
		if (entity.slots[5] != null) {
			Engine.detach((SimEntity) entity.slots[5]);
		}
		Engine.resetBase(entity);
	}

	public static void moveToSlot(SimEntity entity, int previous, SimEntity target) {
		int slotIndex;
		if (6 == previous) {
			slotIndex = Engine.random((short) 0, (short) 5);
		} else {
			slotIndex = (previous + Engine.random((short) 1, (short) 5)) % 6;
		}
		boolean notify;
		if (entity != target.slots[2]) {
			notify = true;
		} else {
			notify = false;
		}
		selectTab(slotIndex, notify, entity);
	}

	public static boolean textFits(SimEntity entity) {
		if (thesimspool.getTextWidth(thesimspool.getChildAt(0, (SimEntity) entity.slots[5])) <= Actor.getWidth((SimEntity) entity.slots[5])) {
			return true;
		} else {
			return false;
		}
	}

	public static int getSlotIndex(SimEntity entity) {
		switch (entity.kind) {
			case 166:
				return entity.state[0];
			case 198:
				return entity.state[0];
			default:
				return entity.state[9];
		}
	}

	public static int getStateCode(SimEntity entity) {
		switch (entity.kind) {
			case 30:
			case 50:
			case 64:
				return 3;
			case 115:
			case 124:
			case 128:
				return 1;
			case 185:
				return 4;
			case 145:
				return 6;
			default:
				return 2;
		}
	}

	public static SimEntity getLinkedSprite(SimEntity entity) {
		return findById(((SimEntity) entity.slots[2]).state[0], entity);
	}

	public static SimEntity getCurrent() {
		if (CommandDispatcher.activeContext.slots[2] == null) {
			SimEntity context = CommandDispatcher.activeContext;
			context.slots[2] = new SimEntity(93);
		}
		return (SimEntity) CommandDispatcher.activeContext.slots[2];
	}

	public static boolean isStreamOpen(SimEntity entity) {
		if (entity.kind != 79) {
			if (entity.state[0] == 2) {
				return true;
			}
			return false;
		}
		if (entity.slots[2] != null) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isEmpty(SimEntity entity) {
		if (entity.kind != 189) {
			if (entity.state[0] == -1) {
				return true;
			}
			return false;
		}
		if (entity.state[0] == 0) {
			return true;
		}
		return false;
	}

	public static void clearTiles(SimEntity entity) {
		for (int i = 0; i < 15; i++) {
			if (((short[][]) entity.slots[17])[i] != null) {
				((short[][]) entity.slots[17])[i] = null;
				((short[][]) entity.slots[17])[i] = null;
			}
		}
	}

	/**
	 * Constructs a ByteChunk copying data from another ByteChunk.
	 *
	 * @param src Source ByteChunk
	 */
	public ByteChunk(ByteChunk src) {
		Engine.initChunk(src.data, 0, strlen(src.data), this);
	}

	/**
	 * Creates a sub-array from a source ByteChunk.
	 *
	 * @param src    Source ByteChunk
	 * @param offset Start offset
	 * @param length Number of bytes to copy
	 */
	public ByteChunk(ByteChunk src, int offset, int length) {
		Engine.initChunk(src.data, offset, length, this);
	}

	/**
	 * Creates a ByteChunk from a byte.
	 *
	 * @param val byte value
	 */
	public ByteChunk(byte val) {
		byte[] tempBuf = new byte[16];
		int size = Actor.writeDecimal(tempBuf, val);
		Engine.initChunk(tempBuf, size, 16 - size, this);
	}

	/**
	 * Creates a ByteChunk from a short.
	 *
	 * @param val short value
	 */
	public ByteChunk(short val) {
		byte[] tempBuf = new byte[16];
		int size = Actor.writeDecimal(tempBuf, val);
		Engine.initChunk(tempBuf, size, 16 - size, this);
	}

	/**
	 * Advances the ball simulation in fixed-point steps: integrates moving balls,
	 * schedules cushion, pocket and ball contacts, and resolves the earliest batch
	 * of collisions.
	 */
	public static void stepPhysics(int budget, SimEntity world) {
		int startTime = (int) System.currentTimeMillis();
		SimEntity queue = (SimEntity) world.slots[11];
		int startCount = queue.state[1] - queue.state[2];
		int minSteps = budget / 32 + 1;
		while (world.mode == 0 && !Engine.isDone((SimEntity) world.slots[11])) {
			SimEntity currentQueue = (SimEntity) world.slots[11];
			int queued = currentQueue.state[1] - currentQueue.state[2];
			if (queued >= 10 && ((int) System.currentTimeMillis() - startTime >= 25 || queued - startCount >= minSteps)) {
				break;
			}
			world.mode = 1;
			if (world.state[1] <= 66) {
				world.state[1] = 2097;
			}
			SimEntity balls = (SimEntity) ((SimEntity) world.slots[10]).slots[5];
			for (int n = balls.state[1] - 1; n >= 0; n--) {
				CommandDispatcher ball = ((CommandDispatcher[]) balls.slots[0])[n];
				if (ball.needsMove && (ball.flags & 0x15e) != 0) {
					if ((ball.flags & 0x1f) != 0) {
						Actor.updateMotion(world.state[1], ball);
					} else if ((ball.flags & 0x40) != 0) {
						SimEntity table = (SimEntity) world.slots[10];
						int ballId = ball.id;
						if (((int[]) table.slots[12])[ballId] == -1) {
							int[] speedClasses = (int[]) table.slots[12];
							int speedX = ball.vx;
							if (speedX < 0) {
								speedX = -speedX;
							}
							int speedZ = ball.vz;
							if (speedZ < 0) {
								speedZ = -speedZ;
							}
							int fast;
							if (speedX > 87381) {
								fast = 1;
							} else {
								fast = 0;
							}
							int speedClass;
							if (fast == 0 && speedZ <= 87381) {
								int medium;
								if (speedX > 43690) {
									medium = 1;
								} else {
									medium = 0;
								}
								if (medium == 0 && speedZ <= 43690) {
									speedClass = 0;
								} else {
									speedClass = 1;
								}
							} else {
								speedClass = 2;
							}
							speedClasses[ballId] = speedClass;
						}
						int dt = world.state[1];
						int velX = ball.vx;
						int velY = ball.vy;
						int velZ = ball.vz;
						int nextX = ball.nextX;
						int nextY;
						int startY = nextY = ball.nextY;
						int nextZ = ball.nextZ;
						CommandDispatcher pocket = ball.pocket;
						int newVelY;
						if (startY < -10857) {
							nextY = -10857;
							ball.spinX = 0;
							ball.spinY = 0;
							ball.spinZ = 0;
							int pocketX = nextX = pocket.nextX;
							int pocketZ = pocket.nextZ;
							nextZ = pocketZ;
							int offX = 32768 - pocketX;
							int offZ = 65536 - pocketZ;
							int invLen = (int) (4611686018427387904L
									/ Actor.isqrt(16, (int) ((long) offX * offX >> 16) + 0 + (int) ((long) offZ * offZ >> 16)) >> 30);
							velX = (int) ((long) (int) ((long) offX * invLen >> 16) * 13107 >> 16);
							newVelY = (int) ((long) (int) (0L * invLen >> 16) * 13107 >> 16);
							velZ = (int) ((long) (int) ((long) offZ * invLen >> 16) * 13107 >> 16);
							ball.flags = 256;
						} else {
							newVelY = velY + (int) ((long) -642908 * dt >> 16);
						}
						ball.vx = velX;
						ball.vy = newVelY;
						ball.vz = velZ;
						ball.nextX = (int) ((long) velX * dt >> 16) + nextX;
						ball.nextY = (int) ((long) newVelY * dt >> 16) + nextY;
						ball.nextZ = (int) ((long) velZ * dt >> 16) + nextZ;
						ball.rotationStep.state[0] = (int) ((long) ball.spinX * dt >> 16);
						ball.rotationStep.state[1] = (int) ((long) ball.spinY * dt >> 16);
						ball.rotationStep.state[2] = (int) ((long) ball.spinZ * dt >> 16);
						thesimspool.rotate(ball.rotationStep, 16, ball.orientation);
						ball.needsMove = false;
						int stillFalling;
						if ((ball.flags & 0x40) != 0) {
							stillFalling = 1;
						} else {
							stillFalling = 0;
						}
						if (stillFalling == 0) {
							SimEntity table2 = (SimEntity) world.slots[10];
							int time = world.state[2];
							if (table2.slots[6] != null) {
								Actor.applyCondition(ball, (SimEntity) table2.slots[6]);
							}
							((int[]) table2.slots[13])[ball.id] = time;
							thesimspool.logEvent(2, ball.id, 16, table2);
						}
					} else if ((ball.flags & 0x100) != 0) {
						int dt = world.state[1];
						ball.nextX += (int) ((long) ball.vx * dt >> 16);
						ball.nextZ += (int) ((long) ball.vz * dt >> 16);
						ball.spinZ = (int) ((long) -ball.vx * 1977996 >> 16);
						ball.spinX = (int) ((long) ball.vz * 1977996 >> 16);
						ball.rotationStep.state[0] = (int) ((long) ball.spinX * dt >> 16);
						ball.rotationStep.state[1] = (int) ((long) ball.spinY * dt >> 16);
						ball.rotationStep.state[2] = (int) ((long) ball.spinZ * dt >> 16);
						thesimspool.rotate(ball.rotationStep, 16, ball.orientation);
						if (!isWithinDistance(ball.nextX, ball.nextZ, 7657, ball.pocket)) {
							int respot;
							if (thesimspool.getRuleSet((SimEntity) world.slots[10]) == 2) {
								respot = 1;
							} else if ((CommandDispatcher.getGameMode((SimEntity) world.slots[10]) != 0 && CommandDispatcher.getGameMode((SimEntity) world.slots[10]) != 1 || ball.id != 8 || !CommandDispatcher.isPocketed(8, world))
									&& (CommandDispatcher.getGameMode((SimEntity) world.slots[10]) != 2 || ball.id != 9 || !CommandDispatcher.isPocketed(9, world))) {
								respot = 1;
							} else {
								respot = 0;
							}
							if (respot != 0) {
								int placeOnRail;
								if (ball.id == 0) {
									placeOnRail = 0;
								} else if (thesimspool.getRuleSet((SimEntity) world.slots[10]) == 2) {
									placeOnRail = 1;
								} else if (CommandDispatcher.getGameMode((SimEntity) world.slots[10]) == 2 && ball.id == 9) {
									SimEntity rules = (SimEntity) ((SimEntity) world.slots[10]).slots[6];
									if (rules.limit == 0 || ((boolean[]) rules.slots[0])[0]) {
										placeOnRail = 0;
									} else {
										placeOnRail = 1;
									}
								} else if ((CommandDispatcher.getGameMode((SimEntity) world.slots[10]) == 0 || CommandDispatcher.getGameMode((SimEntity) world.slots[10]) == 1) && ball.id == 8
										&& ((SimEntity) ((SimEntity) world.slots[10]).slots[6]).state[9] == 2) {
									placeOnRail = 0;
								} else {
									placeOnRail = 1;
								}
								if (placeOnRail != 0) {
									int railIndex = balls.state[0];
									int onRail = 0;
									int ballCount = ((SimEntity) ((SimEntity) balls.slots[3]).slots[6]).state[6];
									for (int m = 0; m < ballCount; m++) {
										if ((((CommandDispatcher[]) balls.slots[0])[m].flags & 0x200) != 0) {
											onRail++;
										}
									}
									int railX = -(Engine.random((short) 0, (short) 4343) + 4343 * (onRail * 2 + 1));
									balls.state[0] = balls.state[0] + 1;
									ball.nextX = railX;
									ball.nextY = -13028;
									ball.nextZ = 0;
									ball.vx = 6554;
									ball.vy = 0;
									ball.vz = 0;
									ball.spinX = 0;
									ball.spinY = (int) ((long) -ball.vx * 1977996 >> 16);
									ball.spinZ = 0;
									ball.edge = 104424 - 4343 * railIndex;
									ball.flags = 512;
								} else {
									ball.flags = 2048;
								}
							} else {
								ball.flags = 2048;
							}
						}
					}
					world.mode = 0;
				}
			}
			int horizon = world.state[2] + world.state[1];
			SimEntity ballSet = (SimEntity) ((SimEntity) world.slots[10]).slots[5];
			for (int n = 0; n < ballSet.state[1]; n++) {
				CommandDispatcher ball = ((CommandDispatcher[]) ballSet.slots[0])[n];
				int ballId = ball.id;
				boolean checking = ball.needsCheck;
				if (checking && (ball.flags & 0x5e) != 0) {
					if (ball.pocket != null) {
						Engine.pocketBall(ball, world);
					} else {
						for (int cushionIndex = 3; cushionIndex >= 0; cushionIndex--) {
							CommandDispatcher cushion = ((CommandDispatcher[]) ballSet.slots[1])[cushionIndex];
							if (thesimspool.needsCheck(ballId, cushion.id, horizon, world)) {
								int hitTime = Integer.MAX_VALUE;
								int posX = ball.posX;
								int posZ = ball.posZ;
								int velX = ball.vx;
								int velZ = ball.vz;
								int normalX = CommandDispatcher.normalX(cushion);
								int normalZ = CommandDispatcher.normalZ(cushion);
								int side = cushion.side;
								if (side == 2 && velZ < 0) {
									hitTime = (int) (((long) (cushion.edge - (posZ - 2171)) << 16) / velZ);
								} else if (side == 3 && velZ > 0) {
									hitTime = (int) (((long) (cushion.edge - (posZ + 2171)) << 16) / velZ);
								} else if (side == 0 && velX < 0) {
									hitTime = (int) (((long) (cushion.edge - (posX - 2171)) << 16) / velX);
								} else if (side == 1 && velX > 0) {
									hitTime = (int) (((long) (cushion.edge - (posX + 2171)) << 16) / velX);
								}
								if (hitTime < world.state[1]) {
									SimEntity tableObjects = (SimEntity) ((SimEntity) world.slots[10]).slots[5];
									int cushionSide = cushion.side;
									int startX = ball.posX;
									int startZ = ball.posZ;
									int centerX = ball.nextX;
									int endZ = ball.nextZ;
									int contactX = startX - (int) ((long) CommandDispatcher.normalX(cushion) * 2171 >> 16);
									int contactZ = startZ - (int) ((long) CommandDispatcher.normalZ(cushion) * 2171 >> 16);
									int runX = centerX - startX;
									int hitZ;
									int hitX;
									int centerZ;
									if (runX == 0) {
										int edge = cushion.edge;
										hitZ = edge;
										hitX = centerX;
										if (cushionSide == 2) {
											centerZ = edge - 2171;
										} else {
											centerZ = edge + 2171;
										}
									} else {
										int slope = (int) (((long) (endZ - startZ) << 16) / runX);
										int centerOffset = startZ - (int) ((long) slope * startX >> 16);
										int contactOffset = contactZ - (int) ((long) slope * contactX >> 16);
										if (cushionSide != 0 && cushionSide != 1) {
											int crossX = (int) (((long) ((hitZ = cushion.edge) - contactOffset) << 16) / slope);
											hitX = crossX;
											centerX = crossX;
											centerZ = (int) ((long) slope * crossX >> 16) + centerOffset;
										} else {
											int edge = cushion.edge;
											hitX = edge;
											int crossZ = (int) ((long) edge * slope >> 16) + contactOffset;
											hitZ = crossZ;
											centerZ = crossZ;
											if (slope == 0) {
												if (cushionSide == 0) {
													centerX = edge + 2171;
												} else {
													centerX = edge - 2171;
												}
											} else {
												centerX = (int) (((long) (crossZ - centerOffset) << 16) / slope);
											}
										}
									}
									int pocketIndex = Actor.pocketAt(hitX, hitZ, tableObjects);
									CommandDispatcher nearPocket;
									if (pocketIndex == 7) {
										nearPocket = null;
									} else {
										nearPocket = ((CommandDispatcher[]) tableObjects.slots[2])[pocketIndex];
									}
									CommandDispatcher candidate = nearPocket;
									int intoPocket;
									if (nearPocket != null && Engine.distanceTo(centerX, centerZ, true, nearPocket.jawLeft) >= 2171
											&& Engine.distanceTo(centerX, centerZ, true, candidate.jawRight) >= 2171) {
										intoPocket = 1;
									} else {
										intoPocket = 0;
									}
									int enters = intoPocket;
									if (intoPocket != 0) {
										ball.pocket = candidate;
									}
									if (enters != 0) {
										Engine.pocketBall(ball, world);
									} else {
										Actor.setEntry(hitTime, cushion, ball, normalX, 0, normalZ, (SimEntity) world.slots[1]);
										Engine.scheduleContact(ball.id, cushion.id, 0, world);
									}
								} else {
									int nextCheck;
									if ((ball.flags & 0x10) != 0) {
										nextCheck = world.state[2] + world.state[1];
									} else {
										int never;
										if (hitTime == Integer.MAX_VALUE) {
											never = 1;
										} else {
											never = 0;
										}
										if (never == 0 && ((ball.flags & 4) == 0 || ball.stopTime >= hitTime)) {
											nextCheck = world.state[2] + hitTime;
										} else {
											nextCheck = Integer.MAX_VALUE;
										}
									}
									Engine.scheduleContact(ball.id, cushion.id, nextCheck, world);
								}
							}
						}
					}
				}
				int inactive;
				if ((ball.flags & 0xf40) != 0) {
					inactive = 1;
				} else {
					inactive = 0;
				}
				if (inactive == 0) {
					pairs: for (int m = ballSet.state[1] - 1; m > n; m--) {
						CommandDispatcher other = ((CommandDispatcher[]) ballSet.slots[0])[m];
						int otherInactive;
						if ((other.flags & 0xf40) != 0) {
							otherInactive = 1;
						} else {
							otherInactive = 0;
						}
						if (otherInactive == 0 && (checking || other.needsCheck) && thesimspool.needsCheck(ballId, other.id, horizon, world)) {
							if ((ball.flags & 1) != 0) {
								int bothResting;
								if ((other.flags & 1) != 0) {
									bothResting = 1;
								} else {
									bothResting = 0;
								}
								if (bothResting != 0) {
									continue;
								}
							}
							int ax = ball.posX;
							int az = ball.posZ;
							int bx = other.posX;
							int bz = other.posZ;
							int gapX;
							if (bx > ax) {
								gapX = bx - ax;
							} else {
								gapX = ax - bx;
							}
							int gapZ;
							if (bz > az) {
								gapZ = bz - az;
							} else {
								gapZ = az - bz;
							}
							int gapZAbs = gapZ;
							int gapSq = (int) ((long) gapX * gapX >> 16) + (int) ((long) gapZ * gapZ >> 16);
							if (gapSq > 647) {
								int speedAX = ball.vx;
								if (speedAX < 0) {
									speedAX = -speedAX;
								}
								int speedAZ = ball.vz;
								if (speedAZ < 0) {
									speedAZ = -speedAZ;
								}
								int speedBX = other.vx;
								if (speedBX < 0) {
									speedBX = -speedBX;
								}
								int speedBZ = other.vz;
								if (speedBZ < 0) {
									speedBZ = -speedBZ;
								}
								if ((ball.flags & 0x10) != 0) {
									int spinAbsX = ball.spinX;
									if (spinAbsX < 0) {
										spinAbsX = -spinAbsX;
									}
									int spinReachZ = (int) ((long) spinAbsX * 2171 >> 16);
									if (spinReachZ > speedAZ) {
										speedAZ = spinReachZ;
									}
									int spinAbsZ = ball.spinZ;
									if (spinAbsZ < 0) {
										spinAbsZ = -spinAbsZ;
									}
									int spinReachX = (int) ((long) spinAbsZ * 2171 >> 16);
									if (spinReachX > speedAX) {
										speedAX = spinReachX;
									}
								}
								int closeX = speedAX + speedBX;
								int closeZ = speedAZ + speedBZ;
								int closeSq = (int) ((long) closeX * closeX >> 16) + (int) ((long) closeZ * closeZ >> 16);
								int closeSpeed;
								if (closeSq > 50) {
									closeSpeed = closeSq;
								} else {
									closeSpeed = Math.max(66, thesimspool.hypot(closeX, closeZ));
								}
								int clearance = thesimspool.hypot(gapX, gapZAbs) - 4343;
								int ratio = (int) (((long) (int) ((long) clearance * clearance >> 16) << 16) / closeSpeed);
								if (ratio >= 65536) {
									Engine.scheduleContact(ball.id, other.id, world.state[2] + 65536, world);
									continue;
								}
								int earliest = CommandDispatcher.sqrt(ratio, world);
								if (earliest > world.state[1]) {
									Engine.scheduleContact(ball.id, other.id, world.state[2] + earliest, world);
									continue;
								}
							}
							int velAX = ball.vx;
							int velAZ = ball.vz;
							int velBX = other.vx;
							int velBZ = other.vz;
							int relX;
							if (bx > ax) {
								relX = velBX - velAX;
							} else {
								relX = velAX - velBX;
							}
							int relZ;
							if (bz > az) {
								relZ = velBZ - velAZ;
							} else {
								relZ = velAZ - velBZ;
							}
							int closingX;
							if (relX < 0) {
								closingX = 1;
							} else {
								closingX = 0;
							}
							separate: {
								if (closingX == 0) {
									int closingZ;
									if (relZ < 0) {
										closingZ = 1;
									} else {
										closingZ = 0;
									}
									int receding;
									if (closingZ == 0) {
										receding = 1;
									} else {
										receding = 0;
									}
									if (receding != 0) {
										break separate;
									}
								}
								int closingX2;
								if (relX < 0) {
									closingX2 = 1;
								} else {
									closingX2 = 0;
								}
								if (closingX2 == 0 && relZ < 0) {
									int wideX;
									if (gapX > 4343) {
										wideX = 1;
									} else {
										wideX = 0;
									}
									if (wideX != 0) {
										break separate;
									}
								}
								int closingZ2;
								if (relZ < 0) {
									closingZ2 = 1;
								} else {
									closingZ2 = 0;
								}
								if (closingZ2 != 0 || relX >= 0 || gapZAbs <= 4343) {
									if (gapSq < 297) {
										int pushZ = (int) ((long) gapZAbs * 988998 >> 16);
										int normZ = pushZ;
										int normX;
										if ((int) ((long) (normX = (int) ((long) gapX * 988998 >> 16)) * relX >> 16)
												+ (int) ((long) relZ * pushZ >> 16) < 0) {
											if (ax > bx) {
												normX = (int) ((long) (bx - ax) * 988998 >> 16);
											}
											if (az > bz) {
												normZ = (int) ((long) (bz - az) * 988998 >> 16);
											}
											Actor.setEntry(0, ball, other, normX, 0, normZ, (SimEntity) world.slots[1]);
											continue;
										}
										Engine.scheduleContact(ball.id, other.id, world.state[2] + world.state[1], world);
										continue;
									}
									int dt = world.state[1];
									int t;
									estimate: {
										if (relX < 0) {
											int zClosing;
											if (relZ < 0) {
												zClosing = 1;
											} else {
												zClosing = 0;
											}
											if (zClosing == 0) {
												t = (int) (((long) (gapX - 4343) << 16) / -relX);
												break estimate;
											}
										}
										if (relZ < 0) {
											int xClosing;
											if (relX < 0) {
												xClosing = 1;
											} else {
												xClosing = 0;
											}
											if (xClosing == 0) {
												t = (int) (((long) (gapZAbs - 4343) << 16) / -relZ);
												break estimate;
											}
										}
										t = min((int) (((long) (gapX - 4343) << 16) / -relX),
												(int) (((long) (gapZAbs - 4343) << 16) / -relZ));
									}
									if (t > dt) {
										if (t > dt + 132) {
											Engine.scheduleContact(ball.id, other.id, world.state[2] + dt, world);
											continue;
										}
										t = dt;
									}
									if (t < 66) {
										t = 66;
									}
									int prevAX = ax;
									int prevAZ = az;
									int prevBX = bx;
									int prevBZ = bz;
									int direction = 0;
									// search the contact time in 66-unit steps
									while (true) {
										int stepAX = ax + (int) ((long) velAX * t >> 16);
										int stepAZ = az + (int) ((long) velAZ * t >> 16);
										int stepBX = bx + (int) ((long) velBX * t >> 16);
										int stepBZ = bz + (int) ((long) velBZ * t >> 16);
										int sepX = stepBX - stepAX;
										int sepZ = stepBZ - stepAZ;
										int sepSq = (int) ((long) sepX * sepX >> 16) + (int) ((long) sepZ * sepZ >> 16);
										if (direction == 0) {
											if (sepSq < 287) {
												direction = -1;
												if ((t -= 66) < 0) {
													t = 0;
												}
											} else {
												if (sepSq <= 287) {
													int nx = stepBX - stepAX;
													int nz = stepBZ - stepAZ;
													int inv = (int) (4611686018427387904L / CommandDispatcher.sqrt((int) ((long) nx * nx
															>> 16) + (int) ((long) nz * nz >> 16), world) >> 30);
													Actor.setEntry(t, ball, other, (int) ((long) inv * nx >> 16), 0,
															(int) ((long) inv * nz >> 16), (SimEntity) world.slots[1]);
													continue pairs;
												}
												direction = 1;
												if ((t += 66) > dt) {
													t = dt;
												}
											}
										} else if (direction == 1) {
											if (sepSq <= 287) {
												int nx = prevBX - prevAX;
												int nz = prevBZ - prevAZ;
												int inv = (int) (4611686018427387904L / CommandDispatcher.sqrt((int) ((long) nx * nx
														>> 16) + (int) ((long) nz * nz >> 16), world) >> 30);
												Actor.setEntry(t - 66, ball, other, (int) ((long) inv * nx >> 16), 0,
														(int) ((long) inv * nz >> 16), (SimEntity) world.slots[1]);
												continue pairs;
											}
											if (t >= dt) {
												Engine.scheduleContact(ball.id, other.id, world.state[2] + world.state[1], world);
												continue pairs;
											}
											if ((t += 66) > dt) {
												t = dt;
											}
										} else {
											int apart;
											if (sepSq >= 287) {
												apart = 1;
											} else {
												apart = 0;
											}
											if (apart != 0 || t == 0) {
												int nx = stepBX - stepAX;
												int nz = stepBZ - stepAZ;
												int inv = (int) (4611686018427387904L / CommandDispatcher.sqrt((int) ((long) nx * nx
														>> 16) + (int) ((long) nz * nz >> 16), world) >> 30);
												Actor.setEntry(t, ball, other, (int) ((long) inv * nx >> 16), 0,
														(int) ((long) inv * nz >> 16), (SimEntity) world.slots[1]);
												continue pairs;
											}
											if ((t -= 66) < 0) {
												t = 0;
											}
										}
										prevAX = stepAX;
										prevAZ = stepAZ;
										prevBX = stepBX;
										prevBZ = stepBZ;
									}
								}
							}
							resting: {
								if ((ball.flags & 4) != 0) {
									int bothSlow;
									if ((other.flags & 4) != 0) {
										bothSlow = 1;
									} else {
										bothSlow = 0;
									}
									if (bothSlow != 0) {
										break resting;
									}
									int otherResting;
									if ((other.flags & 1) != 0) {
										otherResting = 1;
									} else {
										otherResting = 0;
									}
									if (otherResting != 0) {
										break resting;
									}
								}
								if ((other.flags & 4) == 0 || (ball.flags & 1) == 0) {
									Engine.scheduleContact(ball.id, other.id, world.state[2] + world.state[1], world);
									continue;
								}
							}
							Engine.scheduleContact(ball.id, other.id, Integer.MAX_VALUE, world);
						}
					}
					ball.needsCheck = false;
				}
			}
			if (!isEmpty((SimEntity) world.slots[1])) {
				int firstTime = ((SimEntity[]) ((SimEntity) world.slots[1]).slots[1])[0].state[0];
				if (firstTime > 0) {
					for (int n = 0; n < ((SimEntity) ((SimEntity) world.slots[10]).slots[5]).state[1]; n++) {
						CommandDispatcher ball = ((CommandDispatcher[]) ((SimEntity) ((SimEntity) world.slots[10]).slots[5]).slots[0])[n];
						if ((ball.flags & 0x15e) != 0) {
							ball.posX = (int) ((long) ball.vx * firstTime >> 16) + ball.posX;
							ball.posY += (int) ((long) ball.vy * firstTime >> 16);
							ball.posZ += (int) ((long) ball.vz * firstTime >> 16);
						}
					}
				}
				SimEntity collisions = (SimEntity) world.slots[1];
				SimEntity[] batch = (SimEntity[]) world.slots[0];
				int batchTime = ((SimEntity[]) collisions.slots[1])[0].state[0];
				int batchSize = 1;
				batch[0] = ((SimEntity[]) collisions.slots[1])[0];
				for (int n = 1; n < collisions.state[0]; n++) {
					int diff = ((SimEntity[]) collisions.slots[1])[n].state[0] - batchTime;
					if (diff < 0) {
						diff = -diff;
					}
					if (diff >= 66) {
						break;
					}
					batch[n] = ((SimEntity[]) collisions.slots[1])[n];
					batchSize++;
				}
				int resolving = 1;
				while (resolving != 0) {
					resolving = 0;
					for (int n = 0; n < batchSize; n++) {
						SimEntity contact = ((SimEntity[]) world.slots[0])[n];
						CommandDispatcher first = (CommandDispatcher) contact.slots[2];
						CommandDispatcher second = (CommandDispatcher) contact.slots[1];
						if ((int) ((long) (second.vx - first.vx) * ((SimEntity) contact.slots[0]).state[0] >> 16)
								+ (int) ((long) (second.vy - first.vy) * ((SimEntity) contact.slots[0]).state[1] >> 16)
								+ (int) ((long) (second.vz - first.vz) * ((SimEntity) contact.slots[0]).state[2] >> 16) < 0) {
							SimEntity hit = ((SimEntity[]) world.slots[0])[n];
							int normalX = ((SimEntity) hit.slots[0]).state[0];
							int normalY = ((SimEntity) hit.slots[0]).state[1];
							int normalZ = ((SimEntity) hit.slots[0]).state[2];
							CommandDispatcher bodyA = (CommandDispatcher) hit.slots[2];
							CommandDispatcher movingA;
							if (Engine.isBall(bodyA)) {
								movingA = bodyA;
							} else {
								movingA = null;
							}
							CommandDispatcher dynamicA = movingA;
							CommandDispatcher bodyB = (CommandDispatcher) hit.slots[1];
							CommandDispatcher.setIdentity(16, (SimEntity) world.slots[2]);
							int ax = bodyA.posX;
							int ay = bodyA.posY;
							int az = bodyA.posZ;
							int bx = bodyB.posX;
							int by = bodyB.posY;
							int bz = bodyB.posZ;
							int offX = (int) ((long) normalX * 2171 >> 16);
							int offY = (int) ((long) normalY * 2171 >> 16);
							int offZ = (int) ((long) normalZ * 2171 >> 16);
							int pointX;
							int pointY;
							int pointZ;
							if (movingA != null) {
								pointX = ax + offX;
								pointY = ay + offY;
								pointZ = az + offZ;
							} else {
								pointX = bx - offX;
								pointY = by - offY;
								pointZ = bz - offZ;
							}
							int armAX = pointX - ax;
							int armAY = pointY - ay;
							int armAZ = pointZ - az;
							int armBX = pointX - bx;
							int armBY = pointY - by;
							int armBZ = pointZ - bz;
							((SimEntity) world.slots[2]).state[8] = ((SimEntity) hit.slots[0]).state[0];
							((SimEntity) world.slots[2]).state[9] = ((SimEntity) hit.slots[0]).state[1];
							((SimEntity) world.slots[2]).state[10] = ((SimEntity) hit.slots[0]).state[2];
							int velAX = bodyA.vx;
							int spinAX = bodyA.spinX;
							int spinAXArmZ = (int) ((long) spinAX * armAZ >> 16);
							int spinAY = bodyA.spinY;
							int crossAZ = (int) ((long) spinAX * armAY >> 16) - (int) ((long) spinAY * armAX >> 16);
							int spinAZ = bodyA.spinZ;
							int velBX = bodyB.vx;
							int spinBY = bodyB.spinY;
							int spinBZ = bodyB.spinZ;
							int slipX = velAX + ((int) ((long) spinAY * armAZ >> 16) - (int) ((long) spinAZ * armAY >> 16))
									- (velBX + ((int) ((long) spinBY * armBZ >> 16) - (int) ((long) spinBZ * armBY >> 16)));
							int velAY = bodyA.vy;
							int velBY = bodyB.vy;
							int velAZ = bodyA.vz;
							int velBZ = bodyB.vz;
							int normalSpeed = (int) ((long) (velAX - velBX) * normalX >> 16) + (int) ((long) (velAY - velBY) * normalY >> 16)
									+ (int) ((long) (velAZ - velBZ) * normalZ >> 16);
							int tangentX = slipX - (int) ((long) normalX * normalSpeed >> 16);
							int spinBX = bodyB.spinX;
							int tangentY = velAY + ((int) ((long) spinAZ * armAX >> 16) - spinAXArmZ)
									- (velBY + ((int) ((long) spinBZ * armBX >> 16) - (int) ((long) spinBX * armBZ >> 16)))
									- (int) ((long) normalY * normalSpeed >> 16);
							int tangentZ = velAZ + crossAZ - (velBZ + ((int) ((long) spinBX * armBY >> 16) - (int) ((long) spinBY * armBX >> 16)))
									- (int) ((long) normalZ * normalSpeed >> 16);
							int tangentLen = Actor.isqrt(16,
									(int) ((long) tangentX * tangentX >> 16) + (int) ((long) tangentY * tangentY >> 16)
									+ (int) ((long) tangentZ * tangentZ >> 16));
							if (tangentLen < 10) {
								SimEntity normal = new SimEntity(6);
								normal.state[0] = normalX;
								normal.state[1] = normalY;
								normal.state[2] = normalZ;
								SimEntity axis = (SimEntity) world.slots[9];
								int nX = normal.state[0];
								int nZ = normal.state[2];
								int flatLen = Actor.isqrt(16, (int) ((long) nX * nX >> 16) + (int) ((long) nZ * nZ >> 16));
								if (flatLen < 10) {
									axis.state[0] = 65536;
									axis.state[1] = 0;
									axis.state[2] = 0;
								} else {
									int[] axisState = axis.state;
									int inv = (int) (4611686018427387904L / flatLen >> 30);
									int axisX = (int) ((long) inv * normal.state[2] >> 16);
									axis.state[0] = axisX;
									axis.state[1] = 0;
									axisState[2] = -(int) ((long) inv * normal.state[0] >> 16);
								}
								((SimEntity) world.slots[2]).state[0] = ((SimEntity) world.slots[9]).state[0];
								((SimEntity) world.slots[2]).state[1] = ((SimEntity) world.slots[9]).state[1];
								((SimEntity) world.slots[2]).state[2] = ((SimEntity) world.slots[9]).state[2];
							} else {
								((SimEntity) world.slots[2]).state[0] = (int) (((long) tangentX << 16) / tangentLen);
								((SimEntity) world.slots[2]).state[1] = (int) (((long) tangentY << 16) / tangentLen);
								((SimEntity) world.slots[2]).state[2] = (int) (((long) tangentZ << 16) / tangentLen);
							}
							((SimEntity) world.slots[2]).state[4] = (int) ((long) ((SimEntity) world.slots[2]).state[2] * normalY >> 16)
									- (int) ((long) ((SimEntity) world.slots[2]).state[1] * normalZ >> 16);
							((SimEntity) world.slots[2]).state[5] = (int) ((long) ((SimEntity) world.slots[2]).state[0] * normalZ >> 16)
									- (int) ((long) ((SimEntity) world.slots[2]).state[2] * normalX >> 16);
							((SimEntity) world.slots[2]).state[6] = (int) ((long) ((SimEntity) world.slots[2]).state[1] * normalX >> 16)
									- (int) ((long) ((SimEntity) world.slots[2]).state[0] * normalY >> 16);
							transformPoint((SimEntity) world.slots[4], armAX, armAY, armAZ, 16, (SimEntity) world.slots[2]);
							transformPoint((SimEntity) world.slots[5], armBX, armBY, armBZ, 16, (SimEntity) world.slots[2]);
							CommandDispatcher restA = (CommandDispatcher) hit.slots[2];
							CommandDispatcher restB = (CommandDispatcher) hit.slots[1];
							int restitution;
							if (Engine.isBall(restA)) {
								restitution = 64225;
							} else if ((restB.flags & 0x40) != 0) {
								restitution = 55706;
							} else {
								restitution = 52429;
							}
							int bounce = restitution;
							int friction;
							if (Engine.isBall((CommandDispatcher) hit.slots[2])) {
								friction = 655;
							} else {
								friction = 13107;
							}
							int massA;
							if (dynamicA == null) {
								massA = 0;
							} else {
								massA = 385286;
							}
							int inertiaA;
							if (dynamicA == null) {
								inertiaA = 0;
							} else {
								inertiaA = 877433216;
							}
							int inertiaScale = inertiaA;
							int armA0 = ((SimEntity) world.slots[4]).state[0];
							int armA1 = ((SimEntity) world.slots[4]).state[1];
							int armA1Sq = (int) ((long) armA1 * armA1 >> 16);
							int armB0 = ((SimEntity) world.slots[5]).state[0];
							int armB1 = ((SimEntity) world.slots[5]).state[1];
							int armB1Sq = (int) ((long) armB1 * armB1 >> 16);
							int effMassNormal = (int) ((long) ((int) ((long) armA0 * armA0 >> 16) + armA1Sq) * inertiaA >> 16) + (massA + 385286)
									+ (int) ((long) ((int) ((long) armB0 * armB0 >> 16) + armB1Sq) * 877433216 >> 16);
							int armA2 = ((SimEntity) world.slots[4]).state[2];
							int armB2 = ((SimEntity) world.slots[5]).state[2];
							int effMassTangent = massA + 385286 + (int) ((long) (armA1Sq + (int) ((long) armA2 * armA2 >> 16)) * inertiaA >> 16)
									+ (int) ((long) (armB1Sq + (int) ((long) armB2 * armB2 >> 16)) * 877433216 >> 16);
							int targetSpeed;
							if ((targetSpeed = (int) ((long) -bounce * normalSpeed >> 16)) > -1966) {
								targetSpeed = -1966;
							}
							int normalImpulse = (int) (((long) (targetSpeed - normalSpeed) << 16) / effMassNormal);
							int frictionImpulse;
							int scaledFriction = frictionImpulse = (int) ((long) normalImpulse * friction >> 16);
							int maxFriction = (int) (((long) -tangentLen << 16) / effMassTangent);
							if (scaledFriction < maxFriction) {
								frictionImpulse = maxFriction;
							}
							int negFriction = -frictionImpulse;
							int negNormal = -normalImpulse;
							SimEntity frame = (SimEntity) world.slots[2];
							SimEntity inverse = (SimEntity) world.slots[3];
							inverse.state[0] = frame.state[0];
							inverse.state[1] = frame.state[4];
							inverse.state[2] = frame.state[8];
							inverse.state[4] = frame.state[1];
							inverse.state[5] = frame.state[5];
							inverse.state[6] = frame.state[9];
							inverse.state[8] = frame.state[2];
							inverse.state[9] = frame.state[6];
							inverse.state[10] = frame.state[10];
							transformPoint((SimEntity) world.slots[8], frictionImpulse, 0, normalImpulse, 16, (SimEntity) world.slots[3]);
							if (dynamicA != null) {
								((SimEntity) world.slots[7]).state[0] = (int) ((long) ((SimEntity) world.slots[8]).state[0] * massA >> 16);
								((SimEntity) world.slots[7]).state[1] = (int) ((long) ((SimEntity) world.slots[8]).state[1] * massA >> 16);
								((SimEntity) world.slots[7]).state[2] = (int) ((long) ((SimEntity) world.slots[8]).state[2] * massA >> 16);
								transformPoint((SimEntity) world.slots[6],
										(int) ((long) ((int) ((long) ((SimEntity) world.slots[4]).state[1] * normalImpulse >> 16)
										- (int) (((SimEntity) world.slots[4]).state[2] * 0L >> 16)) * inertiaScale >> 16),
										(int) ((long) ((int) ((long) ((SimEntity) world.slots[4]).state[2] * frictionImpulse >> 16)
										- (int) ((long) ((SimEntity) world.slots[4]).state[0] * normalImpulse >> 16)) * inertiaScale >> 16),
										(int) ((long) ((int) (((SimEntity) world.slots[4]).state[0] * 0L >> 16)
										- (int) ((long) ((SimEntity) world.slots[4]).state[1] * frictionImpulse >> 16)) * inertiaScale >> 16), 16,
										(SimEntity) world.slots[3]);
								Engine.applyImpulse(dynamicA, world);
							}
							((SimEntity) world.slots[7]).state[0] = (int) ((long) -((SimEntity) world.slots[8]).state[0] * 385286 >> 16);
							((SimEntity) world.slots[7]).state[1] = (int) ((long) -((SimEntity) world.slots[8]).state[1] * 385286 >> 16);
							((SimEntity) world.slots[7]).state[2] = (int) ((long) -((SimEntity) world.slots[8]).state[2] * 385286 >> 16);
							transformPoint((SimEntity) world.slots[6],
									(int) ((long) ((int) ((long) ((SimEntity) world.slots[5]).state[1] * negNormal >> 16)
									- (int) (((SimEntity) world.slots[5]).state[2] * 0L >> 16)) * 877433216 >> 16),
									(int) ((long) ((int) ((long) ((SimEntity) world.slots[5]).state[2] * negFriction >> 16)
									- (int) ((long) ((SimEntity) world.slots[5]).state[0] * negNormal >> 16)) * 877433216 >> 16),
									(int) ((long) ((int) (((SimEntity) world.slots[5]).state[0] * 0L >> 16)
									- (int) ((long) ((SimEntity) world.slots[5]).state[1] * negFriction >> 16)) * 877433216 >> 16), 16,
									(SimEntity) world.slots[3]);
							Engine.applyImpulse(bodyB, world);
							resolving = 1;
							break;
						}
					}
				}
				SimEntity pending = (SimEntity) world.slots[1];
				for (int n = 0; n < batchSize; n++) {
					SimEntity head = ((SimEntity[]) pending.slots[1])[0];
					pending.state[0] = pending.state[0] - 1;
					for (int m = 0; m < pending.state[0]; m++) {
						((SimEntity[]) pending.slots[1])[m] = ((SimEntity[]) pending.slots[1])[m + 1];
					}
					((SimEntity[]) pending.slots[1])[pending.state[0]] = head;
				}
				if (firstTime > 0) {
					world.state[2] = world.state[2] + firstTime;
					world.state[1] = world.state[1] - firstTime;
					SimEntity remainingQueue = (SimEntity) world.slots[1];
					for (int n = 0; n < remainingQueue.state[0]; n++) {
						SimEntity entry = ((SimEntity[]) remainingQueue.slots[1])[n];
						entry.state[0] = entry.state[0] - firstTime;
					}
				}
				for (int n = 0; n < batchSize; n++) {
					SimEntity contact = ((SimEntity[]) world.slots[0])[n];
					CommandDispatcher bodyA = (CommandDispatcher) contact.slots[2];
					CommandDispatcher bodyB = (CommandDispatcher) contact.slots[1];
					bodyB.nextX = bodyB.posX;
					bodyB.nextY = bodyB.posY;
					bodyB.nextZ = bodyB.posZ;
					if (Engine.isBall(bodyA)) {
						bodyA.nextX = bodyA.posX;
						bodyA.nextY = bodyA.posY;
						bodyA.nextZ = bodyA.posZ;
						int time = world.state[2];
						int airborne;
						if (bodyB.nextZ >= 98304) {
							airborne = 1;
						} else {
							airborne = 0;
						}
						SimEntity table = (SimEntity) world.slots[10];
						int idA = bodyA.id;
						int idB = bodyB.id;
						if (table.slots[6] != null) {
							SimEntity rules = (SimEntity) table.slots[6];
							SimEntity sequence = (SimEntity) rules.slots[1];
							if (sequence.mode == 0) {
								if (isEmpty(sequence)) {
									if (idA == 0 && Actor.matchesState(idB, (SimEntity) sequence.slots[0])) {
										int[] hits = (int[]) sequence.slots[1];
										int[] counts = sequence.state;
										int pos = sequence.state[0] + 1;
										counts[0] = pos;
										hits[pos] = idA;
										int[] hits2 = (int[]) sequence.slots[1];
										int[] counts2 = sequence.state;
										int pos2 = sequence.state[0] + 1;
										counts2[0] = pos2;
										hits2[pos2] = idB;
									} else {
										sequence.mode = 1;
									}
								} else if (!Engine.isDone(sequence)) {
									if (((int[]) sequence.slots[1])[sequence.state[0]] == idA) {
										int[] hits = (int[]) sequence.slots[1];
										int[] counts = sequence.state;
										int pos = sequence.state[0] + 1;
										counts[0] = pos;
										hits[pos] = idB;
									} else if (((int[]) sequence.slots[1])[sequence.state[0]] == idB) {
										int[] hits = (int[]) sequence.slots[1];
										int[] counts = sequence.state;
										int pos = sequence.state[0] + 1;
										counts[0] = pos;
										hits[pos] = idA;
									}
								} else {
									sequence.mode = 1;
								}
							}
							int[] ruleState = rules.state;
							int contactCount = rules.state[0] + 1;
							ruleState[0] = contactCount;
							if (contactCount == 1) {
								if (idA == 0) {
									rules.state[4] = idB;
								} else {
									rules.state[4] = idA;
								}
								rules.limit = (short) (CommandDispatcher.isLegalFirstHit(rules) ? 1 : 0);
							}
							if (rules.limit != 0) {
								int legal = 1;
								int gameMode = CommandDispatcher.getGameMode((SimEntity) rules.slots[2]);
								if ((gameMode == 0 || gameMode == 1 || gameMode == 2) && rules.state[9] == 0 && rules.mode == 0 && airborne != 0) {
									legal = 0;
								}
								rules.limit = (short) legal;
							}
							if (rules.slots[3] != null) {
								SimEntity challenge = (SimEntity) rules.slots[3];
								short type = challenge.kind;
								if (type != 52) {
									if (type != 124) {
										if (type != 30) {
											if (type == 115) {
												int ok;
												if (challenge.mode != 0 && inRange(idA, 0, 1) && inRange(idB, 0, 1)) {
													ok = 1;
												} else {
													ok = 0;
												}
												challenge.mode = (short) ok;
												challenge.state[1] = challenge.state[1] + 1;
											}
										} else {
											int ok;
											if (challenge.mode != 0 && (idA == 0 || idB == 0)) {
												ok = 1;
											} else {
												ok = 0;
											}
											challenge.mode = (short) ok;
										}
									} else {
										int ok;
										if (challenge.mode != 0 && (idA == 0 || idB == 0) && (idA == 4 || idB == 4)) {
											ok = 1;
										} else {
											ok = 0;
										}
										challenge.mode = (short) ok;
									}
								} else {
									int ok;
									if (challenge.mode != 0 && (!inRange(idA, 1, 2) || !inRange(idB, 1, 2))) {
										ok = 1;
									} else {
										ok = 0;
									}
									challenge.mode = (short) ok;
								}
							}
						}
						if (table.state[0] < 50 && (table.state[0] == 0 || time - ((int[]) table.slots[9])[table.state[0] - 1] > 1311)) {
							int soundA = bodyA.lastSound;
							int sound;
							if (soundA > (sound = bodyB.lastSound)) {
								sound = soundA;
							}
							if (sound != -1) {
								((int[]) table.slots[9])[table.state[0]] = time;
								((int[]) table.slots[8])[table.state[0]] = sound;
								table.state[0] = table.state[0] + 1;
							}
						}
						thesimspool.logEvent(0, idA, idB, table);
						if (!Actor.isPractice((SimEntity) table.slots[3])) {
							SimEntity stats = (SimEntity) table.slots[7];
							stats.state[5] = stats.state[5] | 1;
							if (stats.slots[0] == null) {
								stats.slots[0] = bodyB;
								stats.state[3] = bodyB.posX;
								stats.state[4] = bodyB.posZ;
							}
						}
						((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[8]).mode = 1;
						Actor.playHitSound(bodyA);
						Actor.playHitSound(bodyB);
						CommandDispatcher.markMoved(bodyA.id, world);
					} else {
						int airborne;
						if (bodyB.nextZ >= 98304) {
							airborne = 1;
						} else {
							airborne = 0;
						}
						SimEntity table = (SimEntity) world.slots[10];
						int idB = bodyB.id;
						if (table.slots[6] != null) {
							SimEntity rules = (SimEntity) table.slots[6];
							if (airborne == 0 && idB == 0) {
								rules.mode = 1;
							}
							if (rules.slots[3] != null) {
								SimEntity challenge = (SimEntity) rules.slots[3];
								if (challenge.kind == 115 && idB == 0) {
									challenge.state[2] = challenge.state[2] + 1;
								}
							}
							rules.state[1] = rules.state[1] + 1;
						}
						if (!Actor.isPractice((SimEntity) table.slots[3])) {
							SimEntity stats = (SimEntity) table.slots[7];
							SimEntity tableBalls = (SimEntity) table.slots[5];
							if (!Engine.hasFlag(2, stats)) {
								stats.state[5] = stats.state[5] | 2;
								if (stats.slots[0] == null || ((CommandDispatcher) stats.slots[0]).id == idB && (((CommandDispatcher) stats.slots[0]).flags & 0x1f) != 0
										&& !Engine.isReachable((CommandDispatcher) stats.slots[0], stats.state[1], tableBalls)) {
									stats.state[5] = stats.state[5] | 4;
								}
							}
						}
						Actor.playHitSound(bodyB);
					}
					CommandDispatcher.markMoved(bodyB.id, world);
				}
			} else {
				world.state[2] = world.state[2] + world.state[1];
				world.state[1] = 0;
			}
			if (world.state[1] <= 66) {
				for (int n = 0; n < ((SimEntity) ((SimEntity) world.slots[10]).slots[5]).state[1]; n++) {
					CommandDispatcher ball = ((CommandDispatcher[]) ((SimEntity) ((SimEntity) world.slots[10]).slots[5]).slots[0])[n];
					int resting;
					if ((ball.flags & 1) != 0) {
						resting = 1;
					} else {
						resting = 0;
					}
					if (resting == 0) {
						ball.posX = ball.nextX;
						ball.posY = ball.nextY;
						ball.posZ = ball.nextZ;
						ball.needsMove = true;
						ball.needsCheck = true;
					}
				}
				thesimspool.recordFrame((SimEntity) world.slots[11]);
			}
		}
	}

	public static void setActive(boolean active, SimEntity entity) {
		entity.mode = (short) (active ? 1 : 0);
		if (entity.slots[1] != null) {
			SimEntity child = (SimEntity) entity.slots[1];
			Actor.applyState(CommandDispatcher.getCurrentValue(entity), child);
		}
	}

	public static void positionRelative(SimEntity entity, boolean farEdge, SimEntity target) {
		short coords[] = new short[2];
		Engine.computeOffset(coords, entity, farEdge, target);
		CommandDispatcher.translate(coords[0], coords[1], target);
	}

	public static int getLevelTier(SimEntity entity) {
		int level = entity.state[6];
		int tier = 0;
		switch (level) {
			case -1:
				tier = 0;
				break;
			case 0:
			case 1:
				tier = 1;
				break;
			case 2:
			case 3:
			case 4:
				tier = 2;
				break;
			case 5:
			case 6:
			case 7:
				tier = 3;
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				tier = 4;
				break;
			case 12:
				tier = 5;
				break;
		}
		return tier;
	}

	public static void setLanguage(short language) {
		CommandDispatcher.setIndex(language, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[10]);
	}

	public static short getLanguage() {
		return CommandDispatcher.getIndex((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[10]);
	}

	public static int[] copyVector3(int[] source) {
		int[] copy = new int[3];
		copy[0] = source[0];
		copy[1] = source[1];
		copy[2] = source[2];
		return copy;
	}

	public static boolean hasPendingValue(SimEntity entity) {
		if (entity.ready != 0 && entity.state[0] != 0) {
			return true;
		}
		return false;
	}

	public static void applyIfSet(int index, boolean notify, SimEntity entity) {
		if (index != -1) {
			Engine.applyAction(index, notify, entity);
		}
	}

	public static short[] createTable(short count, byte width, byte shift, byte valuesPerEntry) {
		short table[] = new short[7 + count + ((count * width * valuesPerEntry + 1) >> 1)];
		table[0] = count;
		table[2] = width;
		table[3] = shift;
		table[1] = valuesPerEntry;
		table[4] = 1;
		table[5] = 0;
		table[6] = -1;
		return table;
	}

	public static void updateSegments(SimEntity entity) {
		for (int id = entity.state[0] - 1; id >= 0; id--) {
			int segment[] = ((int[][]) entity.slots[6])[id];
			int dx = segment[0] - segment[2];
			int dy = segment[1] - segment[3];
			int dist = thesimspool.hypot(dx, dy);
			if (id == 0 && dist <= 0x87b) {
				((boolean[]) entity.slots[0])[0] = false;
				continue;
			}
			int cx = 0x87b;
			int cy = 0x87b;
			if (dist != 0) {
				cx = (int) (((long) (int) ((long) 0x87b * dx >> 16) << 16) / dist);
				cy = (int) (((long) (int) ((long) 0x87b * dy >> 16) << 16) / dist);
			}
			boolean isLast = id != 0 && Actor.isSlotEnabled(id + 1, entity);
			if (!isLast || entity.mode != 0) {
				segment[0] -= cx;
				segment[1] -= cy;
			} else {
				cx <<= 1;
				cy <<= 1;
			}
			if (id != 0 || entity.mode == 0) {
				if (entity.enabled != 0) {
					int alpha = 0x10000;
					int toX = segment[0] - entity.state[2];
					int toY = segment[1] - entity.state[3];
					int fromX = segment[2] - entity.state[2];
					int fromY = segment[3] - entity.state[3];
					int clamp = 0;
					if (toX != fromX) {
						if (fromX > entity.state[4]) {
							clamp = -entity.state[4];
						} else if (fromX < -entity.state[4]) {
							clamp = entity.state[4];
						}
					}
					if (clamp != 0) {
						alpha = min(65536, CommandDispatcher.clipRatio(toX, fromX, clamp));
						clamp = 0;
					}
					if (toY != fromY) {
						if (fromY > entity.state[5]) {
							clamp = -entity.state[5];
						} else if (fromY < -entity.state[5]) {
							clamp = entity.state[5];
						}
					}
					if (clamp != 0) {
						alpha = min(alpha, CommandDispatcher.clipRatio(toY, fromY, clamp));
					}
					segment[2] = toX + (int) ((long) (fromX - toX) * alpha >> 16) + entity.state[2];
					segment[3] = toY + (int) ((long) (fromY - toY) * alpha >> 16) + entity.state[3];
				}
			} else {
				segment[2] += cx;
				segment[3] += cy;
			}
		}
	}

	public static void resetBallAt(int x, int z, CommandDispatcher ball) {
		setBallPosition(x, 2171, z, ball);
		Actor.resetVector(ball.orientation);
		ball.flags = 1;
		ball.pocket = null;
		ball.lastSound = -1;
	}

	public static void readContent(SimEntity stream, SimEntity target) {
		switch (target.kind) {
			case 47:
				Actor.readLabel(stream, target);
				return;
			case 48: {
				readContainer(stream, target);
				int selected = Actor.readInt(stream);
				target.counters[4] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.counters[3] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				if (selected >= 0) {
					selectTab(selected, false, target);
				}
				return;
			}
			case 49: {
				target.state[2] = Actor.readInt(stream);
				target.enabled = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.state[1] = Actor.readInt(stream);
				Vector vector = (Vector) target.slots[0];
				int newSize = Actor.readInt(stream);
				vector.removeAllElements();
				vector.ensureCapacity(newSize);
				for (int i = 0; i < newSize; i++) {
					vector.addElement(CommandDispatcher.readObject((byte) -1, true, false, stream));
				}
				target.mode = 0;
				return;
			}
			case 51: {
				thesimspool.readBase(stream, target);
				target.slots[4] = CommandDispatcher.readObject((byte) -58, true, false, stream);
				target.counters[1] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.counters[3] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.counters[2] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.counters[5] = Actor.readByte(stream);
				target.counters[4] = Actor.readByte(stream);
				return;
			}
			case 71: {
				target.state[1] = Actor.readInt(stream);
				int length = target.state[1];
				byte[] buffer = new byte[length * 4];
				CommandDispatcher.readBytes(buffer, 0, length * 4, (SimEntity) stream.slots[1]);
				int[] ints = new int[length];
				int index = 0;
				int offset = 0;
				int end = length << 2;
				while (offset < end) {
					int second = offset + 1;
					int third = second + 1;
					int value = (buffer[second] & 0xff) << 16 | buffer[offset] << 24 | (buffer[third] & 0xff) << 8;
					int fourth = third + 1;
					offset = fourth + 1;
					ints[index] = value | buffer[fourth] & 0xff;
					index++;
				}
				target.slots[0] = ints;
				return;
			}
			case 73:
				readContainer(stream, target);
				return;
			case 74:
				Actor.readList(stream, target);
				return;
			case 99: {
				target.slots[2] = null;
				Actor.readLabel(stream, target);
				target.slots[3] = CommandDispatcher.readObject((byte) -57, true, false, stream);
				target.state[0] = Actor.readInt(stream);
				CommandDispatcher.setCount(target.state[0], target);
				return;
			}
			case 101: {
				target.slots[0] = thesimspool.readBytes(Actor.readInt(stream), stream);
				return;
			}
			case 138:
				readWidgetHeader(stream, target);
				return;
			case 147: {
				Actor.readList(stream, target);
				target.slots[2] = CommandDispatcher.readObject((byte) 11, false, false, stream);
				return;
			}
			case 172:
				readWidgetHeader(stream, target);
				thesimspool.readShorts(stream, (short[]) target.slots[2]);
				return;
			case 180: {
				readWidgetHeader(stream, target);
				target.slots[3] = null;
				target.slots[3] = CommandDispatcher.readObject((byte) 12, false, false, stream);
				target.slots[2] = CommandDispatcher.readObject((byte) 24, false, false, stream);
				target.index = Actor.readByte(stream);
				Actor.readShort(stream);
				target.phase = (short) (Actor.readBoolean(stream) ? 1 : 0);
				Engine.relayout(target);
				if (target.phase == 0) {
					CommandDispatcher.autoSize(true, target);
				}
				return;
			}
			case 197: {
				thesimspool.readBase(stream, target);
				target.slots[4] = CommandDispatcher.readObject((byte) -58, true, false, stream);
				target.slots[7] = CommandDispatcher.readObject((byte) 13, true, false, stream);
				Actor.copyStrings((ByteChunk) ((SimEntity) target.slots[7]).slots[3], (ByteChunk) target.slots[6]);
				thesimspool.setParent(target, (SimEntity) target.slots[7]);
				target.counters[5] = Actor.readShort(stream);
				target.counters[1] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.counters[2] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				target.counters[3] = (short) (Actor.readBoolean(stream) ? 1 : 0);
				thesimspool.setParent(target, (SimEntity) target.slots[4]);
				return;
			}
			default:
				thesimspool.readBase(stream, target);
				return;
		}
	}

	public static void setFlags(short limit, short flagB, short phase, short ready, SimEntity entity) {
		entity.limit = limit;
		entity.flagB = flagB;
		entity.phase = phase;
		entity.ready = ready;
	}

	public static void updateProjections(SimEntity entity) {
		for (int i = 0; i < 58; i++) {
			int line[] = ((int[][]) entity.slots[68])[i];
			short screen[] = ((short[][]) entity.slots[72])[i];
			((SimEntity) entity.slots[36]).state[0] = line[0];
			((SimEntity) entity.slots[36]).state[1] = 0;
			((SimEntity) entity.slots[36]).state[2] = line[1];
			((SimEntity) entity.slots[37]).state[0] = line[2];
			((SimEntity) entity.slots[37]).state[1] = 0;
			((SimEntity) entity.slots[37]).state[2] = line[3];
			int sx = (int) (((long) (thesimspool.getScreenX(((SimEntity[]) entity.slots[8])[0]) - 0x5d << 16) << 16) / entity.state[0]) + 0x87b;
			int sy = (int) (((long) (Engine.getScreenY(((SimEntity[]) entity.slots[8])[0]) - 23 << 16) << 16) / entity.state[0]) + 0x87b;
			SimEntity camera = (SimEntity) ((SimEntity) ((SimEntity) entity.slots[13]).slots[3]).slots[0];
			SimEntity start = (SimEntity) entity.slots[36];
			SimEntity end = (SimEntity) entity.slots[37];
			start.state[2] += camera.state[0];
			end.state[2] += camera.state[0];
			Actor.multiplyMatrix((SimEntity) camera.slots[3], start.state[0], start.state[1], start.state[2], 16, (SimEntity) camera.slots[2]);
			start.state[0] = ((SimEntity) camera.slots[3]).state[0] + sx;
			start.state[1] = ((SimEntity) camera.slots[3]).state[1] + 0x87b;
			start.state[2] = ((SimEntity) camera.slots[3]).state[2] + sy;
			Actor.multiplyMatrix((SimEntity) camera.slots[3], end.state[0], end.state[1], end.state[2], 16, (SimEntity) camera.slots[2]);
			end.state[0] = ((SimEntity) camera.slots[3]).state[0] + sx;
			end.state[1] = ((SimEntity) camera.slots[3]).state[1] + 0x87b;
			end.state[2] = ((SimEntity) camera.slots[3]).state[2] + sy;
			screen[0] = toScreenX(((SimEntity) entity.slots[36]).state[0], entity);
			screen[1] = CommandDispatcher.toScreenY(((SimEntity) entity.slots[36]).state[2], entity);
			screen[2] = toScreenX(((SimEntity) entity.slots[37]).state[0], entity);
			screen[3] = CommandDispatcher.toScreenY(((SimEntity) entity.slots[37]).state[2], entity);
		}
		Engine.repaint(entity);
	}

	public static int wrapIndex(int index, short table[]) {
		short count = table[0];
		if (index < 0) {
			index = table[5] != 0 ? count - 1 : 0;
		} else if (index >= count) {
			index = table[5] != 0 ? 0 : count - 1;
		}
		return index;
	}

	public static boolean placeAlongCushion(int x0, int z0, int x1, int z1, CommandDispatcher cushion, CommandDispatcher ball, SimEntity entity) {
		SimEntity bounds = (SimEntity) getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).slots[5];
		int side = cushion.side;
		int line;
		int distA;
		int distB;
		int span;
		if (side != 2 && side != 3) {
			if (side == 0) {
				line = bounds.state[5];
			} else {
				line = bounds.state[3];
			}
			int d0 = x0 - line;
			if (d0 < 0) {
				distA = -d0;
			} else {
				distA = d0;
			}
			int d1 = x1 - line;
			if (d1 < 0) {
				distB = -d1;
			} else {
				distB = d1;
			}
			int d2 = z1 - z0;
			if (d2 < 0) {
				span = -d2;
			} else {
				span = d2;
			}
		} else {
			if (side == 2) {
				line = bounds.state[6];
			} else {
				line = bounds.state[4];
			}
			int d0 = z0 - line;
			if (d0 < 0) {
				distA = -d0;
			} else {
				distA = d0;
			}
			int d1 = z1 - line;
			if (d1 < 0) {
				distB = -d1;
			} else {
				distB = d1;
			}
			int d2 = x1 - x0;
			if (d2 < 0) {
				span = -d2;
			} else {
				span = d2;
			}
		}
		int touching;
		if (distA == 0) {
			touching = 1;
		} else {
			touching = 0;
		}
		boolean placed;
		if (touching == 0 && distB != 0) {
			int partB;
			int partA;
			if (distB > distA) {
				partA = span - (partB = (int) (((long) span << 16) / (65536 + (int) (((long) distA << 16) / distB))));
			} else {
				partB = span - (partA = (int) (((long) span << 16) / (65536 + (int) (((long) distB << 16) / distA))));
			}
			int newX;
			int newZ;
			if (side != 2 && side != 3) {
				if (z0 < z1) {
					newZ = z0 + partA;
				} else {
					newZ = z1 + partB;
				}
				newX = line;
			} else {
				if (x0 < x1) {
					newX = x0 + partA;
				} else {
					newX = x1 + partB;
				}
				newZ = line;
			}
			setBallPosition(newX, 2171, newZ, ball);
			placed = true;
		} else {
			placed = false;
		}
		return placed;
	}

	public static void linkEntities(SimEntity entity, SimEntity first, SimEntity second, SimEntity holder) {
		holder.slots[2] = entity;
		holder.slots[0] = first;
		holder.slots[1] = second;
	}

	public static void placeBall(int index, int x0, int z0, boolean absolute, boolean spread, SimEntity entity) {
		CommandDispatcher ball = ((CommandDispatcher[]) entity.slots[0])[index];
		int x = x0;
		int z = z0;
		int minZ;
		if (absolute) {
			minZ = 0x18000;
		} else {
			minZ = entity.state[6];
		}
		if (x0 > entity.state[3]) {
			x = entity.state[3];
		} else if (x0 < entity.state[5]) {
			x = entity.state[5];
		}
		if (z0 > entity.state[4]) {
			z = entity.state[4];
		} else if (z0 < minZ) {
			z = minZ;
		}
		resetBallAt(x, z, ball);
		if (spread) {
			int angle = 0;
			int ring = 1;
			// walk outward in rings until the spot is free
			while (!thesimspool.isPlacementValid(index, entity)) {
				SimEntity direction = new SimEntity(Actor.zeroVector(), 6);
				direction.state[0] = thesimspool.cos(16, angle);
				direction.state[2] = thesimspool.sin(16, angle);
				setBallPosition(x0 + (int) ((long) direction.state[0] * (4343 * ring) >> 16), 2171,
						z0 + (int) ((long) direction.state[2] * (4343 * ring) >> 16), ((CommandDispatcher[]) entity.slots[0])[index]);
				if ((angle += 205887 << 1 >> 3) >= 205887 << 1) {
					angle = 0;
					ring++;
				}
			}
		}
		Logic.setReadyFlag(true, (SimEntity) entity.slots[3]);
	}

	public static boolean isWithinDistance(int x, int z, int limit, CommandDispatcher ball) {
		if (Engine.distanceTo(x, z, true, ball) <= limit) {
			return true;
		}
		return false;
	}

	public static void finishAction(SimEntity entity) {
		switch (entity.kind) {
			case 8: {
				Logic.stop((SimEntity) entity.slots[5]);
				Engine.detach(entity);
				Engine.setShown(false, (SimEntity) entity.slots[6]);
				SimEntity panel = (SimEntity) entity.slots[2];
				Engine.moveTo(CommandDispatcher.getX((SimEntity) entity.slots[2]), (short) 378, panel);
				if (!Logic.isStopped((SimEntity) entity.slots[4])) {
					Logic.stop((SimEntity) entity.slots[4]);
					((SimEntity) entity.slots[4]).state[2] = -1;
				}
				return;
			}
			case 12:
				while (!Actor.isFinished((SimEntity) entity.slots[1])) {
					waitForFrames(500, (SimEntity) entity.slots[1]);
				}
				return;
			case 22:
				CommandDispatcher.setResult(13, entity);
				return;
			case 45:
				finishAction((SimEntity) entity.slots[3]);
				if (Actor.isPractice((SimEntity) ((SimEntity) entity.slots[2]).slots[3])) {
					CommandDispatcher.setResult(2, entity);
					return;
				}
				if (CommandDispatcher.hasBallInHand((SimEntity) ((SimEntity) entity.slots[2]).slots[3])) {
					CommandDispatcher.setResult(3, entity);
					return;
				}
				CommandDispatcher.setResult(5, entity);
				return;
			case 63: {
				SimEntity match = (SimEntity) ((SimEntity) entity.slots[2]).slots[3];
				if (entity.mode != 0) {
					CommandDispatcher.setResult(4, entity);
					return;
				}
				if (Actor.isPractice(match)) {
					CommandDispatcher.setResult(2, entity);
					return;
				}
				if (CommandDispatcher.hasBallInHand(match)) {
					CommandDispatcher.setResult(3, entity);
					return;
				}
				CommandDispatcher.setResult(5, entity);
				return;
			}
			case 76:
				CommandDispatcher.setResult(10, entity);
				return;
			case 133: {
				SimEntity awards = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[8];
				SimEntity match = (SimEntity) entity.slots[2];
				if (match.enabled != 0) {
					CommandDispatcher.setResult(13, entity);
					SimEntity menu = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[5];
					if (thesimspool.getRuleSet(match) != 0 && (thesimspool.getRuleSet(match) != 3 || thesimspool.getPendingAward(awards) == -1)) {
						if (thesimspool.getRuleSet(match) == 3 && Engine.hasFlag(4096, (SimEntity) match.slots[7])) {
							handleCommand(-25, menu);
							return;
						}
						handleCommand(-47, menu);
						return;
					}
					thesimspool.dispatchCommand(-48, menu);
					return;
				}
				CommandDispatcher.setResult(1, entity);
				return;
			}
			case 159:
				for (int k = 0; k < ((SimEntity) entity.slots[2]).state[7]; k++) {
					finishAction(((SimEntity[]) ((SimEntity) entity.slots[0]).slots[14])[k]);
				}
				Engine.startSequence(1, (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[0]);
				CommandDispatcher.setResult(1, entity);
				return;
			case 196:
				entity.mode = 1;
				return;
		}
	}

	public static void markUpdated(SimEntity entity) {
		thesimspool.setProgress(0, entity);
		entity.state[4] |= 16;
	}

	public static void selectItem(int index, SimEntity entity) {
		SimEntity item = ((SimEntity[]) entity.slots[19])[index];
		SimEntity form = (SimEntity) entity.slots[2];
		SimEntity titleLabel = (SimEntity) thesimspool.getItem(7, form);
		setText(new ByteChunk(Engine.getTitle(item)), titleLabel);
		thesimspool.setLabel(new ByteChunk((ByteChunk) item.slots[4]), null, (SimEntity) entity.slots[14]);
		SimEntity descriptionLabel = (SimEntity) thesimspool.getItem(9, form);
		setText(new ByteChunk((ByteChunk) item.slots[2]), descriptionLabel);
		SimEntity buttons = (SimEntity) thesimspool.getItem(4, form);
		SimEntity buyButton = (SimEntity) thesimspool.getItem(5, form);
		SimEntity catalogButton = (SimEntity) thesimspool.getItem(6, form);
		SimEntity store = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[13];
		if (CommandDispatcher.isVisible(buyButton)) {
			thesimspool.truncate(buttons, 0);
		}
		if (CommandDispatcher.isVisible(catalogButton)) {
			thesimspool.truncate(buttons, 0);
		}
		ByteChunk itemKey = (ByteChunk) item.slots[1];
		int buyIcon = 0;
		if (Actor.isStoreAvailable(store) && Engine.hasLinks(store)) {
			ByteChunk prefix = CommandDispatcher.fromString("MG_BUYURI_");
			boolean available = thesimspool.isTrue(Engine.lookupProperty(append(itemKey.data, prefix)));
			if (store.state[0] == 2) {
				available = false;
			}
			if (available) {
				buyIcon = -20;
			}
		}
		CommandDispatcher.setIconId((byte) buyIcon, buyButton);
		int insertAt = 0;
		if (buyIcon != 0) {
			insertAt = 1;
			Engine.insertChild(buttons, buyButton, 0);
		}
		ByteChunk catalogKey = (ByteChunk) item.slots[1];
		int catalogIcon = 0;
		catalog: {
			if (Actor.isStoreAvailable(store)) {
				if (Engine.hasLinks(store)) {
					ByteChunk prefix = CommandDispatcher.fromString("MG_CATURI_");
					boolean available = thesimspool.isTrue(Engine.lookupProperty(append(catalogKey.data, prefix)));
					if (store.state[1] == 2) {
						available = false;
					}
					if (available) {
						catalogIcon = -21;
						break catalog;
					}
				}
				if (store.state[4] == 2) {
					catalogIcon = 0;
				} else {
					catalogIcon = -16;
				}
			}
		}
		CommandDispatcher.setIconId((byte) catalogIcon, catalogButton);
		if (catalogIcon != 0) {
			Engine.insertChild(buttons, catalogButton, insertAt);
		}
		if (buttons.state[1] > 0) {
			selectTab(0, false, buttons);
			Engine.setSelected(true, CommandDispatcher.getChild(0, buttons));
			if (buttons.state[1] > 1) {
				Engine.setSelected(false, CommandDispatcher.getChild(1, buttons));
			}
			Engine.setShown(true, (SimEntity) entity.slots[7]);
			thesimspool.setEnabled(true, (SimEntity) entity.slots[4]);
			return;
		}
		Engine.setShown(false, (SimEntity) entity.slots[7]);
		thesimspool.setEnabled(false, (SimEntity) entity.slots[4]);
	}

	public static void applyToChildren(SimEntity entity, SimEntity parent) {
		for (SimEntity child = (SimEntity) parent.slots[3]; child != null; child = (SimEntity) child.slots[0]) {
			if (CommandDispatcher.isVisible(child)) {
				CommandDispatcher.apply(entity, child);
			}
		}
	}

	public static void placeBehind(CommandDispatcher target, CommandDispatcher goal, CommandDispatcher ghost, SimEntity entity) {
		int targetX = target.posX;
		int targetZ = target.posZ;
		int dx = -(goal.posX - targetX);
		int dz = -(goal.posZ - targetZ);
		int distSq = (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16);
		if (distSq == 0) {
			setBallPosition(targetX, 2171, targetZ, ghost);
			return;
		}
		int scale = Actor.isqrt(16, (int) (((long) 287 << 16) / distSq));
		setBallPosition(targetX + (int) ((long) scale * dx >> 16), 2171, targetZ + (int) ((long) scale * dz >> 16), ghost);
	}

	private static void transformPoint(SimEntity result, int x, int y, int z, int shift, SimEntity matrix) {
		result.state[0] = (int) ((long) matrix.state[0] * x >> shift) + (int) ((long) matrix.state[1] * y >> shift)
				+ (int) ((long) matrix.state[2] * z >> shift) + matrix.state[3];
		result.state[1] = (int) ((long) matrix.state[4] * x >> shift) + (int) ((long) matrix.state[5] * y >> shift)
				+ (int) ((long) matrix.state[6] * z >> shift) + matrix.state[7];
		result.state[2] = (int) ((long) matrix.state[8] * x >> shift) + (int) ((long) matrix.state[9] * y >> shift)
				+ (int) ((long) matrix.state[10] * z >> shift) + matrix.state[11];
	}

	public static boolean sameTriple(short[] first, short[] second) {
		if (second[0] == first[0] && second[1] == first[1] && second[2] == first[2]) {
			return true;
		}
		return false;
	}

	public static void addExperience(int action, SimEntity profile) {
		SimEntity game = Engine.getProfileHolder();
		int singlePlayer;
		if (game.slots[2] == game.slots[1]) {
			singlePlayer = 1;
		} else {
			singlePlayer = 0;
		}
		if (singlePlayer == 0) {
			return;
		}
		int current = profile.state[3];
		int[] rewards = new int[20];
		rewards[0] = 30;
		rewards[1] = 20;
		rewards[2] = 10;
		rewards[3] = 80;
		rewards[4] = 80;
		rewards[5] = 50;
		rewards[6] = 45;
		rewards[7] = 35;
		rewards[8] = 35;
		rewards[9] = 50;
		rewards[10] = 40;
		rewards[11] = 40;
		rewards[12] = 70;
		rewards[13] = 25;
		rewards[14] = 30;
		rewards[15] = 50;
		rewards[16] = 70;
		rewards[17] = 20;
		rewards[18] = 40;
		rewards[19] = 60;
		int reward = rewards[action] << 16 >> 16;
		if (reward > 0) {
			int total = current + reward;
			if (Engine.isMaxed(profile) || profile.state[6] >= CommandDispatcher.maxLevel) {
				reward = 0;
			}
			if (reward > 0 && profile.state[6] < CommandDispatcher.levelCount - 2 && total >= thesimspool.xpForLevel(profile.state[6] + 2)) {
				reward = thesimspool.xpForLevel(profile.state[6] + 2) - 1 - current;
			}
			if (reward > 0) {
				profile.state[3] = profile.state[3] + reward;
				int checking = 1;
				while (checking != 0 && profile.state[6] < CommandDispatcher.maxLevel) {
					int nextLevel = profile.state[6] + 1;
					if (profile.state[3] >= thesimspool.xpForLevel(nextLevel)) {
						profile.state[6] = nextLevel;
						int unlock = -1;
						switch (nextLevel) {
							case 0:
								unlock = -1;
								break;
							case 1:
								unlock = -1;
								break;
							case 2:
								unlock = -1;
								break;
							case 3:
								unlock = 3;
								break;
							case 4:
								unlock = -1;
								break;
							case 5:
								unlock = -1;
								break;
							case 6:
								unlock = 3;
								break;
							case 7:
								unlock = -1;
								break;
							case 8:
								unlock = -1;
								break;
							case 9:
								unlock = 3;
								break;
							case 10:
								unlock = 3;
								break;
							case 11:
								unlock = 3;
								break;
							case 12:
								unlock = 3;
								break;
							default:
								break;
						}
						if (-1 != unlock) {
							((boolean[]) profile.slots[0])[unlock] = true;
						}
						continue;
					}
					checking = 0;
				}
			}
		}
	}

	public static void centerInParent(SimEntity entity, SimEntity other) {
		SimEntity parent = Engine.getParent(entity);
		Engine.moveTo((short) ((Actor.getWidth(parent) - Actor.getWidth(entity)) / 2), (short) ((getHeight(parent) - getHeight(entity)) / 2), entity);
	}

	public static boolean isPathBlocked(CommandDispatcher from, CommandDispatcher to, SimEntity world) {
		SimEntity balls = (SimEntity) getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).slots[5];
		int fromX = from.posX;
		int fromZ = from.posZ;
		int toX = to.posX;
		int toZ = to.posZ;
		for (int n = 15; n > 0; n--) {
			if (from.id != n && to.id != n) {
				CommandDispatcher ball = ((CommandDispatcher[]) balls.slots[0])[n];
				if ((ball.flags & 0x1f) != 0 && thesimspool.segmentHits(fromX, fromZ, toX, toZ, ball.posX, ball.posZ, 270, world)) {
					return true;
				}
			}
		}
		for (int n = 5; n >= 0; n--) {
			CommandDispatcher pocket = ((CommandDispatcher[]) balls.slots[2])[n];
			CommandDispatcher jawLeft = pocket.jawLeft;
			CommandDispatcher jawRight = pocket.jawRight;
			int jawX = jawRight.nextX;
			int jawZ = jawRight.nextZ;
			if (thesimspool.segmentHits(fromX, fromZ, toX, toZ, jawLeft.nextX, jawLeft.nextZ, 71, world) || thesimspool.segmentHits(fromX, fromZ, toX, toZ, jawX, jawZ, 71, world)) {
				return true;
			}
		}
		return false;
	}

	public static boolean handleEvent(SimEntity source, int event, int param, SimEntity target) {
		if (event == -114) {
			Actor.layout(target);
			return true;
		}
		if (event == -128) {
			if (target.slots[5] != null) {
				boolean selected;
				if (param != 0) {
					selected = true;
				} else {
					selected = false;
				}
				Engine.setSelected(selected, (SimEntity) target.slots[5]);
				Engine.setSelected(selected, (SimEntity) target.slots[6]);
			}
			return false;
		}
		if (event == -125) {
			int onUpArrow;
			if (target.slots[5] != null && thesimspool.contains(source, (SimEntity) target.slots[5])) {
				onUpArrow = 1;
			} else {
				onUpArrow = 0;
			}
			int onDownArrow;
			if (target.slots[6] != null && thesimspool.contains(source, (SimEntity) target.slots[6])) {
				onDownArrow = 1;
			} else {
				onDownArrow = 0;
			}
			if ((param == 0 || 2 == param) && (onUpArrow != 0 || onDownArrow != 0)) {
				CommandDispatcher.postEvent(target, -111, 1, target);
			}
		} else if (event == -121 || event == -120 || event == -119) {
			int step = 0;
			if (target.counters[1] != 0) {
				if (param == 1) {
					step = -1;
				} else if (param == 2) {
					step = 1;
				}
			} else if (param == 3) {
				step = -1;
			} else if (param == 4) {
				step = 1;
			}
			if (step != 0) {
				if (target.state[1] <= 0) {
					return true;
				}
				if (target.slots[5] != null) {
					SimEntity arrow;
					if (step == 1) {
						arrow = (SimEntity) target.slots[5];
					} else {
						arrow = (SimEntity) target.slots[6];
					}
					boolean pressed;
					if (-121 != event) {
						pressed = true;
					} else {
						pressed = false;
					}
					Actor.setPressed(pressed, arrow);
				} else if (-121 == event) {
					CommandDispatcher.postEvent(target, -111, 1, target);
				}
				if (event == -119) {
					if (target.kind != 48) {
						thesimspool.scrollBy(step, true, target);
					} else {
						thesimspool.scrollBy(step, true, target);
					}
				}
				return true;
			}
			int handled;
			search: {
				if (target.kind == 48) {
					int n = 0;
					while (n < target.state[1]) {
						SimEntity tab = ((SimEntity[]) target.slots[4])[n];
						if (tab.counters[1] == 0 && target.counters[4] != 0 || param != (byte) tab.counters[5]) {
							n++;
							continue;
						}
						switchTab(n, true, true, target);
						boolean pressed;
						if (event != -121) {
							pressed = true;
						} else {
							pressed = false;
						}
						Actor.setPressed(pressed, tab);
						handled = 1;
						break search;
					}
					handled = 0;
				} else {
					handled = 0;
				}
			}
			if (handled != 0) {
				return true;
			}
		}
		return false;
	}

	public static void drawResource(int frame, SimEntity entity, short x, short y, boolean flag, boolean flag1, Engine image) {
		Actor.drawFrame(frame, entity, x, y, (short) 0, (short) 0, flag, flag1, false, false, image);
	}

	public static void cancelTimer(SimEntity entity) {
		if (entity.state[3] > 0) {
			entity.state[3] = -1;
			thesimspool.setTimerState(1, entity);
		}
	}

	public static boolean handleCommand(int command, SimEntity entity) {
		boolean handled = true;
		SimEntity list = (SimEntity) entity.slots[0];
		if (command == -98) {
			SimEntity selected = Actor.getSelectedChild(list);
			if (selected != null) {
				Engine.activate(selected);
			}
		} else {
			handled = false;
		}
		boolean result = handled;
		if (!handled) {
			boolean known = true;
			SimEntity menu = (SimEntity) entity.slots[0];
			switch (command) {
				case -106:
					Engine.goBack(entity);
					break;
				case -105: {
					int[] ids = new int[10];
					ids[0] = -7;
					ids[1] = -44;
					ids[2] = -39;
					ids[3] = -6;
					ids[4] = -26;
					ids[5] = -5;
					ids[6] = -3;
					ids[7] = -1;
					ids[8] = -2;
					ids[9] = 0;
					for (int n = 0; ids[n] != 0; n++) {
						SimEntity item = Actor.buildItem(ids[n], entity);
						if (item != null && (getId(item) != 6 || CommandDispatcher.getPlatform() == 2 && !Actor.isLoggedIn((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16]))) {
							thesimspool.addItem(item, (SimEntity) entity.slots[0]);
						}
					}
					Actor.attach(Actor.getSelectedChild((SimEntity) entity.slots[0]), (SimEntity) entity.slots[1]);
					break;
				}
				case -104:
					Engine.truncateStack(0, menu);
					thesimspool.pushScreen(Actor.buildItem(-8, entity), entity);
					break;
				case -103:
					Engine.truncateStack(0, menu);
					thesimspool.pushScreen(Actor.buildItem(-7, entity), entity);
					break;
				case -102: {
					SimEntity selected = Actor.getSelectedChild((SimEntity) entity.slots[0]);
					if (selected != null) {
						Actor.attach(selected, (SimEntity) entity.slots[1]);
					}
					break;
				}
				case -100:
					Engine.truncateStack(0, menu);
					thesimspool.pushScreen(Actor.buildItem(-39, entity), entity);
					break;
				case -97:
					Engine.goBack(entity);
					break;
				case -81:
					Engine.truncateStack(0, menu);
					break;
				default: {
					SimEntity item = Actor.buildItem(command, entity);
					if (item != null) {
						thesimspool.pushScreen(item, entity);
						break;
					}
					known = false;
					break;
				}
			}
			result = known;
		}
		if (!result) {
			result = thesimspool.dispatchCommand(command, entity);
		}
		return result;
	}

	public static int computeAimIndex(SimEntity vector, SimEntity other) {
		int vx = vector.state[0];
		int absX = vector.state[0];
		if (absX < 0) {
			absX = -absX;
		}
		int column = ((int) ((long) vx * absX >> 16) + 65536) * 7 + 32768 >> 16 << 16 >> 16;
		int vz = vector.state[2];
		int absZ = vector.state[2];
		if (absZ < 0) {
			absZ = -absZ;
		}
		return (((int) ((long) vz * absZ >> 16) + 65536) * 7 + 32768 >> 16 << 16 >> 16) * 15 + column;
	}

	public static void setIcon(int icon, SimEntity entity) {
		boolean enabled;
		if (icon != 0) {
			enabled = true;
		} else {
			enabled = false;
		}
		thesimspool.setEnabled(enabled, entity);
		CommandDispatcher.setIconId((byte) icon, (SimEntity) entity.slots[0]);
	}

	public static void resetMenu(SimEntity entity) {
		Engine.setShown(false, (SimEntity) entity.slots[27]);
		SimEntity buyLink = (SimEntity) entity.slots[22];
		buyLink.slots[0] = null;
		buyLink.state[0] = -1;
		CommandDispatcher.resetScroll((SimEntity) entity.slots[22]);
		CommandDispatcher.setScroll(0, (SimEntity) entity.slots[22]);
		SimEntity catalogLink = (SimEntity) entity.slots[23];
		catalogLink.slots[0] = null;
		catalogLink.state[0] = -1;
		CommandDispatcher.resetScroll((SimEntity) entity.slots[23]);
		CommandDispatcher.setScroll(0, (SimEntity) entity.slots[23]);
		SimEntity header = (SimEntity) entity.slots[21];
		header.slots[0] = null;
		header.state[0] = -1;
		CommandDispatcher.setScroll(0, (SimEntity) entity.slots[21]);
		SimEntity icons = (SimEntity) entity.slots[26];
		short count = 0;
		for (SimEntity child = (SimEntity) icons.slots[3]; child != null; child = (SimEntity) child.slots[0]) {
			count++;
		}
		short total = count;
		for (int n = 0; n < total; n++) {
			Engine.setShown(false, thesimspool.getChildAt(n, (SimEntity) entity.slots[26]));
		}
		entity.state[9] = 0;
		for (int n = 0; n < 5; n++) {
			SimEntity row = ((SimEntity[]) entity.slots[25])[n];
			row.slots[0] = null;
			row.state[0] = -1;
			CommandDispatcher.setScroll(0, ((SimEntity[]) entity.slots[25])[n]);
		}
		SimEntity footer = (SimEntity) entity.slots[24];
		footer.slots[0] = null;
		footer.state[0] = -1;
		CommandDispatcher.setScroll(0, (SimEntity) entity.slots[24]);
		Logic.stop((SimEntity) entity.slots[14]);
		CommandDispatcher.clearSelection(entity);
		if (entity.kind != 142) {
			Engine.rebuildMenu(entity);
			return;
		}
		CommandDispatcher.refreshResults(entity);
	}

	public static void refreshCurrent(SimEntity entity) {
		Actor.refresh(entity);
		Engine.showScreenById(Engine.getCurrentScreen(entity).state[0], entity);
	}

	public static void updateSoftkeys(SimEntity entity) {
		int rightCommand = 0;
		int leftCommand = 0;
		ByteChunk rightLabel = null;
		ByteChunk leftLabel = null;
		SimEntity game = getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
		switch (entity.state[13]) {
			case 0:
				leftCommand = -97;
				leftLabel = (ByteChunk) thesimspool.getItem(11, (SimEntity) entity.slots[2]);
				rightCommand = 0;
				rightLabel = (ByteChunk) thesimspool.getItem(14, (SimEntity) entity.slots[2]);
				break;
			case 1:
				leftCommand = -13;
				leftLabel = (ByteChunk) thesimspool.getItem(12, (SimEntity) entity.slots[2]);
				rightCommand = -103;
				rightLabel = (ByteChunk) thesimspool.getItem(10, (SimEntity) entity.slots[2]);
				break;
			case 2:
				leftCommand = -103;
				leftLabel = (ByteChunk) thesimspool.getItem(13, (SimEntity) entity.slots[2]);
				rightCommand = 25;
				rightLabel = (ByteChunk) thesimspool.getItem(10, (SimEntity) entity.slots[2]);
				break;
			case 3:
				leftCommand = -28;
				leftLabel = (ByteChunk) thesimspool.getItem(13, (SimEntity) entity.slots[2]);
				if (thesimspool.getRuleSet(game) == 3) {
					rightCommand = -25;
				} else {
					rightCommand = -47;
				}
				rightLabel = (ByteChunk) thesimspool.getItem(10, (SimEntity) entity.slots[2]);
				break;
			default:
				break;
		}
		if (rightLabel != null) {
			setText(rightLabel, (SimEntity) entity.slots[4]);
		}
		setIcon(rightCommand, (SimEntity) entity.slots[4]);
		if (leftLabel != null) {
			setText(leftLabel, (SimEntity) entity.slots[3]);
		}
		setIcon(leftCommand, (SimEntity) entity.slots[3]);
	}

	public static void readImage(SimEntity stream, Engine image) {
		byte format = image.format;
		if (format != 1) {
			if (format != 0) {
				Engine base = (Engine) CommandDispatcher.readObject((byte) -20, true, false, stream);
				image.width = base.width;
				image.height = base.height;
				Engine.recolorImage(base, (byte[]) CommandDispatcher.readObject((byte) 3, false, false, stream), image);
				image.source = base;
				return;
			}
			image.palette = (short[]) CommandDispatcher.readObject((byte) 8, false, false, stream);
			image.source = (Engine) CommandDispatcher.readObject((byte) -20, true, false, stream);
			return;
		}
		int dataLength = Actor.readInt(stream);
		int remaining = dataLength;
		short paletteSize = Actor.readShort(stream);
		short alphaSize = Actor.readShort(stream);
		boolean keepData = Actor.readBoolean(stream);
		int headerSize = 33;
		int paletteBytes = paletteSize * 3;
		if (paletteSize > 0) {
			paletteBytes += 12;
			headerSize = 33 + paletteBytes;
		}
		if (alphaSize > 0) {
			headerSize += alphaSize + 12;
			remaining = dataLength - (alphaSize + 4);
		}
		byte[] png = new byte[headerSize + (4 + remaining - 21 + 10 + 4)];
		int offset = Engine.readBytes(stream, 17, png, Actor.writeString("\u0089PNG\r\n\u001A\n\u0000\u0000\u0000\rIHDR", png, 0)) + paletteBytes;
		if (alphaSize > 0) {
			int pos1 = offset + 1;
			png[offset] = 0;
			int pos2 = pos1 + 1;
			png[pos1] = 0;
			int pos3 = pos2 + 1;
			png[pos2] = (byte) (alphaSize >>> 8);
			int pos4 = pos3 + 1;
			png[pos3] = (byte) (alphaSize & 0xff);
			offset = Engine.readBytes(stream, alphaSize + 4, png, Actor.writeString("tRNS", png, pos4));
		}
		Actor.writeString("\u0000\u0000\u0000\u0000IEND\u00AEB`\u0082", png, Engine.readBytes(stream, remaining - 21, png, Actor.writeString("IDAT", png, Engine.readBytes(stream, 4, png, offset))));
		Engine.decodeImage(png, (byte[]) CommandDispatcher.readObject((byte) 3, false, false, stream), image);
		if (!keepData) {
			png = null;
		}
		image.pngData = png;
	}

	public static void schedule(SimEntity entity) {
		thesimspool.schedule(entity, (SimEntity) Engine.getRoot().slots[6]);
	}

	public static void layoutRow(SimEntity row, int minVisible) {
		SimEntity content = thesimspool.getChildAt(0, row);
		SimEntity scroller = thesimspool.getChildAt(1, row);
		SimEntity arrowUp = thesimspool.getChildAt(0, content);
		SimEntity arrowDown = thesimspool.getChildAt(1, content);
		short rowHeight = getHeight(row);
		int visible = rowHeight;
		short contentHeight = getHeight(content);
		row.slots[5] = arrowUp;
		row.slots[6] = arrowDown;
		row.slots[7] = scroller;
		int count = row.state[1];
		int total = 0;
		for (int n = 0; n < count; n++) {
			SimEntity child = ((SimEntity[]) row.slots[4])[n];
			short childHeight = getHeight(child);
			thesimspool.setParent(scroller, child);
			Engine.moveTo(CommandDispatcher.getX(child), (short) total, child);
			total += childHeight;
		}
		if (total >= rowHeight - minVisible) {
			Engine.moveTo(CommandDispatcher.getX(content), (short) (rowHeight - contentHeight), content);
			int fit = 0;
			short height = getHeight(content);
			short reserve;
			if (height > (reserve = (short) minVisible)) {
				reserve = height;
			}
			visible = rowHeight - reserve;
			int n = 0;
			while (n < count) {
				SimEntity child = ((SimEntity[]) row.slots[4])[n];
				short childHeight = getHeight(child);
				if (fit + childHeight <= visible) {
					fit += childHeight;
					n++;
					continue;
				}
				if (child instanceof SimEntity && CommandDispatcher.isType(child.kind, (short) 180)) {
					int lineHeight = CommandDispatcher.getLineHeight((Actor) child.slots[2]);
					fit += (visible - fit) / lineHeight * lineHeight;
				}
				break;
			}
			if (fit > 0) {
				visible = fit;
			}
		}
		Actor.setPosition(Actor.getWidth(row), (short) visible, scroller);
		Actor.layout(row);
	}

	public static SimEntity createMenuItem(int id, SimEntity entity) {
		SimEntity item = null;
		SimEntity store = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[13];
		if (id == -16) {
			SimEntity entry = new SimEntity(156);
			item = entry;
			CommandDispatcher.setupTextPage(20, 1015839, 20, 21, 0, 7, -97, 6, entry);
		} else if (id != -20 && id != -21) {
			if (id == -17) {
				SimEntity entry = new SimEntity(28);
				item = entry;
				CommandDispatcher.buildScreen(21, 1638450, entry);
				thesimspool.setParent(entry, new SimEntity(103));
				entry.slots[14] = new SimEntity(119);
			} else if (id == -15) {
				item = createMenuItem(-17, entity);
			} else if (id == -22) {
				ByteChunk key = (ByteChunk) store.slots[1];
				ByteChunk prefix = CommandDispatcher.fromString("MG_BUYURI_");
				ByteChunk property = new ByteChunk(append(key.data, prefix));
				thesimspool midlet = CommandDispatcher.midlet;
				if (!launchBrowser(CommandDispatcher.toText(property), true, midlet)) {
					item = Actor.buildItem(-103, entity);
				}
			} else if (id == -23) {
				ByteChunk key = (ByteChunk) store.slots[1];
				ByteChunk prefix = CommandDispatcher.fromString("MG_CATURI_");
				ByteChunk property = new ByteChunk(append(key.data, prefix));
				thesimspool midlet = CommandDispatcher.midlet;
				if (!launchBrowser(CommandDispatcher.toText(property), true, midlet)) {
					item = Actor.buildItem(-103, entity);
				}
			}
		} else {
			int target = -22;
			if (id == -21) {
				target = -23;
			}
			SimEntity entry = new SimEntity(130);
			item = entry;
			CommandDispatcher.setupQuestion(22, 1048608, target, -97, 14, entry);
		}
		return item;
	}

	public static void selectTab(int index, boolean notify, SimEntity entity) {
		switchTab(index, notify, false, entity);
	}

	public static void recordCollision(int time, CommandDispatcher ball, CommandDispatcher target, CommandDispatcher obstacle, SimEntity record, SimEntity world) {
		record.state[2] = (int) ((long) -32768 * time >> 16) + 65536;
		record.state[3] = time;
		record.ready = (byte) target.id;
		record.state[0] = ball.posX;
		record.state[1] = ball.posZ;
		byte obstacleId;
		if (Engine.isBall(obstacle)) {
			obstacleId = (byte) obstacle.id;
		} else {
			obstacleId = (byte) obstacle.side;
		}
		record.enabled = obstacleId;
		((CommandDispatcher) record.slots[1]).id = target.id;
	}

	private static int min(int i, int j) {
		if (i < j) {
			return i;
		}
		return j;
	}

	public static void nudgeCueBall(int direction, int amount, SimEntity entity) {
		int placement = ((SimEntity) getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]).slots[6]).state[9];
		boolean free;
		if (placement != 2 && placement != 0) {
			free = false;
		} else {
			free = true;
		}
		boolean anywhere = free;
		int step;
		if (amount == 0) {
			step = 655;
		} else {
			step = 66 * amount;
		}
		if (direction == 3 || direction == 1) {
			step = -step;
		}
		SimEntity game = getFirstChild((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[7]);
		SimEntity balls = (SimEntity) game.slots[5];
		if (direction != 3 && direction != 4) {
			if (direction == 1 || direction == 2) {
				Engine.moveBall(0, 0, step, anywhere, balls);
			}
		} else {
			Engine.moveBall(0, step, 0, anywhere, balls);
		}
		Logic.setReadyFlag(true, game);
	}

	public static int distanceBetween(CommandDispatcher first, CommandDispatcher second, SimEntity entity) {
		int dx = second.posX - first.posX;
		int dz = second.posZ - first.posZ;
		return Actor.isqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
	}

	public static short getBottom(SimEntity entity) {
		return (short) (entity.limit + entity.enabled - 1);
	}

	public static void splitVector(int vx, int vz, int dirX, int dirZ, SimEntity parallel, SimEntity perpendicular, SimEntity entity) {
		int[] parallelState = parallel.state;
		int dot = (int) ((long) vx * dirX >> 16) + (int) ((long) vz * dirZ >> 16);
		parallel.state[0] = (int) ((long) dot * dirX >> 16);
		parallelState[2] = (int) ((long) dot * dirZ >> 16);
		perpendicular.state[0] = vx - parallel.state[0];
		perpendicular.state[2] = vz - parallel.state[2];
	}

	private static void readContainer(SimEntity stream, SimEntity target) {
		thesimspool.readBase(stream, target);
		target.slots[5] = CommandDispatcher.readObject((byte) 20, true, false, stream);
		target.slots[6] = CommandDispatcher.readObject((byte) 20, true, false, stream);
		target.slots[7] = CommandDispatcher.readObject((byte) 4, true, false, stream);
		target.counters[1] = (short) (Actor.readBoolean(stream) ? 1 : 0);
		target.counters[2] = (short) (Actor.readBoolean(stream) ? 1 : 0);
		target.state[1] = Actor.readInt(stream);
		target.state[0] = Actor.readInt(stream);
		target.slots[4] = new SimEntity[target.state[0]];
		for (int n = 0; n < target.state[1]; n++) {
			((SimEntity[]) target.slots[4])[n] = (SimEntity) CommandDispatcher.readObject((byte) -58, true, false, stream);
		}
		Actor.layout(target);
	}

	public static void setLevel(int level, SimEntity entity) {
		entity.state[6] = level;
		entity.ready = 0;
	}

	public static boolean checkShot(CommandDispatcher cue, CommandDispatcher target, CommandDispatcher pocket, SimEntity entity) {
		return CommandDispatcher.testShot(cue, target, pocket, true, entity);
	}

	public static void placeBallNear(int index, int refIndex, int angle, int gap, boolean absolute, boolean spread, SimEntity entity) {
		CommandDispatcher reference = ((CommandDispatcher[]) entity.slots[0])[refIndex];
		int refX = reference.nextX;
		long cosValue = thesimspool.cos(16, angle);
		int distance = 4343 + gap;
		placeBall(index, refX + (int) (cosValue * distance >> 16), reference.nextZ + (int) ((long) thesimspool.sin(16, angle) * distance >> 16), absolute, spread, entity);
	}

	public static void rotateCamera(int direction, int amount, int mode, SimEntity entity) {
		int step;
		if (mode == 0) {
			step = 6554;
		} else {
			step = (int) ((long) (amount << 16 >> 10) * 5308 >> 16);
		}
		switch (direction) {
			case 1:
				Actor.rotatePitch(-step, (SimEntity) entity.slots[0]);
				break;
			case 2:
				Actor.rotatePitch(step, (SimEntity) entity.slots[0]);
				break;
			case 3:
				Engine.rotateYaw(-step, (SimEntity) entity.slots[0]);
				break;
			case 4:
				Engine.rotateYaw(step, (SimEntity) entity.slots[0]);
				break;
		}
	}

	public static void refreshTree(SimEntity node, SimEntity tree) {
		short index = CommandDispatcher.getIndex(node);
		node.state[1] = thesimspool.setBits(node.state[1], -1, 16383, 0);
		int remaining = thesimspool.getBits(node.state[1], 16383, 0);
		int id = getId(node);
		if (remaining == 0 && !Engine.isUnlocked(id, tree)) {
			CommandDispatcher.unload(node);
		}
		if (remaining == 0 && Engine.isUnlocked(id, tree)) {
			int relock = 0;
			if ((node.state[1] & 0x4000) != 0 && index != getLanguage()) {
				relock = 1;
			}
			if (relock != 0) {
				CommandDispatcher.unload(node);
			}
		}
		int[] dependents = new int[21];
		int count = CommandDispatcher.collectDependents(id, dependents, index, tree);
		for (int n = 0; n < count; n++) {
			refreshTree(thesimspool.getNode(dependents[n], tree), tree);
		}
	}

	public static void setBallPosition(int x, int y, int z, CommandDispatcher ball) {
		ball.posX = x;
		ball.posY = y;
		ball.posZ = z;
		ball.nextX = x;
		ball.nextY = y;
		ball.nextZ = z;
	}

	public static void directionBetween(CommandDispatcher from, CommandDispatcher to, SimEntity result) {
		result.state[0] = to.posX - from.posX;
		int k = 0;
		result.state[1] = k;
		result.state[2] = to.posZ - from.posZ;
		result.state[1] = k;
	}

	public static void setValueAt(int index, int value, SimEntity entity) {
		((int[]) entity.slots[4])[index] = value;
	}

	public static void updateScrollArrows(SimEntity entity) {
		if (entity.slots[5] != null) {
			boolean show = false;
			if (entity.state[1] > 0) {
				short[] offset = new short[2];
				SimEntity scroller = (SimEntity) entity.slots[7];
				Engine.computeOffset(offset, CommandDispatcher.getFirstVisible(entity), false, scroller);
				int topX;
				if (offset[0] == 0) {
					topX = 1;
				} else {
					topX = 0;
				}
				int firstX = topX;
				int topY;
				if (offset[1] == 0) {
					topY = 1;
				} else {
					topY = 0;
				}
				int firstY = topY;
				SimEntity scroller2 = (SimEntity) entity.slots[7];
				Engine.computeOffset(offset, Actor.findTarget(entity), true, scroller2);
				int lastX;
				if (offset[0] == 0) {
					lastX = 1;
				} else {
					lastX = 0;
				}
				int lastY;
				if (offset[1] == 0) {
					lastY = 1;
				} else {
					lastY = 0;
				}
				boolean overflow;
				if (firstX != 0 && firstY != 0 && lastX != 0 && lastY != 0) {
					overflow = false;
				} else {
					overflow = true;
				}
				show = overflow;
			}
			Engine.setShown(show, (SimEntity) entity.slots[5]);
			Engine.setShown(show, (SimEntity) entity.slots[6]);
		}
	}

	public static SimEntity getFirstChild(SimEntity entity) {
		return (SimEntity) entity.slots[0];
	}

	public static void setVisible(boolean visible, SimEntity entity) {
		if (entity.kind != 93) {
			entity.mode = (short) (visible ? 1 : 0);
			SimEntity parent = Engine.getParent(entity);
			if (parent != null) {
				Engine.setShown(visible, parent);
				if (visible) {
					if (entity.kind == 102) {
						entity.state[1] = -2;
						Actor.scrollTo(0, 0, entity);
					}
					SimEntity container = Engine.getParent(entity);
					if (container != null) {
						SimEntity root = Engine.getRoot();
						if (root.slots[2] != root.slots[3]) {
							thesimspool.unfocus(container, root);
							Engine.bringToFront(container, root);
						}
					}
					schedule((SimEntity) entity.slots[0]);
					return;
				}
				Engine.detach((SimEntity) entity.slots[0]);
			}
			return;
		}
		if (entity.mode != (visible ? 1 : 0)) {
			entity.mode = (short) (visible ? 1 : 0);
			if (!visible) {
				Logic.stop(entity);
			}
		}
	}

	public static short alignOffset(byte align, short space, short used) {
		int result = 0;
		if (align != 0) {
			result = (short) (space - used);
			if (align == 1) {
				result >>= 1;
			}
		}
		return (short) result;
	}

	public static void rebuildList(boolean flag, SimEntity entity) {
		if (entity.slots[7] != null) {
			Engine.setShown(false, (SimEntity) entity.slots[7]);
			Engine.setSelected(false, CommandDispatcher.getChild(((SimEntity) entity.slots[18]).state[2], (SimEntity) entity.slots[18]));
		}
		boolean hasFilter;
		if (entity.slots[13] == null) {
			hasFilter = false;
		} else {
			hasFilter = true;
		}
		boolean filter = hasFilter;
		if (entity.mode != 0 && flag) {
			entity.state[6] = Logic.transitionLength(false, hasFilter, (SimEntity) entity.slots[18], entity);
		} else {
			entity.state[6] = Logic.transitionLength(false, filter, null, entity);
		}
		Engine.updateScrollbar((SimEntity) entity.slots[16]);
	}

	public static void syncSettings(int direction, SimEntity entity) {
		SimEntity settings = (SimEntity) entity.slots[0];
		SimEntity root = Engine.getRoot();
		SimEntity sound = (SimEntity) ((SimEntity) root.slots[9]).slots[16];
		SimEntity vibration = (SimEntity) ((SimEntity) root.slots[9]).slots[8];
		if (direction == 0) {
			Actor.setChecked(Actor.getOption(1, settings), vibration);
			Actor.setChecked(Actor.getOption(0, settings), sound);
			return;
		}
		SimEntity game = (SimEntity) ((SimEntity) root.slots[9]).slots[7];
		SimEntity gameState = getFirstChild(game);
		if (thesimspool.isRunning(gameState) && !thesimspool.isPaused(gameState)) {
			Engine.pause(game);
		} else if (CommandDispatcher.isFinished(gameState)) {
			Engine.showResults(game);
		}
		Actor.setOption(Actor.isChecked(1, settings), vibration);
		Actor.setOption(Actor.isChecked(0, settings), sound);
		Actor.setOption(Actor.isChecked(3, settings), Engine.getProfileHolder());
	}

	public static short toScreenX(int x, SimEntity entity) {
		return (short) (CommandDispatcher.projectX(x, entity) + 93);
	}

	public static boolean canShoot(SimEntity entity) {
		if (entity.mode == 0 && ((int[]) entity.slots[1])[0] == 0 && ((int[]) entity.slots[1])[1] != 18 && ((int[]) entity.slots[1])[1] != 0 && ((int[]) entity.slots[1])[2] != 18 && ((int[]) entity.slots[1])[2] != 0) {
			if (!((boolean[]) ((SimEntity) entity.slots[0]).slots[0])[0] && ((SimEntity) entity.slots[0]).limit != 0 && Actor.isFlagged(entity.state[0], entity)) {
				return true;
			}
		}
		return false;
	}

	public static ByteChunk substring(int off, int len, ByteChunk text) {
		int length = strlen(text.data);
		if (off >= length) {
			text = new ByteChunk();
		} else {
			if (len < 0 || len > length - off) {
				len = length - off;
			}
			text = new ByteChunk(text, off, len);
		}

		return text;
	}

	public static int keyToDirection(short key) {
		if (key == 8) {
			return 1;
		}
		if (key == 6) {
			return 2;
		}
		if (key == 4) {
			return 3;
		} else {
			return key != 9 ? 0 : 4;
		}
	}

	public static void placeBallAtSpot(int index, int spot, boolean spread, SimEntity entity) {
		int x = entity.state[8] >> 1;
		int z = entity.state[2] * 3 >> 2;
		if (spot == 0) {
			z = entity.state[2] >> 1;
		} else if (spot == 2) {
			z = entity.state[2] >> 2;
		}
		placeBall(index, x, z, false, spread, entity);
	}

	public static void setText(ByteChunk text, SimEntity entity) {
		if (entity.kind == 33) {
			setText(text, thesimspool.getChildAt(0, (SimEntity) entity.slots[0]));
		} else {
			entity.slots[3] = text;
			Engine.relayout(entity);
			if (entity.phase == 0) {
				CommandDispatcher.autoSize(true, entity);
			}
			int i = 0;
			if (0 >= entity.counters[0] && entity.counters[0] > 0) {
				i = entity.counters[0] - 1;
			}
			entity.flagA = (short) i;
			Engine.repaint(entity);
		}
	}

	public static void resetAnimations(SimEntity entity) {
		Engine.setShown(true, (SimEntity) entity.slots[6]);
		CommandDispatcher.resetScroll((SimEntity) entity.slots[5]);
		Actor.scrollTo(0, 0, (SimEntity) entity.slots[5]);
		Logic.stop((SimEntity) entity.slots[5]);
		if (Logic.isStopped((SimEntity) entity.slots[4])) {
			Logic.setSpeed(0x10000, (SimEntity) entity.slots[4]);
			((SimEntity) entity.slots[4]).state[2] = 0;
			CommandDispatcher.resetScroll((SimEntity) entity.slots[4]);
			Actor.scrollTo(0, 0, (SimEntity) entity.slots[4]);
		}
		schedule(entity);
	}

	public static short getFlagA(SimEntity entity) {
		return entity.flagA;
	}

	public static void clearEntity(SimEntity entity) {
		entity.state[9] = -1;
		entity.state[3] = 2;
		entity.slots[5] = null;
		entity.slots[1] = null;
		entity.slots[6] = null;
		entity.slots[2] = null;
		entity.limit = 0;
		entity.state[8] = 0;
		entity.ready = 0;
		entity.enabled = 0;
		entity.flagB = 1;
		entity.state[4] = 0;
		entity.state[5] = 0;
		entity.state[6] = 128;
		Engine.clearBase(entity);
		thesimspool.forgetShot(entity);
		Engine.clearChildren((SimEntity) entity.slots[7]);
		entity.slots[0] = null;
	}

	public static short getY(SimEntity entity) {
		return entity.limit;
	}

	public static void layoutLabel(SimEntity entity) {
		setText(new ByteChunk((ByteChunk) entity.slots[6]), (SimEntity) entity.slots[7]);
		short offset = 0;
		if (entity.slots[4] != null) {
			offset = Actor.getWidth((SimEntity) entity.slots[4]);
		}
		if (((SimEntity) entity.slots[7]).phase == 0) {
			CommandDispatcher.autoSize(false, (SimEntity) entity.slots[7]);
			return;
		}
		Actor.setPosition((short) (Actor.getWidth((SimEntity) entity.slots[7]) + offset), getHeight((SimEntity) entity.slots[7]), entity);
	}

	public static void startAnimation(int index, int direction, boolean restart, SimEntity entity) {
		int start = 0;
		SimEntity animation = ((SimEntity[]) entity.slots[2])[index];
		if (direction == 1) {
			start = 0;
		} else {
			start = ((int[]) entity.slots[3])[index] - 0;
		}
		animation.state[2] = start;
		Logic.setSpeed(direction << 16, animation);
		schedule(animation);
		if (restart) {
			Engine.resetAnimation(animation);
			Actor.restart(animation);
			CommandDispatcher.resetFrame(animation);
		}
		Actor.restart(animation);
		Actor.scrollTo(0, start, animation);
	}

	public static short getHeight(SimEntity entity) {
		return entity.enabled;
	}

	public static short[] pair(short first, short second) {
		short result[] = new short[2];
		result[0] = first;
		result[1] = second;
		return result;
	}

	public static void fillItems(SimEntity source, int from, int to, SimEntity target) {
		source.state[1] = 0;
		for (; from < to; from++) {
			int next = source.state[1];
			SimEntity item = (SimEntity) thesimspool.getItem(next, source);
			source.state[1] = next + 1;
			((SimEntity[]) target.slots[2])[from] = item;
			((int[]) target.slots[3])[from] = (Integer) thesimspool.getItem(-1, source);
		}
	}

	public static SimEntity resolveTarget(SimEntity entity) {
		switch (entity.kind) {
			case 48:
				if (entity.state[2] != -1) {
					entity = resolveTarget(((SimEntity[]) entity.slots[4])[entity.state[2]]);
				}
				break;
			case 51:
				if (entity.counters[1] != 0 && entity.slots[4] != null) {
					entity = (SimEntity) entity.slots[4];
				}
				break;
		}
		return entity;
	}

	public static int vectorLength(SimEntity entity) {
		long x = entity.state[0];
		long y = entity.state[1];
		long z = entity.state[2];
		long lengthSq = x * x + y * y + z * z;
		long mask = -2305843009213693952L;
		int shift;
		for (shift = 0; (lengthSq & mask) == 0L && shift < 28; shift += 2, mask >>= 2) {
		}
		int bits = 32 - shift;
		int value = (int) (lengthSq >> bits);
		if (bits >= 16) {
			return Actor.isqrt(shift, value) << bits - 16;
		} else {
			return Actor.isqrt(shift, value) >> 16 - bits;
		}
	}

	private static boolean inRange(int value, int low, int high) {
		if (value >= low && value <= high) {
			return true;
		} else {
			return false;
		}
	}

	public static void setHighlight(boolean highlighted, SimEntity entity) {
		SimEntity target = (SimEntity) entity.slots[12];
		short[] buffer;
		if (highlighted) {
			buffer = (short[]) entity.slots[33];
		} else {
			buffer = (short[]) entity.slots[34];
		}
		Actor.setInputBuffer(buffer, target);
		target = (SimEntity) entity.slots[11];
		if (highlighted) {
			buffer = (short[]) entity.slots[31];
		} else {
			buffer = (short[]) entity.slots[32];
		}
		Actor.setInputBuffer(buffer, target);
		((SimEntity) entity.slots[22]).state[2] = 0;
		CommandDispatcher.resetScroll((SimEntity) entity.slots[22]);
		Actor.scrollTo(0, 0, (SimEntity) entity.slots[22]);
	}

	public static void initRect(int size[], SimEntity entity) {
		entity.slots[3] = new short[3];
		entity.slots[4] = new short[3];
		entity.slots[5] = new short[3];
		entity.slots[2] = new short[3];
		entity.slots[0] = new int[3];
		entity.state[0] = -1;
		entity.enabled = 1;
		entity.slots[1] = copyVector3(size);
		entity.slots[6] = Actor.packQuad((short) 0, (short) 0, (short) size[0], (short) size[1]);
		entity.state[1] = size[0];
	}

	public static void showTextFor(int i, int textIndex, SimEntity entity) {
		SimEntity label;
		if (i == 5) {
			label = (SimEntity) entity.slots[4];
		} else {
			label = (SimEntity) entity.slots[3];
		}
		SimEntity tree = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
		SimEntity node = createEntry(-2145648588, tree);
		setText((ByteChunk) thesimspool.getItem(textIndex, (SimEntity) node.slots[0]), label);
		refreshTree(node, tree);
	}

	public static int strlen(byte bytes[]) {
		int length;
		for (length = 0; bytes[length] != 0; length++) ;
		return length;
	}

	public static void switchTab(int index, boolean notify, boolean focus, SimEntity entity) {
		int previous = entity.state[2];
		entity.state[2] = index;
		if (previous >= 0) {
			Engine.setSelected(false, ((SimEntity[]) entity.slots[4])[previous]);
		}
		SimEntity tab = ((SimEntity[]) entity.slots[4])[index];
		positionRelative(tab, false, (SimEntity) entity.slots[7]);
		Engine.setFocused(true, focus, tab);
		CommandDispatcher.updateTabs(entity);
		if (notify) {
			thesimspool.notifySelection(tab, Engine.getRoot());
		}
		entity.state[3] = entity.state[2];
	}

	public ByteChunk(int val) {
		byte[] tempBuf = new byte[16];
		int size = Actor.writeDecimal(tempBuf, val);
		Engine.initChunk(tempBuf, size, 16 - size, this);
	}

	public static void readWidgetHeader(SimEntity stream, SimEntity target) {
		target.ready = Actor.readShort(stream);
		target.limit = Actor.readShort(stream);
		target.flagB = Actor.readShort(stream);
		target.enabled = Actor.readShort(stream);
		int flags;
		if ((Actor.readByte(stream) & 1) != 0) {
			flags = 1;
		} else {
			flags = 0;
		}
		target.mode = (short) flags;
	}

	public static void popFront(SimEntity list) {
		SimEntity head = (SimEntity) list.slots[1];
		if (head != null) {
			if (head == list.slots[0]) {
				list.slots[1] = null;
				list.slots[0] = null;
			} else {
				list.slots[1] = head.slots[0];
				head.slots[0] = null;
			}
			head.state[2] = head.state[2] - 1;
			list.state[0] = list.state[0] - 1;
		}
	}

	public static void ensureCapacity(SimEntity entity, int minSize) {
		int capacity = countItems(entity);
		int wanted = minSize * 2;
		if (capacity <= wanted) {
			capacity = wanted;
		}
		int newSize = capacity;
		int allocSize = capacity;
		int current = countItems(entity);
		if (current < capacity) {
			if (capacity - current < entity.state[0]) {
				allocSize = current + entity.state[0];
			}
			int[] grown = new int[allocSize];
			for (int n = 0; n < entity.state[1]; n++) {
				grown[n] = ((int[]) entity.slots[0])[n];
			}
			entity.slots[0] = grown;
		}
		entity.state[1] = newSize;
	}

	public static void resetCounter(SimEntity entity) {
		if (entity.mode != 0) {
			int rootState = ((SimEntity) Engine.getRoot().slots[9]).state[0];
			if (rootState == 0) {
				entity.state[4] = Actor.setQuality(entity.state[4], rootState);
			}
			entity.mode = 0;
		}
		entity.state[0] = 0;
		Engine.detach((SimEntity) entity.slots[0]);
	}

	public static ByteChunk append(byte[] src, ByteChunk dest) {
		CommandDispatcher.ensureLength(strlen(dest.data) + strlen(src), dest);
		byte[] buffer = dest.data;
		CommandDispatcher.copyBytes(buffer, src, strlen(buffer), 0, strlen(src) + 1);
		return dest;
	}

	public static SimEntity findById(int id, SimEntity entity) {
		int size = ((Vector) ((SimEntity) entity.slots[0]).slots[0]).size();
		for (int n = 0; n < size; n++) {
			SimEntity child = (SimEntity) ((Vector) ((SimEntity) entity.slots[0]).slots[0]).elementAt(n);
			if (getId(child) == id) {
				return child;
			}
		}
		return null;
	}

	public static void setIdRecursive(int id, SimEntity entity) {
		entity.state[2] = id;
		for (int n = 0; n < ((Vector) entity.slots[0]).size(); n++) {
			SimEntity child = (SimEntity) ((Vector) entity.slots[0]).elementAt(n);
			if (child != null && child instanceof SimEntity && CommandDispatcher.isType(child.kind, (short) 49)) {
				setIdRecursive(id, child);
			}
		}
	}

	public static void setTableEntry(int index, short value, int[] values, short[] table) {
		table[7 + index] = value;
		for (int n = 0; n < table[1]; n++) {
			values[n] >>= -table[3];
		}
		int base = 7 + table[0];
		short width = table[2];
		int pos = index * (width * table[1]);
		if (width > 1) {
			pos = (pos >> 1) + base;
		}
		for (int n = 0; n < table[1]; n++) {
			int v = values[n];
			if (width == 2) {
				table[pos] = (short) v;
			} else {
				int cell = base + (pos >> 1);
				table[cell] = (short) (table[cell] & 255 << ((pos & 1) << 3) | (v & 0xff) << ((~pos & 1) << 3));
			}
			pos++;
		}
	}

	public static void initBall(int id, int x, int y, int z, CommandDispatcher ball) {
		ball.id = id;
		ball.posX = 0;
		ball.posY = 0;
		ball.posZ = 0;
		ball.nextX = 0;
		ball.nextY = 0;
		ball.nextZ = 0;
		ball.vx = 0;
		ball.vy = 0;
		ball.vz = 0;
		ball.spinX = 0;
		ball.spinY = 0;
		ball.spinZ = 0;
		ball.nextX = x;
		ball.nextY = y;
		ball.nextZ = z;
	}

	public static int write(byte[] bytes, int length, SimEntity entity) {
		System.arraycopy(bytes, 0, (byte[]) entity.slots[0], entity.state[1], length);
		entity.state[1] = entity.state[1] + length;
		if (entity.state[1] > entity.state[2]) {
			entity.state[2] = entity.state[1];
			entity.state[3] = entity.state[1];
		}
		return length;
	}

	public static int getWinner(SimEntity entity) {
		int sideZero = 0;
		int sideOne = 0;
		if (!((boolean[]) entity.slots[0])[0]) {
			for (int ballId = 0; ballId < entity.state[6]; ballId++) {
				if (((boolean[]) entity.slots[0])[ballId]) {
					int side = Engine.getSide(ballId);
					if (side == 1) {
						sideOne = 1;
					}
					if (side == 0) {
						sideZero = 1;
					}
				}
			}
		}
		if (entity.limit != 0 && sideZero != sideOne) {
			entity.enabled = 1;
			if (sideZero != 0) {
				return 0;
			} else {
				return 1;
			}
		}
		return -1;
	}

	public static void recordCollisionFull(int time, CommandDispatcher ball, CommandDispatcher target, CommandDispatcher obstacle, SimEntity record, SimEntity world) {
		recordCollision(time, ball, target, obstacle, record, world);
		placeBehind(target, obstacle, (CommandDispatcher) record.slots[1], world);
		directionBetween(ball, (CommandDispatcher) record.slots[1], (SimEntity) record.slots[0]);
		record.mode = 1;
	}

	public static void releaseChild(SimEntity entity) {
		if (entity.slots[4] != null) {
			SimEntity tree = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[6];
			refreshTree((SimEntity) entity.slots[4], tree);
		}
		entity.slots[4] = null;
		entity.counters[1] = 0;
		thesimspool.refreshLayer(entity);
	}

	public static SimEntity getPlayer(int index, SimEntity entity) {
		SimEntity game = Engine.getProfileHolder();
		if (1 == thesimspool.getRuleSet((SimEntity) entity.slots[13])) {
			return ((SimEntity[]) game.slots[4])[index];
		}
		if (index == 0) {
			return (SimEntity) game.slots[2];
		} else {
			return (SimEntity) game.slots[3];
		}
	}

	public static void propagateFocus(SimEntity from, SimEntity to, int level) {
		if (from == to) {
			return;
		}
		int depth = level;
		SimEntity notified = null;
		if (level <= 0) {
			SimEntity current = from;
			CommandDispatcher.postEvent(current, -128, 0, current);
			from = Engine.getParent(from);
			depth = level + 1;
		}
		if (level >= 0) {
			notified = to;
			to = Engine.getParent(to);
			depth--;
		}
		propagateFocus(from, to, depth);
		if (notified != null) {
			CommandDispatcher.postEvent(notified, -128, 1, notified);
		}
	}

	public static int charClass(byte ch) {
		int code = ch & 0xff;
		int type;
		if (ch == 0) {
			type = 14;
		} else if (ch != 32 && ch != 29 && ch != 9) {
			if (ch == 13 || ch == 10 || ch == 13) {
				type = 30;
			} else if (ch == 31) {
				type = 32;
			} else if (ch == 13) {
				type = 30;
			} else if (code <= 47) {
				type = 2180;
			} else if (code <= 57) {
				type = 1156;
			} else if (code <= 64) {
				type = 2180;
			} else if (code <= 90) {
				type = 644;
			} else if (code <= 96) {
				type = 2180;
			} else if (code <= 122) {
				type = 644;
			} else if (code <= 191) {
				type = 2180;
			} else if (code <= 255) {
				type = 644;
			} else {
				type = 2180;
			}
		} else {
			type = 14;
		}
		return type;
	}

	public static int getId(SimEntity entity) {
		switch (entity.kind) {
			case 23:
			case 27:
			case 43:
			case 58:
			case 70:
			case 125:
			case 153:
			case 187:
				return entity.state[1];
			case 46:
			case 161:
				return entity.state[1];
			case 179:
			case 181:
				return entity.state[0];
			case 170:
				return entity.state[0];
		}
		return entity.state[0];
	}

	public static void createDefaults(SimEntity entity) {
		for (int i = 0; i < 6; i++) {
			SimEntity child = new SimEntity(i, 179);
			((Vector) ((SimEntity) entity.slots[0]).slots[0]).addElement(child);
		}
		entity.slots[2] = entity.slots[1];
	}

	public static boolean isBonusActive(SimEntity entity) {
		int slot = getSlotIndex((SimEntity) entity.slots[13]);
		if (slot != 3 && slot != 5 || ((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[16]).ready == 0) {
			return false;
		}
		return true;
	}

	private static boolean launchBrowser(String s, boolean flag, thesimspool midlet) {
		String url = CommandDispatcher.toText(Engine.lookupProperty(CommandDispatcher.fromString(s)));
		boolean flag1 = false;
		String enabledFlag = CommandDispatcher.toText(Engine.lookupProperty(CommandDispatcher.fromString("Browser-Launch-Enabled")));
		if (enabledFlag != null && enabledFlag.equals("1") && url != null) {
			try {
				if (flag) {
					midlet.launchPending = true;
					midlet.launchUrl = url;
					thesimspool.finish(midlet);
				} else if (((MIDlet) midlet).platformRequest(url)) {
					thesimspool.finish(midlet);
				}
				flag1 = true;
			} catch (Throwable t) {
				flag1 = false;
			}
		}
		return flag1;
	}

	public static void resetAll(SimEntity entity) {
		if (entity.kind != 5) {
			Engine.clearContent(entity);
			Engine.resetChildren(entity);
			entity.mode = 0;
		} else {
			clearEntity((SimEntity) entity.slots[0]);
			thesimspool.releaseResources((SimEntity) entity.slots[0]);
			resetAll((SimEntity) entity.slots[0]);
		}
	}

	public static void refreshSettings(SimEntity entity) {
		if (entity.kind != 105) {
			return;
		}
		SimEntity settings = (SimEntity) ((SimEntity) entity.slots[9]).slots[4];
		syncSettings(1, settings);
		thesimspool.setMode(1, (SimEntity) settings.slots[0]);
	}

	public static void initTimer(boolean flag, SimEntity entity) {
		thesimspool.resetTimer(entity);
		entity.state[3] = 0;
		entity.state[6] = 1000;
		entity.slots[4] = new SimEntity(68);
		entity.counters[1] = (short) (flag ? 1 : 0);
	}

	public static void setTriple(SimEntity first, SimEntity second, SimEntity third, SimEntity entity) {
		entity.slots[0] = first;
		entity.slots[1] = second;
		entity.slots[2] = third;
	}

	public static void loadValues(int[] values, SimEntity entity) {
		int[] rect = new int[8];
		for (int i = 0; i < values.length && i < 8; i++) {
			rect[i] = values[i];
		}
		entity.slots[1] = rect;
	}

	public static SimEntity getChildAt(int index, SimEntity entity) {
		return ((SimEntity[]) entity.slots[5])[index];
	}

	public static SimEntity getSlotEntity(int index, SimEntity entity) {
		return ((SimEntity[]) entity.slots[5])[index];
	}

	public static SimEntity getNode(int index, SimEntity list) {
		SimEntity node = (SimEntity) list.slots[1];
		for (int i = 0; i < index && node != null; i++) {
			node = (SimEntity) node.slots[0];
		}
		return node;
	}

	public static void clearBuffer(SimEntity entity) {
		switch (entity.kind) {
			case 111:
				entity.mode = 0;
				entity.state[2] = 0;
				entity.state[3] = 0;
				return;
			default:
				schedule(entity);
				return;
		}
	}

	public static void reset(SimEntity entity) {
		entity.state[3] = 0;
	}

	// The screens Actor.buildItem leaves to the navigator (entity): after a match, -48 the results
	// with the award announced (list mode 3), -47 the results (mode 2), -25 the results with Back
	// only (mode 0); -103 (a refused browser launch) goes back to the main menu; the rest as
	// createMenuItem builds them.
	public static SimEntity buildDefault(int id, SimEntity entity) {
		switch (id) {
			case -39: {
				// The language choice, while no language is set (code 2: the locale said "menu").
				if (getLanguage() != 2) {
					return null;
				}
				SimEntity choice = new SimEntity(1, 36);
				CommandDispatcher.buildScreen(12, 1081377, choice);
				return choice;
			}
			case -48:
				return Actor.buildItem(-45, entity);
			case -47:
				return Actor.buildItem(-43, entity);
			case -25:
				return Actor.buildItem(-42, entity);
			case -103:
				handleCommand(-103, entity);
				return null;
			default:
				return createMenuItem(id, entity);
		}
	}

	// A screen that is switched off (Actor.buildItem -53/-78) is not built: the navigator gets
	// command instead.
	public static void clearFrame(int command, SimEntity entity) {
		handleCommand(command, entity);
	}

	// A named resource (kind 34) has its stream open (Actor.ensureBuffer): it goes to where its
	// object starts (state[1]).
	public static void skipToObject(SimEntity entity) {
		thesimspool.skipBytes(entity.state[1], (SimEntity) entity.slots[0]);
	}

	public static void markDirty(SimEntity entity) {
		thesimspool.setupView(0, entity);
	}

	public static void updateView(SimEntity entity) {
		schedule(entity);
	}

	// A timeline (kind 49) starts empty and running, at time 0 and the normal rate.
	public static void initList(SimEntity entity) {
		((Vector) entity.slots[0]).removeAllElements();
		entity.state[0] = 0;
		entity.state[1] = 0x10000;
		entity.state[2] = 0;
		entity.enabled = 0;
	}

	// The shot's outcome (Engine.getStatusBits) takes effect: groups, the game ball, the turn, the
	// ball in hand, balls back on the table, the HUD's message (match.state[6]).
	public static void applyShotOutcome(int bits, SimEntity match) {
		SimEntity rules = (SimEntity) match.slots[6];
		SimEntity table = (SimEntity) match.slots[5];
		SimEntity shooter = (SimEntity) match.slots[3];
		SimEntity other = ((SimEntity[]) match.slots[4])[(getId(shooter) + 1) % match.state[7]];
		boolean[] potted = (boolean[]) rules.slots[0];
		int message = bits >>> 16;
		if (shooter.state[0] == -1 && (bits & 1) == 0 && CommandDispatcher.getGameMode(match) < 2 && !Actor.isPractice(match)) {
			int side = getWinner(rules);
			if (side != -1) {
				shooter.state[0] = side;
				other.state[0] = 1 - side;
				message = 0x8000;
			}
		}
		if ((bits & 0xc) != 0) {
			SimEntity winner = (bits & 4) != 0 ? shooter : other;
			if (rules.slots[3] != null) {
				message = (bits & 4) != 0 ? 0x10000 : 0x20000;
			} else {
				message = Actor.isComputer(winner) ? 0x2000 : 0x1000;
			}
		}
		if (potted[8] && rules.state[9] == 2) {
			placeBallAtSpot(8, 2, true, table);
		}
		if (potted[0]) {
			placeBallAtSpot(0, 1, true, table);
		}
		if (CommandDispatcher.getGameMode(match) == 2) {
			// 9-ball: the 9 potted on a foul is spotted again; the lowest ball on the table is the one
			// to hit first.
			CommandDispatcher[] balls = (CommandDispatcher[]) table.slots[0];
			if (potted[9] && (bits & 1) != 0) {
				placeBallAtSpot(9, 2, true, table);
			}
			for (int i = 9; i > 0; i--) {
				if ((balls[i].flags & 0x1f) != 0) {
					rules.state[8] = i;
				}
			}
		}
		if ((bits & 1) != 0) {
			rules.state[9] = rules.state[9] == 2 ? 0 : 1;
		} else {
			rules.state[9] = 4;
		}
		if ((bits & 2) != 0) {
			match.slots[3] = other;
			shooter = other;
		}
		rules.ready = 0;
		if (shooter.state[0] != -1) {
			rules.ready = 1;
			CommandDispatcher[] balls = (CommandDispatcher[]) table.slots[0];
			for (int i = 1; i < 16; i++) {
				if (Engine.getSide(i) == shooter.state[0] && (balls[i].flags & 0x1f) != 0) {
					rules.ready = 0;
				}
			}
		}
		if (message != 0) {
			match.state[6] = message;
			match.ready = 0;
		}
	}
}

/*
 * Builds SimEntity records: one class whose layout is chosen by an integer kind and held in short
 * header fields, an int state array, a short counters array and an Object slots array. Every
 * constructor first calls CommandDispatcher.allocate with a type code, three counts and this. The
 * branches then index slots, counters and state without creating them, so that call must come
 * first; its second, third and fourth counts line up with the slot, counter and state indexes a
 * branch uses, as kind 57 passes 12 and writes state[0] to state[11]. The overload and the kind
 * together pick a branch, so one kind number can give different layouts, as 97 or 178 do. Many
 * branches build child entities through other constructors, which can nest, as kind 5 builds a
 * kind 186 that builds a kind 127, and often end with an Engine, Actor, ByteChunk or thesimspool
 * helper that sees the filled slots.
 */
import java.util.Vector;

public final class SimEntity
{

  public short   flagA;
  /**
   * Set to 1 by kinds 110 and 186 of the int constructor; no other branch here writes it.
   */
  public short   flagB;
  /**
   * Written only by the kind-29 branch of the three-int constructor, which sets 1; the layers and
   * the overlay built by kind 168 get it this way.
   */
  public short   phase;
  /**
   * Kinds such as 35, 48 and 197 set it to -1 right after Actor.markActive and kind 180 sets 0, so
   * those writes win over anything markActive stores; kinds 47, 99, 138 and 172 leave it as
   * earlier calls set it.
   */
  public short   index;
  /**
   * Never created in this class, so it must come from allocate, whose fourth count matches the
   * indexes a branch writes, e.g. kind 140 passes 8 and writes state[0] to state[7].
   */
  public int[]   state;
  /**
   * Set to 1 by many kinds, including the challenge kinds chosen in kind 89; kind 69 uses it as
   * the count of entries copied into its short array, and the boolean constructor stores its flag
   * here as 1 or 0.
   */
  public short   mode;
  /**
   * Written only by kind 175, which sets 255, and kind 110, which sets 1.
   */
  public short   limit;
  /**
   * Kind 21 sets 0, kinds 110 and 146 set 1, and the boolean constructor's kind 132 stores its
   * flag.
   */
  public short   enabled;
  /**
   * Sized by allocate's third count; kinds 48, 51, 73 and 180 write into it after markActive, e.g.
   * kind 51 passes 6 so that counters[5] exists.
   */
  public short[] counters;
  /**
   * Holds arrays, child SimEntity objects, ByteChunk, Vector or CommandDispatcher values depending
   * on kind and index; code casts each slot to the type its kind stored there, so storing another
   * type breaks those casts with ClassCastException.
   */
  public Object[] slots;
  public short   kind;
  /**
   * Set to 1 by kind 140 and from the flag by the boolean constructor's kind 178.
   */
  public short   ready;

  /**
   * Kind 29 stores the two ints as state[0] and state[1], kind 82 hands them to
   * thesimspool.setupBuffer, and any other kind builds a type-71 entity whose slots[0] is an int
   * array of length first and whose state[0] is second.
   */
  public SimEntity (int first, int second, int kind)
  {

    if (kind != 29) {
      if (kind != 82) {
        CommandDispatcher.allocate((short) 71, 1, 0, 2, this);

        slots[0] = null;
        state[0] = second;

        // A zero first leaves slots[0] null and a negative one throws NegativeArraySizeException.
        // With first 0 and second 32 the result matches the int constructor's kind 71, which also
        // stores 32 and leaves the slot null.
        if (first != 0) {
          slots[0] = new int[first];
        }
      } else {
        CommandDispatcher.allocate((short) 82, 1, 0, 0, this);

        // Passing 0 and 32 here does the same work as the int constructor's kind 82, which calls
        // setupBuffer(0, 32).
        thesimspool.setupBuffer(first, second, this);
      }
    } else {
      // Kind 168 builds its sixteen layers and its overlay through this branch, so state[0]
      // carries the layer number, state[1] its layer index, and state[3] is 7 for each of them.
      CommandDispatcher.allocate((short) 29, 0, 0, 5, this);

      phase = 1;
      state[0] = first;
      state[1] = second;
      state[3] = 7;

    }
  }

  /**
   * The kind picks one case; a kind with no case falls to the default, a type-200 entity allocated
   * with all three counts 0.
   */
  public SimEntity (int kind)
  {

    switch (kind) {
    default :
      CommandDispatcher.allocate((short) 200, 0, 0, 0, this);

      break;

    case 0 : {

      CommandDispatcher.allocate((short) 0, 2, 0, 4, this);

      Actor.clear(this);

      break;

    }

    case 1 : {

      CommandDispatcher.allocate((short) 1, 10, 0, 4, this);

      // Slots 2 to 8 get three-int arrays, slot 0 eleven ints, slot 1 twelve and slot 9 a 3 by 3
      // grid; Engine.finishSetup is called only after all ten slots are in place.
      slots[3] = new int[3];
      slots[2] = new int[3];
      slots[4] = new int[3];
      slots[6] = new int[3];
      slots[7] = new int[3];
      slots[5] = new int[3];
      slots[0] = new int[11];
      slots[9] = new int[3][3];
      slots[8] = new int[3];
      slots[1] = new int[12];

      Engine.finishSetup(this);

      break;

    }

    case 3 : {

      CommandDispatcher.allocate((short) 3, 0, 0, 0, this);

      break;

    }

    case 5 : {

      CommandDispatcher.allocate((short) 5, 1, 0, 2, this);
      state[0] = 0;
      state[1] = -1;

      // The session is a kind-186 entity, which builds its own kind-127 child and calls
      // Engine.startSession, so one kind-5 construction runs that whole chain.
      SimEntity session = new SimEntity(186);

      slots[0] = session;

      break;

    }

    case 6 : {

      CommandDispatcher.allocate((short) 6, 0, 0, 3, this);

      state[0] = 0;
      state[1] = 0;
      state[2] = 0;

      break;

    }

    // Kinds 7, 34 and 79 share one empty type-7 layout; where cases share a branch, a single type
    // code goes to allocate for all of them.
    case 7 :
    case 34 :
    case 79 : {

      CommandDispatcher.allocate((short) 7, 0, 0, 0, this);

      break;

    }

    case 11 : {

      CommandDispatcher.allocate((short) 11, 22, 0, 7, this);

      // Kinds 11, 55, 56, 157, 184 and the 36/66/132 case reserve 18 to 22 slots and 7 state
      // values and fill them through initTables; kind 156 does the same with 13 state values.
      CommandDispatcher.initTables(this);

      break;

    }

    case 8 : {

      CommandDispatcher.allocate((short) 8, 9, 0, 1, this);

      // Both slots hold two-row short[][] arrays whose rows start null, and state[0] starts at 0.
      slots[8] = new short[2][];
      slots[7] = new short[2][];
      state[0] = 0;

      for (int i = 0; i < ((short[][]) slots[8]).length; i++) {
        ((short[][]) slots[8])[i] = null;
      }

      for (int i = 0; i < ((short[][]) slots[7]).length; i++) {
        ((short[][]) slots[7])[i] = null;
      }

      break;

    }

    case 10 : {

      CommandDispatcher.allocate((short) 10, 19, 0, 9, this);

      // Kinds 10, 17, 21, 42, 75, 94, 117, 121, 126, 143 and the 142/160/178 case reserve 19 to 22
      // slots and call setupView(1); kinds 28, 87 and 151 pass 0 instead.
      thesimspool.setupView(1, this);

      break;

    }

    case 15 :

    {
      CommandDispatcher.allocate((short) 15, 2, 0, 0, this);

      // The base chunk is the bytes of "a" appended to an empty chunk; each named copy then
      // combines the bytes of a ByteChunk built from 1 or 2 with base.
      ByteChunk empty = new ByteChunk();
      ByteChunk base = new ByteChunk(
          ByteChunk.append(CommandDispatcher.fromString("a").data, empty));

      // Goes through the private four-argument constructor, which allocates type 136 whatever kind
      // is passed; the first copy works on new ByteChunk(base) while the second uses base itself,
      // and each gets its own createBlobs result with a count of 4.
      SimEntity firstCopy = new SimEntity(
          ByteChunk.append(new ByteChunk(1).data, new ByteChunk(base)),
          CommandDispatcher.createBlobs(this), 4, 136);

      slots[0] = firstCopy;

      SimEntity secondCopy = new SimEntity(
          ByteChunk.append(new ByteChunk(2).data, base),
          CommandDispatcher.createBlobs(this), 4, 136);

      slots[1] = secondCopy;

      break;

    }

    case 16 :
    case 97 : {

      // Kinds 16 and 97 both allocate type 16 here; the SimEntity-plus-int constructor builds kind
      // 97 as a separate 17-slot layout.
      CommandDispatcher.allocate((short) 16, 7, 0, 5, this);

      Actor.initialize(this);

      break;

    }

    case 17 : {

      CommandDispatcher.allocate((short) 17, 19, 0, 9, this);

      thesimspool.setupView(1, this);

      break;

    }

    case 21 : {

      CommandDispatcher.allocate((short) 21, 19, 0, 9, this);

      thesimspool.setupView(1, this);

      // Apart from this write, kind 21 matches kind 17, which has the same counts and the same
      // setupView call.
      enabled = 0;

      break;

    }

    case 23 : {

      CommandDispatcher.allocate((short) 23, 1, 0, 3, this);

      slots[0] = null;
      // Kinds 23, 27, 43, 58, 70, 125, 153 and 187 share this shape: one empty slot, three state
      // values, and state[1] set to 17.
      state[1] = 17;

      break;

    }

    case 24 : {

      CommandDispatcher.allocate((short) 24, 2, 0, 1, this);

      Engine.attachDefaults(this);

      break;

    }

    case 25 : {

      CommandDispatcher.allocate((short) 25, 0, 0, 1, this);

      state[0] = 0;

      break;

    }

    case 27 : {

      CommandDispatcher.allocate((short) 27, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    }

    case 28 : {

      CommandDispatcher.allocate((short) 28, 20, 0, 10, this);

      thesimspool.setupView(0, this);

      // Clears slot 19, the last of the 20, after setupView has run, so anything setupView left
      // there is dropped; kind 151 puts a fourteen-entry ByteChunk array there instead.
      slots[19] = null;

      break;

    }

    case 30 : {

      CommandDispatcher.allocate((short) 30, 0, 0, 1, this);

      // Kinds 30, 50, 52, 64, 65, 95, 124, 128, 144, 145, 185 and 194 each reserve one state value
      // and set mode to 1; all but 144, together with kind 115, are the challenge kinds that the
      // kind-89 branch picks by game mode.
      mode = 1;

      break;

    }

    case 32 : {

      CommandDispatcher.allocate((short) 32, 1, 0, 0, this);

      break;

    }

    case 33 : {

      CommandDispatcher.allocate((short) 33, 1, 0, 0, this);

      break;

    }

    case 35 : {

      CommandDispatcher.allocate((short) 35, 5, 1, 0, this);

      Actor.markActive(this);
      // Kind 41 repeats this branch under its own type code, with the same counts and the same -1
      // index.
      index = -1;

      break;

    }

    case 38 : {

      CommandDispatcher.allocate((short) 38, 0, 0, 0, this);

      break;

    }

    case 40 : {

      CommandDispatcher.allocate((short) 40, 0, 0, 0, this);

      break;

    }

    case 36 :
    case 66 :
    case 132 : {

      // Kinds 36, 66 and 132 all allocate type 66 here, while the two-int constructor sends kind
      // 36 to setupView and the boolean constructor builds kind 132 as a view.
      CommandDispatcher.allocate((short) 66, 18, 0, 7, this);

      CommandDispatcher.initTables(this);

      break;

    }

    case 41 : {

      CommandDispatcher.allocate((short) 41, 5, 1, 0, this);

      Actor.markActive(this);
      index = -1;

      break;

    }

    case 42 : {

      CommandDispatcher.allocate((short) 42, 21, 0, 9, this);

      thesimspool.setupView(1, this);

      break;

    }

    case 43 : {

      CommandDispatcher.allocate((short) 43, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    }

    case 44 : {

      CommandDispatcher.allocate((short) 44, 0, 0, 0, this);

      break;

    }

    case 47 : {

      CommandDispatcher.allocate((short) 47, 3, 1, 0, this);

      Actor.markActive(this);

      break;

    }

    case 48 : {

      CommandDispatcher.allocate((short) 48, 8, 5, 4, this);

      Actor.markActive(this);
      index = -1;
      // counters[1] is written twice and ends at 0; counters[4] ends at 1, and state[2] and
      // state[3] at -1.
      counters[1] = 1;
      state[2] = -1;
      state[3] = -1;
      counters[4] = 1;
      counters[1] = 0;

      break;

    }

    case 49 : {

      CommandDispatcher.allocate((short) 49, 1, 0, 3, this);

      // The Vector starts with capacity 0 and grows 32 elements at a time; state[1] holds 65536,
      // which is 0x10000.
      state[1] = 65536;
      state[0] = 0;

      slots[0] = new Vector(0, 32);

      break;

    }

    case 50 : {

      CommandDispatcher.allocate((short) 50, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 54 : {

      CommandDispatcher.allocate((short) 54, 2, 0, 0, this);

      break;

    }

    case 55 : {

      CommandDispatcher.allocate((short) 55, 19, 0, 7, this);

      CommandDispatcher.initTables(this);

      break;

    }

    case 56 : {

      CommandDispatcher.allocate((short) 56, 19, 0, 7, this);

      CommandDispatcher.initTables(this);

      break;

    }

    case 51 : {

      CommandDispatcher.allocate((short) 51, 5, 6, 0, this);

      Actor.markActive(this);
      index = -1;
      counters[5] = -1;

      break;

    }

    case 52 : {

      CommandDispatcher.allocate((short) 52, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 57 : {

      CommandDispatcher.allocate((short) 57, 0, 0, 12, this);

      // Kind 123 builds two of these and passes each to CommandDispatcher.setIdentity with 16.
      state[0] = 0;
      state[4] = 0;
      state[8] = 0;

      state[1] = 0;
      state[5] = 0;
      state[9] = 0;

      state[2] = 0;
      state[6] = 0;
      state[10] = 0;

      state[3] = 0;
      state[7] = 0;
      state[11] = 0;

      break;

    }

    case 58 : {

      CommandDispatcher.allocate((short) 58, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    }

    case 59 : {

      CommandDispatcher.allocate((short) 59, 0, 0, 0, this);

      break;

    }

    case 60 : {

      CommandDispatcher.allocate((short) 60, 0, 0, 0, this);

      break;

    }

    case 61 : {

      CommandDispatcher.allocate((short) 61, 1, 0, 0, this);

      // Two ints starting at zero; kinds 77 and 178 use kind-61 entities as children.
      slots[0] = new int[2];

      for (int i = 0; i < ((int[]) slots[0]).length; i++) {
        ((int[]) slots[0])[i] = 0;
      }

      break;

    }

    case 64 : {

      CommandDispatcher.allocate((short) 64, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 65 : {

      CommandDispatcher.allocate((short) 65, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 67 : {

      CommandDispatcher.allocate((short) 67, 19, 0, 12, this);

      ByteChunk.markDirty(this);

      break;

    }

    case 68 : {

      CommandDispatcher.allocate((short) 68, 0, 0, 0, this);

      break;

    }

    case 70 : {

      CommandDispatcher.allocate((short) 70, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    }

    case 153 : {

      CommandDispatcher.allocate((short) 153, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    }

    case 187 :

    {
      CommandDispatcher.allocate((short) 187, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    }

    case 87 : {

      CommandDispatcher.allocate((short) 87, 19, 0, 9, this);

      thesimspool.setupView(0, this);

      break;

    }

    case 94 : {

      CommandDispatcher.allocate((short) 94, 21, 0, 9, this);

      thesimspool.setupView(1, this);

      break;

    }

    case 88 : {

      CommandDispatcher.allocate((short) 88, 7, 0, 5, this);

      Actor.initialize(this);

      state[4] = 1;

      break;

    }

    case 69 : {

      CommandDispatcher.allocate((short) 69, 1, 0, 0, this);

      slots[0] = null;
      // mode is 5 and sizes the copy; defaults has five entries, so a mode above 5 would throw
      // ArrayIndexOutOfBoundsException and a smaller one would keep only the first entries, e.g.
      // mode 3 keeps 4, 5 and 6.
      mode = 5;

      short[] defaults = new short[5];

      defaults[0] = 4;
      defaults[1] = 5;
      defaults[2] = 6;
      defaults[3] = 8;
      defaults[4] = 9;

      short[] languages = new short[mode];

      for (int i = 0; i < mode; i++) {
        languages[i] = defaults[i];
      }

      slots[0] = languages;

      break;

    }

    case 71 : {

      CommandDispatcher.allocate((short) 71, 1, 0, 2, this);

      slots[0] = null;
      // Gives the same result as the three-int constructor with first 0 and second 32.
      state[0] = 32;

      break;

    }

    case 72 : {

      CommandDispatcher.allocate((short) 72, 7, 0, 6, this);

      Actor.initialize(this);
      state[4] = 1;

      break;

    }

    case 73 : {

      CommandDispatcher.allocate((short) 73, 8, 3, 2, this);

      Actor.markActive(this);
      index = -1;
      counters[1] = 1;

      break;

    }

    case 74 : {

      CommandDispatcher.allocate((short) 74, 2, 0, 1, this);

      // Kinds 74 and 147 fill their int data with allocateInts; the short-array constructor does
      // what kind 147 does and then keeps its array in slot 2.
      CommandDispatcher.allocateInts(this);

      break;

    }

    case 75 : {

      CommandDispatcher.allocate((short) 75, 19, 0, 11, this);

      thesimspool.setupView(1, this);

      break;

    }

    case 77 : {

      CommandDispatcher.allocate((short) 77, 5, 0, 8, this);

      // Slot 0 holds four flags, slot 4 four ints, slot 2 a kind-61 child and slot 3 an empty
      // ByteChunk; Engine.prepareSlots runs last so it sees all of them. Kind 165 builds four of
      // these.
      slots[0] = new boolean[4];
      slots[4] = new int[4];
      state[0] = 6;

      SimEntity pair = new SimEntity(61);

      slots[2] = pair;

      ByteChunk name = new ByteChunk();

      slots[3] = name;
      Engine.prepareSlots(this);

      break;

    }

    case 78 : {

      CommandDispatcher.allocate((short) 78, 5, 0, 6, this);

      mode = 0;

      break;

    }

    case 80 : {

      CommandDispatcher.allocate((short) 80, 0, 0, 0, this);

      break;

    }

    case 82 : {

      CommandDispatcher.allocate((short) 82, 1, 0, 0, this);

      thesimspool.setupBuffer(0, 32, this);

      break;

    }

    case 84 : {

      CommandDispatcher.allocate((short) 84, 7, 0, 6, this);

      Actor.initialize(this);
      state[4] = 1;

      break;

    }

    case 85 : {

      CommandDispatcher.allocate((short) 85, 2, 0, 4, this);

      Actor.clear(this);

      break;

    }

    case 90 : {

      CommandDispatcher.allocate((short) 90, 0, 0, 0, this);

      break;

    }

    case 91 : {

      CommandDispatcher.allocate((short) 91, 5, 0, 1, this);

      slots[3] = new Vector(0, 32);

      break;

    }

    case 93 : {

      CommandDispatcher.allocate((short) 93, 2, 0, 0, this);

      break;

    }

    case 95 : {

      CommandDispatcher.allocate((short) 95, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 98 : {

      CommandDispatcher.allocate((short) 98, 0, 0, 0, this);

      break;

    }

    case 99 : {

      CommandDispatcher.allocate((short) 99, 5, 1, 1, this);

      Actor.markActive(this);

      slots[4] = new int[1];

      break;

    }

    case 101 : {

      CommandDispatcher.allocate((short) 101, 3, 0, 0, this);

      slots[1] = new String();
      slots[0] = null;

      break;

    }

    case 103 : {

      CommandDispatcher.allocate((short) 103, 3, 0, 0, this);

      mode = 0;

      break;

    }

    case 140 : {

      CommandDispatcher.allocate((short) 140, 4, 0, 8, this);

      ready = 1;
      // acos(16, 0) is called twice and must give a non-zero divisor. 4611686018427387904
      // is 2^62, and division binds tighter than the shift, so the result is (2^62 / divisor) >>
      // 30. With a 16.16 divisor of 65536 this gives 2^46 >> 30 = 65536, the fixed-point
      // reciprocal.
      int halfPi = Actor.acos(16, 0);

      state[6] = halfPi;

      int divisor = Actor.acos(16, 0);

      int inverse = (int) (4611686018427387904L / divisor >> 30);

      state[7] = inverse;

      state[0] = 0;
      state[3] = 0;

      // The quaternions go into slots 1, 2 and 0 in that order; the slot numbers, not the creation
      // order, are what later code reads.
      SimEntity firstQuaternion = new SimEntity(177);

      slots[1] = firstQuaternion;

      SimEntity secondQuaternion = new SimEntity(177);

      slots[2] = secondQuaternion;

      SimEntity thirdQuaternion = new SimEntity(177);

      slots[0] = thirdQuaternion;

      // Slots 0 to 2 hold kind-177 entities with four zeroed state values and slot 3 a kind-6
      // entity with three zeros; finishSetup runs only once all four exist.
      slots[3] = new SimEntity(6);

      state[4] = 0;
      state[5] = 0;
      state[2] = 0;
      state[1] = 0;

      Engine.finishSetup(this);

      break;

    }

    case 141 :
    case 168 :
    case 182 : {

      CommandDispatcher.allocate((short) 141, 5, 1, 0, this);

      // Kinds 141, 168 and 182 allocate type 141 here; the SimEntity-plus-int constructor builds
      // 168 and 182 as containers with many more slots.
      thesimspool.setupWindow(this);

      break;

    }

    case 142 :
    case 160 :
    case 178 :

    {
      // Kinds 142, 160 and 178 allocate type 160 here; the two-int and boolean constructors give
      // 142 and 178 their own larger layouts.
      CommandDispatcher.allocate((short) 160, 21, 0, 9, this);

      thesimspool.setupView(1, this);

      break;

    }

    case 174 : {

      CommandDispatcher.allocate((short) 174, 4, 0, 5, this);

      slots[2] = null;
      slots[3] = null;
      state[4] = 0;

      slots[1] = new ByteChunk();

      break;

    }

    case 175 : {

      CommandDispatcher.allocate((short) 175, 1, 0, 0, this);

      limit = 255;

      break;

    }

    case 110 : {

      CommandDispatcher.allocate((short) 110, 0, 0, 1, this);

      enabled = 1;
      limit = 1;
      state[0] = 0;
      flagB = 1;

      break;

    }

    case 116 : {

      CommandDispatcher.allocate((short) 116, 0, 0, 0, this);

      break;

    }

    case 117 : {

      CommandDispatcher.allocate((short) 117, 22, 0, 9, this);

      thesimspool.setupView(1, this);

      break;
    }

    case 118 : {

      CommandDispatcher.allocate((short) 118, 0, 0, 0, this);

      break;

    }

    case 119 : {

      CommandDispatcher.allocate((short) 119, 10, 5, 7, this);

      // The int constructor passes true here, while the boolean constructor's kind 119 passes the
      // caller's flag.
      ByteChunk.initTimer(true, this);

      break;

    }

    case 120 : {

      CommandDispatcher.allocate((short) 120, 2, 0, 1, this);

      // Slot 0 is a one-element SimEntity array left null; kind 134 builds one of these as its
      // holder.
      slots[0] = new SimEntity[1];

      slots[1] = new int[1];

      break;

    }

    case 121 : {

      CommandDispatcher.allocate((short) 121, 19, 0, 9, this);

      thesimspool.setupView(1, this);

      break;
    }

    case 127 : {

      CommandDispatcher.allocate((short) 127, 1, 0, 7, this);

      // The product 76677 * 76677 is 5,879,362,329, beyond the int range, so it is formed as a
      // long; shifting right by 16 leaves 89711, which fits in state[0].
      state[0] = (int) ((long) 76677 * 76677 >> 16);

      state[2] = 0x141;
      state[1] = 0x318;

      state[3] = 0;
      state[4] = 0;

      Engine.finishSetup(this);

      break;

    }

    case 128 : {

      CommandDispatcher.allocate((short) 128, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 130 : {

      CommandDispatcher.allocate((short) 130, 19, 0, 12, this);

      ByteChunk.markDirty(this);

      break;

    }

    case 131 : {

      CommandDispatcher.allocate((short) 131, 0, 0, 0, this);

      break;

    }

    case 148 : {

      CommandDispatcher.allocate((short) 148, 4, 0, 0, this);
      // Eight null references and eight zero ints.
      slots[2] = new SimEntity[8];
      slots[3] = new int[8];

      for (int i = 0; i < ((SimEntity[]) slots[2]).length; i++) {
        ((SimEntity[]) slots[2])[i] = null;
      }

      for (int i = 0; i < ((int[]) slots[3]).length; i++) {
        ((int[]) slots[3])[i] = 0;
      }

      break;

    }

    case 134 : {

      CommandDispatcher.allocate((short) 134, 2, 0, 0, this);

      slots[1] = null;

      SimEntity holder = new SimEntity(120);

      slots[0] = holder;

      // Registers this entity in slot 1 of CommandDispatcher.activeContext before the channels
      // exist; activeContext must already be set, or this line throws NullPointerException.
      CommandDispatcher.activeContext.slots[1] = this;

      Actor[] channels = new Actor[1];

      for (int i = 0; i < 1; i++) {
        // One Actor built with 1 for the single channel; kind 146 reads element 0 of such an
        // array.
        channels[i] = new Actor(1);
      }

      slots[1] = channels;

      break;

    }

    case 107 :
    case 155 : {

      CommandDispatcher.allocate((short) 155, 1, 0, 1, this);

      // Kinds 107 and 155 allocate type 155 here, while the SimEntity, int, int constructor
      // allocates type 107 for a sequence.
      state[0] = -1;

      break;

    }

    case 135 : {

      CommandDispatcher.allocate((short) 135, 5, 0, 0, this);

      // The kind-35 child gets a reference back to this entity in its slot 4, the last of its
      // five, so parent and child point at each other; kind 111 does the same with its child in
      // slot 0.
      slots[4] = new SimEntity(35);

      ((SimEntity) slots[4]).slots[4] = this;

      break;
    }

    case 137 : {

      CommandDispatcher.allocate((short) 137, 0, 0, 0, this);

      break;

    }

    case 138 : {

      CommandDispatcher.allocate((short) 138, 2, 0, 0, this);

      Actor.markActive(this);

      break;

    }

    case 139 : {

      CommandDispatcher.allocate((short) 139, 2, 0, 1, this);

      break;

    }

    case 143 : {

      CommandDispatcher.allocate((short) 143, 19, 0, 9, this);

      thesimspool.setupView(1, this);

      break;

    }

    case 157 :
      CommandDispatcher.allocate((short) 157, 19, 0, 7, this);

      CommandDispatcher.initTables(this);

      break;

    case 144 : {

      CommandDispatcher.allocate((short) 144, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 145 : {

      CommandDispatcher.allocate((short) 145, 0, 0, 1, this);

      mode = 1;

      break;

    }

    case 146 : {

      CommandDispatcher.allocate((short) 146, 2, 0, 0, this);

      SimEntity sounds = new SimEntity(199);

      slots[1] = sounds;

      // Reads the first Actor out of slot 1 of the sound manager, which must already exist and hold
      // an Actor array, for example one built by kind 134.
      Actor channel = ((Actor[]) thesimspool.getSoundManager().slots[1])[0];

      slots[0] = channel;

      // enabled is set only after slot 0 holds the channel.
      enabled = 1;

      ByteChunk.setActive(true, ByteChunk.getCurrent());

      break;

    }

    case 147 : {

      CommandDispatcher.allocate((short) 147, 3, 0, 1, this);

      CommandDispatcher.allocateInts(this);

      break;

    }

    case 156 : {

      CommandDispatcher.allocate((short) 156, 19, 0, 13, this);

      CommandDispatcher.initTables(this);

      break;
    }

    case 184 : {

      CommandDispatcher.allocate((short) 184, 19, 0, 7, this);

      CommandDispatcher.initTables(this);

      break;

    }

    case 149 : {

      CommandDispatcher.allocate((short) 149, 0, 0, 1, this);

      state[0] = -1;

      break;

    }

    case 150 : {

      CommandDispatcher.allocate((short) 150, 3, 0, 1, this);

      state[0] = 0;

      // Kind 189 builds twenty of these for its pool.
      slots[0] = new SimEntity(6);

      break;

    }

    case 151 : {

      CommandDispatcher.allocate((short) 151, 20, 0, 9, this);

      thesimspool.setupView(0, this);

      slots[19] = new ByteChunk[14];

      for (int i = 0; i < ((ByteChunk[]) slots[19]).length; i++) {
        ((ByteChunk[]) slots[19])[i] = null;
      }

      break;

    }

    case 158 : {

      CommandDispatcher.allocate((short) 158, 0, 0, 0, this);

      break;

    }

    case 165 : {

      CommandDispatcher.allocate((short) 165, 6, 0, 0, this);

      SimEntity[] players = new SimEntity[2];

      slots[4] = players;

      SimEntity[] characters = new SimEntity[6];

      slots[5] = characters;

      SimEntity portraits = new SimEntity(82);

      slots[0] = portraits;

      // Slots are filled in a fixed order: the player and character arrays, the kind-82 portraits
      // in slot 0, kind-77 profiles in slots 1 and 3, then a kind-77 entity in each of the two
      // player positions; the six character positions stay null.
      for (int i = 0; i < ((SimEntity[]) slots[4]).length; i++) {
        ((SimEntity[]) slots[4])[i] = null;
      }

      for (int i = 0; i < ((SimEntity[]) slots[5]).length; i++) {
        ((SimEntity[]) slots[5])[i] = null;
      }

      SimEntity firstProfile = new SimEntity(77);

      slots[1] = firstProfile;

      SimEntity secondProfile = new SimEntity(77);

      slots[3] = secondProfile;

      for (int i = 0; i < 2; i++) {

        SimEntity player = new SimEntity(77);

        ((SimEntity[]) slots[4])[i] = player;
      }

      break;
    }

    case 166 : {

      CommandDispatcher.allocate((short) 166, 0, 0, 1, this);

      state[0] = 0;

      break;

    }

    case 167 : {

      CommandDispatcher.allocate((short) 167, 0, 0, 0, this);

      break;

    }

    case 169 : {

      CommandDispatcher.allocate((short) 169, 1, 0, 0, this);

      // Each placeholder is a kind-149 entity whose state[0] is -1.
      SimEntity[] entries = new SimEntity[16];

      for (int i = 0; i < 16; i++) {

        SimEntity entry = new SimEntity(149);

        entries[i] = entry;

      }

      slots[0] = entries;

      // The sixteen writes below hit every index from 0 to 15 once, so no placeholder survives;
      // each replacement carries its number in state[0], e.g. index 0 holds 4, index 8 holds 15
      // and index 13 holds 0. finishSetup runs after all of them.
      SimEntity entry15 = new SimEntity(15, 149);

      ((SimEntity[]) slots[0])[8] = entry15;

      SimEntity entry14 = new SimEntity(14, 149);

      ((SimEntity[]) slots[0])[15] = entry14;

      SimEntity entry13 = new SimEntity(13, 149);

      ((SimEntity[]) slots[0])[7] = entry13;

      SimEntity entry12 = new SimEntity(12, 149);

      ((SimEntity[]) slots[0])[9] = entry12;

      SimEntity entry11 = new SimEntity(11, 149);

      ((SimEntity[]) slots[0])[14] = entry11;

      SimEntity entry10 = new SimEntity(10, 149);

      ((SimEntity[]) slots[0])[10] = entry10;

      SimEntity entry9 = new SimEntity(9, 149);

      ((SimEntity[]) slots[0])[3] = entry9;

      SimEntity entry8 = new SimEntity(8, 149);

      ((SimEntity[]) slots[0])[6] = entry8;

      SimEntity entry7 = new SimEntity(7, 149);

      ((SimEntity[]) slots[0])[5] = entry7;

      SimEntity entry6 = new SimEntity(6, 149);

      ((SimEntity[]) slots[0])[4] = entry6;

      SimEntity entry5 = new SimEntity(5, 149);

      ((SimEntity[]) slots[0])[1] = entry5;

      SimEntity entry4 = new SimEntity(4, 149);

      ((SimEntity[]) slots[0])[0] = entry4;

      SimEntity entry3 = new SimEntity(3, 149);

      ((SimEntity[]) slots[0])[2] = entry3;

      SimEntity entry2 = new SimEntity(2, 149);

      ((SimEntity[]) slots[0])[12] = entry2;

      SimEntity entry1 = new SimEntity(1, 149);

      ((SimEntity[]) slots[0])[11] = entry1;

      SimEntity entry0 = new SimEntity(0, 149);

      ((SimEntity[]) slots[0])[13] = entry0;

      Engine.finishSetup(this);

      break;
    }

    case 170 : {

      CommandDispatcher.allocate((short) 170, 1, 0, 2, this);

      state[0] = 55;

      break;
    }

    case 171 : {

      CommandDispatcher.allocate((short) 171, 0, 0, 0, this);

      break;
    }

    case 172 : {

      CommandDispatcher.allocate((short) 172, 3, 0, 0, this);

      Actor.markActive(this);

      slots[2] = new short[3];

      break;
    }

    case 180 : {

      CommandDispatcher.allocate((short) 180, 6, 2, 0, this);

      Actor.markActive(this);
      // Unlike kinds 35, 48 and 197, which set -1 at this point, kind 180 sets 0 and then puts 1
      // in counters[0].
      index = 0;

      slots[3] = new ByteChunk();

      counters[0] = 1;

      break;
    }

    case 185 : {

      CommandDispatcher.allocate((short) 185, 0, 0, 1, this);

      mode = 1;

      break;
    }

    case 186 :

    {
      CommandDispatcher.allocate((short) 186, 14, 0, 10, this);

      SimEntity[] players = new SimEntity[4];

      slots[4] = players;

      // Slots 10 and 11 get twenty ints, slots 8 and 9 fifty, slots 12 and 13 sixteen; slots 9 and
      // 13 come from Engine.newIntArray, the others from plain new.
      slots[10] = new int[20];
      slots[11] = new int[20];

      int[] table = Engine.newIntArray(50);

      slots[9] = table;

      slots[8] = new int[50];
      slots[13] = Engine.newIntArray(16);
      slots[12] = new int[16];

      // 0xffffffff as an int literal is -1.
      state[9] = 0xffffffff;
      state[3] = 2;
      state[7] = 2;
      flagB = 1;

      state[4] = 0;
      state[6] = 0x80;

      mode = 1;

      // The settings child of kind 127 sits in slot 7. The kind-89 branch reads the game mode
      // from the kind-5 holder instead, slot 7 of the registry in the root's slot 9.
      SimEntity settings = new SimEntity(127);

      slots[7] = settings;

      // Clears the four player positions, then Engine.startSession runs with every slot above
      // assigned.
      for (int i = 0; i < 4; i++) {
        ((SimEntity[]) slots[4])[i] = null;
      }

      Engine.startSession(this);

      break;

    }

    case 177 : {

      CommandDispatcher.allocate((short) 177, 0, 0, 4, this);

      state[0] = 0;
      state[1] = 0;
      state[2] = 0;
      state[3] = 0;

      break;
    }

    case 188 : {

      CommandDispatcher.allocate((short) 188, 0, 0, 0, this);

      break;
    }

    case 189 : {

      CommandDispatcher.allocate((short) 189, 3, 0, 1, this);

      SimEntity[] pool = new SimEntity[20];

      slots[1] = pool;

      SimEntity[] active = new SimEntity[4];

      slots[2] = active;

      SimEntity[] queue = new SimEntity[20];

      slots[0] = queue;

      // Only the pool is filled, with twenty kind-150 entities; the four active and twenty queue
      // positions stay null.
      for (int i = 0; i < 20; i++) {
        ((SimEntity[]) slots[1])[i] = new SimEntity(150);
      }

      break;
    }

    case 190 : {

      CommandDispatcher.allocate((short) 190, 0, 0, 0, this);

      break;
    }

    case 193 : {

      CommandDispatcher.allocate((short) 193, 0, 0, 0, this);

      break;
    }

    case 194 : {

      CommandDispatcher.allocate((short) 194, 0, 0, 1, this);

      mode = 1;

      break;
    }

    case 195 : {

      CommandDispatcher.allocate((short) 195, 3, 0, 0, this);

      slots[1] = null;
      slots[2] = null;

      ByteChunk empty = new ByteChunk();
      ByteChunk path = ByteChunk
          .append(CommandDispatcher.fromString("gamelib").data, empty);

      // Kind 4 takes the default branch of the ByteChunk constructor, which keeps a ByteChunk
      // built from the name and calls Actor.ensureBuffer, not the kind-79 segment reader.
      SimEntity archive = new SimEntity(path, 4);

      slots[0] = archive;

      SimEntity[] nodes = new SimEntity[55];

      slots[1] = nodes;

      int[] dependentLists = new int[55];

      slots[2] = dependentLists;

      break;
    }

    case 197 : {

      CommandDispatcher.allocate((short) 197, 9, 6, 5, this);

      Actor.markActive(this);
      index = -1;

      slots[8] = new int[20];

      slots[6] = new ByteChunk();

      slots[5] = new ByteChunk();

      // Engine.linkChain runs last so it sees the twenty-int array and both ByteChunks.
      Engine.linkChain(this);

      break;
    }

    case 199 : {

      CommandDispatcher.allocate((short) 199, 2, 0, 0, this);

      break;
    }

    case 102 : {

      CommandDispatcher.allocate((short) 102, 2, 0, 2, this);

      Engine.attachDefaults(this);

      // These writes come after Engine.attachDefaults, so they replace whatever it stored in
      // state[0] and state[1]; kind 24 runs attachDefaults without them.
      state[1] = -2;
      state[0] = 1605681;

      break;
    }

    case 96 : {

      CommandDispatcher.allocate((short) 96, 9, 5, 2, this);

      Actor.initState(this);

      break;
    }

    case 105 : {

      CommandDispatcher.allocate((short) 105, 10, 5, 2, this);

      Actor.initState(this);

      // The kind-104 registry has 20 slots and is linked with Engine.linkChain before
      // ByteChunk.updateView runs on this entity.
      SimEntity registry = new SimEntity(104);

      slots[9] = registry;

      Engine.linkChain((SimEntity) slots[9]);

      ByteChunk.updateView(this);

      break;

    }

    case 108 : {

      CommandDispatcher.allocate((short) 108, 4, 0, 0, this);

      slots[1] = new ByteChunk[16];

      for (int i = 0; i < ((ByteChunk[]) slots[1]).length; i++) {
        ((ByteChunk[]) slots[1])[i] = null;
      }

      break;
    }

    case 109 : {

      CommandDispatcher.allocate((short) 109, 0, 0, 0, this);

      break;
    }

    case 104 : {

      CommandDispatcher.allocate((short) 104, 20, 0, 1, this);

      break;
    }

    case 111 : {

      CommandDispatcher.allocate((short) 111, 2, 0, 5, this);

      slots[1] = null;
      state[0] = 0;

      slots[0] = new SimEntity(35);

      ((SimEntity) slots[0]).slots[4] = this;

      slots[1] = new int[13];

      break;
    }

    case 112 :
    case 198 :
      // Kinds 112 and 198 allocate an empty type-112 entity here; the SimEntity constructor builds
      // kind 198 with two pairs and a source.
      CommandDispatcher.allocate((short) 112, 0, 0, 0, this);

      break;

    case 113 :
    case 179 :
    case 181 :
      // Kinds 113, 179 and 181 share this type-113 layout here, while the two-int constructor
      // builds 179 and 181 as characters.
      CommandDispatcher.allocate((short) 113, 4, 1, 0, this);

      Actor.markActive(this);
      index = -1;

      break;

    case 114 :
      CommandDispatcher.allocate((short) 114, 2, 0, 0, this);

      break;

    case 115 :
      CommandDispatcher.allocate((short) 115, 0, 0, 3, this);

      mode = 1;

      break;

    case 122 :
      CommandDispatcher.allocate((short) 122, 6, 2, 5, this);

      // setupWindow runs before state[3] is zeroed, so 0 is the value that remains.
      thesimspool.setupWindow(this);

      state[3] = 0;

      break;

    case 124 :
      CommandDispatcher.allocate((short) 124, 0, 0, 1, this);

      mode = 1;

      break;

    case 125 :
      CommandDispatcher.allocate((short) 125, 1, 0, 3, this);

      slots[0] = null;
      state[1] = 17;

      break;

    case 126 :
      CommandDispatcher.allocate((short) 126, 19, 0, 9, this);

      thesimspool.setupView(1, this);

      break;
    }
  }

  /**
   * The nested checks act as a switch on kind: 149, 46, 161, 181, 6, 100, 142 and 179 each have a
   * branch, and any other kind builds a type-36 view that passes value to setupView, where other
   * constructors pass a fixed 0 or 1.
   */
  public SimEntity (int value, int kind)
  {

    if (kind != 149) {
      if (kind != 46) {
        if (kind != 161) {
          if (kind != 181) {
            if (kind != 6) {
              if (kind != 100) {
                if (kind != 142) {
                  if (kind != 179) {
                    CommandDispatcher.allocate((short) 36, 19, 0, 9, this);

                    thesimspool.setupView(value, this);

                  } else {
                    CommandDispatcher.allocate((short) 179, 10, 3, 1, this);

                    // Engine.initCharacter runs before slots 6, 7 and 8 get their ten byte rows,
                    // three children and two Engine places, and thesimspool.registerCharacter runs
                    // last, once they exist.
                    Engine.initCharacter(value, this);

                    SimEntity[] children = new SimEntity[3];

                    slots[7] = children;

                    Engine[] engines = new Engine[2];

                    slots[8] = engines;

                    slots[6] = new byte[10][];

                    thesimspool.registerCharacter(this);
                  }
                } else {
                  CommandDispatcher.allocate((short) 142, 29, 0, 14, this);

                  thesimspool.setupView(1, this);

                  // Slot 25 gets five null children; state[13] keeps value, and state[10] and
                  // state[11] start at -1.
                  SimEntity[] children = new SimEntity[5];

                  slots[25] = children;

                  state[13] = value;
                  state[10] = -1;
                  state[11] = -1;

                }

              } else {
                CommandDispatcher.allocate((short) 100, 1, 0, 2, this);

                slots[0] = null;

                // value is ORed into the low bits, so 16 gives 0x5000010, and the byte array
                // length is value; a negative value still sets state[1] before the array
                // allocation throws NegativeArraySizeException.
                state[1] = 0x5000000 | value;

                slots[0] = new byte[value];

              }

            } else {
              CommandDispatcher.allocate((short) 6, 0, 0, 3, this);

              // All three state values take value; kind 20 uses (0, 6) to get three zeros.
              state[0] = value;
              state[1] = value;
              state[2] = value;
            }

          } else {
            CommandDispatcher.allocate((short) 181, 6, 2, 1, this);

            Engine.initCharacter(value, this);
          }

        } else {
          CommandDispatcher.allocate((short) 161, 2, 0, 2, this);

          CommandDispatcher.initPlayer(value, this);
        }
      } else {

        CommandDispatcher.allocate((short) 46, 9, 0, 3, this);

        // After initPlayer come 78 kind-0 children, two CommandDispatcher(18, 4) objects in slots
        // 5 and 6 and one more kind-0 child in slot 3; finishSetup runs after all of these.
        CommandDispatcher.initPlayer(value, this);

        SimEntity[] children = new SimEntity[78];

        // Builds 78 fresh kind-0 children every time, each of which runs Actor.clear.
        for (int i = 0; i < 78; i++) {
          children[i] = new SimEntity(0);
        }

        slots[4] = children;
        state[2] = 1;

        slots[5] = new CommandDispatcher(18, 4);

        slots[6] = new CommandDispatcher(18, 4);

        slots[3] = new SimEntity(0);
        Engine.finishSetup(this);

      }
    } else {

      // Kind 169 builds sixteen of these, holding the numbers 0 to 15.
      CommandDispatcher.allocate((short) 149, 0, 0, 1, this);
      state[0] = value;

    }
  }

  public SimEntity (int x, int y, int z, int kind)
  {

    // The kind argument is ignored: each call yields a type-6 entity, like the two-int
    // constructor's kind 6 but with three separate values.
    CommandDispatcher.allocate((short) 6, 0, 0, 3, this);

    state[0] = x;
    state[1] = y;
    state[2] = z;

  }

  public SimEntity (int[] values, int kind)
  {

    switch (kind) {
    default :

      // Any kind but 81 gives type 2 with seven slots, while kind 81 gives eight; both load the
      // values through ByteChunk.loadValues after allocation.
      CommandDispatcher.allocate((short) 2, 7, 0, 3, this);

      ByteChunk.loadValues(values, this);

      break;

    case 81 :

      CommandDispatcher.allocate((short) 81, 8, 0, 3, this);

      ByteChunk.loadValues(values, this);

    }
  }

  public SimEntity (short[] values)
  {

    CommandDispatcher.allocate((short) 147, 3, 0, 1, this);

    CommandDispatcher.allocateInts(this);

    // Stores the caller's array itself, so later changes made through either reference are seen by
    // both.
    slots[2] = values;

  }

  public SimEntity (ByteChunk name, int kind)
  {

    switch (kind) {
    default :

      CommandDispatcher.allocate((short) 4, 3, 0, 0, this);

      // Default branch, also reached by the kind 4 that kind 195 passes: slot 2 is cleared and
      // slot 1 gets a ByteChunk built from name before Actor.ensureBuffer runs.
      slots[2] = null;

      ByteChunk copy = new ByteChunk(name);

      slots[1] = copy;

      Actor.ensureBuffer(this);

      break;

    case 79 :

      CommandDispatcher.allocate((short) 79, 3, 0, 5, this);

      // Slot 0 is a four-byte array and slot 1 the target chunk that Actor.copyStrings fills with
      // the combined path.
      slots[0] = new byte[4];

      ByteChunk target = new ByteChunk();

      slots[1] = target;

      ByteChunk path = (ByteChunk) slots[1];

      // Bytes 47 and 46 are ASCII '/' and '.'; the name is combined with the slash first, and that
      // result with the dot.
      ByteChunk slash = Actor.wrapByte((byte) 47);

      ByteChunk prefixed = ByteChunk.append(name.data, slash);

      ByteChunk dot = Actor.wrapByte((byte) 46);

      ByteChunk full = ByteChunk.append(dot.data, prefixed);

      Actor.copyStrings(full, path);

      // openSegment(0) must run before isStreamOpen is checked; when the stream is not open, the
      // state values from allocate stay as they are and skipBytes is not called.
      Engine.openSegment(0, this);

      if (ByteChunk.isStreamOpen(this)) {

        // 4096 is a provisional value in state[1] and state[4]; both are overwritten below once
        // the two ints are read.
        state[1] = 4096;
        state[4] = state[1];

        int firstLimit = Actor.readInt(this);
        int segmentLimit = Actor.readInt(this);

        state[2] = state[2] + 8;

        // take the segment limit when the first is unset or larger
        if (firstLimit == 0 || segmentLimit < firstLimit) {
          firstLimit = segmentLimit;
        }

        // firstLimit is now the smaller of the two, or the segment limit when the first was 0:
        // first 1000 and segment 512 give 512, first 300 and segment 512 give 300, first 0 gives
        // 512. state[3] and state[4] take it, state[1] the segment limit.
        state[4] = firstLimit;
        state[1] = segmentLimit;
        state[3] = firstLimit;

        thesimspool.skipBytes(0, this);
      }

    }
  }

  public SimEntity (ByteChunk first, ByteChunk second, int kind)
  {

    // The kind is ignored; the first argument goes to slot 1 and the second to slot 0, the reverse
    // of argument order.
    CommandDispatcher.allocate((short) 192, 2, 0, 1, this);

    ByteChunk firstCopy = new ByteChunk(first);

    slots[1] = firstCopy;

    ByteChunk secondCopy = new ByteChunk(second);

    slots[0] = secondCopy;

  }

  /**
   * Private; used only by the kind-15 branch to build its two named copies.
   */
  private SimEntity (ByteChunk name, SimEntity[] blobs, int blobCount, int kind)
  {

    // Type 136 is allocated whatever kind is passed; slot 0 is cleared, then set to the blob array
    // once the name and count are stored.
    CommandDispatcher.allocate((short) 136, 2, 0, 2, this);

    slots[0] = null;

    ByteChunk copy = new ByteChunk(name);

    slots[1] = copy;

    state[0] = blobCount;

    slots[0] = blobs;

  }

  public SimEntity (ByteChunk first, ByteChunk second, ByteChunk third,
      ByteChunk fourth, ByteChunk fifth, Engine owner)
  {

    // Each argument goes to a fixed slot out of argument order: fourth to 0, first to 1, fifth to
    // 2, second to 3, third to 4.
    CommandDispatcher.allocate((short) 162, 5, 0, 0, this);

    ByteChunk firstCopy = new ByteChunk(first);

    slots[1] = firstCopy;

    ByteChunk secondCopy = new ByteChunk(second);

    slots[3] = secondCopy;

    ByteChunk fifthCopy = new ByteChunk(fifth);

    slots[2] = fifthCopy;

    ByteChunk fourthCopy = new ByteChunk(fourth);

    slots[0] = fourthCopy;

    ByteChunk thirdCopy = new ByteChunk(third);

    slots[4] = thirdCopy;

  }

  public SimEntity (ByteChunk name, byte code, int value)
  {

    CommandDispatcher.allocate((short) 34, 3, 0, 4, this);

    // Allocates type 34 and hands the name, code and value to loadEntry with true, while the int
    // constructor sends kind 34 to the empty type-7 case.
    thesimspool.loadEntry(name, code, value, true, this);

  }

  public SimEntity (SimEntity source, int x, int y, int kind)
  {

    // The four state values are zeroed before scaleInto, so any value it does not write stays 0;
    // the kind argument is ignored.
    CommandDispatcher.allocate((short) 177, 0, 0, 4, this);

    state[0] = 0;
    state[1] = 0;
    state[2] = 0;
    state[3] = 0;

    CommandDispatcher.scaleInto(source, x, y, this);

  }

  public SimEntity (SimEntity source, int value, int kind)
  {

    CommandDispatcher.allocate((short) 107, 3, 0, 3, this);

    // The kind is ignored; this always allocates type 107 and calls setupSequence with false.
    thesimspool.setupSequence(source, value, false, this);

  }

  public SimEntity (SimEntity first, SimEntity second, int kind)
  {

    // Slots 2 and 3 get 27-int tables from Engine.newIntArray; first goes to slot 1 and second to
    // slot 0, reversed as in the two-ByteChunk constructor. The kind is ignored.
    CommandDispatcher.allocate((short) 176, 4, 0, 0, this);

    int[] firstTable = Engine.newIntArray(27);

    slots[2] = firstTable;

    int[] secondTable = Engine.newIntArray(27);

    slots[3] = secondTable;

    slots[1] = first;
    slots[0] = second;

  }

  public SimEntity (SimEntity screen, SimEntity view, SimEntity match,
      int kind)
  {

    // Each case hands the three entities to ByteChunk.setTriple right after allocate, and any
    // extra writes come after it, so values such as state[0] = -1 for kinds 83 and 86 replace what
    // it set. Listed kinds allocate their own code with three slots; any other kind gives type 45
    // with four.
    switch (kind) {
    default :

      CommandDispatcher.allocate((short) 45, 4, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 12 :

      CommandDispatcher.allocate((short) 12, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 13 :

      CommandDispatcher.allocate((short) 13, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 19 :

      CommandDispatcher.allocate((short) 19, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 22 :

      CommandDispatcher.allocate((short) 22, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 39 :

      CommandDispatcher.allocate((short) 39, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 76 :

      CommandDispatcher.allocate((short) 76, 3, 0, 1, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 83 :

      CommandDispatcher.allocate((short) 83, 3, 0, 1, this);

      ByteChunk.setTriple(screen, view, match, this);

      state[0] = -1;

      break;

    case 86 :

      CommandDispatcher.allocate((short) 86, 3, 0, 1, this);

      ByteChunk.setTriple(screen, view, match, this);

      state[0] = -1;

      break;

    case 152 :

      CommandDispatcher.allocate((short) 152, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 159 :

      CommandDispatcher.allocate((short) 159, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 163 :

      CommandDispatcher.allocate((short) 163, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 196 :

      CommandDispatcher.allocate((short) 196, 3, 0, 1, this);

      ByteChunk.setTriple(screen, view, match, this);

      break;

    case 63 :

      CommandDispatcher.allocate((short) 63, 3, 0, 0, this);

      ByteChunk.setTriple(screen, view, match, this);

      mode = 1;

      break;

    case 133 :

      CommandDispatcher.allocate((short) 133, 3, 0, 3, this);

      ByteChunk.setTriple(screen, view, match, this);

      state[1] = -1;

    }
  }

  public SimEntity (SimEntity source, int kind)
  {

    switch (kind) {
    default : {

      // Default branch: source goes in slot 0 and a 32000-int array from Engine.newIntArray in
      // slot 1, with state[1] and state[2] at -1; kind 123 builds one of these as its buffer by
      // passing 164.
      CommandDispatcher.allocate((short) 164, 2, 0, 3, this);

      slots[1] = null;
      slots[0] = source;
      state[1] = -1;
      state[2] = -1;

      slots[1] = Engine.newIntArray(32000);

      break;
    }

    case 6 :

      CommandDispatcher.allocate((short) 6, 0, 0, 3, this);

      // Copies the first three state values of source, which must have at least three, as another
      // kind-6 entity does.
      state[0] = source.state[0];
      state[1] = source.state[1];
      state[2] = source.state[2];

      break;

    case 20 : {

      CommandDispatcher.allocate((short) 20, 7, 0, 6, this);

      int[][] matrix = thesimspool.newIntMatrix(3, 4);

      slots[6] = matrix;

      slots[0] = new boolean[3];
      slots[5] = source;

      slots[3] = new SimEntity(0, 6);

      slots[1] = new SimEntity(0, 6);

      slots[2] = new SimEntity(0, 6);

      state[2] = 0;
      state[3] = 0;
      state[4] = 0;
      state[5] = 0;
      state[1] = 0;

      slots[4] = new CommandDispatcher(17, 4);

      // source must hold an array of four CommandDispatcher objects in slot 1, as kind 31 builds
      // for its cushions; their edges are read as minimum and maximum X, then minimum and maximum
      // Z.
      int minX = ((CommandDispatcher[]) source.slots[1])[0].edge;
      int maxX = ((CommandDispatcher[]) source.slots[1])[1].edge;
      int minZ = ((CommandDispatcher[]) source.slots[1])[2].edge;
      int maxZ = ((CommandDispatcher[]) source.slots[1])[3].edge;

      // Only the maximum is halved before adding, so with minX 0 and maxX 65536 state[2] is 32768.
      state[2] = minX + (maxX >> 1);
      state[3] = minZ + (maxZ >> 1);

      // Subtraction binds tighter than the shift, so the width minus both 2171 insets is halved:
      // with minX 0 and maxX 65536 this is (65536 - 2171 - 2171) >> 1 = 30597.
      state[4] = maxX - 2171 - (minX + 2171) >> 1;
      state[5] = maxZ - 2171 - (minZ + 2171) >> 1;

      break;
    }

    case 31 : {

      CommandDispatcher.allocate((short) 31, 4, 0, 9, this);

      // Sixteen, six and four CommandDispatcher places go in slots 0, 2 and 1; slot 3 keeps
      // source.
      slots[0] = new CommandDispatcher[16];
      slots[2] = new CommandDispatcher[6];
      slots[1] = new CommandDispatcher[4];

      // These two values, 65536 and 131072, are the edges handed to the maxX and maxZ cushions
      // below.
      state[8] = 0x10000;
      state[2] = 0x20000;

      slots[3] = source;

      new SimEntity(0, 6);

      state[6] = 0;
      state[4] = 0;
      state[3] = 0;
      state[5] = 0;

      for (int i = 0; i < 16; i++) {

        CommandDispatcher dispatcher = new CommandDispatcher(i, 4);

        ((CommandDispatcher[]) slots[0])[i] = dispatcher;

      }

      // Edge ids start 16 after the current counter, past the 16 dispatchers built above. The four
      // border dispatchers take the next four ids, the six definePocket calls use blocks of 5, and
      // the final + 30 reserves the six edge blocks.
      state[7] = state[7] + 16;

      // state[7]++ passes the current id and then advances it: if state[7] were 0 before the +16,
      // the cushions get ids 16 to 19, the pockets start at 20, 25, 30, 35, 40 and 45, and
      // state[7] ends at 50.
      CommandDispatcher minXCushion = new CommandDispatcher(state[7]++, 0, 0, 1);

      ((CommandDispatcher[]) slots[1])[0] = minXCushion;

      CommandDispatcher maxXCushion = new CommandDispatcher(state[7]++, 1, state[8],
          1);

      ((CommandDispatcher[]) slots[1])[1] = maxXCushion;

      CommandDispatcher minZCushion = new CommandDispatcher(state[7]++, 2, 0, 1);

      ((CommandDispatcher[]) slots[1])[2] = minZCushion;

      CommandDispatcher maxZCushion = new CommandDispatcher(state[7]++, 3, state[2],
          1);

      ((CommandDispatcher[]) slots[1])[3] = maxZCushion;

      // The inner limits sit 2171 inside each cushion edge: plus on the minimum sides, minus on
      // the maximum sides.
      state[6] = ((CommandDispatcher[]) slots[1])[2].edge + 2171;
      state[4] = ((CommandDispatcher[]) slots[1])[3].edge - 2171;
      state[3] = ((CommandDispatcher[]) slots[1])[1].edge - 2171;
      state[5] = ((CommandDispatcher[]) slots[1])[0].edge + 2171;

      int idBase = state[7];

      // The six pockets take indexes 0, 1, 4, 5, 2 and 3 in call order, each with an id block five
      // above the one before.
      CommandDispatcher.definePocket(idBase, 0, 6766, 0, 0, 6766, 162422, 146409,
          3526, this);

      CommandDispatcher.definePocket(idBase = idBase + 5, 1, 65536, 6766, 58770, 0,
          59478, 43465, 3526, this);

      CommandDispatcher.definePocket(idBase = idBase + 5, 4, 0, 124306, 6766, 131072,
          265365, 249352, 3526, this);

      CommandDispatcher.definePocket(idBase = idBase + 5, 5, 58770, 131072, 65536,
          124306, 368309, 352296, 3526, this);

      CommandDispatcher.definePocket(idBase = idBase + 5, 2, 0, 60336, 0, 70736,
          220757, 191017, 0, this);

      idBase += 5;

      CommandDispatcher.definePocket(idBase, 3, 65536, 70736, 65536, 60336, 14870,
          396904, 0, this);

      state[7] = state[7] + 30;

      // The millisecond clock is cut to its low 32 bits, so the stored value can be negative; it
      // goes in state[0] of the active context.
      int now = (int) System.currentTimeMillis();

      CommandDispatcher.activeContext.state[0] = now;

      break;
    }

    case 89 : {

      CommandDispatcher.allocate((short) 89, 4, 0, 12, this);

      slots[0] = new boolean[16];
      slots[2] = source;

      state[9] = 4;
      state[10] = 4;
      state[4] = 18;
      state[3] = 0;
      state[5] = 0;
      state[8] = 1;

      // The kind-92 table keeps this entity in its slot 0, gets an 18-int array and runs
      // finishSetup.
      SimEntity table = new SimEntity(this, 92);

      slots[1] = table;

      for (int i = 0; i < 16; i++) {
        ((boolean[]) slots[0])[i] = false;
      }

      // In a challenge (rule set 3 of the source) the game mode chooses the challenge, where
      // modes 4 to 15 each map to one kind. Any other mode or rule set leaves slots[3] null.
      if (thesimspool.getRuleSet((SimEntity) slots[2]) == 3) {

        // A null slot 9 on the root throws NullPointerException when its slot 7 is read.
        SimEntity registry = ((SimEntity) Engine.getRoot().slots[9]);
        SimEntity holder = (SimEntity) registry.slots[7];
        SimEntity match = ByteChunk.getFirstChild(holder);

        int gameMode = CommandDispatcher.getGameMode(match);

        switch (gameMode) {
        case 4 : {
          SimEntity challenge = new SimEntity(124);

          slots[3] = challenge;
          break;
        }
        case 5 : {
          SimEntity challenge = new SimEntity(52);

          slots[3] = challenge;
          break;
        }
        case 6 : {
          SimEntity challenge = new SimEntity(115);

          slots[3] = challenge;
          break;
        }
        case 7 : {
          SimEntity challenge = new SimEntity(30);

          slots[3] = challenge;
          break;
        }
        case 8 : {
          SimEntity challenge = new SimEntity(64);

          slots[3] = challenge;
          break;
        }
        case 9 : {
          SimEntity challenge = new SimEntity(145);

          slots[3] = challenge;
          break;
        }
        case 10 : {
          SimEntity challenge = new SimEntity(194);

          slots[3] = challenge;
          break;
        }
        case 11 : {
          SimEntity challenge = new SimEntity(128);

          slots[3] = challenge;
          break;
        }
        case 12 : {
          SimEntity challenge = new SimEntity(95);

          slots[3] = challenge;
          break;
        }
        case 13 : {
          SimEntity challenge = new SimEntity(185);

          slots[3] = challenge;
          break;
        }
        case 14 : {
          SimEntity challenge = new SimEntity(50);

          slots[3] = challenge;
          break;
        }
        case 15 : {
          SimEntity challenge = new SimEntity(65);

          slots[3] = challenge;
          break;
        }
        default :
          break;
        }
      }

      break;
    }

    case 182 :
      // Same kind number as the int constructor's shared 141 case, but this allocates type 182
      // with 35 slots and fills them from source through Actor.initContainer.
      CommandDispatcher.allocate((short) 182, 35, 1, 0, this);

      Actor.initContainer(source, this);

      break;

    case 92 :
      CommandDispatcher.allocate((short) 92, 2, 0, 1, this);

      slots[1] = new int[18];
      slots[0] = source;

      Engine.finishSetup(this);

      break;

    case 97 : {

      // Unlike the int constructor's kind 97, which shares type 16, this allocates type 97 with 17
      // slots and builds its children after Actor.initialize.
      CommandDispatcher.allocate((short) 97, 17, 0, 8, this);

      Actor.initialize(this);

      slots[15] = new ByteChunk[49];
      slots[10] = new SimEntity[14];

      SimEntity[] pair = new SimEntity[2];

      for (int i = 0; i < 2; i++) {

        pair[i] = new SimEntity(8);
      }

      slots[14] = pair;
      slots[13] = source;

      // The ticker is built with false, while the int constructor's kind 119 passes true to
      // initTimer.
      SimEntity ticker = new SimEntity(false, 119);

      slots[16] = ticker;

      state[5] = -1;
      state[6] = -1;
      state[7] = -1;
      state[4] = 4;

      // links is a kind-198 entity from this constructor, keeping source in its slot 2 beside two
      // empty pairs.
      SimEntity links = new SimEntity(source, 198);

      slots[7] = links;

      slots[12] = null;

      slots[8] = new SimEntity(108);

      for (int i = 0; i < ((SimEntity[]) slots[10]).length; i++) {
        ((SimEntity[]) slots[10])[i] = null;
      }

      break;
    }

    case 123 : {

      CommandDispatcher.allocate((short) 123, 15, 0, 3, this);

      slots[14] = null;

      // Slot 0 holds twenty null entities; slot 10 keeps source, whose slot 5 is read below.
      slots[0] = new SimEntity[20];

      int[] firstTable = Engine.newIntArray(256);

      slots[13] = firstTable;

      int[] secondTable = Engine.newIntArray(256);

      slots[12] = secondTable;

      slots[10] = source;
      state[1] = 0;
      mode = 1;

      SimEntity pool = new SimEntity(189);

      slots[1] = pool;
      state[2] = 0;

      SimEntity firstMatrix = new SimEntity(57);

      slots[2] = firstMatrix;

      SimEntity secondMatrix = new SimEntity(57);

      slots[3] = secondMatrix;

      slots[4] = new SimEntity(6);

      slots[5] = new SimEntity(6);

      slots[8] = new SimEntity(6);

      slots[7] = new SimEntity(6);

      slots[6] = new SimEntity(6);

      slots[9] = new SimEntity(6);

      // Both kind-57 matrices get setIdentity(16) right after creation.
      CommandDispatcher.setIdentity(16, (SimEntity) slots[2]);
      CommandDispatcher.setIdentity(16, (SimEntity) slots[3]);

      // state[0] copies state[7] of source's slot-5 entity and sizes a triangular array: row r
      // holds r + 1 ints set to 0xffff0000, which is -65536, so 3 gives rows of 1, 2 and 3 ints,
      // six in all. A negative count throws NegativeArraySizeException.
      state[0] = ((SimEntity) ((SimEntity) slots[10]).slots[5]).state[7];

      slots[14] = new int[state[0]][];

      for (int row = 0; row < state[0]; row++) {

        ((int[][]) slots[14])[row] = new int[row + 1];

        for (int column = 0; column < row + 1; column++) {
          ((int[][]) slots[14])[row][column] = 0xffff0000;
        }
      }

      int firstInput = 0;
      int secondInput = 0;

      // Entry i of slot 13 is isqrt(16, 64 * i) and of slot 12 isqrt(16, 256 * i); the last inputs
      // are 16320 and 65280.
      for (int i = 0; i < 256; i++) {

        ((int[]) slots[13])[i] = Actor.isqrt(16, firstInput);
        ((int[]) slots[12])[i] = Actor.isqrt(16, secondInput);

        firstInput += 64;
        secondInput += 256;
      }

      // The buffer is a kind-164 entity from the default case, built on source's slot 5.
      SimEntity buffer = new SimEntity(
          (SimEntity) ((SimEntity) slots[10]).slots[5], 164);

      slots[11] = buffer;

      break;

    }

    case 168 : {

      CommandDispatcher.allocate((short) 168, 73, 2, 1, this);

      // Slots 5, 8 and 20 are written below as boolean, SimEntity and ByteChunk arrays without
      // being created here, so they must exist once initContainer returns.
      Actor.initContainer(source, this);

      int[][] matrix = thesimspool.newIntMatrix(58, 4);

      slots[68] = matrix;
      slots[72] = new short[58][4];

      // rowCount is read once; a value of 0 leaves slot 71 an empty array.
      int rows = CommandDispatcher.rowCount;

      short[][] rowData = new short[rows][];

      for (int i = 0; i < rows; i++) {
        rowData[i] = new short[3];
      }

      slots[71] = rowData;
      slots[61] = new Engine[9];

      state[0] = 0xa60000;

      slots[36] = new SimEntity(6);

      slots[37] = new SimEntity(6);

      slots[38] = new SimEntity(6);

      // windowed is 1 when CommandDispatcher.isFullscreen returns false.
      int windowed = 0;
      if (!CommandDispatcher.isFullscreen(this)) {
        windowed = 1;
      }

      for (int i = 0; i < 16; i++) {

        SimEntity layer;

        byte layerIndex = 0;

        if (i >= 16) {
          layerIndex = 10;
        } else if (windowed != 0) {

          // Windowed, layer 0 gets index 0, layers 1 to 7 get 1, layer 8 gets 8 and 9 to 15 get 3;
          // in full screen layers 0 to 8 take their own number and 9 to 15 take the number minus
          // 8, e.g. layer 12 gets 4.
          if (i != 0) {
            if (i < 8) {
              layerIndex = 1;
            } else if (i != 8) {
              layerIndex = 3;
            } else {
              layerIndex = 8;
            }
          } else {
            layerIndex = 0;
          }
        } else if (i < 9) {
          layerIndex = (byte) i;
        } else {
          layerIndex = (byte) (i - 8);
        }

        // Each layer is a kind-29 entity from the three-int constructor holding i and its layer
        // index, and a ByteChunk built from i goes in the matching position of slot 20.
        layer = new SimEntity(i, layerIndex, 29);

        ((SimEntity[]) slots[8])[i] = layer;

        ByteChunk chunk = new ByteChunk(i);

        ((ByteChunk[]) slots[20])[i] = chunk;
      }

      for (int i = 0; i < 6; i++) {
        ((boolean[]) slots[5])[i] = false;
      }

      // The overlay uses layer number 17 and index 10, outside the sixteen built in the loop.
      SimEntity overlay = new SimEntity(17, 10, 29);

      slots[6] = overlay;

      slots[39] = new SimEntity(6);

      SimEntity quaternion = new SimEntity(177);

      slots[35] = quaternion;

      break;
    }

    case 177 :

      // Copies all four state values of source, which must have at least four, as another kind-177
      // entity does.
      CommandDispatcher.allocate((short) 177, 0, 0, 4, this);

      state[0] = source.state[0];
      state[1] = source.state[1];
      state[2] = source.state[2];
      state[3] = source.state[3];

      break;

    case 198 : {

      CommandDispatcher.allocate((short) 198, 5, 0, 1, this);

      SimEntity[] firstPair = new SimEntity[2];

      slots[0] = firstPair;

      SimEntity[] secondPair = new SimEntity[2];

      slots[1] = secondPair;
      slots[2] = source;

      state[0] = 0;

      for (int i = 0; i < ((SimEntity[]) slots[0]).length; i++) {
        ((SimEntity[]) slots[0])[i] = null;
      }

      for (int i = 0; i < ((SimEntity[]) slots[1]).length; i++) {
        ((SimEntity[]) slots[1])[i] = null;
      }

      break;
    }

    }

  }

  public SimEntity (boolean flag, int kind)
  {

    // Default: type 103 with mode 1 for true and 0 for false; with false it matches the int
    // constructor's kind 103.
    switch (kind) {
    default :

      CommandDispatcher.allocate((short) 103, 3, 0, 0, this);

      mode = (short) (flag ? 1 : 0);

      break;

    case 119 :

      CommandDispatcher.allocate((short) 119, 10, 5, 7, this);

      ByteChunk.initTimer(flag, this);

      break;

    case 132 :

      CommandDispatcher.allocate((short) 132, 19, 0, 9, this);

      thesimspool.setupView(1, this);

      // Kind 132 here is a 19-slot view with enabled taken from the flag, while the int
      // constructor's kind 132 allocates type-66 tables.
      enabled = (short) (flag ? 1 : 0);

      break;

    case 11 :

      CommandDispatcher.allocate((short) 11, 22, 0, 7, this);

      CommandDispatcher.initTables(this);

      break;

    case 178 :

      // Kind 178 here allocates its own type with 30 slots, where the int constructor allocates
      // type 160 with 21; slots 21 to 24 and 27 to 29 get jagged arrays whose rows stay null.
      CommandDispatcher.allocate((short) 178, 30, 0, 9, this);

      thesimspool.setupView(1, this);

      SimEntity[] children = new SimEntity[6];

      slots[26] = children;

      slots[28] = new short[8][];
      slots[29] = new short[6][];
      slots[27] = new short[3][];
      slots[23] = new byte[8][];
      slots[24] = new byte[6][];
      slots[22] = new byte[3][];
      slots[21] = new byte[2][];

      ready = (short) (flag ? 1 : 0);

      // A kind-61 pair goes in slot 25 and six more kind-61 entities fill the six positions of
      // slot 26.
      SimEntity pair = new SimEntity(61);

      slots[25] = pair;

      for (int i = 0; i < 6; i++) {

        SimEntity child = new SimEntity(61);

        ((SimEntity[]) slots[26])[i] = child;

      }

      break;

    }
  }

}

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The first start, with no store, keeps the defaults; each exit writes the older of the two copies;
 * the newer copy that holds valid data is read, a spoilt newer one gives way to the older.
 */
public class SaveCopiesTest {
    @Test
    public void newerValidCopyIsRead() throws Exception {
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            assertEquals("no store yet: defaults", 1, options().flagB);
            // flagB is cleared so the saved copy differs from the defaults; it stays 0 in every
            // copy after this.
            options().flagB = 0;
        }
        Restart.stop();
        // Exits alternate between the copies: a2, then a1, then a2.
        assertEquals("a2", written());

        Restart.start();
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            assertEquals(0, options().flagB);
            assertEquals(0, options().ready);
            // ready changes at each exit so the copies can be told apart: a1 gets 1, then a2 gets
            // 0.
            options().ready = 1;
        }
        Restart.stop();
        assertEquals("a1", written());

        Restart.start();
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            // a1 (ready 1) was written after a2 (ready 0), so reading 1 shows the newer copy won.
            assertEquals("the newer copy is read", 1, options().ready);
            options().ready = 0;
        }
        Restart.stop();
        assertEquals("a2", written());

        // Now a2 is newest with ready 0; once it is spoilt, reading ready 1 shows a1 was used.
        spoil("a2");
        Restart.start();
        GameHarness.bootToMenu(60000);
        synchronized (GameHarness.lock()) {
            assertEquals("the spoilt newer copy gives way to the older", 1, options().ready);
            assertEquals(0, options().flagB);
        }
    }

    private static SimEntity options() {
        return GameHarness.registry(16);
    }

    // The copy written last: the one in use, store.slots[0].
    private static String written() {
        return CommandDispatcher.toText((ByteChunk) ((SimEntity) Restart.store().slots[0]).slots[1]);
    }

    private static void spoil(String name) throws Exception {
        // In MIDP, openRecordStore with false throws if the store does not exist, so the copy must
        // already have been written.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        // One flipped bit must be enough for the copy to fail its check; the record must be longer
        // than 20 bytes.
        data[20] ^= 1;
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }
}

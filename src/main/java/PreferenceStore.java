/*
 * Keeps small saved values in record stores, one store per key, with the value as its single
 * record. The write methods encode a value with DataOutputStream and hand the bytes to writeBytes.
 * writeBytes creates the store on first use and otherwise overwrites record 1. readBytes opens a
 * store without creating it, so a key that was never written gives null. The read methods decode
 * such a byte array and treat null as empty, so a missing value comes back as the type's default.
 * Every store that is opened is closed in a finally block.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// stores each saved value as the one record of a record store named by its key
public final class PreferenceStore {

    public static boolean hasKey(String key) {

        // listRecordStores returns null when the suite has no record stores at all, which is why
        // the loop below is guarded.
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(key)) {
                    return true;
                }
            }
        }
        return false;

    }

    // Returns null when the key has never been written.
    public static byte[] readBytes(String key) {

        RecordStore store = null;
        try {
            // Passing false stops the store from being created, so an unwritten key throws here
            // and the catch turns it into null; any other failure gives null as well.
            store = RecordStore.openRecordStore(key, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }

    }

    // Replaces the value kept under the key.
    public static void writeBytes(byte[] bytes, String key) {

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            // A newly created store has no records, and its first added record gets id 1, the id
            // that the else branch and readBytes rely on.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            // The failure is only logged, so the caller gets no sign that the value was not saved.
            System.out.println("Unable to save " + key + ":" + e.toString());
        } finally {
            close(store);
        }

    }

    public static void writeInt(int value, String key) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The value is written as 4 big-endian bytes; for example 1 becomes 00 00 00 01.
            new DataOutputStream(baos).writeInt(value);
        } catch (IOException e) {}
        writeBytes(baos.toByteArray(), key);

    }

    public static void writeString(String value, String key) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // writeUTF puts a 2-byte length before the modified UTF-8 bytes; for example "ab"
            // becomes 00 02 61 62.
            new DataOutputStream(baos).writeUTF(value);
        } catch (IOException e) {}
        writeBytes(baos.toByteArray(), key);

    }

    // The reads decode what DataOutputStream wrote; a missing value gives 0, false or "".
    public static int readInt(byte[] bytes) {

        try {
            // Input that is null or shorter than 4 bytes ends in an EOFException, so the result is
            // 0; any bytes after the first 4 are ignored.
            return input(bytes).readInt();
        } catch (IOException e) {
            return 0;
        }

    }

    /**
     * No matching writer exists here; it decodes the 8 bytes of DataOutputStream.writeLong that
     * callers store through writeBytes.
     */
    public static long readLong(byte[] bytes) {

        try {
            return input(bytes).readLong();
        } catch (IOException e) {
            return 0;
        }

    }

    public static boolean readBoolean(byte[] bytes) {

        try {
            // Any nonzero first byte reads as true.
            return input(bytes).readBoolean();
        } catch (IOException e) {
            return false;
        }

    }

    public static String readString(byte[] bytes) {

        try {
            return input(bytes).readUTF();
        } catch (IOException e) {
            return "";
        }

    }

    private static DataInputStream input(byte[] bytes) {

        // Mapping null to an empty array makes the reads fail with EOF, which they catch, instead
        // of throwing a NullPointerException.
        return new DataInputStream(new ByteArrayInputStream((bytes == null) ? new byte[0] : bytes));

    }

    private static void close(RecordStore store) {

        if (store != null) {
            try {
                // Errors from closing are swallowed so the finally blocks that call this never
                // replace the result or the caught error.
                store.closeRecordStore();
            } catch (Exception e) {}
        }

    }

}

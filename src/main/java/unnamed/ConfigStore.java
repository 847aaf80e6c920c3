/*
 * Keeps the application's settings in one 47-byte record of the "configuracion" record store and
 * copies several of them into SyncState's static fields. Every accessor opens the store, reads
 * record 1 and closes the store in a finally block, so no store handle stays open between calls.
 * Setters read the whole record, change their fields and write it back. initializeRecord builds
 * the record that all the other methods read back. Multi-byte fields are packed big-endian through
 * Utils.
 */
package unnamed;

import java.util.Date;
import java.util.Random;

import javax.microedition.rms.RecordStoreException;

public final class ConfigStore extends RecordStoreBase {
    /**
     * Created on the first getInstance call and then shared by all callers.
     */
    private static ConfigStore instance;

    private ConfigStore() {
        super("configuracion");
    }

    public static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public final void setSettings(byte language, byte timeZone, long summerStart, long summerEnd)
            throws RecordStoreException {
        try {
            open();
            // The whole record is loaded, so fields other than the ones set here keep their stored
            // values.
            byte[] record = readRecord(1);
            record[0] = language;
            // Byte 1 is decoded by getTimeZone: the low bits hold the hour offset, bit 0x40 makes
            // it negative and bit 0x80 enables summer time.
            record[1] = timeZone;
            // The summer-time window bounds sit at offsets 31 and 39; initializeRecord writes -1
            // to mean no window.
            Utils.writeLong(record, (short) 31, summerStart);
            Utils.writeLong(record, (short) 39, summerEnd);
            writeRecord(record, 1);
        } finally {
            closeStore();
        }
    }

    public final void setStatus(byte status) throws RecordStoreException {
        try {
            open();
            byte[] record = readRecord(1);
            record[2] = status;
            // The cached status in SyncState changes before the write, so it is updated even if
            // writeRecord then fails.
            SyncState.flagC = status;
            writeRecord(record, 1);
        } finally {
            closeStore();
        }
    }

    public final void setTimestamps(long firstUseTime, long lastUseTime) throws RecordStoreException {
        try {
            open();
            byte[] record = readRecord(1);
            // Recording the use times also resets the status byte to 0, both in the record and in
            // SyncState.flagC.
            record[2] = 0;
            Utils.writeLong(record, (short) 15, firstUseTime);
            Utils.writeLong(record, (short) 23, lastUseTime);
            writeRecord(record, 1);
            SyncState.flagC = 0;
            SyncState.timeB = firstUseTime;
            SyncState.timeC = lastUseTime;
        } finally {
            closeStore();
        }
    }

    /**
     * Shared by all the getters: each getter call costs one open, read and close of the store.
     */
    private byte[] loadRecord() throws RecordStoreException {
        try {
            open();
            return readRecord(1);
        } finally {
            closeStore();
        }
    }

    public final byte getTimeZone() throws RecordStoreException {
        byte[] record = loadRecord();
        byte flagsByte = record[1];
        long summerStart = Utils.readLong(record, (short) 31);
        long summerEnd = Utils.readLong(record, (short) 39);
        long now = new Date().getTime();
        boolean inSummer = false;
        // Summer applies only when both bounds are set (not -1) and the current time lies strictly
        // between them.
        if (summerStart != -1L && summerEnd != -1L && now > summerStart && now < summerEnd) {
            inSummer = true;
        }
        // SyncState.summerTime becomes -1 only when the window is active and bit 0x80 of byte 1 is
        // set; in every other case it is 0.
        if (inSummer && (flagsByte & 0x80) == 128) {
            SyncState.summerTime = -1;
        } else {
            SyncState.summerTime = 0;
        }
        // Clearing bit 0x80 leaves a non-negative value, and bit 0x40 then marks the sign.
        // Example: a stored 0xC3 becomes 0x43; bit 0x40 is set, so 0x43 & 0xBF gives 3 and the
        // method returns -3.
        byte timeZone = (byte) (flagsByte & ~0x80);
        if ((timeZone & 0x40) == 64) {
            timeZone = (byte) ((timeZone & 0xBF) * -1);
        }
        return timeZone;
    }

    public final byte getLanguage() throws RecordStoreException {
        byte[] record = loadRecord();
        return record[0];
    }

    public final byte getStatus() throws RecordStoreException {
        byte[] record = loadRecord();
        return record[2];
    }

    public final long getCreatedTime() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 3);
    }

    /**
     * Bytes 11 to 14 hold the random int made by initializeRecord and cached as
     * SyncState.hardwareCode.
     */
    public final int getRandomId() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readInt(record, (short) 11);
    }

    public final long getFirstUseTime() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 15);
    }

    public final long getLastUseTime() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 23);
    }

    public final long getSummerStart() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 31);
    }

    public final long getSummerEnd() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 39);
    }

    public final void initializeRecord() throws RecordStoreException {
        try {
            // Layout: byte 0 language, 1 time zone, 2 status, 3 creation time, 11 random int, 15
            // first-use time, 23 last-use time, 31 summer start and 39 summer end. The last long
            // ends at byte 46.
            byte[] record = new byte[47];
            Random random = new Random();
            // The defaults are set in SyncState first and then copied into the record, so the
            // cache and the stored record start out identical.
            SyncState.language = 1;
            SyncState.timeZone = 0;
            SyncState.flagC = -1;
            SyncState.timeA = System.currentTimeMillis();
            SyncState.hardwareCode = Math.abs(random.nextInt());
            SyncState.timeB = 0L;
            SyncState.timeC = 0L;
            record[0] = SyncState.language;
            record[1] = SyncState.timeZone;
            record[2] = SyncState.flagC;
            Utils.writeLong(record, (short) 3, SyncState.timeA);
            Utils.writeInt(record, (short) 11, SyncState.hardwareCode);
            Utils.writeLong(record, (short) 15, SyncState.timeB);
            Utils.writeLong(record, (short) 23, SyncState.timeC);
            Utils.writeLong(record, (short) 31, -1L);
            Utils.writeLong(record, (short) 39, -1L);
            // The store is opened only after the record is built. The finally block closes it even
            // if appending fails.
            open();
            appendRecord(record);
        } finally {
            closeStore();
        }
    }
}

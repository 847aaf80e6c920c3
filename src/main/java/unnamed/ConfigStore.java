package unnamed;

import java.util.Date;
import java.util.Random;

import javax.microedition.rms.RecordStoreException;

public final class ConfigStore extends RecordStoreBase {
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

    public final void setValidPeriod(byte mode, byte flags, long validFrom, long validUntil)
            throws RecordStoreException {
        try {
            open();
            byte[] record = readRecord(1);
            record[0] = mode;
            record[1] = flags;
            Utils.writeLong(record, (short) 31, validFrom);
            Utils.writeLong(record, (short) 39, validUntil);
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

    private byte[] loadRecord() throws RecordStoreException {
        try {
            open();
            return readRecord(1);
        } finally {
            closeStore();
        }
    }

    public final byte readFlags() throws RecordStoreException {
        byte[] record = loadRecord();
        byte flagsByte = record[1];
        long validFrom = Utils.readLong(record, (short) 31);
        long validUntil = Utils.readLong(record, (short) 39);
        long now = new Date().getTime();
        boolean inValidPeriod = false;
        if (validFrom != -1L && validUntil != -1L && now > validFrom && now < validUntil) {
            inValidPeriod = true;
        }
        if (inValidPeriod && (flagsByte & 0x80) == 128) {
            SyncState.flagD = -1;
        } else {
            SyncState.flagD = 0;
        }
        byte mode = (byte) (flagsByte & ~0x80);
        if ((mode & 0x40) == 64) {
            mode = (byte) ((mode & 0xBF) * -1);
        }
        return mode;
    }

    public final byte getMode() throws RecordStoreException {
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

    public final long getValidFrom() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 31);
    }

    public final long getValidUntil() throws RecordStoreException {
        byte[] record = loadRecord();
        return Utils.readLong(record, (short) 39);
    }

    public final void initializeRecord() throws RecordStoreException {
        try {
            byte[] record = new byte[47];
            Random random = new Random();
            SyncState.flagA = 1;
            SyncState.flagB = 0;
            SyncState.flagC = -1;
            SyncState.timeA = System.currentTimeMillis();
            SyncState.hardwareCode = Math.abs(random.nextInt());
            SyncState.timeB = 0L;
            SyncState.timeC = 0L;
            record[0] = SyncState.flagA;
            record[1] = SyncState.flagB;
            record[2] = SyncState.flagC;
            Utils.writeLong(record, (short) 3, SyncState.timeA);
            Utils.writeInt(record, (short) 11, SyncState.hardwareCode);
            Utils.writeLong(record, (short) 15, SyncState.timeB);
            Utils.writeLong(record, (short) 23, SyncState.timeC);
            Utils.writeLong(record, (short) 31, -1L);
            Utils.writeLong(record, (short) 39, -1L);
            open();
            appendRecord(record);
        } finally {
            closeStore();
        }
    }
}

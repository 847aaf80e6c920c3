/*
 * Keeps one race's results record in memory and persists it. selectRecord loads record raceIndex +
 * 1 into a 155-byte buffer, getters copy fields out of that buffer, and each setter patches it and
 * writes the whole record back at once. A single shared instance opens the store on first use, and
 * shutdown and reopen close and reopen it. populateFromResource fills the store from a bundled
 * file, and writeRecords overwrites a run of records from one concatenated byte block.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Record layout (155 bytes): the 8 places of practice 1, 2 and 3, eight 13-byte
 * qualifying entries (the driver followed by the Q1, Q2 and Q3 times), the race's
 * 22 places at 128, the fastest lap's driver at 150 and its time at 151.
 */
public final class ResultsStore extends RecordStoreBase {

    /**
     * Record id of the buffered race: race index plus one, because record ids start at 1; it is 0
     * until something is selected or written.
     */
    private byte recordIndex;

    private byte[] data;

    private static ResultsStore instance;

    private ResultsStore() throws RecordStoreException {
        super("resultados");
        open();
        // Sized to the record layout; loadRecord later replaces this array with the one read from
        // the store.
        data = new byte[155];
    }

    public static ResultsStore getInstance() throws RecordStoreException {
        if (instance == null) {
            instance = new ResultsStore();
        }
        return instance;
    }

    public final void shutdown() {
        closeStore();
    }

    public final void reopen() throws RecordStoreException {
        open();
    }

    public final void selectRecord(byte raceIndex) throws RecordStoreException {
        // Skips the store read when that race is already buffered; for example, raceIndex 4 maps
        // to record id 5.
        if (recordIndex != raceIndex + 1) {
            recordIndex = (byte) (raceIndex + 1);
            loadRecord();
        }
    }

    private void loadRecord() throws RecordStoreException {
        data = readRecord(recordIndex);
    }

    private void saveRecord() throws RecordStoreException {
        writeRecord(data, recordIndex);
    }

    public final void writeRecords(byte[] input, byte offset) throws RecordStoreException {
        // Covers every race from offset to the last. With 18 circuits and offset 15, amount is 3,
        // and records 16, 17 and 18 receive the input slices starting at 0, 155 and 310, so input
        // must hold amount * 155 bytes.
        byte amount = (byte) (RaceData.circuits.length - offset);
        recordIndex = (byte) (offset + 1);
        for (byte i = 0; i < amount; i++) {
            // The same buffer is reused for each slice, and saveRecord writes it under the current
            // recordIndex.
            System.arraycopy(input, i * 155, data, 0, 155);
            saveRecord();
            recordIndex++;
        }
    }

    public final void erase() throws RecordStoreException {
        deleteStore();
    }

    public final void populateFromResource() throws RecordStoreException {
        try {
            // Records are appended in file order, so on a new, empty store the i-th record gets id
            // i + 1, which matches selectRecord's mapping.
            RecordReader reader = new RecordReader("/res/bd.bin");
            byte[][] records = reader.readAll();

            for (byte i = 0; i < records.length; i++) {
                appendRecord(records[i]);
            }
        } catch (RecordStoreException e) {
            // Failures are printed and swallowed, so any records appended before the failure
            // remain in the store.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final byte[] getPractice1() {
        byte[] arr = new byte[8];
        System.arraycopy(data, 0, arr, 0, 8);
        return arr;
    }

    public final byte[] getPractice2() {
        byte[] arr = new byte[8];
        System.arraycopy(data, 8, arr, 0, 8);
        return arr;
    }

    public final byte[] getPractice3() {
        byte[] arr = new byte[8];
        System.arraycopy(data, 16, arr, 0, 8);
        return arr;
    }

    /**
     * Takes only the first byte of each 13-byte qualifying entry, the driver, at offsets 24, 37,
     * 50 and so on up to 115.
     */
    public final byte[] getQualifying() {
        byte[] arr = new byte[8];
        short index = 24;
        for (byte i = 0; i < 8; i++) {
            arr[i] = data[index];
            index += 13;
        }
        return arr;
    }

    public final int[][] getQualifyingTimes() {
        int[][] arr = new int[8][3];
        // Times start one byte after each driver byte: entry i's three ints are at 25 + 13i, plus
        // 4 and plus 8.
        short index = 25;
        for (byte i = 0; i < 8; i++) {
            arr[i][0] = Utils.readInt(data, index);
            arr[i][1] = Utils.readInt(data, (short) (index + 4));
            arr[i][2] = Utils.readInt(data, (short) (index + 8));
            index += 13;
        }
        return arr;
    }

    public final byte[] getRace() {
        byte[] arr = new byte[22];
        // The race places follow the eight qualifying entries, which end at 24 + 8 * 13 = 128.
        System.arraycopy(data, 128, arr, 0, 22);
        return arr;
    }

    public final byte getFastestLapDriver() {
        return data[150];
    }

    public final int getFastestLapTime() {
        // Bytes 151 to 154 are the last four bytes of the 155-byte record.
        return Utils.readInt(data, (short) 151);
    }

    public final void setPractice1(byte[] arr) throws RecordStoreException {
        // Only the first eight bytes of arr are used, and the whole record is stored right after
        // the patch.
        System.arraycopy(arr, 0, data, 0, 8);
        saveRecord();

    }

    public final void setPractice2(byte[] arr) throws RecordStoreException {
        System.arraycopy(arr, 0, data, 8, 8);
        saveRecord();

    }

    public final void setPractice3(byte[] arr) throws RecordStoreException {
        System.arraycopy(arr, 0, data, 16, 8);
        saveRecord();

    }

    public final void setQualifying(byte[] arr) throws RecordStoreException {
        short index = 24;
        for (byte i = 0; i < 8; i++) {
            data[index] = arr[i];
            index += 13;
        }
        saveRecord();
    }

    public final void setQualifyingTime(int position, int session, int value) throws RecordStoreException {
        // position counts from 0 and session runs from 1 to 3; position 2, session 3 writes at 25
        // + 26 + 8 = 59. Any other session value changes nothing but still saves the record.
        int base = 25 + 13 * position;

        switch (session) {
            case 1: {
                Utils.writeInt(data, (short) base, value);
                break;
            }
            case 2: {
                Utils.writeInt(data, (short) (base + 4), value);
                break;
            }
            case 3: {
                Utils.writeInt(data, (short) (base + 8), value);
                break;
            }
            default: {
                break;
            }
        }

        saveRecord();
    }

    public final void setRace(byte[] arr) throws RecordStoreException {
        System.arraycopy(arr, 0, data, 128, 22);
        saveRecord();
    }

    public final void setFastestLapDriver(byte val) throws RecordStoreException {
        data[150] = val;
        saveRecord();
    }

    public final void setFastestLapTime(int val) throws RecordStoreException {
        Utils.writeInt(data, (short) 151, val);
        saveRecord();
    }
}

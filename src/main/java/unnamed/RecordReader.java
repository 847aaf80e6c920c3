/*
 * Reads fixed 155-byte records from a resource into an array with one slot per entry of
 * RaceData.circuits. When fewer records than circuits are requested, the remaining slots are
 * filled with one shared array of -1 bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordReader {
    private String resourcePath;

    public RecordReader(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public final byte[][] readAll() throws IOException {
        // A count of 0 means one record is read for each circuit.
        return readRecords((byte) 0);
    }

    private byte[][] readRecords(byte count) throws IOException {
        InputStream inputStream = null;
        byte[][] records = null;
        try {
            inputStream = getClass().getResourceAsStream(resourcePath);
            byte recordCount = count > 0 ? count : (byte) RaceData.circuits.length;
            records = new byte[RaceData.circuits.length][];
            for (int i = 0; i < recordCount; i++) {
                byte[] record = new byte[155];
                // readFully blocks until all 155 bytes are read and throws EOFException if the
                // resource ends first.
                new DataInputStream(inputStream).readFully(record, 0, 155);
                records[i] = record;
            }
            if (recordCount < RaceData.circuits.length) {
                // The same filler array goes into every remaining slot, so a change to one of them
                // shows in all of them.
                byte[] emptyRecord = new byte[155];
                for (int i = 0; i < emptyRecord.length; i++) {
                    emptyRecord[i] = -1;
                }
                for (int i = recordCount; i < RaceData.circuits.length; i++) {
                    records[i] = emptyRecord;
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return records;
    }
}

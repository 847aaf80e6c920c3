/*
 * Static helpers used across the program: clearing LCDUI lists, small array searches and a sort,
 * record store lookup, and big-endian packing of ints and longs into byte arrays, as used by the
 * ConfigStore record. It also covers font-aware text wrapping, image loading, sprite-frame
 * cropping and lap times packed into one int.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class Utils {
    public static void clearList(List list) {
        // Deletes the first element over and over until the list is empty.
        while (list.size() > 0) {
            list.delete(0);
        }
    }

    public static boolean contains(byte value, byte[] array) {
        for (byte i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index whose entry ends with suffix, or -1 when none does.
     */
    public static byte indexOfSuffix(String suffix, String[] array) {
        for (byte i = 0; i < array.length; i++) {
            if (array[i].endsWith(suffix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts (id, value) rows by value, largest first, and swaps both columns together. Example:
     * {{1,5},{2,9}} becomes {{2,9},{1,5}}. Rows with equal values are never swapped with each
     * other directly, but the sort does not keep their order.
     */
    public static void sortByValue(short[][] data) {
        for (byte i = 0; i < data.length; i++) {
            for (byte j = (byte) (i + 1); j < data.length; j++) {
                if (data[j][1] > data[i][1]) {
                    short tempId = data[i][0];
                    data[i][0] = data[j][0];
                    data[j][0] = tempId;
                    short tempValue = data[i][1];
                    data[i][1] = data[j][1];
                    data[j][1] = tempValue;
                }
            }
        }
    }

    public static boolean recordStoreExists(String name) {
        boolean found = false;
        String[] stores;
        // listRecordStores returns null when the MIDlet suite owns no record stores, and that
        // counts as not found.
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (byte i = 0; !found && (i < stores.length); i++) {
                if (name.equals(stores[i])) {
                    found = true;
                }
            }
        }
        return found;
    }

    public static long readLong(byte[] data, short offset) {
        // Big-endian: the top byte keeps its sign, and the other seven are masked to 0–255 before
        // shifting, which reverses writeLong.
        return ((long) data[offset] << 56)
                + ((long) (data[offset + 1] & 0xFF) << 48)
                + ((long) (data[offset + 2] & 0xFF) << 40)
                + ((long) (data[offset + 3] & 0xFF) << 32)
                + ((long) (data[offset + 4] & 0xFF) << 24)
                + ((data[offset + 5] & 0xFF) << 16)
                + ((data[offset + 6] & 0xFF) << 8)
                + (data[offset + 7] & 0xFF);
    }

    public static void writeLong(byte[] data, short offset, long value) {
        // Writes the most significant byte first into data[offset] through data[offset+7]; the
        // array needs eight bytes from offset onward.
        data[offset] = (byte) (value >>> 56 & 0xFF);
        data[offset + 1] = (byte) (value >>> 48 & 0xFF);
        data[offset + 2] = (byte) (value >>> 40 & 0xFF);
        data[offset + 3] = (byte) (value >>> 32 & 0xFF);
        data[offset + 4] = (byte) (value >>> 24 & 0xFF);
        data[offset + 5] = (byte) (value >>> 16 & 0xFF);
        data[offset + 6] = (byte) (value >>> 8 & 0xFF);
        data[offset + 7] = (byte) (value & 0xFF);
    }

    public static short readShort(byte[] data, short offset) {
        // Same big-endian order as readLong; only the first byte carries the sign.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
    }

    public static int readInt(byte[] data, short offset) {
        // Same big-endian order; the first byte's sign becomes the sign of the result, which
        // reverses writeInt.
        return (data[offset] << 24)
                + ((data[offset + 1] & 0xFF) << 16)
                + ((data[offset + 2] & 0xFF) << 8)
                + (data[offset + 3] & 0xFF);
    }

    public static void writeInt(byte[] data, short offset, int value) {
        data[offset] = (byte) (value >>> 24 & 0xFF);
        data[offset + 1] = (byte) (value >>> 16 & 0xFF);
        data[offset + 2] = (byte) (value >>> 8 & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Wraps greedily at spaces. It extends the line one word at a time, and once the text up to
     * the current space is wider than maxWidth, it cuts at the previous space. A single word wider
     * than maxWidth stays whole on its own line. Example with 1-pixel characters and maxWidth 5:
     * "aa bb cc" gives "aa bb" and "cc".
     */
    public static String[] wrapText(Font font, String text, short maxWidth) {
        Vector lines = new Vector();
        int lastSpaceIndex = 0;
        int currentSpaceIndex = 0;
        int wordStart = 0;
        while (currentSpaceIndex != -1) {
            if (font.substringWidth(text, wordStart, currentSpaceIndex - wordStart) > maxWidth && lastSpaceIndex > wordStart) {
                lines.addElement(text.substring(wordStart, lastSpaceIndex));
                wordStart = lastSpaceIndex + 1;
            }
            lastSpaceIndex = currentSpaceIndex;
            currentSpaceIndex = text.indexOf(' ', currentSpaceIndex + 1);
        }
        // The tail after the last space gets the same width check before the remainder is added as
        // the final line, so the result always has at least one line.
        if (font.substringWidth(text, wordStart, text.length() - wordStart) > maxWidth && lastSpaceIndex > wordStart) {
            lines.addElement(text.substring(wordStart, lastSpaceIndex));
            wordStart = lastSpaceIndex + 1;
        }
        lines.addElement(text.substring(wordStart));
        String[] result = new String[lines.size()];
        Enumeration e = lines.elements();
        for (int i = 0; e.hasMoreElements(); i++) {
            result[i] = (String) e.nextElement();
        }
        return result;
    }

    /**
     * If the image cannot be read, the caller gets null instead of an exception.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Takes a time packed by encodeTime: minutes × 100000 + seconds × 1000 + milliseconds.
     * Example: 123456 gives minutes 1, seconds 23 and milliseconds 456, printed as "1:23.456";
     * 5007 prints "0:05.007".
     */
    public static String formatTime(int millis) {
        int minutes = millis / 100000;
        int seconds = millis / 1000 - minutes * 100;
        int milliseconds = millis - minutes * 100000 - seconds * 1000;
        StringBuffer sb = new StringBuffer();
        sb.append(minutes);
        sb.append(":");
        if (seconds >= 10) {
            sb.append(seconds);
        } else {
            sb.append("0" + seconds);
        }
        sb.append(".");
        if (milliseconds >= 100) {
            sb.append(milliseconds);
        } else if (milliseconds >= 10) {
            sb.append("0" + milliseconds);
        } else {
            sb.append("00" + milliseconds);
        }
        return sb.toString();
    }

    public static int encodeTime(int minutes, int seconds, int milliseconds) {
        return minutes * 100000 + seconds * 1000 + milliseconds;
    }

    public static Image cropFrame(byte frameIndex, Image spriteSheet, byte frameWidth, byte frameHeight) {
        // Frames are laid out row by row, and the sheet's size must be an exact multiple of the
        // frame size in both directions. Example: a 160-pixel-wide sheet with 80-pixel frames has
        // 2 columns, so frame 3 is row 1, column 1, and is drawn at offset (-80, -frameHeight).
        if (spriteSheet.getWidth() % frameWidth > 0) {
            throw new IllegalArgumentException("El ancho del frame no es múltiplo del ancho de la imagen");
        } else {
            int columns = spriteSheet.getWidth() / frameWidth;
            if (spriteSheet.getHeight() % frameHeight > 0) {
                throw new IllegalArgumentException("El alto del frame no es múltiplo del alto de la imagen");
            } else {
                byte row = (byte) (frameIndex / columns);
                byte col = frameIndex < columns ? frameIndex : (byte) (frameIndex % columns);
                Image frameImage = Image.createImage(frameWidth, frameHeight);
                Graphics g = frameImage.getGraphics();
                g.drawImage(spriteSheet, -(col * frameWidth), -(row * frameHeight), 0);
                // Copies the drawn mutable frame into an immutable Image.
                return Image.createImage(frameImage);
            }
        }
    }

    /**
     * Reads the first two digit pairs as month and day, the next pair as hour, and everything from
     * index 6 on as minutes. The year is fixed, and seconds and milliseconds keep the current
     * time's values from Calendar.getInstance. Input shorter than seven characters or containing
     * non-digits throws.
     */
    public static Date parseDate(String input) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2008);
        cal.set(Calendar.MONTH, Integer.parseInt(input.substring(0, 2)));
        cal.set(Calendar.DATE, Integer.parseInt(input.substring(2, 4)));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(input.substring(4, 6)));
        cal.set(Calendar.MINUTE, Integer.parseInt(input.substring(6)));
        return cal.getTime();
    }
}

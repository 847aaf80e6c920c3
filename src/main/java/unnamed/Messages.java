/*
 * Loads a message bundle in Java properties format from the application's resources and returns
 * localized strings with {n} placeholders filled in. The first translate call picks a language
 * from SyncState.language and loads the best matching resource into the static messages table
 * through loadProperties; later calls reuse that table. Parsing follows the properties format:
 * comments, backslash line continuations, key/value separators and escape sequences. A missing
 * bundle, missing key or bad placeholder yields the string "???" instead of an exception.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Messages {
    private static final String BUNDLE_NAME = "/res/idiomas/msg.properties";
    /**
     * Stays null until a bundle loads; while it is null, translate retries the load on every call.
     */
    private static Hashtable messages;
    /**
     * Holds the last character read by readLine across calls, so a \n that follows a \r returned
     * on the previous call is dropped instead of being read as an empty line.
     */
    private static char lastChar;

    private static boolean loadBundle(String locale) {
        String extension = null;
        InputStream is = null;
        // Resources are looked up through the class of the Runtime object, and the absolute path
        // starts at the resource root.
        Class cl = Runtime.getRuntime().getClass();
        try {
            if (locale != null && locale.length() > 1) {
                int lastDotIndex = BUNDLE_NAME.lastIndexOf('.');
                String baseName = BUNDLE_NAME.substring(0, lastDotIndex);
                extension = BUNDLE_NAME.substring(lastDotIndex);
                // Fallback order, for example with "en-US": msg_en_US.properties, then
                // msg_en.properties using the first two letters, then msg.properties itself.
                String languageLocale = locale.replace('-', '_');
                is = cl.getResourceAsStream(baseName + "_" + languageLocale + extension);
                if (is == null) {
                    is = cl.getResourceAsStream(baseName + "_" + languageLocale.substring(0, 2) + extension);
                }
            }
            if (is == null) {
                is = cl.getResourceAsStream(BUNDLE_NAME);
            }
            if (is == null) {
                formatArgument("Error when initializing localization support, reason: {0}", new Object[]{"No messages found"});
                return false;
            }
            // The table is created before parsing starts. If loadProperties throws part way, the
            // keys read so far remain and messages is no longer null, so no reload is tried.
            messages = new Hashtable();
            loadProperties(is);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            formatArgument("Error when initializing localization support, reason: {0}", new Object[]{e.getMessage()});
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static final String getMessage(String key) {
        // No arguments are passed, so any {n} placeholder in the value comes out as "???".
        return translate(key, null);
    }

    /**
     * Unknown flags fall back to "es", the same as 0.
     */
    private static String languageCode(byte langFlag) {
        String code;
        switch (langFlag) {
            case 0:
                code = "es";
                break;
            case 1:
                code = "en";
                break;
            default:
                code = "es";
                break;
        }
        return code;
    }

    private static String translate(String key, Object[] params) {
        // The bundle loads only while messages is null. If the load fails, this call returns
        // "???".
        if (messages == null && !loadBundle(languageCode(SyncState.language))) {
            return "???";
        }
        StringBuffer result = new StringBuffer();
        String value = (String) messages.get(key);
        if (value == null) {
            return "???";
        }
        int len = value.length();
        // depth counts open braces, so only the outermost pair is substituted; braces nested
        // inside it stay in the argument text. Example: "Lap {0} of {1}" with {"3","5"} gives "Lap
        // 3 of 5".
        int depth = 0;
        short braceStart = -1;
        int segmentStart = 0;
        short i = 0;
        while (i < len) {
            if (value.charAt(i) == '{' && ++depth == 1) {
                braceStart = i;
                result.append(value.substring(segmentStart, i));
                segmentStart = i;
            }
            if (value.charAt(i) == '}') {
                if (depth == 1) {
                    // The text between the outer braces must parse as an index; otherwise
                    // formatArgument returns "???".
                    result.append(formatArgument(value.substring(braceStart + 1, i), params));
                    braceStart = -1;
                    segmentStart = i + 1;
                }
                // A '}' with no open brace drives depth below zero. After that no '{' can bring
                // depth to 1, so the rest of the value is copied literally.
                depth--;
            }
            i++;
        }
        // For an unclosed brace, everything after it is formatted as an argument; the text before
        // it was already appended when the brace was seen.
        if (depth > 0) {
            result.append(formatArgument(value.substring(braceStart + 1), params));
        } else {
            result.append(value.substring(segmentStart));
        }
        return result.toString();
    }

    /**
     * Each line that is not blank and not a comment becomes one entry. A later duplicate key
     * replaces the earlier one through Hashtable.put.
     */
    private static synchronized void loadProperties(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is);
        while (true) {
            String line;
            if ((line = readLine(reader)) != null) {
                if (line.length() > 0) {
                    int totalLength = line.length();
                    int offset = 0;
                    char character;
                    // Leading whitespace is skipped. A line that is all whitespace, or whose first
                    // visible character is # or !, is ignored.
                    while (offset < totalLength && " \t\r\n\f".indexOf(line.charAt(offset)) != -1) {
                        offset++;
                    }
                    if (offset != totalLength && (character = line.charAt(offset)) != '#' && character != '!') {
                        String continued;
                        // A line ending in an odd number of backslashes is joined to the next
                        // line, without that backslash and without the next line's leading
                        // whitespace. At end of stream an empty string is joined, which ends the
                        // loop.
                        while (isLineContinued(line)) {
                            continued = readLine(reader);
                            if (continued == null) {
                                continued = "";
                            }
                            String slice = line.substring(0, totalLength - 1);
                            int startIndex = 0;
                            while (startIndex < continued.length() && " \t\r\n\f".indexOf(continued.charAt(startIndex)) != -1) {
                                startIndex++;
                            }
                            String part = continued.substring(startIndex, continued.length());
                            line = slice + part;
                            totalLength = line.length();
                        }
                        int keyEnd;
                        // The key ends at the first unescaped =, :, or whitespace character. A
                        // backslash skips the character after it, so "a\=b" stays a single key.
                        for (keyEnd = offset; keyEnd < totalLength; keyEnd++) {
                            char keyChar;
                            if ((keyChar = line.charAt(keyEnd)) == '\\') {
                                keyEnd++;
                            } else if ("=: \t\r\n\f".indexOf(keyChar) != -1) {
                                break;
                            }
                        }
                        int valueStart;
                        for (valueStart = keyEnd; valueStart < totalLength && " \t\r\n\f".indexOf(line.charAt(valueStart)) != -1; valueStart++) {
                        }
                        // At most one = or : is consumed, with whitespace allowed on either side.
                        // So "k = v", "k:v" and "k v" all give key k and value v.
                        if (valueStart < totalLength && "=:".indexOf(line.charAt(valueStart)) != -1) {
                            valueStart++;
                        }
                        for (; valueStart < totalLength && " \t\r\n\f".indexOf(line.charAt(valueStart)) != -1; valueStart++) {
                        }
                        String keyStr = line.substring(offset, keyEnd);
                        // When keyEnd reaches the end, the line held only a key, and it maps to
                        // the empty string.
                        String valueStr = keyEnd < totalLength ? line.substring(valueStart, totalLength) : "";
                        keyStr = unescape(keyStr);
                        valueStr = unescape(valueStr);
                        messages.put(keyStr, valueStr);
                        continue;
                    }
                    continue;
                }
                continue;
            }
            return;
        }
    }

    private static String readLine(InputStreamReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer("");
        int b;
        while ((b = reader.read()) != -1) {
            char previous = lastChar;
            lastChar = (char) b;
            if (lastChar == '\n' && previous == '\r') {
                continue; // the \n of a \r\n line end
            }
            if ((char) b == '\r' || (char) b == '\n') {
                return buffer.toString();
            }
            buffer.append((char) b);
        }
        // At end of stream the text read so far is returned, and null only when nothing was read;
        // null ends loadProperties. An empty line returns "" instead.
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return null;
    }

    private static boolean isLineContinued(String line) {
        int count = 0;
        int i = line.length() - 1;
        // Counts the trailing backslashes: "a\" has one and continues, while "a\\" has two, an
        // escaped backslash, and does not.
        while (i >= 0 && line.charAt(i--) == '\\') {
            count++;
        }
        if (count % 2 == 1) {
            return true;
        }
        return false;
    }

    private static String unescape(String line) {
        int length = line.length();
        StringBuffer buffer = new StringBuffer(length);
        short i = 0;
        while (i < length) {
            char c;
            if ((c = line.charAt(i++)) == '\\') {
                if ((c = line.charAt(i++)) == 'u') {
                    int value = 0;
                    for (short j = 0; j < 4; j++) {
                        switch (c = line.charAt(i++)) {
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + c - 'a';
                                break;
                            default:
                                return "???";
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + c - 'A';
                                break;
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + c - '0';
                        }
                    }
                    buffer.append((char) value);
                } else {
                    // Any other escaped character, such as \= or \\, is kept as that character
                    // without the backslash.
                    if (c == 't') {
                        c = '\t';
                    } else if (c == 'r') {
                        c = '\r';
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 'f') {
                        c = '\f';
                    }
                    buffer.append(c);
                }
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    private static String formatArgument(String text, Object[] values) {
        try {
            int index = Integer.parseInt(text);
            // A null array, an index out of range or a null element each give "???".
            if (values == null || index < 0 || index >= values.length || values[index] == null) {
                return "???";
            }
            return values[index].toString();
        } catch (NumberFormatException e) {
            return "???";
        }
    }
}

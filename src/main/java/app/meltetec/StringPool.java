/*
 * Decodes a string pool chunk into an array indexed the way string references in other chunks
 * expect. It reads the counts and flags, then maps each string's byte offset to its index. It then
 * reads strings one after another and stores each at the index whose offset matches. Cancellation
 * of the current task is checked on every string.
 */
package app.meltetec;

import app.task.CancelException;
import app.task.TaskThread;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Convert2Diamond")
class StringPool extends ChunkBase {
    private final String[] strings;

    StringPool(ChunkReader reader, ChunkHeader header) throws CancelException, IOException {
        super(header);

        int stringCount = reader.readInt();
        int styleCount = reader.readInt();
        int flags = reader.readInt();
        int stringsOffset = reader.readInt();
        int stylesOffset = reader.readInt();

        // Each string needs a four-byte offset entry inside the chunk, so the count is capped at
        // the remaining bytes / 4, e.g. 972 bytes left allows at most 243.
        if (stringCount < 0 || stringCount > (header.end - reader.getPosition()) / 4) {
            throw new IOException("Invalid string count: " + stringCount);
        }

        // Flag bit 0x100 selects UTF-8 strings with byte lengths; otherwise UTF-16 strings are
        // read.
        boolean utf8 = (0x100 & flags) != 0;

        // Map the offsets to orders
        Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
        for(int a = 0; a < stringCount; a++) {
            if (TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }

            int offset = reader.readInt();
            Integer offsetKey = offset;
            Integer offsetValue = a;
            // Offsets are relative to the start of the strings section. A duplicate offset keeps
            // only the later index, leaving the earlier one unfilled.
            offsetMap.put(offsetKey, offsetValue);
        }

        // Skip the style offsets
        for(int a = 0; a < styleCount; a++) {
            reader.readInt();
        }

        // Record the start of the strings section
        int stringsStartPos = reader.getPosition();

        strings = new String[stringCount];

        for(int a = 0; a < stringCount; a++) {
            if (TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }

            // The position of this string relative to the section start; e.g. if the first string
            // takes 6 bytes in all, the second is looked up at offset 6.
            int relativePos = reader.getPosition() - stringsStartPos;
            Integer mappedOrder = offsetMap.get(relativePos);

            String s;
            if (utf8) {
                s = reader.readUtf8String();
            }
            else {
                s = reader.readUtf16String();
            }

            // Strings whose offset has no table entry are read but dropped, and indexes never
            // matched stay null.
            if (mappedOrder != null) {
                strings[mappedOrder] = s;
            }
        }
    }

    /**
     * -1 means a null reference. Other out-of-range numbers and unfilled slots return bracketed
     * markers rather than throwing, so a bad reference shows up in the output text.
     */
    public String getString(int stringNumber) {
        if (stringNumber == -1) {
            // Specify -1 for a null reference
            return null;
        }
        else if (stringNumber < 0 || stringNumber >= strings.length) {
            return "[INVALID STRING: " + stringNumber + "]";
        }
        else {
            return strings[stringNumber] == null ? "[UNDEFINED STRING: " + stringNumber + "]" : strings[stringNumber];
        }
    }

    /**
     * Gives the size and, when verbose, each index with its string.
     */
    public String dump(boolean verbose) {
        StringBuilder sb = new StringBuilder();
        sb.append("StringPool: size=");
        sb.append(strings.length);
        if (verbose) {
            for (int i = 0; i < strings.length; i++) {
                sb.append("\n");
                sb.append(i);
                sb.append(": ");
                sb.append(strings[i]);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return dump(false);
    }
}

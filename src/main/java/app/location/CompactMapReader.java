/*
 * Decodes a binary stream into a map from integer keys to group values. readMap reads a leading
 * int into count, then readEntries reads an unsigned-byte group count. Each group brings an int
 * value and a width-prefixed item count, followed by that many width-prefixed deltas; their
 * running sums become keys mapped to the group's value. On any IOException the error is logged and
 * an empty map is returned, dropping any entries read so far.
 */
package app.location;

import android.annotation.SuppressLint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class CompactMapReader {

    public final DataInputStream input;

    public int count;

    public CompactMapReader(InputStream inputStream) {
        input = new DataInputStream(inputStream);
    }

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Integer> readMap() {
        try {
            Map<Integer, Integer> dataMap = new HashMap<>();

            count = readCount();
            readEntries(dataMap);

            return dataMap;
        } catch (IOException ex) {
            Logger.getLogger(CompactMapReader.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new HashMap<>();
    }

    public final int readCount() throws IOException {
        return input.readInt();
    }

    public int getCount() {
        return count;
    }

    public final int readVarInt() throws IOException {
        // a leading byte of 1, 2 or 4 gives the width of the value that follows
        byte b = input.readByte();
        switch (b) {
            case 1:
                return input.readUnsignedByte();
            case 2:
                return input.readUnsignedShort();
            case 4:
                return input.readInt();
            default:
                throw new IllegalStateException("run supported byte read:" + b);
        }
    }

    public final void readEntries(Map<Integer, Integer> data) throws IOException {
        int groupCount = input.readUnsignedByte();
        for (int group = 0; group < groupCount; group++) {
            int groupValue = readCount();
            readGroup(data, groupValue);
        }
    }

    public final void readGroup(Map<Integer, Integer> data, int groupValue) throws IOException {
        int items = readVarInt();
        // Keys are delta-encoded and restart from zero in each group: deltas 5, 2 and 10 give keys
        // 5, 7 and 17. A key repeated in a later group is overwritten with that group's value.
        int cellId = 0;
        for (int i = 0; i < items; i++) {
            cellId += readVarInt();
            data.put(cellId, groupValue);
        }
    }
}

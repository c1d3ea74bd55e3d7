package org.zenvevex.map.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ints and doubles in the byte order given: big-endian, or little-endian (the usual order of
 * well-known binary geometries).
 */
public class EndianCorrectInputStream extends DataInputStream {
    private final boolean bigEndian;

    public EndianCorrectInputStream(InputStream in, boolean bigEndian) {
        super(in);
        this.bigEndian = bigEndian;
    }

    public int readIntCorrect() throws IOException {
        int v = readInt();
        // DataInputStream reads big-endian, so little-endian values are byte-swapped afterwards,
        // e.g. bytes 01 00 00 00 give 1.
        return bigEndian ? v : Integer.reverseBytes(v);
    }

    public double readDoubleCorrect() throws IOException {
        long v = readLong();
        // Swapped as raw bits before becoming a double.
        return Double.longBitsToDouble(bigEndian ? v : Long.reverseBytes(v));
    }
}

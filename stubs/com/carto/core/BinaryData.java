// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class BinaryData {
    private final byte[] data;

    public BinaryData(byte[] data) { this.data = data != null ? data : new byte[0]; }

    public byte[] getData() { return data; }
}

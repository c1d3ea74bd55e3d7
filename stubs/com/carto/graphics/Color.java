// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.graphics;

public class Color {
    private final int argb;

    public Color(int argb) { this.argb = argb; }
    public Color(short r, short g, short b, short a) {
        this.argb = ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    public short getR() { return (short) ((argb >>> 16) & 0xff); }
    public short getG() { return (short) ((argb >>> 8) & 0xff); }
    public short getB() { return (short) (argb & 0xff); }

    @Override
    public boolean equals(Object o) { return o instanceof Color && ((Color) o).argb == argb; }

    @Override
    public int hashCode() { return argb; }

    @Override
    public String toString() { return String.format("Color [argb=#%08x]", argb); }
}

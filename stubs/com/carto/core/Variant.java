// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Variant {
    private final Object value; // null, String, Boolean, Long, Double, List<Variant> or Map<String, Variant>

    public Variant() { value = null; }
    public Variant(String s) { value = s; }
    public Variant(boolean b) { value = b; }
    public Variant(long l) { value = l; }
    public Variant(double d) { value = d; }
    public Variant(List<Variant> array) { value = new ArrayList<>(array); }
    public Variant(Map<String, Variant> object) { value = new LinkedHashMap<>(object); }

    public String getString() { return value instanceof String ? (String) value : toString(); }

    public boolean getBool() {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        return value instanceof String && "true".equals(value);
    }

    public double getDouble() { return value instanceof Number ? ((Number) value).doubleValue() : 0; }

    @SuppressWarnings("unchecked")
    public Variant getArrayElement(int i) {
        if (value instanceof List && i >= 0 && i < ((List<Variant>) value).size()) return ((List<Variant>) value).get(i);
        return new Variant();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Variant && (value == null ? ((Variant) o).value == null : value.equals(((Variant) o).value));
    }

    @Override
    public int hashCode() { return value == null ? 0 : value.hashCode(); }

    // JSON text of the value.
    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        if (value == null) return "null";
        if (value instanceof String) return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Variant v : (List<Variant>) value) sb.append(sb.length() > 1 ? "," : "").append(v);
            return sb.append("]").toString();
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Variant> e : ((Map<String, Variant>) value).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(new Variant(e.getKey())).append(":").append(e.getValue());
            return sb.append("}").toString();
        }
        return String.valueOf(value);
    }
}

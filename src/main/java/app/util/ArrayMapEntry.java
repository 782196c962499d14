/*
 * View of one ArrayMap pair, located by its key's array index. It reads and writes the map's
 * current array directly instead of holding copies, so setValue writes through to the map.
 * Equality compares key and value, while the hash uses the key alone.
 */
package app.util;

import java.util.Map;

/**
 * An entry of an ArrayMap
 */
public final class ArrayMapEntry implements Map.Entry {

    public final ArrayMap map;

    public final int index;

    public ArrayMapEntry(ArrayMap parent, int ind) {
        map = parent;
        index = ind;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArrayMapEntry))
            return false;
        return getKey().equals(((ArrayMapEntry) o).getKey()) && getValue().equals(((ArrayMapEntry) o).getValue());
    }

    @Override
    public Object getKey() {
        return map.entries[this.index];
    }

    @Override
    public Object getValue() {
        return map.entries[this.index + 1];
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    @Override
    public Object setValue(Object value) {
        // Null values are refused, matching ArrayMap.put.
        if (value == null) {
            throw new NullPointerException("Key or value must not be null.");
        }
        Object oldValue = this.getValue();
        map.entries[index + 1] = value;
        return oldValue;
    }
}

/*
 * Map kept in one Object array of alternating keys and values in insertion order, where a null
 * array means empty. Every lookup scans the keys linearly with equals. put and remove allocate a
 * new array whenever the size changes. Null keys and values are rejected on insert; get,
 * containsKey and remove treat a null key as absent. entrySet, keySet and values return
 * unmodifiable sets or lists built from the current array, and entries in entrySet read the map's
 * array by position.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map backed by a flat array of alternating keys and values.
 */
public final class ArrayMap implements Map {

    // An array which holds keys and values in consecutive positions.
    // If key at i is keys[i] then it's value is at keys[i + 1] and so on.
    public Object[] entries;

    @Override
    public void clear() {
        // Dropping the array keeps the null-means-empty state that isEmpty and put check.
        entries = null;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        int ind = -1;
        if (!isEmpty() && value != null) {
            // Values sit at odd indexes, so the scan starts at 1 and steps by 2.
            for (int i = 1; i < entries.length; i += 2) {
                if (value.equals(entries[i])) {
                    ind = i;
                    break;
                }
            }
        }
        return ind >= 0;
    }

    @Override
    public Set entrySet() {
        Set set;
        if (isEmpty())
            set = Collections.emptySet();
        else {
            set = new LinkedHashSet();
            for (int i = 0; i < entries.length; i += 2) {
                // Each entry records its key's even index. Entry equality uses key and value, and
                // keys are distinct, so the set keeps every pair.
                set.add(new ArrayMapEntry(this, i));
            }
            set = Collections.unmodifiableSet(set);
        }
        return set;
    }

    @Override
    public Object get(Object key) {
        int keyIndex = indexOf(key);
        // A value sits right after its key, so a key at index 4 has its value at index 5.
        return keyIndex < 0 ? null : entries[keyIndex + 1];
    }

    @Override
    public boolean isEmpty() {
        return entries == null || entries.length == 0;
    }

    @Override
    public Set keySet() {
        Set keys = Collections.emptySet();

        if (!isEmpty()) {
            keys = new LinkedHashSet();
            for (int i = 0; i < entries.length; i += 2) {
                keys.add(entries[i]);
            }
            keys = Collections.unmodifiableSet(keys);
        }
        return keys;
    }

    @Override
    public Object put(Object key, Object value) {
        if (key == null || value == null)
            throw new NullPointerException("Key or value must not be null.");

        Object oldValue = null;

        // The first put creates a two-slot array; later new keys append at the end, growing the
        // array by exactly two.
        if (this.entries == null) {
            this.entries = new Object[]{key, value};
        } else {

            int ind = indexOf(key);
            // An existing key keeps its position; only its value is replaced, and the old value is
            // returned.
            if (ind >= 0) {
                oldValue = entries[ind + 1];
                entries[ind + 1] = value;
            } else {
                int l = entries.length;
                Object[] newEntries = new Object[l + 2];
                System.arraycopy(entries, 0, newEntries, 0, l);
                newEntries[l] = key;
                newEntries[l + 1] = value;
                entries = newEntries;
            }
        }
        return oldValue;
    }

    @Override
    public void putAll(Map mapToCopy) {
        // When empty, the array is sized exactly for the source, whose keys are distinct as in any
        // Map.
        if (this.entries == null || this.entries.length == 0) {
            Object[] newEntries = new Object[2 * mapToCopy.size()];
            int i = 0;
            for (Object o : mapToCopy.entrySet()) {
                Entry en = (Entry) o;
                if (en.getKey() == null || en.getValue() == null)
                    throw new NullPointerException("Key or value must not be null.");
                newEntries[i++] = en.getKey();
                newEntries[i++] = en.getValue();
            }
            // Assigned only at the end, as below, so a null key or value leaves the map unchanged.
            this.entries = newEntries;
        } else {
            int oldLength = this.entries.length;
            // Sized as if every incoming key were new. The trim below removes slots left unused by
            // keys already present: 2 existing pairs plus 3 incoming with one overlap gives 10
            // slots, 8 used, trimmed to 8.
            int newLength = oldLength + 2 * mapToCopy.size();
            Object[] newEntries = new Object[newLength];
            System.arraycopy(this.entries, 0, newEntries, 0, oldLength);

            int newArrayInsertPos = oldLength;
            for (Object o : mapToCopy.entrySet()) {
                Entry en = (Entry) o;
                if (en.getKey() == null || en.getValue() == null)
                    throw new NullPointerException("Key or value must not be null.");
                // indexOf searches the old array, whose pairs were copied to the same positions in
                // newEntries, so found addresses the right value slot there.
                int found = indexOf(en.getKey());
                if (found >= 0)
                    newEntries[found + 1] = en.getValue();
                else {
                    newEntries[newArrayInsertPos++] = en.getKey();
                    newEntries[newArrayInsertPos++] = en.getValue();
                }
            }
            // we might not have filled the entire new array - remove additional entries
            // (this might occur if mapToCopy contains keys which are already in our map)
            if (newArrayInsertPos < newLength) {
                Object[] result = new Object[newArrayInsertPos];
                System.arraycopy(newEntries, 0, result, 0, newArrayInsertPos);
                newEntries = result;
            }
            this.entries = newEntries;
        }
    }

    @Override
    public Object remove(Object key) {
        int keyIndex = indexOf(key);
        if (keyIndex < 0)
            return null;
        else {
            Object oldValue = entries[keyIndex + 1];
            int l = entries.length;
            // Removing the only pair returns the map to the null empty state.
            if (l == 2)
                entries = null;
            else {
                Object[] newArr = new Object[l - 2];
                // Copies the pairs before the key, then the pairs after it shifted left by two.
                // Removing the key at index 2 of a 6-slot array copies slots 0–1 and 4–5 into a
                // 4-slot array.
                System.arraycopy(entries, 0, newArr, 0, keyIndex);
                System.arraycopy(entries, keyIndex + 2, newArr, keyIndex, l - keyIndex - 2);
                this.entries = newArr;
            }
            return oldValue;
        }
    }

    @Override
    public int size() {
        // Two slots per pair, so the size is half the length.
        return entries == null ? 0 : entries.length >> 1;
    }

    @Override
    public Collection values() {
        Collection values = Collections.emptySet();
        if (!isEmpty()) {
            values = new ArrayList(entries.length >> 1);
            for (int i = 1; i < entries.length; i += 2) {
                values.add(entries[i]);
            }
            values = Collections.unmodifiableList((List) values);
        }
        return values;
    }

    /**
     * Returns the key's even array index, or -1 when the map is empty, the key is null or no key
     * equals it. Callers add 1 to reach the value.
     */
    public int indexOf(Object key) {
        int idx = -1;
        if (!isEmpty() && key != null) {
            for (int i = 0; i < entries.length; i = i + 2) {
                if (key.equals(entries[i])) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

}

package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

/** Shared helpers for the set and collection views over one {@link ArrayMap}. */
public final class MapCollections {
    public MapSetView entrySet;
    public MapSetView keys;
    public ValueCollection values;
    public final ArrayMap backing;

    public MapCollections(ArrayMap map) {
        this.backing = map;
    }

    /** Compares a set with another object according to the Set contract. */
    public static boolean setEquals(Set set, Object object) {
        // NullPointerException or ClassCastException from containsAll, raised by sets that reject
        // such elements, counts as not equal.
        if (set == object) {
            return true;
        } else if (object instanceof Set) {
            Set other = (Set) object;
            try {
                return set.size() == other.size() && set.containsAll(other);
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    /** Returns the key (offset 0) or the value (offset 1) of the entry at the index. */
    public Object getElement(int index, int offset) {
        // Keys and values interleave: entry i's key is at 2*i and its value at 2*i+1. For example,
        // index 3 with offset 1 reads slot 7.
        return backing.keyValues[(index << 1) + offset];
    }

    public void removeAt(int index) {
        backing.removeAt(index);
    }

    /** Copies the keys or values, chosen by offset, into the array, allocating a larger one if needed. */
    public Object[] toArray(Object[] array, int offset) {
        int size = backing.count;
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = getElement(index, offset);
        }
        // When the array is larger, the slot after the last element is set to null, as
        // Collection.toArray requires.
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }
}

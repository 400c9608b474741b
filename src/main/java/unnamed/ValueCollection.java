/*
 * Live view of the owner's values that reads and removes through index-based access to the backing
 * map; adding is unsupported.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public final class ValueCollection implements Collection {
    public final MapCollections map;

    public ValueCollection(MapCollections map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.backing.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        if (this.map.backing.indexOfValue(obj) >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        for (Object value : collection) {
            if (this.map.backing.indexOfValue(value) < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        if (this.map.backing.count == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        return new ArrayMapIterator(this.map, 1);
    }

    @Override
    public final boolean remove(Object obj) {
        MapCollections mapCollections = this.map;
        // Only the entry at the index indexOfValue returns is removed, even if other keys map to
        // an equal value.
        int indexOfValue = mapCollections.backing.indexOfValue(obj);
        if (indexOfValue >= 0) {
            mapCollections.removeAt(indexOfValue);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        MapCollections mapCollections = this.map;
        int count = mapCollections.backing.count;
        int i = 0;
        boolean changed = false;
        while (i < count) {
            if (collection.contains(mapCollections.getElement(i, 1))) {
                mapCollections.removeAt(i);
                // After removeAt the later entries shift down one, so the index and count step
                // back to re-examine the element that moved in. Example: with values a, b, c,
                // removing a at 0 sets i back to 0 and count to 2, so b is checked next.
                i--;
                count--;
                changed = true;
            }
            i++;
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        MapCollections mapCollections = this.map;
        int count = mapCollections.backing.count;
        int i = 0;
        boolean changed = false;
        while (i < count) {
            // Same index walk as removeAll, but it removes values the collection does not contain.
            if (!collection.contains(mapCollections.getElement(i, 1))) {
                mapCollections.removeAt(i);
                i--;
                count--;
                changed = true;
            }
            i++;
        }
        return changed;
    }

    @Override
    public final int size() {
        return this.map.backing.count;
    }

    @Override
    public final Object[] toArray() {
        MapCollections mapCollections = this.map;
        int count = mapCollections.backing.count;
        Object[] array = new Object[count];
        for (int i = 0; i < count; i++) {
            array[i] = mapCollections.getElement(i, 1);
        }
        return array;
    }

    @Override
    public final Object[] toArray(Object[] array) {
        // Column 1 asks the owner for values.
        return this.map.toArray(array, 1);
    }
}

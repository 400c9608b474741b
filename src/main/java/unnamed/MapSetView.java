/*
 * Presents the owner's backing map either as its entry set, when kind is 0, or as its key set for
 * any other kind, and each method switches on kind. Entry mode iterates with EntryIterator and can
 * add from other entries, but it rejects single add, remove, removeAll, retainAll and toArray. Key
 * mode supports removal and array conversion but not adding. Both modes read sizes and elements
 * live from the backing map, so the view reflects later changes.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapSetView implements Set {
    /**
     * 0 selects entry-set behaviour; every other value selects key-set behaviour.
     */
    public final int kind;
    public final MapCollections owner;

    public MapSetView(MapCollections owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean add(Object object) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        switch (kind) {
            case 0:
                ArrayMap backing = this.owner.backing;
                int count = backing.count;
                for (Object value : collection) {
                    Map.Entry entry = (Map.Entry) value;
                    backing.put(entry.getKey(), entry.getValue());
                }
                // The result only reports whether the count grew, so a call that only replaces
                // values of existing keys returns false.
                if (count == backing.count) {
                    return false;
                }
                return true;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        switch (kind) {
            case 0:
                this.owner.backing.clear();
                return;
            default:
                this.owner.backing.clear();
                return;
        }
    }

    @Override
    public final boolean contains(Object key) {
        switch (kind) {
            case 0:
                // In entry mode the argument must be a Map.Entry whose key is present and whose
                // value is identical or equal to the stored one; a null stored value matches only
                // a null entry value.
                if (!(key instanceof Map.Entry)) {
                    return false;
                }
                Map.Entry entry = (Map.Entry) key;
                Object mapKey = entry.getKey();
                int index = this.owner.backing.indexOfKey(mapKey);
                if (index >= 0) {
                    Object mapValue = this.owner.getElement(index, 1);
                    Object entryValue = entry.getValue();
                    if (mapValue == entryValue) {
                        return true;
                    }
                    if (mapValue != null) {
                        if (mapValue.equals(entryValue)) {
                            return true;
                        }
                    }
                }
                return false;
        }
        // In key mode containment is just a key lookup.
        if (this.owner.backing.indexOfKey(key) < 0) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        switch (kind) {
            case 0:
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    if (!contains(iterator.next())) {
                        return false;
                    }
                }
                return true;
        }
        ArrayMap backing = this.owner.backing;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (!backing.containsKey(iterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        switch (kind) {
            case 0:
                // Both modes compare through MapCollections.setEquals.
                return MapCollections.setEquals(this, obj);
        }
        return MapCollections.setEquals(this, obj);
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        switch (kind) {
            case 0:
                // Sums key hash XOR value hash over all entries, with nulls counting 0, matching
                // the Set and Map.Entry contracts so the result equals the hash of any equal set
                // of entries.
                for (int i = this.owner.backing.count - 1; i >= 0; i--) {
                    Object key = this.owner.getElement(i, 0);
                    Object value = this.owner.getElement(i, 1);
                    int valueHash = 0;
                    int keyHash = key == null ? 0 : key.hashCode();
                    if (value != null) {
                        valueHash = value.hashCode();
                    }
                    hash += keyHash ^ valueHash;
                }
                return hash;
        }
        // Key mode sums the key hashes, as Set.hashCode requires; the backward order does not
        // affect the sum.
        for (int i = this.owner.backing.count - 1; i >= 0; i--) {
            Object key = this.owner.getElement(i, 0);
            hash += key == null ? 0 : key.hashCode();
        }
        return hash;
    }

    @Override
    public final boolean isEmpty() {
        switch (kind) {
            case 0:
                if (this.owner.backing.count == 0) {
                    return true;
                }
                return false;
        }
        if (this.owner.backing.count == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return new EntryIterator(this.owner);
        }
        // The same iterator class walks keys here with column 0, and values in ValueCollection
        // with column 1.
        return new ArrayMapIterator(this.owner, 0);
    }

    @Override
    public final boolean remove(Object key) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
        }
        MapCollections mapCollections = this.owner;
        int index = mapCollections.backing.indexOfKey(key);
        if (index >= 0) {
            // Removal goes through the owner's removeAt, the same path EntryIterator.remove uses.
            mapCollections.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
        }
        ArrayMap backing = this.owner.backing;
        int count = backing.count;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            backing.remove(iterator.next());
        }
        // Keys absent from the map leave the count unchanged, so the result is true only if at
        // least one key was removed.
        if (count != backing.count) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
        }
        ArrayMap backing = this.owner.backing;
        int count = backing.count;
        // Removal goes through a key-set iterator of the backing map, whose remove deletes the
        // current key; the cast expects keySet to return a MapSetView.
        Iterator it = ((MapSetView) backing.keySet()).iterator();
        while (it.hasNext()) {
            if (!collection.contains(it.next())) {
                it.remove();
            }
        }
        if (count != backing.count) {
            return true;
        }
        return false;
    }

    @Override
    public final int size() {
        switch (kind) {
            case 0:
                return this.owner.backing.count;
        }
        return this.owner.backing.count;
    }

    @Override
    public final Object[] toArray() {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
        }
        int count = this.owner.backing.count;
        Object[] array = new Object[count];
        // Keys are copied in index order.
        for (int i = 0; i < count; i++) {
            array[i] = this.owner.getElement(i, 0);
        }
        return array;
    }

    @Override
    public final Object[] toArray(Object[] array) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
        }
        // Column 0 asks the owner for keys.
        return this.owner.toArray(array, 0);
    }
}

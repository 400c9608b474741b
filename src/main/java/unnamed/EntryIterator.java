/*
 * Walks a map's entries by index and also serves as the Map.Entry for the current position. next
 * returns the iterator itself, so every entry handed out is the same object and reflects whichever
 * index the iterator is on. Entry methods read and write through the owner's backing storage. They
 * throw IllegalStateException until next has been called, and again after remove. remove steps the
 * index and end bound back by one, so iteration continues with the element that moved into the
 * removed slot.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator implements Iterator, Map.Entry {
    public final MapCollections owner;
    /**
     * True between next and remove; it guards every entry accessor and remove itself.
     */
    public boolean positioned;
    /**
     * Last index to visit, taken from the owner's count at construction and lowered only by this
     * iterator's remove.
     */
    public int end;
    /**
     * Starts at -1 so the first next lands on index 0; an empty map gives end -1 and hasNext false
     * at once.
     */
    public int index;

    public EntryIterator(MapCollections owner) {
        this.owner = owner;
        this.positioned = false;
        this.end = owner.backing.count - 1;
        this.index = -1;
    }

    @Override
    public final boolean equals(Object o) {
        if (!this.positioned) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        Object key = entry.getKey();
        int i = this.index;
        MapCollections mapCollections = this.owner;
        Object element = mapCollections.getElement(i, 0);
        // Keys match by identity or by equals; a null key matches only a null current key.
        if (key != element) {
            if (key == null) {
                return false;
            }
            if (!key.equals(element)) {
                return false;
            }
        }
        Object value = entry.getValue();
        Object currentValue = mapCollections.getElement(this.index, 1);
        // Values follow the same rule: identity first, then equals called on the given value.
        if (value == currentValue) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return value.equals(currentValue);
    }

    @Override
    public final Object getKey() {
        if (!this.positioned) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return this.owner.getElement(this.index, 0);
    }

    @Override
    public final Object getValue() {
        if (!this.positioned) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return this.owner.getElement(this.index, 1);
    }

    @Override
    public final boolean hasNext() {
        if (this.index < this.end) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int valueHash = 0;
        if (!this.positioned) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        MapCollections mapCollections = this.owner;
        Object key = mapCollections.getElement(this.index, 0);
        Object value = mapCollections.getElement(this.index, 1);
        // The result is key hash XOR value hash, with null counting as 0, which matches the
        // Map.Entry contract so it agrees with other entry implementations.
        int keyHash = key == null ? 0 : key.hashCode();
        if (value != null) {
            valueHash = value.hashCode();
        }
        return keyHash ^ valueHash;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.index++;
        this.positioned = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!this.positioned) {
            throw new IllegalStateException();
        }
        this.owner.removeAt(this.index);
        // Example: count 3 gives end 2; removing at index 1 leaves index 0 and end 1, so the next
        // call to next returns index 1, the element formerly at index 2.
        this.index--;
        this.end--;
        this.positioned = false;
    }

    @Override
    public final Object setValue(Object value) {
        if (!this.positioned) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        ArrayMap backing = this.owner.backing;
        // Values sit at odd slots of the backing array, so entry 2 writes slot 5; the key is left
        // unchanged.
        int slot = (this.index << 1) + 1;
        Object previous = backing.keyValues[slot];
        backing.keyValues[slot] = value;
        return previous;
    }

    @Override
    public final String toString() {
        return getKey() + "=" + getValue();
    }
}

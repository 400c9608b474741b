/*
 * A Map that keeps its entries in two parallel arrays. `hashes` holds the key hashes sorted
 * ascending, and `keyValues` holds each key at slot 2i and its value at slot 2i+1. Lookups
 * binary-search the hash and then scan the run of equal hashes for an equal key; a null key is
 * stored under hash 0. Inserts and removals shift the tail with System.arraycopy, so capacity
 * grows to 4, then 8, then by half again. Arrays of length 4 and 8 are recycled through two static
 * caches that all instances share under the class lock. The mutators recheck `count` after
 * allocating and throw ConcurrentModificationException if it changed.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class ArrayMap implements Map {
   // Recycled backing arrays of size 4 and 8, chained through element 0 of each key/value array.
   public static Object[] smallArrayCache;
   /**
    * Number of arrays chained in smallArrayCache; freeArrays stops adding at 10, and the large
    * cache has the same cap.
    */
   public static int smallArrayCacheSize;
   public static Object[] largeArrayCache;
   public static int largeArrayCacheSize;
   /**
    * Created on the first call to entrySet, keySet or values, then reused, so each view is built
    * at most once per map.
    */
   public MapCollections collections;
   /**
    * Only the first count hashes and the first 2*count keyValues slots hold entries; slots beyond
    * that are null or left over from a cached array.
    */
   public int count = 0;
   /**
    * Sorted ascending, so equal hashes sit next to each other, which the neighbour scans in
    * indexOf and indexOfNull rely on.
    */
   public int[] hashes = AppHelper.EMPTY_INT_ARRAY;
   public Object[] keyValues = AppHelper.EMPTY_OBJECT_ARRAY;

   /**
    * Returns the index of some slot equal to hash, or ~insertionPoint when none matches. Example:
    * hashes [3,7,9] and hash 8 give mid 1 (7<8, low=2), then mid 2 (9>8, high=1), so the result is
    * ~2 = -3. With duplicate hashes the match may land anywhere in the run.
    */
   public static int binarySearch(int[] hashes, int size, int hash) {
      int high = size - 1;
      int low = 0;

      while(low <= high) {
         // + binds tighter than >>>, so this is (low+high)>>>1; the unsigned shift still halves
         // correctly if the sum overflows int.
         int mid = low + high >>> 1;

         int midHash;
         try {
            // Reading past the end means another thread swapped in a shorter array, so the error
            // is reported as a concurrent modification.
            midHash = hashes[mid];
         } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
         }

         if (midHash < hash) {
            low = mid + 1;
         } else {
            if (midHash <= hash) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~low;
   }

   /**
    * Caches only arrays whose hash array has length exactly 4 or 8, and at most 10 of each; other
    * arrays are simply dropped. The key/value array becomes a cache node: slot 0 links to the
    * previous head and slot 1 holds its hash array.
    */
   public static void freeArrays(int[] hashes, Object[] keyValues, int size) {
      if (hashes.length == 8) {
         synchronized(ArrayMap.class) {
            if (largeArrayCacheSize < 10) {
               keyValues[0] = largeArrayCache;
               keyValues[1] = hashes;

               // Clears slots 2 through 2*size-1 so cached arrays keep no entries alive; slots 0
               // and 1 were just overwritten with links. For size 3 this clears slots 5 down to 2.
               for(int i = (size << 1) - 1; i >= 2; --i) {
                  keyValues[i] = null;
               }

               largeArrayCache = keyValues;
               ++largeArrayCacheSize;
            }
         }
      } else if (hashes.length == 4) {
         synchronized(ArrayMap.class) {
            if (smallArrayCacheSize < 10) {
               keyValues[0] = smallArrayCache;
               keyValues[1] = hashes;

               for(int i = (size << 1) - 1; i >= 2; --i) {
                  keyValues[i] = null;
               }

               smallArrayCache = keyValues;
               ++smallArrayCacheSize;
            }
         }
      }
   }

   /**
    * Installs new, empty backing arrays of the given capacity without copying anything, so callers
    * must keep references to the old arrays first. Sizes 4 and 8 pop a cache head if one exists;
    * every other case, or an empty cache, allocates int[size] and Object[2*size].
    */
   public final void allocArrays(int size) {
      if (size == 8) {
         synchronized(ArrayMap.class) {
            Object[] cached = largeArrayCache;
            if (cached != null) {
               this.keyValues = cached;
               largeArrayCache = (Object[])cached[0];
               this.hashes = (int[])cached[1];
               // Clears the link slots so the reused array carries no references into the cache
               // chain.
               cached[1] = null;
               cached[0] = null;
               --largeArrayCacheSize;
               return;
            }
         }
      } else if (size == 4) {
         synchronized(ArrayMap.class) {
            Object[] cached = smallArrayCache;
            if (cached != null) {
               this.keyValues = cached;
               smallArrayCache = (Object[])cached[0];
               this.hashes = (int[])cached[1];
               cached[1] = null;
               cached[0] = null;
               --smallArrayCacheSize;
               return;
            }
         }
      }

      this.hashes = new int[size];
      this.keyValues = new Object[size << 1];
   }

   @Override
   public final void clear() {
      // Points the map at the shared empty arrays before freeing the old ones, so this map never
      // holds an array that has been put in the cache.
      int size = this.count;
      if (size > 0) {
         int[] oldHashes = this.hashes;
         Object[] oldKeyValues = this.keyValues;
         this.hashes = AppHelper.EMPTY_INT_ARRAY;
         this.keyValues = AppHelper.EMPTY_OBJECT_ARRAY;
         this.count = 0;
         freeArrays(oldHashes, oldKeyValues, size);
      }

      // A put from another thread during clearing would leave count above zero.
      if (this.count > 0) {
         throw new ConcurrentModificationException();
      }
   }

   @Override
   public final boolean containsKey(Object key) {
      return this.indexOfKey(key) >= 0;
   }

   @Override
   public final boolean containsValue(Object value) {
      return this.indexOfValue(value) >= 0;
   }

   /**
    * Returns the key's index, or ~position where it would be inserted. For an absent key whose
    * hash collides, the position lies after the equal-hash run. Example: hashes [5,5,9] with an
    * absent key of hash 5: the search returns 1, the forward scan stops at end=2 (hash 9), the
    * backward scan checks 0, and the result is ~2.
    */
   public final int indexOf(Object key, int hash) {
      int size = this.count;
      if (size == 0) {
         // An empty map returns -1, which is ~0, meaning insert at position 0.
         return -1;
      }

      int index = binarySearch(this.hashes, size, hash);
      if (index < 0 || key.equals(this.keyValues[index << 1])) {
         return index;
      }

      // Scan the neighbours sharing the same hash in both directions.
      int end;
      for(end = index + 1; end < size && this.hashes[end] == hash; ++end) {
         if (key.equals(this.keyValues[end << 1])) {
            return end;
         }
      }

      for(int i = index - 1; i >= 0 && this.hashes[i] == hash; --i) {
         if (key.equals(this.keyValues[i << 1])) {
            return i;
         }
      }

      return ~end;
   }

   public final int indexOfKey(Object key) {
      return key == null ? this.indexOfNull() : this.indexOf(key, key.hashCode());
   }

   /**
    * Same search as indexOf with hash 0, but keys are tested with == null; the result uses the
    * same ~insertion convention.
    */
   public final int indexOfNull() {
      int size = this.count;
      if (size == 0) {
         return -1;
      }

      int index = binarySearch(this.hashes, size, 0);
      if (index < 0 || this.keyValues[index << 1] == null) {
         return index;
      }

      int end;
      for(end = index + 1; end < size && this.hashes[end] == 0; ++end) {
         if (this.keyValues[end << 1] == null) {
            return end;
         }
      }

      for(int i = index - 1; i >= 0 && this.hashes[i] == 0; --i) {
         if (this.keyValues[i << 1] == null) {
            return i;
         }
      }

      return ~end;
   }

   /**
    * Scans only the odd value slots from the start and halves the slot to get the entry index, so
    * slot 5 gives entry 2. Null is matched by identity and anything else by equals.
    */
   public final int indexOfValue(Object value) {
      int end = this.count * 2;
      Object[] array = this.keyValues;
      if (value == null) {
         for(int i = 1; i < end; i += 2) {
            if (array[i] == null) {
               return i >> 1;
            }
         }
      } else {
         for(int i = 1; i < end; i += 2) {
            if (value.equals(array[i])) {
               return i >> 1;
            }
         }
      }

      return -1;
   }

   @Override
   public final Object get(Object key) {
      int index = this.indexOfKey(key);
      // An absent key and a key mapped to null both return null; containsKey tells them apart.
      return index >= 0 ? this.keyValues[(index << 1) + 1] : null;
   }

   /**
    * Removes the entry at index, which must be in 0..count-1 because it is not range-checked, and
    * returns its value. Removing the only entry frees the arrays. A map whose capacity is over 8
    * and whose size is under a third of it is copied into smaller arrays. Otherwise the tail is
    * shifted left in place.
    */
   public final Object removeAt(int index) {
      Object[] oldKeyValues = this.keyValues;
      int keyIndex = index << 1;
      Object old = oldKeyValues[keyIndex + 1];
      int size = this.count;
      int[] oldHashes = this.hashes;
      int newSize = 0;
      if (size <= 1) {
         freeArrays(oldHashes, oldKeyValues, size);
         this.hashes = AppHelper.EMPTY_INT_ARRAY;
         this.keyValues = AppHelper.EMPTY_OBJECT_ARRAY;
      } else {
         newSize = size - 1;
         // Example: capacity 30 and size 9 give 9 < 10, so new arrays of 9 + 4 = 13 slots; a size
         // of 8 or less picks 8, which can come from the cache.
         if (oldHashes.length > 8 && size < oldHashes.length / 3) {
            // Shrink the backing arrays when they are mostly empty.
            this.allocArrays(size > 8 ? size + (size >> 1) : 8);
            if (size != this.count) {
               throw new ConcurrentModificationException();
            }

            // Copies the entries before index and then those after it, shifted left by one, so the
            // removed entry is skipped.
            if (index > 0) {
               System.arraycopy(oldHashes, 0, this.hashes, 0, index);
               System.arraycopy(oldKeyValues, 0, this.keyValues, 0, keyIndex);
            }

            if (index < newSize) {
               System.arraycopy(oldHashes, index + 1, this.hashes, index, newSize - index);
               // The source is slot (index+1)*2 and the length is (newSize-index)*2, since + and -
               // bind tighter than <<.
               System.arraycopy(oldKeyValues, index + 1 << 1, this.keyValues, keyIndex, newSize - index << 1);
            }
         } else {
            if (index < newSize) {
               System.arraycopy(oldHashes, index + 1, oldHashes, index, newSize - index);
               Object[] array = this.keyValues;
               System.arraycopy(array, index + 1 << 1, array, keyIndex, newSize - index << 1);
            }

            Object[] array = this.keyValues;
            int last = newSize << 1;
            // Nulls the vacated last pair so removed objects are no longer referenced.
            array[last] = null;
            array[last + 1] = null;
         }
      }

      if (size != this.count) {
         throw new ConcurrentModificationException();
      } else {
         this.count = newSize;
         return old;
      }
   }

   @Override
   public final int hashCode() {
      // Sums the stored key hash XOR the value hash over all entries. This is the sum of Map.Entry
      // hash codes that the Map contract requires, so equal maps of other types get the same
      // result.
      int[] hashArray = this.hashes;
      Object[] array = this.keyValues;
      int size = this.count;
      int result = 0;

      for(int i = 0, valueIndex = 1; i < size; ++i, valueIndex += 2) {
         Object value = array[valueIndex];
         result += (value == null ? 0 : value.hashCode()) ^ hashArray[i];
      }

      return result;
   }

   @Override
   public final boolean isEmpty() {
      return this.count <= 0;
   }

   @Override
   public final Set entrySet() {
      // Entries and keys both use MapSetView, built with 0 and 1 respectively; values uses
      // ValueCollection.
      if (this.collections == null) {
         this.collections = new MapCollections(this);
      }

      MapCollections views = this.collections;
      if (views.entrySet == null) {
         views.entrySet = new MapSetView(views, 0);
      }

      return views.entrySet;
   }

   @Override
   public final Set keySet() {
      if (this.collections == null) {
         this.collections = new MapCollections(this);
      }

      MapCollections views = this.collections;
      if (views.keys == null) {
         views.keys = new MapSetView(views, 1);
      }

      return views.keys;
   }

   @Override
   public final Collection values() {
      if (this.collections == null) {
         this.collections = new MapCollections(this);
      }

      MapCollections views = this.collections;
      if (views.values == null) {
         views.values = new ValueCollection(views);
      }

      return views.values;
   }

   @Override
   public final boolean equals(Object other) {
      // Compares sizes first, then looks up each of this map's keys in the other map. A null value
      // also requires containsKey, so a missing key is not taken as a key mapped to null.
      // NullPointerException or ClassCastException from the other map's lookup counts as not
      // equal.
      if (this == other) {
         return true;
      } else if (other instanceof ArrayMap) {
         ArrayMap map = (ArrayMap)other;
         if (this.count != map.count) {
            return false;
         }

         try {
            for(int i = 0; i < this.count; ++i) {
               Object[] array = this.keyValues;
               int keyIndex = i << 1;
               Object key = array[keyIndex];
               Object value = array[keyIndex + 1];
               Object otherValue = map.get(key);
               if (value == null) {
                  if (otherValue != null || !map.containsKey(key)) {
                     return false;
                  }
               } else if (!value.equals(otherValue)) {
                  return false;
               }
            }
         } catch (NullPointerException | ClassCastException e) {
            return false;
         }

         return true;
      } else if (other instanceof Map) {
         Map map = (Map)other;
         if (this.count != map.size()) {
            return false;
         }

         try {
            for(int i = 0; i < this.count; ++i) {
               Object[] array = this.keyValues;
               int keyIndex = i << 1;
               Object key = array[keyIndex];
               Object value = array[keyIndex + 1];
               Object otherValue = map.get(key);
               if (value == null) {
                  if (otherValue != null || !map.containsKey(key)) {
                     return false;
                  }
               } else if (!value.equals(otherValue)) {
                  return false;
               }
            }
         } catch (NullPointerException | ClassCastException e) {
            return false;
         }

         return true;
      }

      return false;
   }

   @Override
   public final Object put(Object key, Object value) {
      int size = this.count;
      int hash;
      int index;
      if (key == null) {
         hash = 0;
         index = this.indexOfNull();
      } else {
         hash = key.hashCode();
         index = this.indexOf(key, hash);
      }

      if (index >= 0) {
         int valueIndex = (index << 1) + 1;
         Object[] array = this.keyValues;
         Object old = array[valueIndex];
         array[valueIndex] = value;
         return old;
      } else {
         index = ~index;
         int[] oldHashes = this.hashes;
         if (size >= oldHashes.length) {
            int newSize;
            // Growth example: sizes 0–3 give 4, 4–7 give 8, 8 gives 12 and 12 gives 18.
            if (size >= 8) {
               newSize = (size >> 1) + size;
            } else if (size >= 4) {
               newSize = 8;
            } else {
               newSize = 4;
            }

            Object[] oldKeyValues = this.keyValues;
            this.allocArrays(newSize);
            if (size != this.count) {
               throw new ConcurrentModificationException();
            }

            if (this.hashes.length > 0) {
               // Growth happens only when size equals the capacity, so copying the whole old
               // arrays copies exactly the live entries.
               System.arraycopy(oldHashes, 0, this.hashes, 0, oldHashes.length);
               System.arraycopy(oldKeyValues, 0, this.keyValues, 0, oldKeyValues.length);
            }

            // Returns the old arrays to the cache when their length is 4 or 8.
            freeArrays(oldHashes, oldKeyValues, size);
         }

         if (index < size) {
            int[] hashArray = this.hashes;
            System.arraycopy(hashArray, index, hashArray, index + 1, size - index);
            Object[] array = this.keyValues;
            // Moves pairs right by one slot pair to open a gap at index; this.count equals size
            // unless another thread changed it.
            System.arraycopy(array, index << 1, array, index + 1 << 1, this.count - index << 1);
         }

         int current = this.count;
         // The pair is written only if count is unchanged and index fits the capacity; anything
         // else is reported as a concurrent modification.
         if (size == current) {
            int[] hashArray = this.hashes;
            if (index < hashArray.length) {
               hashArray[index] = hash;
               Object[] array = this.keyValues;
               int keyIndex = index << 1;
               array[keyIndex] = key;
               array[keyIndex + 1] = value;
               this.count = current + 1;
               return null;
            }
         }

         throw new ConcurrentModificationException();
      }
   }

   @Override
   public final void putAll(Map map) {
      int size = this.count;
      int required = map.size() + size;
      int oldSize = this.count;
      int[] oldHashes = this.hashes;
      if (oldHashes.length < required) {
         Object[] oldKeyValues = this.keyValues;
         this.allocArrays(required);
         if (this.count > 0) {
            System.arraycopy(oldHashes, 0, this.hashes, 0, oldSize);
            System.arraycopy(oldKeyValues, 0, this.keyValues, 0, oldSize << 1);
         }

         freeArrays(oldHashes, oldKeyValues, oldSize);
      }

      if (this.count == oldSize) {
         for(Object item : map.entrySet()) {
            Map.Entry entry = (Map.Entry)item;
            this.put(entry.getKey(), entry.getValue());
         }

      } else {
         throw new ConcurrentModificationException();
      }
   }

   @Override
   public final Object remove(Object key) {
      int index = this.indexOfKey(key);
      return index >= 0 ? this.removeAt(index) : null;
   }

   @Override
   public final int size() {
      return this.count;
   }

   @Override
   public final String toString() {
      if (this.isEmpty()) {
         return "{}";
      }

      // Starts the buffer at about 28 characters per entry.
      StringBuilder builder = new StringBuilder(this.count * 28);
      builder.append('{');

      for(int i = 0; i < this.count; ++i) {
         if (i > 0) {
            builder.append(", ");
         }

         int keyIndex = i << 1;
         Object key = this.keyValues[keyIndex];
         // A map stored inside itself prints as "(this Map)" instead of calling its own toString,
         // which would recurse forever.
         if (key != this) {
            builder.append(key);
         } else {
            builder.append("(this Map)");
         }

         builder.append('=');
         Object value = this.keyValues[keyIndex + 1];
         if (value != this) {
            builder.append(value);
         } else {
            builder.append("(this Map)");
         }
      }

      return builder.append('}').toString();
   }
}

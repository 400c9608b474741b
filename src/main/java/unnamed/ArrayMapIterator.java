/*
 * Walks a MapCollections view by position, fetching each element with getElement and the view
 * kind. The size is captured at construction, so entries added later are not visited. Each remove
 * follows one next and removes the entry before the cursor.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayMapIterator implements Iterator {
   public final int kind;
   public final MapCollections owner;
   public int expectedSize;
   public int index;
   public boolean removable;

   public ArrayMapIterator(MapCollections owner, int kind) {
      this.owner = owner;
      this.removable = false;
      this.kind = kind;
      this.expectedSize = owner.backing.count;
   }

   @Override
   public final boolean hasNext() {
      return this.index < this.expectedSize;
   }

   @Override
   public final Object next() {
      if (this.hasNext()) {
         Object element = this.owner.getElement(this.index, this.kind);
         ++this.index;
         this.removable = true;
         return element;
      } else {
         throw new NoSuchElementException();
      }
   }

   @Override
   public final void remove() {
      if (this.removable) {
         // Later entries shift left after the removal, so stepping the index and expected size
         // back by one keeps the next entry in turn.
         int position = this.index - 1;
         this.index = position;
         --this.expectedSize;
         this.removable = false;
         this.owner.removeAt(position);
      } else {
         throw new IllegalStateException();
      }
   }
}

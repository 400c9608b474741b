/*
 * Writes tag-labelled blocks into an Android Parcel and scans existing blocks for a tag. Each
 * block starts with an int length and an int tag. beginTag records where a block starts in offsets
 * and, when the next tag begins, patches the previous block's length. skipToTag walks headers from
 * position towards end. nested returns a writer on the same Parcel and maps, with its prefix
 * indented.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelBlockWriter extends ParcelWriter
{
    public final Parcel parcel;

    /**
     * Scan cursor for skipToTag, moved one whole block at a time.
     */
    public int position;
    public final int start;

    public final int end;
    public final String prefix;
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 means no block has been started, so there is nothing to patch.
     */
    public int currentTag = -1;
    public int nextTag = -1;

    public ParcelBlockWriter(Parcel p)
    { this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap()); }
    public ParcelBlockWriter(Parcel p, int start, int end, String prefix, ArrayMap cycles, ArrayMap dataMap, ArrayMap stringMap)
    {
        super(cycles, dataMap, stringMap);
        this.parcel = p;
        this.start = start;
        position = start;
        this.end = end;
        this.prefix = prefix;
    }

    @Override
    public final ParcelBlockWriter nested()
    {
        Parcel p = parcel;
        // The child reads up to the parent's end if the parent has not scanned yet, and otherwise
        // up to the parent's scan position.
        return new ParcelBlockWriter(p, p.dataPosition(), position == start ? end : position, prefix + "  ", cycles, dataMap, stringMap);
    }

    @Override
    public final boolean skipToTag(int tag)
    {
        while(position < end)
        {
            if(nextTag == tag) return true;
            // Tags are compared as decimal strings, so 10 counts as before 9. Scanning stops once
            // a tag past the target appears.
            if(String.valueOf(nextTag).compareTo(String.valueOf(tag)) > 0) break;

            Parcel p = parcel;
            p.setDataPosition(position);

            int length = p.readInt();
            nextTag = p.readInt();
            // The stored length counts from the block start and includes its 8-byte header, so
            // this lands on the next header.
            position = position + length;
        }

        return nextTag == tag;
    }

    @Override
    public final void beginTag(int tag)
    {
        Parcel p = parcel;
        int lastTag = currentTag;
        SparseIntArray sparseIntArray = offsets;

        if(lastTag >= 0)
        {
            // Patch the size of the previous block
            int start = sparseIntArray.get(lastTag);
            int pos = p.dataPosition();
            p.setDataPosition(start);
            // For a block that starts at 100 when the next one begins at 124, the length written
            // is 24, including the header.
            p.writeInt(pos - start);
            p.setDataPosition(pos);
        }

        currentTag = tag;

        sparseIntArray.put(tag, p.dataPosition());
        // This 0 stays in place until a later beginTag patches it.
        p.writeInt(0);
        p.writeInt(tag);
    }
}

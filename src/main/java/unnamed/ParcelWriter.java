package unnamed;

/**
 * Base of the parcel block writers: the three caches shared by nested writers, and the block
 * operations each writer implements.
 */
public abstract class ParcelWriter {
    public final ArrayMap cycles;
    public final ArrayMap dataMap;
    public final ArrayMap stringMap;

    public ParcelWriter(ArrayMap cycles, ArrayMap dataMap, ArrayMap stringMap) {
        this.cycles = cycles;
        this.dataMap = dataMap;
        this.stringMap = stringMap;
    }

    public abstract ParcelWriter nested();

    public abstract boolean skipToTag(int tag);

    public abstract void beginTag(int tag);
}

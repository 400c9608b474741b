/*
 * Pairs a name with an asset handler as an immutable value, so two pairs are equal exactly when
 * both their names and their handlers are equal.
 */
package unnamed;

/** A name paired with an asset handler, compared by value. */
public final class HandlerPair {
    public final String name;
    public final AssetHandler handler;
    public HandlerPair(String name, AssetHandler handler) {
        this.name = name;
        this.handler = handler;
    }
    @Override public boolean equals(Object other) {
        return other instanceof HandlerPair
                && ((HandlerPair) other).name.equals(this.name)
                && ((HandlerPair) other).handler.equals(this.handler);
    }
    @Override public int hashCode() {
        // XOR of both hashes keeps equal pairs on equal hash codes.
        return name.hashCode() ^ handler.hashCode();
    }
    @Override public String toString() { return "Pair{"+name+" "+handler+"}"; }
}

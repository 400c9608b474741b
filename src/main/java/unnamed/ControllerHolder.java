/*
 * Holds a single final PlayerConfigStore reference given at construction.
 */
package unnamed;

public final class ControllerHolder {
    public final PlayerConfigStore store;

    public ControllerHolder(PlayerConfigStore store) {
        this.store = store;
    }
}

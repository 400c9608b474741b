package unnamed;

/**
 * Holds one PlayerConfigStore reference, fixed at construction.
 */
public final class ControllerHolder {
    public final PlayerConfigStore hub;

    public ControllerHolder(PlayerConfigStore hub) {
        this.hub = hub;
    }
}

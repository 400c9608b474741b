/*
 * Callback that opens one MediaResponse and signals failure with BridgeException.
 */
package unnamed;

public interface MediaOpener {
    MediaResponse open() throws BridgeException;
}

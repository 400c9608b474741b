/*
 * Immutable holder for a name, a type string and a Serializable payload that is either a
 * byte-array copy or a plain string.
 */
package unnamed;

import java.io.Serializable;

public final class BinaryPayload {
    public BinaryPayload(byte[] bytes, String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
        // Cloning keeps later writes to the caller's array out of this payload; a null array stays
        // null.
        this.bytes = bytes == null ? null : bytes.clone();
    }

    public BinaryPayload(String name, String mimeType, String value) {
        this.name = name;
        this.mimeType = mimeType;
        this.bytes = value;
    }

    public final String name;
    public final String mimeType;
    public final Serializable bytes;
}

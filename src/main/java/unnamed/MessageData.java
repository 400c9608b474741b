/*
 * Tagged message value. Type 0 comes from the string constructor, which accepts null. Type 1 comes
 * from the byte-array constructor, which only checks that its argument is non-null. getString
 * succeeds only for type 0 and throws IllegalStateException otherwise.
 */
package unnamed;

import java.util.Objects;

public final class MessageData {
    public final String string;
    public final int type;

    public MessageData(String string) {
        this.string = string;
        this.type = 0;
    }

    public MessageData(byte[] arrayBuffer) {
        Objects.requireNonNull(arrayBuffer);
        this.string = null;
        this.type = 1;
    }

    public final String getString() {
        if (this.type != 0) {
            throw new IllegalStateException(
                "Wrong data accessor type detected. " +
                    (this.type == 0 ? "String" : this.type == 1 ? "ArrayBuffer" : "Unknown") +
                    " expected, but got String"
            );
        }

        return this.string;
    }
}

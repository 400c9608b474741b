/*
 * Holds a fixed, unmodifiable set of eleven failure codes, built once when the class is
 * initialized.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class FailureCodes {
    public static final Set CODES;

    static {
        // Adding a duplicate code fails class initialization.
        String[] codes = {"ANDROID_NATIVE_STREAMING_NOT_QUALIFIED", "HEARTBEAT_DELIVERY_FAILED", "HEARTBEAT_TIMEOUT", "INVALID_MODERN_RESPONSE", "MODERN_CREDENTIAL_REVOKED", "media-element-error", "media-play-rejected", "NATIVE_FAILURE", "NETWORK_FAILURE", "REDIRECT_REJECTED", "REQUEST_CANCELLED"};
        // Membership is case-sensitive, so the lower-case hyphenated codes and the upper-case ones
        // are distinct entries.
        HashSet codeSet = new HashSet(codes.length);
        for (String code : codes) {
            Objects.requireNonNull(code);
            if (!codeSet.add(code)) {
                throw new IllegalArgumentException("duplicate element: " + code);
            }
        }
        // Callers get a read-only view; any attempt to add or remove throws
        // UnsupportedOperationException.
        CODES = Collections.unmodifiableSet(codeSet);
    }
}

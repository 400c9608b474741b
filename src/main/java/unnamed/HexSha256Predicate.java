/*
 * Accepts only non-null strings of exactly 64 lowercase hexadecimal characters, so uppercase input
 * fails.
 */
package unnamed;

import java.util.function.Predicate;

public final class HexSha256Predicate implements Predicate<String> {
    @Override public final boolean test(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }
}

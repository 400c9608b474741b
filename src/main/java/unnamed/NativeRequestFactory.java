/*
 * Ignores its argument and returns a fresh NativeRequest on every call.
 */
package unnamed;

import java.util.function.Function;

public final class NativeRequestFactory implements Function {
    @Override
    public final Object apply(Object obj) {
        return new NativeRequest();
    }
}

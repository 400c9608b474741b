/*
 * Static wrappers over platform APIs: one builds package-info flags that request signing
 * certificates, the other registers a back callback on the dispatcher at default priority.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static PackageManager.PackageInfoFlags signingInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener listener) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, listener);
    }
}

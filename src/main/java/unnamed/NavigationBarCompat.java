/*
 * Turns off the contrast the system enforces behind the navigation bar of the given window.
 */
package unnamed;

import android.view.Window;

public abstract class NavigationBarCompat {
    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}

/*
 * Static helpers for edge-to-edge windows. They let the system bars appear transiently on swipe,
 * and stop the window's decor from fitting content inside the system insets.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class SystemBarsCompat {

    public static void setTransientBarsBehavior(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}

package unnamed;

import android.view.WindowManager;

/** Applies a display cutout mode to window attributes. */
public abstract class WindowCutoutHelper {
    /**
     * Changes only the passed attributes; they take effect once set on the window.
     */
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}

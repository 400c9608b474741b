/*
 * Forwards a system back invocation to the web page as a tuxia:maintenance-key window event, as
 * long as the activity is not destroyed and still has a WebView.
 */
package unnamed;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.tuxia.player.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.destroyed && mainActivity.webView != null) {
            // The null callback means the script's result is discarded.
            mainActivity.webView.evaluateJavascript("window.dispatchEvent(new Event('tuxia:maintenance-key'))", null);
        }
    }
}

/*
 * Runs one of three tasks on a MainActivity, chosen by actionId. A value of 0 checks whether the
 * local player page started and recovers the renderer if it did not. A value of 1 reloads the
 * WebView, and any other value starts the intent from findHomeIntent. No branch does anything once
 * the activity is destroyed.
 */
package unnamed;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.tuxia.player.MainActivity;
import com.tuxia.player.R;

public final class MainActivityAction implements Runnable {
    public final int actionId;
    public final MainActivity activity;

    public MainActivityAction(MainActivity mainActivity, int actionId) {
        this.actionId = actionId;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (actionId) {
            case 0:
                // Recovery happens only while startRequested is still false and a WebView exists.
                if (!mainActivity.destroyed && !mainActivity.startRequested) {
                    WebView webView = mainActivity.webView;
                    if (webView != null) {
                        Log.e("TUXIA-Web", "Local player page did not become visible; recovering renderer.");
                        mainActivity.tracked = true;
                        // On API 29 and up it first asks the renderer process to terminate.
                        // Recreating or giving up runs only when that API is absent, no renderer
                        // process is returned, or terminate returns false.
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || webView.getWebViewRenderProcess() == null || !webView.getWebViewRenderProcess().terminate()) && !mainActivity.destroyed) {
                            int recoveries = mainActivity.startupRecoveries;
                            // Caps recoveries: at counts 0 and 1 the count is incremented and the
                            // activity is recreated, and from 2 on the failure message is shown
                            // instead.
                            if (recoveries >= 2) {
                                mainActivity.showMessage(R.string.webview_start_failed);
                                return;
                            } else {
                                mainActivity.startupRecoveries = recoveries + 1;
                                mainActivity.recreate();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (!mainActivity.destroyed && mainActivity.webView != null) {
                    mainActivity.webView.reload();
                    return;
                }
                return;
            default:
                if (!mainActivity.destroyed) {
                    try {
                        mainActivity.startActivity(mainActivity.findHomeIntent());
                        return;
                    } catch (BridgeException | RuntimeException unused) {
                        Toast.makeText(mainActivity, "Android desktop unavailable or kiosk locked.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
        }
    }
}

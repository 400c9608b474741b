/*
 * Receives one page message, its main-frame flag and a reply channel.
 */
package unnamed;

import android.webkit.WebView;

public interface NativeMessageHandler {
    void onMessage(WebView view, MessageData message, boolean isMainFrame, ResponseCallback reply);
}

package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * Sends replies back to the page through the WebView's reply proxy.
 */
public final class ResponseCallback {
    public final JsReplyProxyBoundaryInterface proxy;

    public ResponseCallback(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }

    public final void reply(String message) {
        proxy.postMessage(message);
    }
}

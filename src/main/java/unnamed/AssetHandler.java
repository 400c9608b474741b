/*
 * Contract for turning a request path into a WebView resource response.
 */
package unnamed;

import android.webkit.WebResourceResponse;

public interface AssetHandler {
    WebResourceResponse openAsset(String str);
}

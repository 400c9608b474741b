/*
 * Declares the calls through which the WebView support-library boundary is reached: supported
 * feature names, a provider for a given WebView, the static entry points, and the converter
 * between framework and compat objects.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public interface WebViewProviderFactory {
    String[] getSupportedFeatures2();
    WebViewProviderBoundaryInterface createWebView(WebView webView);
    StaticsBoundaryInterface getStatics();
    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}

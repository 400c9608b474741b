package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Used when no WebView provider factory can be loaded: it reports no features, so no feature
 * check lets a caller reach the other methods.
 */
public final class FallbackProviderFactory implements WebViewProviderFactory {
    @Override
    public final String[] getSupportedFeatures2() {
        return new String[0];
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("No WebView provider is available.");
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("No WebView provider is available.");
    }

    @Override
    public final WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        throw new UnsupportedOperationException("No WebView provider is available.");
    }
}

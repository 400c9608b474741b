/*
 * Creates the WebView provider factory once during class initialization, wrapping the loaded
 * boundary object in a proxy, or using FallbackProviderFactory when the provider class cannot be
 * found.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/** Resolves the WebView provider factory, falling back when the provider class is missing. */
public abstract class WebViewProviderLoader {
    public static final WebViewProviderFactory webViewProvider;

    static {
        WebViewProviderFactory candidate;
        try {
            candidate = new WebViewAssetHandler(
                    (WebViewProviderFactoryBoundaryInterface) AppHelper.createProxy(
                            WebViewProviderFactoryBoundaryInterface.class,
                            KioskSupport.loadWebViewProviderFactory()));
        } catch (IllegalAccessException | InvocationTargetException
                | NoSuchMethodException e) {
            // Reflection failures other than a missing class abort class initialization with an
            // unchecked exception.
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            candidate = new FallbackProviderFactory();
        }
        webViewProvider = candidate;
    }
}

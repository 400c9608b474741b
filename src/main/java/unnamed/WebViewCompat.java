/*
 * Reads the loaded WebView package by reflection, and attaches a web message listener through the
 * WebView provider. Attaching throws UnsupportedOperationException unless WEB_MESSAGE_LISTENER is
 * enabled. With PROVIDER_CACHE enabled, one provider holder per WebView is kept in a WeakHashMap
 * whose weak key does not keep the WebView reachable; otherwise each call builds a new holder.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class WebViewCompat {
    public static final WeakHashMap sProviderCache;

    static {
        Uri.parse("*");
        Uri.parse("");
        sProviderCache = new WeakHashMap<>();
    }

    public static PackageInfo getCurrentWebViewPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Calls the static getLoadedPackageInfo of WebViewFactory; reflection failures surface as
        // the declared checked exceptions.
        Class factoryClass = Class.forName("android.webkit.WebViewFactory");
        return (PackageInfo) factoryClass.getMethod("getLoadedPackageInfo").invoke(null);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set allowedOriginRules, NativeMessageHandler nativeMessageHandler) {
        WebViewProviderHolder holder;
        if (!FeatureFlags.WEB_MESSAGE_LISTENER.isEnabled()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        if (FeatureFlags.PROVIDER_CACHE.isEnabled()) {
            holder = (WebViewProviderHolder) sProviderCache.get(webView);
            if (holder == null) {
                holder = new WebViewProviderHolder(WebViewProviderLoader.webViewProvider.createWebView(webView));
                sProviderCache.put(webView, holder);
            }
        } else {
            holder = new WebViewProviderHolder(WebViewProviderLoader.webViewProvider.createWebView(webView));
        }
        // The origin rules must all be Strings for the array copy; the handler reaches the
        // provider wrapped in WebViewAssetHandler and ReflectiveInvocationHandler.
        holder.provider.addWebMessageListener(jsObjectName, (String[]) allowedOriginRules.toArray(new String[0]), new ReflectiveInvocationHandler(new WebViewAssetHandler(nativeMessageHandler)));
    }
}

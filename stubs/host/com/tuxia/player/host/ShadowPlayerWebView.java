// Host stand-in: Robolectric's WebView shadow, extended with what the player's WebView needs from a
// device. The WebView class loader is the one holding the provider glue stand-in, the URLs the app
// loads and the page scripts it evaluates are kept in order, and there is no renderer process.
package com.tuxia.player.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;

import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPlayerWebView extends ShadowWebView {
    public final List<String> evaluatedScripts = new ArrayList<>();
    public final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    protected WebViewRenderProcess getWebViewRenderProcess() {
        return null;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }

    /** A reload loads the last URL again. */
    @Override
    @Implementation
    protected void reload() {
        if (!loadedUrls.isEmpty()) {
            loadedUrls.add(loadedUrls.get(loadedUrls.size() - 1));
        }
        super.reload();
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}

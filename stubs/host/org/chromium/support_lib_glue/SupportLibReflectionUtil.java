// Stand-in for the WebView provider's support-library glue, which a device's WebView APK ships and
// Robolectric lacks. It reports the message-listener features, records the listeners the app adds,
// and plays the page's side: postMessage hands a message to a recorded listener as a frame would,
// and the app's replies are kept per WebView.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    public static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    /** Listeners the app added, by WebView and then by the page object's name. */
    public static final Map<WebView, Map<String, InvocationHandler>> listeners = new WeakHashMap<>();
    /** Replies the app posted back, by WebView, in order. */
    public static final Map<WebView, List<String>> replies = new WeakHashMap<>();
    private static final Map<String, InvocationHandler> replyProxies = new HashMap<>();

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return handler(Map.of(
                "getSupportedFeatures", args -> FEATURES.clone(),
                "createWebView", args -> webViewProvider((WebView) args[0])));
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return handler(Map.of("addWebMessageListener", args -> {
            synchronized (listeners) {
                listeners.computeIfAbsent(view, key -> new HashMap<>()).put((String) args[0], (InvocationHandler) args[2]);
            }
            return null;
        }));
    }

    /**
     * Posts a string message from the page to the listener registered under objectName, from the
     * main frame or a subframe of the origin. Returns false when no such listener is registered.
     */
    public static boolean postMessage(WebView view, String objectName, String data, boolean isMainFrame, String origin) {
        InvocationHandler listener;
        synchronized (listeners) {
            Map<String, InvocationHandler> byName = listeners.get(view);
            listener = byName == null ? null : byName.get(objectName);
        }
        if (listener == null) {
            return false;
        }
        InvocationHandler payload = handler(Map.of("getType", args -> 0, "getAsString", args -> data));
        InvocationHandler message = handler(Map.of(
                "getData", args -> data,
                "getPorts", args -> new InvocationHandler[0],
                "getMessagePayload", args -> payload));
        WebMessageListenerBoundaryInterface boundary = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                SupportLibReflectionUtil.class.getClassLoader(),
                new Class<?>[]{WebMessageListenerBoundaryInterface.class}, listener);
        boundary.onPostMessage(view, message, Uri.parse(origin), isMainFrame, replyProxy(view, isMainFrame));
        return true;
    }

    /** One reply proxy per WebView and frame, as the page keeps one per frame. */
    private static synchronized InvocationHandler replyProxy(WebView view, boolean isMainFrame) {
        String key = System.identityHashCode(view) + (isMainFrame ? ":main" : ":sub");
        return replyProxies.computeIfAbsent(key, k -> {
            Object[] peer = new Object[1];
            return handler(Map.of(
                    "getOrCreatePeer", args -> {
                        if (peer[0] == null) {
                            peer[0] = ((Callable<?>) args[0]).call();
                        }
                        return peer[0];
                    },
                    "postMessage", args -> {
                        synchronized (replies) {
                            replies.computeIfAbsent(view, v -> new ArrayList<>()).add((String) args[0]);
                        }
                        return null;
                    }));
        });
    }

    private interface Call {
        Object apply(Object[] args) throws Exception;
    }

    private static InvocationHandler handler(Map<String, Call> calls) {
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Call call = calls.get(method.getName());
                if (call != null) {
                    return call.apply(args);
                }
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(this);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "WebView provider stand-in";
                    default:
                        return null;
                }
            }
        };
    }
}

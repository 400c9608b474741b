/*
 * Bridges app assets and WebView support-library boundary calls through one class whose role
 * depends on what its delegate field holds. Built from a Context, it serves files from the APK
 * assets with a guessed MIME type. Wrapping a provider factory, it forwards calls and returns
 * proxied interfaces, and holding a ConcurrentHashMap it tracks native requests by id. Holding a
 * NativeMessageHandler, it decodes posted web messages and passes them on. Each method casts
 * delegate to the type it needs, so a method that does not match how the instance was set up
 * throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public final class WebViewAssetHandler implements WebMessageListenerBoundaryInterface, AssetHandler, WebViewProviderFactory {
    /**
     * Resolves a name in two stages: any non-null guess from URLConnection wins, and only a null
     * guess falls through to the extension table. A null name skips both.
     */
    public static String getMimeType(String fileName) {
        String mimeType = null;
        if (fileName != null) {
            String guessed = URLConnection.guessContentTypeFromName(fileName);
            if (guessed != null) {
                mimeType = guessed;
            } else {
                // The extension is the text after the last dot, lowercased, so "app.MJS" is looked
                // up as "mjs" and gives "text/javascript". A dot in a directory counts too:
                // "v1.2/readme" yields "2/readme", which matches nothing.
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot != -1) {
                    String extension = fileName.substring(lastDot + 1).toLowerCase();
                    // The cases are lowercase literals, which is why the extension is lowercased
                    // first; "gz" and "tgz" give the archive type, not the type of what they
                    // compress.
                    switch (extension) {
                        case "gz":
                        case "tgz":
                            mimeType = "application/gzip";
                            break;
                        case "js":
                        case "mjs":
                            mimeType = "text/javascript";
                            break;
                        case "bmp":
                            mimeType = "image/bmp";
                            break;
                        case "css":
                            mimeType = "text/css";
                            break;
                        case "gif":
                            mimeType = "image/gif";
                            break;
                        case "htm":
                        case "html":
                        case "shtm":
                        case "ehtml":
                        case "shtml":
                            mimeType = "text/html";
                            break;
                        case "ico":
                            mimeType = "image/x-icon";
                            break;
                        case "jpg":
                        case "pjp":
                        case "jfif":
                        case "jpeg":
                        case "pjpeg":
                            mimeType = "image/jpeg";
                            break;
                        case "m4a":
                            mimeType = "audio/x-m4a";
                            break;
                        case "m4v":
                        case "mp4":
                            mimeType = "video/mp4";
                            break;
                        case "mht":
                        case "mhtml":
                            mimeType = "multipart/related";
                            break;
                        case "mp3":
                            mimeType = "audio/mpeg";
                            break;
                        case "mpg":
                        case "mpeg":
                            mimeType = "video/mpeg";
                            break;
                        case "oga":
                        case "ogg":
                        case "opus":
                            mimeType = "audio/ogg";
                            break;
                        case "ogm":
                        case "ogv":
                            mimeType = "video/ogg";
                            break;
                        case "pdf":
                            mimeType = "application/pdf";
                            break;
                        case "png":
                            mimeType = "image/png";
                            break;
                        case "svg":
                        // Unlike "gz", compressed SVG reports the SVG type, which fits openAsset
                        // inflating ".svgz" streams before returning them.
                        case "svgz":
                            mimeType = "image/svg+xml";
                            break;
                        case "tif":
                        case "tiff":
                            mimeType = "image/tiff";
                            break;
                        case "wav":
                            mimeType = "audio/wav";
                            break;
                        case "xht":
                        case "xhtm":
                        case "xhtml":
                            mimeType = "application/xhtml+xml";
                            break;
                        case "xml":
                            mimeType = "text/xml";
                            break;
                        case "zip":
                            mimeType = "application/zip";
                            break;
                        case "apng":
                            mimeType = "image/apng";
                            break;
                        case "flac":
                            mimeType = "audio/flac";
                            break;
                        case "json":
                            mimeType = "application/json";
                            break;
                        case "wasm":
                            mimeType = "application/wasm";
                            break;
                        case "webm":
                            mimeType = "video/webm";
                            break;
                        case "webp":
                            mimeType = "image/webp";
                            break;
                        case "woff":
                            mimeType = "application/font-woff";
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Reached for a null name, a name with no dot such as "LICENSE", or an extension outside
        // the table, whenever the platform guess was also null.
        if (mimeType == null) {
            return "text/plain";
        }
        return mimeType;
    }

    /**
     * Its runtime type, fixed by a constructor or by direct assignment, decides which methods of
     * this instance can be used.
     */
    public Object delegate;

    /**
     * The (Object) cast selects the Object constructor instead of this one, so the call does not
     * recurse; openAsset later unwraps this inner handler to reach the Context.
     */
    public WebViewAssetHandler(Context context) {
        // The asset loader keeps the context inside an inner handler.
        this.delegate = new WebViewAssetHandler((Object) context);
    }

    /**
     * Stores the delegate as given without checking its type; the cast inside each method is the
     * only check.
     */
    public WebViewAssetHandler(Object delegate) {
        this.delegate = delegate;
    }

    @Override // unnamed.WebViewProviderFactory
    public final String[] getSupportedFeatures2() {
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    @Override // unnamed.AssetHandler
    public final WebResourceResponse openAsset(String path) {
        try {
            WebViewAssetHandler webViewAssetHandler = (WebViewAssetHandler) this.delegate;
            String assetPath = path;
            // AssetManager paths are relative, so one leading slash is dropped: "/css/app.css"
            // becomes "css/app.css", while the length check keeps "/" alone unchanged.
            if (path.length() > 1 && path.charAt(0) == '/') {
                assetPath = path.substring(1);
            }
            // A missing asset throws IOException here and ends in the catch below.
            InputStream assetStream = ((Context) webViewAssetHandler.delegate).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
            // Inflates compressed SVG so the page gets plain SVG bytes; the GZIPInputStream
            // constructor reads the header at once, so a corrupt file also fails into the catch.
            if (assetPath.endsWith(".svgz")) {
                assetStream = new GZIPInputStream(assetStream);
            }
            // The MIME type is taken from the original path, and the encoding is passed as null.
            return new WebResourceResponse(getMimeType(path), null, assetStream);
        } catch (IOException e) {
            Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
            // Failure still yields a response object, with null type, encoding and data, after
            // logging the path and error.
            return new WebResourceResponse(null, null, null);
        }
    }

    @Override // unnamed.WebViewProviderFactory
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // Gets the provider from the wrapped factory and passes it with the interface class to
        // AppHelper.createProxy, casting the result; getStatics and getWebkitToCompatConverter
        // follow the same pattern.
        return (WebViewProviderBoundaryInterface) AppHelper.createProxy(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webView));
    }

    public NativeRequest getOrCreateRequest(String requestId) {
        // Null, empty and whitespace-only ids such as "  " go to ErrorHelper.illegalArgument
        // instead of the map.
        if (requestId != null && !requestId.trim().isEmpty()) {
            // computeIfAbsent runs NativeRequestFactory at most once per absent key, even under
            // concurrent calls, so two callers with the same id get the same NativeRequest.
            return (NativeRequest) ((ConcurrentHashMap) this.delegate).computeIfAbsent(requestId, new NativeRequestFactory());
        }
        ErrorHelper.illegalArgument("request id is required");
        return null;
    }

    /**
     * The two-argument remove deletes only if the id still maps to this exact entry, so a newer
     * request stored under a reused id stays.
     */
    public void removeRequest(String requestId, NativeRequest requestEntry) {
        ((ConcurrentHashMap) this.delegate).remove(requestId, requestEntry);
    }

    @Override // unnamed.WebViewProviderFactory
    public final StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) AppHelper.createProxy(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public final String[] getSupportedFeatures() {
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override // unnamed.WebViewProviderFactory
    public final WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) AppHelper.createProxy(WebkitToCompatConverterBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.delegate).getWebkitToCompatConverter());
    }

    /**
     * Converts a posted web message and hands it to the NativeMessageHandler in delegate, with the
     * main-frame flag and a reply peer.
     */
    @Override
    public final void onPostMessage(WebView webView, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy) {
        MessageData messageData;
        WebMessageBoundaryInterface webMessageBoundaryInterface = (WebMessageBoundaryInterface) AppHelper.createProxy(WebMessageBoundaryInterface.class, message);
        InvocationHandler[] ports = webMessageBoundaryInterface.getPorts();
        WebViewAssetHandler[] portHandlers = new WebViewAssetHandler[ports.length];
        // Each transferred port gets a handler from the no-argument constructor, with a port proxy
        // as its delegate.
        for (int i = 0; i < ports.length; i++) {
            WebViewAssetHandler portHandler = new WebViewAssetHandler();
            portHandler.delegate = AppHelper.createProxy(WebMessagePortBoundaryInterface.class, ports[i]);
            portHandlers[i] = portHandler;
        }
        // With payload support on, the type picks the reader: 0 reads a string, 1 reads an
        // ArrayBuffer, and any other type leaves messageData null.
        if (FeatureFlags.payloadSupport.isEnabled()) {
            WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) AppHelper.createProxy(WebMessagePayloadBoundaryInterface.class, webMessageBoundaryInterface.getMessagePayload());
            int type = webMessagePayloadBoundaryInterface.getType();
            if (type == 0) {
                messageData = new MessageData(webMessagePayloadBoundaryInterface.getAsString());
            } else {
                messageData = type != 1 ? null : new MessageData(webMessagePayloadBoundaryInterface.getAsArrayBuffer());
            }
        } else {
            // Without payload support only the string from getData is read.
            messageData = new MessageData(webMessageBoundaryInterface.getData());
        }
        // A message of unknown payload type stops here, so the handler never sees it and no reply
        // peer is created.
        if (messageData == null) {
            return;
        }
        JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface = (JsReplyProxyBoundaryInterface) AppHelper.createProxy(JsReplyProxyBoundaryInterface.class, replyProxy);
        // The lambda runs only when no peer is attached yet, so later messages through the same
        // reply proxy reuse one ResponseCallback.
        ResponseCallback jsReplyPeer = (ResponseCallback) jsReplyProxyBoundaryInterface.getOrCreatePeer(() -> new ResponseCallback(jsReplyProxyBoundaryInterface));
        ((NativeMessageHandler) this.delegate).onMessage(webView, messageData, isMainFrame, jsReplyPeer);
    }

    /**
     * Leaves delegate null; onPostMessage uses this constructor for port wrappers and assigns
     * delegate right after.
     */
    public WebViewAssetHandler() {
    }
}

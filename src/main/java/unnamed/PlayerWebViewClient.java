/*
 * Confines the WebView to the local asset host, handles renderer crashes during startup and
 * answers intercepted requests. shouldInterceptRequest first asks evaluateMediaRequest whether a
 * URL is a local media request. Handled ones get an error response or a stream from the durable
 * media store, and all others are matched against the path handlers in routes.delegate. Returning
 * null from interception lets the WebView load the URL itself.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import com.tuxia.player.MainActivity;
import com.tuxia.player.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;

/** Keeps the player on the local asset host and serves local media and asset routes. */
public final class PlayerWebViewClient extends WebViewClientCompat {
    public final MainActivity activity;
    public final PlayerConfigStore mediaStore;
    public final WebViewAssetHandler routes;

    public PlayerWebViewClient(MainActivity activity,
            PlayerConfigStore mediaStore,
            WebViewAssetHandler routes) {
        this.activity = activity;
        this.mediaStore = mediaStore;
        this.routes = routes;
    }

    /**
     * Returning true cancels the navigation, so only URLs under the assets prefix may load in this
     * WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
        return !request.getUrl()
                .toString()
                .startsWith("https://appassets.androidplatform.net/assets/");
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Only the player page counts: it marks the start as requested and cancels the pending
        // startup timeout.
        if (!"https://appassets.androidplatform.net/assets/android-player.html".equals(url)) return;
        activity.startRequested = true;
        activity.mainHandler.removeCallbacks(activity.timeoutTask);
        Log.i("Player-Web", "Local player page is visible.");
    }

    /**
     * Always returns true so the app keeps running after the renderer dies. The dead WebView is
     * detached and destroyed. A start that was requested but not tracked shows the failure
     * message; otherwise the activity is recreated while startupRecoveries is below 2, so counts 0
     * and 1 recreate and 2 shows the message.
     */
    @Override
    public boolean onRenderProcessGone(WebView view,
            RenderProcessGoneDetail detail) {
        activity.mainHandler.removeCallbacks(activity.timeoutTask);
        if (activity.destroyed) {
            return true;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.destroy();
        activity.webView = null;
        if (!activity.tracked && activity.startRequested) {
            activity.showMessage(R.string.webview_start_failed);
            return true;
        }
        if (activity.destroyed) {
            return true;
        }
        if (activity.startupRecoveries >= 2) {
            activity.showMessage(R.string.webview_start_failed);
            return true;
        }
        activity.startupRecoveries++;
        activity.recreate();
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
        String url = request.getUrl().toString();
        WebResourceResponse media;
        AssetRequestResult mediaResult = evaluateMediaRequest(url,
                request.getMethod(),
                request.getRequestHeaders());
        String range = mediaResult.range;
        // Not handled means the URL is not a media request, so the routes are tried below.
        if (!mediaResult.handled) {
            media = null;
        } else if (!mediaResult.serve) {
            // Error answers from evaluateMediaRequest: a 405 adds Allow: GET, while a 404 has no
            // extra headers.
            Map<String, String> headers = mediaResult.statusCode == 405
                    ? Collections.singletonMap("Allow", "GET")
                    : Collections.emptyMap();
            media = PlayerConfigStore.buildTextResponse(
                    mediaResult.statusCode,
                    mediaResult.statusMessage,
                    headers);
        } else {
            DurableMediaStore store = (DurableMediaStore) mediaStore.context;
            // A missing store or a set preferences field gives 503 rather than a stream.
            if (store == null
                    || mediaStore.preferences != null) {
                media = PlayerConfigStore.buildTextResponse(
                        503, "Service Unavailable",
                        Collections.emptyMap());
            } else {
                LocalMediaResponse response = null;
                try {
                    response = AppHelper.buildLocalResponse(
                            store, mediaResult.assetPath,
                            range);
                    // The body stream is built from the response and the same Range value that was
                    // used to build it.
                    media = new WebResourceResponse(
                            response.contentType,
                            null,
                            response.statusCode,
                            response.statusMessage,
                            response.headers,
                            BoundedBodyStream.forResponse(
                                    response, range));
                } catch (Exception e) {
                    // Any failure while building closes a response already opened and becomes a
                    // 404.
                    if (response != null) {
                        try { response.close(); }
                        catch (Exception ignored) { }
                    }
                    media = PlayerConfigStore.buildTextResponse(
                            404, "Not Found",
                            Collections.emptyMap());
                }
            }
        }
        if (media != null) {
            return media;
        }
        AssetHandler webViewResponse = null;
        String webViewPath = null;
        Uri webViewUrl = request.getUrl();
        // Routes are tried in list order and the first matching one with a handler wins; the first
        // match of its prefix in the path is replaced by an empty string before openAsset.
        for (Object route : (ArrayList<?>) routes.delegate) {
            PathHandler pathHandler = (PathHandler) route;
            String prefix = pathHandler.path;
            // Only https URLs on the route's authority under its path prefix match.
            if (webViewUrl.getScheme().equals("http")
                    || !webViewUrl.getScheme().equals("http")
                            && !webViewUrl.getScheme().equals("https")
                    || !webViewUrl.getAuthority().equals(pathHandler.authority)
                    || !webViewUrl.getPath().startsWith(prefix)) {
                continue;
            }
            if (pathHandler.handler != null) {
                webViewPath = webViewUrl.getPath().replaceFirst(prefix, "");
                webViewResponse = pathHandler.handler;
                break;
            }
        }
        // No matching route leaves the path null, so the WebView handles the request itself.
        return webViewPath == null ? null
                : webViewResponse.openAsset(webViewPath);
    }

    /**
     * Classifies a request for the local media path: not handled, answered with an
     * error status, or served with the asset id and the single accepted Range header
     * (empty when the Range header is repeated or too long).
     */
    private static AssetRequestResult evaluateMediaRequest(String url,
            String method,
            Map<String, String> requestHeaders) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (NullPointerException | URISyntaxException e) {
            return new AssetRequestResult(false, false, 0, null, null, null);
        }
        String host = uri.getHost();
        String rawPath = uri.getRawPath();
        // The host is compared case-insensitively here, so a media path on this host in any case
        // is claimed by this client even when the stricter checks below reject it.
        if (host == null
                || !"appassets.androidplatform.net".equalsIgnoreCase(host)
                || rawPath == null
                || !rawPath.startsWith("/media")) {
            return new AssetRequestResult(false, false, 0, null, null, null);
        }
        if (!"https".equals(uri.getScheme())
                || !"appassets.androidplatform.net".equals(host)
                || uri.getPort() != -1
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            return new AssetRequestResult(true, false, 404, "Not Found", null, null);
        }
        // group(1) of the media pattern becomes the asset path handed to the store.
        Matcher matcher = MediaPathPatterns.mediaPathPattern.matcher(rawPath);
        if (!matcher.matches()) {
            return new AssetRequestResult(true, false, 404, "Not Found", null, null);
        }
        // Only GET is served; HEAD or POST get 405.
        if (!"GET".equals(method)) {
            return new AssetRequestResult(true, false, 405, "Method Not Allowed", null, null);
        }
        String range = null;
        // The first Range header up to 256 characters is kept. A second Range header, such as
        // Range and range held under different cases, or a null or longer value ends the scan with
        // an empty range.
        if (requestHeaders != null) {
            boolean rangeSeen = false;
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if (entry.getKey() != null
                        && "range".equalsIgnoreCase(entry.getKey())) {
                    if (!rangeSeen
                            && entry.getValue() != null
                            && entry.getValue().length() <= 256) {
                        range = entry.getValue();
                        rangeSeen = true;
                        continue;
                    }
                    return new AssetRequestResult(true, true, 0, null,
                            matcher.group(1), "");
                }
            }
        }
        return new AssetRequestResult(true, true, 0, null,
                matcher.group(1), range);
    }
}

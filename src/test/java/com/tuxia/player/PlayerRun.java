/*
 * Drives MainActivity from a script file so that a run can be replayed and its output compared
 * line by line. The leading host lines configure the environment before PlayerHarness builds the
 * activity. Each later line has ${name} variables filled in, then becomes one step against the
 * activity, its WebView clients or the bridge. After startup and after every step, report() drains
 * the main looper and prints each new effect exactly once, using per-source counters into lists
 * that only grow. Reply values are stored as variables for later lines, and the server opened by a
 * host line is closed in a finally block even when a step throws.
 */
package com.tuxia.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tuxia.player.host.PlayerServer;
import com.tuxia.player.host.ShadowLedBarConnection;
import com.tuxia.player.host.ShadowPlayerWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric and plays the device's and the page's part from
 * the script named by -Dplayer.script (see README). Prints what the app does, a line each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRun {
    /**
     * Values substituted for ${name}: "origin" from the server host line, plus every string field
     * of every reply, stored both bare and prefixed with the reply id; a later value under the
     * same name replaces the earlier one.
     */
    private final Map<String, String> variables = new HashMap<>();
    private PlayerHarness player;
    private PlayerServer server;
    private MainActivity shown;
    private WebView view;
    /**
     * How many items of each growing list report() has already printed; printing starts at these
     * indexes and advances them. loads, scripts and replies restart for a new activity, while
     * logs, toasts and usbCommands keep counting across recreation.
     */
    private int loads, scripts, replies, logs, toasts, usbCommands;
    /**
     * finished makes "finish" print only once; pageHidden stops report() from telling the client
     * that a loaded page became visible.
     */
    private boolean finished, pageHidden;

    @Test
    public void run() throws Exception {
        // The player.script system property must be set: without it Path.of receives null and the
        // run fails before anything is printed.
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("player.script")));
        PlayerHarness.playDevice();
        int index = 0;
        // Only the unbroken run of host, blank and # lines at the top is handled here, before the
        // activity exists, and these lines are not variable-expanded. A host line appearing after
        // the first step reaches step(), which rejects it as unknown.
        for (; index < lines.size() && (lines.get(index).startsWith("host ") || skipped(lines.get(index))); index++) {
            if (!skipped(lines.get(index))) {
                // substring(5) drops the "host " prefix.
                host(lines.get(index).substring(5).trim());
            }
        }
        player = new PlayerHarness();
        // The first report shows what startup alone did, before any script step.
        report();
        try {
            for (; index < lines.size(); index++) {
                // Expansion happens before the skip check, so a line that expands to something
                // starting with # is skipped too.
                String line = expand(lines.get(index).trim());
                if (!skipped(line)) {
                    step(line);
                    report();
                }
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    private static boolean skipped(String line) {
        return line.isBlank() || line.startsWith("#");
    }

    private String expand(String line) {
        // Any "{" makes the line count as JSON, so values are escaped for use inside a JSON
        // string. Backslashes are doubled before quotes are escaped, so the backslashes added for
        // quotes are not doubled again. Example: a"b\c becomes a\"b\\c.
        boolean json = line.contains("{");
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            String value = variable.getValue();
            line = line.replace("${" + variable.getKey() + "}", json ? value.replace("\\", "\\\\").replace("\"", "\\\"") : value);
        }
        return line;
    }

    private void host(String line) throws Exception {
        // A command that needs an argument but has none, such as a bare "server", fails with
        // ArrayIndexOutOfBoundsException on words[1].
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "restrictions":
                PlayerHarness.restrict(new JSONObject(words[1]));
                break;
            case "page-hidden":
                pageHidden = true;
                break;
            case "nfc":
                PlayerHarness.nfc();
                break;
            case "ledbar":
                ShadowLedBarConnection.attach(RuntimeEnvironment.getApplication());
                break;
            case "server":
                server = PlayerServer.startTrusted(Path.of(words[1]));
                // Host lines are never expanded, so ${origin} can be used only by step lines.
                variables.put("origin", server.origin());
                break;
            default:
                throw new IllegalArgumentException("Unknown host line: " + line);
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        // Read on every step from the current view, because recreation replaces the WebView and
        // with it the client.
        WebViewClient client = shadowOf(view).getWebViewClient();
        switch (words[0]) {
            case "subframe":
                // Same as a bare JSON line, except that the message is delivered as coming from a
                // subframe rather than the main frame.
                send(words[1], false);
                break;
            case "nowait":
                // Posts straight through the support-library glue, skipping send() and its no-page
                // check.
                SupportLibReflectionUtil.postMessage(view, MainActivity.BRIDGE_OBJECT, words[1], true, PlayerHarness.ORIGIN);
                break;
            case "cms":
                String[] request = words[1].split("\\s+", 2);
                // Format "cms <action> [body]"; prints the HTTP status. This needs an earlier
                // "host server" line, or server is null.
                System.out.println("cms " + request[0] + " " + server.operate(request[0], request.length > 1 ? request[1] : ""));
                break;
            case "component":
                // The argument is appended directly to the package name, so it must start with a
                // dot: "component .Receiver" checks <package>.Receiver.
                int setting = shown.getPackageManager().getComponentEnabledSetting(new ComponentName(shown, shown.getPackageName() + words[1]));
                // 1 and 2 are PackageManager's ENABLED and DISABLED states; any other setting,
                // including the default 0, prints "default".
                System.out.println("component " + words[1] + " " + (setting == 1 ? "enabled" : setting == 2 ? "disabled" : "default"));
                break;
            case "get":
            case "post":
                // Format "get|post <url> [body]"; the command word, upper-cased, becomes the
                // request method.
                String[] parts = words[1].split("\\s+", 2);
                WebResourceResponse response = client.shouldInterceptRequest(view,
                        PlayerHarness.request(parts[0], words[0].toUpperCase(), parts.length > 1 ? parts[1] : null));
                System.out.println(describe(response));
                break;
            case "nfc-tag":
                player.tag();
                break;
            case "back":
                shown.onBackPressed();
                break;
            case "pause":
                player.controller.pause();
                break;
            case "resume":
                player.controller.resume();
                break;
            case "focus":
            case "blur":
                // "focus" gives true and "blur" gives false.
                player.controller.windowFocusChanged("focus".equals(words[0]));
                break;
            case "renderer-gone":
                client.onRenderProcessGone(view, PlayerHarness.CRASH);
                break;
            case "console":
                String[] console = words[1].split("\\s+", 2);
                // Format "console <level> [text]"; the level must name a
                // ConsoleMessage.MessageLevel in any case (log, warning, error and so on), or
                // valueOf throws.
                shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(console.length > 1 ? console[1] : "", "", 0,
                        ConsoleMessage.MessageLevel.valueOf(console[0].toUpperCase())));
                break;
            case "timeout":
                // Advances the main looper clock by the startup timeout, running every task posted
                // with that delay or less.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.STARTUP_TIMEOUT_MS));
                break;
            case "wait":
                player.waitIdle();
                break;
            default:
                // Every other line must be a JSON message, which is sent as coming from the main
                // frame.
                if (!line.startsWith("{")) {
                    throw new IllegalArgumentException("Unknown line: " + line);
                }
                send(line, true);
        }
    }

    private void send(String message, boolean isMainFrame) {
        // After the page is gone, a message prints "no page" instead of failing the run.
        if (player.activity().webView == null) {
            System.out.println("no page");
        } else {
            player.send(message, isMainFrame);
        }
    }

    /** Prints what the app did since the last line, and plays the renderer for pages it loaded. */
    private void report() throws Exception {
        // Runs all pending main-looper work first, so the prints cover everything the step caused.
        shadowOf(Looper.getMainLooper()).idle();
        // A different activity instance means it was recreated; on the first call shown is null,
        // so nothing is printed for it.
        if (player.activity() != shown) {
            if (shown != null) {
                System.out.println("recreate");
            }
            shown = player.activity();
            view = shown.webView;
            loads = scripts = replies = 0;
        }
        // Without a WebView, replies, events and loads are not read.
        if (view != null) {
            ShadowPlayerWebView webView = Shadow.extract(view);
            for (; replies < player.replies().size(); replies++) {
                String reply = player.replies().get(replies);
                System.out.println("reply " + reply);
                // The reply id plus "." becomes the prefix. Example:
                // {"id":"a1","value":{"playbackUrl":"u"}} sets playbackUrl=u and a1.playbackUrl=u.
                remember(new JSONObject(reply).optString("id") + ".", new JSONObject(reply).optJSONObject("value"));
            }
            for (; scripts < webView.evaluatedScripts.size(); scripts++) {
                System.out.println("event " + webView.evaluatedScripts.get(scripts));
            }
            for (; loads < webView.loadedUrls.size(); loads++) {
                String url = webView.loadedUrls.get(loads);
                System.out.println("load " + url);
                // Plays the renderer for each newly loaded URL by asking the client to serve it as
                // a GET. Only a response with a body, and only when no page-hidden host line was
                // given, is followed by onPageCommitVisible.
                WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(view, PlayerHarness.request(url, "GET", null));
                if (!pageHidden && page != null && page.getData() != null) {
                    webView.getWebViewClient().onPageCommitVisible(view, url);
                }
            }
        }
        player.noteLed();
        synchronized (ShadowLedBarConnection.commands) {
            for (; usbCommands < ShadowLedBarConnection.commands.size(); usbCommands++) {
                System.out.println("usb " + ShadowLedBarConnection.commands.get(usbCommands));
            }
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            // Only INFO and above is printed; VERBOSE and DEBUG entries are still counted, so they
            // are skipped for good.
            if (item.type >= android.util.Log.INFO) {
                System.out.println("log " + item.tag + " " + item.msg);
            }
        }
        // One line per newly shown toast, each with the text of the most recent toast.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("message " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // every start is printed once.
        for (Intent started; (started = shadowOf(shown).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started.toUri(0));
        }
        if (shown.isFinishing() && !finished) {
            finished = true;
            System.out.println("finish");
        }
    }

    /**
     * Later lines may name the string values of replies, e.g. ${displayId} or ${etag} (the last
     * one seen), or ${a1.playbackUrl} (the one in the reply to a1).
     */
    private void remember(String id, JSONObject value) throws Exception {
        // A null value, which also comes from a non-object key or array element, gives an empty
        // iterator and ends that branch of the recursion.
        for (Iterator<String> keys = value == null ? Collections.emptyIterator() : value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only string values become variables, and nested objects and array elements keep the
            // reply's prefix rather than a path: in a1's reply, a nested "url" is stored as
            // a1.url.
            if (value.get(key) instanceof String) {
                variables.put(key, value.getString(key));
                variables.put(id + key, value.getString(key));
            }
            remember(id, value.optJSONObject(key));
            JSONArray items = value.optJSONArray(key);
            for (int index = 0; items != null && index < items.length(); index++) {
                remember(id, items.optJSONObject(index));
            }
        }
    }

    private static String describe(WebResourceResponse response) throws Exception {
        if (response == null) {
            return "response none";
        }
        // Stays empty when there is no data stream, so the line then shows length 0 and the hash
        // of no bytes.
        byte[] body = new byte[0];
        if (response.getData() != null) {
            try (InputStream data = response.getData()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                data.transferTo(out);
                body = out.toByteArray();
            }
        }
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
            sha.append(String.format("%02x", b & 0xff));
        }
        JSONObject headers = new JSONObject(response.getResponseHeaders() == null ? Map.of() : response.getResponseHeaders());
        if (response.getMimeType() != null) {
            // The MIME type overwrites any Content-Type in the header map.
            headers.put("Content-Type", response.getMimeType());
        }
        // Prints, for example, "response 200 {\"Content-Type\":\"text/html\"} 512 <64 hex
        // digits>".
        return "response " + response.getStatusCode() + " " + headers + " " + body.length + " " + sha;
    }
}

package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import unnamed.KioskLedController;

/**
 * Plays the device and the page for MainActivity under Robolectric: the device's installed
 * package, launcher and managed restrictions before the start, then page messages and their
 * replies.
 */
public final class PlayerHarness {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    public static final String LAUNCHER = "com.android.launcher";
    /** A crashed renderer, as the WebView reports it. */
    public static final RenderProcessGoneDetail CRASH = new RenderProcessGoneDetail() {
        @Override
        public boolean didCrash() {
            return true;
        }

        @Override
        public int rendererPriorityAtExit() {
            return 0;
        }
    };
    public final ActivityController<MainActivity> controller;
    /** The server origin that ${origin} in payloads names. */
    public String origin;
    private int sequence;
    private KioskLedController led;

    public PlayerHarness() {
        // The device gives the window focus once the activity is shown.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** The installed player: one signer and a real APK file at its sourceDir, and a launcher. */
    public static void playDevice() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Signature signer = new Signature("tuxia-host-signer".getBytes(StandardCharsets.US_ASCII));
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
        info.applicationInfo.sourceDir = new File(System.getProperty("player.apk", "target/aapt/resources.ap_")).getAbsolutePath();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = LAUNCHER;
        home.activityInfo.name = LAUNCHER + ".Launcher";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Managed restrictions as a device policy would give them, from a JSON object. */
    public static void restrict(JSONObject values) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(bundle);
    }

    /** An NFC adapter, switched on. */
    public static void nfc() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** A card held to the reader. */
    public void tag() {
        shadowOf(NfcAdapter.getDefaultAdapter(activity())).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the LED controller in view, so waitIdle lets its commands finish after it closes. */
    public void noteLed() {
        if (activity().kiosk != null && activity().kiosk.led != null) {
            led = activity().kiosk.led;
        }
    }

    public MainActivity activity() {
        return controller.get();
    }

    public List<String> replies() {
        synchronized (SupportLibReflectionUtil.replies) {
            return List.copyOf(SupportLibReflectionUtil.replies.getOrDefault(activity().webView, List.of()));
        }
    }

    /** Posts a page message from the main frame or a subframe and returns the app's reply. */
    public String send(String message, boolean isMainFrame) {
        WebView view = activity().webView;
        int before = replies().size();
        if (!SupportLibReflectionUtil.postMessage(view, MainActivity.BRIDGE_OBJECT, message, isMainFrame, ORIGIN)) {
            throw new IllegalStateException("No message listener is registered.");
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (replies().size() == before) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No reply to " + message);
            }
            idleOnce();
        }
        return replies().get(before);
    }

    /** Waits for the reply with this id, for a message posted earlier without waiting. */
    public JSONObject replyTo(String id) throws JSONException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            for (String reply : replies()) {
                if (reply.contains("\"id\":\"" + id + "\"")) {
                    return new JSONObject(reply);
                }
            }
            idleOnce();
        }
        throw new AssertionError("No reply to " + id);
    }

    public String send(String message) {
        return send(message, true);
    }

    public JSONObject call(String message) throws JSONException {
        return new JSONObject(send(message));
    }

    /** Sends an operation under a fresh id, with ${origin} in the payload naming this.origin. */
    public JSONObject call(String operation, String payload) throws JSONException {
        String id = "q" + ++sequence;
        JSONObject reply = call("{\"id\":\"" + id + "\",\"operation\":\"" + operation + "\",\"payload\":"
                + payload.replace("${origin}", String.valueOf(origin)) + "}");
        assertEquals(id, reply.getString("id"));
        return reply;
    }

    /** The value of a successful reply. */
    public JSONObject value(String operation, String payload) throws JSONException {
        JSONObject reply = call(operation, payload);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("value");
    }

    /** The error code of a refused reply. */
    public String error(String operation, String payload) throws JSONException {
        return errorCode(call(operation, payload));
    }

    public static String errorCode(JSONObject reply) throws JSONException {
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    /** A page request as the WebView hands it to the app's WebViewClient. */
    public static WebResourceRequest request(String url, String method, String range) {
        Map<String, String> headers = range == null ? Map.of() : Map.of("Range", range);
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    /** The page request through the app's WebViewClient. */
    public WebResourceResponse get(String url, String method, String range) {
        WebView view = activity().webView;
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, method, range));
    }

    /** Lets queued work finish: the executor's tasks and the main looper's due messages. */
    public void waitIdle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity().executor;
        do {
            idleOnce();
        } while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
        KioskLedController current = activity().kiosk.led;
        for (KioskLedController each : new KioskLedController[]{led, current}) {
            try {
                if (each != null && each.executor.isShutdown()) {
                    each.executor.awaitTermination(10, TimeUnit.SECONDS);
                } else if (each != null) {
                    each.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        led = current;
        // Follow-ups such as a reload or an exit run shortly after their reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idleOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

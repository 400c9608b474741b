package com.tuxia.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity under Robolectric and plays the page: posts messages and waits for replies. */
public final class PlayerHarness {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    public final ActivityController<MainActivity> controller;

    public PlayerHarness() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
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

    public String send(String message) {
        return send(message, true);
    }

    /** Lets queued work finish: the executor's tasks and the main looper's due messages. */
    public void waitIdle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity().executor;
        do {
            idleOnce();
        } while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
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

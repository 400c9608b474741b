/*
 * Hosts the player page in a full-screen WebView and ties its bridge, local asset routes and kiosk
 * hardware to the activity lifecycle. onCreate builds PlayerBridge before the WebView, because the
 * media config store and the page message listener are both made from it. It then loads PLAYER_URL
 * and arms a startup check on the main handler. Lifecycle and focus callbacks set KioskController
 * flags and then ask it to update reader mode and LED state. startupRecoveries survives recreation
 * through the saved state, and onDestroy cancels the check, stops the executor and destroys the
 * WebView.
 */
package com.tuxia.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityFlags;
import unnamed.AppHelper;
import unnamed.BackCompat;
import unnamed.BackInvokedListener;
import unnamed.BridgeException;
import unnamed.KioskController;
import unnamed.KioskLedController;
import unnamed.MainActivityAction;
import unnamed.NativeMessageListener;
import unnamed.NavigationBarCompat;
import unnamed.PathHandler;
import unnamed.PaymentTask;
import unnamed.PlayerBridge;
import unnamed.PlayerConfigStore;
import unnamed.PlayerWebViewClient;
import unnamed.SystemBarsCompat;
import unnamed.WebConsoleClient;
import unnamed.WebViewAssetHandler;
import unnamed.WebViewCompat;
import unnamed.WindowCutoutHelper;

/**
 * The player's only screen: a full-screen WebView showing the local player page, whose bridge
 * messages go to PlayerBridge, plus the kiosk demo parts bound to the activity lifecycle.
 */
public class MainActivity extends Activity {
    /**
     * Its path starts with "/assets/", so the route registered in onCreate serves it, and its
     * origin is the only one allowed to post bridge messages.
     */
    public static final String PLAYER_URL = "https://appassets.androidplatform.net/assets/android-player.html";
    /** The page's name for the bridge object it posts messages to. */
    public static final String BRIDGE_OBJECT = "TuxiaNative";
    /**
     * Delay before the startup check posted in onCreate runs; the tests idle the main looper by
     * exactly this amount to fire it.
     */
    public static final long STARTUP_TIMEOUT_MS = 15_000L;
    /** Startup recoveries of a fresh start; recreated activities restore their count. */
    public static int INITIAL_RECOVERIES = 0;
    /**
     * Bundle key under which onSaveInstanceState stores startupRecoveries and onCreate reads it
     * back.
     */
    private static final String KEY_RECOVERIES = "startupRecoveries";

    /**
     * Set first in onDestroy; volatile so that reads on other threads see it.
     */
    public volatile boolean destroyed;
    public boolean startRequested;
    public boolean tracked;
    public int startupRecoveries;
    public WebView webView;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    public Handler mainHandler;
    /**
     * Kept so that onDestroy can remove the pending startup check.
     */
    public Runnable timeoutTask;
    /**
     * Cached pool created per activity and stopped with shutdownNow in onDestroy, which interrupts
     * running tasks.
     */
    public ExecutorService executor;
    public PlayerBridge bridge;
    public KioskController kiosk;
    /**
     * Written by onResume and onPause on the UI thread; volatile so that isPlayerActive callers on
     * other threads see the latest value.
     */
    private volatile boolean playerActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: a fresh start gets INITIAL_RECOVERIES, 0 by default; an activity recreated
        // after one recovery reads 1 from the bundle.
        startupRecoveries = savedInstanceState == null ? INITIAL_RECOVERIES
                : savedInstanceState.getInt(KEY_RECOVERIES, INITIAL_RECOVERIES);
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newCachedThreadPool();
        // Runs before setContentView, so the window attributes are set before any content is
        // attached.
        configureWindow();
        try {
            // A rejected managed configuration is only logged with its code; startup continues
            // without it.
            AppHelper.applyManagedConfiguration(this);
        } catch (BridgeException error) {
            Log.w("TUXIA-Config", error.code + ": " + error.getMessage());
        }

        bridge = new PlayerBridge(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to post bridge messages; DOM storage enables the
        // page's web storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        ArrayList<PathHandler> routeList = new ArrayList<>();
        // Requests under "/assets/" go to the handler built on the activity context; for example,
        // PLAYER_URL's path /assets/android-player.html matches it.
        routeList.add(new PathHandler("/assets/", new WebViewAssetHandler((Context) this)));
        WebViewAssetHandler routes = new WebViewAssetHandler(routeList);
        // Reads the durable store and its storage error from the bridge, so the bridge must exist
        // before this line.
        PlayerConfigStore media = new PlayerConfigStore(bridge.durableMedia.durableStore, bridge.durableMedia.storageError);
        webView.setWebViewClient(new PlayerWebViewClient(this, media, routes));
        webView.setWebChromeClient(new WebConsoleClient());

        FrameLayout root = new FrameLayout(this);
        // The WebView fills the root; the kiosk marker added after it is drawn on top of it at the
        // same size.
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        kiosk = new KioskController(this, webView);
        root.addView(kiosk.nfcMarker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The insets controller can be null, so bars are hidden only when one exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            SystemBarsCompat.setTransientBarsBehavior(getWindow().getInsetsController());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later route back gestures through this callback; onBackPressed sends
            // older devices to the same listener.
            BackCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedListener(this));
        }

        // Only messages from the appassets origin reach NativeMessageListener, which hands them to
        // the bridge.
        WebViewCompat.addWebMessageListener(webView, BRIDGE_OBJECT,
                Set.of("https://appassets.androidplatform.net"), new NativeMessageListener(this, bridge));
        webView.loadUrl(PLAYER_URL);
        timeoutTask = new MainActivityAction(this, 0);
        // HostEventsTest shows that a page becoming visible cancels this check, and that if it
        // fires the activity is recreated.
        mainHandler.postDelayed(timeoutTask, STARTUP_TIMEOUT_MS);
    }

    private void configureWindow() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ActivityFlags.setShowWhenLocked(this);
            ActivityFlags.setTurnScreenOn(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Short-edges mode lets the layout extend into a display cutout on the short edges.
            WindowCutoutHelper.setCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NavigationBarCompat.disableNavigationBarContrast(window);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBarsCompat.disableFitSystemWindows(window);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        kiosk.stopped = false;
        // Clears the stopped flag before binding the payment terminal service, so the kiosk sees
        // the activity as started.
        kiosk.paymentService.bindTerminalService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerActive = true;
        kiosk.resumed = true;
        // Creates a new LED controller on every resume and asks it to find its device.
        kiosk.led = new KioskLedController(this, new PaymentTask(kiosk, 0));
        kiosk.led.findAndRequestDevice();
        new PaymentTask(kiosk, 1).run();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so isPlayerActive reports false as soon as pausing begins.
        playerActive = false;
        kiosk.resetToPaused();
        super.onPause();
    }

    @Override
    protected void onStop() {
        kiosk.stopped = true;
        // The stopped flag is set before the reader-mode update, so that update sees the new
        // state.
        kiosk.updateReaderMode();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        kiosk.windowFocused = hasFocus;
        kiosk.updateReaderMode();
        // Reader mode and LED state are recomputed from the new focus value.
        kiosk.updateLedState();
    }

    @Override
    public void onBackPressed() {
        // Same listener as the Android 13 back callback, so both paths behave alike.
        new BackInvokedListener(this).onBackInvoked();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity continue the recovery count instead of restarting from
        // INITIAL_RECOVERIES.
        outState.putInt(KEY_RECOVERIES, startupRecoveries);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Removes a startup check still pending, so it cannot run after teardown.
        mainHandler.removeCallbacks(timeoutTask);
        executor.shutdownNow();
        if (webView != null) {
            // The WebView is detached from its parent before destroy.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Nulled so that later code can test for a destroyed WebView.
            webView = null;
        }
        super.onDestroy();
    }

    public void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    /** The device's HOME activity outside this package; throws when there is none. */
    public Intent findHomeIntent() throws BridgeException {
        // Example: if the resolver lists this app's home activity and then a launcher, the first
        // is skipped and the launcher is returned with NEW_TASK. If only this app answers,
        // KIOSK_EXIT_DENIED is thrown.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : getPackageManager().queryIntentActivities(home, 0)) {
            if (!getPackageName().equals(info.activityInfo.packageName)) {
                return home.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new BridgeException("KIOSK_EXIT_DENIED", "No Android desktop is available.");
    }

    public boolean isPlayerActive() {
        // Reads the flag that onResume sets and onPause clears.
        return playerActive;
    }
}

/*
 * Fires WebView client, chrome client and back events directly and checks how the activity reacts.
 * The startup check is driven by advancing the main looper by STARTUP_TIMEOUT_MS. Recreation,
 * recovery counts, toasts, evaluated scripts and logs are then asserted through PlayerHarness and
 * Robolectric shadows.
 */
package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.tuxia.player.host.ShadowPlayerWebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Device and page events that reach the player without a bridge message. */
@RunWith(RobolectricTestRunner.class)
public class HostEventsTest {
    private static void startupTimeout() {
        // Advances the clock by exactly the startup delay, so the check posted in onCreate runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.STARTUP_TIMEOUT_MS));
    }

    @Test
    public void aPageThatNeverShowsRecreatesTwiceThenReportsFailure() {
        PlayerHarness player = new PlayerHarness();
        MainActivity first = player.activity();
        // Trace: the first timeout recreates with count 1 and the second with count 2. The third
        // keeps the same activity and shows webview_start_failed.
        startupTimeout();
        assertNotSame(first, player.activity());
        assertEquals(1, player.activity().startupRecoveries);
        startupTimeout();
        assertEquals(2, player.activity().startupRecoveries);
        MainActivity last = player.activity();
        startupTimeout();
        assertEquals(last, player.activity());
        assertEquals(player.activity().getString(R.string.webview_start_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVisiblePageCancelsTheStartupCheck() {
        PlayerHarness player = new PlayerHarness();
        MainActivity activity = player.activity();
        // A page that becomes visible cancels the check, so the timeout neither recreates nor
        // toasts.
        shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, MainActivity.PLAYER_URL);
        startupTimeout();
        assertEquals(activity, player.activity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aRendererCrashBeforeThePageShowsRecreates() {
        PlayerHarness player = new PlayerHarness();
        MainActivity activity = player.activity();
        WebView view = activity.webView;
        // The crash counts as handled, and the recreation runs once the looper is idled.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, PlayerHarness.CRASH));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, player.activity());
        assertEquals(1, player.activity().startupRecoveries);
    }

    @Test
    public void aRendererCrashAfterThePageShowedReportsFailure() {
        PlayerHarness player = new PlayerHarness();
        MainActivity activity = player.activity();
        WebView view = activity.webView;
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, MainActivity.PLAYER_URL);
        // After the page has shown, a crash leaves the WebView nulled and shows the failure toast;
        // there is no recreation.
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, PlayerHarness.CRASH);
        assertNull(activity.webView);
        assertEquals(activity.getString(R.string.webview_start_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyFiresTheMaintenanceEvent() {
        PlayerHarness player = new PlayerHarness();
        ShadowPlayerWebView view = Shadow.extract(player.activity().webView);
        player.activity().onBackPressed();
        // The back key makes the page receive the tuxia:maintenance-key event.
        assertEquals("window.dispatchEvent(new Event('tuxia:maintenance-key'))",
                view.evaluatedScripts.get(view.evaluatedScripts.size() - 1));
    }

    @Test
    public void pageConsoleErrorsAreLoggedByTag() {
        PlayerHarness player = new PlayerHarness();
        shadowOf(player.activity().webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "playback failed code=media-element-error mediaError=MEDIA_ERR_NETWORK", "", 1, ConsoleMessage.MessageLevel.ERROR));
        // The code and mediaError values from the console text form the logged error name.
        assertEquals("PLAYER_WEB_ERROR_media-element-error_MEDIA_ERR_NETWORK",
                ShadowLog.getLogsForTag("ACME-Web").get(0).msg);
    }
}

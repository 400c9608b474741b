/*
 * Drives the kiosk operations through PlayerHarness as the page would, and checks the replies, the
 * scripts evaluated back into the WebView, the NFC adapter's reader mode and the commands recorded
 * by ShadowLedBarConnection. Most tests start from kiosk(), which switches on an NFC adapter and
 * attaches the LED bar before the activity is built, then requires a successful status call. Every
 * call goes through call(), which waits for the executor and the main looper to go idle, so LED
 * commands and page events queued by an operation are visible to the next assertion. Payment tests
 * write the payment preferences before kiosk() builds the activity, so the stored status and
 * attempt are already in place when the kiosk starts.
 */
package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.view.View;

import com.tuxia.player.host.ShadowLedBarConnection;
import com.tuxia.player.host.ShadowPlayerWebView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import unnamed.CardPresentedTask;
import unnamed.KioskController;

/** The kiosk demo: the page's kiosk messages, the NFC card flow, the LED bar and payments. */
@RunWith(RobolectricTestRunner.class)
public class KioskJobsTest {
    /**
     * The LED command expected after pausing; the pause test requires exactly two of it.
     */
    private static final String PAUSED = "@setRGB$0$0$0$0#";
    /**
     * The LED command the awaiting-card state leaves as the newest recorded one.
     */
    private static final String AWAITING = "@setRGB$0$255$190$0#";

    /**
     * The reply can arrive before follow-up work such as LED commands has run, so the executor and
     * looper are drained before the reply is returned.
     */
    private static JSONObject call(PlayerHarness player, String operation, String payload) throws Exception {
        JSONObject reply = player.call(operation, payload);
        player.waitIdle();
        return reply;
    }

    /**
     * errorCode first asserts that ok is false, so an accepted request fails here too.
     */
    private static void rejected(JSONObject reply) throws Exception {
        assertEquals("KIOSK_REQUEST_REJECTED", PlayerHarness.errorCode(reply));
    }

    /**
     * This is the shadow's own list rather than a copy, so a size taken earlier can be compared
     * with the size after later calls.
     */
    private static List<String> events(PlayerHarness player) {
        ShadowPlayerWebView view = Shadow.extract(player.activity().webView);
        return view.evaluatedScripts;
    }

    private static String lastCommand() {
        return ShadowLedBarConnection.commands.get(ShadowLedBarConnection.commands.size() - 1);
    }

    /**
     * The NFC feature and the LED bar connection must exist before PlayerHarness builds the
     * activity; without them, status reports both devices as unavailable.
     */
    private PlayerHarness kiosk() throws Exception {
        PlayerHarness.nfc();
        ShadowLedBarConnection.attach(RuntimeEnvironment.getApplication());
        PlayerHarness player = new PlayerHarness();
        player.waitIdle();
        assertTrue(call(player, "kiosk.status.v1", "{}").getBoolean("ok"));
        return player;
    }

    @Test
    public void statusWithoutDevicesReportsThemUnavailable() throws Exception {
        // Neither nfc() nor an LED attach is called, so both devices must read as unavailable.
        PlayerHarness plain = new PlayerHarness();
        plain.waitIdle();
        JSONObject bare = call(plain, "kiosk.status.v1", "{}").getJSONObject("value");
        assertEquals("rivano-kiosk-demo-v1", bare.getString("protocol"));
        assertEquals("unavailable", bare.getString("nfc"));
        assertEquals("unavailable", bare.getString("led"));
    }

    @Test
    public void statusReportsTheReaderAndTheLedBarReady() throws Exception {
        JSONObject equipped = call(kiosk(), "kiosk.status.v1", "{}").getJSONObject("value");
        assertEquals("ready", equipped.getString("nfc"));
        assertEquals("ready", equipped.getString("led"));
        // containsAll ignores order and repeats, so status only has to have sent the mode command
        // and the status query at some point.
        assertTrue(ShadowLedBarConnection.commands.containsAll(List.of("@setMode$0#", "@getStatus#")));
    }

    @Test
    public void aCardHeldToTheReaderIsReportedToThePage() throws Exception {
        PlayerHarness player = kiosk();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(player.activity());
        // The selection state sets its own LED colour but leaves reader mode off, and it accepts
        // an empty attempt, which cardStatesAreValidated shows awaiting-card refuses.
        assertTrue(call(player, "kiosk.card.state.v1", "{\"state\":\"selection\",\"attempt\":\"\"}").getBoolean("ok"));
        assertEquals("@setRGB$0$22$139$255#", lastCommand());
        assertFalse(shadowOf(adapter).isInReaderMode());
        // Only awaiting-card with a non-empty attempt turns reader mode on and shows the NFC
        // marker.
        assertTrue(call(player, "kiosk.card.state.v1", "{\"state\":\"awaiting-card\",\"attempt\":\"a-1\"}").getBoolean("ok"));
        assertTrue(shadowOf(adapter).isInReaderMode());
        assertEquals(View.VISIBLE, player.activity().kiosk.nfcMarker.getVisibility());
        assertEquals(AWAITING, lastCommand());
        // tag() dispatches a mock tag and then runs the main looper, so the event and the reader
        // switching off have happened before the checks.
        player.tag();
        // The event carries the attempt that was given with awaiting-card, here a-1.
        assertTrue(events(player).contains("window.dispatchEvent(new CustomEvent('rivano:kiosk-native',"
                + "{detail:{\"type\":\"card-presented\",\"attempt\":\"a-1\"}}));"));
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void cardStatesAreValidated() throws Exception {
        PlayerHarness player = kiosk();
        // The rejections are, in order: an unknown state, an empty attempt for awaiting-card, an
        // attempt containing a space, and no attempt at all.
        rejected(call(player, "kiosk.card.state.v1", "{\"state\":\"bogus\",\"attempt\":\"a-1\"}"));
        rejected(call(player, "kiosk.card.state.v1", "{\"state\":\"awaiting-card\",\"attempt\":\"\"}"));
        rejected(call(player, "kiosk.card.state.v1", "{\"state\":\"processing\",\"attempt\":\"a 1\"}"));
        rejected(call(player, "kiosk.card.state.v1", "{\"state\":\"processing\"}"));
        // A valid state is still accepted after four rejections, so a rejection leaves the
        // controller usable.
        assertTrue(call(player, "kiosk.card.state.v1", "{\"state\":\"success\",\"attempt\":\"a-1\"}").getBoolean("ok"));
        assertEquals("@setRGB$0$37$206$105#", lastCommand());
    }

    @Test
    public void staleReaderCallbacksAreIgnored() throws Exception {
        PlayerHarness player = kiosk();
        call(player, "kiosk.card.state.v1", "{\"state\":\"awaiting-card\",\"attempt\":\"a-2\"}");
        KioskController kiosk = player.activity().kiosk;
        int before = events(player).size();
        // The tasks are run directly rather than through the reader; an older session number, the
        // wrong attempt and an unfocused window must each add no event.
        new CardPresentedTask(kiosk, kiosk.readerSession - 1, "a-2").run();
        new CardPresentedTask(kiosk, kiosk.readerSession, "a-1").run();
        kiosk.windowFocused = false;
        new CardPresentedTask(kiosk, kiosk.readerSession, "a-2").run();
        assertEquals(before, events(player).size());
        kiosk.windowFocused = true;
        // Only the current session, the matching attempt and a focused window together dispatch
        // exactly one event.
        new CardPresentedTask(kiosk, kiosk.readerSession, "a-2").run();
        assertEquals(before + 1, events(player).size());
    }

    @Test
    public void pausingTurnsTheReaderOffAndTheLedDark() throws Exception {
        PlayerHarness player = kiosk();
        call(player, "kiosk.card.state.v1", "{\"state\":\"awaiting-card\",\"attempt\":\"a-3\"}");
        // The LED bar's thread is held while pausing, so the queued paused colour runs after the call.
        CountDownLatch held = new CountDownLatch(1);
        player.activity().kiosk.led.executor.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Commands recorded after this count are the ones produced by the pause.
        int sent = ShadowLedBarConnection.commands.size();
        player.controller.pause();
        held.countDown();
        player.waitIdle();
        // Reader mode must be off after the pause, even though the last card state was
        // awaiting-card.
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(player.activity())).isInReaderMode());
        // The paused colour is applied, then the cleanup sends it once more before closing.
        assertEquals(List.of(PAUSED, PAUSED), List.copyOf(ShadowLedBarConnection.commands.subList(sent, ShadowLedBarConnection.commands.size())));
        int before = events(player).size();
        // Only the events added after the pause are searched, so the payment-state event must come
        // from the resume.
        player.controller.resume();
        player.waitIdle();
        assertTrue(events(player).subList(before, events(player).size()).toString().contains("\"type\":\"payment-state\""));
    }

    @Test
    public void paymentsStayBehindTheTrustCheck() throws Exception {
        // A failed payment for attempt a-4 is stored before the activity exists.
        RuntimeEnvironment.getApplication().getSharedPreferences("rubean-demo-payment-v1", Context.MODE_PRIVATE).edit()
                .putString("status", "failure").putString("attempt", "a-4").commit();
        PlayerHarness player = kiosk();
        // A new payment is refused while a-4 is unacknowledged, and so are a recheck of a-4 and an
        // acknowledge for the wrong attempt a-9.
        rejected(call(player, "kiosk.payment.start.v1", "{\"attempt\":\"a-5\",\"currency\":\"EUR\",\"amountMinor\":450,\"language\":\"en\"}"));
        rejected(call(player, "kiosk.payment.recheck.v1", "{\"attempt\":\"a-4\"}"));
        rejected(call(player, "kiosk.payment.acknowledge.v1", "{\"attempt\":\"a-9\"}"));
        // Acknowledging the matching attempt clears the status to idle, and the second-newest
        // evaluated script carries that idle status.
        JSONObject cleared = call(player, "kiosk.payment.acknowledge.v1", "{\"attempt\":\"a-4\"}").getJSONObject("value");
        assertEquals("idle", cleared.getString("status"));
        assertTrue(events(player).get(events(player).size() - 2).contains("\"status\":\"idle\""));
        // Starting a payment is still rejected after the status is idle, so clearing the failure
        // alone does not allow payments.
        rejected(call(player, "kiosk.payment.start.v1", "{\"attempt\":\"a-5\",\"currency\":\"EUR\",\"amountMinor\":450,\"language\":\"en\"}"));
    }

    @Test
    public void anUnfinishedPaymentIsRestoredAsUnknownAndKeptUntilRechecked() throws Exception {
        // A pending payment is stored, and after startup it must read as unknown.
        RuntimeEnvironment.getApplication().getSharedPreferences("rubean-demo-payment-v1", Context.MODE_PRIVATE).edit()
                .putString("status", "pending").putString("attempt", "a-6").commit();
        PlayerHarness player = kiosk();
        assertEquals("unknown", player.activity().kiosk.paymentService.paymentStatus);
        // Neither acknowledging nor rechecking the unknown attempt a-6 is accepted, and the status
        // stays unknown afterwards.
        rejected(call(player, "kiosk.payment.acknowledge.v1", "{\"attempt\":\"a-6\"}"));
        rejected(call(player, "kiosk.payment.recheck.v1", "{\"attempt\":\"a-6\"}"));
        assertEquals("unknown", player.activity().kiosk.paymentService.paymentStatus);
    }
}

/*
 * Drives bridge operations through PlayerHarness: call sends one JSON message and returns the JSON
 * reply, and errorCode reads its error code. restrict and playDevice set device conditions before
 * the calls. Tests check configuration save and read, managed restrictions, device status and
 * visibility, exit and reload activities, message validation and request cancellation.
 */
package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tuxia.player.host.ShadowPlayerWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

/** The bridge jobs that need no server, through MainActivity as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    @Test
    public void savedConfigurationIsReadBackAfterARestart() throws Exception {
        PlayerHarness player = new PlayerHarness();
        // A legacy save needs an https baseUrl, a dmpName and a pin; this one succeeds.
        JSONObject saved = player.call("{\"id\":\"s\",\"operation\":\"configuration.save\",\"payload\":"
                + "{\"baseUrl\":\"https://legacy.example.com\",\"dmpName\":\"Screen 1\",\"pin\":\"4711\"}}");
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        // Recreating the activity shows that the saved configuration outlives the activity
        // instance.
        player.controller.recreate();
        JSONObject read = player.call("{\"id\":\"r\",\"operation\":\"configuration.read\"}").getJSONObject("value");
        assertTrue(read.getBoolean("configured"));
        assertEquals("legacy", read.getString("mode"));
        assertEquals("https://legacy.example.com", read.getString("baseUrl"));
        JSONObject modern = player.call("{\"id\":\"m\",\"operation\":\"configuration.save.modern\",\"payload\":"
                + "{\"baseUrl\":\"https://cms.example.com:443/\",\"displayName\":\"Hall\"}}").getJSONObject("value");
        assertEquals("https://cms.example.com", modern.getString("baseUrl"));
    }

    @Test
    public void configurationRulesRejectInvalidPayloads() throws Exception {
        PlayerHarness player = new PlayerHarness();
        // An http baseUrl is rejected.
        assertEquals("INVALID_CONFIGURATION", PlayerHarness.errorCode(player.call("{\"id\":\"a\",\"operation\":\"configuration.save\",\"payload\":"
                + "{\"baseUrl\":\"http://legacy.example.com\",\"dmpName\":\"S\",\"pin\":\"1\"}}")));
        // A save without a pin is rejected.
        assertEquals("INVALID_CONFIGURATION", PlayerHarness.errorCode(player.call("{\"id\":\"b\",\"operation\":\"configuration.save\",\"payload\":"
                + "{\"baseUrl\":\"https://legacy.example.com\",\"dmpName\":\"S\"}}")));
        // Only the call is made here; its code is not asserted, but the read at the end still
        // requires that nothing was saved.
        PlayerHarness.errorCode(player.call("{\"id\":\"c\",\"operation\":\"configuration.save.modern\",\"payload\":"
                + "{\"baseUrl\":\"https://cms.example.com\",\"displayName\":\"Hall\",\"extra\":1}}"));
        // A modern baseUrl with a path is not a bare origin and is rejected.
        assertEquals("INVALID_CONFIGURATION", PlayerHarness.errorCode(player.call("{\"id\":\"d\",\"operation\":\"configuration.save.modern\",\"payload\":"
                + "{\"baseUrl\":\"https://cms.example.com/path\",\"displayName\":\"Hall\"}}")));
        assertFalse(player.call("{\"id\":\"r\",\"operation\":\"configuration.read\"}").getJSONObject("value").getBoolean("configured"));
    }

    @Test
    public void managedRestrictionsConfigureThePlayerAndEnableHome() throws Exception {
        // A valid https origin and a display name configure the player, and the home flag enables
        // the SignageHomeActivity component.
        PlayerHarness.restrict(new JSONObject("{\"tuxia_server_origin\":\"https://cms.example.com\","
                + "\"tuxia_display_name\":\"Hall\",\"rivano_home_enabled\":true}"));
        PlayerHarness player = new PlayerHarness();
        JSONObject read = player.call("{\"id\":\"r\",\"operation\":\"configuration.read\"}").getJSONObject("value");
        assertEquals("https://cms.example.com", read.getString("baseUrl"));
        assertEquals("Hall", read.getString("displayName"));
        ComponentName home = new ComponentName(player.activity(), "com.tuxia.player.SignageHomeActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                player.activity().getPackageManager().getComponentEnabledSetting(home));
    }

    @Test
    public void invalidManagedRestrictionsChangeNothing() throws Exception {
        // With an http origin, the whole restriction set is refused: the player stays unconfigured
        // and the home component keeps its default state.
        PlayerHarness.restrict(new JSONObject("{\"tuxia_server_origin\":\"http://cms.example.com\","
                + "\"tuxia_display_name\":\"Hall\",\"rivano_home_enabled\":true}"));
        PlayerHarness player = new PlayerHarness();
        assertFalse(player.call("{\"id\":\"r\",\"operation\":\"configuration.read\"}").getJSONObject("value").getBoolean("configured"));
        ComponentName home = new ComponentName(player.activity(), "com.tuxia.player.SignageHomeActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                player.activity().getPackageManager().getComponentEnabledSetting(home));
    }

    @Test
    public void deviceStatusReportsTheInstalledPackage() throws Exception {
        PlayerHarness player = new PlayerHarness();
        // Before playDevice prepares the device, the status operation answers
        // DEVICE_STATUS_UNAVAILABLE.
        assertEquals("DEVICE_STATUS_UNAVAILABLE", PlayerHarness.errorCode(player.call("{\"id\":\"d0\",\"operation\":\"device.status.v1\"}")));
        PlayerHarness.playDevice();
        JSONObject status = player.call("{\"id\":\"d\",\"operation\":\"device.status.v1\"}").getJSONObject("value");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        String apk = player.activity().getPackageManager().getPackageInfo(player.activity().getPackageName(), 0).applicationInfo.sourceDir;
        // artifactSha256 must equal the SHA-256 hex of the installed APK file at sourceDir.
        assertEquals(HexFormat.of().formatHex(sha256.digest(Files.readAllBytes(Paths.get(apk)))),
                status.getJSONObject("application").getString("artifactSha256"));
        // The first signer digest is expected to be the SHA-256 hex of the ASCII bytes
        // "tuxia-host-signer".
        assertEquals(HexFormat.of().formatHex(sha256.digest("tuxia-host-signer".getBytes(StandardCharsets.US_ASCII))),
                status.getJSONObject("application").getJSONArray("currentSignerSha256").getString(0));
        // The test runtime is expected to report SDK 35.
        assertEquals(35, status.getJSONObject("platform").getInt("sdkInt"));
        // An unexpected payload field is rejected.
        assertEquals("INVALID_DEVICE_STATUS_REQUEST", PlayerHarness.errorCode(player.call("{\"id\":\"e\",\"operation\":\"device.status.v1\",\"payload\":{\"x\":1}}")));
        assertTrue(player.call("{\"id\":\"v\",\"operation\":\"display.visibility.v1\"}").getJSONObject("value").getBoolean("visible"));
        // Visibility follows the lifecycle: visible while resumed, false after pause.
        player.controller.pause();
        assertFalse(player.call("{\"id\":\"w\",\"operation\":\"display.visibility.v1\"}").getJSONObject("value").getBoolean("visible"));
    }

    @Test
    public void exitStartsTheDesktopOnlyWhenAllowed() throws Exception {
        PlayerHarness.playDevice();
        PlayerHarness player = new PlayerHarness();
        // Without the desktop restriction, both exit and maintenance are denied.
        assertEquals("KIOSK_EXIT_DENIED", PlayerHarness.errorCode(player.call("{\"id\":\"e\",\"operation\":\"app.exit\"}")));
        assertEquals("KIOSK_EXIT_DENIED", PlayerHarness.errorCode(player.call("{\"id\":\"m\",\"operation\":\"app.maintenance\"}")));
        PlayerHarness.restrict(new JSONObject("{\"rivano_demo_desktop\":true}"));
        // Once rivano_demo_desktop is set, the same operations succeed.
        assertTrue(player.call("{\"id\":\"m\",\"operation\":\"app.maintenance\"}").getBoolean("ok"));
        assertTrue(player.call("{\"id\":\"x\",\"operation\":\"player.activity.execute.v1\",\"payload\":{\"activityId\":\"player.exit\"}}").getBoolean("ok"));
        // The desktop is started only after the reply, so the test waits for idle before checking
        // started activities.
        player.waitIdle();
        Intent started = shadowOf(player.activity()).getNextStartedActivity();
        // The started activity belongs to the launcher package, not to the player.
        assertEquals(PlayerHarness.LAUNCHER, started.getComponent().getPackageName());
        // An unknown activityId gets a distinct error.
        assertEquals("UNSUPPORTED_PLAYER_ACTIVITY", PlayerHarness.errorCode(player.call("{\"id\":\"y\",\"operation\":\"player.activity.execute.v1\",\"payload\":{\"activityId\":\"player.crash\"}}")));
    }

    @Test
    public void reloadLoadsThePageAgainAfterTheReply() throws Exception {
        PlayerHarness player = new PlayerHarness();
        ShadowPlayerWebView view = Shadow.extract(player.activity().webView);
        assertTrue(player.call("{\"id\":\"x\",\"operation\":\"player.activity.execute.v1\",\"payload\":{\"activityId\":\"player.reload\"}}").getBoolean("ok"));
        // When the ok reply arrives, only the initial load has happened.
        assertEquals(1, view.loadedUrls.size());
        player.waitIdle();
        // After idling, the reload has run, so there are two loads.
        assertEquals(2, view.loadedUrls.size());
    }

    @Test
    public void malformedAndForeignMessagesGetErrorReplies() throws Exception {
        PlayerHarness player = new PlayerHarness();
        // Sent with the flag false, the message is refused as FRAME_REJECTED, yet the reply still
        // echoes its id.
        JSONObject frame = new JSONObject(player.send("{\"id\":\"f\",\"operation\":\"configuration.read\"}", false));
        assertEquals("f", frame.getString("id"));
        assertEquals("FRAME_REJECTED", PlayerHarness.errorCode(frame));
        assertEquals("UNSUPPORTED_OPERATION", PlayerHarness.errorCode(player.call("{\"id\":\"u\",\"operation\":\"no.such.op\"}")));
        JSONObject noId = player.call("{\"operation\":\"configuration.read\"}");
        assertEquals("INVALID_MESSAGE", PlayerHarness.errorCode(noId));
        // Without an id the reply still arrives, with a null id.
        assertTrue(noId.isNull("id"));
        assertEquals("INVALID_MESSAGE", PlayerHarness.errorCode(player.call("not json")));
    }

    @Test
    public void cancelCancelsARegisteredRequestOnce() throws Exception {
        PlayerHarness player = new PlayerHarness();
        // Registers a request directly through the bridge's registry, so the cancel has something
        // to find.
        unnamed.NativeRequest request = player.activity().bridge.requests.getOrCreateRequest("busy");
        JSONObject first = player.call("{\"id\":\"c\",\"operation\":\"request.cancel.v1\",\"payload\":{\"requestId\":\"busy\"}}");
        assertTrue(first.getJSONObject("value").getBoolean("cancelled"));
        // The first cancel reports true and sets the request's own flag.
        assertTrue(request.cancelled.get());
        // Cancelling the same id again reports false.
        assertFalse(player.call("{\"id\":\"d\",\"operation\":\"request.cancel.v1\",\"payload\":{\"requestId\":\"busy\"}}")
                .getJSONObject("value").getBoolean("cancelled"));
        // An unknown id reports false rather than an error.
        assertFalse(player.call("{\"id\":\"e\",\"operation\":\"request.cancel.v1\",\"payload\":{\"requestId\":\"unknown\"}}")
                .getJSONObject("value").getBoolean("cancelled"));
        // A blank requestId is an error, not a miss.
        assertEquals("INVALID_CANCELLATION", PlayerHarness.errorCode(player.call("{\"id\":\"f\",\"operation\":\"request.cancel.v1\",\"payload\":{\"requestId\":\" \"}}")));
        // A message without an id gets a reply with no id.
        assertNull(player.call("{\"operation\":\"request.cancel.v1\"}").opt("id"));
    }
}

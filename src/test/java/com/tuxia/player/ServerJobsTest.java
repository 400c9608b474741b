/*
 * Checks the bridge operations that reach a server, end to end through MainActivity, against a
 * local HTTPS PlayerServer. Each test gets its own temporary data folder, a freshly started server
 * and a new harness pointed at the server's origin. Tests issue operations through the harness,
 * which returns either a reply value or an error code. They then check both what the page sees and
 * the server's public state: displays, heartbeats and enrollments. The @After method stops the
 * server so that each test starts unpaired and on a new port.
 */
package com.tuxia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tuxia.player.host.PlayerServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server jobs, through MainActivity and the bridge against the player server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Header fragment shared by the legacy requests; the server parses their bodies as URL-encoded
     * forms, for example "wait=30" or "pin=1".
     */
    private static final String FORM = "\"headers\":{\"Content-Type\":\"application/x-www-form-urlencoded\"}";
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private PlayerServer server;
    private PlayerHarness player;

    @Before
    public void start() throws Exception {
        Path data = folder.getRoot().toPath();
        // The data is one media file, a tenant with modern PIN 012345 and legacy PIN 4711, and a
        // desired state of revision 7; the tests' expected values come from these files.
        Files.createDirectories(data.resolve("media"));
        Files.writeString(data.resolve("media/notice.png"), "notice image bytes");
        Files.writeString(data.resolve("tenant.json"), "{\"pin\":\"012345\",\"legacyPin\":\"4711\"}");
        Files.writeString(data.resolve("desired-state.json"), "{\"revision\":7}");
        // startTrusted also sets the JVM's default HTTPS socket factory, so the app's connections
        // accept the server's self-signed certificate.
        server = PlayerServer.startTrusted(data);
        player = new PlayerHarness();
        player.origin = server.origin();
    }

    @After
    public void stop() {
        server.close();
    }

    private static String body(JSONObject envelope) throws Exception {
        // Response envelopes carry the body Base64-encoded without line breaks in bodyBase64.
        return new String(Base64.decode(envelope.getString("bodyBase64"), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private String time() {
        // A player route that needs a paired display's bearer token; its body contains serverTime.
        return "{\"path\":\"/api/v1/player/time\",\"method\":\"GET\",\"headers\":{},\"body\":null}";
    }

    private void configureModern() throws Exception {
        player.value("configuration.save.modern", "{\"baseUrl\":\"${origin}\",\"displayName\":\"Lobby\"}");
    }

    @Test
    public void legacyRequestReachesTheServerOnceConfigured() throws Exception {
        String request = "{\"url\":\"${origin}/devices/api2/get-data-v2\",\"method\":\"POST\"," + FORM + ",\"body\":\"a=1\"}";
        // Before any configuration is saved, the request is refused before it reaches the network.
        assertEquals("NOT_CONFIGURED", player.error("http.request", request));
        JSONObject saved = player.value("configuration.save", "{\"baseUrl\":\"${origin}\",\"dmpName\":\"Screen\",\"pin\":\"4711\"}");
        JSONObject response = player.value("http.request", request);
        assertEquals(200, response.getInt("status"));
        JSONObject data = new JSONObject(body(response));
        // The server echoes the Player-Mac request header as "player", so this checks that the app
        // sends the MAC address from the saved identity.
        assertEquals(saved.getJSONObject("identity").getString("macAddress"), data.getString("player"));
        // notice.png is the only media file, so it is the first entry.
        assertEquals("notice.png", data.getJSONArray("files").getJSONObject(0).getString("name"));
    }

    @Test
    public void legacyRequestsAreCheckedBeforeAndAfterSending() throws Exception {
        player.value("configuration.save", "{\"baseUrl\":\"${origin}\",\"dmpName\":\"Screen\",\"pin\":\"4711\"}");
        // Rejected: a path outside the allowed endpoints, another host, and a path with dot
        // segments, even though it would normalise to an allowed endpoint.
        assertEquals("DESTINATION_REJECTED", player.error("http.request", "{\"url\":\"${origin}/devices/api2/other\"}"));
        assertEquals("DESTINATION_REJECTED", player.error("http.request", "{\"url\":\"https://example.com/devices/api2/get-data-v2\"}"));
        assertEquals("DESTINATION_REJECTED", player.error("http.request", "{\"url\":\"${origin}/devices/api2/../api2/set-status\"}"));
        assertEquals("METHOD_REJECTED", player.error("http.request", "{\"url\":\"${origin}/devices/api2/set-status\",\"method\":\"DELETE\"}"));
        // The page may not set Player-Mac itself.
        assertEquals("HEADER_REJECTED", player.error("http.request",
                "{\"url\":\"${origin}/devices/api2/set-status\",\"method\":\"POST\",\"headers\":{\"Player-Mac\":\"x\"}}"));
        // A GET here gets the server's 302 to the login page, which the app reports instead of
        // following.
        assertEquals("REDIRECT_REJECTED", player.error("http.request", "{\"url\":\"${origin}/staff/auth/create-player-session\"}"));
        // A lower-case "post" is accepted; the wrong PIN 1 (the legacy PIN is 4711) comes back as
        // a 403 status in the reply, not as an error code.
        assertEquals(403, player.value("http.request", "{\"url\":\"${origin}/staff/auth/create-player-session\",\"method\":\"post\","
                + FORM + ",\"body\":\"pin=1\"}").getInt("status"));
    }

    @Test
    public void cancelEndsARunningLegacyRequest() throws Exception {
        player.value("configuration.save", "{\"baseUrl\":\"${origin}\",\"dmpName\":\"Screen\",\"pin\":\"4711\"}");
        // Posted directly, so the test does not block on the reply. Because this bypasses the
        // harness, ${origin} is replaced by hand. wait=30 keeps the server's long poll open for up
        // to 30 seconds.
        SupportLibReflectionUtil.postMessage(player.activity().webView, MainActivity.BRIDGE_OBJECT,
                ("{\"id\":\"slow\",\"operation\":\"http.request\",\"payload\":{\"url\":\"${origin}/devices/api2/get-data-v2\","
                        + "\"method\":\"POST\"," + FORM + ",\"body\":\"wait=30\"}}").replace("${origin}", server.origin()),
                true, PlayerHarness.ORIGIN);
        assertTrue(player.value("request.cancel.v1", "{\"requestId\":\"slow\"}").getBoolean("cancelled"));
        // The pending reply to "slow" arrives as an error once the request is cancelled.
        assertEquals("REQUEST_CANCELLED", player.replyTo("slow").getJSONObject("error").getString("code"));
    }

    @Test
    public void pinPairingStoresTheCredential() throws Exception {
        configureModern();
        // A wrong PIN gets the server's 400, while a numeric PIN or an extra field is rejected as
        // invalid input. The success that follows resets the server's wrong-PIN count, which stops
        // pairing after five misses.
        assertEquals("TENANT_PIN_REJECTED", player.error("modern.enrollment.pin", "{\"pin\":\"999999\"}"));
        assertEquals("INVALID_TENANT_PIN", player.error("modern.enrollment.pin", "{\"pin\":12345}"));
        assertEquals("INVALID_TENANT_PIN", player.error("modern.enrollment.pin", "{\"pin\":\"012345\",\"extra\":1}"));
        JSONObject paired = player.value("modern.enrollment.pin", "{\"pin\":\"012345\"}");
        assertEquals("approved", paired.getString("status"));
        assertTrue(server.displays.containsKey(paired.getString("displayId")));
        assertEquals("active", player.value("configuration.read", "{}").getJSONObject("enrollment").getString("status"));
        // Once a display is paired, another PIN pairing is refused.
        assertEquals("MODERN_ALREADY_PAIRED", player.error("modern.enrollment.pin", "{\"pin\":\"012345\"}"));
    }

    @Test
    public void modernRequestsCarryTheStoredCredential() throws Exception {
        configureModern();
        assertEquals("MODERN_NOT_PAIRED", player.error("modern.http.request", time()));
        player.value("modern.enrollment.pin", "{\"pin\":\"012345\"}");
        assertTrue(body(player.value("modern.http.request", time())).contains("serverTime"));
        JSONObject state = player.value("modern.http.request", "{\"path\":\"/api/v1/player/desired-state\",\"method\":\"GET\",\"headers\":{},\"body\":null}");
        assertEquals("{\"revision\":7}", body(state));
        // Envelope header names are lower case; the server sends ETag.
        String etag = state.getJSONObject("headers").getString("etag");
        // Sending the same tag back gets 304, and the page sees that status rather than an error.
        assertEquals(304, player.value("modern.http.request", "{\"path\":\"/api/v1/player/desired-state\",\"method\":\"GET\","
                + "\"headers\":{\"If-None-Match\":" + JSONObject.quote(etag) + "},\"body\":null}").getInt("status"));
        player.value("modern.http.request", "{\"path\":\"/api/v1/player/heartbeat\",\"method\":\"POST\","
                + "\"headers\":{\"Content-Type\":\"application/json\"},\"body\":\"{\\\"status\\\":\\\"playing\\\"}\"}");
        JSONObject heartbeat = server.heartbeats.get(0);
        assertEquals("playing", heartbeat.getString("status"));
        // The page sent only the status, so deviceInfo must have been added by the app.
        assertEquals("android", heartbeat.getJSONObject("deviceInfo").getString("platform"));
    }

    @Test
    public void modernRequestsAreCheckedAndARevokedCredentialIsDropped() throws Exception {
        configureModern();
        String displayId = player.value("modern.enrollment.pin", "{\"pin\":\"012345\"}").getString("displayId");
        // The page may not supply Authorization or unknown headers, may not reach paths outside
        // the player routes, and must give a Content-Type on the heartbeat POST.
        assertEquals("HEADER_REJECTED", player.error("modern.http.request",
                "{\"path\":\"/api/v1/player/time\",\"method\":\"GET\",\"headers\":{\"Authorization\":\"Bearer x\"},\"body\":null}"));
        assertEquals("HEADER_REJECTED", player.error("modern.http.request",
                "{\"path\":\"/api/v1/player/time\",\"method\":\"GET\",\"headers\":{\"X-Other\":\"1\"},\"body\":null}"));
        assertEquals("DESTINATION_REJECTED", player.error("modern.http.request",
                "{\"path\":\"/api/v1/admin\",\"method\":\"GET\",\"headers\":{},\"body\":null}"));
        assertEquals("HEADER_REJECTED", player.error("modern.http.request",
                "{\"path\":\"/api/v1/player/heartbeat\",\"method\":\"POST\",\"headers\":{},\"body\":\"{}\"}"));
        // Removing the display's token makes the server answer 401, which the app reports once and
        // then forgets the credential, so the next call sees no pairing.
        assertEquals(200, server.operate("displays/" + displayId + "/revoke", ""));
        assertEquals("MODERN_CREDENTIAL_REVOKED", player.error("modern.http.request", time()));
        assertEquals("none", player.value("configuration.read", "{}").getJSONObject("enrollment").getString("status"));
        assertEquals("MODERN_NOT_PAIRED", player.error("modern.http.request", time()));
    }

    @Test
    public void enrollmentIsApprovedByTheClaim() throws Exception {
        configureModern();
        JSONObject created = player.value("modern.enrollment.create", "{}");
        assertEquals("pending", created.getString("status"));
        String id = created.getString("enrollmentId");
        // A UUID string has 36 characters, so the code is its last six, upper-cased: an id ending
        // "-0123456789ab" gives "6789AB".
        assertEquals(id.substring(30).toUpperCase(), created.getString("verificationCode"));
        assertEquals("MODERN_ENROLLMENT_ALREADY_PENDING", player.error("modern.enrollment.create", "{}"));
        assertEquals("pending", player.value("configuration.read", "{}").getJSONObject("enrollment").getString("status"));
        assertEquals("pending", player.value("modern.enrollment.status", "{}").getString("status"));
        // The server reads id.token after "claim=" in the claim URL and assigns a display id to
        // the enrollment.
        assertEquals(200, server.operate("claim", created.getString("claimUrl")));
        JSONObject approved = player.value("modern.enrollment.status", "{}");
        assertEquals("approved", approved.getString("status"));
        assertEquals(server.enrollments.get(id).displayId, approved.getString("displayId"));
        // After approval the stored credential already works for player requests.
        assertTrue(body(player.value("modern.http.request", time())).contains("serverTime"));
    }

    @Test
    public void expiredAndRevokedEnrollmentsAreDropped() throws Exception {
        configureModern();
        // Status cannot be asked for before any enrollment exists.
        assertEquals("MODERN_ENROLLMENT_NOT_PENDING", player.error("modern.enrollment.status", "{}"));
        String first = player.value("modern.enrollment.create", "{}").getString("enrollmentId");
        // An expired enrollment without a display makes the server's status lookup answer 404,
        // which the app reports as "expired" before dropping the enrollment.
        server.operate("enrollments/" + first + "/expire", "");
        assertEquals("expired", player.value("modern.enrollment.status", "{}").getString("status"));
        assertEquals("none", player.value("configuration.read", "{}").getJSONObject("enrollment").getString("status"));
        String second = player.value("modern.enrollment.create", "{}").getString("enrollmentId");
        // A revoked enrollment makes the status lookup answer 401; the app reports it once and
        // drops it, so the next query finds nothing pending.
        server.operate("enrollments/" + second + "/revoke", "");
        assertEquals("MODERN_ENROLLMENT_REVOKED", player.error("modern.enrollment.status", "{}"));
        assertEquals("MODERN_ENROLLMENT_NOT_PENDING", player.error("modern.enrollment.status", "{}"));
        // Creation takes an empty payload only; any extra field is invalid.
        assertEquals("INVALID_MODERN_REQUEST", player.error("modern.enrollment.create", "{\"x\":1}"));
    }
}

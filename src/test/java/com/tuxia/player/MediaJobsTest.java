/*
 * Runs the media operations against a PlayerServer that serves files from a temporary folder,
 * using PlayerHarness both to send page messages and to push requests through the app's
 * WebViewClient. Each test gets a fresh folder holding one image, one video and a tenant PIN, a
 * server started on that folder, and a harness whose origin makes ${origin} in payloads point at
 * the server. Assets are described by id, content type, size and SHA-256 or legacy MD5 digests,
 * all computed from the same bytes the server holds. A digest or size is therefore wrong only
 * where a test passes the other file's digest or a changed size. Staging comes before activation,
 * and an activation stays pending until it is confirmed or rolled back.
 */
package com.tuxia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.tuxia.player.host.PlayerServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Durable media jobs: staging from the server stand-in, activation, status and local serving. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Both ids are UUID-shaped; the modern staging test shows that an id which is not a UUID is
     * refused.
     */
    private static final String IMAGE_ID = "2f1c6a4e-8b3d-4c5e-9f70-1a2b3c4d5e6f";
    private static final String VIDEO_ID = "6b9e2d10-4c7a-4f3e-8d21-5a0b9c7e3f14";
    /**
     * All ASCII, so the array is 24 bytes long, the size the size checks and the IMAGE.length - 1
     * case rely on.
     */
    private static final byte[] IMAGE = "an image of 24 bytes ...".getBytes();
    /**
     * 150,000 bytes, enough to cut off at 60,000 and to request tail ranges up to byte 149,999.
     */
    private static final byte[] VIDEO = new byte[150_000];
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private PlayerServer server;
    private PlayerHarness player;

    static {
        // Fills the video with a varying pattern so that bytes joined at the wrong offset change
        // its digest; for example, index 256 gives (byte) (7936 + 1) = 1.
        for (int i = 0; i < VIDEO.length; i++) {
            VIDEO[i] = (byte) (i * 31 + i / 256);
        }
    }

    @Before
    public void start() throws Exception {
        Path data = folder.getRoot().toPath();
        // The files are named by id and extension, the names that the legacy get-file body and the
        // modern asset ids refer to; tenant.json holds the PIN 012345 that enrollment sends.
        Files.createDirectories(data.resolve("media"));
        Files.write(data.resolve("media/" + IMAGE_ID + ".png"), IMAGE);
        Files.write(data.resolve("media/" + VIDEO_ID + ".mp4"), VIDEO);
        Files.writeString(data.resolve("tenant.json"), "{\"pin\":\"012345\"}");
        // Started for each test and closed again in stop().
        server = PlayerServer.startTrusted(data);
        player = new PlayerHarness();
        // The harness substitutes origin only when a payload is sent, so setting it after
        // construction is enough.
        player.origin = server.origin();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * HexFormat.of() gives lower-case hex: 64 characters for SHA-256 and 32 for MD5.
     */
    private static String digest(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    /**
     * digests is spliced in as raw text, so it must be empty or begin with a comma; an empty value
     * gives an asset with no digest at all.
     */
    private static String asset(String id, String type, long size, String digests) {
        return "{\"assetId\":\"" + id + "\",\"contentType\":\"" + type + "\",\"size\":" + size + digests + "}";
    }

    private String image() throws Exception {
        return asset(IMAGE_ID, "image/png", IMAGE.length, ",\"sha256\":\"" + digest("SHA-256", IMAGE) + "\"");
    }

    private String video() throws Exception {
        return asset(VIDEO_ID, "video/mp4", VIDEO.length, ",\"sha256\":\"" + digest("SHA-256", VIDEO) + "\"");
    }

    /**
     * Wraps the asset together with a request description: a form POST of file=<name> to the
     * get-file path on the server's origin.
     */
    private String legacy(String file, String asset) {
        return "{\"request\":{\"url\":\"${origin}/devices/api2/get-file\",\"method\":\"POST\",\"headers\":"
                + "{\"Content-Type\":\"application/x-www-form-urlencoded\"},\"body\":\"file=" + file + "\"},\"asset\":" + asset + "}";
    }

    /**
     * A modern configuration, then enrollment with the tenant PIN; until the second step, modern
     * staging refuses with MODERN_NOT_PAIRED.
     */
    private void pairModern() throws Exception {
        player.value("configuration.save.modern", "{\"baseUrl\":\"${origin}\",\"displayName\":\"Lobby\"}");
        player.value("modern.enrollment.pin", "{\"pin\":\"012345\"}");
    }

    /**
     * Every activation in these tests must come back pending, and this returns the playback URL of
     * the first asset.
     */
    private String activate(String generation, String... assets) throws Exception {
        JSONObject active = player.value("media.activate.v1", "{\"generationId\":\"" + generation + "\",\"assets\":[" + String.join(",", assets) + "]}");
        assertTrue(active.getBoolean("activationPending"));
        return active.getJSONArray("assets").getJSONObject(0).getString("playbackUrl");
    }

    @Test
    public void capabilitiesAndStatusDescribeTheStore() throws Exception {
        assertTrue(player.value("media.streaming.capabilities.v1", "{}").getJSONArray("capabilities").toString().contains("media.stage.resume.v1"));
        JSONObject status = player.value("media.storage.status", "{}");
        assertFalse(status.getBoolean("active"));
        assertFalse(status.getBoolean("activationPending"));
    }

    @Test
    public void legacyStagingChecksDigestsAndSize() throws Exception {
        // Legacy staging runs only after a legacy configuration has been saved.
        player.value("configuration.save", "{\"baseUrl\":\"${origin}\",\"dmpName\":\"Screen\",\"pin\":\"1\"}");
        String file = IMAGE_ID + ".png";
        String md5 = ",\"legacyMd5\":\"" + digest("MD5", IMAGE) + "\"";
        // Each refusal changes one thing from the final valid call: no digest, the video's
        // SHA-256, the video's MD5, a size one byte short, an unknown file, and a video content
        // type for the png.
        assertEquals("INVALID_EXPECTATION", player.error("media.stage.v1", legacy(file, asset("a", "image/png", IMAGE.length, ""))));
        assertEquals("SHA256_MISMATCH", player.error("media.stage.v1", legacy(file, asset("a", "image/png", IMAGE.length,
                ",\"sha256\":\"" + digest("SHA-256", VIDEO) + "\""))));
        assertEquals("LEGACY_MD5_MISMATCH", player.error("media.stage.v1", legacy(file, asset("a", "image/png", IMAGE.length,
                ",\"legacyMd5\":\"" + digest("MD5", VIDEO) + "\""))));
        assertEquals("SIZE_MISMATCH", player.error("media.stage.v1", legacy(file, asset("a", "image/png", IMAGE.length - 1, md5))));
        assertEquals("MEDIA_HTTP_STATUS", player.error("media.stage.v1", legacy("missing.png", asset("a", "image/png", IMAGE.length, md5))));
        assertEquals("INVALID_MEDIA_CONTRACT", player.error("media.stage.v1", legacy(file, asset("a", "video/mp4", IMAGE.length, md5))));
        // Only the MD5 is given, yet the reply reports a SHA-256 computed from the downloaded
        // bytes.
        JSONObject staged = player.value("media.stage.v1", legacy(file, asset("a", "image/png", IMAGE.length, md5)));
        assertEquals(digest("SHA-256", IMAGE), staged.getString("sha256"));
    }

    @Test
    public void modernStagingUsesThePlayerToken() throws Exception {
        player.value("configuration.save.modern", "{\"baseUrl\":\"${origin}\",\"displayName\":\"Lobby\"}");
        // The player is configured here but not yet enrolled.
        assertEquals("MODERN_NOT_PAIRED", player.error("media.stage.modern.v1", "{\"asset\":" + image() + "}"));
        player.value("modern.enrollment.pin", "{\"pin\":\"012345\"}");
        // An image/gif type for the png file is a content type mismatch, whereas an id that is not
        // a UUID breaks the contract itself.
        assertEquals("MEDIA_CONTENT_TYPE_MISMATCH", player.error("media.stage.modern.v1",
                "{\"asset\":" + asset(IMAGE_ID, "image/gif", IMAGE.length, ",\"sha256\":\"" + digest("SHA-256", IMAGE) + "\"") + "}"));
        assertEquals("INVALID_MEDIA_CONTRACT", player.error("media.stage.modern.v1",
                "{\"asset\":" + asset("not-a-uuid", "image/png", IMAGE.length, ",\"sha256\":\"" + digest("SHA-256", IMAGE) + "\"") + "}"));
        JSONObject staged = player.value("media.stage.modern.v1", "{\"asset\":" + image() + "}");
        assertEquals(IMAGE_ID, staged.getString("assetId"));
        // Modern staging reports no legacy MD5.
        assertTrue(staged.isNull("legacyMd5"));
    }

    @Test
    public void aCutOffDownloadResumesWithARangeRequest() throws Exception {
        pairModern();
        // The server is told to cut the video off after 60,000 bytes, so the first resume attempt
        // ends incomplete without having sent any Range header.
        assertEquals(200, server.operate("media/" + VIDEO_ID + ".mp4/cut", "60000"));
        assertEquals("STAGING_INCOMPLETE", player.error("media.stage.modern.resume.v1", "{\"asset\":" + video() + "}"));
        assertTrue(server.ranges.isEmpty());
        // The second attempt asks for bytes=60000-, and the joined file must match the full
        // SHA-256.
        JSONObject staged = player.value("media.stage.modern.resume.v1", "{\"asset\":" + video() + "}");
        assertEquals(digest("SHA-256", VIDEO), staged.getString("sha256"));
        assertEquals(List.of("bytes=60000-"), server.ranges);
        // Staging the same video again succeeds without another range request, since ranges stays
        // at one entry.
        assertEquals(VIDEO_ID, player.value("media.stage.modern.resume.v1", "{\"asset\":" + video() + "}").getString("assetId"));
        assertEquals(1, server.ranges.size());
        // The resume operation refuses the image, although the same image stages through
        // media.stage.modern.v1.
        assertEquals("INVALID_MEDIA_CONTRACT", player.error("media.stage.modern.resume.v1", "{\"asset\":" + image() + "}"));
    }

    @Test
    public void activationIsConfirmedOrRolledBack() throws Exception {
        pairModern();
        player.value("media.stage.modern.v1", "{\"asset\":" + image() + "}");
        activate("gen-1", image());
        // A rollback with no earlier generation leaves nothing active.
        assertFalse(player.value("media.activation.rollback.v1", "{\"generationId\":\"gen-1\"}").getBoolean("active"));
        assertFalse(player.value("media.storage.status", "{}").getBoolean("active"));

        player.value("media.stage.modern.v1", "{\"asset\":" + image() + "}");
        String first = activate("gen-1", image());
        assertEquals("gen-1", player.value("media.activation.confirm.v1", "{\"generationId\":\"gen-1\"}").getString("generationId"));
        // A confirmed generation is no longer pending, so it cannot be confirmed a second time.
        assertEquals("ACTIVATION_NOT_PENDING", player.error("media.activation.confirm.v1", "{\"generationId\":\"gen-1\"}"));
        player.value("media.stage.modern.resume.v1", "{\"asset\":" + video() + "}");
        String second = activate("gen-2", video());
        // While gen-2 is pending, any further activation is refused, and the status names gen-1 as
        // the generation a rollback returns to.
        assertEquals("ACTIVATION_PENDING", player.error("media.activate.v1", "{\"generationId\":\"gen-3\",\"assets\":[" + video() + "]}"));
        JSONObject status = player.value("media.storage.status", "{}");
        assertEquals("gen-1", status.getJSONObject("pendingActivation").getString("previousGenerationId"));
        // During the pending period, the confirmed gen-1 URL and the pending gen-2 URL both serve
        // their full bytes.
        assertEquals(IMAGE.length, player.get(first, "GET", null).getData().readAllBytes().length);
        assertEquals(VIDEO.length, player.get(second, "GET", null).getData().readAllBytes().length);
        // Rolling back gen-2 restores gen-1 and makes the gen-2 URL return 404; a second rollback
        // finds nothing pending.
        assertEquals("gen-1", player.value("media.activation.rollback.v1", "{\"generationId\":\"gen-2\"}").getString("generationId"));
        assertEquals(404, player.get(second, "GET", null).getStatusCode());
        assertEquals("ACTIVATION_NOT_PENDING", player.error("media.activation.rollback.v1", "{\"generationId\":\"gen-2\"}"));
        // The video staged for gen-2 is still prepared after the rollback, and discarding it
        // counts one asset.
        assertEquals(1, player.value("media.prepared.discard.v1", "{\"assets\":[" + video() + "]}").getInt("assetCount"));
    }

    @Test
    public void storedMediaIsServedWithRanges() throws Exception {
        pairModern();
        player.value("media.stage.modern.resume.v1", "{\"asset\":" + video() + "}");
        String url = activate("gen-1", video());
        WebResourceResponse whole = player.get(url, "GET", null);
        assertArrayEquals(VIDEO, whole.getData().readAllBytes());
        assertEquals("no-store", whole.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", whole.getResponseHeaders().get("X-Content-Type-Options"));
        // Range traces on 150,000 bytes: 0-9 gives 10 bytes, the suffix -10 gives 149990-149999,
        // an end past the file is clipped to 149999, and both a start past the end and a
        // multi-range give 416.
        WebResourceResponse part = player.get(url, "GET", "bytes=0-9");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 0-9/150000", part.getResponseHeaders().get("Content-Range"));
        assertEquals(10, part.getData().readAllBytes().length);
        assertEquals("bytes 149990-149999/150000", player.get(url, "GET", "bytes=-10").getResponseHeaders().get("Content-Range"));
        assertEquals("bytes 100-149999/150000", player.get(url, "GET", "bytes=100-999999").getResponseHeaders().get("Content-Range"));
        assertEquals(416, player.get(url, "GET", "bytes=999999-").getStatusCode());
        assertEquals(416, player.get(url, "GET", "bytes=0-1,5-6").getStatusCode());
        // Only GET is allowed, and the Allow header says so.
        WebResourceResponse post = player.get(url, "POST", null);
        assertEquals(405, post.getStatusCode());
        assertEquals("GET", post.getResponseHeaders().get("Allow"));
        // An unknown 64-character id and an added query string both give 404.
        assertEquals(404, player.get("https://appassets.androidplatform.net/media/v1/" + "0".repeat(64), "GET", null).getStatusCode());
        assertEquals(404, player.get(url + "?x=1", "GET", null).getStatusCode());
        // The player page itself is served as text/html, while an outside URL returns null, which
        // leaves the request to the WebView's own loading.
        assertEquals("text/html", player.get(MainActivity.PLAYER_URL, "GET", null).getMimeType());
        assertNull(player.get("https://example.com/", "GET", null));
    }
}

/*
 * Fetches one media asset from the player API, either whole through open or from a byte offset
 * through fetchRange, and checks each response against the asset's GenerationAsset descriptor.
 * Both methods reload the configuration, take the display id and player token from its
 * activeCredential object, and send a GET for /api/v1/player/media/ plus the asset id. A 401
 * closes the response and throws a BridgeException that carries the display id. Any other rejected
 * response is closed before an error is thrown. An accepted response is handed to a MediaResponse
 * still open, so the caller must consume and close it.
 */
package unnamed;

import java.io.InputStream;
import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ModernMediaFetcher implements MediaOpener
{
    /**
     * Expected content type, size and sha256, used to judge every response.
     */
    public final GenerationAsset descriptor;
    /**
     * Passed to each api.open call so an in-flight request can be cancelled.
     */
    public final NativeRequest cancellation;

    public final ModernPlayerApi api;
    public ModernMediaFetcher(ModernPlayerApi api, String assetId, GenerationAsset descriptor, NativeRequest cancellation)
    {
        super();
        this.api = api;
        this.assetId = assetId;
        this.descriptor = descriptor;
        this.cancellation = cancellation;
    }

    public final String assetId;

    @Override
    public MediaResponse open()
        throws BridgeException
    {
        // On a 200 this is compared exactly with the normalized response content type.
        String expectedContentType = descriptor.contentType;

        // Credentials are read again on every call, so a changed pairing takes effect on the next
        // fetch.
        JSONObject state = api.config.store.loadValidatedConfigurationCopy();
        JSONObject authentication = ModernPlayerApi.requireObject("activeCredential", "MODERN_NOT_PAIRED", state);
        String displayId = ModernPlayerApi.validId(authentication.optString("displayId", ""), "Display id");
        String playerToken = ModernPlayerApi.validPlayerToken(authentication.optString("playerToken", ""));

        // Request description as alternating keys and values
        Object[] request = new Object[8];
        request[0] = "path";
        // The asset id goes through validId before it becomes part of the request path.
        String path = ModernPlayerApi.validId(assetId, "Asset id");
        String baseUrl = state.optString("baseUrl", "");
        request[1] = "/api/v1/player/media/" + path;
        request[2] = "method";
        request[3] = "GET";
        request[4] = "headers";
        request[5] = new JSONObject();
        request[6] = "body";
        request[7] = JSONObject.NULL;

        // buildRequest combines the base URL, the bearer token and the JSON request description
        // into the request that is sent.
        HttpResponse response = api.open(
            ModernPlayerApi.buildRequest(baseUrl, playerToken, ModernPlayerApi.jsonOf(request)), cancellation);

        int statusCode = response.statusCode;
        // Closing first keeps the connection from staying open when the exception replaces the
        // response.
        if(statusCode == 401)
        { response.close(); throw new BridgeException(displayId); }

        // The content type is checked only on a 200, so other statuses reach the caller unchecked,
        // and a parse failure closes the response before rethrowing.
        String actualContentType = null;
        if(statusCode == 200)
        {
            try { actualContentType = ModernPlayerApi.normalizeMediaContentType(response.contentType); }
            catch(BridgeException e) { response.close(); throw e; }
        }
        // For example, a descriptor of video/mp4 with a response of image/png closes the response
        // and throws MEDIA_CONTENT_TYPE_MISMATCH.
        if(statusCode == 200 && !expectedContentType.equals(actualContentType))
        {
            response.close();

            ErrorHelper.throwError("MEDIA_CONTENT_TYPE_MISMATCH",
                "The modern media response content type does not match its manifest descriptor.");
            return null;
        }

        // A non-200, non-401 status also lands here without checks, and the caller takes over the
        // open response through the TaggedValue built around it.
        return new MediaResponse(response.statusCode, response.contentLength, response.contentType, null,
            response.body, new TaggedValue(response, 1));
    }

    /**
     * param is the byte offset to resume from, and the request is built by hand so it can carry
     * Range and If-Range headers.
     */
    public MediaResponse fetchRange(long param)
        throws BridgeException
    {
        GenerationAsset descriptor = this.descriptor;
        String contentType = descriptor.contentType;
        long length = descriptor.size;
        String sha256 = descriptor.sha256;

        JSONObject state = api.config.store.loadValidatedConfigurationCopy();
        JSONObject authentication = ModernPlayerApi.requireObject("activeCredential", "MODERN_NOT_PAIRED", state);
        String displayId = ModernPlayerApi.validId(authentication.optString("displayId", ""), "Display id");
        String playerToken = ModernPlayerApi.validPlayerToken(authentication.optString("playerToken", ""));
        String baseUrl = state.optString("baseUrl", "");
        // signature holds the display id that a 401 reports.
        String signature = ModernPlayerApi.validId(displayId, "Display id");
        String token = ModernPlayerApi.validPlayerToken(playerToken);
        String path = ModernPlayerApi.validId(assetId, "Asset id");

        String digest;
        // A missing digest becomes an empty string, which fails the 64-hex check below and leads
        // to INVALID_MEDIA_CONTRACT.
        if(sha256 == null)
        {
            digest = "";
        }
        else
        {
            // Trimming and lowercasing mean an uppercase or padded digest is still accepted.
            digest = sha256.trim().toLowerCase(Locale.ROOT);
        }

        // The offset must fall inside the asset: with length 1000, offsets 0 to 999 pass and 1000
        // is rejected before any request is sent.
        if(digest.matches("[0-9a-f]{64}") && length >= 0L && param >= 0L && param < length)
        {
            // The quoted etag is sent as If-Range and later compared with the response ETag. Under
            // HTTP If-Range rules, a server whose representation has changed returns a full 200
            // instead of a range, and that 200 is rejected below.
            String etag = "\"sha256:" + digest + "\"";
            URI uri = ModernPlayerApi.resolveDestination(ModernPlayerApi.normalizeBaseUrl(baseUrl, false),
                "/api/v1/player/media/" + path);
            // The range is open-ended, for example bytes=400- asks for everything from byte 400 to
            // the end.
            String range = "bytes=" + param + "-";
            String authorization = "Bearer ".concat(token);

            // A null descriptor content type makes requireNonNull below throw before any request
            // is made.
            Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("accept", contentType),
                new AbstractMap.SimpleEntry<>("range", range), new AbstractMap.SimpleEntry<>("if-range", etag),
                new AbstractMap.SimpleEntry<>("authorization", authorization)};
            HashMap headers = new HashMap<>(4);
            for(int i = 0; i < 4; i++)
            {
                Map.Entry entry = entries[i];
                Object key = entry.getKey();
                Objects.requireNonNull(key);
                Object value = entry.getValue();
                Objects.requireNonNull(value);
                // A repeated header name is refused rather than silently overwritten.
                if(headers.put(key, value) != null)
                {
                    ErrorHelper.illegalArgument(Strings.concat("duplicate key: ", key));
                    return null;
                }
            }
            Map requestHeaders = Collections.unmodifiableMap(headers);

            HttpResponse response = api.open(
                new HttpRequestSpec(uri, "GET", requestHeaders, null, 30000, 120000, 33554432), cancellation);

            int statusCode = response.statusCode;
            Map responseHeaders = response.headers;
            if(statusCode == 401)
            {
                response.close();
                throw new BridgeException(signature);
            }

            // For length 1000 and param 400, size is 600 and expectedRange is "bytes
            // 400-999/1000".
            long size = length - param;
            String expectedRange = "bytes " + param + "-" + (length - 1L) + "/" + length;

            String actualContentType;
            // The content type is normalized only on a 206. Otherwise it stays null, so the check
            // below fails.
            if(statusCode == 206)
            {
                try
                {
                    actualContentType = ModernPlayerApi.normalizeMediaContentType(response.contentType);
                }
                catch(BridgeException e)
                {
                    response.close();
                    throw e;
                }
            }
            else
            {
                actualContentType = null;
            }

            // An absent content-encoding reads as empty, which counts as uncompressed.
            String encoding = (String)responseHeaders.getOrDefault("content-encoding", "");
            // The body is accepted only when it is exactly the remaining bytes of the same
            // representation with no transfer coding. Any wrong header, or a missing one, read as
            // empty, fails the match.
            if(statusCode == 206 && contentType.equals(actualContentType) && response.contentLength == size
                && "bytes".equalsIgnoreCase((String)responseHeaders.getOrDefault("accept-ranges", ""))
                && expectedRange.equals(responseHeaders.getOrDefault("content-range", ""))
                && etag.equals(responseHeaders.getOrDefault("etag", ""))
                && (encoding.isEmpty() || "identity".equalsIgnoreCase(encoding)))
            {
                int index = response.statusCode;
                long contentLength = response.contentLength;
                String responseContentType = response.contentType;
                InputStream value = response.body;
                TaggedValue closer = new TaggedValue(response, 1);
                return new MediaResponse(index, contentLength, responseContentType, null, value, closer);
            }

            // Every other outcome, including a 200 full body, is closed and then reported as
            // MEDIA_RANGE_CONTRACT_INVALID.
            response.close();

            ErrorHelper.throwError("MEDIA_RANGE_CONTRACT_INVALID",
                "The authenticated ranged media response does not match its immutable descriptor.");
            return null;
        }

        // Reached when the digest, length or offset check fails, so nothing was sent.
        ErrorHelper.throwError("INVALID_MEDIA_CONTRACT", "The modern ranged media expectation is invalid.");
        return null;
    }
}

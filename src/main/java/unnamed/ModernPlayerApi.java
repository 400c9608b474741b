/*
 * Proxies a fixed set of player API calls over HTTPS for the native side, holding the stored
 * player credential so callers never see it. Enrollment, polling and PIN registration each read a
 * validated copy of the stored configuration, send one request through send(), and check the
 * response strictly before building the packets they return. Generic calls go through request(),
 * which adds device details to heartbeats, then buildRequest(), which rebuilds the request from an
 * allow-list of paths, methods and headers and attaches the bearer token. send() and open() share
 * the cancellation signal: open() registers the connection with it and releases it on failure, and
 * send() reads the body and always closes the response. Every response reaches callers as a JSON
 * envelope holding status, statusText, filtered headers and a Base64 body.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native-side API proxy for the modern Player API.
 * Supported requests are reconstructed from a strict allow-list.
 */
public final class ModernPlayerApi {

  /**
   * Media ids must be lower-case UUIDs in canonical form with version digit 1 to 5 and variant
   * digit 8, 9, a or b, so upper-case hex or missing dashes fail the match.
   */
  public static final Pattern MEDIA_PATH = Pattern.compile(
      "^/api/v1/player/media/[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
  public static final Pattern QUEUE_PATH = Pattern.compile(
      "^/api/v1/player/queues/[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}/display$");
  /**
   * The room id starts with a letter or digit and is 1 to 120 characters long, with dots,
   * underscores and dashes allowed after the first character.
   */
  public static final Pattern ZEITWART_ROOM_PATH =
      Pattern.compile("^/api/v1/player/integrations/zeitwart/rooms/[A-Za-z0-9][A-Za-z0-9._-]{0,119}$");
  public static final Pattern ROUTE_PATH = Pattern.compile(
      "^/api/v1/player/wayfinding/plans/[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}/route$");
  /**
   * Each raw id may repeat the three-character escape %3A, so 360 raw characters fit 120 decoded
   * ones; routeQuery() then checks the decoded ids against ID. The parameters must appear in
   * exactly this order, with no others.
   */
  public static final Pattern ROUTE_QUERY = Pattern.compile(
      "^startPointId=([A-Za-z0-9._-](?:[A-Za-z0-9._-]|%3A){0,359})"
          + "&destinationId=([A-Za-z0-9._-](?:[A-Za-z0-9._-]|%3A){0,359})"
          + "&accessible=(true|false)&locale=(de|en|nl)$");
  /**
   * Decoded route ids, 1 to 120 characters; unlike the room pattern, colons are allowed.
   */
  public static final Pattern ID = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{0,119}$");
  /**
   * Per-endpoint allow-lists of lower-cased request header names; buildRequest() rejects any
   * caller header outside the chosen set, and only the desired-state call may send if-none-match.
   */
  public static final Set<String> DESIRED_STATE_HEADERS = Set.of(
      "accept", "if-none-match", "x-player-capabilities");
  public static final Set<String> TIME_HEADERS = Set.of("accept");
  public static final Set<String> MEDIA_HEADERS = Set.of("accept");
  public static final Set<String> DISPLAY_QUEUE_HEADERS = Set.of("accept");
  public static final Set<String> ROOM_HEADERS = Set.of("accept");
  public static final Set<String> HEARTBEAT_HEADERS = Set.of("content-type");
  /**
   * An empty set means the update check accepts no caller-supplied headers at all.
   */
  public static final Set<String> UPDATE_HEADERS = Set.of();
  public static final Set<String> UPDATE_REPORT_HEADERS = Set.of("content-type");
  /**
   * Only these response headers, lower-cased, are copied into the envelope by
   * filterResponseHeaders().
   */
  public static final Set<String> RESPONSE_HEADERS = Set.of(
      "content-type", "content-length", "etag", "cache-control", "retry-after",
      "accept-ranges", "content-range", "content-encoding");

  public final ControllerHolder config;
  public final ErrorHelper errors;

  public ModernPlayerApi(PlayerConfigStore store) {
    this.config = new ControllerHolder(store);
    this.errors = new ErrorHelper();
  }

  /**
   * Requests a new player enrollment and returns the pending enrollment packets.
   */
  public CardResultPair enroll(
      NativeRequest cancellationSignal) throws BridgeException {
    // A validated copy is read, so the checks below and the returned packets all come from one
    // snapshot of the stored configuration.
    JSONObject config = this.config.store.loadValidatedConfigurationCopy();
    // The revision key of that snapshot is returned with the packets, so the caller holds the
    // configuration state the result was built from.
    BinaryPayload baseline = PlayerConfigStore.toConfigurationRevisionKey(config);
    if (config.optJSONObject("activeCredential") != null) {
      errors.throwError("MODERN_ALREADY_PAIRED", "The modern player is already paired.");
    }
    if (config.optJSONObject("pendingEnrollment") != null) {
      errors.throwError(
          "MODERN_ENROLLMENT_ALREADY_PENDING", "A modern player enrollment is already pending.");
    }

    // Despite its name, this object becomes the JSON request body, not HTTP headers.
    JSONObject headers = new JSONObject();
    try {
      headers.put("deviceFingerprint", config.getString("deviceFingerprint"));
      headers.put("name", config.getString("displayName"));
    } catch (JSONException e) {
      errors.throwWithCause(
          "INVALID_MODERN_CONFIGURATION", "The modern player configuration is invalid.", e);
      // The AssertionError lets the compiler see that no path leaves the catch block and reaches
      // the code that follows.
      throw new AssertionError();
    }
    String baseUrl = config.optString("baseUrl", "");
    String body = headers.toString();
    checkJsonBody(body);
    // The base URL is normalized with loopback HTTP disallowed, and resolveDestination() rejects a
    // base that would change the fixed path.
    HttpRequestSpec request = new HttpRequestSpec(
        resolveDestination(normalizeBaseUrl(baseUrl, false), "/api/v1/player-enrollment-requests"),
        "POST",
        Map.of("content-type", "application/json"),
        body,
        30_000,
        30_000,
        4 * 1024 * 1024);

    JSONObject envelope = send(request, cancellationSignal);
    // Only 202 Accepted counts as a new enrollment; parseEnvelopeBody() checks the same status
    // again before decoding.
    if (envelope.optInt("status", -1) != 202) {
      errors.throwError(
          "MODERN_ENROLLMENT_REJECTED", "The modern enrollment request was rejected.");
    }
    JSONObject enrollment = parseEnvelopeBody(envelope, 202);
    // checkFields requires exactly these six names, so a response with an extra or a missing field
    // is rejected as a whole.
    checkFields(
        enrollment,
        Set.of("status", "enrollmentId", "enrollmentToken", "expiresAt", "name", "claimPath"));
    if (!"pending".equals(enrollment.optString("status", ""))) {
      errors.throwError("INVALID_MODERN_RESPONSE", "The modern enrollment response is invalid.");
    }
    String enrollmentId = validId(enrollment.optString("enrollmentId", ""), "Enrollment id");
    String enrollmentToken = validPlayerToken(enrollment.optString("enrollmentToken", ""));
    String expiresAt;
    try {
      expiresAt = InputValidator.validateExpiry(enrollment.optString("expiresAt", ""));
    } catch (ValidationException e) {
      errors.throwWithCause("INVALID_MODERN_RESPONSE", e.getMessage(), e);
      throw new AssertionError();
    }
    String name = validDisplayName(enrollment.optString("name", ""));
    String claimPath = enrollment.optString("claimPath", "");
    // With enrollment id abc123, the claim path must be /cms#claim=abc123. followed by exactly 43
    // characters, and that suffix must also pass the player token check.
    String expectedClaimPrefix = "/cms#claim=" + enrollmentId + ".";
    if (!claimPath.startsWith(expectedClaimPrefix)
        || claimPath.length() != expectedClaimPrefix.length() + 43) {
      errors.throwError("INVALID_MODERN_RESPONSE", "The modern enrollment claim path is invalid.");
    }
    validPlayerToken(claimPath.substring(expectedClaimPrefix.length()));

    // The stored packet holds only the fields validateModernEnrollment accepts, so no status.
    JSONObject createdPacket = jsonOf(
        "enrollmentId", enrollmentId,
        "enrollmentToken", enrollmentToken,
        "expiresAt", expiresAt,
        "name", name,
        "claimPath", claimPath);
    // The verification code is the last six characters of the enrollment id, upper-cased: an id
    // ending in 9f3e2a gives 9F3E2A.
    JSONObject statusPacket = jsonOf(
        "status", "pending",
        "enrollmentId", enrollmentId,
        "expiresAt", expiresAt,
        "name", name,
        "claimUrl", normalizeBaseUrl(config.optString("baseUrl", ""), false) + claimPath,
        "verificationCode", enrollmentId.substring(enrollmentId.length() - 6).toUpperCase(Locale.ROOT));
    return new CardResultPair(baseline, createdPacket, statusPacket);
  }

  /**
   * Checks whether an approval has completed and creates the opaque credential
   * packet once the server reports the approved status.
   */
  public EnrollmentStatus pollEnrollment(
      NativeRequest cancellationSignal) throws BridgeException {
    // Polling needs a stored pending enrollment; requireObject fails with
    // MODERN_ENROLLMENT_NOT_PENDING when there is none.
    JSONObject config = this.config.store.loadValidatedConfigurationCopy();
    BinaryPayload baseline = PlayerConfigStore.toConfigurationRevisionKey(config);
    JSONObject pending = requireObject("pendingEnrollment", "MODERN_ENROLLMENT_NOT_PENDING", config);
    String enrollmentId = validId(pending.optString("enrollmentId", ""), "Enrollment id");
    String enrollmentToken = validPlayerToken(pending.optString("enrollmentToken", ""));
    HttpRequestSpec request = new HttpRequestSpec(
        resolveDestination(
            normalizeBaseUrl(config.optString("baseUrl", ""), false),
            "/api/v1/player-enrollments/" + validId(enrollmentId, "Enrollment id")),
        "GET",
        Map.of("authorization", "Bearer " + validPlayerToken(enrollmentToken)),
        null,
        30_000,
        30_000,
        4 * 1024 * 1024);

    JSONObject envelope = send(request, cancellationSignal);
    int status = envelope.optInt("status", -1);
    // A 404 is reported as an expired enrollment with no credential packet instead of being raised
    // as an error.
    if (status == 404) {
      return new EnrollmentStatus(
          baseline, enrollmentId, null, jsonOf("status", "expired"), false);
    }
    // A 401 returns neither packet and is the only case that sets the final flag to true.
    if (status == 401) {
      return new EnrollmentStatus(baseline, enrollmentId, null, null, true);
    }
    if (status != 200) {
      errors.throwError(
          "MODERN_ENROLLMENT_STATUS_FAILED", "The modern enrollment status request failed.");
    }

    JSONObject body = parseEnvelopeBody(envelope, 200);
    String enrollmentStatus = body.optString("status", "");
    // While still pending, the claim path is checked again from the stored packet, because this
    // response does not carry one; only expiry and name come from the server.
    if ("pending".equals(enrollmentStatus)) {
      String claimPath = pending.optString("claimPath", "");
      String expectedClaimPrefix = "/cms#claim=" + enrollmentId + ".";
      if (!claimPath.startsWith(expectedClaimPrefix)
          || claimPath.length() != expectedClaimPrefix.length() + 43) {
        errors.throwError(
            "INVALID_MODERN_RESPONSE", "The modern enrollment claim path is invalid.");
      }
      validPlayerToken(claimPath.substring(expectedClaimPrefix.length()));
      String expiresAt;
      try {
        expiresAt = InputValidator.validateExpiry(body.optString("expiresAt", ""));
      } catch (ValidationException e) {
        errors.throwWithCause("INVALID_MODERN_RESPONSE", e.getMessage(), e);
        throw new AssertionError();
      }
      String name = validDisplayName(body.optString("name", ""));
      JSONObject statusPacket = jsonOf(
          "status", "pending",
          "enrollmentId", enrollmentId,
          "expiresAt", expiresAt,
          "name", name,
          "claimUrl", normalizeBaseUrl(config.optString("baseUrl", ""), false) + claimPath,
          "verificationCode",
          enrollmentId.substring(enrollmentId.length() - 6).toUpperCase(Locale.ROOT));
      return new EnrollmentStatus(baseline, enrollmentId, null, statusPacket, false);
    }
    // Any status other than pending or approved is rejected; checkFields is not applied here, so
    // extra fields in this body are ignored.
    if (!"approved".equals(enrollmentStatus)) {
      errors.throwError("INVALID_MODERN_RESPONSE", "The modern enrollment status response is invalid.");
    }

    String displayId = validId(body.optString("displayId", ""), "Display id");
    String name = validDisplayName(body.optString("name", ""));
    // On approval, the stored enrollment token becomes the player token in the credential packet;
    // the server sends no separate token.
    JSONObject credentialPacket = jsonOf(
        "displayId", displayId,
        "playerToken", enrollmentToken,
        "name", name);
    return new EnrollmentStatus(
        baseline,
        enrollmentId,
        credentialPacket,
        jsonOf("status", "approved", "displayId", displayId, "name", name),
        false);
  }

  /**
   * Registers an approved player using the tenant's six-digit onboarding PIN.
   * Credential material never includes the PIN in the returned packets.
   */
  public CardResultPair register(
      String pairingCode, NativeRequest cancellationSignal) throws BridgeException {
    // The PIN must be exactly six ASCII digits; null, five digits or digits with spaces are all
    // rejected before any configuration is read.
    if (pairingCode == null || !pairingCode.matches("^[0-9]{6}$")) {
      errors.throwError("INVALID_TENANT_PIN", "A six-digit tenant PIN is required.");
    }
    JSONObject config = this.config.store.loadValidatedConfigurationCopy();
    BinaryPayload baseline = PlayerConfigStore.toConfigurationRevisionKey(config);
    if (config.optJSONObject("activeCredential") != null) {
      errors.throwError("MODERN_ALREADY_PAIRED", "The modern player is already paired.");
    }

    // The request body holds the PIN, but the packets built below hold only the display id, token
    // and name.
    JSONObject headers = new JSONObject();
    try {
      headers.put("pairingCode", pairingCode);
      headers.put("deviceFingerprint", config.getString("deviceFingerprint"));
      headers.put("name", config.getString("displayName"));
    } catch (JSONException e) {
      errors.throwWithCause(
          "INVALID_MODERN_CONFIGURATION", "The modern player configuration is invalid.", e);
      throw new AssertionError();
    }
    String baseUrl = config.optString("baseUrl", "");
    String body = headers.toString();
    checkJsonBody(body);
    HttpRequestSpec request = new HttpRequestSpec(
        resolveDestination(normalizeBaseUrl(baseUrl, false), "/api/displays/register"),
        "POST",
        Map.of("content-type", "application/json"),
        body,
        30_000,
        30_000,
        4 * 1024 * 1024);

    JSONObject envelope = send(request, cancellationSignal);
    int status = envelope.optInt("status", -1);
    // Known failure statuses get their own codes: 400 a wrong PIN, 429 too many attempts, 409 the
    // player limit. Any other status except 201 is a generic failure.
    if (status == 400) {
      errors.throwError("TENANT_PIN_REJECTED", "The tenant PIN is invalid.");
    }
    if (status == 429) {
      errors.throwError(
          "TENANT_PIN_RATE_LIMITED", "Too many incorrect PIN attempts. Try again later.");
    }
    if (status == 409) {
      errors.throwError("PLAYER_ACCESS_LIMIT", "The workspace player limit has been reached.");
    }
    if (status != 201) {
      errors.throwError("TENANT_PIN_REGISTRATION_FAILED", "The player could not be registered.");
    }
    JSONObject registration = parseEnvelopeBody(envelope, 201);
    // The registration body must have exactly displayId, token and name; the token is validated
    // and stored as playerToken.
    checkFields(registration, Set.of("displayId", "token", "name"));

    String displayId = validId(registration.optString("displayId", ""), "Display id");
    String playerToken = validPlayerToken(registration.optString("token", ""));
    String name = validDisplayName(registration.optString("name", ""));
    JSONObject createdPacket = jsonOf(
        "displayId", displayId,
        "playerToken", playerToken,
        "name", name);
    JSONObject statusPacket = jsonOf(
        "status", "approved",
        "displayId", displayId,
        "name", name);
    return new CardResultPair(baseline, createdPacket, statusPacket);
  }

  /**
   * Performs one runtime-allowlisted modern API request and returns a response
   * envelope without exposing the stored player credential.
   */
  public JSONObject request(
      JSONObject descriptor, NativeRequest cancellationSignal) throws BridgeException {
    // Each call reloads the configuration, so a credential removed since the last call fails with
    // MODERN_NOT_PAIRED before any network access.
    JSONObject config = this.config.store.loadValidatedConfigurationCopy();
    JSONObject credential = requireObject("activeCredential", "MODERN_NOT_PAIRED", config);
    String displayId = validId(
        credential.optString("displayId", ""), "Display id");
    String token = validPlayerToken(credential.optString("playerToken", ""));
    String baseUrl = config.optString("baseUrl", "");
    // Screen size is read from the system display metrics on every call and sent only with
    // heartbeats.
    int configuredWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    int configuredHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    // Heartbeats are matched here by exact path and a method compared without regard to case;
    // buildRequest() still checks them fully afterwards.
    if ("/api/v1/player/heartbeat".equals(descriptor.optString("path", ""))
        && "POST".equalsIgnoreCase(descriptor.optString("method", ""))) {
      try {
        // Reparsing the descriptor's text gives a copy, so the caller's descriptor is left
        // unchanged. getString fails if body is missing or is not a string, and the body text must
        // itself be a JSON object.
        JSONObject heartbeat = new JSONObject(descriptor.toString());
        JSONObject heartbeatBody = new JSONObject(heartbeat.getString("body"));
        // Any deviceInfo sent by the caller is replaced. Uptime is elapsed milliseconds divided by
        // 1000, and a 1920 by 1080 screen reports landscape while equal sides report square.
        heartbeatBody.put(
            "deviceInfo",
            new JSONObject()
                .put("platform", "android")
                .put("osVersion", Build.VERSION.RELEASE)
                .put("playerVersion", "0.4.0-rc7")
                .put("uptimeSeconds", SystemClock.elapsedRealtime() / 1000L)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("macAddress", JSONObject.NULL)
                .put("screenWidthPx", configuredWidth)
                .put("screenHeightPx", configuredHeight)
                .put("screenOrientation", configuredWidth > configuredHeight
                    ? "landscape"
                    : configuredHeight > configuredWidth ? "portrait" : "square"));
        // The body is stored back as text, because buildRequest() expects a string body and checks
        // its size and JSON form.
        heartbeat.put("body", heartbeatBody.toString());
        descriptor = heartbeat;
      } catch (JSONException e) {
        errors.throwWithCause(
            "INVALID_MODERN_REQUEST", "Modern heartbeat body is invalid.", e);
        throw new AssertionError();
      }
    }
    HttpRequestSpec spec = buildRequest(baseUrl, token, descriptor);
    JSONObject response = send(spec, cancellationSignal);
    // A 401 is raised as a BridgeException built from the display id instead of being returned.
    // Every other status reaches the caller as an envelope.
    if (response.optInt("status", -1) == 401) {
      throw new BridgeException(displayId);
    }
    return response;
  }

  /**
   * Turns one HTTP exchange into an envelope with status, statusText, filtered headers and the
   * body in Base64 without line breaks. The body is read fully into memory, up to the request's
   * byte limit.
   */
  public JSONObject send(HttpRequestSpec request, NativeRequest cancellationSignal) throws BridgeException {
    HttpResponse response = open(request, cancellationSignal);
    JSONObject out;
    try {
      // The declared content length is checked before reading, and the byte count is checked again
      // while reading.
      byte[] body = readBody(response.body, response.contentLength, request.maxBodyBytes, cancellationSignal);
      out = new JSONObject();
      out.put("status", response.statusCode);
      out.put("statusText", response.statusMessage);
      out.put("headers", toJsonObject(response.headers));
      out.put("bodyBase64", Base64.encodeToString(body, Base64.NO_WRAP));
    } catch (BridgeException tracedCause) {
      throw tracedCause;
    } catch (Exception tracedCause) {
      // Any other failure, such as an I/O or JSON error, is reported as cancellation if the signal
      // was set and as a network failure otherwise.
      if (cancellationSignal.cancelled.get()) {
        throw new BridgeException(
            "REQUEST_CANCELLED", "The modern request was cancelled.", tracedCause);
      }
      throw new BridgeException("NETWORK_FAILURE", "The modern HTTPS request failed.", tracedCause);
    } finally {
      // The response is closed on success and on every failure, which ends the connection opened
      // by open().
      response.close();
    }
    return out;
  }

  /**
   * Opens the connection, sends headers and body, and returns a response that owns both the
   * connection and the cancellation signal. On failure it disconnects and releases the signal
   * itself before throwing.
   */
  public HttpResponse open(
      HttpRequestSpec spec, NativeRequest cancellationSignal) throws BridgeException {
    URI destination = spec.uri;
    HttpURLConnection conn = null;
    // The signal is required because it is used before the first request, to attach the connection
    // and to check for cancellation.
    if (cancellationSignal == null) {
      throw new IllegalArgumentException("cancellation is required");
    }
    try {
      cancellationSignal.throwIfCancelled();
      String requestMethod = spec.method;
      URL url = destination.toURL();
      conn = (HttpURLConnection) url.openConnection();
      Objects.requireNonNull(conn);
      // The connection is registered with the signal before any I/O starts, so a cancellation
      // during connect, write or read can reach it.
      cancellationSignal.attach(new DisconnectTask(conn, 2));
      conn.setRequestMethod(requestMethod);
      // Redirects are not followed automatically; 3xx responses are rejected below, so every
      // request stays on the resolved destination.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(spec.connectTimeout);
      conn.setReadTimeout(spec.readTimeout);
      conn.setUseCaches(false);
      // Asking for identity encoding keeps the body uncompressed, so the byte limit applies to
      // what is actually stored.
      conn.setRequestProperty("Accept-Encoding", "identity");
      for (Map.Entry<String, String> entry : spec.headers.entrySet()) {
        conn.setRequestProperty(entry.getKey(), entry.getValue());
      }
      if (spec.body != null) {
        writeBody(conn, spec.body.getBytes(StandardCharsets.UTF_8), cancellationSignal);
      }
      // getResponseCode() performs the exchange, and the signal is checked again right after,
      // because cancellation may have arrived during the call.
      int statusCode = conn.getResponseCode();
      cancellationSignal.throwIfCancelled();

      // The only redirect-class status allowed is 304 for the desired-state GET, which pairs with
      // the if-none-match header allowed there.
      boolean allowedNotModified =
          statusCode == 304
              && "GET".equals(requestMethod)
              && "/api/v1/player/desired-state".equals(destination.getPath());
      if (statusCode >= 300 && statusCode < 400 && !allowedNotModified) {
        throw new BridgeException("REDIRECT_REJECTED", "Modern HTTP redirects are not allowed.");
      }

      // 204, 205 and 304 carry no body, so an empty stream and a length of 0 are used without
      // reading from the connection.
      boolean hasNoContentBody = statusCode == 204 || statusCode == 205 || statusCode == 304;
      InputStream stream;
      if (hasNoContentBody) {
        stream = new ByteArrayInputStream(new byte[0]);
      } else if (statusCode >= 400) {
        stream = conn.getErrorStream();
      } else {
        stream = conn.getInputStream();
      }
      if (stream == null) {
        stream = new ByteArrayInputStream(new byte[0]);
      }
      return new HttpResponse(
          conn,
          statusCode,
          conn.getResponseMessage() == null ? "" : conn.getResponseMessage(),
          hasNoContentBody ? 0 : conn.getContentLengthLong(),
          conn.getContentType(),
          filterResponseHeaders(conn.getHeaderFields()),
          stream,
          cancellationSignal);
    } catch (BridgeException tracedCause) {
      // The connection and the signal are released here only on failure; on success the returned
      // response is responsible for both.
      if (conn != null) {
        conn.disconnect();
      }
      cancellationSignal.release();
      throw tracedCause;
    } catch (Exception tracedCause) {
      if (conn != null) {
        conn.disconnect();
      }
      cancellationSignal.release();
      if (cancellationSignal.cancelled.get()) {
        errors.throwWithCause(
            "REQUEST_CANCELLED", "The modern request was cancelled.", tracedCause);
        throw new AssertionError();
      }
      errors.throwWithCause(
          "NETWORK_FAILURE", "The modern HTTPS request failed.", tracedCause);
      throw new AssertionError();
    }
  }

  /**
   * Rebuilds a request from a caller descriptor: exactly path, method, headers and body must be
   * present, and the path, method and query choose the timeouts, body rule, byte limit and header
   * allow-list. Anything that matches no entry is rejected with DESTINATION_REJECTED.
   */
  public static HttpRequestSpec buildRequest(
      String baseUrl, String token, JSONObject descriptor) throws BridgeException {
    checkFields(descriptor, Set.of("path", "method", "headers", "body"));
    String path = descriptor.optString("path", "");
    String method = descriptor.optString("method", "").toUpperCase(Locale.ROOT);
    JSONObject requestHeaders = descriptor.optJSONObject("headers");
    if (requestHeaders == null) {
      throw new BridgeException("INVALID_MODERN_REQUEST", "Modern request headers are invalid.");
    }
    Map<String, String> headers = new HashMap<>();
    JSONArray names = requestHeaders.names();
    if (names != null) {
      for (int index = 0; index < names.length(); index++) {
        // Header names are lower-cased, so Accept and accept in one descriptor collide, put
        // returns the earlier value, and the request is rejected as a duplicate.
        String name = names.optString(index, "");
        Object value = requestHeaders.opt(name);
        String normalized = name.toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || !(value instanceof String) || !isSafeHeaderValue((String) value)
            || headers.put(normalized, (String) value) != null) {
          throw new BridgeException("HEADER_REJECTED", "Modern request headers are invalid.");
        }
      }
    }
    // The bearer token is added only after all checks, so a caller-supplied authorization header
    // is always refused.
    if (headers.containsKey("authorization")) {
      throw new BridgeException(
          "HEADER_REJECTED", "Modern authorization is supplied only by native secure storage.");
    }
    // A JSON null body and a missing body both become null, which the GET branches require.
    String body = descriptor.isNull("body") ? null : descriptor.optString("body", null);
    // Parsing rejects absolute URIs, authorities, fragments and paths that normalize differently,
    // such as /api/v1/player/../time, before any branch is matched.
    URI parsedPath = parseRelativeUri(path);
    String pathOnly = parsedPath.getRawPath();
    String pathQuery = parsedPath.getRawQuery();

    Set<String> allowed;
    int connectTimeout;
    int readTimeout;
    int maxBodyBytes;
    if ("/api/v1/player/desired-state".equals(pathOnly) && pathQuery == null && "GET".equals(method)) {
      allowed = DESIRED_STATE_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      checkNoBody(body);
    } else if ("/api/v1/player/time".equals(pathOnly) && pathQuery == null && "GET".equals(method)) {
      allowed = TIME_HEADERS;
      connectTimeout = 1_000;
      readTimeout = 1_000;
      maxBodyBytes = 1024;
      checkNoBody(body);
    } else if ("/api/v1/player/standby-presentation".equals(pathOnly)
        && pathQuery == null
        && "GET".equals(method)) {
      allowed = TIME_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      checkNoBody(body);
    } else if (MEDIA_PATH.matcher(pathOnly).matches() && pathQuery == null && "GET".equals(method)) {
      allowed = MEDIA_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 120_000;
      maxBodyBytes = 32 * 1024 * 1024;
      checkNoBody(body);
    } else if (QUEUE_PATH.matcher(pathOnly).matches() && pathQuery == null && "GET".equals(method)) {
      allowed = DISPLAY_QUEUE_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      checkNoBody(body);
    } else if (ZEITWART_ROOM_PATH.matcher(pathOnly).matches()
        && pathQuery != null
        && pathQuery.matches("^refreshSeconds=[0-9]{2,3}$")
        && Integer.parseInt(pathQuery.substring(15)) >= 15
        && Integer.parseInt(pathQuery.substring(15)) <= 900
        && "GET".equals(method)) {
      // The query must be refreshSeconds= plus two or three digits, and substring(15) takes the
      // digits after that 15-character prefix. For example 060 gives 60 and passes, 10 is below 15
      // and 999 is above 900, so both fail.
      allowed = ROOM_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      checkNoBody(body);
    } else if (ROUTE_PATH.matcher(pathOnly).matches()
        && pathQuery != null
        && routeQuery(pathQuery)
        && "GET".equals(method)) {
      // The route call reuses the room allow-list, so only accept may be sent; routeQuery() checks
      // both decoded ids.
      allowed = ROOM_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      checkNoBody(body);
    } else if ("/api/v1/player/heartbeat".equals(pathOnly) && pathQuery == null && "POST".equals(method)) {
      allowed = HEARTBEAT_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      // POST bodies must be declared as application/json, compared without regard to case, with no
      // parameters such as a charset, and must parse as a JSON object of at most 128 KiB.
      if (!"application/json".equalsIgnoreCase(headers.get("content-type"))) {
        throw new BridgeException("HEADER_REJECTED", "Modern heartbeat content type is invalid.");
      }
      checkJsonBody(body);
    } else if ("/api/v1/player/application-update".equals(pathOnly) && pathQuery == null
        && "GET".equals(method)) {
      allowed = UPDATE_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      checkNoBody(body);
    } else if ("/api/v1/player/application-update-report".equals(pathOnly) && pathQuery == null
        && "POST".equals(method)) {
      allowed = UPDATE_REPORT_HEADERS;
      connectTimeout = 30_000;
      readTimeout = 30_000;
      maxBodyBytes = 4 * 1024 * 1024;
      if (!"application/json".equalsIgnoreCase(headers.get("content-type"))) {
        throw new BridgeException("HEADER_REJECTED", "Modern update report content type is invalid.");
      }
      checkJsonBody(body);
    } else {
      throw new BridgeException(
          "DESTINATION_REJECTED", "The modern player API destination is not allowed.");
    }
    // The allow-list is checked once for whichever branch was chosen; for example, if-none-match
    // on the time call fails here.
    if (!allowed.containsAll(headers.keySet())) {
      throw new BridgeException("HEADER_REJECTED", "A modern player API header is not allowed.");
    }
    // The token is validated again on every request, so a malformed stored token fails before any
    // connection is opened.
    headers.put("authorization", "Bearer " + validPlayerToken(token));
    String normalizedBase = normalizeBaseUrl(baseUrl, false);
    // The original path string, query included, is resolved against the normalized base;
    // buildRequest() checked the same parsed form above.
    URI destination = resolveDestination(normalizedBase, path);
    return new HttpRequestSpec(destination, method, headers, body, connectTimeout, readTimeout, maxBodyBytes);
  }

  /**
   * GET requests in buildRequest() pass their body here; any non-null body, even an empty string,
   * is rejected.
   */
  public static void checkNoBody(String body) throws BridgeException {
    if (body != null) {
      throw new BridgeException(
          "INVALID_MODERN_REQUEST", "This modern request must not include a body.");
    }
  }

  public static void checkJsonBody(String body) throws BridgeException {
    // The size limit is counted in UTF-8 bytes, not characters: 128 * 1024 = 131072 bytes,
    // matching the limit writeBody() enforces.
    if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
      throw new BridgeException("INVALID_MODERN_REQUEST", "The modern JSON request body is invalid.");
    }
    try {
      new JSONObject(body);
    } catch (JSONException e) {
      throw new BridgeException(
          "INVALID_MODERN_REQUEST", "The modern JSON request body is invalid.", e);
    }
  }

  /**
   * Requires the object's field names to equal the expected set exactly: missing or extra names
   * both fail, and an empty name fails immediately.
   */
  public static void checkFields(JSONObject object, Set<String> expected) throws BridgeException {
    JSONArray names = object.names();
    Set<String> actual = new HashSet<>();
    if (names != null) {
      for (int index = 0; index < names.length(); index++) {
        String name = names.optString(index, "");
        if (name.isEmpty()) {
          throw new BridgeException(
              "INVALID_MODERN_RESPONSE", "The modern contract contains an invalid field.");
        }
        actual.add(name);
      }
    }
    if (!actual.equals(expected)) {
      throw new BridgeException(
          "INVALID_MODERN_RESPONSE", "The modern contract contains unsupported fields.");
    }
  }

  /**
   * Accepts only an absolute path with an optional query, such as /api/v1/player/time; every
   * rejection, including a URI syntax error, becomes DESTINATION_REJECTED.
   */
  public static URI parseRelativeUri(String value) throws BridgeException {
    try {
      URI parsed = new URI(value);
      if (parsed.isAbsolute()
          || parsed.getRawAuthority() != null
          || parsed.getRawFragment() != null
          || parsed.getRawPath() == null
          || !parsed.getRawPath().startsWith("/")
          || !parsed.normalize().equals(parsed)) {
        throw new IllegalArgumentException();
      }
      return parsed;
    } catch (Exception tracedCause) {
      throw new BridgeException(
          "DESTINATION_REJECTED", "The modern player API destination is invalid.", tracedCause);
    }
  }

  /**
   * Joins the normalized base and the relative path as text, then confirms that the base added no
   * path, query or fragment of its own.
   */
  public static URI resolveDestination(String baseUrl, String path) throws BridgeException {
    try {
      URI relative = parseRelativeUri(path);
      URI resolved = new URI(baseUrl + relative.toASCIIString());
      if (!relative.getRawPath().equals(resolved.getRawPath())
          || !Objects.equals(relative.getRawQuery(), resolved.getRawQuery())
          || resolved.getRawFragment() != null
          || !resolved.normalize().equals(resolved)) {
        throw new IllegalArgumentException();
      }
      return resolved;
    } catch (Exception tracedCause) {
      throw new BridgeException(
          "DESTINATION_REJECTED", "The modern player API destination is invalid.", tracedCause);
    }
  }

  /**
   * Allows at most 2048 characters, rejecting CR, LF, DEL and every control character below 32
   * except tab; null is rejected.
   */
  public static boolean isSafeHeaderValue(String value) {
    if (value == null || value.length() > 2048) {
      return false;
    }
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character == '\r' || character == '\n' || character == 127
          || (character < 32 && character != 9)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Both ids are checked after %3A is replaced with a colon: startPointId=room%3A12 gives room:12,
   * which must match ID.
   */
  private static boolean routeQuery(String query) {
    Matcher matcher = ROUTE_QUERY.matcher(query);
    return matcher.matches()
        && ID.matcher(matcher.group(1).replace("%3A", ":")).matches()
        && ID.matcher(matcher.group(2).replace("%3A", ":")).matches();
  }

  /**
   * Copies only allow-listed response headers, lower-cased and keeping the first value of each,
   * into a new map. A header with an unsafe value is dropped rather than failing the response.
   */
  public static HashMap<String, String> filterResponseHeaders(Map<String, List<String>> headers) {
    HashMap<String, String> safe = new HashMap<>();
    if (headers == null) {
      return safe;
    }
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      // HttpURLConnection reports the status line under a null key; that entry and empty value
      // lists are skipped.
      if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
        continue;
      }
      String name = entry.getKey().toLowerCase(Locale.ROOT);
      if (!RESPONSE_HEADERS.contains(name)) {
        continue;
      }
      String value = entry.getValue().get(0);
      if (isSafeHeaderValue(value)) {
        safe.put(name, value);
      }
    }
    return safe;
  }

  /**
   * Wraps origin normalization so that a validation failure becomes DESTINATION_REJECTED carrying
   * the validator's message.
   */
  public static String normalizeBaseUrl(
      String value, boolean allowLoopbackHttp) throws BridgeException {
    try {
      return InputValidator.normalizeOrigin(value, allowLoopbackHttp);
    } catch (ValidationException e) {
      throw new BridgeException("DESTINATION_REJECTED", e.getMessage(), e);
    }
  }

  /** Returns the lower-cased media type of a content type header, without parameters. */
  public static String normalizeMediaContentType(String contentType) throws BridgeException {
    if (contentType == null) {
      throw new BridgeException(
          "MEDIA_CONTENT_TYPE_MISMATCH", "The modern media response content type is missing.");
    }
    // Parameters after the first semicolon are removed: Video/MP4; codecs=avc1 gives video/mp4,
    // while a value of just ; gives an empty type and is rejected.
    String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    if (mediaType.isEmpty()) {
      throw new BridgeException(
          "MEDIA_CONTENT_TYPE_MISMATCH", "The modern media response content type is invalid.");
    }
    return mediaType;
  }

  public static JSONObject requireObject(
      String name, String code, JSONObject parent) throws BridgeException {
    // The caller chooses the error code, but the message is the same for every field name.
    JSONObject object = parent.optJSONObject(name);
    if (object == null) {
      throw new BridgeException(code, "The required modern credential is unavailable.");
    }
    return object;
  }

  /**
   * Failures here are reported as INVALID_MODERN_RESPONSE, because these ids come from server
   * responses or stored packets.
   */
  public static String validId(String value, String label) throws BridgeException {
    try {
      return InputValidator.validateEnrollmentId(value, label);
    } catch (ValidationException e) {
      throw new BridgeException("INVALID_MODERN_RESPONSE", e.getMessage(), e);
    }
  }

  /**
   * The same claim-token check covers stored player tokens, enrollment tokens and the claim path
   * suffix, always reported as INVALID_MODERN_CREDENTIAL.
   */
  public static String validPlayerToken(String value) throws BridgeException {
    try {
      return InputValidator.validateClaimToken(value, "Player token");
    } catch (ValidationException e) {
      throw new BridgeException("INVALID_MODERN_CREDENTIAL", e.getMessage(), e);
    }
  }

  /**
   * Names are limited to 255 characters by the shared text check.
   */
  public static String validDisplayName(String value) throws BridgeException {
    try {
      return InputValidator.requireText(value, "Display name", 255);
    } catch (ValidationException e) {
      throw new BridgeException("INVALID_MODERN_RESPONSE", e.getMessage(), e);
    }
  }

  /**
   * Writes the whole body in fixed-length streaming mode, so the connection sends the exact byte
   * count and the body is not buffered a second time.
   */
  public static void writeBody(HttpURLConnection conn, byte[] bytes, NativeRequest cancellationSignal)
      throws IOException, BridgeException {
    if (bytes.length > 128 * 1024) {
      throw new BridgeException("REQUEST_TOO_LARGE", "The modern request body is too large.");
    }
    cancellationSignal.throwIfCancelled();
    conn.setDoOutput(true);
    conn.setFixedLengthStreamingMode(bytes.length);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(bytes);
    }
    cancellationSignal.throwIfCancelled();
  }

  public static byte[] readBody(
      InputStream stream, long declaredLength, int maxBytes, NativeRequest cancellationSignal)
      throws IOException, BridgeException {
    // A declared length above the limit fails before reading; an unknown length, which is -1,
    // passes and is checked while reading instead.
    if (declaredLength > maxBytes) {
      throw new BridgeException("RESPONSE_TOO_LARGE", "The modern response is too large.");
    }
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32 * 1024];
      long total = 0;
      int read;
      // The running total is checked after each read: with a 1024-byte limit, reads of 1000 and
      // then 100 bytes fail at 1100 before the second chunk is kept.
      while ((read = input.read(buffer)) != -1) {
        cancellationSignal.throwIfCancelled();
        total += read;
        if (total > maxBytes) {
          throw new BridgeException("RESPONSE_TOO_LARGE", "The modern response is too large.");
        }
        output.write(buffer, 0, read);
      }
      cancellationSignal.throwIfCancelled();
      return output.toByteArray();
    }
  }

  /**
   * Checks the transport status again, then decodes the Base64 body as UTF-8 JSON. A missing body,
   * bad Base64 or a body that is not a JSON object all become INVALID_MODERN_RESPONSE.
   */
  public static JSONObject parseEnvelopeBody(
      JSONObject envelope, int expectedTransportStatus)
      throws BridgeException {
    if (envelope.optInt("status", -1) != expectedTransportStatus) {
      throw new BridgeException("INVALID_MODERN_RESPONSE", "The modern response status is invalid.");
    }
    try {
      byte[] bytes = Base64.decode(envelope.getString("bodyBase64"), Base64.NO_WRAP);
      return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    } catch (Exception tracedCause) {
      throw new BridgeException(
          "INVALID_MODERN_RESPONSE", "The modern JSON response is invalid.", tracedCause);
    }
  }

  /**
   * Copies each map entry into a new JSONObject; send() uses it for the filtered response headers.
   */
  public static JSONObject toJsonObject(Map<String, String> values) throws JSONException {
    JSONObject object = new JSONObject();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      object.put(entry.getKey(), entry.getValue());
    }
    return object;
  }

  /**
   * Arguments alternate between a string key and its value, so the count must be even and each
   * even-indexed argument must be a String.
   */
  public static JSONObject jsonOf(Object... keyValuePairs) {
    JSONObject object = new JSONObject();
    try {
      for (int index = 0; index < keyValuePairs.length; index += 2) {
        object.put((String) keyValuePairs[index], keyValuePairs[index + 1]);
      }
    } catch (JSONException tracedCause) {
      throw new IllegalStateException(tracedCause);
    }
    return object;
  }
}

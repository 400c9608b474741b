/*
 * Forwards JSON-described requests to the configured legacy HTTPS server, allowing only GET and
 * POST to a fixed set of paths on the configured host and port. performRequest checks the
 * destination, method, headers and, in media mode, the request shape. It then opens the connection
 * with fixed timeouts and identifying headers, writes any POST body, and returns the live
 * connection and response stream. sendRequest reads that body up to 32 MB and returns status,
 * headers and a Base64 body as JSON. A NativeRequest token is checked between steps, and every
 * failure is mapped to a BridgeException code.
 */
package unnamed;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyHttpBridge {
	/**
	 * Exact raw paths the bridge may call; checkDestination compares the undecoded path, so a
	 * trailing slash or any percent-escape fails the match, while a query string is not part of
	 * the path and passes through.
	 */
	public static final HashSet ALLOWED_PATHS = new HashSet(
			Arrays.asList(
					"/staff/auth/create-player-session",
					"/devices/api2/get-data-v2",
					"/devices/api2/get-file",
					"/devices/api2/download-font",
					"/devices/api2/set-status",
					"/devices/api2/set-log-ltz"));
	/**
	 * The subset of allowed paths that checkMediaRequest accepts when performRequest runs in media
	 * mode.
	 */
	public static final HashSet MEDIA_PATHS = new HashSet(
			Arrays.asList("/devices/api2/get-file", "/devices/api2/download-font"));
	/**
	 * Lowercase names of the only caller-supplied headers that applyRequestHeaders lets through.
	 */
	public static final HashSet ALLOWED_HEADERS = new HashSet(Arrays.asList("content-type", "range"));

	public final ControllerHolder config;

	public final ErrorHelper errorHelper;

	/**
	 * Keeps the configuration store inside a ControllerHolder; performRequest reads the
	 * configuration from it on every call.
	 */
	public LegacyHttpBridge(PlayerConfigStore config) {
		this.config = new ControllerHolder(config);
		this.errorHelper = new ErrorHelper();
	}

	/**
	 * Sets caller headers on the connection under lowercase names. The value is read with the
	 * original JSON key, since keys keep their case. The first name outside ALLOWED_HEADERS throws
	 * HEADER_REJECTED, even though allowed headers before it in the list were already set.
	 */
	public static void applyRequestHeaders(JSONObject headers, HttpsURLConnection connection)
			throws JSONException, BridgeException {
		if (headers != null) {
			JSONArray names = headers.names();
			if (names != null) {
				for (int index = 0; index < names.length(); index++) {
					String name = names.getString(index).toLowerCase(Locale.ROOT);
					if (!ALLOWED_HEADERS.contains(name)) {
						ErrorHelper.throwError("HEADER_REJECTED", "A legacy request header is not allowed.");
						return;
					}

					connection.setRequestProperty(name, headers.getString(names.getString(index)));
				}
			}
		}
	}

	/**
	 * Accepts only HTTPS with a host, no user info and no fragment, the same host as the base
	 * (ignoring case) and the same port, and an allowed raw path. A missing port counts as 443 on
	 * both sides, so an explicit 443 and an omitted port match.
	 */
	public static void checkDestination(URI baseUri, URI uri) throws BridgeException {
		int basePort = baseUri.getPort() == -1 ? 443 : baseUri.getPort();
		int port = uri.getPort() != -1 ? uri.getPort() : 443;
		// The raw path must equal the decoded path, which rejects percent-escapes. It must also
		// equal the normalized path, which rejects dot segments such as
		// /x/../devices/api2/get-file.
		String rawPath = uri.getRawPath();
		String path = uri.getPath();
		String normalizedRawPath = uri.normalize().getRawPath();
		if ("https".equalsIgnoreCase(uri.getScheme())
				&& uri.getHost() != null
				&& uri.getRawUserInfo() == null
				&& uri.getRawFragment() == null
				&& baseUri.getHost().equalsIgnoreCase(uri.getHost())
				&& basePort == port
				&& rawPath != null
				&& rawPath.equals(path)
				&& rawPath.equals(normalizedRawPath)
				&& ALLOWED_PATHS.contains(rawPath)) {
			return;
		}
		ErrorHelper.throwError("DESTINATION_REJECTED", "The legacy HTTPS destination is not allowed.");
	}

	/**
	 * Allows only a full (no Range header) POST to a media path whose content type, trimmed and
	 * ignoring case, is application/x-www-form-urlencoded. The checks run in the order path,
	 * range, method, content type, and each failure throws its own code.
	 */
	public static void checkMediaRequest(URI uri, String method, boolean hasRange, String contentType)
			throws BridgeException {
		if (MEDIA_PATHS.contains(uri.getPath())) {
			if (!hasRange) {
				if ("POST".equals(method)) {
					if (contentType != null && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType.trim())) {
						return;
					}
					ErrorHelper.throwError(
							"MEDIA_CONTENT_TYPE_REJECTED",
							"Native media streaming requires the observed form request content type.");
				} else {
					ErrorHelper.throwError("MEDIA_METHOD_REJECTED",
							"Native media streaming is restricted to the observed POST request.");
				}
			} else {
				ErrorHelper.throwError("MEDIA_RANGE_REJECTED",
						"Native media streaming v1 does not accept partial range requests.");
			}
		} else {
			ErrorHelper.throwError("MEDIA_DESTINATION_REJECTED",
					"Native media streaming is restricted to the observed media endpoints.");
		}
	}

	/**
	 * Looks the header up ignoring case and returns the value of the first matching JSON key, or
	 * null when there are no headers, no names or no match.
	 */
	public static String findHeaderValue(String name, JSONObject headers) throws JSONException {
		if (headers != null) {
			JSONArray names = headers.names();
			if (names != null) {
				for (int index = 0; index < names.length(); index++) {
					String candidate = names.getString(index);
					if (name.equalsIgnoreCase(candidate)) {
						return headers.getString(candidate);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Turns the JSONException from put into IllegalStateException, so the code that builds results
	 * need not declare it.
	 */
	public static void putUnchecked(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the whole response into memory, capped at 32 MB (33554432 bytes). A declared
	 * Content-Length above the cap fails before any read. Because the length may be unknown, the
	 * running total is also checked after each chunk. The stream is closed on success and on
	 * failure, and a close error during failure is added as suppressed.
	 */
	public static byte[] readLimitedBody(InputStream stream, long contentLength, NativeRequest cancellation)
			throws IOException, BridgeException {
		if (contentLength > 33554432L) {
			ErrorHelper.throwError("RESPONSE_TOO_LARGE",
					"The first Android test bridge accepts legacy responses up to 32 MB.");
			return null;
		}

		byte[] body;
		try {
			// The declared length presizes the buffer, and a negative (unknown) length starts it
			// at zero; the int cast can't overflow because larger lengths were rejected above.
			try (ByteArrayOutputStream output = new ByteArrayOutputStream(contentLength < 0L ? 0 : (int) contentLength)) {
				byte[] buffer = new byte[32768];
				// Cancellation is checked before the first read, after each chunk and at end of
				// stream, so a cancel during a blocking read takes effect once that read returns.
				cancellation.throwIfCancelled();
				int total = 0;

				while (true) {
					int read = stream.read(buffer);
					if (read == -1) {
						cancellation.throwIfCancelled();
						break;
					}

					cancellation.throwIfCancelled();
					total += read;
					// Example: with unknown length and full 32768-byte chunks, 1024 chunks reach
					// exactly 33554432 and pass, and the 1025th brings the total to 33587200 and
					// throws before it is written.
					if (total > 33554432) {
						throw new BridgeException("RESPONSE_TOO_LARGE",
								"The first Android test bridge accepts legacy responses up to 32 MB.");
					}

					output.write(buffer, 0, read);
				}
				body = output.toByteArray();
			}
		} catch (Throwable e) {
			try {
				stream.close();
			} catch (Throwable closeError) {
				e.addSuppressed(closeError);
			}

			throw e;
		}

		stream.close();
		return body;
	}

	/**
	 * Flattens response headers into JSON with lowercase names, joining repeated values with ", ".
	 * The status-line entry, whose key is null, and empty value lists are skipped. Names that
	 * differ only in case overwrite each other, and the later entry wins.
	 */
	public static JSONObject headersToJson(HttpsURLConnection connection) {
		JSONObject headers = new JSONObject();
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
				String name = entry.getKey().toLowerCase(Locale.ROOT);
				StringBuilder value = new StringBuilder();
				Iterator<String> values = entry.getValue().iterator();
				if (values.hasNext()) {
					while (true) {
						value.append(values.next());
						if (!values.hasNext()) {
							break;
						}
						value.append(", ");
					}
				}
				putUnchecked(headers, name, value.toString());
			}
		}

		return headers;
	}

	/**
	 * Sends the POST body in fixed-length streaming mode, so the length is declared before
	 * writing. Cancellation is checked before opening the stream, before writing and after
	 * closing. If the write fails, the stream is closed and any close error is suppressed onto the
	 * first.
	 */
	public static void writeBody(HttpsURLConnection connection, byte[] body, NativeRequest cancellation)
			throws IOException, BridgeException {
		cancellation.throwIfCancelled();
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream output = connection.getOutputStream();

		try {
			cancellation.throwIfCancelled();
			output.write(body);
		} catch (Throwable e) {
			if (output != null) {
				try {
					output.close();
				} catch (Throwable closeError) {
					e.addSuppressed(closeError);
				}
			}

			throw e;
		}

		output.close();
		cancellation.throwIfCancelled();
	}

	/**
	 * Runs performRequest in non-media mode and returns status, statusText, lowercase headers and
	 * the body as Base64 without line breaks (flag 2). In every outcome the stream is closed, the
	 * response's token is released and the connection is disconnected. A null token is refused
	 * with IllegalArgumentException.
	 */
	public final JSONObject sendRequest(JSONObject request, NativeRequest cancellation) throws BridgeException {
		if (cancellation != null) {
			LegacyHttpResponse response = performRequest(request, false, cancellation);
			NativeRequest responseCancellation = response.cancellation;
			HttpsURLConnection connection = response.connection;
			InputStream stream = response.stream;

			JSONObject result;
			try {
				byte[] body = readLimitedBody(stream, response.contentLength, cancellation);
				result = new JSONObject();
				putUnchecked(result, "status", response.statusCode);
				putUnchecked(result, "statusText", response.statusMessage);
				putUnchecked(result, "headers", headersToJson(connection));
				putUnchecked(result, "bodyBase64", Base64.encodeToString(body, 2));
			} catch (Exception e) {
				// A BridgeException passes unchanged. Other errors become REQUEST_CANCELLED or
				// NETWORK_FAILURE, depending on the token.
				if (e instanceof BridgeException) {
					throw (BridgeException) e;
				}

				if (cancellation.cancelled.get()) {
					throw new BridgeException("REQUEST_CANCELLED", "The native HTTP request was cancelled.", e);
				}

				throw new BridgeException("NETWORK_FAILURE", "The legacy HTTPS request failed.", e);
			} finally {
				try {
					stream.close();
				} catch (Exception ignored) {
				}

				if (responseCancellation != null) {
					responseCancellation.release();
				}

				connection.disconnect();
			}

			return result;
		} else {
			ErrorHelper.illegalArgument("cancellation is required");
			return null;
		}
	}

	/**
	 * Validates and opens one request, then hands back the live connection and response stream. On
	 * success the caller takes them over and must close the stream, release the token and
	 * disconnect, as sendRequest does. On failure this method disconnects and releases by itself.
	 */
	public final LegacyHttpResponse performRequest(JSONObject request, boolean media, NativeRequest cancellation)
			throws BridgeException {
		HttpsURLConnection connection = null;
		HttpURLConnection trackedConnection = null;

		try {
			if (cancellation != null) {
				cancellation.throwIfCancelled();
			}

			// The configuration is read on each call, so a changed base URL or MAC address applies
			// from the next request.
			JSONObject config = this.config.store.requireConfiguration();
			URI baseUri = new URI(config.getString("baseUrl"));
			URI uri = new URI(request.getString("url"));
			checkDestination(baseUri, uri);
			JSONObject headers = request.optJSONObject("headers");
			// A missing method means GET. The name is uppercased, so "post" is accepted as POST.
			String method = request.optString("method", "GET").toUpperCase(Locale.ROOT);
			if (!"GET".equals(method) && !"POST".equals(method)) {
				throw new BridgeException("METHOD_REJECTED", "The requested HTTP method is not allowed.");
			}

			// Range and content type are found ignoring case here, before any header is set on a
			// connection.
			if (media) {
				String range = findHeaderValue("range", headers);
				String contentType = findHeaderValue("content-type", headers);
				checkMediaRequest(uri, method, range != null, contentType);
			}

			URL url = new URL(uri.toString());
			connection = (HttpsURLConnection) url.openConnection();
			trackedConnection = connection;
			// The token gets a DisconnectTask holding this connection, and the check right after
			// catches a cancel that arrived before the attach.
			if (cancellation != null) {
				cancellation.attach(new DisconnectTask(connection, 1));
				cancellation.throwIfCancelled();
			}

			connection.setRequestMethod(method);
			// Redirects are not followed, so a 3xx can't lead away from the checked destination;
			// it is rejected once the status is known.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(120000);
			connection.setUseCaches(false);
			// Requesting identity encoding keeps the returned bytes as the server's body, without
			// content-coding.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Dmp-Name", "dmpa");
			connection.setRequestProperty("Player-Mac", config.getString("macAddress"));
			connection.setRequestProperty("User-Agent", "dmpa");
			connection.setRequestProperty("X-Requested-With", "DMP-A; ver=9.260721.1232");
			// Caller headers go on after the fixed ones. None of the fixed names is in
			// ALLOWED_HEADERS, so callers can't replace them.
			applyRequestHeaders(headers, connection);
			if ("POST".equals(method)) {
				// A null or missing body sends an empty POST. The 1048576-byte limit applies to
				// the UTF-8 bytes, so 400000 three-byte characters (1200000 bytes) are rejected.
				byte[] body = (
						request.isNull("body") ? "" : request.optString("body", "")
				)
						.getBytes(StandardCharsets.UTF_8);
				if (body.length > 1048576) {
					throw new BridgeException("REQUEST_TOO_LARGE", "The legacy request body is too large.");
				}

				writeBody(connection, body, cancellation);
			}

			int responseCode = connection.getResponseCode();
			if (cancellation != null) {
				cancellation.throwIfCancelled();
			}

			// Every 3xx status fails with REDIRECT_REJECTED, including 304.
			if (responseCode >= 300 && responseCode < 400) {
				throw new BridgeException("REDIRECT_REJECTED", "Legacy HTTP redirects are not allowed.");
			}

			InputStream responseStream;
			// Statuses of 400 and up still pass their body on through the error stream. A missing
			// stream becomes an empty one, so callers always get something to read.
			if (responseCode >= 400) {
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}

			InputStream stream = responseStream == null ? new ByteArrayInputStream(new byte[0]) : responseStream;

			String statusMessage = "";
			if (connection.getResponseMessage() != null) {
				statusMessage = connection.getResponseMessage();
			}

			// The content length is -1 when the server declared none, which readLimitedBody treats
			// as unknown.
			return new LegacyHttpResponse(
					connection,
					responseCode,
					statusMessage,
					connection.getContentLengthLong(),
					stream,
					cancellation);
		} catch (BridgeException e) {
			// Bridge errors keep their own code; a connection that was opened is disconnected and
			// the token released before the rethrow.
			if (connection != null) {
				connection.disconnect();
			}

			if (cancellation != null) {
				cancellation.release();
			}

			throw e;
		} catch (Exception e) {
			// Other failures, such as bad URI syntax, JSON errors or I/O errors, become
			// REQUEST_CANCELLED if the token was cancelled and NETWORK_FAILURE otherwise, with the
			// original error as the cause.
			if (trackedConnection != null) {
				trackedConnection.disconnect();
			}

			if (cancellation != null) {
				cancellation.release();
				if (cancellation.cancelled.get()) {
					ErrorHelper.throwWithCause("REQUEST_CANCELLED", "The native HTTP request was cancelled.", e);
					return null;
				}
			}

			ErrorHelper.throwWithCause("NETWORK_FAILURE", "The legacy HTTPS request failed.", e);
			return null;
		}
	}

}

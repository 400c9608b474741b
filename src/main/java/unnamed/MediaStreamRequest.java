/*
 * Opens a media stream through the legacy bridge in media mode and wraps the live response in a
 * MediaResponse. The MediaResponse carries the status, length, content type, the "error" response
 * header and the open stream. The LegacyHttpResponse itself goes along tagged 0, so the holder of
 * the MediaResponse also holds the connection and token for cleanup.
 */
package unnamed;

import java.net.URLConnection;

import org.json.JSONObject;

public final class MediaStreamRequest implements MediaOpener {
	public final NativeMediaContract contract;
	public final JSONObject requestJson;
	public final NativeRequest cancellation;

	public MediaStreamRequest(NativeMediaContract contract, JSONObject requestJson, NativeRequest cancellation) {
		this.contract = contract;
		this.requestJson = requestJson;
		this.cancellation = cancellation;
	}

	@Override
	public final MediaResponse open() throws BridgeException {
		// Without a token the open is refused with IllegalArgumentException before any request is
		// made.
		if (cancellation != null) {
			LegacyHttpResponse response = contract.legacyHttp.performRequest(this.requestJson, true, cancellation);
			URLConnection connection = response.connection;
			return new MediaResponse(
					response.statusCode,
					response.contentLength,
					connection.getContentType(),
					connection.getHeaderField("error"),
					response.stream,
					new TaggedValue(response, 0));
		} else {
			ErrorHelper.illegalArgument("cancellation is required");
			return null;
		}
	}
}

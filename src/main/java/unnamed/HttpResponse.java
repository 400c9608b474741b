/*
 * Wraps an open HTTP exchange: status, headers, body stream and the cancellation token that
 * belongs to it. The holder must call close once to free all three.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * An open modern response. close() closes the body, releases the token and disconnects.
 */
public final class HttpResponse {
    public final HttpURLConnection connection;
    public final int statusCode;
    public final String statusMessage;
    public final long contentLength;
    public final String contentType;
    public final Map<String, String> headers;
    public final InputStream body;
    public final NativeRequest cancellation;

    public HttpResponse(HttpURLConnection connection, int statusCode, String statusMessage, long contentLength, String contentType, Map<String, String> headers, InputStream body, NativeRequest cancellation) {
        this.connection = connection;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.headers = headers;
        this.body = body;
        this.cancellation = cancellation;
    }

    public final void close() {
        try {
            // An IOException from closing the body is ignored, and the finally block still
            // releases the token and disconnects.
            body.close();
        } catch (IOException ignored) {
        } finally {
            cancellation.release();
            connection.disconnect();
        }
    }
}

/*
 * Holds an open HTTPS exchange, with its status line, length, body stream and cancellation token.
 * It has no close method, so nothing here frees these resources.
 */
package unnamed;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * An open legacy response. The caller closes the stream, releases the token and disconnects.
 */
public final class LegacyHttpResponse {
    public final HttpsURLConnection connection;
    public final int statusCode;
    public final String statusMessage;
    public final long contentLength;
    public final InputStream stream;
    public final NativeRequest cancellation;

    public LegacyHttpResponse(HttpsURLConnection connection, int statusCode, String statusMessage, long contentLength, InputStream stream, NativeRequest cancellation) {
        this.connection = connection;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.contentLength = contentLength;
        this.stream = stream;
        this.cancellation = cancellation;
    }
}

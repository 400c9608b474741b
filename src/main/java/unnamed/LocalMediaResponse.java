/*
 * Holds one local media response: status code and message, content type, headers, the offset and
 * length of the byte range, and a body stream that close releases.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A local media response with the byte range its body covers. Owns the body stream, so close it,
 * for example with try-with-resources.
 */
public final class LocalMediaResponse implements AutoCloseable {
    public final int statusCode;
    public final String statusMessage;
    public final Map headers;
    public final String contentType;
    public final long offset;
    public final long length;
    public final InputStream body;

    public LocalMediaResponse(String contentType,
                  int statusCode,
                  String statusMessage,
                  LinkedHashMap headers,
                  long offset,
                  long length,
                  InputStream body) {
        this.contentType = contentType;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        // This is an unmodifiable view, not a copy, so later changes to the caller's map still
        // show through.
        this.headers = Collections.unmodifiableMap(headers);
        this.offset = offset;
        this.length = length;
        this.body = body;
    }

    @Override
    public final void close() throws IOException {
        // Only the body is closed. The other fields have nothing to release.
        this.body.close();
    }
}

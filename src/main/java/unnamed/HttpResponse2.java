package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns the body stream, so close it, for example with try-with-resources.
 */
public final class HttpResponse2 implements AutoCloseable {
    public final int statusCode;
    public final String statusMessage;
    public final Map headers;
    public final String contentType;
    public final long contentLength;
    public final long lastModified;
    public final InputStream body;

    public HttpResponse2(String contentType,
                  int statusCode,
                  String statusMessage,
                  LinkedHashMap headers,
                  long contentLength,
                  long lastModified,
                  InputStream body) {
        this.contentType = contentType;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        // A read-only view, not a copy: later changes to the passed map still show through.
        this.headers = Collections.unmodifiableMap(headers);
        this.contentLength = contentLength;
        this.lastModified = lastModified;
        this.body = body;
    }

    @Override
    public final void close() throws IOException {
        // Closes only the body stream, so body must not be null.
        this.body.close();
    }
}

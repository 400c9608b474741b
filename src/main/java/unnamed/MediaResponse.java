/*
 * Wraps one opened HTTP media response: status, length, content type, an error header value and
 * the body stream. It also carries a tagged handle that close uses to release the underlying
 * connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MediaResponse implements AutoCloseable {
    public final int statusCode;
    public final long contentLength;
    public final String contentType;
    public final String errorHeader;
    public final InputStream body;
    /**
     * Tag 0 holds a LegacyHttpResponse, whose optional cancellation is released before its
     * connection is disconnected. Any other tag holds an HttpResponse that is closed directly.
     */
    public final TaggedValue releaser;

    public MediaResponse(
        int statusCode,
        long contentLength,
        String contentType,
        String errorHeader,
        InputStream body,
        TaggedValue releaser
    ) {
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.errorHeader = errorHeader;
        this.body = body;
        this.releaser = releaser;
    }

    // Closes the body first, then releases the underlying transport; the first
    // failure is rethrown with any later one added as suppressed.
    @Override
    public final void close() {
        // Keeping the first failure instead of throwing at once lets the releaser run even when
        // closing the body fails. A body IOException still leaves close, although close declares
        // no checked exception.
        Throwable failure = null;
        if (body != null) {
            try {
                body.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        try {
            if (releaser.tag == 0) {
                LegacyHttpResponse response = (LegacyHttpResponse) releaser.value;
                if (response.cancellation != null) {
                    response.cancellation.release();
                }
                response.connection.disconnect();
            } else {
                ((HttpResponse) releaser.value).close();
            }
        } catch (RuntimeException e) {
            if (failure == null) {
                failure = e;
            } else {
                failure.addSuppressed(e);
            }
        }
        if (failure != null) {
            throw rethrow(failure);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

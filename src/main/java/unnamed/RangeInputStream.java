/*
 * Limits reads from a buffered source to a fixed byte count and closes the source as soon as that
 * count is consumed. Reads return -1 once remaining is zero, and a source that ends early is
 * closed and raises EOFException.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class RangeInputStream extends InputStream {
    public final BufferedInputStream source;
    public long remaining;
    public boolean closed;

    public RangeInputStream(BufferedInputStream source, long length) throws IOException {
        this.source = source;
        this.remaining = length;
        // A zero-length range closes the source at once, so no read ever touches it.
        if (length == 0) close();
    }

    @Override public final int read() throws IOException {
        if (remaining == 0) return -1;
        int value = source.read();
        if (value == -1) {
            close();
            throw new EOFException("Media ended before the planned range length.");
        }
        remaining--;
        if (remaining == 0) close();
        return value;
    }

    @Override public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return -1;
        // The minimum never exceeds length, an int, so the cast keeps its value; this stops reads
        // past the range.
        int read = source.read(buffer, offset, (int) Math.min(length, remaining));
        if (read == -1) {
            close();
            throw new EOFException("Media ended before the planned range length.");
        }
        remaining -= read;
        if (remaining == 0) close();
        return read;
    }

    @Override public final void close() throws IOException {
        // Makes repeat calls harmless, since close runs on reaching zero, on early end and again
        // from the caller.
        if (closed) return;
        closed = true;
        remaining = 0;
        source.close();
    }
}

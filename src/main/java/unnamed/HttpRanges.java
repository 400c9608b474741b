/*
 * Plans single-range HTTP byte responses for media of known size and opens a stream over the
 * planned slice. parseRangeHeader turns a Range header into a RangeResponse holding status,
 * offset, length and headers. openRangeStream then skips the source to that offset and wraps it in
 * a RangeInputStream capped at the planned length. Only 200 and 206 plans get a body.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HttpRanges {
    public static final Pattern RANGE_PATTERN =
            Pattern.compile("^bytes=([0-9]*)-([0-9]*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Takes ownership of source: it is closed for a 416 plan and on any skip or read failure, and
     * otherwise passes to the returned stream.
     */
    public static RangeInputStream openRangeStream(BufferedInputStream source, RangeResponse planned) throws IOException {
        if (planned.status != 200 && planned.status != 206) {
            source.close();
            ErrorHelper.illegalArgument("An unsatisfiable range has no response body.");
            return null;
        }
        try {
            long toSkip = planned.offset;
            while (toSkip > 0) {
                long skipped = source.skip(toSkip);
                if (skipped > 0) {
                    toSkip -= skipped;
                    continue;
                }
                if (source.read() == -1) {
                    throw new EOFException("Media ended before the planned range offset.");
                }
                toSkip--;
            }
            return new RangeInputStream(source, planned.length);
        } catch (IOException | RuntimeException error) {
            source.close();
            throw error;
        }
    }

    /**
     * Returns 200 for the whole body when there is no header, and 416 for anything that is not
     * exactly one valid range; range ends are clamped to size minus one.
     */
    public static RangeResponse parseRangeHeader(long size, String header) {
        if (size < 0) {
            ErrorHelper.illegalArgument("Media size must not be negative.");
            return null;
        }
        if (header == null) {
            LinkedHashMap headers = new LinkedHashMap<>();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Content-Length", Long.toString(size));
            return new RangeResponse(200, "OK", 0, size, headers);
        }

        String value = header.trim();
        // Multiple ranges are not supported.
        if (value.indexOf(',') >= 0) return unsatisfiableResponse(size);
        Matcher match = RANGE_PATTERN.matcher(value);
        if (!match.matches()) return unsatisfiableResponse(size);
        String first = match.group(1);
        String last = match.group(2);
        if (first.isEmpty() && last.isEmpty()) return unsatisfiableResponse(size);
        // Checked after the empty-pair test, so empty media rejects every range, suffix ranges
        // included.
        if (size == 0) return unsatisfiableResponse(size);

        try {
            long start;
            long end;
            if (first.isEmpty()) {
                // Suffix range: the last N bytes.
                long suffix = Long.parseLong(last);
                if (suffix <= 0) return unsatisfiableResponse(size);
                // Example: for size 1000, bytes=-300 gives 700-999, and bytes=-5000 clamps the
                // start to 0, giving 0-999.
                start = Math.max(0, size - suffix);
                end = size - 1;
            } else {
                start = Long.parseLong(first);
                if (start >= size) return unsatisfiableResponse(size);
                end = last.isEmpty() ? size - 1 : Long.parseLong(last);
                if (end < start) return unsatisfiableResponse(size);
                // Example: for size 1000, bytes=500-5000 becomes 500-999, and bytes=500- also ends
                // at 999.
                end = Math.min(end, size - 1);
            }
            return partialResponse(start, end, size);
        } catch (NumberFormatException ignored) {
            return unsatisfiableResponse(size);
        }
    }

    public static RangeResponse partialResponse(long start, long end, long size) {
        LinkedHashMap headers = new LinkedHashMap<>();
        headers.put("Accept-Ranges", "bytes");
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        // Bounds are inclusive: 700-999 gives length 300.
        long length = end - start + 1;
        headers.put("Content-Length", Long.toString(length));
        return new RangeResponse(206, "Partial Content", start, length, headers);
    }

    public static RangeResponse unsatisfiableResponse(long size) {
        LinkedHashMap headers = new LinkedHashMap<>();
        headers.put("Accept-Ranges", "bytes");
        // The asterisk form carries the full size, and the zero offset and length mean no body is
        // streamed.
        headers.put("Content-Range", "bytes */" + size);
        headers.put("Content-Length", "0");
        return new RangeResponse(416, "Range Not Satisfiable", 0, 0, headers);
    }
}

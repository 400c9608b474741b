/*
 * Immutable result of range planning: the status and reason, the byte offset and length to stream,
 * and headers in insertion order behind a read-only view of the given map.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RangeResponse {
    public final int status;
    public final String reason;
    public final long offset;
    public final long length;
    public final Map headers;

    public RangeResponse(int status, String reason, long offset, long length, LinkedHashMap headers) {
        this.status = status;
        this.reason = reason;
        this.offset = offset;
        this.length = length;
        this.headers = Collections.unmodifiableMap(headers);
    }
}

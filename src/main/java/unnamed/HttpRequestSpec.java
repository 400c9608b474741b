/*
 * Holds the parts of one outgoing HTTP request: target URI, method, headers, body, connect and
 * read timeouts, and a body size limit.
 */
package unnamed;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequestSpec {
	public final URI uri;
	public final String method;
	public final HashMap<String, String> headers;
	public final String body;
	public final int connectTimeout;
	public final int readTimeout;
	public final int maxBodyBytes;

	public HttpRequestSpec(
			URI uri,
			String method,
			Map<String, String> headers,
			String body,
			int connectTimeout,
			int readTimeout,
			int maxBodyBytes) {
		this.uri = uri;
		this.method = method;
		// Copies the given headers into a new map, so later changes to the caller's map don't show
		// here; a null map throws NullPointerException.
		this.headers = new HashMap<>(headers);
		this.body = body;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.maxBodyBytes = maxBodyBytes;
	}
}

/*
 * Immutable holder that groups a binary status payload with one request and one response JSON
 * object.
 */
package unnamed;

import org.json.JSONObject;

public final class CardResultPair {
    public final BinaryPayload status;
    public final JSONObject request;
    public final JSONObject response;

    public CardResultPair(BinaryPayload status,
            JSONObject request,
            JSONObject response) {
        this.status = status;
        this.request = request;
        this.response = response;
    }
}

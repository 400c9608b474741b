package unnamed;

import org.json.JSONObject;

/**
 * Result of polling a pending enrollment: the stored pending entry, the page's response, the
 * approval data when approved, and whether the server revoked it.
 */
public final class EnrollmentStatus {
    public final BinaryPayload pending;
    public final String pendingId;
    public final JSONObject enrollmentPayload;
    public final JSONObject response;
    public final boolean revoked;

    public EnrollmentStatus(BinaryPayload pending, String pendingId, JSONObject enrollmentPayload, JSONObject response, boolean revoked) {
        this.pending = pending;
        this.pendingId = pendingId;
        this.enrollmentPayload = enrollmentPayload;
        this.response = response;
        this.revoked = revoked;
    }
}

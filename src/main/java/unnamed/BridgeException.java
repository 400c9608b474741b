/*
 * Bridge failure carrying a code that error replies echo back, plus a credential id that only the
 * last two constructors set. The single-argument form fixes the code to MODERN_CREDENTIAL_REVOKED,
 * which request handling uses to drop that stored credential.
 */
package unnamed;

public final class BridgeException extends Exception {
    public final String code;
    public final String credentialId;

    public BridgeException(String code, String message) {
        super(message);
        this.code = code;
        credentialId = null;
    }

    public BridgeException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        credentialId = null;
    }

    public BridgeException(String code, String message, String credentialId, BridgeException cause) {
        super(message, cause);
        this.code = code;
        this.credentialId = credentialId;
    }

    public BridgeException(String credentialId) {
        super("The modern player credential was rejected.");
        code = "MODERN_CREDENTIAL_REVOKED";
        this.credentialId = credentialId;
    }
}

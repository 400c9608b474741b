/*
 * Keeps one player configuration as AES-GCM encrypted JSON in private SharedPreferences, with the
 * AES key held in the Android keystore, and offers checked operations to set it up in a legacy
 * mode (PIN, player id, derived MAC address) or a modern mode (display name, device fingerprint,
 * pending enrollment or active credential). The public configure, enrollment and credential
 * methods are synchronized on the instance: each loads the JSON through loadConfiguration,
 * validates it, edits or rebuilds it, and writes it back with saveConfiguration. Modern enrollment
 * steps carry a BinaryPayload built from the revision, base URL and fingerprint, and
 * ensureConfigurationUnchanged rejects a step when any of the three has changed since.
 * ValidationException from InputValidator is translated into BridgeException or ErrorHelper codes
 * at each boundary.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerConfigStore {
    /**
     * Keystore alias of the single AES key used for both encryption and decryption; changing it
     * orphans any stored configuration, because loadConfiguration would then create a new key and
     * the old ciphertext would fail GCM authentication.
     */
    private static final String CONFIG_ALIAS = "tuxia-player-configuration-v1";
    /**
     * The one preference entry that holds the whole Base64 payload; every save replaces it
     * entirely.
     */
    private static final String KEY_CONFIG = "encrypted_configuration";
    /**
     * Name of the private preferences file opened in the Context constructor.
     */
    private static final String PREFERENCES = "tuxia_secure_configuration";
    /**
     * Set to the application context by the Context constructor and cast back to Context in
     * toPublicState; the other constructors store unrelated values here.
     */
    public Object context;
    /**
     * Set to the SharedPreferences handle by the Context constructor and cast back in
     * loadConfiguration and saveConfiguration.
     */
    public Object preferences;

    /**
     * Keeps the application context rather than the caller's, so the store does not hold on to a
     * shorter-lived context; mode 0 opens the preferences file as private to the app.
     */
    public PlayerConfigStore(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.preferences = applicationContext.getSharedPreferences(PREFERENCES, 0);
    }

    /**
     * Loads the AndroidKeyStore (load(null) is required before use) and returns the existing
     * secret key under the alias, or generates one. Purpose 3 combines encrypt and decrypt, and
     * the key is limited to GCM with no padding, which matches the cipher string used in
     * loadConfiguration and saveConfiguration. Any other kind of entry under the alias is not
     * returned; a new key is generated under the same alias instead.
     */
    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(CONFIG_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(CONFIG_ALIAS, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        return keyGenerator.generateKey();
    }

    /**
     * Returns null for an absent key, a JSON null or a value that is blank after trimming, so
     * optional fields and required fields share one path. The length limit applies to the trimmed
     * text: with maxLength 3, the value "  abc  " passes as "abc", but "abcd" is reported as
     * INVALID_CONFIGURATION.
     */
    public static String optTrimmedString(JSONObject source, String key, int maxLength) throws BridgeException {
        if (!source.has(key) || source.isNull(key)) {
            return null;
        }
        String value = source.optString(key, "").trim();
        if (value.isEmpty()) {
            return null;
        }
        if (value.length() > maxLength) {
            ErrorHelper.throwError("INVALID_CONFIGURATION", "A configuration value is too long.");
            return null;
        }
        return value;
    }

    /**
     * Turns a validator failure into a BridgeException with code INVALID_MODERN_CREDENTIAL,
     * keeping the validator's message and the original error as cause.
     */
    public static BridgeException toInvalidCredentialException(ValidationException error) {
        return new BridgeException("INVALID_MODERN_CREDENTIAL", error.getMessage(), error);
    }

    /**
     * Checks the fingerprint with requireText (at most 128 characters) and then requires the whole
     * normalized string to match ORIGIN_ID_PATTERN. The normalized value is returned, so callers
     * should store what comes back rather than the input.
     */
    public static String validateDeviceFingerprint(String fingerprint) throws BridgeException {
        try {
            String normalized = InputValidator.requireText(fingerprint, "Device fingerprint", 128);
            if (!InputValidator.ORIGIN_ID_PATTERN.matcher(normalized).matches()) {
                throw new ValidationException("Device fingerprint is invalid.");
            }
            return normalized;
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
    }

    /**
     * Delegates to validateEnrollmentId, so display ids, enrollment ids and configuration
     * revisions all follow the same id format and are all reported as INVALID_MODERN_CREDENTIAL.
     */
    public static String validateConfigurationRevision(String value, String label) throws BridgeException {
        try {
            return InputValidator.validateEnrollmentId(value, label);
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
    }

    /**
     * Wraps JSONObject.put so that the checked JSONException becomes an unchecked
     * IllegalStateException and callers need no try block.
     */
    public static void putJsonValue(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Compares sets, so a missing field fails as well as an extra one. An empty object has null
     * names(), which gives an empty set and fails unless allowedFields is also empty.
     */
    public static void requireExactFields(JSONObject source, Set<String> allowedFields) throws BridgeException {
        JSONArray names = source.names();
        Set<String> actualFields = new HashSet<>();
        // names() can be null when the object has no keys, so it is checked on each pass rather
        // than once.
        for (int index = 0; names != null && index < names.length(); index++) {
            String field = names.optString(index, "");
            if (field.isEmpty()) {
                ErrorHelper.throwError("INVALID_CONFIGURATION", "The player configuration contains an invalid field.");
                return;
            }
            actualFields.add(field);
        }
        if (!actualFields.equals(allowedFields)) {
            ErrorHelper.throwError("INVALID_CONFIGURATION", "The player configuration contains unsupported fields.");
        }
    }

    /**
     * Same trimming and length rules as optTrimmedString, but absence or blankness is reported as
     * a missing required value.
     */
    public static String requireString(JSONObject source, String key, int maxLength) throws BridgeException {
        String value = optTrimmedString(source, key, maxLength);
        if (value == null) {
            ErrorHelper.throwError("INVALID_CONFIGURATION", "A required configuration value is missing.");
        }
        return value;
    }

    /**
     * Builds a new object from exactly the five enrollment fields, in a fixed key order, each
     * limited by length and then passed through its InputValidator check. The claim path is
     * checked against the already validated enrollment id, which is why the id is handled first.
     * The input is left untouched and the normalized copy is what gets stored or compared.
     */
    public static JSONObject validateModernEnrollment(JSONObject pendingEnrollment) throws BridgeException {
        requireExactFields(pendingEnrollment, Set.of("enrollmentId", "enrollmentToken", "expiresAt", "name", "claimPath"));
        JSONObject normalized = new JSONObject();
        // The id is validated outside the try below because validateConfigurationRevision already
        // converts its own ValidationException.
        String enrollmentId = validateConfigurationRevision(requireString(pendingEnrollment, "enrollmentId", 36), "Enrollment id");
        putJsonValue(normalized, "enrollmentId", enrollmentId);
        try {
            String enrollmentToken = InputValidator.validateClaimToken(requireString(pendingEnrollment, "enrollmentToken", 43), "Enrollment token");
            putJsonValue(normalized, "enrollmentToken", enrollmentToken);
            String expiresAt = InputValidator.validateExpiry(requireString(pendingEnrollment, "expiresAt", 64));
            putJsonValue(normalized, "expiresAt", expiresAt);
            String name = InputValidator.requireText(requireString(pendingEnrollment, "name", 255), "Display name", 255);
            putJsonValue(normalized, "name", name);
            String claimPath = InputValidator.validateClaimPath(requireString(pendingEnrollment, "claimPath", 128), enrollmentId);
            putJsonValue(normalized, "claimPath", claimPath);
            return normalized;
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
    }

    /**
     * Same pattern as validateModernEnrollment for the three credential fields. The normalized
     * result is what activateCredential and approveEnrollment store and compare as text, so the
     * field order set here matters for those equality checks.
     */
    public static JSONObject validateModernCredential(JSONObject credential) throws BridgeException {
        requireExactFields(credential, Set.of("displayId", "playerToken", "name"));
        JSONObject normalized = new JSONObject();
        String displayId = validateConfigurationRevision(requireString(credential, "displayId", 36), "Display id");
        putJsonValue(normalized, "displayId", displayId);
        try {
            String playerToken = InputValidator.validateClaimToken(requireString(credential, "playerToken", 43), "Player token");
            putJsonValue(normalized, "playerToken", playerToken);
            String name = InputValidator.requireText(requireString(credential, "name", 255), "Display name", 255);
            putJsonValue(normalized, "name", name);
            return normalized;
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters: the message "é" gives one character but a
     * length of 2. extraHeaders are applied last, so they override both the default headers and
     * Content-Length, and the message also becomes the HTTP reason phrase.
     */
    public static WebResourceResponse buildTextResponse(int statusCode, String message, Map<String, String> extraHeaders) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>(AppHelper.defaultHeaders());
        headers.put("Content-Length", Integer.toString(bytes.length));
        headers.putAll(extraHeaders);
        return new WebResourceResponse("text/plain", "UTF-8", statusCode, message, headers, new ByteArrayInputStream(bytes));
    }

    /**
     * Derives a stable MAC-style address from the id: the SHA-256 of its UTF-8 bytes, truncated to
     * the first 6 bytes and formatted as lowercase hex pairs joined by colons. The same id always
     * yields the same address, which keeps a legacy player's address stable for a given playerId.
     */
    public static String deriveLocalMacAddress(String enrollmentId) throws BridgeException {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(enrollmentId.getBytes(StandardCharsets.UTF_8));
            // Mark the address as locally administered and unicast.
            bytes[0] = (byte) ((bytes[0] & (-4)) | 2);
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < 6; index++) {
                if (index > 0) {
                    builder.append(':');
                }
                // Masking with 255 turns the signed byte into 0 to 255, so negative bytes print as
                // two hex digits instead of a sign-extended value.
                builder.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(bytes[index] & 255)));
            }
            return builder.toString();
        } catch (Exception error) {
            ErrorHelper.throwError("IDENTITY_FAILURE", "A local player identity cannot be generated.");
            return null;
        }
    }

    /**
     * Copies a nested credential or enrollment object by reserializing it, so that later edits to
     * the copy cannot affect the source. An absent key or JSON null yields JSONObject.NULL, which
     * can be stored directly. A value that is present but not an object is reported as
     * CONFIGURATION_UNREADABLE.
     */
    public static Object optCredentialCopy(String key, JSONObject source) throws BridgeException {
        if (!source.has(key) || source.isNull(key)) {
            return JSONObject.NULL;
        }
        JSONObject value = source.optJSONObject(key);
        if (value == null) {
            ErrorHelper.throwError("CONFIGURATION_UNREADABLE", "The encrypted credential state is invalid.");
            return null;
        }
        try {
            return new JSONObject(value.toString());
        } catch (JSONException error) {
            ErrorHelper.throwWithCause("CONFIGURATION_UNREADABLE", "The encrypted player configuration is invalid.", error);
            return null;
        }
    }

    /**
     * A missing or null mode counts as legacy, so legacy configurations need not store the field.
     * Any value other than legacy or modern is reported as unreadable rather than guessed.
     */
    public static String getConfigurationMode(JSONObject source) throws BridgeException {
        if (!source.has("mode") || source.isNull("mode")) {
            return "legacy";
        }
        String mode = source.optString("mode", "");
        if ("legacy".equals(mode) || "modern".equals(mode)) {
            return mode;
        }
        ErrorHelper.throwError("CONFIGURATION_UNREADABLE", "The player configuration mode is unsupported.");
        return null;
    }

    /**
     * Builds the key that ties an enrollment step to one configuration state from the revision,
     * base URL and fingerprint, in that order; ensureConfigurationUnchanged compares the same
     * three parts positionally.
     */
    public static BinaryPayload toConfigurationRevisionKey(JSONObject source) throws BridgeException {
        return new BinaryPayload(
                validateConfigurationRevision(requireString(source, "configurationRevision", 36), "Configuration revision"),
                requireString(source, "baseUrl", 2048),
                validateDeviceFingerprint(requireString(source, "deviceFingerprint", 128)));
    }

    /**
     * Replaces whatever is stored with a schema 3 legacy configuration. The PIN and identity are
     * carried over from an existing configuration where possible, and the result is returned as
     * the public state.
     */
    public synchronized JSONObject configureLegacy(JSONObject params) throws BridgeException {
        JSONObject existing = loadConfiguration();
        // Upgrades an old modern configuration first; the upgrade can save on its own, before the
        // legacy configuration below is written.
        if (existing != null && "modern".equals(getConfigurationMode(existing))) {
            upgradeConfigurationVersion(existing);
        }
        String rawBaseUrl = requireString(params, "baseUrl", 2048);
        String baseUrl;
        try {
            baseUrl = InputValidator.normalizeOrigin(rawBaseUrl, false);
        } catch (ValidationException error) {
            throw new BridgeException("INVALID_CONFIGURATION", error.getMessage());
        }
        String dmpName = requireString(params, "dmpName", 128);
        String pin = optTrimmedString(params, "pin", 256);
        // A blank or missing PIN in params falls back to the stored one, so a reconfiguration may
        // omit it. A modern configuration has no pin field, so switching from modern still needs
        // an explicit PIN.
        if (pin == null && existing != null) {
            pin = optTrimmedString(existing, "pin", 256);
        }
        if (pin == null) {
            throw new BridgeException("INVALID_CONFIGURATION", "A registration PIN is required.");
        }
        String playlistId = optTrimmedString(params, "playlistId", 128);
        // Only a legacy configuration keeps its playerId and macAddress as they are; switching
        // from modern or starting fresh derives them below.
        boolean keepIdentity = existing != null && "legacy".equals(getConfigurationMode(existing));
        String playerId = null;
        if (keepIdentity) {
            playerId = requireString(existing, "playerId", 128);
        } else {
            // When switching from modern, a fingerprint of the form "android:" plus an id reuses
            // the part after the 8-character prefix as playerId, provided it passes the id check,
            // so the device keeps one identity across the switch.
            if (existing != null && "modern".equals(getConfigurationMode(existing))) {
                String fingerprint = validateDeviceFingerprint(requireString(existing, "deviceFingerprint", 128));
                if (fingerprint.startsWith("android:")) {
                    try {
                        playerId = InputValidator.validateEnrollmentId(fingerprint.substring(8), "Player id");
                    } catch (ValidationException e) {
                        // Not a usable id; a fresh one is generated below.
                    }
                }
            }
            if (playerId == null) {
                playerId = UUID.randomUUID().toString();
            }
        }
        // A new identity gets its address from deriveLocalMacAddress, so the same playerId always
        // maps to the same address.
        String mac = keepIdentity ? requireString(existing, "macAddress", 64) : deriveLocalMacAddress(playerId);
        JSONObject next = new JSONObject();
        putJsonValue(next, "schemaVersion", 3);
        putJsonValue(next, "mode", "legacy");
        putJsonValue(next, "baseUrl", baseUrl);
        putJsonValue(next, "pin", pin);
        putJsonValue(next, "dmpName", dmpName);
        // playlistId is stored as JSON null rather than left out, so the key is always present.
        putJsonValue(next, "playlistId", playlistId == null ? JSONObject.NULL : playlistId);
        putJsonValue(next, "playerId", playerId);
        putJsonValue(next, "macAddress", mac);
        saveConfiguration(next);
        return toPublicState(next);
    }

    /**
     * Writes a new schema 3 modern configuration from exactly baseUrl and displayName. Existing
     * state is kept only where it still applies: the fingerprint and active credential survive
     * when the base URL is unchanged, and the pending enrollment survives only when the display
     * name is unchanged as well.
     */
    public synchronized JSONObject configureModern(JSONObject params) throws BridgeException {
        requireExactFields(params, Set.of("baseUrl", "displayName"));
        JSONObject existing = loadConfiguration();
        if (existing != null && "modern".equals(getConfigurationMode(existing))) {
            upgradeConfigurationVersion(existing);
        }
        String rawBaseUrl = requireString(params, "baseUrl", 2048);
        String baseUrl;
        try {
            baseUrl = InputValidator.normalizeOrigin(rawBaseUrl, false);
        } catch (ValidationException error) {
            throw new BridgeException("INVALID_CONFIGURATION", error.getMessage());
        }
        String rawDisplayName = requireString(params, "displayName", 255);
        String displayName;
        try {
            displayName = InputValidator.requireText(rawDisplayName, "Display name", 255);
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
        // Compares the normalized new origin with the stored one, which
        // validateModernConfiguration requires to be canonical, so equal origins written
        // differently still match.
        boolean sameOriginAndIdentity = existing != null && "modern".equals(getConfigurationMode(existing)) && baseUrl.equals(requireString(existing, "baseUrl", 2048));
        boolean samePendingEnrollment = sameOriginAndIdentity && displayName.equals(requireString(existing, "displayName", 255));
        String deviceFingerprint = sameOriginAndIdentity
                ? validateDeviceFingerprint(requireString(existing, "deviceFingerprint", 128))
                : "android:" + UUID.randomUUID();
        JSONObject next = new JSONObject();
        putJsonValue(next, "schemaVersion", 3);
        putJsonValue(next, "mode", "modern");
        putJsonValue(next, "baseUrl", baseUrl);
        putJsonValue(next, "displayName", displayName);
        putJsonValue(next, "deviceFingerprint", deviceFingerprint);
        // The revision is always regenerated, even when everything else is unchanged, so any
        // BinaryPayload key obtained before this call no longer matches and an enrollment step
        // still in flight gets MODERN_CONFIGURATION_CHANGED.
        putJsonValue(next, "configurationRevision", UUID.randomUUID().toString());
        putJsonValue(next, "pendingEnrollment", samePendingEnrollment ? optCredentialCopy("pendingEnrollment", existing) : JSONObject.NULL);
        putJsonValue(next, "activeCredential", sameOriginAndIdentity ? optCredentialCopy("activeCredential", existing) : JSONObject.NULL);
        // Validated before saving, so a configuration that would fail to reload is never written.
        validateModernConfiguration(next);
        saveConfiguration(next);
        return toPublicState(next);
    }

    /**
     * Accepts a base URL and display name supplied by external management. When nothing is stored,
     * it creates a fresh modern configuration. When something is stored, it never overwrites it: a
     * legacy configuration or a different origin or name is reported as
     * MANAGED_CONFIGURATION_CONFLICT, and matching values leave the stored data as it is, apart
     * from a possible schema upgrade.
     */
    public synchronized void applyManagedConfiguration(String baseUrl, String displayName) throws BridgeException {
        String normalizedBaseUrl;
        String normalizedDisplayName;
        try {
            normalizedBaseUrl = InputValidator.normalizeOrigin(baseUrl, false);
            normalizedDisplayName = InputValidator.requireText(displayName, "Display name", 255);
        } catch (ValidationException error) {
            throw new BridgeException("INVALID_MANAGED_CONFIGURATION", "The external management configuration is invalid.", error);
        }
        JSONObject existing = loadConfiguration();
        if (existing != null) {
            if (!"modern".equals(getConfigurationMode(existing))) {
                throw new BridgeException("MANAGED_CONFIGURATION_CONFLICT", "The external management configuration conflicts with the existing player identity.");
            }
            upgradeConfigurationVersion(existing);
            validateModernConfiguration(existing);
            if (!normalizedBaseUrl.equals(requireString(existing, "baseUrl", 2048))
                    || !normalizedDisplayName.equals(requireString(existing, "displayName", 255))) {
                throw new BridgeException("MANAGED_CONFIGURATION_CONFLICT", "The external management configuration conflicts with the existing player identity.");
            }
            // The result is not used; the call only runs the checks toPublicState performs on the
            // stored configuration.
            toPublicState(existing);
            return;
        }
        JSONObject next = new JSONObject();
        putJsonValue(next, "schemaVersion", 3);
        putJsonValue(next, "mode", "modern");
        putJsonValue(next, "baseUrl", normalizedBaseUrl);
        putJsonValue(next, "displayName", normalizedDisplayName);
        putJsonValue(next, "deviceFingerprint", "android:" + UUID.randomUUID());
        putJsonValue(next, "configurationRevision", UUID.randomUUID().toString());
        putJsonValue(next, "pendingEnrollment", JSONObject.NULL);
        putJsonValue(next, "activeCredential", JSONObject.NULL);
        validateModernConfiguration(next);
        saveConfiguration(next);
        toPublicState(next);
    }

    /**
     * Stores a verified credential as active and clears any pending enrollment. The credential is
     * validated before the configuration is loaded, so a bad message fails without touching
     * storage. Repeating the call with an identical credential succeeds, because the stored and
     * new credentials are compared by their serialized text, while a different credential is
     * refused.
     */
    public synchronized void activateCredential(BinaryPayload expectedKey, JSONObject credentialMessage) throws BridgeException {
        JSONObject credential = validateModernCredential(credentialMessage);
        JSONObject current = ensureConfigurationUnchanged(expectedKey);
        JSONObject existingCredential = current.optJSONObject("activeCredential");
        if (existingCredential != null && !existingCredential.toString().equals(credential.toString())) {
            throw new BridgeException("MODERN_CREDENTIAL_STATE_CONFLICT", "A different modern player credential is already active.");
        }
        putJsonValue(current, "pendingEnrollment", JSONObject.NULL);
        putJsonValue(current, "activeCredential", credential);
        saveConfiguration(current);
        toPublicState(current);
    }

    /**
     * Records a pending enrollment for the current configuration. It is refused while a credential
     * is active, and also when a different enrollment is already pending. Storing the same
     * enrollment again is accepted and rewrites identical data.
     */
    public synchronized void storePendingEnrollment(BinaryPayload expectedKey, JSONObject pendingMessage) throws BridgeException {
        JSONObject pending = validateModernEnrollment(pendingMessage);
        JSONObject current = ensureConfigurationUnchanged(expectedKey);
        if (!current.isNull("activeCredential")) {
            throw new BridgeException("MODERN_CREDENTIAL_STATE_CONFLICT", "An active modern player credential already exists.");
        }
        JSONObject existingPending = current.optJSONObject("pendingEnrollment");
        if (existingPending != null && !existingPending.toString().equals(pending.toString())) {
            throw new BridgeException("MODERN_CREDENTIAL_STATE_CONFLICT", "Another modern player enrollment is already pending.");
        }
        putJsonValue(current, "pendingEnrollment", pending);
        putJsonValue(current, "activeCredential", JSONObject.NULL);
        saveConfiguration(current);
        toPublicState(current);
    }

    /**
     * Clears the active credential only when its displayId equals the validated argument;
     * otherwise it returns quietly without saving. Unlike the other enrollment steps it takes no
     * BinaryPayload key, so it applies to whatever configuration is current.
     */
    public synchronized void removeActiveCredential(String displayId) throws BridgeException {
        String activeDeviceId = validateConfigurationRevision(displayId, "Display id");
        JSONObject current = loadValidatedConfigurationCopy();
        JSONObject activeCredential = current.optJSONObject("activeCredential");
        if (activeCredential == null || !activeDeviceId.equals(activeCredential.optString("displayId", ""))) {
            return;
        }
        putJsonValue(current, "activeCredential", JSONObject.NULL);
        saveConfiguration(current);
    }

    /**
     * Clears the pending enrollment only when its id matches; a mismatch or no pending enrollment
     * is a quiet no-op. The configuration must still match expectedKey.
     */
    public synchronized void removePendingEnrollment(BinaryPayload expectedKey, String enrollmentId) throws BridgeException {
        String expectedId = validateConfigurationRevision(enrollmentId, "Enrollment id");
        JSONObject current = ensureConfigurationUnchanged(expectedKey);
        JSONObject pending = current.optJSONObject("pendingEnrollment");
        if (pending == null || !expectedId.equals(pending.optString("enrollmentId", ""))) {
            return;
        }
        putJsonValue(current, "pendingEnrollment", JSONObject.NULL);
        saveConfiguration(current);
    }

    /**
     * Turns the pending enrollment into an active credential. The pending id must match
     * enrollmentId, and its enrollmentToken must equal the credential's playerToken, so only the
     * credential issued for this enrollment is accepted. An already active identical credential is
     * tolerated, just as in activateCredential.
     */
    public synchronized void approveEnrollment(BinaryPayload expectedKey, String enrollmentId, JSONObject credentialMessage) throws BridgeException {
        JSONObject credential = validateModernCredential(credentialMessage);
        JSONObject current = ensureConfigurationUnchanged(expectedKey);
        JSONObject existingCredential = current.optJSONObject("activeCredential");
        if (existingCredential != null && !existingCredential.toString().equals(credential.toString())) {
            throw new BridgeException("MODERN_CREDENTIAL_STATE_CONFLICT", "A different modern player credential is already active.");
        }
        JSONObject pending = current.optJSONObject("pendingEnrollment");
        String expectedEnrollmentId = validateConfigurationRevision(enrollmentId, "Enrollment id");
        if (pending == null
                || !expectedEnrollmentId.equals(pending.optString("enrollmentId", ""))
                || !pending.optString("enrollmentToken", "").equals(credential.optString("playerToken", ""))) {
            throw new BridgeException("MODERN_ENROLLMENT_MISMATCH", "The approved player credential does not match the current pending enrollment.");
        }
        putJsonValue(current, "pendingEnrollment", JSONObject.NULL);
        putJsonValue(current, "activeCredential", credential);
        saveConfiguration(current);
        toPublicState(current);
    }

    /**
     * Reports configured false with mode modern when nothing is stored. For modern configurations
     * it first applies the schema upgrade and drops an expired pending enrollment, and both of
     * these can write to storage before the state is built.
     */
    public synchronized JSONObject getPublicState() throws BridgeException {
        JSONObject config = loadConfiguration();
        if (config == null) {
            JSONObject response = new JSONObject();
            putJsonValue(response, "configured", Boolean.FALSE);
            putJsonValue(response, "mode", "modern");
            return response;
        }
        if ("modern".equals(getConfigurationMode(config))) {
            upgradeConfigurationVersion(config);
            expireStalePendingEnrollment(config, System.currentTimeMillis());
        }
        return toPublicState(config);
    }

    /**
     * Loads, upgrades and validates as modern, so a legacy configuration fails here, then returns
     * a reserialized copy as a separate object that callers can edit before saving.
     */
    public synchronized JSONObject loadValidatedConfigurationCopy() throws BridgeException {
        JSONObject config = requireConfiguration();
        upgradeConfigurationVersion(config);
        validateModernConfiguration(config);
        try {
            return new JSONObject(config.toString());
        } catch (JSONException error) {
            throw new BridgeException("CONFIGURATION_UNREADABLE", "The encrypted player configuration is invalid.", error);
        }
    }

    /**
     * Like loadConfiguration, but absence becomes NOT_CONFIGURED instead of null.
     */
    public synchronized JSONObject requireConfiguration() throws BridgeException {
        JSONObject config = loadConfiguration();
        if (config == null) {
            throw new BridgeException("NOT_CONFIGURED", "The player is not configured.");
        }
        return config;
    }

    /**
     * Migrates a modern schema 2 configuration in place: it sets schema 3, adds a random revision,
     * validates and saves. Anything else, including a legacy configuration or one that already has
     * a revision, is left alone, so calling it again is harmless. It edits the caller's object.
     */
    public void upgradeConfigurationVersion(JSONObject config) throws BridgeException {
        if ("modern".equals(getConfigurationMode(config)) && config.optInt("schemaVersion", -1) == 2 && !config.has("configurationRevision")) {
            putJsonValue(config, "schemaVersion", 3);
            putJsonValue(config, "configurationRevision", UUID.randomUUID().toString());
            validateModernConfiguration(config);
            saveConfiguration(config);
        }
    }

    /**
     * Checks a modern configuration against the exact eight-field schema 3 layout. The stored
     * baseUrl must already be in the form normalizeOrigin produces; a value that only normalizes
     * to it is rejected as not canonical. pendingEnrollment and activeCredential must each be JSON
     * null or an object, and they may not both be objects; each one present is then checked with
     * the same rules used when it was stored.
     */
    public void validateModernConfiguration(JSONObject config) throws BridgeException {
        requireExactFields(config, Set.of("schemaVersion", "mode", "baseUrl", "displayName", "deviceFingerprint", "pendingEnrollment", "activeCredential", "configurationRevision"));
        if (config.optInt("schemaVersion", -1) != 3 || !"modern".equals(config.optString("mode", ""))) {
            ErrorHelper.throwError("CONFIGURATION_UNREADABLE", "The modern player configuration version is unsupported.");
            return;
        }
        String baseUrl = requireString(config, "baseUrl", 2048);
        String normalizedBaseUrl;
        try {
            normalizedBaseUrl = InputValidator.normalizeOrigin(baseUrl, false);
        } catch (ValidationException error) {
            throw new BridgeException("INVALID_CONFIGURATION", error.getMessage());
        }
        if (!normalizedBaseUrl.equals(config.optString("baseUrl", ""))) {
            ErrorHelper.throwError("CONFIGURATION_UNREADABLE", "The modern player server origin is not canonical.");
            return;
        }
        String displayName = requireString(config, "displayName", 255);
        try {
            InputValidator.requireText(displayName, "Display name", 255);
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
        validateDeviceFingerprint(requireString(config, "deviceFingerprint", 128));
        validateConfigurationRevision(requireString(config, "configurationRevision", 36), "Configuration revision");
        JSONObject pending = config.optJSONObject("pendingEnrollment");
        JSONObject credential = config.optJSONObject("activeCredential");
        // A non-null value that is not an object, such as a string, fails the first two tests; the
        // third enforces that an enrollment and an active credential never coexist.
        if ((!config.isNull("pendingEnrollment") && pending == null)
                || (!config.isNull("activeCredential") && credential == null)
                || (pending != null && credential != null)) {
            ErrorHelper.throwError("CONFIGURATION_UNREADABLE", "The modern player credential state is invalid.");
            return;
        }
        if (pending != null) {
            validateModernEnrollment(pending);
        }
        if (credential != null) {
            validateModernCredential(credential);
        }
    }

    /**
     * Drops the pending enrollment unless its expiry parses and lies strictly after nowMillis.
     * With an expiry equal to nowMillis, or a parse result of null, the enrollment is removed and
     * saved; a malformed expiry is instead reported as INVALID_MODERN_CREDENTIAL and nothing
     * changes.
     */
    public void expireStalePendingEnrollment(JSONObject config, long nowMillis) throws BridgeException {
        validateModernConfiguration(config);
        JSONObject pending = config.optJSONObject("pendingEnrollment");
        if (pending == null) {
            return;
        }
        requireString(pending, "enrollmentId", 36);
        try {
            Long expiry = InputValidator.parseExpiryMillis(InputValidator.validateExpiry(requireString(pending, "expiresAt", 64)));
            if (expiry != null && expiry > nowMillis) {
                return;
            }
        } catch (ValidationException error) {
            throw toInvalidCredentialException(error);
        }
        putJsonValue(config, "pendingEnrollment", JSONObject.NULL);
        saveConfiguration(config);
    }

    /**
     * Returns null when nothing is stored and otherwise decrypts the payload written by
     * saveConfiguration. Every failure, including bad Base64, a bad IV length, a failed GCM tag
     * check or invalid JSON, becomes CONFIGURATION_UNREADABLE. The returned object is freshly
     * parsed on each call, so edits to it affect storage only through saveConfiguration.
     */
    public JSONObject loadConfiguration() throws BridgeException {
        String payload = ((SharedPreferences) this.preferences).getString(KEY_CONFIG, null);
        if (payload == null) {
            return null;
        }
        try {
            // Flag 2 is NO_WRAP, which matches the encoding in saveConfiguration.
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(payload, 2));
            int ivLength = buffer.get() & 255;
            // The IV length byte must lie between 12 and 32 and leave at least one byte after the
            // IV; a payload whose first byte is 12 but which holds only 12 more bytes is rejected
            // before the cipher is used.
            if (ivLength < 12 || ivLength > 32 || buffer.remaining() <= ivLength) {
                throw new IllegalArgumentException();
            }
            byte[] iv = new byte[ivLength];
            buffer.get(iv);
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is decrypt; the 128-bit tag length must match the tag the keystore cipher
            // appends during encryption, otherwise doFinal fails authentication.
            cipher.init(2, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
            byte[] decrypted = cipher.doFinal(encrypted);
            return new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
        } catch (Exception error) {
            ErrorHelper.throwWithCause("CONFIGURATION_UNREADABLE", "The encrypted player configuration cannot be read.", error);
            return null;
        }
    }

    /**
     * Encrypts the serialized JSON under the keystore key and replaces the single stored entry.
     * commit() writes synchronously and reports success, and a false result is turned into an
     * error, so callers know the data reached storage when this returns normally.
     */
    public void saveConfiguration(JSONObject data) throws BridgeException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is encrypt; no IV is passed, so the cipher provides one, and it is read back
            // with getIV after doFinal.
            cipher.init(1, getOrCreateSecretKey());
            byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // Stored layout: IV length byte, IV, ciphertext.
            ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + encrypted.length);
            buffer.put((byte) iv.length);
            buffer.put(iv);
            buffer.put(encrypted);
            String payload = Base64.encodeToString(buffer.array(), 2);
            if (!((SharedPreferences) this.preferences).edit().putString(KEY_CONFIG, payload).commit()) {
                throw new IllegalStateException("SharedPreferences commit failed");
            }
        } catch (Exception error) {
            ErrorHelper.throwWithCause("CONFIGURATION_WRITE_FAILED", "The encrypted player configuration cannot be stored.", error);
        }
    }

    /**
     * Builds the view returned to callers. Modern configurations are validated and summarized with
     * an enrollment status of active, pending or none; for a pending enrollment it adds a claimUrl
     * made by joining the base URL and claim path. Legacy configurations are returned with their
     * stored fields plus an identity block carrying live device and memory details.
     */
    public JSONObject toPublicState(JSONObject config) throws BridgeException {
        if ("modern".equals(getConfigurationMode(config))) {
            JSONObject enrollment;
            validateModernConfiguration(config);
            enrollment = new JSONObject();
            JSONObject activeCredential = config.optJSONObject("activeCredential");
            JSONObject pendingEnrollment = config.optJSONObject("pendingEnrollment");
            if (activeCredential != null) {
                putJsonValue(enrollment, "status", "active");
                putJsonValue(enrollment, "displayId", requireString(activeCredential, "displayId", 36));
                putJsonValue(enrollment, "name", requireString(activeCredential, "name", 255));
            } else if (pendingEnrollment != null) {
                putJsonValue(enrollment, "status", "pending");
                String enrollmentId = requireString(pendingEnrollment, "enrollmentId", 36);
                putJsonValue(enrollment, "enrollmentId", enrollmentId);
                putJsonValue(enrollment, "expiresAt", requireString(pendingEnrollment, "expiresAt", 64));
                putJsonValue(enrollment, "name", requireString(pendingEnrollment, "name", 255));
                String rawClaimPath = requireString(pendingEnrollment, "claimPath", 128);
                String claimPath;
                try {
                    claimPath = InputValidator.validateClaimPath(rawClaimPath, enrollmentId);
                } catch (ValidationException error) {
                    throw toInvalidCredentialException(error);
                }
                putJsonValue(enrollment, "claimUrl", requireString(config, "baseUrl", 2048).concat(claimPath));
                // The verification code is the last six characters of the enrollment id in upper
                // case; an id ending in "3f9a0c" gives "3F9A0C". This relies on the id check
                // having guaranteed at least six characters.
                putJsonValue(enrollment, "verificationCode", enrollmentId.substring(enrollmentId.length() - 6).toUpperCase(Locale.ROOT));
            } else {
                putJsonValue(enrollment, "status", "none");
            }
            JSONObject result = new JSONObject();
            putJsonValue(result, "configured", Boolean.TRUE);
            putJsonValue(result, "mode", "modern");
            putJsonValue(result, "baseUrl", requireString(config, "baseUrl", 2048));
            putJsonValue(result, "displayName", requireString(config, "displayName", 255));
            putJsonValue(result, "enrollment", enrollment);
            return result;
        }
        JSONObject playerInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject cpuInfo = new JSONObject();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) ((Context) this.context).getSystemService(Context.ACTIVITY_SERVICE);
        // If the service is unavailable, memoryInfo keeps its default field values instead of
        // failing.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        putJsonValue(cpuInfo, "architecture", System.getProperty("os.arch", "unknown"));
        putJsonValue(cpuInfo, "cores", Runtime.getRuntime().availableProcessors());
        // SOC_MANUFACTURER and SOC_MODEL exist only from API level S, so older releases report the
        // general manufacturer and board.
        putJsonValue(cpuInfo, "implementer", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : Build.MANUFACTURER);
        putJsonValue(cpuInfo, "model", Build.HARDWARE);
        putJsonValue(cpuInfo, "part", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.BOARD);
        putJsonValue(cpuInfo, "revision", Build.ID);
        putJsonValue(cpuInfo, "variant", Build.TYPE);
        putJsonValue(cpuInfo, "version", Build.VERSION.INCREMENTAL);
        putJsonValue(hardwareInfo, "board", Build.BOARD);
        putJsonValue(hardwareInfo, "brand", Build.BRAND);
        putJsonValue(hardwareInfo, "cpu", cpuInfo);
        putJsonValue(hardwareInfo, "device", Build.DEVICE);
        putJsonValue(hardwareInfo, "manufacturer", Build.MANUFACTURER);
        putJsonValue(hardwareInfo, "memoryAvailable", memoryInfo.availMem);
        putJsonValue(hardwareInfo, "memoryTotal", memoryInfo.totalMem);
        putJsonValue(hardwareInfo, "model", Build.MODEL);
        putJsonValue(hardwareInfo, "versionOS", Build.VERSION.RELEASE);
        putJsonValue(playerInfo, "playerId", requireString(config, "playerId", 128));
        putJsonValue(playerInfo, "macAddress", requireString(config, "macAddress", 64));
        putJsonValue(playerInfo, "hardwareInfo", hardwareInfo);
        JSONObject result = new JSONObject();
        putJsonValue(result, "configured", Boolean.TRUE);
        putJsonValue(result, "mode", "legacy");
        putJsonValue(result, "baseUrl", requireString(config, "baseUrl", 2048));
        putJsonValue(result, "pin", requireString(config, "pin", 256));
        putJsonValue(result, "dmpName", requireString(config, "dmpName", 128));
        String playlistId = optTrimmedString(config, "playlistId", 128);
        putJsonValue(result, "playlistId", playlistId == null ? JSONObject.NULL : playlistId);
        putJsonValue(result, "identity", playerInfo);
        return result;
    }

    /**
     * Reloads and validates the configuration, then compares its revision, base URL and
     * fingerprint with the key the caller captured earlier. On a match it returns the fresh copy
     * for the caller to edit and save; otherwise it reports MODERN_CONFIGURATION_CHANGED.
     */
    public JSONObject ensureConfigurationUnchanged(BinaryPayload expected) throws BridgeException {
        JSONObject config = loadValidatedConfigurationCopy();
        BinaryPayload current = toConfigurationRevisionKey(config);
        if (expected.name.equals(current.name) && expected.mimeType.equals(current.mimeType) && expected.bytes.equals(current.bytes)) {
            return config;
        }
        ErrorHelper.throwError("MODERN_CONFIGURATION_CHANGED", "The modern player configuration changed while enrollment was in progress.");
        return null;
    }

    // General-purpose holders sharing the same two fields.
    public PlayerConfigStore(Object first, Serializable second) {
        // Stores the values as they are in the two Object fields, without the SharedPreferences
        // setup of the Context constructor.
        this.context = first;
        this.preferences = second;
    }

    public PlayerConfigStore(String first, ArrayList items) {
        this.context = first;
        // The list is copied before being wrapped as unmodifiable, so later changes to items do
        // not show through.
        this.preferences = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Leaves both fields null.
     */
    public PlayerConfigStore() {}
}

/*
 * Holds application identity and signing data and serialises it, with fixed build and
 * operating-policy values, into a nested JSON manifest. toJson builds application, platform and
 * operations objects and places them under a top-level object with contract version 1. The build
 * metadata and all operations entries are constants, so only the constructor arguments differ
 * between manifests.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ManifestInfo {
    public final String id;
    public final String artifactSha256;
    public final int sdkInt;
    public final boolean isDeviceOwner;
    /**
     * Both lists are put into JSON arrays in list order.
     */
    public final List signerSha256;
    public final List lineageSha256;

    public ManifestInfo(String id, String artifactSha256, int sdkInt, boolean isDeviceOwner, List signerSha256, List lineageSha256) {
        this.id = id;
        this.artifactSha256 = artifactSha256;
        this.sdkInt = sdkInt;
        this.isDeviceOwner = isDeviceOwner;
        this.signerSha256 = signerSha256;
        this.lineageSha256 = lineageSha256;
    }

    /**
     * Builds a new object on each call. JSONException, which the put calls declare, is rethrown
     * unchecked as IllegalStateException.
     */
    public final JSONObject toJson() {
        try {
            JSONObject application = new JSONObject();
            application.put("id", id);
            application.put("versionCode", 2026111107L);
            application.put("versionName", "0.4.0-rc7");
            application.put("artifactSha256", artifactSha256);
            application.put("buildType", "release");
            application.put("debug", false);
            application.put("currentSignerSha256", new JSONArray(signerSha256));
            application.put("signingLineageSha256", new JSONArray(lineageSha256));

            JSONObject platform = new JSONObject();
            platform.put("sdkInt", sdkInt);
            platform.put("applicationIsDeviceOwner", isDeviceOwner);

            // These entries state that updates, rollback, launching and the watchdog are left to
            // external management, and that self-update, boot autostart and silent install are
            // off.
            JSONObject operations = new JSONObject();
            operations.put("statusReporting", "local-bridge-only");
            operations.put("selfUpdateEnabled", false);
            operations.put("updateInstallMode", "external-management-only");
            operations.put("rollbackMode", "external-management-only");
            operations.put("bootAutostartEnabled", false);
            operations.put("managedLaunchMode", "external-management-only");
            operations.put("watchdogMode", "external-management-only");
            operations.put("silentInstallAuthorized", false);
            operations.put("transportPolicy", "platform-trust-https-only");

            JSONObject manifest = new JSONObject();
            manifest.put("contractVersion", 1);
            manifest.put("application", application);
            manifest.put("platform", platform);
            manifest.put("operations", operations);
            return manifest;
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

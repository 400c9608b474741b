/*
 * Decides whether algorithmic darkening is available. The platform must be API 33 or later. Once
 * the base Feature check passes, API 29 and up counts as enabled, while older devices need a
 * WebView whose version name starts with major version 105 or higher. The package comes from
 * WebView's own API on API 26 and up, and from WebViewCompat's reflection before that.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends Feature {
    /**
     * Matches only the digits at the very start of the version name, so "104.0.5112" gives 104 and
     * fails the 105 test.
     */
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isPlatformSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    public final boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            PackageInfo currentWebViewPackage = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                currentWebViewPackage = WebView.getCurrentWebViewPackage();
            } else {
                try {
                    currentWebViewPackage = WebViewCompat.getCurrentWebViewPackageInfo();
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {}
            }

            // A reflection failure leaves the package null, so the feature reads as disabled.
            if (currentWebViewPackage == null) {
                return false;
            } else {
                // Leading major version of the WebView package
                Matcher match = this.versionPattern.matcher(currentWebViewPackage.versionName);
                if (!match.find()) {
                    return false;
                } else {
                    int majorVersion = Integer.parseInt(currentWebViewPackage.versionName.substring(match.start(), match.end()));
                    return majorVersion >= 105;
                }
            }
        }
    }
}

/*
 * One Feature subclass with three enablement rules, chosen by variant. Variant 0 needs the base
 * check and a current WebView package whose version code reaches a fixed minimum. Variant 1 needs
 * the base check and the MULTI_PROCESS app feature, then asks the loaded WebView provider's
 * statics. Any other variant needs the MULTI_PROFILE app feature before the base check.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;

public final class MultiProcessFeature extends Feature {
    public final int variant;

    public MultiProcessFeature(String name, String internalName, int variant) {
        super(name, internalName);
        this.variant = variant;
    }

    @Override
    public final boolean isEnabled() {
        switch (variant) {
            case 0:
                if (super.isEnabled()) {
                    PackageInfo currentWebViewPackage = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentWebViewPackage = WebView.getCurrentWebViewPackage();
                    } else {
                        // Before API 26 the package is read by reflection, and any reflection
                        // failure leaves it null so the answer is false.
                        try {
                            currentWebViewPackage = WebViewCompat.getCurrentWebViewPackageInfo();
                        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                        }
                    }

                    if (currentWebViewPackage != null) {
                        // API 28 and up read the long version code; older releases only have the
                        // int field.
                        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? currentWebViewPackage.getLongVersionCode() : currentWebViewPackage.versionCode;
                        if (versionCode >= 636700000L) {
                            return true;
                        }
                    }
                }

                return false;
            case 1:
                if (super.isEnabled() && AppHelper.isFeatureEnabled("MULTI_PROCESS")) {
                    // Passing the first two checks without the statics flag throws instead of
                    // answering false.
                    if (!FeatureFlags.MULTI_PROCESS_STATICS.isEnabled()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }

                    return WebViewProviderLoader.webViewProvider.getStatics().isMultiProcessEnabled();
                }

                return false;
            default:
                return !AppHelper.isFeatureEnabled("MULTI_PROFILE") ? false : super.isEnabled();
        }
    }
}

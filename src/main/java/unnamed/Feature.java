package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A WebView feature by public name, enabled when the WebView provider lists its internal name.
 * Every feature registers itself, so AppHelper.isFeatureEnabled can find it by name.
 */
public class Feature {
    public static final Set<Feature> registered = new HashSet<>();
    public final String name;
    public final String internalName;

    public Feature(String name, String internalName) {
        this.name = name;
        this.internalName = internalName;
        registered.add(this);
    }

    public boolean isPlatformSupported() {
        return false;
    }

    public boolean isEnabled() {
        return Arrays.asList(WebViewProviderLoader.webViewProvider.getSupportedFeatures2()).contains(internalName);
    }
}

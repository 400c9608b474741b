package unnamed;

/** Holds the webkit-to-compat converter of the resolved WebView provider. */
public abstract class WebViewFactoryHolder {
    /**
     * Built on first use of this class from WebViewProviderLoader's resolved provider.
     */
    public static final WebViewAssetHandler factory =
            new WebViewAssetHandler(WebViewProviderLoader.webViewProvider
                    .getWebkitToCompatConverter());
}

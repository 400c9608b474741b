/*
 * Declares the WebView features the player checks; building each one also adds it to
 * Feature.registered.
 */
package unnamed;

/**
 * The WebView features the player checks.
 */
public abstract class FeatureFlags {
    public static final Feature WEB_MESSAGE_LISTENER = new Feature("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    public static final Feature payloadSupport = new Feature("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
    public static final Feature PROVIDER_CACHE = new Feature("CACHE_PROVIDER", "CACHE_PROVIDER");
    /**
     * Public and internal names differ here, and isEnabled matches only the internal name.
     */
    public static final Feature MULTI_PROCESS_STATICS = new Feature("MULTI_PROCESS", "MULTI_PROCESS_QUERY");
    /**
     * Alias of the same instance, so it adds no new registration.
     */
    public static final Feature firstFeature = WEB_MESSAGE_LISTENER;
}

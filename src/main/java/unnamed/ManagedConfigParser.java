/*
 * Turns a managed-configuration map into a validated origin and display name, accepting only the
 * two keys in requiredKeys with string values.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

/** Parses the managed configuration holding the server origin and display name. */
public abstract class ManagedConfigParser {
    public static final Set<String> requiredKeys;

    static {
        // Builds the fixed key set once, checking the literal keys for duplicates, and wraps it
        // unmodifiable.
        String[] keys = {"tuxia_server_origin", "tuxia_display_name"};
        Set<String> set = new HashSet<>(2);
        for (String key : keys) {
            Objects.requireNonNull(key);
            if (!set.add(key)) {
                ErrorHelper.illegalArgument(Strings.concat("duplicate element: ", key));
                break;
            }
        }
        requiredKeys = Collections.unmodifiableSet(set);
    }

    public static StringPair parseManagedConfig(LinkedHashMap<String,Object> values)
            throws ValidationException {
        // An empty map gives null instead of an error.
        if (values.isEmpty()) return null;
        // Set equality rejects both a missing key and any extra key, such as a map with a third
        // entry.
        if (!requiredKeys.equals(values.keySet())) {
            throw new ValidationException("Managed configuration must contain exactly the production origin and display name.");
        }
        Object origin = values.get("tuxia_server_origin");
        Object name = values.get("tuxia_display_name");
        if (!(origin instanceof String) || !(name instanceof String)) {
            throw new ValidationException("Managed configuration values must be strings.");
        }
        // The origin goes through normalizeOrigin with false; the name goes to requireText with
        // its label and the limit 255.
        return new StringPair(InputValidator.normalizeOrigin((String) origin, false),
                InputValidator.requireText((String) name, "Display name", 255));
    }
}

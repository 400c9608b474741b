/*
 * Holds a compiled pattern for /media/v1/ followed by exactly 64 lowercase hex characters, which
 * are captured as group 1.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class MediaPathPatterns
{
    public static final Pattern mediaPathPattern = Pattern.compile("^/media/v1/([0-9a-f]{64})$");
}

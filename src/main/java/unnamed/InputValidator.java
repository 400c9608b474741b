/*
 * Validates and normalizes enrollment inputs: trimmed bounded text, UUID enrollment ids, claim
 * tokens, claim paths built from both, ISO-8601 style expiry timestamps and server origins. Each
 * check either returns the normalized value or throws ValidationException with a message built
 * from the caller's label. The compound checks reuse the simpler ones, so a claim path passes
 * through the id, text and token validators in turn.
 */
package unnamed;

import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class InputValidator {
    public static final Pattern ORIGIN_ID_PATTERN = Pattern.compile("^[-A-Za-z0-9:.]{4,128}$");
    /**
     * Exactly 43 characters drawn from letters, digits, underscore and hyphen.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    /**
     * Group 1 is the date and time to the second, group 2 an optional fraction of one to nine
     * digits, and group 3 the zone as Z or a signed hours:minutes offset.
     */
    public static final Pattern EXPIRY_PATTERN = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})$");

    /**
     * Length is checked on the trimmed text, so surrounding whitespace neither counts toward
     * maxLength nor survives into the result; null and blank input give different messages.
     */
    public static String requireText(String value, String label, int maxLength) throws ValidationException {
        if (value == null) {
            throw new ValidationException(label.concat(" is required."));
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maxLength) {
            throw new ValidationException(label.concat(" is invalid."));
        }
        return trimmed;
    }

    public static String validateClaimPath(String claimPath, String enrollmentId) throws ValidationException {
        // The id is normalized first, so the path must contain the lowercase canonical UUID.
        String id = validateEnrollmentId(enrollmentId, "Enrollment id");
        String path = requireText(claimPath, "Enrollment claim path", 128);
        String prefix = "/cms#claim=" + id + ".";
        // The prefix is 11 characters, plus the 36-character id, plus a dot, 48 in all; a valid
        // path is therefore exactly 91 characters, and the last 43 are the token.
        if (!path.startsWith(prefix) || path.length() != prefix.length() + 43) {
            throw new ValidationException("Enrollment claim path is invalid.");
        }
        validateClaimToken(path.substring(prefix.length()), "Enrollment claim token");
        return path;
    }

    public static String validateExpiry(String expiry) throws ValidationException {
        String trimmed = requireText(expiry, "Enrollment expiry", 64);
        if (parseExpiryMillis(trimmed) == null) {
            throw new ValidationException("Enrollment expiry is invalid.");
        }
        return trimmed;
    }

    public static Long parseExpiryMillis(String expiry) {
        Matcher matcher = EXPIRY_PATTERN.matcher(expiry);
        if (!matcher.matches()) {
            return null;
        }
        String fraction = matcher.group(2);
        // The fraction is padded and then cut to milliseconds: "5" becomes 500 and "123456789"
        // becomes 123.
        int millis = fraction == null ? 0 : Integer.parseInt(fraction.concat("000").substring(0, 3));
        // The fraction is removed before parsing because the format has no field for it; it is
        // added back as millis.
        String normalized = matcher.group(1) + matcher.group(3);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over, and the position check rejects trailing text.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(normalized, position);
        if (date == null || position.getIndex() != normalized.length()) {
            return null;
        }
        return date.getTime() + millis;
    }

    public static String normalizeOrigin(String rawOrigin, boolean debugLocal) throws ValidationException {
        try {
            boolean https;
            String scheme;
            String host;
            // Missing, blank or over-long input fails outside the inner try, so it keeps its own
            // message.
            if (rawOrigin == null || rawOrigin.trim().isEmpty() || rawOrigin.length() > 2048) {
                throw new ValidationException("An HTTPS server origin is required.");
            }
            try {
                URI uri = new URI(rawOrigin.trim());
                if (uri.getScheme() == null) {
                    scheme = "";
                } else {
                    scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                }
                if (uri.getHost() == null) {
                    host = "";
                } else {
                    host = uri.getHost().toLowerCase(Locale.ROOT);
                }
                // An unspecified port is -1; an explicit port must lie between 1 and 65535.
                https = "https".equals(scheme) && (uri.getPort() == -1 || uri.getPort() >= 1 && uri.getPort() <= 65535);
                // Plain HTTP is allowed only when debugLocal is set and the host is localhost or
                // 127.0.0.1.
                boolean debugHttp = debugLocal && "http".equals(scheme) &&
                                    ("localhost".equals(host) || "127.0.0.1".equals(host)) &&
                                    (uri.getPort() == -1 || uri.getPort() >= 1 && uri.getPort() <= 65535);
                // Rejects user info, query, fragment and any path other than empty or a single
                // slash; the thrown exception becomes the ValidationException below.
                if ((!https && !debugHttp) ||
                    host.isEmpty() ||
                    uri.getRawUserInfo() != null ||
                    uri.getRawQuery() != null ||
                    uri.getRawFragment() != null ||
                    uri.getRawPath() != null &&
                    !uri.getRawPath().isEmpty() &&
                    !"/".equals(uri.getRawPath())) {
                    throw new IllegalArgumentException();
                }
                // The default HTTPS port is dropped, so input with :443 and input with no port
                // normalize to the same string; other explicit ports, including 80 for debug HTTP,
                // are kept.
                int port = https && uri.getPort() == 443 ? -1 : uri.getPort();
                return scheme + "://" + host + (port == -1 ? "" : ":" + port);
            } catch (Exception error) {
                throw new ValidationException(debugLocal ?
                        "The server must be an HTTPS origin or a debug localhost HTTP origin." :
                        "The server must be a canonical HTTPS origin without credentials, a path, query, or fragment.");
            }
        } catch (Throwable thrown) {
            // Lets the checked ValidationException escape as it is.
            throw sneakyThrow(thrown);
        }
    }

    public static String validateClaimToken(String token, String label) throws ValidationException {
        String value = requireText(token, label, 43);
        if (!TOKEN_PATTERN.matcher(value).matches()) {
            throw new ValidationException(label.concat(" is invalid."));
        }
        return value;
    }

    public static String validateEnrollmentId(String id, String label) throws ValidationException {
        String value = requireText(id, label, 36);
        try {
            // toString gives the lowercase canonical 36-character form, so mixed-case input is
            // normalized.
            return UUID.fromString(value).toString();
        } catch (IllegalArgumentException error) {
            throw new ValidationException(label.concat(" is invalid."));
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown as it is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}

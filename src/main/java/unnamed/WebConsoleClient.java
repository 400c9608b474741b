/*
 * WebChromeClient that returns a 1x1 ARGB bitmap, created once, as the default video poster. It
 * reduces each console error to a tag naming the failure code found in the message, and logs only
 * that tag, never the message text. Every console message, error or not, returns true to mark it
 * handled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public final class WebConsoleClient extends WebChromeClient {
    public final Bitmap placeholderPoster;

    public WebConsoleClient() {
        this.placeholderPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        return this.placeholderPoster;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage webMsg) {
        if (webMsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // A null message keeps the generic PLAYER_WEB_ERROR tag.
            String msg = webMsg.message();
            Set codes = FailureCodes.CODES;
            String tag = "PLAYER_WEB_ERROR";

            // A matching cause wins; otherwise a matching code, refined by the media error for media element failures
            resolveTag:
            if (msg != null) {
                // Causes are searched over the whole set before any code. For example, "cause=X
                // code=Y" with both in CODES gives PLAYER_WEB_ERROR_X. Within each pass the first
                // match in the set's iteration order wins.
                Iterator causeIterator = codes.iterator();
                while (causeIterator.hasNext()) {
                    String cause = (String) causeIterator.next();
                    // This is a plain substring test, so a shorter entry also matches a longer
                    // one; "cause=net" would match a message containing "cause=network".
                    if (msg.contains("cause=" + cause)) {
                        tag = "PLAYER_WEB_ERROR_" + cause;
                        break resolveTag;
                    }
                }

                Iterator codeIterator = codes.iterator();
                while (codeIterator.hasNext()) {
                    String code = (String) codeIterator.next();
                    if (msg.contains("code=" + code)) {
                        tag = "PLAYER_WEB_ERROR_" + code;
                        // Only media-element-error gets a suffix. With
                        // "mediaError=MEDIA_ERR_DECODE" in the message, the tag becomes
                        // PLAYER_WEB_ERROR_media-element-error_MEDIA_ERR_DECODE.
                        if ("media-element-error".equals(code)) {
                            Object[] mediaErrorNames = {"MEDIA_ERR_ABORTED", "MEDIA_ERR_NETWORK", "MEDIA_ERR_DECODE",
                                    "MEDIA_ERR_SRC_NOT_SUPPORTED"};
                            HashSet mediaErrorSet = new HashSet<>(mediaErrorNames.length);
                            for (Object name : mediaErrorNames) {
                                Objects.requireNonNull(name);
                                if (!mediaErrorSet.add(name)) {
                                    ErrorHelper.illegalArgument(Strings.concat("duplicate element: ", name));
                                    return false;
                                }
                            }

                            // HashSet order is unspecified, so when a message names two media
                            // errors the chosen suffix is not fixed.
                            Iterator mediaErrorIterator = Collections.unmodifiableSet(mediaErrorSet).iterator();
                            while (mediaErrorIterator.hasNext()) {
                                String mediaError = (String) mediaErrorIterator.next();
                                if (msg.contains("mediaError=" + mediaError)) {
                                    tag = tag + "_" + mediaError;
                                    break;
                                }
                            }
                        }
                        break resolveTag;
                    }
                }
            }

            Log.e("ACME-Web", tag);
        }

        return true;
    }
}

/*
 * Each static helper passes true to one platform setter: show the activity over the lock screen,
 * turn the screen on, or show the Safe Browsing interstitial.
 */
package unnamed;

import android.webkit.SafeBrowsingResponse;

import com.tuxia.player.MainActivity;

public abstract class ActivityFlags {
    public static void setShowWhenLocked(MainActivity mainActivity) {
        mainActivity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(MainActivity mainActivity) {
        mainActivity.setTurnScreenOn(true);
    }

    public static void showInterstitial(SafeBrowsingResponse safeBrowsingResponse) {
        safeBrowsingResponse.showInterstitial(true);
    }
}

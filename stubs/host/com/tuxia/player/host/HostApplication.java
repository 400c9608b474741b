// Host stand-in: the application Robolectric starts in place of the manifest's, with the device's
// AndroidKeyStore provider installed before the player's first configuration use.
package com.tuxia.player.host;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}

/*
 * Registers the USB permission receiver for the given filter on the activity, using the
 * registerReceiver overload that takes an export flag.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;

import com.tuxia.player.MainActivity;

public abstract class ReceiverUtils {
    public static void registerReceiver(MainActivity mainActivity, UsbPermissionReceiver usbPermissionReceiver, IntentFilter intentFilter) {
        // Other apps cannot send to this receiver.
        mainActivity.registerReceiver(usbPermissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}

package unnamed;

import android.content.IntentFilter;

import com.tuxia.player.MainActivity;

public abstract class ReceiverUtils {
    public static void registerReceiver(MainActivity mainActivity, UsbPermissionReceiver usbPermissionReceiver, IntentFilter intentFilter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot send to this receiver.
        mainActivity.registerReceiver(usbPermissionReceiver, intentFilter, 4);
    }
}

/*
 * The action value picks the work: 0 initializes a UsbPermissionReceiver target's controller, 1
 * disconnects an HttpsURLConnection, and any other value disconnects an HttpURLConnection. A
 * target of the wrong type fails the cast.
 */
package unnamed;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public final class DisconnectTask implements Runnable {
    public final int action;
    public final Object target;

    public DisconnectTask(Object obj, int i) {
        action = i;
        target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((UsbPermissionReceiver) target).controller.initialize();
                return;
            case 1:
                ((HttpsURLConnection) target).disconnect();
                return;
            default:
                ((HttpURLConnection) target).disconnect();
                return;
        }
    }
}

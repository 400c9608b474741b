package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public final class PaymentServiceConnection implements ServiceConnection {
    public final PaymentController service;

    public PaymentServiceConnection(PaymentController service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Messenger messenger = new Messenger(binder);
        PaymentController service = this.service;
        // The messenger is stored first, because sendMessage and connect both run right after.
        service.serviceMessenger = messenger;
        service.sendMessage(0);
        service.connect(null);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        PaymentController service = this.service;
        service.serviceMessenger = null;
        // A zero terminal port makes the status report payment as not ready until the next
        // connection. The callback then lets listeners refresh.
        service.terminalPort = 0;
        service.completionCallback.run();
    }
}

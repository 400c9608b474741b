package unnamed;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class NfcTagCallback implements NfcAdapter.ReaderCallback {
    public final KioskController host;
    public final int requestId;
    public final String payload;

    public NfcTagCallback(KioskController host, int requestId, String payload) {
        this.host = host;
        this.requestId = requestId;
        this.payload = payload;
    }

    /**
     * Runs off the UI thread, so card handling is moved there and keeps the original request id.
     */
    @Override public final void onTagDiscovered(Tag tag) {
        host.activity.runOnUiThread(new CardPresentedTask(host, requestId, payload));
    }
}

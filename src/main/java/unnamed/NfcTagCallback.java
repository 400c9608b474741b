package unnamed;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class NfcTagCallback implements NfcAdapter.ReaderCallback {
    public final KioskController host;
    public final int session;
    public final String token;

    public NfcTagCallback(KioskController host, int session, String token) {
        this.host = host;
        this.session = session;
        this.token = token;
    }

    /**
     * Runs off the UI thread, so card handling is moved there and keeps the original session.
     */
    @Override public final void onTagDiscovered(Tag tag) {
        host.activity.runOnUiThread(new CardPresentedTask(host, session, token));
    }
}

/*
 * Runnable that reports a presented card to the page only if the controller is still resumed, not
 * stopped, focused and kiosk-enabled, and both its reader session and its token are still current.
 * It then marks the card flow paused, dispatches a "card-presented" event with the token as
 * attempt, and recomputes reader mode.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardPresentedTask implements Runnable {
    public final KioskController controller;
    public final int session;
    public final String token;

    public CardPresentedTask(KioskController controller, int session, String token) {
        this.controller = controller;
        this.session = session;
        this.token = token;
    }

    @Override
    public final void run() {
        if (!controller.resumed || controller.stopped || !controller.windowFocused || !controller.kioskEnabled) {
            return;
        }
        // readerSession changes whenever reader mode is disabled, enabled or fails, so a task made
        // for an older session stops here.
        if (session != controller.readerSession) {
            return;
        }
        CardFlowState cardFlowState = controller.cardState;
        // The token check and the paused flag are done under one lock, so they change together.
        synchronized (cardFlowState) {
            if (token == null || token.isEmpty() || !token.equals(cardFlowState.getPendingToken())) {
                return;
            }
            cardFlowState.paused = true;
        }
        try {
            controller.dispatchEvent(new JSONObject().put("type", "card-presented").put("attempt", token));
        } catch (JSONException ignored) {
        }
        controller.updateReaderMode();
    }
}

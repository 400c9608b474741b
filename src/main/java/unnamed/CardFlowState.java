package unnamed;

public final class CardFlowState {
    public String attemptId;
    public boolean paused;
    public String state;

    public synchronized String getPendingToken() {
        // Returns the attempt id only while awaiting a card and not paused; otherwise an empty string.
        if ("awaiting-card".equals(state) && !paused) {
            return attemptId;
        }
        return "";
    }

    public boolean setState(String bridgeState, String bridgePaymentId) {
        synchronized (this) {
            if (!"selection".equals(bridgeState) && !"awaiting-card".equals(bridgeState) && !"processing".equals(bridgeState) && !"success".equals(bridgeState) && !"paused".equals(bridgeState)) {
                return false;
            }
            // Up to 80 letters, digits or hyphens. Empty is allowed except when awaiting a card.
            if (bridgePaymentId == null || !bridgePaymentId.matches("[A-Za-z0-9-]{0,80}")) {
                return false;
            }
            if ("awaiting-card".equals(bridgeState) && bridgePaymentId.isEmpty()) {
                return false;
            }
            // Any change of state or attempt id clears paused; repeating the same pair keeps it.
            if (!bridgeState.equals(state) || !bridgePaymentId.equals(attemptId)) {
                paused = false;
            }
            state = bridgeState;
            attemptId = bridgePaymentId;
            return true;
        }
    }
}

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

    public boolean setState(String newState, String newAttemptId) {
        synchronized (this) {
            if (!"selection".equals(newState) && !"awaiting-card".equals(newState) && !"processing".equals(newState) && !"success".equals(newState) && !"paused".equals(newState)) {
                return false;
            }
            // Up to 80 letters, digits or hyphens. Empty is allowed except when awaiting a card.
            if (newAttemptId == null || !newAttemptId.matches("[A-Za-z0-9-]{0,80}")) {
                return false;
            }
            if ("awaiting-card".equals(newState) && newAttemptId.isEmpty()) {
                return false;
            }
            // Any change of state or attempt id clears paused; repeating the same pair keeps it.
            if (!newState.equals(state) || !newAttemptId.equals(attemptId)) {
                paused = false;
            }
            state = newState;
            attemptId = newAttemptId;
            return true;
        }
    }
}

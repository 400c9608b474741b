package unnamed;

/**
 * Mode 0 retries or records failure and completes; mode 1 retries with true. Any other mode
 * finishes an in-progress connection.
 */
public final class StateRunnable implements Runnable {
    public final int mode;
    public final PaymentController target;

    public StateRunnable(PaymentController controller, int mode) {
        this.mode = mode;
        this.target = controller;
    }

    @Override
    public final void run() {
        boolean timedOutTimeoutResult = false;
        switch (mode) {
            case 0:
                // A retry requires at least one remaining attempt and a trusted package.
                if (target.attemptCount > 0 && target.isTrustedPackage()) {
                    target.startExchange(false);
                    return;
                }
                target.paymentStatus = "failure";
                // If saving the failure fails, the status becomes "unknown" before the callback
                // runs.
                if (!target.saveState()) {
                    target.paymentStatus = "unknown";
                }
                target.completionCallback.run();
                return;
            case 1:
                if (target.attemptCount > 0 && target.isTrustedPackage()) {
                    target.startExchange(true);
                    return;
                }
                return;
            default:
                if (target.connecting) {
                    PaymentController paymentController = target;
                    // The timed-out result is reported only when timed out with attempts
                    // remaining.
                    if (paymentController.timedOut && paymentController.attemptCount > 0) {
                        timedOutTimeoutResult = true;
                    }
                    paymentController.finish(timedOutTimeoutResult);
                    return;
                }
                return;
        }
    }
}

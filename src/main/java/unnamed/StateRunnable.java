/*
 * Runs one of three follow-up actions on a payment controller, chosen by mode: a retry that falls
 * back to recording failure, a retry that does nothing when it cannot start, and a connection
 * cleanup.
 */
package unnamed;

public final class StateRunnable implements Runnable {
    public final int mode;
    public final PaymentController target;

    public StateRunnable(PaymentController controller, int mode) {
        this.mode = mode;
        this.target = controller;
    }

    @Override
    public final void run() {
        // Only the cleanup branch uses this flag; it stays false unless setup is judged complete.
        boolean keepTerminalPort = false;
        switch (mode) {
            case 0:
                // A retry requires a known terminal port and a trusted package.
                if (target.terminalPort > 0 && target.isTrustedPackage()) {
                    target.startExchange(false);
                    return;
                }
                // When no retry is possible the payment is recorded as failed; if saving fails the
                // status becomes unknown, and the completion callback runs in either case.
                target.paymentStatus = "failure";
                if (!target.saveState()) {
                    target.paymentStatus = "unknown";
                }
                target.completionCallback.run();
                return;
            case 1:
                if (target.terminalPort > 0 && target.isTrustedPackage()) {
                    // Same precondition as mode 0, but the exchange starts with true, and an unmet
                    // precondition is silently ignored.
                    target.startExchange(true);
                    return;
                }
                return;
            default:
                // Cleanup acts only while the controller is still connecting.
                if (target.connecting) {
                    // Setup counts as done when only the options reply is missing and the port is
                    // known.
                    if (target.awaitingOptions && target.terminalPort > 0) {
                        keepTerminalPort = true;
                    }
                    target.finish(keepTerminalPort);
                    return;
                }
                return;
        }
    }
}

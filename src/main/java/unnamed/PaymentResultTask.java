/*
 * Applies one payment result to the controller: it drops results for an attempt that is no longer
 * current, stores the status, and runs the completion callback.
 */
package unnamed;

public final class PaymentResultTask implements Runnable {
    public final PaymentController controller;
    public final String attemptId;
    public final String status;

    public PaymentResultTask(PaymentController controller, String attemptId, String status) {
        this.controller = controller;
        this.attemptId = attemptId;
        this.status = status;
    }

    @Override
    public final void run() {
        PaymentController service = this.controller;
        // exchanging is cleared before the attempt check, so even a stale result ends the
        // exchange.
        service.exchanging = false;
        if (!attemptId.equals(service.attemptId)) return;
        service.paymentStatus = status;
        // If saving fails, the status falls back to "unknown".
        if (!service.saveState()) {
            service.paymentStatus = "unknown";
        }
        service.completionCallback.run();
    }
}

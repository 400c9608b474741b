/*
 * Posted once a payment request is sent. It brings the payment app's screen forward only if the
 * controller is idle, still on the same attempt and the status is pending; launch failures are
 * ignored.
 */
package unnamed;

import android.content.Intent;

public final class ShowPaymentTask implements Runnable {
    public final PaymentController controller;
    public final String expectedId;

    public ShowPaymentTask(PaymentController controller, String expectedId) {
        this.controller = controller;
        this.expectedId = expectedId;
    }

    @Override
    public final void run() {
        if (!controller.busy && expectedId.equals(controller.attemptId)
                && "pending".equals(controller.paymentStatus)) {
            try {
                controller.activity.startActivity(new Intent("eu.ccv.payment.action.SHOW_PAYMENT")
                        .setPackage("com.rubean.payapp.demo")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException ignored) {}
        }
    }
}

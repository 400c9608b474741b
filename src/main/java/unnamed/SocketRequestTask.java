/*
 * Performs one blocking exchange with a terminal service over a loopback socket and posts the
 * outcome to the controller's main handler. It sends either a card payment request or a
 * repeat-last-message query, framed as a 4-byte length and a body, then reads one framed reply and
 * turns it into a status string. The socket is exposed as controller.socket only while the
 * exchange runs. A PaymentResultTask is posted whether the exchange succeeds or fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketRequestTask implements Runnable {
    public final PaymentController controller;
    public final boolean repeatLast;
    public final int port;
    public final String repeatRequestId;
    public final String requestId;
    public final long amountMinor;
    public final String language;
    public final String attemptId;

    public SocketRequestTask(PaymentController controller, boolean repeatLast, int port, String repeatRequestId, String requestId, long amountMinor, String language, String attemptId) {
        this.controller = controller;
        this.repeatLast = repeatLast;
        this.port = port;
        this.repeatRequestId = repeatRequestId;
        this.requestId = requestId;
        this.amountMinor = amountMinor;
        this.language = language;
        this.attemptId = attemptId;
    }

    @Override
    public final void run() {
        // Outcome if anything fails before sending: a repeat query reports unknown, a new payment
        // reports failure.
        String status = repeatLast ? "unknown" : "failure";
        boolean sent = false;
        try (Socket socket = new Socket()) {
            controller.socket = socket;
            socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 5000);
            // The read timeout is 15 s for a repeat query and 180 s for a payment. If it expires,
            // the catch reports unknown, because the request was already sent.
            socket.setSoTimeout(repeatLast ? 15000 : 180000);
            // The repeat request id is limited to 1-80 letters, digits and hyphens before it goes
            // into the request.
            if (repeatLast && (repeatRequestId == null || !repeatRequestId.matches("[A-Za-z0-9-]{1,80}"))) {
                throw new IllegalArgumentException();
            }
            byte[] request = repeatLast
                    ? KioskSupport.buildCardServiceRequest(repeatRequestId, "RepeatLastMessage", "<POSdata/>")
                    : KioskSupport.buildCardPaymentRequest(requestId, amountMinor, language);
            // Once a request may have been sent, a failure leaves the outcome unknown.
            sent = true;
            OutputStream rawOutput = socket.getOutputStream();
            DataOutputStream output = new DataOutputStream(rawOutput);
            // Frames are a 4-byte length followed by the body.
            if (request.length == 0 || request.length > 524288) throw new IOException("Invalid frame");
            output.writeInt(request.length);
            output.write(request);
            output.flush();
            // The payment screen is raised only after the request is flushed; a repeat query
            // raises nothing.
            if (!repeatLast) controller.mainHandler.post(new ShowPaymentTask(controller, attemptId));
            InputStream input = socket.getInputStream();
            DataInputStream data = new DataInputStream(input);
            int length = data.readInt();
            // Lengths outside 1 to 524288 bytes are rejected before the buffer is allocated.
            if (length < 1 || length > 524288) throw new IOException("Invalid frame");
            byte[] payloadBytes = new byte[length];
            data.readFully(payloadBytes);
            // parseCardResponse receives this request's ids and amount, and only the first element
            // of its result is used.
            status = KioskSupport.parseCardResponse(payloadBytes, requestId, amountMinor, repeatRequestId).first;
        } catch (Exception ignored) {
            if (sent) status = "unknown";
        } finally {
            // Cleared on success and on failure, after try-with-resources has already closed the
            // socket.
            controller.socket = null;
        }
        controller.mainHandler.post(new PaymentResultTask(controller, attemptId, status));
    }
}

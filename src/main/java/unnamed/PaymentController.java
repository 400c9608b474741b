/*
 * An attempt's status moves from idle to pending, then to success or failure. It becomes unknown
 * when the outcome can't be known, as after a restart or a failed save. Status and attempt id
 * guard startPayment, recheckPending and acknowledge, and acknowledge returns a finished attempt
 * to idle. The service is bound only after the payment app's version and signing certificate check
 * out. A connect sends message 3 with an 8-second timeout, and socket exchanges run on one
 * background thread. The handlers, the timeout and the reply messenger all run on the main looper.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.tuxia.player.MainActivity;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Runs card payments through the external demo payment app and keeps the
// attempt state in shared preferences so that it survives restarts.
public final class PaymentController {
    /**
     * Preference file for the four keys below; saveState writes them together in one commit.
     */
    private static final String PREFERENCES = "rubean-demo-payment-v1";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ATTEMPT = "attempt";
    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_AMOUNT = "amountMinor";
    /**
     * How long connect waits before timeoutAction runs, unless finish removes it first.
     */
    private static final long CALLBACK_TIMEOUT_MILLIS = 8_000L;
    private static final String APP_PACKAGE = "com.rubean.payapp.demo";
    /**
     * Only this exact version, signed by a single signer whose certificate has the SHA-256
     * fingerprint below, counts as the trusted payment app.
     */
    private static final long APP_VERSION_CODE = 158L;
    private static final String APP_SIGNATURE_SHA256 =
            "c1296759fffd297859568c19973bbb7feb284a5137c7fba8780642b14d7116ab";

    public final MainActivity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SharedPreferences preferences;
    /**
     * Computed once in the constructor from the model, the screen size and the attached USB
     * devices.
     */
    public final boolean isRk3576Device;
    public final PaymentTask completionCallback;

    /**
     * The status, attempt, request id and amount are restored from preferences in the constructor.
     * Language is not persisted and starts as "de".
     */
    public String paymentStatus = "idle";
    public String attemptId = "";
    public String requestId = "";
    public long amountMinor;
    public String language = "de";
    /**
     * Target for messages to the payment service; while it is null, sendMessage ends any connect
     * and startPayment fails the attempt at once.
     */
    public Messenger serviceMessenger;
    public boolean bound;
    /**
     * connecting, exchanging and busy keep connect, startExchange, bindTerminalService and
     * startPayment from overlapping in-progress work.
     */
    public boolean connecting;
    public boolean exchanging;
    public boolean busy;
    /**
     * Runs after the current connect finishes; a connect made while one is in progress replaces
     * it.
     */
    public Runnable pendingCallback;
    public int terminalPort;
    public volatile Socket socket;
    public boolean awaitingOptions;

    public final PaymentServiceConnection serviceConnection = new PaymentServiceConnection(this);

    /**
     * Replies from the payment service arrive on the main looper and are passed to a
     * KioskMessageHandler given this controller.
     */
    public final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper(), new KioskMessageHandler(this)));
    /**
     * Posted with a delay by connect and removed by finish.
     */
    public final StateRunnable timeoutAction = new StateRunnable(this, 2);

    public PaymentController(MainActivity activity, PaymentTask completionCallback) {
        this.activity = activity;
        this.completionCallback = completionCallback;
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.isRk3576Device = isRk3576Hardware();
        // restore runs last, after preferences are open, so a saved pending attempt is already
        // unknown before any method is called.
        restore();
    }

    // ------------------------------------------------------------------
    // Connection lifecycle
    // ------------------------------------------------------------------
    public final void connect(Runnable onConnected) {
        // A second connect while one is in progress sends nothing and only replaces the pending
        // callback (a null one keeps the old). The first connect's timeout still covers it.
        if (connecting) {
            if (onConnected != null) {
                pendingCallback = onConnected;
            }
            return;
        }
        awaitingOptions = false;
        connecting = true;
        // The callback and the timeout must be in place before sending, because a send failure
        // calls finish at once, and finish runs and clears both.
        pendingCallback = onConnected;
        mainHandler.postDelayed(timeoutAction, CALLBACK_TIMEOUT_MILLIS);
        sendMessage(3);
    }

    /**
     * Copies the attempt, request, language, amount and port on the calling thread and hands them
     * to SocketRequestTask on the single-thread executor, so later field changes don't reach a
     * running exchange. Does nothing while an exchange runs or busy is set.
     */
    public final void startExchange(boolean repeatLast) {
        if (exchanging || busy) {
            return;
        }
        exchanging = true;
        final String currentAttempt = attemptId;
        final String currentRequest = requestId;
        final String currentLanguage = language;
        // A fresh request id is made only for a repeat of the last message; otherwise the task gets
        // null.
        final String repeatRequestId = repeatLast ? java.util.UUID.randomUUID().toString() : null;
        final long currentAmount = amountMinor;
        final int currentPort = terminalPort;
        executor.execute(new SocketRequestTask(this, repeatLast, currentPort, repeatRequestId, currentRequest, currentAmount, currentLanguage, currentAttempt));
    }

    /**
     * Clears the connect state and timeout. The terminal port is reset unless asked to keep it.
     * The refresher runs before the stored callback, which is taken out first so it can call
     * connect again.
     */
    public final void finish(boolean keepTerminalPort) {
        connecting = false;
        awaitingOptions = false;
        mainHandler.removeCallbacks(timeoutAction);
        if (!keepTerminalPort) {
            terminalPort = 0;
        }
        Runnable callback = pendingCallback;
        pendingCallback = null;
        completionCallback.run();
        if (callback != null) {
            callback.run();
        }
    }

    // ------------------------------------------------------------------
    // Trust and binding
    // ------------------------------------------------------------------
    public final boolean isTrustedPackage() {
        // The signing-certificate API used here exists only from Android P, so the app is never
        // trusted on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    APP_PACKAGE,
                    PackageManager.GET_SIGNING_CERTIFICATES);
            // Rejects any version code other than 158, missing signing info, and signing histories
            // with several signers.
            if (info.getLongVersionCode() != APP_VERSION_CODE
                    || info.signingInfo == null
                    || info.signingInfo.hasMultipleSigners()) {
                return false;
            }
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            if (signers.length != 1) {
                return false;
            }
            // The fingerprint is built as lowercase hex, two digits per byte, in the stored
            // constant's format. Any exception, such as a missing package, gives false.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] value = digest.digest(signers[0].toByteArray());
            StringBuilder fingerprint = new StringBuilder();
            for (byte part : value) {
                fingerprint.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            }
            return APP_SIGNATURE_SHA256.equals(fingerprint.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void bindTerminalService() {
        // Binds only to TerminalHelperService in the verified app, and not when already bound or
        // busy. bound keeps bindService's result, and a thrown RuntimeException counts as not
        // bound.
        if (!isTrustedPackage() || bound || busy) {
            return;
        }
        try {
            bound = activity.bindService(
                    new Intent().setComponent(new ComponentName(
                            APP_PACKAGE,
                            "com.rubean.sdkphonepos.TerminalHelperService")),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (RuntimeException ignored) {
            bound = false;
        }
    }

    // ------------------------------------------------------------------
    // Payment flow and state
    // ------------------------------------------------------------------
    public final boolean isInFlight() {
        // An unknown status counts as in flight, because that attempt's outcome is not yet
        // settled.
        return "pending".equals(paymentStatus) || "unknown".equals(paymentStatus);
    }

    public final JSONObject startPayment(JSONObject arguments) throws JSONException {
        // Needs a trusted app, busy unset and status idle; idle alone already excludes pending and
        // unknown.
        if (busy || !isTrustedPackage() || isInFlight() || !"idle".equals(paymentStatus)) {
            throw new IllegalStateException();
        }
        String nextAttempt = arguments.getString("attempt");
        String currency = arguments.getString("currency");
        Object amount = arguments.get("amountMinor");
        // The amount must be a JSON integer. A number like 12.5 or a string amount throws
        // IllegalArgumentException, although getLong would convert it.
        if (!(amount instanceof Integer) && !(amount instanceof Long)) {
            throw new IllegalArgumentException();
        }
        long nextAmount = arguments.getLong("amountMinor");
        String nextLanguage = arguments.getString("language");
        KioskSupport.buildCardPaymentRequest(nextAttempt, nextAmount, nextLanguage);
        // Only EUR is accepted, which is why toJson always reports EUR.
        if (!"EUR".equals(currency)) {
            throw new IllegalArgumentException();
        }
        // The attempt is stored as pending with a fresh request id before the service is
        // contacted. If the commit fails, status becomes unknown and the call throws, because the
        // attempt could not be restored after a restart.
        attemptId = nextAttempt;
        amountMinor = nextAmount;
        requestId = UUID.randomUUID().toString();
        language = nextLanguage;
        paymentStatus = "pending";
        if (!saveState()) {
            paymentStatus = "unknown";
            throw new IllegalStateException();
        }
        // With no service messenger the attempt fails at once, is saved and the refresher runs.
        // Otherwise connect runs with StateRunnable 0 as its callback.
        if (serviceMessenger == null) {
            paymentStatus = "failure";
            saveState();
            completionCallback.run();
        } else {
            connect(new StateRunnable(this, 0));
        }
        return toJson();
    }

    public final JSONObject recheckPending(String recheckedAttempt) throws JSONException {
        // Allowed only for the unknown attempt with the matching id, while no exchange runs and
        // the app is still trusted. With no service messenger it just returns the current state.
        if (!"unknown".equals(paymentStatus)
                || !attemptId.equals(recheckedAttempt)
                || exchanging
                || !isTrustedPackage()) {
            throw new IllegalStateException();
        }
        if (serviceMessenger != null) {
            connect(new StateRunnable(this, 1));
        }
        return toJson();
    }

    public final JSONObject acknowledge(String acknowledgedAttempt) throws JSONException {
        // Only a finished attempt (success or failure) with the matching id can be cleared. If the
        // save fails, status stays unknown in memory with the ids already cleared, and the call
        // throws.
        if (!attemptId.equals(acknowledgedAttempt)
                || (!"success".equals(paymentStatus) && !"failure".equals(paymentStatus))) {
            throw new IllegalStateException();
        }
        paymentStatus = "idle";
        attemptId = "";
        requestId = "";
        amountMinor = 0;
        if (!saveState()) {
            paymentStatus = "unknown";
            throw new IllegalStateException();
        }
        completionCallback.run();
        return toJson();
    }

    private void restore() {
        // Missing keys fall back to an idle attempt with empty ids and amount 0.
        paymentStatus = preferences.getString(KEY_STATUS, "idle");
        attemptId = preferences.getString(KEY_ATTEMPT, "");
        requestId = preferences.getString(KEY_REQUEST_ID, "");
        amountMinor = preferences.getLong(KEY_AMOUNT, 0L);
        // An attempt that was still pending when the state was saved has an unknown result.
        if ("pending".equals(paymentStatus)) {
            paymentStatus = "unknown";
            saveState();
        }
    }

    public final boolean saveState() {
        // commit writes synchronously and returns whether it succeeded, and the callers use that
        // to refuse to go on with unsaved state.
        return preferences.edit()
                .putString(KEY_STATUS, paymentStatus)
                .putString(KEY_ATTEMPT, attemptId)
                .putString(KEY_REQUEST_ID, requestId)
                .putLong(KEY_AMOUNT, amountMinor)
                .commit();
    }

    public final boolean isPaymentAppPresent() {
        // While an attempt is not idle this reports present without looking the package up; only
        // when idle does a missing package give false.
        if (!"idle".equals(paymentStatus)) {
            return true;
        }
        try {
            activity.getPackageManager().getApplicationInfo(APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Any send failure, including having no service, ends the connect through finish(false), which
     * resets the terminal port.
     */
    public final void sendMessage(int what) {
        try {
            if (serviceMessenger == null) {
                throw new IllegalStateException();
            }
            Message message = Message.obtain(null, what);
            message.replyTo = replyMessenger;
            serviceMessenger.send(message);
        } catch (Exception ignored) {
            finish(false);
        }
    }

    /**
     * Reports the persisted attempt state without the request id or language.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("provider", "rubean-demo")
                .put("status", paymentStatus)
                .put("attempt", attemptId)
                .put("amountMinor", amountMinor)
                .put("currency", "EUR");
    }

    private boolean isRk3576Hardware() {
        // True only when the model is rk3576, the real display size is 1280 by 800, and an
        // attached USB device passes KioskLedController.isLedBar. A missing USB service gives
        // false.
        if (!"rk3576".equals(Build.MODEL)) {
            return false;
        }
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        if (size.x != 1280 || size.y != 800) {
            return false;
        }
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb == null) {
            return false;
        }
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (KioskLedController.isLedBar(device)) {
                return true;
            }
        }
        return false;
    }

}

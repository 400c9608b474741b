/*
 * Cancellation token for one native request; the cancelled flag flips only once. The onCancel
 * callback is swapped out under the lock, so a stored callback runs at most once, inside cancel.
 * If attach is called on a request that is already cancelled, it runs its callback itself. release
 * drops the callback once the work has finished.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeRequest {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final Object lock = new Object();
    public Runnable onCancel;

    public final boolean cancel() {
        // True only for the first call; later calls return false and find no stored callback.
        boolean justCancelled = cancelled.compareAndSet(false, true);
        Runnable runnable;
        synchronized(this.lock) {
            runnable = this.onCancel;
            this.onCancel = null;
        }

        if (runnable != null) {
            runnable.run();
        }

        return justCancelled;
    }

    public final void release() {
        synchronized(this.lock) {
            this.onCancel = null;
        }
    }

    public final void attach(Runnable onCancel) throws BridgeException {
        boolean alreadyCancelled;
        synchronized(this.lock) {
            alreadyCancelled = this.cancelled.get();
            if (!alreadyCancelled) {
                this.onCancel = onCancel;
            }
        }

        if (alreadyCancelled) {
            onCancel.run();
            this.throwIfCancelled();
        }
    }

    public final void throwIfCancelled() throws BridgeException {
        if (this.cancelled.get()) {
            ErrorHelper.throwError("REQUEST_CANCELLED", "The native request was cancelled.");
        }
    }
}

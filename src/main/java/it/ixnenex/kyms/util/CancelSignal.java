/*
 * Holds a one-way cancellation flag and calls the registered listener outside the monitor when the
 * flag flips. cancel marks a call as running and records its thread. setListener waits for that
 * call to end before replacing the listener, and invokes a newly set listener at once if
 * cancellation already happened. reset clears the flag and listener so the signal can be reused.
 */
package it.ixnenex.kyms.util;

public final class CancelSignal {
    private boolean cancelled;
    private CancelListener listener;
    private boolean running;
    private Thread runningThread;

    public boolean isCancelled() {
        synchronized (this) {
            return cancelled;
        }
    }

    public void cancel() {
        CancelListener listener;
        synchronized (this) {
            // Repeated cancel calls return here without invoking the listener again.
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            this.running = true;
            this.runningThread = Thread.currentThread();
            // The listener is copied under the lock and called after the lock is released, so
            // onCancel can call back into this object.
            listener = this.listener;
        }

        try {
            if (listener != null) {
                listener.onCancel();
            }
        } finally {
            // Runs even if onCancel throws, so threads waiting in setListener are woken.
            synchronized (this) {
                this.running = false;
                notifyAll();
            }
        }
    }

    public void setListener(CancelListener listener) {
        synchronized (this) {
            // Blocks while an onCancel call is in progress on another thread, so other threads
            // never replace the listener while it runs. wait() releases the monitor.
            waitForCompletion();

            if (this.listener == listener) {
                return;
            }
            this.listener = listener;
            if (!this.cancelled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }

    private void waitForCompletion() {
        // The thread running onCancel skips the wait, so a listener that calls setListener does
        // not block on its own run. An interrupt does not end the wait; the loop just checks
        // again.
        while (this.running && this.runningThread != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public void reset() {
        synchronized (this) {
            this.cancelled = false;
            this.listener = null;
            this.running = false;
        }
    }

    public interface CancelListener {
        void onCancel();
    }
}

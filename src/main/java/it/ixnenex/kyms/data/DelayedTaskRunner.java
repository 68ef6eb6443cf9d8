/*
 * Holds at most one pending task and runs it on the handler's thread after five minutes with no
 * outstanding acquire. setTask stores the task and starts the countdown. acquire cancels the
 * countdown and raises a counter, and release lowers the counter and restarts the countdown when
 * it reaches zero. Every public method locks the singleton, and the task is cleared before it
 * runs, so it fires once.
 */
package it.ixnenex.kyms.data;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

public class DelayedTaskRunner {
    private static DelayedTaskRunner INSTANCE = new DelayedTaskRunner();
    private Runnable pendingTask;

    public static DelayedTaskRunner getInstance() {
        return INSTANCE;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, so the
     * task runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (message.what == 0) {
                synchronized (DelayedTaskRunner.this) {
                    Runnable task = pendingTask;
                    pendingTask = null;
                    if (task != null) {
                        task.run();
                    }
                }
            }
        }
    };

    private final AtomicInteger pendingCount = new AtomicInteger();

    private DelayedTaskRunner() {
    }

    public synchronized void setTask(Runnable task) {
        handler.removeMessages(0);

        pendingTask = task;
        postIdleTimer();
    }

    public synchronized void acquire() {
        if (pendingTask != null) {
            handler.removeMessages(0);
        }

        pendingCount.incrementAndGet();
    }

    public synchronized void release() {
        int newCount = pendingCount.decrementAndGet();

        if (newCount <= 0) {
            if (newCount < 0) {
                // A negative count from an unmatched release is reset to zero, so the next acquire
                // counts from zero again.
                pendingCount.compareAndSet(newCount, 0 /* newValue */);
            }
            postIdleTimer();
        }
    }

    public synchronized void restartIdleTimer() {
        postIdleTimer();
    }

    private void postIdleTimer() {
        handler.removeMessages(0);
        if (pendingTask != null && pendingCount.get() == 0) {
            // 5 * 60 * 1000 = 300000 ms, and it is posted only while a task exists and nothing is
            // acquired.
            handler.sendEmptyMessageDelayed(0, 5 * 60 * 1000 /* delayMillis */);
        }
    }

    public synchronized boolean hasPendingTask() {
        return pendingTask != null;
    }
}

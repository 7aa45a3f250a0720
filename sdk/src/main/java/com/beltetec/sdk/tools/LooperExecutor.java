package com.beltetec.sdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A thread with its own Looper. Every task given to execute() is queued on it, so tasks run one at
 * a time in the order they were given, even when posted from the looper thread itself.
 */
public class LooperExecutor extends Thread implements Executor {
    private final Object looperStartedEvent = new Object();
    private Handler handler = null;

    public LooperExecutor() {
        super("LooperExecutor");
        setDaemon(true);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStartedEvent) {
            // The handler is set under the same lock requestStart waits on, so the waiter sees it
            // once notified.
            handler = new Handler(Looper.myLooper());
            looperStartedEvent.notifyAll();
        }
        Looper.loop();
    }

    /**
     * Starts the thread and waits until its Looper can take work.
     */
    public void requestStart() {
        synchronized (looperStartedEvent) {
            if (getState() == State.NEW) {
                start();
            }
            // The loop re-checks after spurious wakeups. Later calls find the thread already
            // started and return at once.
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // When interrupted, this returns with the flag restored, and the handler may
                    // still be null.
                    return;
                }
            }
        }
    }

    @Override
    public void execute(Runnable runnable) {
        // This requires requestStart to have returned normally first, or the handler is still
        // null.
        handler.post(runnable);
    }
}

package com.ixnenex.remote.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Debounce implementation using Handler
 * Ensures rapid calls are coalesced into a single execution after the specified delay
 */
public class Debouncer {

    private final Handler handler;
    private final long delayMs;
    private Runnable pendingRunnable;
    /**
     * Once set this is never cleared, so a released Debouncer ignores every later debounce call.
     */
    private boolean isReleased = false;

    /**
     * Create a new Debouncer with specified delay
     * @param delayMs Delay in milliseconds before executing the runnable
     */
    public Debouncer(long delayMs) {
        // Runnables always run on the main thread, whatever thread calls debounce.
        this.handler = new Handler(Looper.getMainLooper());
        this.delayMs = delayMs;
    }

    /**
     * Schedule a runnable for debounced execution
     * Subsequent calls before the delay expires will cancel the previous one
     * @param runnable The runnable to execute after the delay
     */
    public void debounce(Runnable runnable) {
        if (isReleased) {
            return;
        }

        // Cancel any previous pending runnable
        cancel();

        // Create a wrapper that checks if released before execution
        pendingRunnable = () -> {
            // Rechecked at run time so that a runnable posted before release does not run after
            // it.
            if (!isReleased) {
                runnable.run();
            }
        };

        // Schedule the new runnable
        handler.postDelayed(pendingRunnable, delayMs);
    }

    /**
     * Cancel any pending debounced runnable
     */
    public void cancel() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Release all resources - call this when the Debouncer is no longer needed
     */
    public void release() {
        isReleased = true;
        cancel();
    }

    /**
     * Check if there is a pending runnable
     * @return true if a runnable is pending, false otherwise
     */
    public boolean isPending() {
        // pendingRunnable is not cleared when the runnable runs, so this stays true after
        // execution until cancel or release.
        return pendingRunnable != null;
    }
}

/*
 * The cancellation flag of one scan. ScanService cancels it, while ScanRunner, each Budget and the
 * pipeline step read it from other threads, so the flag is volatile.
 */
package io.jenkins.plugins.hygieneauditor.collector;

/**
 * Cooperative cancellation for one scan: once cancelled, it stays cancelled.
 */
public final class CancelToken {

    private volatile boolean cancelled;

    /** Asks the scan to stop at its next checkpoint. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

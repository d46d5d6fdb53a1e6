/*
 * Enforces per-scan limits on cancellation, items examined, elapsed time and findings emitted,
 * keeping mutable counters that ScanContext drives through checkpoint, pause and onFinding. The
 * clock starts when the constructor reads nanoClock, so time spent before the first checkpoint
 * already counts. A limit breach surfaces as BudgetExceededException and cancellation as
 * InterruptedException, both thrown out to whichever loop called checkpoint.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.time.Duration;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Wall-clock, item and finding limits for a scan, with cooperative cancellation.
 *
 * <p>It checks the {@link CancelToken} flag before charging, so a cancelled run unwinds with
 * {@link InterruptedException} on the next {@link #checkpoint()}.</p>
 */
public final class Budget {

    private final long maxNanos;
    private final long startNanos;
    private final long maxItems;
    private final int maxFindings;
    private final long pauseMillis;
    private final CancelToken cancel;
    private final LongSupplier nanoClock;
    private long items;
    private int findings;

    public Budget(
            @NonNull Duration maxDuration,
            long maxItems,
            int maxFindings,
            @NonNull CancelToken cancel,
            @NonNull LongSupplier nanoClock) {
        this(maxDuration, maxItems, maxFindings, cancel, nanoClock, Duration.ZERO);
    }

    public Budget(
            @NonNull Duration maxDuration,
            long maxItems,
            int maxFindings,
            @NonNull CancelToken cancel,
            @NonNull LongSupplier nanoClock,
            @NonNull Duration pause) {
        // The pause is truncated to whole milliseconds, so a sub-millisecond pause becomes zero
        // and is never slept.
        this.pauseMillis = pause.toMillis();
        this.cancel = Objects.requireNonNull(cancel);
        this.nanoClock = Objects.requireNonNull(nanoClock);
        this.startNanos = nanoClock.getAsLong();
        this.maxNanos = maxDuration.toNanos();
        this.maxItems = maxItems;
        this.maxFindings = maxFindings;
    }

    /**
     * Cancellation first, then items, then time.
     * @throws InterruptedException when the run has been cancelled
     * @throws BudgetExceededException when a limit is hit
     */
    public void checkpoint() throws InterruptedException {
        // Thread.interrupted() also clears the thread's interrupt flag; the interrupt is carried
        // onward by the thrown InterruptedException instead.
        if (cancel.isCancelled() || Thread.interrupted()) {
            throw new InterruptedException("Scan cancelled");
        }
        // The counter rises before the test, so with maxItems 3 the first three checkpoints pass
        // and the fourth throws, leaving itemsExamined at 4.
        items++;
        if (items > maxItems) {
            throw new BudgetExceededException("Item limit reached (" + maxItems + ")");
        }
        // The message truncates to whole seconds, so a 1500 ms limit reads as 1s.
        if (nanoClock.getAsLong() - startNanos > maxNanos) {
            throw new BudgetExceededException(
                    "Time limit reached (" + Duration.ofNanos(maxNanos).toSeconds() + "s)");
        }
    }

    /**
     * Sleeps the configured pause; no-op for the default (zero) pause. Called from
     * {@link ScanContext#checkpoint()} on the progress cadence, not per item.
     */
    void pause() throws InterruptedException {
        if (pauseMillis > 0) {
            Thread.sleep(pauseMillis);
        }
    }

    /** Charged against the finding cap; limit breach raises. */
    void onFinding() {
        // Tested before incrementing: with maxFindings 2 the first two calls count and the third
        // throws without changing findings, and a cap of zero rejects every finding.
        if (findings >= maxFindings) {
            throw new BudgetExceededException("Finding limit reached (" + maxFindings + ")");
        }
        findings++;
    }

    public long itemsExamined() {
        return items;
    }

    public int findingsEmitted() {
        return findings;
    }
}

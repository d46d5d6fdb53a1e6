/*
 * Runs the given collectors one after another, each under its own Budget and a shared cancel
 * token. Each collector's findings go into a local list, and findings the exemption predicate
 * accepts are removed and counted. At the end it hands all remaining findings and the ids of
 * cleanly completed collectors to FindingStore.recordScan in one call. It then builds a ScanRecord
 * from the per-collector outcomes. Failures inside a collector are turned into outcomes, so only
 * IOException from the store escapes.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.collector.Budget;
import io.jenkins.plugins.hygieneauditor.collector.BudgetExceededException;
import io.jenkins.plugins.hygieneauditor.collector.CancelToken;
import io.jenkins.plugins.hygieneauditor.collector.CollectorResult;
import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.collector.ProgressSink;
import io.jenkins.plugins.hygieneauditor.collector.ScanContext;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.security.Redactor;
import io.jenkins.plugins.hygieneauditor.store.FindingStore;
import io.jenkins.plugins.hygieneauditor.store.RecordResult;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes the collectors with isolation, limits, and cancellation, and merges
 * the results into the store. Pure engine: knows nothing about Jenkins lookup,
 * periodic work, or persistence — its store and clock are injected.
 *
 * <p>Isolation rules: every collector's findings are kept, but only a collector
 * that completed cleanly is reported to the store as complete; a budget stop,
 * failure or cancellation marks it incomplete, which tells the store not to
 * treat the absence of this collector's findings as fixes.
 */
public final class ScanRunner {

    private static final Logger LOGGER = Logger.getLogger(ScanRunner.class.getName());

    private final FindingStore store;
    private final Clock clock;
    /**
     * Monotonic nanosecond source, used both for collector durations and inside each Budget.
     */
    private final LongSupplier nanoClock;
    private final ProgressSink progress;
    /**
     * Findings this predicate accepts are never passed to the store, so they cannot appear as live
     * findings.
     */
    private final Predicate<Finding> exempt;

    public ScanRunner(
            @NonNull FindingStore store,
            @NonNull Clock clock,
            @NonNull LongSupplier nanoClock,
            @NonNull ProgressSink progress) {
        // With no policy given, nothing is exempt.
        this(store, clock, nanoClock, progress, f -> false);
    }

    public ScanRunner(
            @NonNull FindingStore store,
            @NonNull Clock clock,
            @NonNull LongSupplier nanoClock,
            @NonNull ProgressSink progress,
            @NonNull Predicate<Finding> exempt) {
        this.exempt = Objects.requireNonNull(exempt);
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
        this.nanoClock = Objects.requireNonNull(nanoClock);
        this.progress = Objects.requireNonNull(progress);
    }

    /**
     * Runs the given collectors sequentially. Pass at most one scan per store at
     * a time (enforced by the service).
     */
    @NonNull
    public ScanRecord run(
            @NonNull String scanId,
            @NonNull String trigger,
            @NonNull Collection<? extends HygieneCollector> collectors,
            @NonNull ScanSettings settings,
            @NonNull CancelToken cancel)
            throws IOException {
        Instant start = clock.instant();
        List<Finding> observed = new ArrayList<>();
        // Ids of collectors whose absence of findings the store may treat as resolved. Only
        // COMPLETE outcomes are added.
        Set<String> complete = new HashSet<>();
        List<CollectorOutcome> outcomes = new ArrayList<>();
        boolean cancelled = false;
        int exempted = 0;
        boolean threadInterrupted = false;

        for (HygieneCollector c : collectors) {
            String id = c.getId();
            // Once cancellation is seen, every remaining collector gets a zero-count CANCELLED
            // outcome without being called. The store write after the loop still happens.
            if (cancelled || cancel.isCancelled()) {
                cancelled = true;
                outcomes.add(new CollectorOutcome(id, CollectorOutcome.Status.CANCELLED, 0, 0, 0, "Scan cancelled"));
                continue;
            }
            // An empty enabled set in the settings allows every collector.
            if (!settings.isEnabled(id)) {
                outcomes.add(new CollectorOutcome(id, CollectorOutcome.Status.SKIPPED, 0, 0, 0, "Disabled"));
                continue;
            }
            try {
                // isApplicable runs collector code, so it is guarded too. A throw here records
                // FAILED with zero counts and moves to the next collector.
                if (!c.isApplicable()) {
                    outcomes.add(
                            new CollectorOutcome(id, CollectorOutcome.Status.SKIPPED, 0, 0, 0, "Not applicable"));
                    continue;
                }
            } catch (Exception | LinkageError e) {
                outcomes.add(failed(id, e, 0, 0, 0));
                continue;
            }

            // A new Budget for each collector, so time, item and finding limits never carry over
            // from one collector to the next.
            Budget budget = new Budget(
                    settings.perCollectorTimeout(),
                    settings.maxItemsPerCollector(),
                    settings.maxFindingsPerCollector(),
                    cancel,
                    nanoClock,
                    settings.pausePer100Items());
            List<Finding> local = new ArrayList<>();
            // The context's sink adds straight to local, so findings reported before a budget
            // stop, failure or interrupt are still kept.
            ScanContext ctx = new ScanContext(id, budget, clock, progress, local::add);
            long t0 = nanoClock.getAsLong();
            CollectorOutcome.Status status;
            String message = null;
            try {
                CollectorResult r = c.collect(ctx);
                if (r.partial()) {
                    status = CollectorOutcome.Status.PARTIAL;
                    // Collector messages are redacted and cut to 300 characters before they reach
                    // the outcome.
                    message = Redactor.redactAndTruncate(r.message(), 300);
                } else {
                    status = CollectorOutcome.Status.COMPLETE;
                }
            } catch (BudgetExceededException e) {
                status = CollectorOutcome.Status.PARTIAL;
                message = e.getMessage();
            } catch (InterruptedException e) {
                status = CollectorOutcome.Status.CANCELLED;
                message = "Scan cancelled";
                cancelled = true;
                // Restore the interrupt unless cancellation was the cause.
                threadInterrupted = !cancel.isCancelled();
            } catch (Exception | LinkageError e) {
                status = CollectorOutcome.Status.FAILED;
                message = Redactor.describe(e);
                LOGGER.log(Level.WARNING, "Collector {0} failed: {1}", new Object[] {id, message});
            }
            // Truncates to whole milliseconds. For example, 2,500,000 ns becomes 2 ms.
            long millis = (nanoClock.getAsLong() - t0) / 1_000_000L;
            for (Finding f : local) {
                // Exempted findings still count in this outcome's findings number (local.size()),
                // but not in observed. For example, 5 reported with 2 exempt gives findings=5, 3
                // passed to the store and exempted raised by 2.
                if (exempt.test(f)) {
                    exempted++; // exception approved: not tracked as a live finding
                } else {
                    observed.add(f);
                }
            }
            if (status == CollectorOutcome.Status.COMPLETE) {
                complete.add(id);
            }
            outcomes.add(new CollectorOutcome(id, status, budget.itemsExamined(), local.size(), millis, message));
        }

        Instant end = clock.instant();
        // Runs even after cancellation or failures. Incomplete collectors are left out of
        // complete, so their missing findings are not treated as resolved.
        RecordResult changes = store.recordScan(observed, complete, end);
        // Deferred until after the store write, so the store runs without a pending interrupt
        // flag.
        if (threadInterrupted) {
            Thread.currentThread().interrupt();
        }
        // For example, outcomes COMPLETE, SKIPPED give COMPLETED. COMPLETE, FAILED gives PARTIAL.
        // Any cancellation gives CANCELLED, whatever the other outcomes.
        ScanRecord.State state = cancelled
                ? ScanRecord.State.CANCELLED
                : outcomes.stream().allMatch(o -> o.status() == CollectorOutcome.Status.COMPLETE
                        || o.status() == CollectorOutcome.Status.SKIPPED)
                        ? ScanRecord.State.COMPLETED
                        : ScanRecord.State.PARTIAL;
        return new ScanRecord(scanId, trigger, start, end, state, outcomes, changes, exempted);
    }

    private static CollectorOutcome failed(String id, Throwable e, long items, int findings, long millis) {
        return new CollectorOutcome(id, CollectorOutcome.Status.FAILED, items, findings, millis, Redactor.describe(e));
    }
}

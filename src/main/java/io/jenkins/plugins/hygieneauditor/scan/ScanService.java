/*
 * Coordinates scans for the plugin. start filters and orders the collectors, claims the single
 * active slot under a lock, and hands the work to a lazily created single worker thread. That
 * thread runs a ScanRunner as the system identity, appends a persistent history entry, adds the
 * record to the bounded in-memory history, frees the active slot, and only then completes the
 * caller's future and sends notifications. cancel, status, history and lastScan read or signal the
 * same locked state. A shutdown hook cancels any running scan and stops the worker.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.init.Terminator;
import hudson.security.ACL;
import hudson.security.ACLContext;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.collector.CancelToken;
import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.notify.NotificationService;
import io.jenkins.plugins.hygieneauditor.rest.FindingService;
import io.jenkins.plugins.hygieneauditor.security.Redactor;
import io.jenkins.plugins.hygieneauditor.store.CollectorSummary;
import io.jenkins.plugins.hygieneauditor.store.FindingStore;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;
import io.jenkins.plugins.hygieneauditor.store.ScanHistoryEntry;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

/**
 * The scan coordinator: one scan at a time, cooperative cancellation, live
 * status, and bounded "last scan" history. Owns the scan worker thread and
 * releases it at shutdown.
 */
@Extension
public class ScanService {

    private static final Logger LOGGER = Logger.getLogger(ScanService.class.getName());

    /** Size of the bounded in-memory scan history. */
    private static final int HISTORY = 20;

    /**
     * Mutable bookkeeping for the one running scan. It holds the cancel token and result future
     * handed to callers, plus per-collector progress counters.
     */
    private static final class Active {
        final String scanId;
        final String trigger;
        final Instant startedAt;
        final List<String> collectors;
        final CancelToken cancel = new CancelToken();
        final CompletableFuture<ScanRecord> result = new CompletableFuture<>();
        /**
         * Concurrent because the worker thread writes it through the progress sink without taking
         * the lock, while status() copies it.
         */
        final Map<String, Long> progress = new ConcurrentHashMap<>();

        Active(String scanId, String trigger, Instant startedAt, List<String> collectors) {
            this.scanId = scanId;
            this.trigger = trigger;
            this.startedAt = startedAt;
            this.collectors = collectors;
        }
    }

    /**
     * Guards active, history and executor. Readers and the worker both synchronize on it.
     */
    private final Object lock = new Object();
    private Active active;
    private final Deque<ScanRecord> history = new ArrayDeque<>();
    private ExecutorService executor;

    @NonNull
    public static ScanService get() {
        return ExtensionList.lookupSingleton(ScanService.class);
    }

    /**
     * Starts an asynchronous scan. The single guard: only one scan runs at a
     * time; a second request receives {@link ScanAlreadyRunningException}
     * carrying the in-flight handle.
     */
    @NonNull
    public Handle start(@NonNull ScanRequest request) throws ScanAlreadyRunningException, IOException {
        FindingStore store = FindingStoreHolder.get().store();
        HygieneAuditorConfiguration cfg = HygieneAuditorConfiguration.get();
        // An empty category set keeps every category. Sorting by id gives a fixed run order from
        // one scan to the next.
        List<HygieneCollector> collectors = HygieneCollector.all().stream()
                .filter(c -> request.categories().isEmpty()
                        || request.categories().contains(c.getCategory()))
                .filter(c -> cfg.isCollectorEnabled(c.getId()))
                .sorted(Comparator.comparing(HygieneCollector::getId))
                .collect(Collectors.toList());
        // Checked before taking the lock, so an unusable request never occupies the active slot.
        if (collectors.isEmpty()) {
            throw new IllegalArgumentException("No enabled collector matches the requested categories");
        }

        synchronized (lock) {
            // This single check under the lock is what keeps scans from overlapping. The slot is
            // cleared only by run, on success or failure.
            if (active != null) {
                throw new ScanAlreadyRunningException(active.result);
            }
            Active a = new Active(UUID.randomUUID().toString(), request.trigger(), Instant.now(),
                    collectors.stream().map(HygieneCollector::getId).toList());
            active = a;
            // Created on first use and kept for later scans. One thread means that even if the
            // guard were bypassed, runs would queue instead of overlapping.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Hygiene Auditor scan");
                    t.setDaemon(true);
                    // The scan is background work: run it behind other threads.
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
            }
            // Each scan gets a new runner bound to its own Active, so progress updates go to this
            // scan's counters only.
            ScanRunner runner = new ScanRunner(store, Clock.systemUTC(), System::nanoTime,
                    (id, n) -> a.progress.put(id, n), cfg.ignorePolicy()::isExempt);
            executor.execute(() -> run(a, runner, collectors));
            return new Handle(a.scanId, a.cancel, a.result);
        }
    }

    private void run(Active a, ScanRunner runner, List<HygieneCollector> collectors) {
        // Collectors run as the system identity, whatever identity requested the scan.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            // Always runs with ScanSettings.defaults(), whose empty enabled set defers enabling
            // entirely to the configuration filter applied in start.
            ScanRecord record = runner.run(a.scanId, a.trigger, collectors, ScanSettings.defaults(), a.cancel);
            // Done before the in-memory update and outside the lock. Its failures are logged and
            // do not fail the scan.
            recordHistory(record);
            synchronized (lock) {
                history.addFirst(record);
                while (history.size() > HISTORY) {
                    history.removeLast();
                }
                // Cleared before the future completes, so a caller reacting to the result can
                // start the next scan at once.
                active = null;
            }
            LOGGER.log(Level.INFO, "Hygiene scan {0} ({1}) finished: {2}, changes {3}",
                    new Object[] {record.scanId(), record.trigger(), record.state(), record.changes()});
            a.result.complete(record);
            // Runs after the future completes. If it throws, the catch below leaves the slot alone
            // when a next scan already holds it, and completeExceptionally has no effect on a
            // future that is already complete.
            NotificationService.dispatch(record);
        } catch (IOException | RuntimeException | Error e) {
            synchronized (lock) {
                if (active == a) {
                    active = null;
                }
            }
            LOGGER.log(Level.WARNING, "Hygiene scan {0} failed: {1}",
                    new Object[] {a.scanId, Redactor.describe(e)});
            a.result.completeExceptionally(e);
        }
    }

    private void recordHistory(ScanRecord record) {
        try {
            // Counts cover every finding now in the store, not only this scan's. Enum keys are
            // stored by name, in the order the counts map gives.
            FindingService.Counts counts =
                    FindingService.counts(FindingStoreHolder.get().store().all());
            Map<String, Integer> cat = new LinkedHashMap<>();
            counts.byCategory().forEach((k, v) -> cat.put(k.name(), v));
            Map<String, Integer> sev = new LinkedHashMap<>();
            counts.bySeverity().forEach((k, v) -> sev.put(k.name(), v));
            FindingStoreHolder.get().history().append(new ScanHistoryEntry(
                    record.scanId(), record.trigger(), record.end(), record.state().name(), cat, sev,
                    record.outcomes().stream().map(o -> new CollectorSummary(o.collectorId(),
                            o.status().name(), o.itemsExamined(), o.findings())).toList()));
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not record scan history: {0}", e.getClass().getName());
        }
    }

    /** Requests cooperative cancellation of the running scan; false when idle. */
    public boolean cancel() {
        synchronized (lock) {
            if (active == null) {
                return false;
            }
            // Only signals the token. The scan stops when the runner or a budget next checks it,
            // and active stays set until run finishes.
            active.cancel.cancel();
            return true;
        }
    }

    /** Live status of the running scan, if any. */
    @NonNull
    public Optional<ScanStatus> status() {
        synchronized (lock) {
            if (active == null) {
                return Optional.empty();
            }
            // ScanStatus copies the collector ids and progress map, so callers get a snapshot that
            // later progress does not change.
            return Optional.of(new ScanStatus(active.scanId, active.trigger, active.startedAt,
                    Set.copyOf(active.collectors), active.progress, active.cancel.isCancelled()));
        }
    }

    /** Recent completed scans, newest first (bounded). */
    @NonNull
    public List<ScanRecord> history() {
        synchronized (lock) {
            // Newest first, because run adds with addFirst. Holds at most 20 entries.
            return List.copyOf(history);
        }
    }

    @CheckForNull
    public ScanRecord lastScan() {
        synchronized (lock) {
            // Null until the first scan succeeds since startup, because history is kept in memory
            // only.
            return history.peekFirst();
        }
    }

    @Terminator
    public static void shutdown() {
        Jenkins j = Jenkins.getInstanceOrNull();
        if (j == null) {
            return;
        }
        // Looks the service up as an optional extension, so shutdown works even when it was never
        // registered.
        ScanService s = ExtensionList.lookup(ScanService.class).stream().findFirst().orElse(null);
        if (s != null) {
            synchronized (s.lock) {
                if (s.active != null) {
                    // The token is cancelled before the worker is interrupted. If the interrupt
                    // surfaces in the runner as InterruptedException, the token is already
                    // cancelled and the interrupt is not re-raised.
                    s.active.cancel.cancel();
                }
                if (s.executor != null) {
                    s.executor.shutdownNow();
                }
            }
        }
    }

    /** Identity of the started scan and its control handles. */
    public record Handle(String scanId, CancelToken cancel, CompletableFuture<ScanRecord> result) {}
}

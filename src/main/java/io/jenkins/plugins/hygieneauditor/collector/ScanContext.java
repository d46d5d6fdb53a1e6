/*
 * Binds one collector id to a Budget, a Clock, a ProgressSink and a finding consumer, so
 * collectors only ever call checkpoint and emit. checkpoint charges the budget before deciding on
 * a heartbeat, and emit charges the finding cap before building and delivering the finding, so
 * anything over a limit throws before it reaches the sink.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.FindingCandidate;

import java.time.Clock;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A collector's view of one scan: budget checkpoints, progress, and the finding sink. Built per
 * collector, so every emitted finding carries that collector's id.
 */
public final class ScanContext {

    private static final int PROGRESS_EVERY = 100;

    private final String collectorId;
    private final Budget budget;
    private final Clock clock;
    private final ProgressSink progress;
    private final Consumer<Finding> sink;

    public ScanContext(
            @NonNull String collectorId,
            @NonNull Budget budget,
            @NonNull Clock clock,
            @NonNull ProgressSink progress,
            @NonNull Consumer<Finding> sink) {
        this.collectorId = Objects.requireNonNull(collectorId);
        this.budget = Objects.requireNonNull(budget);
        this.clock = Objects.requireNonNull(clock);
        this.progress = Objects.requireNonNull(progress);
        this.sink = Objects.requireNonNull(sink);
    }

    /**
     * Charge one unit of work. Cancellation and item/time limits are enforced here; every
     * {@value #PROGRESS_EVERY} items the progress heartbeat is emitted and the budget pause taken.
     */
    public void checkpoint() throws InterruptedException {
        budget.checkpoint();
        // The budget has already counted this item, so heartbeats and pauses fall on items 100,
        // 200, 300 and so on; a collector that examines 99 items sends none.
        if (budget.itemsExamined() % PROGRESS_EVERY == 0) {
            progress.update(collectorId, budget.itemsExamined());
            budget.pause();
        }
    }

    /** Emits a finding attributed to this collector, charged against the finding limit. */
    public void emit(@NonNull FindingCandidate candidate) {
        budget.onFinding();
        // Each finding is stamped with this context's clock at the moment of emission.
        sink.accept(Finding.observed(candidate, collectorId, clock.instant()));
    }

    @NonNull
    public Clock clock() {
        return clock;
    }

    public long itemsExamined() {
        return budget.itemsExamined();
    }
}

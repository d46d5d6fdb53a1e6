/*
 * Holds the immutable result of one finished scan. It records the trigger, the start and end
 * instants, the overall state, one outcome per collector, the store's change summary and how many
 * findings the ignore policy dropped.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.store.RecordResult;

import java.time.Instant;
import java.util.List;

/**
 * The immutable summary of one scan, retained as "last scan" status and in the
 * scan history. Collector outcomes make incomplete coverage explicit.
 */
public record ScanRecord(
        @NonNull String scanId,
        @NonNull String trigger,
        @NonNull Instant start,
        @NonNull Instant end,
        @NonNull State state,
        @NonNull List<CollectorOutcome> outcomes,
        @NonNull RecordResult changes,
        int exemptedByPolicy) {

    /**
     * ScanRunner picks the state. CANCELLED wins whenever any collector saw cancellation.
     * Otherwise any PARTIAL or FAILED outcome makes the whole scan PARTIAL.
     */
    public enum State {
        /** Ran; every collector completed or was skipped. */
        COMPLETED,
        /** Ran; at least one collector reported gaps in its coverage. */
        PARTIAL,
        /** Cancelled by operator or shutdown before completing. */
        CANCELLED
    }

    @Override
    @NonNull
    public String scanId() {
        return scanId;
    }

    @Override
    @NonNull
    public String trigger() {
        return trigger;
    }

    @Override
    @NonNull
    public Instant start() {
        return start;
    }

    @Override
    @NonNull
    public Instant end() {
        return end;
    }

    @Override
    @NonNull
    public State state() {
        return state;
    }

    @Override
    @NonNull
    public List<CollectorOutcome> outcomes() {
        return outcomes;
    }

    @Override
    @NonNull
    public RecordResult changes() {
        return changes;
    }

    public ScanRecord {
        // Stored as an immutable copy, so later changes to the runner's list cannot change a
        // record that is already in history. List.copyOf rejects a null list or null elements.
        outcomes = List.copyOf(outcomes);
    }
}

/*
 * Describes how one collector fared in a scan: how it ended, items examined, findings produced,
 * time taken in milliseconds and an optional short message. The runner creates one per collector,
 * and ScanRecord keeps the full list.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Per-collector scan telemetry recorded alongside the finding ledger so coverage
 * gaps are explicit and auditable. Carries counts and short messages only.
 */
public record CollectorOutcome(
        @NonNull String collectorId,
        @NonNull Status status,
        long itemsExamined,
        int findings,
        long durationMillis,
        @CheckForNull String message) {

    /**
     * The runner sets COMPLETE only when collect returns a non-partial result. A budget stop or a
     * partial result gives PARTIAL, an InterruptedException gives CANCELLED, and any other
     * Exception or LinkageError gives FAILED.
     */
    public enum Status {
        /** Ran to completion and reported it was exhaustive. */
        COMPLETE,
        /** Ran but may not have seen everything (budget exceeded or partial result). */
        PARTIAL,
        /** Threw; the reason is redacted. */
        FAILED,
        /** Not executed (disabled or not applicable). */
        SKIPPED,
        /** Scan cancelled before or during this collector. */
        CANCELLED
    }

    @Override
    @CheckForNull
    public String message() {
        return message;
    }

    @Override
    @NonNull
    public String collectorId() {
        return collectorId;
    }

    @Override
    @NonNull
    public Status status() {
        return status;
    }
}

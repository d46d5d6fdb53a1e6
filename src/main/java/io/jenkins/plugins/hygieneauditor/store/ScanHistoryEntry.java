/*
 * Immutable snapshot of one finished scan: its id, trigger, end time, state, open counts per
 * category and per severity, and per-collector summaries. ScanHistoryStore builds and persists
 * these. totalOpen derives its total from the category map alone.
 */
package io.jenkins.plugins.hygieneauditor.store;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * One completed scan's footprint, kept so the dashboard can chart open-finding movement over time
 * without re-walking every finding.
 */
public record ScanHistoryEntry(@NonNull String scanId, @NonNull String trigger, @NonNull Instant end,
        @NonNull String state, @NonNull Map<String, Integer> openByCategory,
        @NonNull Map<String, Integer> openBySeverity, @NonNull List<CollectorSummary> collectors) {

    /** Compact constructor — keeps the maps and the collector list immutable. */
    public ScanHistoryEntry {
        // Map.copyOf rejects null keys and values, so a map holding a null count fails here, at
        // construction.
        openByCategory = Map.copyOf(openByCategory);
        openBySeverity = Map.copyOf(openBySeverity);
        collectors = List.copyOf(collectors);
    }

    /** Constructor for an entry without per-collector summaries. */
    public ScanHistoryEntry(@NonNull String scanId, @NonNull String trigger, @NonNull Instant end,
            @NonNull String state, @NonNull Map<String, Integer> openByCategory,
            @NonNull Map<String, Integer> openBySeverity) {
        this(scanId, trigger, end, state, openByCategory, openBySeverity, List.of());
    }

    /** Total open findings across all categories at this scan. */
    public int totalOpen() {
        // Sums only the category counts, e.g. {A=2, B=3} gives 5; the severity map is not
        // consulted.
        return openByCategory.values().stream().mapToInt(Integer::intValue).sum();
    }
}

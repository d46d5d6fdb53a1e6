/*
 * Holds a snapshot of the running scan for status queries. It is built under ScanService's lock
 * from the active scan's id, trigger, start instant, collector ids, progress map and cancel flag.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

/**
 * Live status of the running scan: which collectors are involved and lightweight
 * progress counters (items examined per collector). Counters only, never
 * findings.
 */
public record ScanStatus(
        @NonNull String scanId,
        @NonNull String trigger,
        @NonNull Instant startedAt,
        @NonNull Set<String> collectors,
        @NonNull Map<String, Long> itemsExamined,
        boolean cancelling) {

    @Override
    @NonNull
    public String scanId() { return scanId; }

    @Override
    @NonNull
    public String trigger() { return trigger; }

    @Override
    @NonNull
    public Instant startedAt() { return startedAt; }

    @Override
    @NonNull
    public Set<String> collectors() { return collectors; }

    @Override
    @NonNull
    public Map<String, Long> itemsExamined() { return itemsExamined; }

    public ScanStatus {
        // Both collections are copied, so the live progress map can keep changing without
        // affecting this snapshot. The copies reject null keys and values.
        collectors = Set.copyOf(collectors);
        itemsExamined = Map.copyOf(itemsExamined);
    }
}

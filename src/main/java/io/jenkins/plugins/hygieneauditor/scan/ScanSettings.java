/*
 * Holds per-run limits: which collector ids may run, the time, item and finding caps applied to
 * each collector's Budget, and a pacing pause also passed to Budget. The scan service always uses
 * defaults(), so other values come from direct construction, such as in tests.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.time.Duration;
import java.util.Set;

/**
 * Settings for one scan run: which collectors are enabled and their limits.
 * A value object decoupled from the global configuration so the engine stays
 * testable.
 */
public record ScanSettings(
        @NonNull Set<String> enabledCollectorIds,
        @NonNull Duration perCollectorTimeout,
        long maxItemsPerCollector,
        int maxFindingsPerCollector,
        @NonNull Duration pausePer100Items) {

    public ScanSettings(
            @NonNull Set<String> enabledCollectorIds,
            @NonNull Duration perCollectorTimeout,
            long maxItemsPerCollector,
            int maxFindingsPerCollector) {
        // Pacing is off by default in this shorter form.
        this(enabledCollectorIds, perCollectorTimeout, maxItemsPerCollector, maxFindingsPerCollector, Duration.ZERO);
    }

    public ScanSettings {
        enabledCollectorIds = Set.copyOf(enabledCollectorIds);
        // Timeout, item cap and finding cap must all be positive. Zero or negative values fail at
        // construction. The pause is not checked here.
        if (perCollectorTimeout.isNegative() || perCollectorTimeout.isZero()
                || maxItemsPerCollector < 1 || maxFindingsPerCollector < 1) {
            throw new IllegalArgumentException("Limits must be positive");
        }
    }

    public static ScanSettings defaults() {
        // An empty enabled set allows every collector. Each collector gets 10 minutes, 1,000,000
        // items and 10,000 findings, with a 5 ms pause value.
        return new ScanSettings(
                Set.of(), Duration.ofMinutes(10), 1_000_000, 10_000, Duration.ofMillis(5));
    }

    /** Enabled ∧ applicable check is the caller's; this is the config half. */
    public boolean isEnabled(@NonNull String collectorId) {
        // For example, an empty set allows "x". The set {"a"} rejects "x" and allows "a".
        return enabledCollectorIds.isEmpty() || enabledCollectorIds.contains(collectorId);
    }

    @Override
    @NonNull
    public Set<String> enabledCollectorIds() {
        return enabledCollectorIds;
    }

    @Override
    @NonNull
    public Duration perCollectorTimeout() {
        return perCollectorTimeout;
    }

    @Override
    @NonNull
    public Duration pausePer100Items() {
        return pausePer100Items;
    }
}

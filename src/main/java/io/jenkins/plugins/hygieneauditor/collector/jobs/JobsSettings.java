/*
 * Holds the validated thresholds, in days, for the job rules. The compact constructor rejects a
 * stale or disabled threshold below 1 and a negative grace period, so the collector can rely on
 * those ranges.
 */
package io.jenkins.plugins.hygieneauditor.collector.jobs;

/**
 * The thresholds behind the job rules.
 *
 * @param disabledDays disabled for longer (measured from configuration modification) than this
 */
public record JobsSettings(int staleDays, int neverBuiltGraceDays, int disabledDays) {

    public JobsSettings {
        if (staleDays < 1 || neverBuiltGraceDays < 0 || disabledDays < 1) {
            throw new IllegalArgumentException("Invalid thresholds");
        }
    }

    public static JobsSettings defaults() {
        return new JobsSettings(365, 30, 180);
    }
}

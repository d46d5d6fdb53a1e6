/*
 * Holds the single agents threshold, validated on construction so collectors never see a
 * non-positive day count.
 */
package io.jenkins.plugins.hygieneauditor.collector.agents;

/**
 * Per-collector settings for the agents scanner.
 *
 * @param offlineDays offline duration in days at or above which an agent is reported; must be
 *                    positive
 */
public record AgentsSettings(int offlineDays) {

    /**
     * Runs on every construction path, including defaults(); zero or a negative value throws
     * IllegalArgumentException.
     */
    public AgentsSettings {
        if (offlineDays < 1) {
            throw new IllegalArgumentException("offlineDays must be positive");
        }
    }

    public static AgentsSettings defaults() {
        return new AgentsSettings(30);
    }
}

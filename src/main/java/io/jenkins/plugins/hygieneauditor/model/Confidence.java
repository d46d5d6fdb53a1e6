/*
 * Ranks certainty by declaration order, with a downgrade that never drops below LOW.
 */
package io.jenkins.plugins.hygieneauditor.model;

/**
 * How sure the auditor is that a finding is real and not a false positive.
 *
 * <p>Ordered LOW &lt; MEDIUM &lt; HIGH.
 */
public enum Confidence {
    LOW,
    MEDIUM,
    HIGH;

    /**
     * Lowers the confidence by the given number of steps, flooring at LOW. Negative steps are
     * treated as zero.
     */
    public Confidence downgrade(int steps) {
        // Example: HIGH.downgrade(1) is MEDIUM, LOW.downgrade(3) stays LOW, and HIGH.downgrade(-2)
        // stays HIGH.
        return values()[Math.max(0, ordinal() - Math.max(0, steps))];
    }
}

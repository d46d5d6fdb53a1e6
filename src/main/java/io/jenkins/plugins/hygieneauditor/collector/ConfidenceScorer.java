/*
 * Maps an evidence list to a Confidence level by summing its weights against two thresholds, then
 * applying the caller's caveat count.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Evidence;

import java.util.List;

/**
 * Calibrates confidence from the sum of evidence weights; caveats downgrade the result.
 */
public final class ConfidenceScorer {

    public static final int HIGH_THRESHOLD = 70;
    public static final int MEDIUM_THRESHOLD = 40;

    private ConfidenceScorer() {}

    @NonNull
    public static Confidence score(@NonNull List<Evidence> evidence, int caveats) {
        int sum = evidence.stream().mapToInt(Evidence::weight).sum();
        // Negative weights lower the sum: 60 alone is MEDIUM, 60 plus 15 is HIGH, 60 minus 30
        // gives 30 and LOW; an empty list sums to zero, also LOW.
        Confidence base = sum >= HIGH_THRESHOLD
            ? Confidence.HIGH
            : sum >= MEDIUM_THRESHOLD ? Confidence.MEDIUM : Confidence.LOW;
        return base.downgrade(caveats);
    }
}

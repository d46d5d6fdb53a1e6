/*
 * Validated pair of caps on retained findings; the constructor rejects bad values, so every
 * instance, defaults included, is usable as-is.
 */
package io.jenkins.plugins.hygieneauditor.store;

/**
 * Size/time caps for retained findings.
 *
 * @param maxFindings           max findings retained overall, at least 1
 * @param resolvedRetentionDays days a resolved finding is kept, not negative
 */
public record RetentionPolicy(int maxFindings, int resolvedRetentionDays) {

    public RetentionPolicy {
        // For example, maxFindings 0 or days -1 throws; zero days is allowed.
        if (maxFindings < 1 || resolvedRetentionDays < 0) {
            throw new IllegalArgumentException("Invalid retention policy");
        }
    }

    /** Default caps. */
    public static RetentionPolicy defaults() {
        return new RetentionPolicy(50_000, 30);
    }
}

/*
 * Value a collector returns from collect: complete() carries no message, partial(message) carries
 * the reason it stopped early.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Outcome of one collector. {@code partial} means the collector itself knows it stopped early.
 */
public record CollectorResult(boolean partial, @CheckForNull String message) {

    public static CollectorResult complete() {
        return new CollectorResult(false, null);
    }

    public static CollectorResult partial(String message) {
        return new CollectorResult(true, message);
    }

    /**
     * Null for complete results.
     */
    @CheckForNull
    public String message() {
        return message;
    }
}

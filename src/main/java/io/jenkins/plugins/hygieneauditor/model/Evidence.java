/*
 * Stores one item of evidence for a finding, normalised entirely in the compact constructor so
 * every instance holds text that has passed the Redactor and fits the length bounds, with a weight
 * inside the allowed range. Finding also builds one of these to summarise evidence it drops.
 */
package io.jenkins.plugins.hygieneauditor.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.security.Redactor;

import java.util.Objects;

/**
 * One piece of evidence backing a finding's reason. Treated as data, never as instructions.
 *
 * <p>On construction the {@code source} and {@code text} are passed through the
 * {@link Redactor redaction pipeline} and truncated to {@link #MAX_SOURCE} and
 * {@link #MAX_TEXT} characters respectively, as defence-in-depth for values that will be
 * persisted and rendered.
 *
 * @param source where the evidence came from (e.g. a config file or API path)
 * @param text   the evidence itself
 * @param weight how much this item argues FOR (+) or AGAINST (-) the finding, clamped to {@code -100..100}
 */
public record Evidence(@NonNull String source, @NonNull String text, int weight) {

    public static final int MAX_TEXT = 500;
    public static final int MAX_SOURCE = 64;

    public Evidence {
        // Null checks come first so a missing value fails with a named NullPointerException before
        // any redaction runs.
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(text, "text");
        source = Redactor.redactAndTruncate(source, MAX_SOURCE);
        text = Redactor.redactAndTruncate(text, MAX_TEXT);
        // Example: a weight of 250 is stored as 100 and -300 as -100.
        weight = Math.max(-100, Math.min(100, weight));
    }
}

/*
 * Validates and normalises what a collector reports before it becomes a Finding: the type must
 * match a fixed dotted pattern, evidence is copied and the suggested action is redacted and
 * bounded. It carries no id, timestamps or status; Finding.observed adds those.
 */
package io.jenkins.plugins.hygieneauditor.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.security.Redactor;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * What a {@code Collector} reports: a deterministic (type, subject) plus the evidence for it.
 * Turned into a stored {@link Finding}, which assigns the stable id, timestamps,
 * and status — collectors never choose a status.
 */
public record FindingCandidate(
        @NonNull String type,
        @NonNull Category category,
        @NonNull Subject subject,
        @NonNull Severity severity,
        @NonNull Confidence confidence,
        @NonNull List<Evidence> evidence,
        @NonNull String suggestedAction) {

    /** Finding types are dotted lowercase identifiers with at least two segments. */
    private static final Pattern TYPE =
            Pattern.compile("[a-z][a-z0-9]*(\\.[a-z][a-z0-9_]*)+");

    /** Validates the finding type and copies the evidence list. */
    public FindingCandidate {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(confidence, "confidence");
        Objects.requireNonNull(suggestedAction, "suggestedAction");
        // Examples: jobs.stale and agents.offline_long match, while jobs (no second segment),
        // Jobs.stale (uppercase) and my_cat.x (underscore in the first segment) are rejected.
        if (!TYPE.matcher(type).matches()) {
            throw new IllegalArgumentException("Invalid finding type: " + type);
        }
        // Only a copy is kept, so later edits to the collector's list have no effect; the 25-item
        // cap is applied when a Finding is built, not here.
        evidence = List.copyOf(Objects.requireNonNull(evidence, "evidence"));
        // Suggested actions get the same redaction + length bound as Evidence text.
        suggestedAction = Redactor.redactAndTruncate(suggestedAction, Evidence.MAX_TEXT);
    }
}

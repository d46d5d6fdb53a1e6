/*
 * Identifies the entity a finding is about and validates it on construction, so ids derived from
 * kind and full name are always built from well-formed parts. The display name falls back to the
 * full name when missing.
 */
package io.jenkins.plugins.hygieneauditor.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * What a finding is about. A stable target — never a page, view, or tab.
 *
 * <p>Identity is {@code (kind, fullName)}. {@code displayName} exists for human presentation
 * only and must not be used in any identity key.
 */
public record Subject(@NonNull String kind, @NonNull String fullName, @NonNull String displayName) {

    /** Kinds describe the entity, e.g. {@code "job"}. Lowercase identifiers only. */
    private static final Pattern KIND =
            Pattern.compile("[a-z][a-z0-9_]{0,31}");

    /** Defensive cap so one absurd name cannot break the store or the UI. */
    public static final int MAX_NAME = 1024;

    public Subject {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(fullName, "fullName");
        // Kinds are 1 to 32 characters starting with a lowercase letter: job passes, while Job,
        // 1job or a 33-character kind fail.
        if (!KIND.matcher(kind).matches()) {
            throw new IllegalArgumentException("Invalid subject kind: " + kind);
        }
        // A 1025-character or whitespace-only full name throws rather than being cut or defaulted.
        if (fullName.isBlank() || fullName.length() > MAX_NAME) {
            throw new IllegalArgumentException("Subject fullName must be 1.." + MAX_NAME + " characters");
        }
        // displayName is not null-checked but defaulted, so null, empty or whitespace-only values
        // all become fullName.
        displayName = displayName == null || displayName.isBlank() ? fullName : displayName;
    }

    public static Subject of(@NonNull String kind, @NonNull String fullName, @CheckForNull String displayName) {
        return new Subject(kind, fullName, displayName == null ? fullName : displayName);
    }
}

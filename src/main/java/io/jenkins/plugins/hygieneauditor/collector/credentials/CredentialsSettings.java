/*
 * Validated scan limits for the credentials collector: staleUseDays must be at least 1 and
 * maxFileBytes at least 1024, otherwise construction fails.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

/** Snapshot of the credentials collector settings used by one scan. */
public record CredentialsSettings(
        /** A credential used within this many days is not reported. */
        int staleUseDays,
        /** Files larger than this are not read (counted as unscanned). */
        long maxFileBytes) {

    /** @throws IllegalArgumentException for out-of-range values */
    public CredentialsSettings {
        if (staleUseDays < 1 || maxFileBytes < 1024) {
            throw new IllegalArgumentException("Invalid settings");
        }
    }

    public static CredentialsSettings defaults() {
        // Defaults: 180 days and 50 MiB, that is 52,428,800 bytes.
        return new CredentialsSettings(180, 50L * 1024 * 1024);
    }
}

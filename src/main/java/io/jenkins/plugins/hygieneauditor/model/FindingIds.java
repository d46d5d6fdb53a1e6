/*
 * Turns a finding's type and its subject's kind and full name into a fixed-length hex id, so one
 * problem on one subject keeps the same id across scans and restarts. The display name never
 * enters the hash.
 */
package io.jenkins.plugins.hygieneauditor.model;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Derives stable finding identifiers so findings can be tracked across scans by key. */
public final class FindingIds {

    private FindingIds() {}

    /** Stable id for a finding of {@code type} about {@code subject}. */
    @NonNull
    public static String of(@NonNull String type, @NonNull Subject subject) {
        return of(type, subject.kind(), subject.fullName());
    }

    /** Stable id from raw parts. */
    @NonNull
    public static String of(@NonNull String type, @NonNull String kind, @NonNull String fullName) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Parts are joined with a vertical bar and hashed as UTF-8; e.g. type jobs.stale, kind
            // job and name folder/a hash the string jobs.stale|job|folder/a, and the first 16
            // bytes become 32 hex characters.
            byte[] hash = md.digest((type + "|" + kind + "|" + fullName)
                    .getBytes(StandardCharsets.UTF_8));
            // First 128 bits of the hash, hex-encoded.
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e); // cannot happen on a JVM
        }
    }
}

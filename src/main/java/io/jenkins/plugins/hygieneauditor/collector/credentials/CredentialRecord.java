/*
 * Immutable value describing one credential's location, type, scope and last use, keyed by
 * subjectFullName for de-duplication during the inventory walk.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.time.Instant;

/**
 * A scan-time snapshot of one credential. Secret values are never included; {@code ownerPath} is
 * the full name of the owning item (empty for the Jenkins root).
 */
public record CredentialRecord(
        @NonNull String ownerPath,
        @NonNull String domain,
        @NonNull String id,
        @NonNull String typeName,
        @NonNull String scope,
        boolean tracking,
        @CheckForNull Instant lastUsed) {

    /** Unique key built from owner path, domain and id. */
    @NonNull
    public String subjectFullName() {
        // Owner team/app, domain _ and id deploy give team/app:_:deploy; a root credential gives
        // :_:deploy.
        return ownerPath + ":" + domain + ":" + id;
    }

    /** Human-readable label with id, owner and domain. */
    @NonNull
    public String displayName() {
        // The empty owner shows as Jenkins and the _ domain as global, so a root credential deploy
        // reads deploy (Jenkins, domain global).
        return id + " (" + (ownerPath.isEmpty() ? "Jenkins" : ownerPath)
                + ", domain " + ("_".equals(domain) ? "global" : domain) + ")";
    }

    @NonNull
    public String ownerPath() {
        return ownerPath;
    }

    @NonNull
    public String domain() {
        return domain;
    }

    @NonNull
    public String id() {
        return id;
    }

    @NonNull
    public String typeName() {
        return typeName;
    }

    @NonNull
    public String scope() {
        return scope;
    }

    @CheckForNull
    public Instant lastUsed() {
        return lastUsed;
    }
}

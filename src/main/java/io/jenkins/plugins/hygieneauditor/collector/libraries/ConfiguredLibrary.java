/*
 * Describes one shared library configuration, global or set on a folder, with helpers that key it,
 * test whether a job can see it, and label it for evidence text.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/** One configured library, from wherever it is configured. {@code ownerPath} is {@code ""} for a global one. */
record ConfiguredLibrary(@NonNull String ownerPath, @NonNull String name, @CheckForNull String defaultVersion,
        boolean implicit) {

    @NonNull
    String key() {
        // A global library keys as ":name", so it cannot collide with a folder library of the same
        // name.
        return ownerPath + ":" + name;
    }

    /** Whether this configuration is visible to {@code jobFullName} — global ones are visible to every job. */
    boolean covers(@NonNull String jobFullName) {
        // The trailing slash keeps folder "a/b" from covering "a/bc/x". The folder itself is not
        // covered, only the items beneath it.
        return ownerPath.isEmpty() || jobFullName.startsWith(ownerPath + "/");
    }

    /** Where this configuration comes from, for evidence text. */
    @NonNull
    String display() {
        return ownerPath.isEmpty() ? name + " (Jenkins)" : name + " (folder " + ownerPath + ")";
    }
}

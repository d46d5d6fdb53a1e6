/*
 * Maps a finding's subject kind and colon-separated full name to the folder path and to the name
 * that IgnoreRule matches its subject pattern against. Both methods switch on the kind string;
 * unknown kinds get no folder and their full name as the match name.
 */
package io.jenkins.plugins.hygieneauditor.policy;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Finding;

/**
 * Decodes where a {@link Finding}'s subject lives and which name a subject
 * pattern is matched against. The subject's full name is a colon-separated
 * string whose shape varies by kind.
 */
public final class SubjectPaths {

    private SubjectPaths() {}

    /**
     * The slash folder path this subject lives under, or {@code null} for kinds
     * that have no folder home.
     *
     * <ul>
     *   <li>{@code job} → its fullName is the path.
     *   <li>{@code credential} / {@code library*} → the folder is everything
     *       before the first colon; without a colon the path is empty.
     * </ul>
     */
    public static @CheckForNull String scopePath(@NonNull Finding f) {
        String n = f.subject().fullName();
        return switch (f.subject().kind()) {
            case "job" -> n;
            case "credential", "library", "library_var", "library_class" -> {
                int i = n.indexOf(':');
                // Example: "team/app:deploy-key" yields "team/app"; a name without a colon yields
                // "", the root level.
                yield i < 0 ? "" : n.substring(0, i);
            }
            default -> null;
        };
    }

    /**
     * Whether the subject lives in the given folder <i>or beneath it</i>. A
     * subject with no folder home never matches, and an empty subject path is
     * never "inside" a non-empty folder.
     */
    public static boolean inFolder(@NonNull Finding f, @NonNull String folder) {
        String path = scopePath(f);
        // Appending "/" makes folder "team" match "team" and "team/app" but not "teamwork".
        return path != null && (path.equals(folder) || path.startsWith(folder + "/"));
    }

    /**
     * The name a subject pattern is matched against: for credentials and
     * library variables/classes everything after the second colon, for
     * libraries everything after the first colon, otherwise the full name.
     */
    public static @NonNull String matchName(@NonNull Finding f) {
        String n = f.subject().fullName();
        int first = n.indexOf(':');
        // Example: for "team:lib:Helper", first is 4 and second is 8, so a library_class gets
        // "Helper" and a library gets "lib:Helper".
        int second = first < 0 ? -1 : n.indexOf(':', first + 1);
        return switch (f.subject().kind()) {
            case "credential", "library_var", "library_class" ->
                second < 0 ? n : n.substring(second + 1);
            case "library" ->
                first < 0 ? n : n.substring(first + 1);
            default -> n;
        };
    }
}

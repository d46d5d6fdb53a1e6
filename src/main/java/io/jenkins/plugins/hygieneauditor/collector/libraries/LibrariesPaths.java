/*
 * Filename helpers for library sources: one recognises Groovy script files, the other derives the
 * name a script is referenced by.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Small pure helpers shared by the library collector.
 */
final class LibrariesPaths {

    private LibrariesPaths() {
    }

    /** A Groovy source file, judged without following links. */
    static boolean isGroovy(Path p) {
        Path n = p.getFileName();
        // With NOFOLLOW_LINKS, a symbolic link to a Groovy file is not a regular file, so it is
        // rejected.
        return n != null && n.toString().endsWith(".groovy")
                && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS);
    }

    /** {@code Foo.groovy} is referenced as {@code Foo}. */
    static String stem(Path p) {
        Path n = p.getFileName();
        // A path with no file name, such as a root, gives an empty stem; a name without the suffix
        // is returned unchanged.
        String s = n == null ? "" : n.toString();
        return s.endsWith(".groovy") ? s.substring(0, s.length() - ".groovy".length()) : s;
    }
}

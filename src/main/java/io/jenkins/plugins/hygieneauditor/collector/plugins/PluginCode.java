/*
 * Decides whether an exploded plugin directory holds any compiled class. It walks WEB-INF/classes
 * first, then opens each jar in WEB-INF/lib until one has a .class entry. The PluginWrapper
 * overload turns the plugin's base resource URL into a path and answers true when that conversion
 * or the file scan fails, so doubt counts as shipping code.
 */
package io.jenkins.plugins.hygieneauditor.collector.plugins;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.PluginWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Whether a plugin ships code that <em>could</em> leave behind persisted
 * data at all: any class file under {@code WEB-INF/classes} or inside a jar
 * in {@code WEB-INF/lib}.
 */
final class PluginCode {

    private PluginCode() {}

    static boolean hasCode(@NonNull PluginWrapper plugin) {
        try {
            return hasCode(new File(plugin.baseResourceURL.toURI()).toPath());
        } catch (URISyntaxException | RuntimeException | IOException e) {
            // a plugin that cannot be looked at is treated as shipping code
            return true;
        }
    }

    static boolean hasCode(@NonNull Path pluginRoot) throws IOException {
        Path classes = pluginRoot.resolve("WEB-INF").resolve("classes");
        // A classes directory with no .class file falls through to the jar check instead of
        // returning false.
        if (Files.isDirectory(classes)) {
            try (var s = Files.walk(classes)) {
                if (s.anyMatch(p -> p.toString().endsWith(".class"))) return true;
            }
        }
        Path lib = pluginRoot.resolve("WEB-INF").resolve("lib");
        // With no lib directory and no class found above, the plugin has no code.
        if (!Files.isDirectory(lib)) return false;
        try (var jars = Files.list(lib)) {
            // The cast lets the filtered stream drive a for-each, so the method can return at the
            // first jar with a class while the try still closes the listing.
            for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                if (jarHasClass(jar)) return true;
            }
        }
        return false;
    }

    private static boolean jarHasClass(Path jar) throws IOException {
        try (InputStream in = Files.newInputStream(jar);
                ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Only entry names are read, and reading stops at the first name ending in .class.
                if (e.getName().endsWith(".class")) return true;
            }
            return false;
        }
    }
}

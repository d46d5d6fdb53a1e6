/*
 * Serializes a Gson tree with one shared Gson instance and writes it as UTF-8 through
 * AtomicFileWriter, so the target path holds either its old contents or the complete new document.
 */
package io.jenkins.plugins.hygieneauditor.store;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.util.AtomicFileWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Writes JSON state to disk atomically. */
final class AtomicJson {

    private static final Gson GSON = new Gson();

    private AtomicJson() {}

    /** {@link AtomicFileWriter} creates partial files in the target's dir. */
    static void write(@NonNull Path file, @NonNull JsonObject json) throws IOException {
        try (AtomicFileWriter writer = new AtomicFileWriter(file, StandardCharsets.UTF_8)) {
            writer.write(GSON.toJson(json));
            // If serialization or writing throws, commit is never reached and the target file is
            // not replaced.
            writer.commit();
        }
    }
}

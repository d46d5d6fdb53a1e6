/*
 * Writes one JSON object holding exportVersion, exportedAt, count and a findings array. Each
 * finding's element from FindingJson is written straight into the same JsonWriter rather than
 * serialising the whole list first.
 */
package io.jenkins.plugins.hygieneauditor.export;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.store.FindingJson;

import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.util.List;

/**
 * JSON export of findings: a version envelope around the per-finding shape
 * produced by {@link FindingJson}.
 *
 * <p>Streams with {@link JsonWriter} and {@code Gson.toJson(JsonElement,
 * JsonWriter)} so large exports never build one large in-memory string.
 */
public final class JsonExporter {

    public static final int EXPORT_VERSION = 1;

    /**
     * One shared Gson instance serves every call; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private JsonExporter() {}

    public static void write(@NonNull List<Finding> findings, @NonNull Instant exportedAt, @NonNull Writer out)
            throws IOException {
        JsonWriter w = new JsonWriter(out);
        w.beginObject();
        w.name("exportVersion").value(EXPORT_VERSION);
        // Instant.toString gives the ISO-8601 UTC form, e.g. 2024-01-01T00:00:00Z.
        w.name("exportedAt").value(exportedAt.toString());
        w.name("count").value(findings.size());
        w.name("findings").beginArray();
        for (Finding f : findings) {
            GSON.toJson(FindingJson.toJson(f), w);
        }
        w.endArray();
        w.endObject();
        // Pushes the output through to the caller's Writer. The Writer is not closed here; the
        // caller remains its owner.
        w.flush();
    }
}

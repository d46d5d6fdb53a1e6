/*
 * Converts a Finding to and from the JSON object stored in each entry of the findings array. Enums
 * are stored as constant names, instants as ISO-8601 text, the subject as a nested object and the
 * evidence as an array of objects. The optional status fields are written only when non-null and
 * read back as null when absent or JSON null, so the two methods must agree on every key.
 */
package io.jenkins.plugins.hygieneauditor.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.model.Subject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Finding serialization for {@link FindingStore}'s findings.json.
 * A schema change must update {@link #fromJson} as well (and
 * bump {@link FindingStore#SCHEMA_VERSION} when incompatible).
 */
public final class FindingJson {

    private FindingJson() {}

    @NonNull
    public static JsonObject toJson(@NonNull Finding f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id());
        o.addProperty("collectorId", f.collectorId());
        // Stored by constant name, so renaming a constant makes older entries fail valueOf in
        // fromJson, and load then skips them as malformed.
        o.addProperty("category", f.category().name());
        o.addProperty("type", f.type());

        JsonObject s = new JsonObject();
        s.addProperty("kind", f.subject().kind());
        s.addProperty("fullName", f.subject().fullName());
        s.addProperty("displayName", f.subject().displayName());
        o.add("subject", s);

        o.addProperty("severity", f.severity().name());
        o.addProperty("confidence", f.confidence().name());

        JsonArray ev = new JsonArray();
        for (Evidence e : f.evidence()) {
            JsonObject eo = new JsonObject();
            eo.addProperty("source", e.source());
            eo.addProperty("text", e.text());
            eo.addProperty("weight", e.weight());
            ev.add(eo);
        }
        o.add("evidence", ev);

        o.addProperty("suggestedAction", f.suggestedAction());
        // Instant.toString gives ISO-8601 text that Instant.parse in fromJson reads back exactly.
        o.addProperty("firstSeen", f.firstSeen().toString());
        o.addProperty("lastSeen", f.lastSeen().toString());
        o.addProperty("status", f.status().name());
        // A null value leaves the key out entirely; str treats a missing key and JSON null alike.
        putIfNotNull(o, "statusReason", f.statusReason());
        Instant snooze = f.snoozeUntil();
        putIfNotNull(o, "snoozeUntil", snooze == null ? null : snooze.toString());
        putIfNotNull(o, "statusChangedBy", f.statusChangedBy());
        Instant changedAt = f.statusChangedAt();
        putIfNotNull(o, "statusChangedAt", changedAt == null ? null : changedAt.toString());
        return o;
    }

    /** @throws IllegalArgumentException for any entry that does not fit
     *         the schema; every runtime failure while reading the entry is
     *         wrapped so one contract covers them all. */
    @NonNull
    public static Finding fromJson(@NonNull JsonObject o) {
        // The try covers every read. A missing key gives a NullPointerException, a wrong JSON type
        // a Gson exception, and a bad enum name or instant its parse exception. All of these leave
        // as one IllegalArgumentException.
        try {
        JsonObject s = o.getAsJsonObject("subject");
        List<Evidence> ev = new ArrayList<>();
        // The evidence array is required; its absence makes the loop throw, and the whole entry is
        // rejected.
        for (JsonElement el : o.getAsJsonArray("evidence")) {
            JsonObject eo = el.getAsJsonObject();
            // Every evidence field is required, and weight must convert to an int.
            ev.add(new Evidence(eo.get("source").getAsString(), eo.get("text").getAsString(),
                    eo.get("weight").getAsInt()));
        }
        return new Finding(
                o.get("id").getAsString(),
                o.get("collectorId").getAsString(),
                Category.valueOf(o.get("category").getAsString()),
                o.get("type").getAsString(),
                new Subject(s.get("kind").getAsString(), s.get("fullName").getAsString(),
                        s.get("displayName").getAsString()),
                Severity.valueOf(o.get("severity").getAsString()),
                Confidence.valueOf(o.get("confidence").getAsString()),
                ev,
                o.get("suggestedAction").getAsString(),
                Instant.parse(o.get("firstSeen").getAsString()),
                Instant.parse(o.get("lastSeen").getAsString()),
                Status.valueOf(o.get("status").getAsString()),
                str(o, "statusReason"),
                instant(o, "snoozeUntil"),
                str(o, "statusChangedBy"),
                instant(o, "statusChangedAt"));
        } catch (RuntimeException e) {
            // The cause is kept, so the first failing read is visible in the logged trace.
            throw new IllegalArgumentException("Malformed finding entry", e);
        }
    }

    private static void putIfNotNull(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and JSON null both give null. A non-primitive value such as an object
        // makes getAsString throw, and fromJson wraps that.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Instant instant(JsonObject o, String key) {
        String s = str(o, key);
        // Null passes through unchanged; any other text must parse as an Instant, or the thrown
        // exception is wrapped by fromJson.
        return s == null ? null : Instant.parse(s);
    }
}

/*
 * Keeps the scan-history series in memory and mirrors it to history.json. open creates the
 * directory and loads the file once. append builds a new trimmed list, writes it through
 * AtomicJson, and only then swaps it in, so a failed write leaves memory matching disk. Reads
 * return a copy taken under the same lock. An unreadable file is moved aside under a timestamped
 * name and the series starts empty; a file with a newer schema version makes open fail instead.
 */
package io.jenkins.plugins.hygieneauditor.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File store for the scan-history series ({@code $JENKINS_HOME/hygiene-auditor/history.json}).
 * Small by nature (one entry per scan, capped at {@link #MAX_ENTRIES}), so it is read as one array
 * and written as one array via the shared {@link AtomicJson}.
 */
public final class ScanHistoryStore {

    private static final Logger LOGGER = Logger.getLogger(ScanHistoryStore.class.getName());

    /** Current on-disk schema version of {@code history.json}. */
    public static final int SCHEMA_VERSION = 1;
    /** File name of the history series under the store directory. */
    public static final String FILE_NAME = "history.json";
    /** Hard cap on retained entries; the oldest are dropped beyond this. */
    public static final int MAX_ENTRIES = 730;

    private final Path file;
    /**
     * Replaced wholesale rather than mutated; the oldest entry comes first.
     */
    private List<ScanHistoryEntry> entries = new ArrayList<>();

    private ScanHistoryStore(Path dir) {
        this.file = dir.resolve(FILE_NAME);
    }

    /** Opens the store rooted at {@code dir}, creating it if needed and loading any existing series. */
    public static ScanHistoryStore open(@NonNull Path dir) throws IOException {
        Files.createDirectories(dir);
        ScanHistoryStore s = new ScanHistoryStore(dir);
        s.load();
        return s;
    }

    /** All entries, oldest first. */
    @NonNull
    public synchronized List<ScanHistoryEntry> all() {
        // Snapshot copy, so callers can iterate while append runs.
        return List.copyOf(entries);
    }

    /**
     * Appends an entry and persists. Trims the series to the most recent {@link #MAX_ENTRIES}.
     */
    public synchronized void append(@NonNull ScanHistoryEntry entry) throws IOException {
        List<ScanHistoryEntry> next = new ArrayList<>(entries);
        next.add(entry);
        // Drops from the front. At 730 entries, an append gives 731, and the oldest is removed to
        // leave 730. The loop also trims a loaded file that held more than the cap.
        while (next.size() > MAX_ENTRIES) {
            next.remove(0);
        }
        // The write comes before the swap, so an IOException leaves entries unchanged.
        save(next);
        this.entries = next;
    }

    // ---- storage ----

    private synchronized void load() throws IOException {
        // No file means an empty series; nothing is written until the first append.
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement v = root.get("schemaVersion");
            if (v == null || !v.isJsonPrimitive()) {
                throw new JsonParseException("missing schemaVersion");
            }
            int version = v.getAsInt();
            // UnsupportedSchemaException is an IOException the catch below does not take, so the
            // file stays in place and open fails. Versions below SCHEMA_VERSION are read as-is,
            // with no migration.
            if (version > SCHEMA_VERSION) {
                throw new UnsupportedSchemaException("History schema " + version + " is newer than supported");
            }
            List<ScanHistoryEntry> loaded = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray("scans")) {
                // Per-entry catch: a missing key, an unparsable instant or a wrong type loses only
                // that entry, and the rest still load.
                try {
                    JsonObject o = el.getAsJsonObject();
                    loaded.add(new ScanHistoryEntry(
                            o.get("scanId").getAsString(),
                            o.get("trigger").getAsString(),
                            Instant.parse(o.get("end").getAsString()),
                            o.get("state").getAsString(),
                            ints(o.getAsJsonObject("openByCategory")),
                            ints(o.getAsJsonObject("openBySeverity")),
                            collectors(o)));
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Skipped a malformed history entry");
                }
            }
            // Loaded entries are not trimmed to MAX_ENTRIES here; the next append trims any
            // excess.
            this.entries = loaded;
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            // Malformed JSON, a non-object root or a non-numeric version lands here. The file is
            // renamed with the current milliseconds appended, so the bad copy is kept, and load
            // returns with an empty series.
            Path target = file.resolveSibling(FILE_NAME + ".corrupt-" + System.currentTimeMillis());
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.WARNING, "History file was unreadable; moved to {0}", target);
        }
    }

    private void save(List<ScanHistoryEntry> list) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonArray arr = new JsonArray();
        for (ScanHistoryEntry e : list) {
            JsonObject o = new JsonObject();
            o.addProperty("scanId", e.scanId());
            o.addProperty("trigger", e.trigger());
            // Instant.toString gives the ISO-8601 form that Instant.parse reads back in load.
            o.addProperty("end", e.end().toString());
            o.addProperty("state", e.state());
            o.add("openByCategory", obj(e.openByCategory()));
            o.add("openBySeverity", obj(e.openBySeverity()));
            JsonArray cs = new JsonArray();
            for (CollectorSummary c : e.collectors()) {
                JsonObject co = new JsonObject();
                co.addProperty("id", c.id());
                co.addProperty("status", c.status());
                co.addProperty("items", c.items());
                co.addProperty("findings", c.findings());
                cs.add(co);
            }
            o.add("collectors", cs);
            arr.add(o);
        }
        root.add("scans", arr);
        AtomicJson.write(file, root);
    }

    /**
     * A missing or non-array collectors field yields an empty list. A malformed element throws,
     * and the per-entry catch in load then drops the whole entry.
     */
    private static List<CollectorSummary> collectors(JsonObject o) {
        List<CollectorSummary> out = new ArrayList<>();
        JsonElement arr = o.get("collectors");
        if (arr == null || !arr.isJsonArray()) {
            return out; // entry without per-collector data
        }
        for (JsonElement el : arr.getAsJsonArray()) {
            JsonObject c = el.getAsJsonObject();
            out.add(new CollectorSummary(c.get("id").getAsString(), c.get("status").getAsString(),
                    c.get("items").getAsLong(), c.get("findings").getAsInt()));
        }
        return out;
    }

    private static JsonObject obj(Map<String, Integer> m) {
        JsonObject o = new JsonObject();
        // TreeMap sorts the keys, so the file gets a stable key order whatever the source map's
        // iteration order.
        new TreeMap<>(m).forEach(o::addProperty);
        return o;
    }

    private static Map<String, Integer> ints(JsonObject o) {
        // LinkedHashMap keeps the file's key order. A missing object arrives as null and throws,
        // which drops the entry in load.
        Map<String, Integer> m = new LinkedHashMap<>();
        o.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsInt()));
        return m;
    }
}

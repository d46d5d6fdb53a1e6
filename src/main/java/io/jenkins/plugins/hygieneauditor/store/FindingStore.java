/*
 * Holds the findings map in memory under the instance lock and mirrors every change to
 * findings.json. open creates the directory and loads the file. load quarantines an unreadable
 * file, migrates and rewrites an older schema, and skips single bad entries. recordScan and
 * setStatus both build a copy of the map, save the copy and only then swap it in, so a failed
 * write leaves memory on the state last saved. prune runs inside recordScan with whatever
 * retention policy is current at that moment.
 */
package io.jenkins.plugins.hygieneauditor.store;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The persisted finding set and its merge/lifecycle rules.
 *
 * <p>Schema v{@value #SCHEMA_VERSION}. Bump and migrate incompatible changes.
 * An unparseable file is quarantined and the store starts empty.
 *
 * <p>A scan upserts: observed findings created or merged, unobserved findings
 * of a fully scanned collector marked RESOLVED, findings of any other
 * collector untouched.
 */
public final class FindingStore {

    private static final Logger LOGGER = Logger.getLogger(FindingStore.class.getName());
    private static final Gson GSON = new Gson();

    /** The schema version written by this store; see the class doc. */
    public static final int SCHEMA_VERSION = 1;
    public static final String FILE_NAME = "findings.json";

    private final Path file;
    /**
     * Written without the lock by setRetention and read under it by prune; volatile makes a new
     * policy visible to the next scan.
     */
    private volatile RetentionPolicy retention;
    private final List<SchemaMigrator.Step> migrations;

    /** Insertion-ordered by id. */
    private Map<String, Finding> findings = new LinkedHashMap<>();

    private FindingStore(Path dir, RetentionPolicy retention, List<SchemaMigrator.Step> migrations) {
        this.file = dir.resolve(FILE_NAME);
        this.retention = retention;
        this.migrations = List.copyOf(migrations);
    }

    /**
     * Open (or create) the store under {@code dir}, loading existing findings,
     * with no registered migration steps.
     */
    public static FindingStore open(@NonNull Path dir, @NonNull RetentionPolicy retention) throws IOException {
        return open(dir, retention, List.of());
    }

    static FindingStore open(@NonNull Path dir, @NonNull RetentionPolicy retention, List<SchemaMigrator.Step> migrations)
            throws IOException {
        // Creates the directory before load, so the first save has a place to write even when no
        // file exists yet.
        Files.createDirectories(dir);
        FindingStore store = new FindingStore(dir, retention, migrations);
        // Loading finishes before the store is returned, so no other thread sees a half-loaded
        // store.
        store.load();
        return store;
    }

    /** Retention is configuration, live-updated; takes effect on the next scan. */
    public void setRetention(@NonNull RetentionPolicy retention) {
        this.retention = retention;
    }

    /** Snapshot of current state. */
    @NonNull
    public synchronized List<Finding> all() {
        // An immutable copy; later changes replace the map and never alter a snapshot already
        // handed out.
        return List.copyOf(findings.values());
    }

    @NonNull
    public synchronized Optional<Finding> get(@NonNull String id) {
        return Optional.ofNullable(findings.get(id));
    }

    /**
     * Merge one scan's observations and reconcile resolutions.
     *
     * @param observed           every active finding this scan produced
     * @param fullyScannedCollectors collectors whose absence may be read as
     *                           "fixed"; findings of any other collector are
     *                           left untouched
     */
    @NonNull
    public synchronized RecordResult recordScan(
            @NonNull Collection<Finding> observed,
            @NonNull Set<String> fullyScannedCollectors,
            @NonNull Instant now) throws IOException {
        // All work happens on a copy, so an exception before the swap leaves the current findings
        // as they were.
        Map<String, Finding> next = new LinkedHashMap<>(findings);

        // One observation per id; a later duplicate wins.
        Map<String, Finding> seen = new LinkedHashMap<>();
        for (Finding f : observed) {
            // Two observations with the same id collapse into one, and the second replaces the
            // first.
            seen.put(f.id(), f);
        }

        int created = 0;
        int updated = 0;
        int reopened = 0;
        List<String> fresh = new ArrayList<>();
        for (Finding f : seen.values()) {
            Finding existing = next.get(f.id());
            if (existing == null) {
                next.put(f.id(), f.firstObservedAt(now));
                created++;
                fresh.add(f.id());
            } else {
                Finding merged = existing.mergeObservation(f, now);
                // Counts as reopened only when the merge turns RESOLVED or IGNORED into OPEN. For
                // example, RESOLVED to OPEN is reopened and fresh, while ACKNOWLEDGED to OPEN is
                // only updated.
                if (merged.status() == Status.OPEN && existing.status() != Status.OPEN
                        && existing.status() != Status.ACKNOWLEDGED) {
                    reopened++;
                    fresh.add(f.id());
                } else {
                    updated++;
                }
                next.put(f.id(), merged);
            }
        }

        int resolved = 0;
        // Iterates a copy of the values because the loop writes into next.
        for (Finding f : new ArrayList<>(next.values())) {
            if (seen.containsKey(f.id())) {
                continue;
            }
            // Already-resolved findings are skipped, so they are not resolved again and counted
            // each scan.
            if (f.status() == Status.RESOLVED) {
                continue;
            }
            // If collector "a" finished fully and its finding was not observed, the finding
            // becomes RESOLVED. A finding of collector "b", which is absent from the set, stays as
            // it is.
            if (fullyScannedCollectors.contains(f.collectorId())) {
                next.put(f.id(), f.resolved(now));
                resolved++;
            }
            // Else: its collector was not fully scanned. Untouched.
        }

        // Pruning runs before save, so the file never holds more than the cap allows.
        int evicted = prune(next, now);

        // The map is saved before it is swapped in; if save throws, memory keeps the previous
        // state.
        save(next);
        findings = next;
        // A finding pruned in this same run is not "new".
        fresh.removeIf(id -> !next.containsKey(id));
        return new RecordResult(created, updated, reopened, resolved, evicted, fresh);
    }

    /**
     * Change one finding's status.
     *
     * <p>RESOLVED is the scan engine's alone and rejected here. Validation
     * happens before the lookup so a bad request fails the same way for
     * every id.
     *
     * @return the updated finding, or empty if no such id
     */
    @NonNull
    public synchronized Optional<Finding> setStatus(@NonNull String id, @NonNull Status status, @CheckForNull String reason,
            @CheckForNull Instant snoozeUntil, @CheckForNull String by, @NonNull Instant now) throws IOException {
        if (status == Status.RESOLVED) {
            throw new IllegalArgumentException("RESOLVED is set by the scan engine only");
        }
        if (status == Status.IGNORED && (reason == null || reason.isBlank())) {
            throw new IllegalArgumentException("A reason is required to ignore a finding");
        }
        // The snooze must be strictly later than now, so a snoozeUntil equal to now is rejected.
        if (snoozeUntil != null && (status != Status.IGNORED || !snoozeUntil.isAfter(now))) {
            throw new IllegalArgumentException("snoozeUntil must be in the future and only applies to IGNORED");
        }

        Finding existing = findings.get(id);
        if (existing == null) {
            return Optional.empty();
        }

        Finding updated = existing.withStatus(status, reason, snoozeUntil, by, now);
        // The change is made on a copy, saved, then swapped in, as in recordScan, so a failed save
        // leaves the old status in memory.
        Map<String, Finding> next = new LinkedHashMap<>(findings);
        next.put(id, updated);
        save(next);
        findings = next;
        return Optional.of(updated);
    }

    /**
     * Apply the retention policy: drop resolved findings past the retention
     * window, then evict the lowest-priority findings above the cap.
     *
     * @return total removed
     */
    private int prune(Map<String, Finding> map, Instant now) {
        // The size taken here covers both phases, so the return value counts removals by age and
        // by the cap together.
        int before = map.size();

        // Resolved findings age from their last status change, falling back
        // to lastSeen when that is unknown.
        Instant cutoff = now.minus(Duration.ofDays(retention.resolvedRetentionDays()));
        map.values().removeIf(f -> {
            Instant changedAt = f.statusChangedAt();
            if (changedAt == null) {
                changedAt = f.lastSeen();
            }
            return f.status() == Status.RESOLVED && changedAt.isBefore(cutoff);
        });

        // With a cap of 1000 and 1003 findings left after age pruning, excess is 3, and the first
        // three in the sort order are removed.
        int excess = map.size() - retention.maxFindings();
        if (excess > 0) {
            // Lowest status rank first, then by severity, then oldest lastSeen.
            List<Finding> order = new ArrayList<>(map.values());
            // Ascending sort, so resolved findings go first and ignored ones last. Ties break on
            // Severity's declaration order, then on the oldest lastSeen.
            order.sort(Comparator.comparingInt((Finding f) -> rank(f.status()))
                    .thenComparing(Finding::severity)
                    .thenComparing(Finding::lastSeen));
            for (int i = 0; i < excess; i++) {
                // Removal goes by id from the map, while the loop walks the separate sorted list.
                map.remove(order.get(i).id());
            }
            LOGGER.log(Level.WARNING, "Finding cap {0} exceeded; evicted {1} findings",
                    new Object[] {retention.maxFindings(), excess});
        }
        return before - map.size();
    }

    private static int rank(Status s) {
        // An exhaustive switch with no default, so adding a Status constant fails compilation
        // until it is ranked here.
        return switch (s) {
            case RESOLVED -> 0;
            case OPEN -> 1;
            case ACKNOWLEDGED -> 2;
            case IGNORED -> 3;
        };
    }

    // ---- persistence -----------------------------------------------------

    private synchronized void load() throws IOException {
        // No file means an empty store; nothing is written until the first scan or status change.
        if (!Files.exists(file)) {
            return;
        }
        JsonObject root;
        boolean migrated;
        int version;
        try {
            // Garbled text throws a JsonParseException subtype, and a non-object root makes
            // getAsJsonObject throw IllegalStateException; both are quarantined below. A read
            // failure is an IOException and propagates out of open.
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement v = root.get("schemaVersion");
            // Reject a missing or malformed version like corruption.
            if (v == null || !v.isJsonPrimitive()) {
                throw new JsonParseException("missing schemaVersion");
            }
            version = v.getAsInt();
            // Any version other than the current one, older or newer, marks the store for
            // rewriting after migration.
            migrated = version != SCHEMA_VERSION;
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            // Not a findings file at all (garbled JSON, not an object, no
            // schemaVersion): quarantine and start empty.
            quarantine();
            return;
        }
        // Run the registered migration steps from the file's version to the current one.
        root = SchemaMigrator.migrate(root, version, SCHEMA_VERSION, migrations);

        Map<String, Finding> loaded = new LinkedHashMap<>();
        int skipped = 0;
        // A missing or non-array findings member loads as an empty store rather than being treated
        // as corruption.
        JsonArray arr = root.has("findings") && root.get("findings").isJsonArray()
                ? root.getAsJsonArray("findings") : new JsonArray();
        for (JsonElement el : arr) {
            try {
                // A non-object element makes getAsJsonObject throw IllegalStateException, which is
                // why that exception is caught alongside IllegalArgumentException.
                Finding f = FindingJson.fromJson(el.getAsJsonObject());
                // When the file repeats an id, the later entry wins.
                loaded.put(f.id(), f);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // One malformed entry must not discard every finding around it.
                skipped++;
            }
        }
        if (skipped > 0) {
            LOGGER.log(Level.WARNING, "Skipped {0} malformed entries in {1}", new Object[] {skipped, file});
        }
        findings = loaded;

        // A file already at the current version is not rewritten even when entries were skipped;
        // the next save from a scan or status change drops them.
        if (migrated) {
            // Rewrite in the current schema.
            save(loaded);
        }
    }

    private void quarantine() throws IOException {
        // The millisecond suffix keeps earlier quarantined files apart; REPLACE_EXISTING covers a
        // second move within the same millisecond.
        Path target = file.resolveSibling(FILE_NAME + ".corrupt-" + System.currentTimeMillis());
        Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.WARNING, "Findings file was unreadable; moved to {0} and starting empty", target);
    }

    private void save(Map<String, Finding> map) throws IOException {
        JsonObject root = new JsonObject();
        // Every save stamps the current version, which is what marks a migrated file as up to
        // date.
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonArray arr = new JsonArray();
        for (Finding f : map.values()) {
            arr.add(FindingJson.toJson(f));
        }
        root.add("findings", arr);

        AtomicJson.write(file, root);
    }
}

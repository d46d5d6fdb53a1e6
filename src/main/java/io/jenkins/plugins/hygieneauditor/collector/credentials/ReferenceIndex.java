/*
 * Accumulates the results of one scan: which candidate ids were seen, dynamic-reference counts per
 * location scope, and counters for scanned and unscanned sources. ReferenceScanner and the
 * collector write to it during the scan, and the collector reads it afterwards to build evidence.
 * It is plain mutable state with no synchronization.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Index of credential references gathered during the scan. References are matched against
 * known credential ids by exact full-string equality only — no value is ever retained.
 */
public final class ReferenceIndex {

    private final Set<String> candidates;
    private final Set<String> referenced = new HashSet<>();
    /** In-scope dynamic credential reference counts, keyed by prefix of the scanned location. */
    private final Map<String, Integer> dynamicUnder = new HashMap<>();
    private long configFiles;
    private long scripts;
    private long cascFiles;
    private long unscanned;
    private long dynamicTotal;

    public ReferenceIndex(@NonNull Set<String> candidateIds) {
        // Copied once, so later changes to the caller's set don't change which ids are recorded.
        this.candidates = Set.copyOf(candidateIds);
    }

    public void markReferenced(@NonNull String id) {
        // Strings that are not candidate ids are discarded, so scanned values never accumulate
        // here.
        if (candidates.contains(id)) {
            referenced.add(id);
        }
    }

    /**
     * Records a dynamic (parameter, variable) credential reference in the scanned location.
     * It is counted for the global scope, for every parent path of the location and for the
     * location itself.
     */
    public void markDynamic(@NonNull String location) {
        dynamicTotal++;
        dynamicUnder.merge("", 1, Integer::sum); // global scope matches everything
        int index = -1;
        // Each slash ends a parent prefix: location a/b/c adds one to "", "a", "a/b" and, below,
        // "a/b/c"; an empty location adds only to "".
        while ((index = location.indexOf('/', index + 1)) >= 0) {
            dynamicUnder.merge(location.substring(0, index), 1, Integer::sum);
        }
        if (!location.isEmpty()) {
            dynamicUnder.merge(location, 1, Integer::sum);
        }
    }

    public boolean isReferenced(@NonNull String id) {
        return referenced.contains(id);
    }

    /** Dynamic references recorded at or below a credential's owner path. */
    public int dynamicInScope(@NonNull String ownerPath) {
        // A plain key lookup is enough because markDynamic already added the marker to every
        // parent prefix.
        return dynamicUnder.getOrDefault(ownerPath, 0);
    }

    public void countConfigFile() { configFiles++; }

    public void countScript() { scripts++; }

    public void countCascFile() { cascFiles++; }

    public void countUnscanned() { unscanned++; }

    public long configFiles() { return configFiles; }

    public long scripts() { return scripts; }

    public long cascFiles() { return cascFiles; }

    public long unscanned() { return unscanned; }

    public long dynamicTotal() { return dynamicTotal; }
}

/*
 * Answers read queries over the shared finding store, always after narrowing to the findings the
 * current caller may view. query filters, sorts and slices one page. categoryCounts and counts
 * tally findings into maps pre-filled with zero for every enum constant, so every key is present
 * even when nothing matches.
 */
package io.jenkins.plugins.hygieneauditor.rest;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.security.FindingAccess;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.io.IOException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Read-side queries over the store: the findings visible to the caller, filtered and paged by
 * {@link #query}, and counted by {@link #categoryCounts} and {@link #counts}.
 */
public final class FindingService {
    private FindingService() {}

    /** One page of findings plus the total before paging. */
    public record Page(List<Finding> items, int total) {}

    /** Findings this caller may see. */
    @NonNull
    public static List<Finding> visible() throws IOException {
        // Loads the whole store and filters it by access on each call; the service keeps no copy
        // between calls.
        return FindingAccess.filter(FindingStoreHolder.get().store().all());
    }

    /**
     * One finding, but only if this caller may see it. "Does not exist" and "you may not see it"
     * both yield an empty result, so callers cannot tell a hidden finding from a missing one.
     */
    @NonNull
    public static Optional<Finding> visible(@NonNull String id) throws IOException {
        return FindingStoreHolder.get().store().get(id).filter(FindingAccess::canView);
    }

    @NonNull
    public static Page query(@NonNull FindingQuery q) throws IOException {
        // Order: highest severity first, then highest confidence, then most recently seen, each
        // following its type's natural order reversed.
        List<Finding> matching = visible().stream()
                .filter(q::matches)
                .sorted(Comparator.comparing(Finding::severity)
                        .reversed()
                        .thenComparing(Comparator.comparing(Finding::confidence)
                                .reversed())
                        .thenComparing(Comparator.comparing(Finding::lastSeen)
                                .reversed())
                        // Id breaks remaining ties so the order is stable.
                        .thenComparing(Finding::id))
                .toList();
        // Example: 12 matches with offset 10 and limit 5 give from 10 and to 12, so two items;
        // offset 20 clamps from to 12 and returns an empty page, with total still 12.
        int from = Math.min(q.offset(), matching.size());
        int to = Math.min(from + q.limit(), matching.size());
        // The page is a subList view over the sorted list; total counts all matches before
        // slicing.
        return new Page(matching.subList(from, to), matching.size());
    }

    /**
     * By-category counts. Applies the query minus categories and offset, so totals
     * stay correct under pagination and narrowed category selections.
     */
    @NonNull
    public static Map<Category, Integer> categoryCounts(@NonNull FindingQuery q) throws IOException {
        // Rebuilt with an empty category set, which matches any category, and offset 0; limit is
        // carried over, but matches ignores it.
        FindingQuery anyCategory = new FindingQuery(
                Set.of(), q.statuses(), q.minConfidence(), q.minSeverity(), q.folder(), q.limit(), 0);
        Map<Category, Integer> out = new EnumMap<>(Category.class);
        // Every category starts at zero, so the map also lists categories with no matching
        // findings.
        for (Category c : Category.values()) out.put(c, 0);
        for (Finding f : visible()) {
            if (!anyCategory.matches(f)) continue;
            out.merge(f.category(), 1, Integer::sum);
        }
        return out;
    }

    /**
     * Counts from one pass over the given findings. Only OPEN findings feed the category, severity
     * and confidence buckets; {@link #byStatus()} counts everything.
     */
    public record Counts(
            Map<Category, Integer> byCategory,
            Map<Severity, Integer> bySeverity,
            Map<Confidence, Integer> byConfidence,
            Map<Status, Integer> byStatus) {}

    /**
     * Takes the list as given and applies no access filter itself, so the caller must pass
     * findings that are already visible.
     */
    @NonNull
    public static Counts counts(@NonNull List<Finding> visible) {
        Map<Category, Integer> cat = new EnumMap<>(Category.class);
        Map<Severity, Integer> sev = new EnumMap<>(Severity.class);
        Map<Confidence, Integer> conf = new EnumMap<>(Confidence.class);
        Map<Status, Integer> st = new EnumMap<>(Status.class);
        for (Category c : Category.values()) {
            cat.put(c, 0);
        }
        for (Severity s : Severity.values()) {
            sev.put(s, 0);
        }
        for (Confidence c : Confidence.values()) {
            conf.put(c, 0);
        }
        for (Status s : Status.values()) {
            st.put(s, 0);
        }

        for (Finding f : visible) {
            // Status is tallied for every finding, but the other three maps only for OPEN ones, so
            // each of their sums equals the OPEN count.
            st.merge(f.status(), 1, Integer::sum);
            if (f.status() == Status.OPEN) {
                cat.merge(f.category(), 1, Integer::sum);
                sev.merge(f.severity(), 1, Integer::sum);
                conf.merge(f.confidence(), 1, Integer::sum);
            }
        }
        return new Counts(cat, sev, conf, st);
    }
}

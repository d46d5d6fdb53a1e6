/*
 * Immutable tally of one scan's effect on the finding store, plus the ids of findings that became
 * newly open.
 */
package io.jenkins.plugins.hygieneauditor.store;

import java.util.List;

/**
 * Counts of what recording a scan changed in the {@link FindingStore}.
 *
 * @param created          findings newly created
 * @param updated          findings updated
 * @param reopened         findings reopened
 * @param resolved         findings resolved
 * @param evicted          findings evicted
 * @param newOrReopenedIds ids of findings that were created or reopened
 */
public record RecordResult(int created, int updated, int reopened, int resolved, int evicted,
        List<String> newOrReopenedIds) {

    /** No-op result. */
    public static final RecordResult EMPTY = new RecordResult(0, 0, 0, 0, 0, List.of());

    /** Compact constructor — guards immutability of {@code newOrReopenedIds}. */
    public RecordResult {
        // List.copyOf throws NullPointerException on a null list or a null id. Later changes to
        // the caller's list do not show through.
        newOrReopenedIds = List.copyOf(newOrReopenedIds);
    }
}

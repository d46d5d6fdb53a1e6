/*
 * Holds what a caller asked to scan, as a category filter plus a free-form trigger label.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Category;

import java.util.Set;

/** An operator's request to run a scan. Empty {@code categories} means all. */
public record ScanRequest(@NonNull Set<Category> categories, @NonNull String trigger) {
    public ScanRequest {
        // Immutable copy. A null set or null element fails here instead of during collector
        // filtering.
        categories = Set.copyOf(categories);
    }

    @Override
    @NonNull
    public Set<Category> categories() {
        return categories;
    }

    @Override
    @NonNull
    public String trigger() {
        return trigger;
    }
}

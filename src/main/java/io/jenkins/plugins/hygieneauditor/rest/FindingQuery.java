/*
 * Holds the filter and paging parameters for a findings listing, parsed from HTTP request
 * parameters by fromRequest and tested per finding by matches. The compact constructor normalizes
 * every instance: sets become immutable copies and limit and offset are clamped, so the
 * with-methods and all() share those rules. Bad enum names or numbers surface as
 * IllegalArgumentException and are turned into a 400 response.
 */
package io.jenkins.plugins.hygieneauditor.rest;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.policy.SubjectPaths;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.StaplerRequest2;

/** @param folder optional folder path filter, in {@code folder/job} form. */
public record FindingQuery(
        @NonNull Set<Category> categories,
        @NonNull Set<Status> statuses,
        @CheckForNull Confidence minConfidence,
        @CheckForNull Severity minSeverity,
        @CheckForNull String folder,
        int limit,
        int offset) {
    public static final int DEFAULT_LIMIT = 500;
    /**
     * Upper bound applied in the constructor; all() asks for this many, so even an unfiltered
     * query returns at most 5000 results per page.
     */
    public static final int MAX_LIMIT = 5000;

    public FindingQuery {
        // Set.copyOf rejects a null set or null elements and yields an immutable set, so later
        // changes to the caller's set do not reach the query.
        categories = Set.copyOf(categories);
        statuses = Set.copyOf(statuses);
        // Example: a limit of 0 becomes 1 and 9000 becomes 5000; an offset of -3 becomes 0.
        limit = Math.max(1, Math.min(MAX_LIMIT, limit));
        offset = Math.max(0, offset);
    }

    /** No filters at all: every category, every status. */
    public static FindingQuery all() {
        // An empty category set means any category in matches, whereas statuses must list every
        // status to match everything.
        return new FindingQuery(Set.of(), EnumSet.allOf(Status.class), null, null, null, MAX_LIMIT, 0);
    }

    /** Build from request parameters; invalid values answer 400. */
    public static FindingQuery fromRequest(@NonNull StaplerRequest2 req) {
        try {
            Set<Category> cats = EnumSet.noneOf(Category.class);
            for (String v : csv(req.getParameterValues("category"))) {
                cats.add(Category.valueOf(v.toUpperCase(Locale.ROOT)));
            }

            Set<Status> statuses = EnumSet.noneOf(Status.class);
            String[] raw = req.getParameterValues("status");
            // With no status parameter only OPEN findings match; a parameter that is present but
            // blank, such as status=, yields an empty set that matches nothing.
            if (raw == null) {
                statuses.add(Status.OPEN);
            } else {
                for (String v : csv(raw)) {
                    // The word all, in any case, adds every status and may be mixed with named
                    // ones.
                    if (v.equalsIgnoreCase("all")) {
                        statuses.addAll(EnumSet.allOf(Status.class));
                    } else {
                        statuses.add(Status.valueOf(v.toUpperCase(Locale.ROOT)));
                    }
                }
            }

            String mc = req.getParameter("minConfidence");
            String ms = req.getParameter("minSeverity");
            String folder = req.getParameter("folder");

            return new FindingQuery(
                    cats,
                    statuses,
                    (mc == null || mc.isBlank()) ? null : Confidence.valueOf(mc.trim().toUpperCase(Locale.ROOT)),
                    (ms == null || ms.isBlank()) ? null : Severity.valueOf(ms.trim().toUpperCase(Locale.ROOT)),
                    (folder == null || folder.isBlank()) ? null : folder.trim(),
                    intParam(req.getParameter("limit"), DEFAULT_LIMIT),
                    intParam(req.getParameter("offset"), 0));
        } catch (IllegalArgumentException e) {
            // Catches both enum valueOf failures and the errors rethrown by intParam; the
            // exception message is echoed in the response.
            throw HttpResponses.error(400, "Invalid query parameter: " + e.getMessage());
        }
    }

    /** Copies with one field replaced. */
    public FindingQuery withFolder(@NonNull String folderPath) {
        return new FindingQuery(categories, statuses, minConfidence, minSeverity, folderPath, limit, offset);
    }

    public FindingQuery withMinConfidence(@NonNull Confidence c) {
        return new FindingQuery(categories, statuses, c, minSeverity, folder, limit, offset);
    }

    public boolean matches(@NonNull Finding f) {
        if (!categories.isEmpty() && !categories.contains(f.category())) return false;
        // Unlike categories, an empty status set filters out every finding.
        if (!statuses.contains(f.status())) return false;
        // Comparison follows enum declaration order, so a minimum keeps the named constant and
        // every constant declared after it.
        if (minConfidence != null && f.confidence().compareTo(minConfidence) < 0) return false;
        if (minSeverity != null && f.severity().compareTo(minSeverity) < 0) return false;
        return folder == null || inFolder(f, folder);
    }

    private static boolean inFolder(Finding f, String folder) {
        return SubjectPaths.inFolder(f, folder);
    }

    private static Iterable<String> csv(String[] values) {
        // Keep both repeated request parameters and comma-separated values accepted.
        List<String> out = new ArrayList<>();
        if (values != null) {
            for (String v : values) {
                // Example: the values a,,b and c give a, b, c; blank pieces are dropped and each
                // piece is trimmed.
                for (String part : v.split(",")) {
                    if (!part.isBlank()) out.add(part.trim());
                }
            }
        }
        return out;
    }

    private static int intParam(String v, int dflt) {
        // Absent or blank falls back to the default; any other text must parse as an int, or an
        // IllegalArgumentException carries it to the 400 handler.
        if (v == null || v.isBlank()) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
    }

    @Override
    @NonNull
    public Set<Category> categories() {
        return categories;
    }
    @Override
    @NonNull
    public Set<Status> statuses() {
        return statuses;
    }
    @Override
    @CheckForNull
    public Confidence minConfidence() {
        return minConfidence;
    }
    @Override
    @CheckForNull
    public Severity minSeverity() {
        return minSeverity;
    }
    @Override
    @CheckForNull
    public String folder() {
        return folder;
    }
}

/*
 * View model for the findings list, built per request from a query, one page of results,
 * per-category counts and an optional selected id. Getters feed the table, category pills, filter
 * dropdowns and pager. Every link is made by taking the current filters as a parameter map,
 * applying overrides, and URL-encoding the non-empty values into a query string. Overrides other
 * than offset and selection drop the offset, returning to the first page, and a category change
 * also drops the selection. The folder parameter is carried only when the folder filter is shown.
 */
package io.jenkins.plugins.hygieneauditor.ui;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.rest.FindingBean;
import io.jenkins.plugins.hygieneauditor.rest.FindingQuery;
import io.jenkins.plugins.hygieneauditor.rest.FindingService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Presentation context for the findings list: the table, its category filter pills, and the
 * selected finding pane. One panel backs both the global page and each per-folder tab; only the
 * global page shows the folder filter.
 */
public final class FindingsPanel {

    /**
     * One category filter chip: its label, how many findings it covers, the URL that selects it,
     * and whether it is the active selection.
     */
    public record Pill(String label, int count, String url, boolean active) {}

    private final FindingQuery query;
    private final FindingService.Page page;
    private final boolean showFolderFilter;
    /**
     * Used only by the pills; the All pill shows their sum.
     */
    private final Map<Category, Integer> categoryCounts;
    @CheckForNull
    private final String selectedId;
    /**
     * Handed only to the selected finding's bean; table rows get null.
     */
    @CheckForNull
    private final String statusAction;

    public FindingsPanel(@NonNull FindingQuery query, @NonNull FindingService.Page page, boolean showFolderFilter,
            @NonNull Map<Category, Integer> categoryCounts,
            @CheckForNull String selectedId, @CheckForNull String statusAction) {
        this.query = query;
        this.page = page;
        this.showFolderFilter = showFolderFilter;
        this.categoryCounts = categoryCounts;
        this.selectedId = selectedId;
        this.statusAction = statusAction;
    }

    @NonNull
    public List<FindingBean> getRows() {
        // Rows are built with a null action; only the detail-pane bean from getSelected receives
        // statusAction.
        return page.items().stream().map(f -> new FindingBean(f, null)).collect(Collectors.toList());
    }

    @CheckForNull
    public FindingBean getSelected() {
        List<Finding> items = page.items();
        if (items.isEmpty()) {
            return null;
        }
        // Falls back to the first row when nothing is selected or the selected id is not on this
        // page, e.g. after paging away from it.
        Finding chosen = selectedId == null
                ? items.get(0)
                : items.stream().filter(f -> f.id().equals(selectedId)).findFirst()
                        .orElse(items.get(0));
        return new FindingBean(chosen, statusAction);
    }

    public boolean isSelected(@NonNull FindingBean row) {
        // Recomputes the selection on each call, so rendering n rows scans the page n times.
        FindingBean s = getSelected();
        return s != null && s.getId().equals(row.getId());
    }

    public int getTotal() {
        return page.total();
    }

    public int getFrom() {
        // One-based bounds: offset 20 with 10 items gives 21 to 30, and an empty result gives 0
        // for from.
        return page.total() == 0 ? 0 : query.offset() + 1;
    }

    public int getTo() {
        return query.offset() + page.items().size();
    }

    public boolean isGlobal() {
        return showFolderFilter;
    }

    public boolean isShowFolderFilter() {
        return showFolderFilter;
    }

    @NonNull
    public FindingQuery getQuery() {
        return query;
    }

    /** Category pills: an {@code All} pill plus one per non-empty or active category. */
    @NonNull
    public List<Pill> getPills() {
        // Sum over every category count; the All pill is active only when the query filters no
        // category.
        int all = categoryCounts.values().stream().mapToInt(Integer::intValue).sum();
        List<Pill> pills = new ArrayList<>();
        pills.add(new Pill(Messages.Pill_All(), all,
                url(overrides("category", null)), query.categories().isEmpty()));
        for (Category c : Category.values()) {
            int n = categoryCounts.getOrDefault(c, 0);
            boolean active = query.categories().contains(c);
            // An active category with zero findings still gets a pill, so the user can see and
            // clear it.
            if (n > 0 || active) {
                pills.add(new Pill(Labels.category(c), n, url(overrides("category", c.name())), active));
            }
        }
        return pills;
    }

    // ---- advanced filter bar ----

    /** Selected category for the filter dropdown, or "" for all. */
    public String getSelectedCategory() {
        // Several selected categories map to "", the same as all, so only a single-category
        // selection is carried into generated links.
        return query.categories().size() == 1 ? query.categories().iterator().next().name() : "";
    }

    /** Selected status for the filter dropdown: "all", a single status, or OPEN otherwise. */
    public String getSelectedStatus() {
        // Every status selected gives "all" and exactly one gives its name. Any other mix,
        // including none, reports OPEN; for example, two statuses give "OPEN".
        if (query.statuses().size() == Status.values().length) {
            return "all";
        }
        return query.statuses().size() == 1 ? query.statuses().iterator().next().name() : "OPEN";
    }

    /** Selected minimum confidence for the filter dropdown, or "" for any. */
    public String getSelectedConfidence() {
        Confidence c = query.minConfidence();
        return c == null ? "" : c.name();
    }

    /** Selected minimum severity for the filter dropdown, or "" for any. */
    public String getSelectedSeverity() {
        Severity v = query.minSeverity();
        return v == null ? "" : v.name();
    }

    /** Selected folder scope, or "" for all. */
    public String getSelectedFolder() {
        String f = query.folder();
        return f == null ? "" : f;
    }

    /** Whether any advanced filter differs from its default. */
    public boolean isAdvancedActive() {
        // OPEN counts as the default, so any status mix that getSelectedStatus reports as OPEN
        // does not mark the filter bar active.
        return !getSelectedStatus().equals("OPEN")
                || !getSelectedConfidence().isEmpty()
                || !getSelectedSeverity().isEmpty()
                || !getSelectedFolder().isEmpty();
    }

    /** Options for the status dropdown: every status, then "all". */
    @NonNull
    public Map<String, String> getStatusOptions() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Status s : Status.values()) {
            m.put(s.name(), Labels.status(s));
        }
        // The "all" key goes last, so the dropdown lists the concrete statuses first.
        m.put("all", "*");
        return m;
    }

    /** Options for the confidence dropdown, with a blank "any" first. */
    @NonNull
    public Map<String, String> getConfidenceOptions() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("", "");
        for (Confidence c : Confidence.values()) {
            m.put(c.name(), Labels.confidence(c));
        }
        return m;
    }

    /** Options for the severity dropdown, with a blank "any" first. */
    @NonNull
    public Map<String, String> getSeverityOptions() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("", "");
        for (Severity s : Severity.values()) {
            m.put(s.name(), Labels.severity(s));
        }
        return m;
    }

    public boolean isHasPrevious() {
        return query.offset() > 0;
    }

    public boolean isHasNext() {
        // Example: offset 40, limit 20 and total 60 give 60 < 60, which is false, so there is no
        // next page.
        return query.offset() + query.limit() < page.total();
    }

    @NonNull
    public String getPreviousUrl() {
        // Clamped at 0, so from offset 5 with limit 20 the link goes to 0 rather than -15.
        return url(overrides("offset", Integer.toString(Math.max(0, query.offset() - query.limit()))));
    }

    @NonNull
    public String getNextUrl() {
        return url(overrides("offset", Integer.toString(query.offset() + query.limit())));
    }

    /** URL that selects {@code row} in this view (keeping the other filters). */
    @NonNull
    public String selectUrl(@NonNull FindingBean row) {
        return url(overrides("selected", row.getId()));
    }

    /** Query string reflecting the current filters, for the export links. */
    @NonNull
    public String getExportQuery() {
        // Paging and selection are removed, so the export covers every match of the filters, not
        // just this page.
        Map<String, String> m = current();
        m.remove("limit");
        m.remove("offset");
        m.remove("selected");
        return join(m);
    }

    // ---- url assembly ----

    private Map<String, String> current() {
        // Insertion order fixes the parameter order in every generated URL. limit and offset are
        // always set; selected appears only when present.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("category", getSelectedCategory());
        m.put("status", getSelectedStatus());
        m.put("minConfidence", getSelectedConfidence());
        m.put("minSeverity", getSelectedSeverity());
        if (showFolderFilter) {
            m.put("folder", getSelectedFolder());
        }
        m.put("limit", Integer.toString(query.limit()));
        m.put("offset", Integer.toString(query.offset()));
        if (selectedId != null) {
            m.put("selected", selectedId);
        }
        return m;
    }

    /** Overrides that change one axis reset the page, and changing category drops the selection. */
    private static Map<String, String> overrides(String key, @CheckForNull String value) {
        // A null value means "remove the key". For example, overrides("category", "X") gives
        // {category=X, offset=null, selected=null}, which links to page one of X with no
        // selection.
        Map<String, String> m = new LinkedHashMap<>();
        m.put(key, value);
        if (!key.equals("offset") && !key.equals("selected")) {
            m.put("offset", null);
        }
        if (key.equals("category")) {
            m.put("selected", null);
        }
        return m;
    }

    private String url(Map<String, String> overrides) {
        Map<String, String> m = current();
        overrides.forEach((k, v) -> {
            // Removing the key means the parameter is left out of the URL entirely.
            if (v == null) {
                m.remove(k);
            } else {
                m.put(k, v);
            }
        });
        return "?" + join(m);
    }

    private static String join(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        m.forEach((k, v) -> {
            // Empty values are skipped, so the "" returned by the dropdown getters leaves that
            // parameter out. Only values are encoded, since keys are fixed names. For example,
            // {category="", status=OPEN, limit=50, offset=0} joins to
            // "status=OPEN&limit=50&offset=0".
            if (v != null && !v.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
            }
        });
        return sb.toString();
    }

    /** CSS-friendly name for an enum value (severity/confidence/status chips). */
    public static String css(@NonNull String enumName) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return enumName.toLowerCase(Locale.ROOT);
    }
}

/*
 * Backs the auditor page under Manage Jenkins. Getters feed the view with summary counts, category
 * cards, the review ring, the last scan and the findings panel. The do-actions export findings,
 * build removal plans, start or cancel scans and change a finding's status. Reading actions check
 * VIEW, while changing actions check SCAN and require POST. Every finding comes through
 * FindingService.visible; exports and plans share matching() for filtering and ordering, and
 * download() for headers, which must be set before the writer is used. API callers get JSON from
 * json() and error(), and callers that pass fromUi are redirected instead.
 */
package io.jenkins.plugins.hygieneauditor;

import com.google.gson.JsonObject;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Api;
import hudson.model.ManagementLink;
import hudson.security.Permission;

import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.export.CsvExporter;
import io.jenkins.plugins.hygieneauditor.export.JsonExporter;
import io.jenkins.plugins.hygieneauditor.export.RemovalPlan;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.rest.FindingBean;
import io.jenkins.plugins.hygieneauditor.rest.FindingQuery;
import io.jenkins.plugins.hygieneauditor.rest.FindingService;
import io.jenkins.plugins.hygieneauditor.rest.FindingsBean;
import io.jenkins.plugins.hygieneauditor.rest.SummaryBean;
import io.jenkins.plugins.hygieneauditor.scan.CollectorOutcome;
import io.jenkins.plugins.hygieneauditor.scan.ScanAlreadyRunningException;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;
import io.jenkins.plugins.hygieneauditor.scan.ScanRequest;
import io.jenkins.plugins.hygieneauditor.scan.ScanService;
import io.jenkins.plugins.hygieneauditor.scan.ScanStatus;
import io.jenkins.plugins.hygieneauditor.store.CollectorSummary;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;
import io.jenkins.plugins.hygieneauditor.store.ScanHistoryEntry;
import io.jenkins.plugins.hygieneauditor.ui.FindingsPanel;
import io.jenkins.plugins.hygieneauditor.ui.Labels;
import io.jenkins.plugins.hygieneauditor.ui.RemovalPlanView;
import io.jenkins.plugins.hygieneauditor.ui.TrendChart;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.security.stapler.StaplerAccessibleType;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;

/**
 * The hygiene auditor page under <em>Manage Jenkins</em>.
 *
 * <p>The page serves the summary, the findings panel, single findings, exports, removal plans and
 * the scan controls. JSON is returned by the actions that are called as an API.</p>
 */
@Extension
public class HygieneAuditorLink extends ManagementLink {

    @Override
    @CheckForNull
    public String getIconFileName() {
        return "symbol-shield-warning";
    }

    @Override
    @CheckForNull
    public String getDisplayName() {
        return Messages.HygieneAuditorLink_DisplayName();
    }

    @Override
    public String getDescription() {
        return Messages.HygieneAuditorLink_Description();
    }

    @Override
    @CheckForNull
    public String getUrlName() {
        return "hygiene-auditor";
    }

    @Override
    @NonNull
    public ManagementLink.Category getCategory() {
        return ManagementLink.Category.STATUS;
    }

    /** {@link HygieneAuditorPermissions#VIEW}, not {@code ADMINISTER}. */
    @Override
    @NonNull
    public Permission getRequiredPermission() {
        // Anyone holding VIEW sees the link. Because of the permission chain, that includes SCAN,
        // CONFIGURE and ADMINISTER holders.
        return HygieneAuditorPermissions.VIEW;
    }

    // -------- Data for the view --------

    public record ScanChip(String name, String status, String statusLabel, long items, int findings, String message) {}

    /**
     * endedAgo is the relative wording and endedIso is Instant.toString of the end time. state and
     * the chip status keep the raw enum name next to the label, so the markup can key styling on
     * the name.
     */
    public record ScanView(String endedAgo, String endedIso, String state, String stateLabel, String trigger,
            List<ScanChip> chips) {}

    /**
     * The collector-by-collector detail of the most recent scan, with the labels the UI shows.
     *
     * <p>Null when no scan is on record and the history is empty.</p>
     */
    public ScanView getLastScanView() throws IOException {
        // A null result means no in-memory record, which sends the method to the history fallback
        // below.
        ScanRecord r = ScanService.get().lastScan();
        if (r != null) {
            List<ScanChip> chips = new ArrayList<>();
            for (CollectorOutcome o : r.outcomes()) {
                // If no registered collector has this id, the raw id is shown instead. This is the
                // same lookup as collectorName.
                String name = HygieneCollector.all().stream()
                        .filter(c -> c.getId().equals(o.collectorId()))
                        .map(HygieneCollector::getDisplayName)
                        .findFirst()
                        .orElse(o.collectorId());
                chips.add(new ScanChip(name, o.status().name(),
                        Labels.collectorStatus(o.status().name()), o.itemsExamined(), o.findings(),
                        o.message()));
            }
            return new ScanView(Labels.ago(r.end()), r.end().toString(), r.state().name(),
                    Labels.scanState(r.state().name()), r.trigger(), chips);
        }
        // No scan record in memory: fall back to the latest history entry, which keeps no
        // per-collector message.
        List<ScanHistoryEntry> history = FindingStoreHolder.get().history().all();
        if (history.isEmpty()) {
            return null;
        }
        // The last element of the history list is the one treated as the latest scan.
        ScanHistoryEntry h = history.get(history.size() - 1);
        List<ScanChip> chips = new ArrayList<>();
        for (CollectorSummary c : h.collectors()) {
            // History keeps no per-collector message, so the chip's message is always null on this
            // path.
            chips.add(new ScanChip(collectorName(c.id()), c.status(),
                    Labels.collectorStatus(c.status()), c.items(), c.findings(), null));
        }
        return new ScanView(Labels.ago(h.end()), h.end().toString(), h.state(),
                Labels.scanState(h.state()), h.trigger(), chips);
    }

    private static String collectorName(String id) {
        return HygieneCollector.all().stream()
                .filter(c -> c.getId().equals(id))
                .map(HygieneCollector::getDisplayName)
                .findFirst()
                .orElse(id);
    }

    /**
     * Sums the open counts over all categories; an empty map gives 0.
     */
    public int openTotal(SummaryBean s) {
        return s.getOpenByCategory().values().stream().mapToInt(Integer::intValue).sum();
    }

    public int highSeverityCount(SummaryBean s) {
        // A missing HIGH key counts as 0. The same holds for highConfidenceCount.
        return s.getOpenBySeverity().getOrDefault("HIGH", 0);
    }

    public int highConfidenceCount(SummaryBean s) {
        return s.getOpenByConfidence().getOrDefault("HIGH", 0);
    }

    /**
     * Only ACKNOWLEDGED and IGNORED count as decided. OPEN and any other status are left out.
     */
    public int decidedCount(SummaryBean s) {
        Map<String, Integer> st = s.getByStatus();
        return st.getOrDefault("ACKNOWLEDGED", 0) + st.getOrDefault("IGNORED", 0);
    }

    /** (never below 1, so a breakdown bar renders instead of vanishing) */
    public int sumOf(Map<String, Integer> m) {
        // Example: {} gives 1 and {a=3, b=2} gives 5, so a bar width divided by this sum never
        // divides by zero.
        return Math.max(1, m.values().stream().mapToInt(Integer::intValue).sum());
    }

    /**
     * Reverses the map's iteration order and does not sort by value. For a map iterated LOW,
     * MEDIUM, HIGH this returns HIGH, MEDIUM, LOW.
     */
    public List<Map.Entry<String, Integer>> mostImportantFirst(Map<String, Integer> m) {
        List<Map.Entry<String, Integer>> l = new ArrayList<>(m.entrySet());
        Collections.reverse(l);
        return l;
    }

    public SummaryBean getSummary() throws IOException {
        return new SummaryBean();
    }

    /**
     * The findings panel, built from the filter in the current request.
     */
    public FindingsPanel getPanel() throws IOException {
        // Reads the request bound to the current thread, so this works only while Stapler is
        // serving a request.
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        FindingQuery q = FindingQuery.fromRequest(req);
        // The selected request parameter is passed through unchanged, and counts and results both
        // come from the same query.
        return new FindingsPanel(q, FindingService.query(q), true,
                FindingService.categoryCounts(q), req.getParameter("selected"), "setStatus");
    }

    // -------- The overview page --------

    /**
     * The headline numbers, already worked out, so the markup does no arithmetic and no counting.
     */
    public record Ring(int percent, String filled, String rest, String headline, String detail, String delta) {}

    /**
     * Builds one card per Category constant, in enum order. Each case picks a pill text and a tone
     * from the summary counts.
     */
    public List<Card> cardsFor(SummaryBean s) {
        List<Card> cards = new ArrayList<>();
        for (io.jenkins.plugins.hygieneauditor.model.Category c
                : io.jenkins.plugins.hygieneauditor.model.Category.values()) {
            int n = s.getOpenByCategory().getOrDefault(c.name(), 0);
            String pill = "";
            String tone = "none";
            switch (c) {
                case CREDENTIALS -> {
                    int hi = s.openHighConfidence(c);
                    // Example: hi=2 gives the high-confidence pill and red. With hi=0 and n=3 the
                    // pill is empty and the tone none. With n=0 the card shows all clear in grey.
                    pill = hi > 0 ? Messages.Card_HighConfidence(hi)
                            : (n > 0 ? "" : Messages.Card_AllClear());
                    tone = hi > 0 ? "red" : (n > 0 ? "none" : "grey");
                }
                case JOBS -> {
                    int nb = s.openOfType("job.never_built");
                    pill = nb > 0 ? Messages.Card_NeverBuilt(nb)
                            : (n > 0 ? "" : Messages.Card_AllClear());
                    tone = nb > 0 ? "amber" : (n > 0 ? "none" : "grey");
                }
                case AGENTS -> {
                    // This pill shows the configured offline-days threshold, not a count.
                    pill = n > 0
                            ? Messages.Card_OfflineOver(HygieneAuditorConfiguration.get().getOfflineAgentDays())
                            : Messages.Card_AllClear();
                    tone = n > 0 ? "amber" : "grey";
                }
                case SHARED_LIBRARIES -> {
                    int uv = s.openOfType("library.unused_variable");
                    pill = uv > 0 ? Messages.Card_UnusedVariables(uv)
                            : (n > 0 ? "" : Messages.Card_AllClear());
                    // The tone is grey for shared libraries whatever the counts are.
                    tone = "grey";
                }
                case PLUGINS -> {
                    int od = s.openOfType("plugin.orphaned_data");
                    int nr = s.openOfType("plugin.needs_review");
                    // Orphaned data wins over needs-review. When n>0 but both types are 0, the
                    // pill still reads all clear.
                    pill = od > 0 ? Messages.Card_OrphanedData(od)
                            : (nr > 0 ? Messages.Card_NeedReview(nr) : Messages.Card_AllClear());
                    tone = od > 0 ? "amber" : "grey";
                }
            }
            // The URL is a relative query that filters the page by this category's enum name.
            cards.add(new Card(Labels.category(c), n, pill, tone, "?category=" + c.name()));
        }
        return cards;
    }

    public record Card(String label, int count, String pill, String tone, String url) {}

    public Ring ringFor(SummaryBean s) throws IOException {
        int reviewed = s.reviewedCount();
        int total = reviewed + s.openCount();
        // With no findings at all the ring shows 100. Example: reviewed 3 and open 5 give 300/8 =
        // 37.5, which rounds to 38.
        int percent = total == 0 ? 100 : (int) Math.round(100.0 * reviewed / total);

        // Radius 42 gives a circumference of about 263.89. The filled and rest lengths always add
        // up to it. At 38 percent they are 100.3 and 163.6.
        double circumference = 2 * Math.PI * 42;
        double filled = circumference * percent / 100.0;

        // total == 0 is tested first, so an empty system gets the nothing headline rather than
        // done, even though percent is 100.
        String headline = total == 0 ? Messages.Ring_Headline_Nothing()
                : percent == 100 ? Messages.Ring_Headline_Done()
                : percent >= 50 ? Messages.Ring_Headline_OnTrack()
                : Messages.Ring_Headline_Needs();

        String delta = "";
        List<ScanHistoryEntry> history = FindingStoreHolder.get().history().all();
        // A delta needs at least two history entries and compares totalOpen of the last two.
        // Example: 12 then 9 gives diff -3, shown as three fewer.
        if (history.size() >= 2) {
            int diff = history.get(history.size() - 1).totalOpen() - history.get(history.size() - 2).totalOpen();
            delta = diff > 0 ? Messages.Ring_Delta_More(diff)
                    : diff < 0 ? Messages.Ring_Delta_Fewer(-diff)
                    : Messages.Ring_Delta_Same();
        }

        // Locale.ROOT keeps a dot as the decimal separator, so the numbers stay valid in markup in
        // any locale.
        return new Ring(percent,
                String.format(Locale.ROOT, "%.1f", filled),
                String.format(Locale.ROOT, "%.1f", circumference - filled),
                headline,
                total == 0 ? "" : Messages.Ring_Detail(reviewed, total),
                delta);
    }

    /** (the number the scan line opens with — counted once, not re-derived in the view) */
    public long itemsExamined(ScanView v) {
        // Without a scan view the count is 0. Otherwise it sums items over all chips.
        return v == null ? 0 : v.chips().stream().mapToLong(ScanChip::items).sum();
    }

    // -------- Enum labels, in operator words --------
    //
    // The mapping lives in Labels so other output uses the same words.

    public String categoryLabel(String name) {
        return Labels.category(name);
    }

    public String severityLabel(String name) {
        return Labels.severity(name);
    }

    public String confidenceLabel(String name) {
        return Labels.confidence(name);
    }

    public String statusLabel(String name) {
        return Labels.status(name);
    }

    // -------- Permission, checked where it is rendered --------

    public boolean isCanScan() {
        return Jenkins.get().hasPermission(HygieneAuditorPermissions.SCAN);
    }

    public boolean isCanConfigure() {
        return Jenkins.get().hasPermission(Jenkins.MANAGE);
    }

    /**
     * The history graph covers every folder, so it is drawn for administrators only.
     */
    public boolean isTrendVisible() {
        return Jenkins.get().hasPermission(Jenkins.ADMINISTER);
    }

    public String getTrendSvg() throws IOException {
        // Non-administrators get an empty string, so the markup can insert the result without a
        // separate check.
        return isTrendVisible()
                ? TrendChart.render(FindingStoreHolder.get().history().all(), true) : "";
    }

    /** A scan the page should be showing progress for, if one is in flight. */
    public Optional<ScanStatus> getRunningScan() {
        // Empty when no scan is running.
        return ScanService.get().status();
    }

    // -------- Data --------

    /** {@code /hygiene-auditor/api/json} — the summary. */
    public Api getApi() throws IOException {
        // The API is reachable without the page, so VIEW is checked here as well.
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        return new Api(new SummaryBean());
    }

    /**
     * {@code /hygiene-auditor/findings/}, whose {@code api} serves the findings.
     */
    public FindingsView getFindings() {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        return new FindingsView();
    }

    /** Holder for the findings API. */
    @StaplerAccessibleType
    public static final class FindingsView {
        public Api getApi() throws IOException {
            // This getter has no check of its own. It is reached through getFindings, which checks
            // VIEW first.
            return FindingsBean.api();
        }
    }

    /** {@code /hygiene-auditor/finding/{id}/}. */
    public FindingBean getFinding(String id) throws IOException {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        // The relative action URL leads from finding/{id}/ back up to this link's setStatus. A
        // finding that is absent or not visible yields null, which Stapler serves as not found.
        return FindingService.visible(id).map(f -> new FindingBean(f, "../../setStatus")).orElse(null);
    }

    // -------- Exports --------
    //
    // The visible findings that match the query, most severe first.

    private List<Finding> matching(FindingQuery q) throws IOException {
        // Orders findings by severity, then confidence, both by natural order reversed, then by id
        // ascending. Ties therefore always come out in the same order.
        return FindingService.visible().stream()
                .filter(q::matches)
                .sorted(Comparator.comparing(Finding::severity).reversed()
                        .thenComparing(Comparator.comparing(Finding::confidence).reversed())
                        .thenComparing(Finding::id))
                .toList();
    }

    private static void download(StaplerResponse2 rsp, String contentType, String filename) {
        // These headers must be set before getWriter is called, which is why callers call download
        // first.
        rsp.setContentType(contentType + ";charset=UTF-8");
        rsp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        // Keep browsers from sniffing a different content type.
        rsp.setHeader("X-Content-Type-Options", "nosniff");
        // no-store keeps exported findings out of browser and proxy caches.
        rsp.setHeader("Cache-Control", "no-store");
    }

    public void doExportJson(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        FindingQuery q = FindingQuery.fromRequest(req);
        download(rsp, "application/json", "hygiene-findings.json");
        // Writes the current instant into the export together with the matching findings.
        JsonExporter.write(matching(q), Instant.now(), rsp.getWriter());
    }

    public void doExportCsv(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        FindingQuery q = FindingQuery.fromRequest(req);
        download(rsp, "text/csv", "hygiene-findings.csv");
        CsvExporter.write(matching(q), rsp.getWriter());
    }

    // -------- The removal plan --------

    public void doRemovalPlan(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        // A format that does not parse gives null, which becomes a 400 before anything is selected
        // or logged.
        RemovalPlan.Format format = planFormat(req);
        if (format == null) {
            rsp.sendError(HttpServletResponse.SC_BAD_REQUEST, "format must be groovy, cli or checklist");
            return;
        }
        List<Finding> selected = selectForPlan(req);
        // The requesting user's name is written both to the log and into the generated plan.
        String user = Jenkins.getAuthentication2().getName();
        logPlan(user, format, selected.size());
        download(rsp, format.contentType(), "hygiene-removal-plan." + format.extension());
        rsp.getWriter().write(RemovalPlan.generate(selected, format, user, Instant.now()));
    }

    /**
     * The removal plan rendered into the page, instead of downloaded, with a link to the download.
     */
    public RemovalPlanView getPlan(StaplerRequest2 req) throws IOException {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        RemovalPlan.Format format = planFormat(req);
        if (format == null) {
            throw HttpResponses.error(HttpServletResponse.SC_BAD_REQUEST,
                    "format must be groovy, cli or checklist");
        }
        List<Finding> selected = selectForPlan(req);
        String user = Jenkins.getAuthentication2().getName();
        logPlan(user, format, selected.size());

        // The original query string is copied, so the download link reproduces the same format and
        // selection.
        String query = req.getQueryString() == null ? "" : "?" + req.getQueryString();
        return new RemovalPlanView(format, selected.size(),
                RemovalPlan.generate(selected, format, user, Instant.now()),
                "../removalPlan" + query);
    }

    @CheckForNull
    private static RemovalPlan.Format planFormat(StaplerRequest2 req) {
        try {
            // Any IllegalArgumentException from parse becomes null. Both callers answer that null
            // with a 400.
            return RemovalPlan.Format.parse(req.getParameter("format"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Records who generated a removal plan. */
    private static void logPlan(String user, Object format, int count) {
        // The {0}, {1} and {2} placeholders are filled from the array by java.util.logging's
        // message formatting.
        Logger.getLogger(HygieneAuditorLink.class.getName()).log(Level.INFO,
                "{0} generated a {1} removal plan with {2} item(s)", new Object[] {user, format, count});
    }

    /**
     * What goes into the plan.
     *
     * <p>The request's filter, defaulting to high confidence and to OPEN findings when those
     * parameters are absent. An {@code id} parameter selects that single visible finding instead.
     */
    private List<Finding> selectForPlan(StaplerRequest2 req) throws IOException {
        FindingQuery q = FindingQuery.fromRequest(req);
        String mc = req.getParameter("minConfidence");
        // A missing or blank minConfidence means only HIGH-confidence findings go into the plan.
        if (mc == null || mc.isBlank()) {
            q = q.withMinConfidence(Confidence.HIGH);
        }
        if (req.getParameter("status") == null) {
            // The query is rebuilt with only OPEN as the status set, keeping the other filter
            // fields from the request.
            q = new FindingQuery(q.categories(), EnumSet.of(Status.OPEN), q.minConfidence(),
                    q.minSeverity(), q.folder(), q.limit(), 0);
        }
        List<Finding> selected = matching(q);
        // A single finding named by id replaces the filtered selection.
        String onlyId = req.getParameter("id");
        if (onlyId != null && !onlyId.isBlank()) {
            // An id overrides the whole filter. An unknown or invisible id gives an empty plan,
            // not an error.
            selected = FindingService.visible(onlyId.trim()).map(List::of).orElse(List.of());
        }
        return selected;
    }

    // -------- Scan control --------

    /**
     * Starts a scan and returns immediately instead of waiting for it to finish.
     */
    @RequirePOST
    public HttpResponse doScan(@QueryParameter String categories, @QueryParameter boolean fromUi)
            throws IOException {
        // Example: categories="jobs, agents," becomes {JOBS, AGENTS}. Blank pieces are skipped, an
        // unknown name makes valueOf throw and leads to a 400, and a missing parameter leaves the
        // set empty.
        Jenkins.get().checkPermission(HygieneAuditorPermissions.SCAN);
        Set<io.jenkins.plugins.hygieneauditor.model.Category> cats =
                EnumSet.noneOf(io.jenkins.plugins.hygieneauditor.model.Category.class);
        try {
            if (categories != null) {
                for (String c : categories.split(",")) {
                    if (!c.isBlank()) {
                        cats.add(io.jenkins.plugins.hygieneauditor.model.Category.valueOf(
                                c.trim().toUpperCase(Locale.ROOT)));
                    }
                }
            }
            // The trigger is recorded as manual for every scan started here.
            ScanService.Handle h = ScanService.get().start(new ScanRequest(cats, "manual"));
            JsonObject o = new JsonObject();
            o.addProperty("scanId", h.scanId());
            // API callers get 202 with the scanId, since the scan keeps running after the
            // response. UI callers are sent back to the page.
            return fromUi ? HttpResponses.redirectToDot() : json(HttpServletResponse.SC_ACCEPTED, o);
        } catch (ScanAlreadyRunningException e) {
            // From the UI, just show the page with the running scan.
            return fromUi ? HttpResponses.redirectToDot()
                    : error(HttpServletResponse.SC_CONFLICT, "A scan is already running");
        } catch (IllegalArgumentException e) {
            // This covers unknown category names from valueOf. The exception message becomes the
            // JSON error text.
            return error(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    @RequirePOST
    public HttpResponse doCancel(@QueryParameter boolean fromUi) {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.SCAN);
        JsonObject o = new JsonObject();
        // The body reports whatever boolean cancel() returns.
        o.addProperty("cancelled", ScanService.get().cancel());
        return fromUi ? HttpResponses.redirectToDot() : json(HttpServletResponse.SC_OK, o);
    }

    // -------- Review --------

    @RequirePOST
    public HttpResponse doSetStatus(
            @QueryParameter String id,
            @QueryParameter String status,
            @QueryParameter String reason,
            @QueryParameter String snoozeDays,
            @QueryParameter boolean fromUi)
            throws IOException {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.SCAN);
        // A null id is looked up as an empty string, so it ends in the same 404 as an unknown id.
        Finding f = FindingService.visible(id == null ? "" : id).orElse(null);
        if (f == null) {
            return error(HttpServletResponse.SC_NOT_FOUND, "No such finding");
        }
        try {
            // The status is matched case-insensitively. An unknown or missing value throws
            // IllegalArgumentException and leads to a 400.
            Status st = Status.valueOf(status == null ? "" : status.trim().toUpperCase(Locale.ROOT));
            Instant now = Instant.now();
            // Example: snoozeDays="7" sets the snooze to now plus 7 days, and a blank value sets
            // none. A non-number throws NumberFormatException, an IllegalArgumentException, so it
            // also gives a 400.
            Instant snooze = snoozeDays == null || snoozeDays.isBlank()
                    ? null : now.plus(Long.parseLong(snoozeDays.trim()), ChronoUnit.DAYS);

            Finding updated = FindingStoreHolder.get().store()
                    .setStatus(f.id(), st, reason, snooze, Jenkins.getAuthentication2().getName(), now)
                    .orElse(null);
            // The store can return empty even after the visibility check passed; that is answered
            // with the same 404.
            if (updated == null) {
                return error(HttpServletResponse.SC_NOT_FOUND, "No such finding");
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", updated.id());
            o.addProperty("status", updated.status().name());
            // The UI redirect is relative and lands on the updated finding's page.
            return fromUi ? HttpResponses.redirectTo("finding/" + updated.id() + "/") : json(HttpServletResponse.SC_OK, o);
        } catch (IllegalArgumentException e) {
            return error(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    private static HttpResponse error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(code, o);
    }

    /**
     * The response is written only when Stapler calls generateResponse, and the status, type and
     * body are all set there.
     */
    private static HttpResponse json(int code, JsonObject body) {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
                    throws IOException {
                rsp.setStatus(code);
                rsp.setContentType("application/json;charset=UTF-8");
                rsp.getWriter().write(body.toString());
            }
        };
    }
}

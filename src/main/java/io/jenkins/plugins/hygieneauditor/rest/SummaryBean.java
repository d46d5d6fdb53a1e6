/*
 * Builds a dashboard snapshot once per instance. It loads the caller-visible findings, counts them
 * in one pass, and captures the scan service's running and last scan at construction. Exported
 * getters turn the counts into string-keyed maps and the last scan into plain fields. The
 * unexported helpers answer ad hoc counts over the same cached list, so all figures from one bean
 * agree.
 */
package io.jenkins.plugins.hygieneauditor.rest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.scan.CollectorOutcome;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;
import io.jenkins.plugins.hygieneauditor.scan.ScanService;
import io.jenkins.plugins.hygieneauditor.scan.ScanStatus;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Aggregate view: open counts by category/severity/confidence, counts by status, plus current
 * and last scan state.
 */
@ExportedBean(defaultVisibility = 999)
public class SummaryBean {
    private final FindingService.Counts counts;
    // One pass over the visible set, shared with iteration-based metrics.
    private final List<Finding> visible = FindingService.visible();
    private final Optional<ScanStatus> running;
    /**
     * May be null; every getter that reads it checks for null first.
     */
    private final ScanRecord last;

    public SummaryBean() throws IOException {
        // Field initializers run before the constructor body, so visible is already loaded here; a
        // failure while loading it surfaces as the constructor's IOException.
        this.counts = FindingService.counts(visible);
        ScanService svc = ScanService.get();
        this.running = svc.status();
        this.last = svc.lastScan();
    }

    /** Number of open findings of the given type. */
    public int openOfType(String type) {
        // Counts against the list captured at construction, not the live store.
        return (int) visible.stream()
                .filter(f -> f.status() == Status.OPEN && f.type().equals(type))
                .count();
    }

    /**
     * Counts open findings of category c whose confidence is exactly HIGH, not HIGH or above.
     */
    public int openHighConfidence(Category c) {
        return (int) visible.stream()
                .filter(f -> f.status() == Status.OPEN
                        && f.category() == c
                        && f.confidence() == Confidence.HIGH)
                .count();
    }

    /** Findings past the open queue: acknowledged, ignored, or resolved, in total. */
    public int reviewedCount() {
        Map<Status, Integer> st = counts.byStatus();
        // Sum of three status buckets; OPEN is left out, so this plus openCount covers these four
        // statuses.
        return st.getOrDefault(Status.ACKNOWLEDGED, 0)
                + st.getOrDefault(Status.IGNORED, 0)
                + st.getOrDefault(Status.RESOLVED, 0);
    }

    /** Number of visible open findings. */
    public int openCount() {
        return counts.byStatus().getOrDefault(Status.OPEN, 0);
    }

    @Exported
    public Map<String, Integer> getOpenByCategory() {
        // names keeps the EnumMap's iteration order, so JSON keys appear in enum declaration
        // order.
        return names(counts.byCategory());
    }

    @Exported
    public Map<String, Integer> getOpenBySeverity() {
        return names(counts.bySeverity());
    }

    @Exported
    public Map<String, Integer> getOpenByConfidence() {
        return names(counts.byConfidence());
    }

    @Exported
    public Map<String, Integer> getByStatus() {
        return names(counts.byStatus());
    }

    @Exported
    public boolean isScanRunning() {
        // Reflects the scan state at construction; a scan that starts later is not seen by this
        // bean.
        return running.isPresent();
    }

    @Exported
    @CheckForNull
    public String getRunningScanId() {
        return running.map(ScanStatus::scanId).orElse(null);
    }

    @Exported
    @CheckForNull
    public String getLastScanState() {
        return last == null ? null : last.state().name();
    }

    @Exported
    @CheckForNull
    public String getLastScanEnd() {
        return last == null ? null : last.end().toString();
    }

    @Exported
    public List<Map<String, String>> getLastScanCollectors() {
        // With no last scan, the collectors list is empty rather than null.
        if (last == null) return List.of();
        return last.outcomes().stream().map(SummaryBean::outcome).toList();
    }

    /**
     * Every value is a string, and the message key is left out entirely when the outcome has no
     * message.
     */
    private static Map<String, String> outcome(CollectorOutcome o) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("collector", o.collectorId());
        m.put("status", o.status().name());
        m.put("items", Long.toString(o.itemsExamined()));
        m.put("findings", Integer.toString(o.findings()));
        if (o.message() != null) m.put("message", o.message());
        return m;
    }

    private static <E extends Enum<E>> Map<String, Integer> names(Map<E, Integer> in) {
        Map<String, Integer> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(k.name(), v));
        return out;
    }
}

/*
 * Presents one Finding both to the Remote API and to views. Exported getters turn enums into their
 * constant names and instants into ISO-8601 strings for JSON. The unexported getters derive
 * display text: evidence split into positive-weight reasons and zero-weight caveats, a capped
 * summary, localized labels and subject links. Every getter reads the wrapped finding afresh, so
 * the bean holds no derived state of its own.
 */
package io.jenkins.plugins.hygieneauditor.rest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.model.Api;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorPermissions;
import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.ui.Labels;
import io.jenkins.plugins.hygieneauditor.ui.SubjectLinks;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.security.stapler.StaplerAccessibleType;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Single-finding representation. {@code @ExportedBean} drives the JSON shape via reflection on
 * {@code @Exported} getters, and {@link #getApi()} exposes it through the Remote API.
 *
 * <p>The non-exported getters (labels, explanation lines, subject links, status controls) serve
 * views that read them by bean-property convention. {@code statusAction} has no
 * {@code @Exported} getter, so Remote API serialization does not export it;
 * {@link #getStatusAction()} hides it from callers without the SCAN permission.</p>
 */
@ExportedBean(defaultVisibility = 999)
@StaplerAccessibleType
public class FindingBean {
    private final Finding f;
    /**
     * Kept exactly as passed; the permission gate is applied on each read in getStatusAction, not
     * here.
     */
    private final String statusAction;

    public FindingBean(Finding f) {
        this(f, null);
    }

    /**
     * @param statusAction the lifecycle-control mode for views, or {@code null} to hide status
     *     controls.
     */
    public FindingBean(Finding f, String statusAction) {
        this.f = f;
        this.statusAction = statusAction;
    }

    public Api getApi() {
        return new Api(this);
    }

    /** Evidence that raised the risk: positive weight, heaviest first, at most six lines. */
    public List<String> getWhyLines() {
        // Evidence with negative weight appears in neither this list nor the caveats. Example:
        // weights 5, 0, 3, -2 yield the text of the 5 entry and then the 3 entry.
        return f.evidence().stream()
                .filter(e -> e.weight() > 0)
                .sorted(Comparator.comparingInt(Evidence::weight).reversed())
                .limit(6)
                .map(Evidence::text)
                .toList();
    }

    /** Zero-weight evidence lines, at most four. */
    public List<String> getCaveatLines() {
        // Unlike the why lines, these keep the stored evidence order; only the first four
        // zero-weight entries are taken.
        return f.evidence().stream().filter(e -> e.weight() == 0).limit(4).map(Evidence::text).toList();
    }

    /**
     * One-line summary: the first two {@code why} lines joined, falling back to the first evidence
     * line when there is no positive signal. Capped at 120 characters.
     */
    public String getSummaryLine() {
        // Takes the top two why lines separated by a middle dot; an empty why list joins to an
        // empty string, which triggers the fallback below.
        String joined = String.join(" \u00b7 ", getWhyLines().stream().limit(2).toList());
        if (joined.isEmpty()) {
            // The fallback may pick evidence of any weight, including negative; with no evidence
            // at all the summary stays empty.
            joined = f.evidence().isEmpty() ? "" : f.evidence().get(0).text();
        }
        // A 120-character string passes unchanged; a 130-character one becomes its first 119
        // characters plus one ellipsis character, 120 in total.
        return joined.length() <= 120 ? joined : joined.substring(0, 119) + "\u2026";
    }

    /** Localized note for the finding's confidence level. */
    public String getConfidenceNote() {
        // The switch has no default, so a new Confidence constant needs its own case here before
        // this compiles.
        return switch (f.confidence()) {
            case HIGH -> Messages.Confidence_Note_HIGH();
            case MEDIUM -> Messages.Confidence_Note_MEDIUM();
            case LOW -> Messages.Confidence_Note_LOW();
        };
    }

    /** Whether the removal action is offered for this finding's type. */
    public boolean isRemovalSupported() {
        // Any type not listed returns false, so a newly added finding type gets no removal control
        // until it is named here.
        return switch (f.type()) {
            case "job.never_built",
                    "job.stale",
                    "job.disabled",
                    "agent.offline",
                    "credential.unused" -> true;
            default -> false;
        };
    }

    /** The link path for the subject, or {@code null} when the subject has no link. */
    public String getSubjectPath() {
        // SubjectLinks.of is called again by getSubjectLinkLabel; both getters return null
        // together when it yields no link.
        var l = SubjectLinks.of(f.subject());
        return l == null ? null : l.path();
    }

    /** The link's accessible name, or {@code null} when the subject has no link. */
    public String getSubjectLinkLabel() {
        var l = SubjectLinks.of(f.subject());
        return l == null ? null : Labels.openIn(l.kind());
    }

    public String getTypeLabel() {
        return Labels.type(f.type());
    }

    /** When the finding was first and most recently observed, as a short time and as an age. */
    public String getLastSeenShort() {
        return Labels.shortTime(f.lastSeen());
    }

    public String getLastSeenAgo() {
        return Labels.ago(f.lastSeen());
    }

    public String getFirstSeenShort() {
        return Labels.shortTime(f.firstSeen());
    }

    public String getFirstSeenAgo() {
        return Labels.ago(f.firstSeen());
    }

    public String getCategoryLabel() { return Labels.category(f.category()); }

    public String getSeverityLabel() { return Labels.severity(f.severity()); }

    public String getConfidenceLabel() { return Labels.confidence(f.confidence()); }

    /** Localized lifecycle status. */
    public String getStatusLabel() { return Labels.status(f.status()); }

    /**
     * Lifecycle-control mode, or {@code null} when there are none. Collapsed to {@code null} for
     * callers without the SCAN permission.
     */
    public String getStatusAction() {
        // Checked on every call for the current user, so the same bean shows controls to one
        // caller and hides them from another.
        return Jenkins.get().hasPermission(HygieneAuditorPermissions.SCAN)
                ? statusAction : null;
    }

    /**
     * Enum-valued fields are exported by constant name, so renaming a constant changes the JSON.
     */
    @Exported public String getId() { return f.id(); }
    @Exported public String getCollector() { return f.collectorId(); }
    @Exported public String getCategory() { return f.category().name(); }
    @Exported public String getType() { return f.type(); }
    @Exported public String getSubjectKind() { return f.subject().kind(); }
    @Exported public String getSubject() { return f.subject().fullName(); }
    @Exported public String getSubjectDisplayName() { return f.subject().displayName(); }
    @Exported public String getSeverity() { return f.severity().name(); }
    @Exported public String getConfidence() { return f.confidence().name(); }
    /**
     * All evidence is exported whatever its weight, each entry wrapped in a new EvidenceBean.
     */
    @Exported public List<EvidenceBean> getEvidence() {
        return f.evidence().stream().map(EvidenceBean::new).toList();
    }
    @Exported public String getSuggestedAction() { return f.suggestedAction(); }
    /**
     * Instant.toString gives the ISO-8601 form in UTC.
     */
    @Exported public String getFirstSeen() { return f.firstSeen().toString(); }
    @Exported public String getLastSeen() { return f.lastSeen().toString(); }
    @Exported public String getStatus() { return f.status().name(); }
    @Exported
    @CheckForNull
    public String getStatusReason() { return f.statusReason(); }
    @Exported
    @CheckForNull
    public String getSnoozeUntil() {
        // Only the snooze instant is optional here; a null one is exported as null rather than as
        // a string.
        Instant snooze = f.snoozeUntil();
        return snooze == null ? null : snooze.toString();
    }
}

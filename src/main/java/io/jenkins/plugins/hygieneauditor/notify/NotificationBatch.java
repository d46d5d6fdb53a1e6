/*
 * Packages the findings, scan record and root URL handed to each notifier, and builds per-finding
 * links from that URL.
 */
package io.jenkins.plugins.hygieneauditor.notify;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;

import java.util.List;

/**
 * The unit handed to a {@link HygieneNotifier}: the findings that are currently {@code OPEN}
 * and were new or reopened in the scan being reported
 * ({@code ScanRecord.changes().newOrReopenedIds()}).
 *
 * @param findings    current record of each finding, as ordered by the caller
 * @param scan        the scan that produced them
 * @param instanceUrl Jenkins root URL for building links, or {@code null} if unknown
 */
public record NotificationBatch(
        @NonNull List<Finding> findings, @NonNull ScanRecord scan, @CheckForNull String instanceUrl) {

    public NotificationBatch {
        // The copy is unmodifiable and rejects a null list or null elements, so every notifier
        // sees the same fixed list.
        findings = List.copyOf(findings);
    }

    /** Deep link to the built-in finding page, or {@code null} without an instance URL. */
    @CheckForNull
    public String linkTo(@NonNull Finding f) {
        // The link is the root URL, then manage/hygiene-auditor/finding/, the id and a slash, so
        // the root URL must already end in a slash.
        return instanceUrl == null
                ? null
                : instanceUrl + "manage/hygiene-auditor/finding/" + f.id() + "/";
    }
}

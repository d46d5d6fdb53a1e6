/*
 * Turns one finished scan into notifications: it reads the ids the scan marked new or reopened,
 * reloads those findings from the store, filters and orders them, and passes one shared batch to
 * every notifier. All failures are caught and logged so scanning never fails because of delivery.
 * The return value only counts reported findings.
 */
package io.jenkins.plugins.hygieneauditor.notify;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;
import io.jenkins.plugins.hygieneauditor.security.Redactor;
import io.jenkins.plugins.hygieneauditor.store.FindingStore;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

/**
 * Dispatches one scan's new or reopened findings to every configured {@link HygieneNotifier}.
 *
 * <p>Only {@code OPEN} findings at or above the configured minimum severity are reported,
 * highest severity first.
 */
public final class NotificationService {

    private static final Logger LOGGER = Logger.getLogger(NotificationService.class.getName());

    private NotificationService() {}

    /**
     * Delivers notifications for {@code scan}.
     *
     * @return number of findings reported (observability only)
     */
    public static int dispatch(@NonNull ScanRecord scan) {
        try {
            List<String> ids = scan.changes().newOrReopenedIds();
            // Returning early skips loading configuration and store when the scan changed nothing.
            if (ids.isEmpty()) {
                return 0;
            }
            HygieneAuditorConfiguration cfg = HygieneAuditorConfiguration.get();
            // The pipeline below drops ids no longer in the store, keeps OPEN findings whose
            // severity is at least the configured minimum, and sorts highest severity first with
            // ties by id; e.g. minimum MEDIUM with LOW a, HIGH c, MEDIUM b gives HIGH c, then
            // MEDIUM b.
            FindingStore store = FindingStoreHolder.get().store();
            // Re-read live findings so administrative changes made after the scan are respected.
            List<Finding> fresh = ids.stream()
                    .map(store::get)
                    .flatMap(Optional::stream)
                    .filter(f -> f.status() == Status.OPEN)
                    .filter(f -> f.severity().compareTo(cfg.getNotifyMinSeverity()) >= 0)
                    .sorted(Comparator.comparing(Finding::severity)
                            .reversed()
                            .thenComparing(Finding::id))
                    .toList();
            if (fresh.isEmpty()) {
                return 0;
            }
            // getRootUrl may be null when no root URL is set; links are then left out of the
            // batch.
            NotificationBatch batch = new NotificationBatch(fresh, scan, Jenkins.get().getRootUrl());
            for (HygieneNotifier n : HygieneNotifier.all()) {
                deliver(n, batch);
            }
            // Counts reported findings even if no notifier is configured or every notifier failed.
            return fresh.size();
        } catch (IOException | RuntimeException e) {
            // Never let notification failure propagate into the scan path.
            LOGGER.log(Level.WARNING, "Notification dispatch failed: {0}", Redactor.describe(e));
            return 0;
        }
    }

    private static void deliver(HygieneNotifier n, NotificationBatch batch) {
        // LinkageError is caught as well, so a notifier whose optional classes cannot be linked
        // only produces a warning, and the remaining notifiers still run.
        try {
            if (!n.isConfigured()) {
                return;
            }
            n.notifyNewFindings(batch);
            LOGGER.log(Level.INFO, "Notified {0} about {1} new finding(s)",
                    new Object[] {n.getId(), batch.findings().size()});
        } catch (Exception | LinkageError e) {
            // Destination-free log: neither URLs nor mail addresses may leak.
            LOGGER.log(Level.WARNING, "Notifier {0} failed: {1}",
                    new Object[] {n.getId(), Redactor.describe(e)});
        }
    }
}

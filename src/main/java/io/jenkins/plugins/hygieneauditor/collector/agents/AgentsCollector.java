/*
 * Reports offline agents as agent.offline findings, walking every computer on the controller under
 * the scan budget. Each offline computer goes through examine, which builds an evidence list,
 * picks a severity from whether the offline time is known, scores confidence from the weights and
 * emits through the context. Thresholds come from fixed AgentsSettings when constructed with them,
 * otherwise from the live plugin configuration.
 */
package io.jenkins.plugins.hygieneauditor.collector.agents;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.slaves.EphemeralNode;
import hudson.slaves.OfflineCause;
import hudson.slaves.RetentionStrategy;
import hudson.slaves.SimpleScheduledRetentionStrategy;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.collector.CollectorResult;
import io.jenkins.plugins.hygieneauditor.collector.ConfidenceScorer;
import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.collector.ScanContext;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.FindingCandidate;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Subject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

/**
 * Examines controller computers. Offline since the timestamp Jenkins recorded for the offline
 * cause is evidence worth flagging once it exceeds the configured threshold; an offline agent
 * with no recorded timestamp is flagged below that, because its duration is unknowable.
 */
@Extension
public class AgentsCollector extends HygieneCollector {

    public static final String ID = "agents";
    /**
     * Source tag placed on every Evidence this collector creates.
     */
    private static final String SRC = "agent-state";

    /** Fixed settings; {@code null} means "read them from the live configuration". */
    private final AgentsSettings fixedSettings;

    /** Jenkins instantiates extensions with the no-arg constructor. */
    public AgentsCollector() {
        this.fixedSettings = null;
    }

    /**
     * Package-private; passing null here behaves like the no-arg constructor.
     */
    AgentsCollector(AgentsSettings settings) {
        this.fixedSettings = settings;
    }

    private AgentsSettings settings() {
        // Without fixed settings each call reads the configuration again, and examine calls this
        // up to three times per agent.
        return fixedSettings != null ? fixedSettings : HygieneAuditorConfiguration.get().agentsSettings();
    }

    @Override
    @NonNull
    public String getId() {
        return ID;
    }

    @Override
    @NonNull
    public Category getCategory() {
        return Category.AGENTS;
    }

    @Override
    @NonNull
    public String getDisplayName() {
        return Messages.AgentsCollector_DisplayName();
    }

    @Override
    @NonNull
    public CollectorResult collect(@NonNull ScanContext ctx) throws InterruptedException {
        // Captured once so every agent in the pass is aged against the same instant.
        Instant now = ctx.clock().instant();
        for (Computer c : Jenkins.get().getComputers()) {
            // Charged before the node filter, so skipped and online computers also count toward
            // the item and time limits.
            ctx.checkpoint();
            Node node = c.getNode();
            // The built-in node is never a cleanup candidate; its offline state says nothing about
            // agent hygiene. Ephemeral nodes are short-lived by design.
            if (node == null || node instanceof Jenkins || node instanceof EphemeralNode) {
                continue;
            }
            if (c.isOffline()) {
                examine(ctx, c, now);
            }
        }
        return CollectorResult.complete();
    }

    private void examine(ScanContext ctx, Computer c, Instant now) {
        OfflineCause cause = c.getOfflineCause();
        // ms since epoch; 0 when Jenkins recorded no timestamp with the cause
        long ts = cause == null ? 0 : cause.getTimestamp();
        List<Evidence> ev = new ArrayList<>();
        int caveats = 0;
        Severity severity;
        if (ts > 0) {
            // toDays truncates: an agent offline 29 days and 23 hours counts as 29, below the
            // default threshold of 30.
            long days = Duration.between(Instant.ofEpochMilli(ts), now).toDays();
            if (days < settings().offlineDays()) {
                return; // offline, but not long enough to report
            }
            severity = Severity.LOW;
            ev.add(new Evidence(SRC, "Offline for " + days + " days", 60));
            // With the threshold at 30, an agent offline 45 days scores 60 (MEDIUM) and one
            // offline 90 days adds 15 for 75 (HIGH), before any retention adjustment.
            if (days >= 3L * settings().offlineDays()) {
                ev.add(new Evidence(SRC, "Offline for more than three times the threshold ("
                        + settings().offlineDays() + " days)", 15));
            }
            // The duration is measured from when the offline cause was recorded, so it restarts
            // when the controller restarts.
            ev.add(new Evidence(SRC, "Offline duration is measured since the offline cause was"
                    + " recorded and restarts when the controller restarts", 0));
        } else {
            // An unknown offline time gives INFO severity and weight 20, which alone scores LOW.
            severity = Severity.INFO;
            ev.add(new Evidence(SRC, "Offline, but the time it went offline is not known", 20));
        }
        if (c.isTemporarilyOffline()) {
            ev.add(new Evidence(SRC, "Marked temporarily offline: " + describe(c), 0));
        }
        RetentionStrategy<?> rs = c.getRetentionStrategy();
        // Weight -30 plus one caveat: a 45-day agent falls from 60 to 30, LOW, and is then
        // downgraded further.
        if (rs instanceof RetentionStrategy.Demand || rs instanceof SimpleScheduledRetentionStrategy) {
            ev.add(new Evidence(SRC, "Uses an on-demand/scheduled retention strategy, so being offline"
                    + " is normal", -30));
            caveats = 1;
        }
        ev.add(new Evidence(SRC, "Not checked: whether any job still targets this agent by name or"
                + " label", 0));
        // Emitting charges the finding cap and can throw BudgetExceededException, which ends
        // collect.
        ctx.emit(new FindingCandidate(
                "agent.offline",
                Category.AGENTS,
                Subject.of("agent", c.getName(), c.getDisplayName()),
                severity,
                ConfidenceScorer.score(ev, caveats),
                ev,
                Messages.AgentsCollector_SuggestedAction()));
    }

    private static String describe(Computer c) {
        String reason = c.getOfflineCauseReason();
        // A blank or whitespace-only reason is replaced by a fixed phrase.
        return reason.isBlank() ? "no reason given" : reason;
    }
}

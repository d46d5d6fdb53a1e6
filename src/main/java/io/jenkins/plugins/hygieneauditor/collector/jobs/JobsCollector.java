/*
 * Walks every job in the instance and, for each one not currently building, decides at most one
 * finding: disabled too long, never built past a grace period, or stale because its last build is
 * old or its build records are gone. collect drives the loop and turns per-job runtime failures
 * into a partial result. examine derives dates from the last build, the next build number and the
 * config file's modification time, then collects weighted evidence and emits one candidate through
 * the scan context. Thresholds come from settings(), which reads the global configuration on every
 * call unless the collector was built with fixed settings.
 */
package io.jenkins.plugins.hygieneauditor.collector.jobs;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Items;
import hudson.model.Job;
import hudson.model.Run;
import hudson.security.ACL;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.collector.BudgetExceededException;
import io.jenkins.plugins.hygieneauditor.collector.CollectorResult;
import io.jenkins.plugins.hygieneauditor.collector.ConfidenceScorer;
import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.collector.ScanContext;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.FindingCandidate;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Subject;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.model.ParameterizedJobMixIn;

/**
 * Reports disabled, never built and stale jobs from job metadata and build records.
 */
@Extension
public class JobsCollector extends HygieneCollector {

    private static final Logger LOGGER = Logger.getLogger(JobsCollector.class.getName());

    public static final String ID = "jobs";
    private static final String SRC = "job-metadata";

    /**
     * Null when the public constructor is used, so settings() falls back to the global
     * configuration; the package-private constructor pins the thresholds regardless of that
     * configuration.
     */
    private final JobsSettings fixedSettings;

    public JobsCollector() {
        this.fixedSettings = null;
    }

    JobsCollector(JobsSettings settings) {
        this.fixedSettings = settings;
    }

    private JobsSettings settings() {
        return fixedSettings != null ? fixedSettings : HygieneAuditorConfiguration.get().jobsSettings();
    }

    @Override
    public @NonNull String getId() {
        return ID;
    }

    @Override
    public @NonNull Category getCategory() {
        return Category.JOBS;
    }

    @Override
    public @NonNull String getDisplayName() {
        return Messages.JobsCollector_DisplayName();
    }

    @Override
    public @NonNull CollectorResult collect(@NonNull ScanContext ctx) throws InterruptedException {
        // One instant is taken for the whole scan, so every job's age is measured against the same
        // moment.
        Instant now = ctx.clock().instant();
        int unreadable = 0;

        // Items.allItems2 also descends into nested folders, and running as ACL.SYSTEM2 enumerates
        // jobs regardless of the permissions of whoever started the scan.
        for (Job<?, ?> job : Items.allItems2(ACL.SYSTEM2, Jenkins.get(), Job.class)) {
            // Gives the scan context a chance to stop the loop before each job is examined.
            ctx.checkpoint();
            try {
                examine(ctx, job, now);
            } catch (BudgetExceededException e) {
                // This clause must stay ahead of the RuntimeException one: a budget stop has to
                // end the whole scan rather than be counted as one unreadable job.
                throw e;
            } catch (RuntimeException e) {
                // Any other runtime failure skips only this job, and the count makes the result
                // partial; for example, 3 failures give "3 job(s) could not be examined". Only the
                // exception class is logged, at FINE.
                unreadable++;
                LOGGER.log(Level.FINE, "Could not examine a job: {0}", e.getClass().getName());
            }
        }
        return unreadable == 0
                ? CollectorResult.complete()
                : CollectorResult.partial(unreadable + " job(s) could not be examined");
    }

    /**
     * Picks at most one finding type per job in a fixed priority: disabled, then never built, then
     * discarded history, then stale by last build date. Each branch returns early when its
     * threshold is not reached.
     */
    private void examine(ScanContext ctx, Job<?, ?> job, Instant now) {
        // A build in progress proves activity right now.
        Run<?, ?> last = job.getLastBuild();
        if (last != null && last.isBuilding()) {
            return;
        }

        // Only jobs implementing ParameterizedJob can count as disabled; every other job type is
        // treated as enabled.
        boolean disabled = job instanceof ParameterizedJobMixIn.ParameterizedJob<?, ?> p && p.isDisabled();
        Instant configModified = configModified(job);
        // Null when the job has never run — and also when its build records were discarded,
        // which must never be mistaken for "never run".
        Instant lastBuildAt = last == null ? null : Instant.ofEpochMilli(last.getStartTimeInMillis());
        boolean noBuildRecords = last == null;
        // A job with no build records but a next build number above 1 once had builds; for
        // example, next build number 5 means four builds were started and later removed.
        boolean historyDiscarded = noBuildRecords && job.getNextBuildNumber() > 1;

        List<Evidence> ev = new ArrayList<>();
        String type;
        int caveats = 0;

        if (disabled) {
            // There is no "disabled since" — measure quiet time from the only signal we have.
            long disabledFor = configModified == null ? -1 : days(configModified, now);
            // A missing modification time gives -1, which is below any valid disabledDays (at
            // least 1), so such a job is never reported as disabled.
            if (disabledFor < settings().disabledDays()) {
                return;
            }
            type = "job.disabled";
            ev.add(new Evidence(SRC,
                    "Disabled; configuration unchanged for " + disabledFor
                            + " days (config modification time is used as 'disabled since')",
                    50));
            // Disabled jobs also get build-age evidence, measured against disabledDays rather than
            // staleDays.
            addBuildEvidence(ev, lastBuildAt, historyDiscarded, noBuildRecords, now, settings().disabledDays(), 20);
        } else if (noBuildRecords && !historyDiscarded) {
            // History is known to be absent (nextBuildNumber == 1) — the grace period applies.
            long age = configModified == null ? -1 : days(configModified, now);
            // Likewise, -1 for a missing modification time falls below the grace period (at least
            // 0), so the job is skipped.
            if (age < settings().neverBuiltGraceDays()) {
                return; // do not punish a job for being newly created
            }
            type = "job.never_built";
            ev.add(new Evidence(SRC, "Has never been built (next build number is 1)", 35));
            ev.add(new Evidence(SRC, "Configuration last modified " + age + " days ago", 30));
            // This one-year mark is fixed and does not depend on the configured grace period.
            if (age >= 365) {
                ev.add(new Evidence(SRC, "Never built in over a year", 15));
            }
        } else if (historyDiscarded) {
            // Build records were pruned. Report ignorance as ignorance: without any date,
            // a staleness claim would be an inference, not a fact.
            type = "job.stale";
            ev.add(new Evidence(SRC, "No build records remain although builds were run before "
                    + "(next build number " + job.getNextBuildNumber()
                    + "); last activity unknown", 20));
            // Only this branch raises the caveat count, which goes to ConfidenceScorer.score
            // together with the evidence.
            caveats++;
        } else {
            // Reached only when a last build exists, so lastBuildAt is non-null here. toDays
            // truncates, so 364 days and 23 hours counts as 364 and stays below the default 365.
            long since = days(lastBuildAt, now);
            if (since < settings().staleDays()) {
                return;
            }
            type = "job.stale";
            ev.add(new Evidence(SRC, "Last build started " + since + " days ago", 50));
            // With the default 365, a last build started 730 or more days ago adds this extra
            // evidence.
            if (since >= 2L * settings().staleDays()) {
                ev.add(new Evidence(SRC, "More than twice the staleness threshold ("
                        + settings().staleDays() + " days)", 20));
            }
        }

        // Honesty about what this collector cannot see — a zero weight, but visible.
        ev.add(new Evidence(SRC, "Not checked: whether other jobs or external systems "
                + "(webhooks, scripts) trigger this job", 0));

        // Every emitted finding has LOW severity; its confidence is computed from the accumulated
        // evidence and the caveat count.
        ctx.emit(new FindingCandidate(
                type,
                Category.JOBS,
                Subject.of("job", job.getFullName(), job.getFullDisplayName()),
                Severity.LOW,
                ConfidenceScorer.score(ev, caveats),
                ev,
                Messages.JobsCollector_SuggestedAction()));
    }

    /** Adds the evidence about the job's last build, discarded history or missing builds. */
    private static void addBuildEvidence(List<Evidence> ev, Instant lastBuildAt, boolean historyDiscarded,
            boolean noBuildRecords, Instant now, int threshold, int weight) {
        // With disabledDays 180 and weight 20, a build started 200 days ago contributes 20, while
        // one started 100 days ago contributes 0.
        if (lastBuildAt != null) {
            long since = days(lastBuildAt, now);
            // A build within the threshold is still shown, but carries no weight.
            ev.add(new Evidence(SRC, "Last build started " + since + " days ago",
                    since >= threshold ? weight : 0));
        } else if (historyDiscarded) {
            // Discarded history adds no weight here, just as the stale branch makes no date claim
            // without a date.
            ev.add(new Evidence(SRC, "No build records remain; last activity unknown", 0));
        } else if (noBuildRecords) {
            ev.add(new Evidence(SRC, "Has never been built", weight));
        }
    }

    /**
     * The most recent write to the job's configuration file, or {@code null} when no
     * modification time is available.
     */
    private static Instant configModified(Job<?, ?> job) {
        File f = Items.getConfigFile(job).getFile();
        long m = f.lastModified();
        // File.lastModified returns 0 when the file does not exist or cannot be read, and that
        // becomes null here.
        return m <= 0 ? null : Instant.ofEpochMilli(m);
    }

    private static long days(Instant from, Instant to) {
        // Whole days, truncated toward zero; the result is negative when from lies after to.
        return Duration.between(from, to).toDays();
    }
}

/*
 * Pipeline step that runs a hygiene scan. The step object holds the category names and the
 * failOnHigh flag; start copies them into a serializable Execution. run checks SCAN and validates
 * the names. It then starts a scan, waiting on and retrying around a concurrent one, and waits for
 * the scan's record. Finally it counts the findings from FindingService.visible() in the chosen
 * categories and returns those counts with the record's change counts as a map.
 */
package io.jenkins.plugins.hygieneauditor.step;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.Extension;
import hudson.model.TaskListener;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorPermissions;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.rest.FindingService;
import io.jenkins.plugins.hygieneauditor.scan.ScanAlreadyRunningException;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;
import io.jenkins.plugins.hygieneauditor.scan.ScanRequest;
import io.jenkins.plugins.hygieneauditor.scan.ScanService;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.jenkinsci.plugins.workflow.steps.SynchronousNonBlockingStepExecution;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Runs a hygiene scan from a pipeline and returns its counts, optionally
 * failing when open HIGH-severity findings exist. A caller who cannot
 * {@link HygieneAuditorPermissions#SCAN SCAN} is rejected with that denial;
 * a scan already running is waited for and retried a limited number of times.
 * An empty category list scans and counts every category.
 */
public class HygieneScanStep extends Step {

    /**
     * Copied on the way in and on the way out, so no caller ever shares this list with the step.
     */
    private List<String> categories = new ArrayList<>();
    private boolean failOnHigh;

    @DataBoundConstructor
    public HygieneScanStep() {}

    public List<String> getCategories() {
        return List.copyOf(categories);
    }

    @DataBoundSetter
    public void setCategories(List<String> categories) {
        // A null list becomes empty, which means every category.
        this.categories = categories == null ? new ArrayList<>() : new ArrayList<>(categories);
    }

    public boolean isFailOnHigh() {
        return failOnHigh;
    }

    @DataBoundSetter
    public void setFailOnHigh(boolean failOnHigh) {
        this.failOnHigh = failOnHigh;
    }

    @Override
    public StepExecution start(StepContext context) {
        // The copy is taken at start, so changing the step afterwards does not affect a running
        // execution.
        return new Execution(context, new ArrayList<>(categories), failOnHigh);
    }

    /**
     * Parses category names; each entry may hold several comma-separated
     * names, matched case-insensitively. An unknown name aborts the step.
     */
    static Set<Category> parse(List<String> names) throws AbortException {
        // Collected into an EnumSet, so a name given twice, in any case, yields one entry; an
        // all-blank input yields an empty set, meaning every category.
        Set<Category> out = EnumSet.noneOf(Category.class);
        for (String entry : names) {
            // An entry " x , ,y" splits into " x ", " " and "y". The blank piece is skipped; the
            // others are trimmed and upper-cased in the root locale before valueOf.
            for (String n : entry.split(",")) {
                if (!n.isBlank()) {
                    try {
                        out.add(Category.valueOf(n.trim().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        // valueOf throws IllegalArgumentException when no constant matches. The
                        // message shows the trimmed name as given and every valid constant.
                        throw new AbortException("Unknown category '" + n.trim() + "'. Valid: "
                                + List.of(Category.values()));
                    }
                }
            }
        }
        return out;
    }

    private static final class Execution extends SynchronousNonBlockingStepExecution<Map<String, Object>> {

        private static final long serialVersionUID = 1L;

        /**
         * Attempts 0 to 4 each wait when rejected, and attempt 5 aborts if rejected, so the step
         * waits at most five times and calls start at most six times.
         */
        private static final int MAX_WAIT_FOR_RUNNING_SCANS = 5;

        /**
         * Declared as ArrayList rather than List so that the serialized execution holds a
         * serializable concrete type.
         */
        private final ArrayList<String> categories;
        private final boolean failOnHigh;

        Execution(StepContext context, ArrayList<String> categories, boolean failOnHigh) {
            super(context);
            this.categories = categories;
            this.failOnHigh = failOnHigh;
        }

        @Override
        protected Map<String, Object> run() throws Exception {
            // Throws for a caller without SCAN before anything is logged, validated or started.
            Jenkins.get().checkPermission(HygieneAuditorPermissions.SCAN);

            TaskListener listener = getContext().get(TaskListener.class);
            PrintStream log = listener.getLogger();

            // Validate the categories before anything else: a bad value must
            // fail now, not after waiting on a scan.
            Set<Category> cats = HygieneScanStep.parse(categories);

            ScanService.Handle handle = null;
            // The loop exits once start returns a handle; it ends otherwise only by the abort
            // below or by an exception other than ScanAlreadyRunningException.
            for (int attempt = 0; handle == null; attempt++) {
                try {
                    handle = ScanService.get().start(new ScanRequest(cats, "pipeline"));
                } catch (ScanAlreadyRunningException e) {
                    if (attempt >= MAX_WAIT_FOR_RUNNING_SCANS) {
                        throw new AbortException("Another hygiene scan keeps running; giving up");
                    }
                    log.println("A hygiene scan is already running; waiting for it to finish...");
                    try {
                        // Blocks until the other scan finishes. An interrupt while waiting
                        // propagates out of run.
                        e.running().get();
                    } catch (ExecutionException ignored) {
                        // The other scan's failure is its own; try to start again.
                    }
                }
            }

            ScanRecord record;
            try {
                // Blocks until this scan's record is available.
                record = handle.result().get();
            } catch (InterruptedException e) {
                // On interruption the scan's cancellation is requested before the interrupt is
                // rethrown, so an aborted build does not leave its own scan behind.
                handle.cancel().cancel();
                throw e;
            } catch (ExecutionException e) {
                // Only the cause's class name goes into the message.
                throw new AbortException("Hygiene scan failed: " + e.getCause().getClass().getName());
            }

            // An empty category set keeps every finding. The counts cover all findings
            // FindingService.visible() returns in those categories, not only those this scan
            // touched.
            List<Finding> visible = FindingService.visible().stream()
                    .filter(f -> cats.isEmpty() || cats.contains(f.category()))
                    .toList();
            long open = visible.stream().filter(f -> f.status() == Status.OPEN).count();
            long high = visible.stream()
                    .filter(f -> f.status() == Status.OPEN && f.severity() == Severity.HIGH)
                    .count();

            // A LinkedHashMap keeps the keys in this insertion order in the returned map.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("scanId", record.scanId());
            result.put("state", record.state().name());
            result.put("open", (int) open);
            result.put("high", (int) high);
            result.put("created", record.changes().created());
            result.put("resolved", record.changes().resolved());

            log.println("Hygiene scan " + record.state() + ": " + open + " open finding(s), " + high
                    + " HIGH severity, " + record.changes().created() + " new.");

            // The abort comes after the log line, so the counts are printed even when the step
            // fails; in that case no map is returned.
            if (failOnHigh && high > 0L) {
                throw new AbortException(high + " HIGH-severity hygiene finding(s)");
            }
            return result;
        }
    }

    /**
     * Optional, so the descriptor is skipped rather than failing when the pipeline step classes
     * cannot be loaded.
     */
    @Extension(optional = true)
    public static class DescriptorImpl extends StepDescriptor {

        @Override
        public Set<? extends Class<?>> getRequiredContext() {
            // TaskListener is required because run writes its progress and summary to the
            // listener's logger.
            return Set.of(TaskListener.class);
        }

        @Override
        public String getFunctionName() {
            return "hygieneScan";
        }

        @NonNull
        @Override
        public String getDisplayName() {
            return "Run a Hygiene Auditor scan";
        }
    }
}

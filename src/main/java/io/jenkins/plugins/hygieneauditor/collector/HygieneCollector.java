/*
 * Base type for the category scanners registered as Jenkins extensions. Each is found through
 * all(), exposes an id, category and display name for the report, and produces findings only
 * through the ScanContext passed to collect, returning a CollectorResult or unwinding on
 * cancellation or a budget stop.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

import io.jenkins.plugins.hygieneauditor.model.Category;

/**
 * One category's read-only examination of the controller.
 *
 * <p>Contract: a collector reads, emits through {@link ScanContext#emit}, and calls
 * {@link ScanContext#checkpoint()} on its hot loop. It must not store or log the items it
 * examines, must not build retained collections of scan subjects, and must not throw for a
 * single bad object.</p>
 */
public abstract class HygieneCollector implements ExtensionPoint {

    /** Stable, non-localized identifier, such as {@code agents}. */
    @NonNull
    public abstract String getId();

    @NonNull
    public abstract Category getCategory();

    /** Localized category name for the report. */
    @NonNull
    public abstract String getDisplayName();

    /** Whether the category can run in this environment. */
    public boolean isApplicable() {
        // Applicable everywhere by default; a subclass overrides this to opt out.
        return true;
    }

    /**
     * @throws io.jenkins.plugins.hygieneauditor.collector.BudgetExceededException when stopped
     *         for the budget
     * @throws InterruptedException when the run was cancelled
     */
    @NonNull
    public abstract CollectorResult collect(@NonNull ScanContext ctx) throws InterruptedException;

    /**
     * Looks up every registered subclass through the Jenkins extension list.
     */
    public static ExtensionList<HygieneCollector> all() {
        return ExtensionList.lookup(HygieneCollector.class);
    }
}

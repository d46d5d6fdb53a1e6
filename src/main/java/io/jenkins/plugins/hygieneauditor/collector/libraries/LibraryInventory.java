/*
 * Gathers what the library collector compares: the globally configured libraries and, for one
 * pipeline job, the libraries a chosen run recorded as loaded plus the script texts that run
 * executed. examine reads only persisted build actions and the flow execution, so nothing is
 * loaded or run. checkoutDir turns a recorded directory name into a path under a run's directory
 * only after checking that name's shape against SAFE_DIR.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Job;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.libs.GlobalLibraries;
import org.jenkinsci.plugins.workflow.libs.LibrariesAction;
import org.jenkinsci.plugins.workflow.libs.LibraryConfiguration;
import org.jenkinsci.plugins.workflow.libs.LibraryRecord;

/**
 * The read-only facts about library configuration and per-run loading. Reads configuration and
 * persistence only.
 */
final class LibraryInventory {

    /** A recorded directory name must stay inside the libs directory when it becomes a path. */
    private static final Pattern SAFE_DIR = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");

    /** One library version one run loaded. */
    record Loaded(String name, String version, String dirName, Set<String> variables) {
    }

    /** Everything read from one job's examined run. */
    record RunFacts(String jobFullName, long timeMillis, @CheckForNull Path buildDir, List<Loaded> loaded,
            List<String> scripts) {
    }

    private LibraryInventory() {
    }

    /** The globally configured libraries. */
    @NonNull
    static List<ConfiguredLibrary> global() {
        List<ConfiguredLibrary> out = new ArrayList<>();
        for (LibraryConfiguration c : GlobalLibraries.get().getLibraries()) {
            // Global libraries use an empty owner path, which makes them cover every job.
            out.add(new ConfiguredLibrary("", c.getName(), c.getDefaultVersion(), c.isImplicit()));
        }
        return out;
    }

    /**
     * The facts of the pipeline job's last build, or of its last successful build when only that
     * one recorded library loads; {@code null} when the job is not a pipeline job.
     */
    @CheckForNull
    static RunFacts examine(Job<?, ?> job) {
        if (!(job instanceof WorkflowJob wj)) {
            return null;
        }
        WorkflowRun run = wj.getLastBuild();
        if (run == null) {
            // A pipeline with no builds still gets facts, with time 0, no build directory and
            // empty lists, so it stays distinguishable from the null returned for a non-pipeline
            // job.
            return new RunFacts(job.getFullName(), 0, null, List.of(), List.of());
        }
        // The last build recorded no libraries: fall back to the last successful build if it did.
        if (run.getAction(LibrariesAction.class) == null) {
            // If the last successful build has no LibrariesAction either, the last build is kept
            // and the loaded list stays empty.
            WorkflowRun ok = wj.getLastSuccessfulBuild();
            if (ok != null && ok.getAction(LibrariesAction.class) != null) {
                run = ok;
            }
        }

        List<Loaded> loaded = new ArrayList<>();
        LibrariesAction la = run.getAction(LibrariesAction.class);
        if (la != null) {
            for (LibraryRecord r : la.getLibraries()) {
                // String.valueOf turns a null version into the text "null", and the variables are
                // copied into an insertion-ordered set.
                loaded.add(new Loaded(r.getName(), String.valueOf(r.getVersion()),
                        r.getDirectoryName(), new LinkedHashSet<>(r.getVariables())));
            }
        }

        List<String> scripts = new ArrayList<>();
        FlowExecution fe = run.getExecution();
        // Only a CPS execution exposes script text, here the main script plus the scripts loaded
        // during the run; any other execution leaves the list empty.
        if (fe instanceof CpsFlowExecution cps) {
            if (cps.getScript() != null) {
                scripts.add(cps.getScript());
            }
            Map<String, String> more = cps.getLoadedScripts();
            if (more != null) {
                scripts.addAll(more.values());
            }
        }
        // The time and directory belong to the chosen run, which may be the last successful build
        // rather than the last build.
        return new RunFacts(job.getFullName(), run.getTimeInMillis(), run.getRootDir().toPath(), loaded, scripts);
    }

    /**
     * The checkout directory for one loaded library, or {@code null} when the recorded name is
     * missing or not safe to turn into a path.
     */
    @CheckForNull
    static Path checkoutDir(Path buildDir, String dirName) {
        // SAFE_DIR requires a letter or digit first, which excludes "." and "..", and allows no
        // slash or backslash anywhere, so the name is one path segment of at most 128 characters.
        if (dirName == null || !SAFE_DIR.matcher(dirName).matches()) {
            return null;
        }
        // buildDir must be non-null, so RunFacts without a build directory have to be skipped
        // before this call; a dirName of "abc123" resolves to buildDir/libs/abc123.
        return buildDir.resolve("libs").resolve(dirName);
    }
}

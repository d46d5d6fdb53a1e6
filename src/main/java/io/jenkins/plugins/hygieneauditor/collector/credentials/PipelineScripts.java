/*
 * Collects the Groovy sources a pipeline job last ran with, for the reference scan; any job that
 * is not a CPS-executed workflow yields an empty list.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import hudson.model.Job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;

/** Retrieval of the pipeline scripts that are part of a job's stored state. */
final class PipelineScripts {

    private PipelineScripts() {}

    /**
     * Scripts of the last build of a workflow job: the main script and the loaded scripts.
     * Earlier builds are not scanned.
     */
    static List<String> lastRunScripts(Job<?, ?> job) {
        if (!(job instanceof WorkflowJob wj)) {
            return List.of();
        }
        WorkflowRun run = wj.getLastBuild();
        if (run == null) {
            return List.of();
        }
        // A null or non-CPS execution fails the instanceof test and falls through to the empty
        // list.
        FlowExecution fe = run.getExecution();
        if (fe instanceof CpsFlowExecution cps) {
            List<String> out = new ArrayList<>();
            String main = cps.getScript();
            if (main != null) {
                out.add(main);
            }
            // Loaded scripts are added after the main script; their keys are dropped and only the
            // source texts are kept.
            Map<String, String> loaded = cps.getLoadedScripts();
            if (loaded != null) {
                out.addAll(loaded.values());
            }
            return out;
        }
        return List.of();
    }
}

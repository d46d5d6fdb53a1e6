/*
 * Collects the short names of the plugins whose steps appear in the flow graph of a pipeline job's
 * latest build. It walks that build's execution depth first and maps each step node's descriptor
 * class to the plugin that loaded it. The names are returned sorted. A job that is not a pipeline,
 * has no build yet, or has a build without an execution gives an empty set.
 */
package io.jenkins.plugins.hygieneauditor.collector.plugins;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.PluginWrapper;
import hudson.model.Job;

import java.util.Set;
import java.util.TreeSet;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.cps.nodes.StepAtomNode;
import org.jenkinsci.plugins.workflow.cps.nodes.StepStartNode;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.graphanalysis.DepthFirstScanner;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;

/**
 * Traces the step plugins used by a pipeline job's most recent run. The walk
 * is bounded so a run with thousands of steps cannot stall the scan.
 */
final class PipelineStepPlugins {

    /**
     * Every node visited counts toward this limit, whether or not it is a step; names gathered
     * before the limit is reached are still returned.
     */
    static final int MAX_NODES = 5_000;

    private PipelineStepPlugins() {}

    /** Short names of the step plugins the job's last run used. */
    @NonNull
    static Set<String> of(Job<?, ?> job) {
        Set<String> out = new TreeSet<>();
        if (!(job instanceof WorkflowJob workflowJob)) return out;
        WorkflowRun run = workflowJob.getLastBuild();
        FlowExecution execution = run == null ? null : run.getExecution();
        if (execution == null) return out;
        int seen = 0;
        for (FlowNode node : new DepthFirstScanner().allNodes(execution)) {
            // The pre-increment means the 5,001st node ends the walk, so at most 5,000 nodes are
            // examined.
            if (++seen > MAX_NODES) break;
            // Only atom steps and block-start nodes carry a descriptor; block ends and other nodes
            // give null and are skipped.
            StepDescriptor descriptor = node instanceof StepAtomNode atomNode
                    ? atomNode.getDescriptor()
                    : node instanceof StepStartNode startNode ? startNode.getDescriptor() : null;
            if (descriptor == null) continue;
            PluginWrapper pw =
                    Jenkins.get().getPluginManager().whichPlugin(descriptor.getClass());
            // A descriptor whose class no plugin owns adds nothing.
            if (pw != null) out.add(pw.getShortName());
        }
        return out;
    }
}

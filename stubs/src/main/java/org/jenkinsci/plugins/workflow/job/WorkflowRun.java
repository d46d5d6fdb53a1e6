/*
 * Stand-in for the workflow-job plugin's WorkflowRun: a build of a pipeline job, with the flow
 * execution that ran its script.
 */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Run;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> {

    private transient FlowExecution execution;

    public WorkflowRun(WorkflowJob job, long timestamp) {
        super(job, timestamp);
    }

    public FlowExecution getExecution() {
        return execution;
    }

    public void setExecution(FlowExecution execution) {
        this.execution = execution;
    }
}

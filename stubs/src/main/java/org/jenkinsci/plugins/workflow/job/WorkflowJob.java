/*
 * Stand-in for the workflow-job plugin's WorkflowJob: a pipeline job.
 */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Job;

import jenkins.model.ParameterizedJobMixIn;

/**
 * Unlike the real WorkflowJob, this stub holds no pipeline definition.
 */
public class WorkflowJob extends Job<WorkflowJob, WorkflowRun>
        implements ParameterizedJobMixIn.ParameterizedJob<WorkflowJob, WorkflowRun> {

    public WorkflowJob(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }
}

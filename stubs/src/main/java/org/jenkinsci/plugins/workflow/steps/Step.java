/*
 * Stand-in for the workflow-step-api plugin's Step: a pipeline step, started with its context.
 */
package org.jenkinsci.plugins.workflow.steps;

public abstract class Step {
    public abstract StepExecution start(StepContext context) throws Exception;
}

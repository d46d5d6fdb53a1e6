/*
 * Stand-in for the workflow-step-api plugin's StepExecution: one running step.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

public abstract class StepExecution implements Serializable {
    private static final long serialVersionUID = 1L;

    private final StepContext context;

    protected StepExecution(StepContext context) {
        this.context = context;
    }

    public StepContext getContext() {
        return context;
    }

    /** @return true when the step finished synchronously */
    public abstract boolean start() throws Exception;
}

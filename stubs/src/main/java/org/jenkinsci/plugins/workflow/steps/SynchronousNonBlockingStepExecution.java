/*
 * Stand-in for the workflow-step-api plugin's SynchronousNonBlockingStepExecution: runs the step's
 * body on a background thread, as the user who started it, and reports the result or failure to
 * the context.
 */
package org.jenkinsci.plugins.workflow.steps;

import hudson.security.ACL;
import hudson.security.ACLContext;

import jenkins.model.Jenkins;

import org.springframework.security.core.Authentication;

public abstract class SynchronousNonBlockingStepExecution<T> extends StepExecution {
    private static final long serialVersionUID = 1L;

    protected SynchronousNonBlockingStepExecution(StepContext context) {
        super(context);
    }

    protected abstract T run() throws Exception;

    @Override
    public boolean start() {
        Authentication auth = Jenkins.getAuthentication2();
        Thread t = new Thread(() -> {
            try (ACLContext ignored = ACL.as2(auth)) {
                getContext().onSuccess(run());
            } catch (Throwable e) {
                getContext().onFailure(e);
            }
        }, "Step " + getClass().getName());
        t.setDaemon(true);
        t.start();
        return false;
    }
}

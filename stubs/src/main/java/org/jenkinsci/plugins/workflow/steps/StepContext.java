/*
 * Stand-in for the workflow-step-api plugin's StepContext, as the pipeline engine hands it to a
 * step: it gives the step its context objects (such as the TaskListener) and receives the outcome.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StepContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient List<Object> objects;
    private final transient CompletableFuture<Object> outcome = new CompletableFuture<>();

    public StepContext(Object... objects) {
        this.objects = List.of(objects);
    }

    /** The context object of that type, or null. */
    public <T> T get(Class<T> key) {
        return objects.stream().filter(key::isInstance).map(key::cast).findFirst().orElse(null);
    }

    public void onSuccess(Object result) {
        outcome.complete(result);
    }

    public void onFailure(Throwable t) {
        outcome.completeExceptionally(t);
    }

    /** Waits for the step's outcome: its result, or an ExecutionException with its failure. */
    public Object waitForOutcome(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return outcome.get(timeout, unit);
    }
}

/*
 * Stand-in for the workflow-cps plugin's StepAtomNode: a flow node that ran one simple step.
 */
package org.jenkinsci.plugins.workflow.cps.nodes;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;

public class StepAtomNode extends FlowNode {

    private final StepDescriptor descriptor;

    public StepAtomNode(FlowExecution exec, StepDescriptor descriptor, FlowNode... parents) {
        super(exec, parents);
        this.descriptor = descriptor;
    }

    public StepDescriptor getDescriptor() {
        return descriptor;
    }
}

/*
 * Stand-in for the workflow-cps plugin's StepStartNode: the flow node that opens a block step.
 */
package org.jenkinsci.plugins.workflow.cps.nodes;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;

public class StepStartNode extends FlowNode {

    private final StepDescriptor descriptor;

    public StepStartNode(FlowExecution exec, StepDescriptor descriptor, FlowNode... parents) {
        super(exec, parents);
        this.descriptor = descriptor;
    }

    public StepDescriptor getDescriptor() {
        return descriptor;
    }
}

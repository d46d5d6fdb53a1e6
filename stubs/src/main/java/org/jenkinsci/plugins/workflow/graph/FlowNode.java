/*
 * Stand-in for the workflow-api plugin's FlowNode: one node of a flow graph, after its parents.
 */
package org.jenkinsci.plugins.workflow.graph;

import java.util.List;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;

public abstract class FlowNode {

    private final List<FlowNode> parents;

    protected FlowNode(FlowExecution exec, FlowNode... parents) {
        this.parents = List.of(parents);
        exec.register(this);
    }

    public List<FlowNode> getParents() {
        return parents;
    }
}

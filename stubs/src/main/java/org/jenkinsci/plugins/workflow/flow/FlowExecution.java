/*
 * Stand-in for the workflow-api plugin's FlowExecution: a pipeline run's graph of flow nodes, whose
 * heads are the nodes no other node follows.
 */
package org.jenkinsci.plugins.workflow.flow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jenkinsci.plugins.workflow.graph.FlowNode;

public abstract class FlowExecution {

    private final List<FlowNode> nodes = new ArrayList<>();

    /** Called by each new node. */
    public synchronized void register(FlowNode node) {
        nodes.add(node);
    }

    public synchronized List<FlowNode> getCurrentHeads() {
        Set<FlowNode> parents = new HashSet<>();
        nodes.forEach(n -> parents.addAll(n.getParents()));
        return nodes.stream().filter(n -> !parents.contains(n)).toList();
    }
}

/*
 * Stand-in for the workflow-api plugin's DepthFirstScanner: visits every node of a flow graph once,
 * depth first from its heads through the parents.
 */
package org.jenkinsci.plugins.workflow.graphanalysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;

public class DepthFirstScanner {

    public List<FlowNode> allNodes(FlowExecution exec) {
        List<FlowNode> out = new ArrayList<>();
        Set<FlowNode> seen = new HashSet<>();
        Deque<FlowNode> stack = new ArrayDeque<>(exec.getCurrentHeads());
        while (!stack.isEmpty()) {
            FlowNode n = stack.pop();
            if (seen.add(n)) {
                out.add(n);
                n.getParents().forEach(stack::push);
            }
        }
        return out;
    }
}

/*
 * Stand-in for Jenkins core's hudson.model.Node: a machine that runs builds; the built-in node is
 * Jenkins itself.
 */
package hudson.model;

import hudson.slaves.RetentionStrategy;

import jenkins.model.Jenkins;

public abstract class Node implements ModelObject {

    /** "" for the built-in node. */
    public abstract String getNodeName();

    public RetentionStrategy<?> getRetentionStrategy() {
        return null;
    }

    public Computer toComputer() {
        return Jenkins.get().getComputer(getNodeName());
    }
}

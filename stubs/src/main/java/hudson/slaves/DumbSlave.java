/*
 * Stand-in for Jenkins core's hudson.slaves.DumbSlave: a permanent agent with a retention strategy.
 */
package hudson.slaves;

import hudson.model.Node;

public class DumbSlave extends Node {

    private final String name;
    private RetentionStrategy<?> retentionStrategy = new RetentionStrategy.Always();

    /**
     * Only a name here; Jenkins core's DumbSlave constructor also needs a remote root directory
     * and a launcher.
     */
    public DumbSlave(String name) {
        this.name = name;
    }

    @Override
    public String getNodeName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public RetentionStrategy<?> getRetentionStrategy() {
        return retentionStrategy;
    }

    public void setRetentionStrategy(RetentionStrategy<?> retentionStrategy) {
        this.retentionStrategy = retentionStrategy;
    }
}

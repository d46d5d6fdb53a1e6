/*
 * Stand-in for Jenkins core's hudson.slaves.RetentionStrategy: when an agent is kept online.
 */
package hudson.slaves;

import hudson.model.Computer;

public abstract class RetentionStrategy<T extends Computer> {

    /** Always keep the agent online. */
    public static class Always extends RetentionStrategy<Computer> {}

    /** Bring the agent online on demand and take it offline when idle. */
    public static class Demand extends RetentionStrategy<Computer> {}
}

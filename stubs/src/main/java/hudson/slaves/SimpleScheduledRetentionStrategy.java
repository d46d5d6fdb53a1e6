/*
 * Stand-in for Jenkins core's hudson.slaves.SimpleScheduledRetentionStrategy: keep the agent online
 * only during scheduled hours.
 */
package hudson.slaves;

import hudson.model.Computer;

public class SimpleScheduledRetentionStrategy extends RetentionStrategy<Computer> {}

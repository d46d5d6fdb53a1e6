/*
 * Stand-in for Jenkins core's hudson.slaves.EphemeralNode: marks a node that lives only as long as
 * the work it was created for.
 */
package hudson.slaves;

public interface EphemeralNode {}

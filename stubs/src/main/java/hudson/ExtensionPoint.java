/*
 * Stand-in for Jenkins core's hudson.ExtensionPoint: the marker of types that extensions implement.
 */
package hudson;

public interface ExtensionPoint {}

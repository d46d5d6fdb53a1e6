/*
 * Stand-in for Jenkins core's hudson.model.Result: how a finished build ended.
 */
package hudson.model;

public enum Result {
    SUCCESS,
    FAILURE
}

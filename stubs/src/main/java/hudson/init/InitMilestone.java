/*
 * Stand-in for Jenkins core's hudson.init.InitMilestone: the stages of the host's boot, in order.
 */
package hudson.init;

public enum InitMilestone {
    STARTED,
    PLUGINS_STARTED
}

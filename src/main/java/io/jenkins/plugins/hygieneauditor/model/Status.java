/*
 * Lists administrative states; Finding.resolved sets RESOLVED, and Finding.mergeObservation moves
 * RESOLVED or snooze-expired IGNORED findings back to OPEN.
 */
package io.jenkins.plugins.hygieneauditor.model;

/**
 * Administrative state of a finding. Only {@link #OPEN} findings trigger notifications.
 * No state is ever entered automatically except {@link #RESOLVED}, which is set by scanning
 * (and reversed if the condition reappears).
 */
public enum Status {
    OPEN,
    ACKNOWLEDGED,
    IGNORED,
    RESOLVED
}

/*
 * Ranks impact by declaration order, which the notification minimum-severity filter and sort
 * compare.
 */
package io.jenkins.plugins.hygieneauditor.model;

/** How much a finding matters if it is real. */
public enum Severity {
    INFO,
    LOW,
    MEDIUM,
    HIGH
}

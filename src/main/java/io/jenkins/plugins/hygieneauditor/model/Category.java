/*
 * Names the top-level groups into which every finding and candidate is filed.
 */
package io.jenkins.plugins.hygieneauditor.model;

/** Top-level grouping of findings. */
public enum Category {
    JOBS,
    AGENTS,
    CREDENTIALS,
    SHARED_LIBRARIES,
    PLUGINS
}

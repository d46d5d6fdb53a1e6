/*
 * Answers one permission question, whether a context grants the credentials plugin's VIEW
 * permission, for callers that have already checked that the plugin is installed.
 */
package io.jenkins.plugins.hygieneauditor.security;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.security.AccessControlled;

/**
 * {@code CredentialsProvider.VIEW} as a pure permission check, kept apart so
 * the credentials plugin classes are only touched when that plugin is present.
 */
final class CredentialsAccess {

    private CredentialsAccess() {}

    /** Whether {@code context} grants {@code CredentialsProvider.VIEW}. */
    static boolean canView(AccessControlled context) {
        return context.hasPermission(CredentialsProvider.VIEW);
    }
}

/*
 * Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsScope: who may
 * use a credential.
 */
package com.cloudbees.plugins.credentials;

public enum CredentialsScope {
    SYSTEM,
    GLOBAL,
    USER
}

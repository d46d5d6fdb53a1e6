/*
 * Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.Credentials: a stored
 * secret, with its scope and the descriptor of its kind.
 */
package com.cloudbees.plugins.credentials;

import hudson.model.Descriptor;

public interface Credentials {

    CredentialsScope getScope();

    Descriptor<Credentials> getDescriptor();
}

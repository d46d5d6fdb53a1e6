/*
 * Stand-in for the credentials plugin's UsernamePasswordCredentialsImpl: a user name and password.
 */
package com.cloudbees.plugins.credentials.impl;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.common.IdCredentials;

import hudson.model.Descriptor;
import hudson.util.Secret;

public class UsernamePasswordCredentialsImpl implements IdCredentials {

    private static final Descriptor<Credentials> DESCRIPTOR = new Descriptor<>() {
        @Override
        public String getDisplayName() {
            return "Username with password";
        }
    };

    private final CredentialsScope scope;
    private final String id;
    private final String description;
    private final String username;
    private final Secret password;

    public UsernamePasswordCredentialsImpl(CredentialsScope scope, String id, String description, String username,
            String password) {
        this.scope = scope;
        this.id = id;
        this.description = description;
        this.username = username;
        this.password = Secret.fromString(password);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CredentialsScope getScope() {
        return scope;
    }

    @Override
    public Descriptor<Credentials> getDescriptor() {
        return DESCRIPTOR;
    }
}

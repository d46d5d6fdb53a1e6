/*
 * Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.common.IdCredentials: a
 * credential that configuration refers to by id.
 */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.Credentials;

public interface IdCredentials extends Credentials {
    String getId();
}

/*
 * Stand-in for the credentials plugin's AbstractCredentialsFingerprintFacet: a fingerprint facet
 * recording a use of a credential.
 */
package com.cloudbees.plugins.credentials.fingerprints;

import jenkins.model.FingerprintFacet;

public abstract class AbstractCredentialsFingerprintFacet extends FingerprintFacet {

    protected AbstractCredentialsFingerprintFacet(long timestamp) {
        super(timestamp);
    }
}

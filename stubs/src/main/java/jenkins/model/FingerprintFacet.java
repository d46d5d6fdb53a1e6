/*
 * Stand-in for Jenkins core's jenkins.model.FingerprintFacet: a plugin's timestamped note on a
 * fingerprint.
 */
package jenkins.model;

import hudson.model.Fingerprint;

public abstract class FingerprintFacet {

    private final Fingerprint fingerprint;
    private final long timestamp;

    protected FingerprintFacet(Fingerprint fingerprint, long timestamp) {
        this.fingerprint = fingerprint;
        this.timestamp = timestamp;
    }

    public Fingerprint getFingerprint() {
        return fingerprint;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

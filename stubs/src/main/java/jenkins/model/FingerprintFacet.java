/*
 * Stand-in for Jenkins core's jenkins.model.FingerprintFacet: a plugin's timestamped note on a
 * fingerprint.
 */
package jenkins.model;

public abstract class FingerprintFacet {

    private final long timestamp;

    protected FingerprintFacet(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

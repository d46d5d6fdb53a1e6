/*
 * Stand-in for Jenkins core's hudson.slaves.OfflineCause: why a computer went offline, and when.
 */
package hudson.slaves;

public class OfflineCause {

    private final long timestamp;
    private final String reason;

    /** @param timestamp epoch milliseconds when the computer went offline, 0 when unknown */
    public OfflineCause(long timestamp, String reason) {
        this.timestamp = timestamp;
        this.reason = reason;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return reason == null ? "" : reason;
    }
}

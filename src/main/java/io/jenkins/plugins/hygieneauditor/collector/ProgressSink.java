/*
 * Callback ScanContext invokes with a collector id and running item count on each heartbeat.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Receives progress heartbeats while a scan is running; {@link #NONE} ignores them.
 */
@FunctionalInterface
public interface ProgressSink {
    void update(@NonNull String collectorId, long itemsExamined);

    /**
     * Shared no-op sink for scans with no progress listener.
     */
    ProgressSink NONE = (collectorId, items) -> {
        // ignores all updates
    };
}

package io.jenkins.plugins.hygieneauditor.store;

import edu.umd.cs.findbugs.annotations.NonNull;

/** What one collector did in a scan. */
public record CollectorSummary(@NonNull String id, @NonNull String status, long items, int findings) {}

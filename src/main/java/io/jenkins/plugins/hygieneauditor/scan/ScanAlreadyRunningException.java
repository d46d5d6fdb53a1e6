/*
 * Thrown by ScanService.start when a scan is already active. It hands back that scan's result
 * future so the caller can wait on it instead.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import java.util.concurrent.CompletableFuture;

/** A scan was requested while another is executing. Carries the in-flight handle. */
public class ScanAlreadyRunningException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because a future does not serialize, so a deserialized copy holds null here.
     */
    private final transient CompletableFuture<ScanRecord> running;

    public ScanAlreadyRunningException(CompletableFuture<ScanRecord> running) {
        super("A scan is already running");
        this.running = running;
    }

    public CompletableFuture<ScanRecord> running() {
        return running;
    }
}

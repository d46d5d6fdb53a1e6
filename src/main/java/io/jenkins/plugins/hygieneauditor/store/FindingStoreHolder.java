/*
 * Lazily opens and hands out the controller's single finding store and scan-history store, both in
 * the hygiene-auditor directory under the Jenkins root. The singleton itself comes from the
 * extension list. Each accessor is synchronized on the holder, so concurrent first calls open the
 * files only once. store() re-applies the configured retention policy on every call, so a
 * configuration change reaches the store at its next use.
 */
package io.jenkins.plugins.hygieneauditor.store;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;

import java.io.IOException;
import java.nio.file.Path;

import jenkins.model.Jenkins;

/**
 * Holds the process-wide {@link FindingStore}. There is exactly one store per Jenkins controller,
 * over {@code $JENKINS_HOME/hygiene-auditor/}.
 */
@Extension
public class FindingStoreHolder {

    /**
     * Null until the first store() call; after that, the same instance is returned for the life of
     * the holder.
     */
    private FindingStore store;
    private ScanHistoryStore history;

    /** The singleton holder. */
    @NonNull
    public static FindingStoreHolder get() {
        return ExtensionList.lookupSingleton(FindingStoreHolder.class);
    }

    /** The controller's scan-history file store, opened over the same directory, lazily. */
    @NonNull
    public synchronized ScanHistoryStore history() throws IOException {
        if (history == null) {
            history = ScanHistoryStore.open(Jenkins.get().getRootDir().toPath().resolve("hygiene-auditor"));
        }
        return history;
    }

    /** The controller's file store, opened lazily on first use. */
    @NonNull
    public synchronized FindingStore store() throws IOException {
        if (store == null) {
            Path dir = Jenkins.get().getRootDir().toPath().resolve("hygiene-auditor");
            store = FindingStore.open(dir, RetentionPolicy.defaults());
        }
        // Track the admin's configured caps.
        store.setRetention(HygieneAuditorConfiguration.get().retentionPolicy());
        return store;
    }
}

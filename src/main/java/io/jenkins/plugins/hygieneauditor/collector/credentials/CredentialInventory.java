/*
 * Builds a snapshot of identifiable credentials across the controller. enumerate first gathers the
 * root and every item group as contexts, then reads each context's own stores and turns every
 * IdCredentials into a CredentialRecord through record, which consults the credential's
 * fingerprint for a last-use time. record hands off to lastBuildUse to push that time forward from
 * the builds the fingerprint lists. Every discovered item and every credential passes through
 * ScanContext.checkpoint, so the walk stops on cancellation or a budget limit.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.CredentialsStore;
import com.cloudbees.plugins.credentials.common.IdCredentials;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.fingerprints.AbstractCredentialsFingerprintFacet;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Fingerprint;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Items;
import hudson.model.Job;
import hudson.model.ModelObject;
import hudson.model.Run;
import hudson.security.ACL;

import io.jenkins.plugins.hygieneauditor.collector.BudgetExceededException;
import io.jenkins.plugins.hygieneauditor.collector.ScanContext;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.FingerprintFacet;
import jenkins.model.Jenkins;

/**
 * Walks the credential stores once and records each identifiable credential with its last use,
 * as far as the credentials fingerprints Jenkins records show it. Tracking being off is
 * reported, never guessed.
 */
final class CredentialInventory {
    private CredentialInventory() {}

    /**
     * Upper bound on the jobs examined per credential fingerprint; beyond it the record is
     * reported as unverified.
     */
    private static final int MAX_JOBS_PER_CREDENTIAL = 200;

    /**
     * What the walk found. {@code unreadableStores} counts the contexts whose credential stores
     * failed to be read: their credentials are absent from {@code credentials}, so the count keeps
     * that visible to the collector.
     */
    record Result(List<CredentialRecord> credentials, int unreadableStores) {}

    /**
     * Whether credential fingerprint tracking is enabled, read from the
     * {@code CredentialsProvider.fingerprintEnabled} system property (default {@code true}).
     */
    static boolean trackingEnabled() {
        // parseBoolean is true only for a case-insensitive "true"; any other set value, such as
        // "yes", turns tracking off.
        return Boolean.parseBoolean(System.getProperty("CredentialsProvider.fingerprintEnabled", "true"));
    }

    /**
     * Enumerates every identifiable credential. Credentials that are not {@link IdCredentials}
     * are skipped. Each store is read only from its own context, and a credential is reported once
     * per owner, domain and id.
     *
     * <p>Item enumeration runs under SYSTEM2 so the scanning user's item ACLs never hide a job
     * from the ownership check.</p>
     */
    static Result enumerate(ScanContext ctx, long recentCutoffMillis) throws InterruptedException {
        Jenkins jenkins = Jenkins.get();
        List<ModelObject> contexts = new ArrayList<>();
        // The root goes first, so its stores are read before any folder's.
        contexts.add(jenkins);
        for (Item item : Items.allItems2(ACL.SYSTEM2, jenkins, Item.class)) {
            // Discovering the contexts is itself item work; charge it against the same budget as
            // the walk below.
            ctx.checkpoint();
            // Only item groups become contexts; a plain job is never searched for stores of its
            // own.
            if (item instanceof ItemGroup) {
                contexts.add(item);
            }
        }
        // Read once per walk, so every record in one result shares the same tracking setting.
        boolean tracking = trackingEnabled();
        // Insertion order keeps records in discovery order, and putIfAbsent keeps the first record
        // for a repeated key.
        Map<String, CredentialRecord> out = new LinkedHashMap<>();
        int unreadable = 0;
        for (ModelObject context : contexts) {
            // The root's owner is the empty string, which CredentialRecord shows as Jenkins.
            String owner = context instanceof Item i ? i.getFullName() : "";
            try {
                for (CredentialsStore store : CredentialsProvider.lookupStores(context)) {
                    // Identity comparison: stores returned for this context whose own context is a
                    // different object are skipped.
                    if (store.getContext() != context) {
                        // reported under its owning context; avoids double counts via folder delegation
                        continue;
                    }
                    for (Domain domain : store.getDomains()) {
                        // Budget-charged per credential, not per store.
                        for (Credentials c : store.getCredentials(domain)) {
                            ctx.checkpoint();
                            if (c instanceof IdCredentials ic) {
                                CredentialRecord r = record(owner, domain, ic, c, tracking, recentCutoffMillis);
                                out.putIfAbsent(r.subjectFullName(), r);
                            }
                        }
                    }
                }
                // A failing store costs only its context and is counted; a budget stop is a
                // scan-wide condition and keeps ending the scan.
            } catch (BudgetExceededException e) {
                // This catch must precede the RuntimeException catch: BudgetExceededException is a
                // RuntimeException and would otherwise be counted as an unreadable store.
                // InterruptedException is checked and passes through untouched.
                throw e;
            } catch (RuntimeException e) {
                // Records already added from a store that fails partway stay in the result; only
                // the count records the failure.
                unreadable++;
            }
        }
        // List.copyOf returns an unmodifiable list.
        return new Result(List.copyOf(out.values()), unreadable);
    }

    /** Raises {@code latest[0]} to the newest build time that used the fingerprint, stopping once
     * it reaches the cutoff. Returns {@code false} when the result cannot be verified: more than
     * {@link #MAX_JOBS_PER_CREDENTIAL} jobs, or a referenced build is gone while the job's first
     * surviving build is recent. */
    private static boolean lastBuildUse(Fingerprint fp, long[] latest, long cutoff) {
        // latest is a one-element array so this method can raise the caller's value while
        // returning the verified flag.
        int checked = 0;
        for (String jobName : fp.getJobs()) {
            // Checked before each job, so once any use reaches the cutoff the remaining jobs are
            // not looked up.
            if (latest[0] >= cutoff) {
                return true;
            }
            // With the limit of 200 the 201st job returns false; jobs skipped below also count.
            if (++checked > MAX_JOBS_PER_CREDENTIAL) {
                return false;
            }
            Job<?, ?> job = Jenkins.get().getItemByFullName(jobName, Job.class);
            Fingerprint.RangeSet usages = fp.getRangeSet(jobName);
            // A missing job or one with no recorded usages contributes nothing.
            if (job == null || usages.isEmpty()) {
                continue;
            }
            // ranges are stored half-open: the last usage is the final build number - 1
            Run<?, ?> build = job.getBuildByNumber(usages.max() - 1);
            if (build != null) {
                latest[0] = Math.max(latest[0], build.getTimeInMillis());
            } else {
                // If the oldest surviving build predates the cutoff, the job is passed over
                // without changing latest.
                Run<?, ?> first = job.getFirstBuild();
                if (first != null && first.getTimeInMillis() >= cutoff) {
                    // the referenced build is gone and the oldest surviving build is recent,
                    // so the time of that use cannot be bounded
                    return false;
                }
            }
        }
        return true;
    }

    @NonNull
    private static CredentialRecord record(
            String owner, Domain domain, IdCredentials ic, Credentials c, boolean tracking, long cutoff) {
        String rawName = domain.getName();
        String domainName = rawName == null
                ? "_" // the global domain has no name
                : rawName;
        CredentialsScope scope = ic.getScope();
        // Stays false when tracking is off, leaving lastUsed null.
        boolean trackingOk = tracking;
        Instant lastUsed = null;
        if (tracking) {
            try {
                Fingerprint fp = CredentialsProvider.getFingerprintOf(c);
                // With no fingerprint the record keeps trackingOk true and lastUsed null.
                if (fp != null) {
                    // Starts from the fingerprint's own timestamp, which the facet and build times
                    // below can only raise.
                    long[] latest = {fp.getTimestamp().getTime()};
                    for (FingerprintFacet facet : fp.getFacets()) {
                        // credential usage facets carry their own timestamps
                        if (facet instanceof AbstractCredentialsFingerprintFacet) {
                            latest[0] = Math.max(latest[0], facet.getTimestamp());
                        }
                    }
                    trackingOk = lastBuildUse(fp, latest, cutoff);
                    // lastUsed is set even when lastBuildUse reports the result as unverified.
                    lastUsed = Instant.ofEpochMilli(latest[0]);
                }
            } catch (IOException | RuntimeException e) {
                trackingOk = false; // unreadable fingerprint: report unverified rather than guess
            }
        }
        return new CredentialRecord(
                owner,
                domainName,
                ic.getId(),
                c.getDescriptor().getDisplayName(),
                scope == null ? "UNKNOWN" : scope.name(),
                trackingOk,
                lastUsed);
    }
}

/*
 * Decides which findings the current principal may read. Each finding's subject resolves to an
 * item, its owning item, or Jenkins itself, and permissions are checked on that object. Both
 * public entry points share one memo keyed by subject, so filter pays for one check per distinct
 * subject in a batch. Subjects that cannot be resolved, and unknown kinds, fall back to requiring
 * ADMINISTER.
 */
package io.jenkins.plugins.hygieneauditor.security;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AccessControlled;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorPermissions;
import io.jenkins.plugins.hygieneauditor.model.Finding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

/** Filters findings by what the current principal may actually read. */
public final class FindingAccess {

    private FindingAccess() {}

    /** Keeps only the findings the current principal may view. */
    @NonNull
    public static List<Finding> filter(@NonNull Collection<Finding> findings) {
        // A new memo for each call, so a decision is never reused across calls or principals.
        Map<String, Boolean> memo = new HashMap<>();
        List<Finding> out = new ArrayList<>();
        for (Finding f : findings) {
            if (canView(f, memo)) {
                out.add(f);
            }
        }
        return out;
    }

    /** Whether the current principal may read this finding. */
    public static boolean canView(@NonNull Finding f) {
        return canView(f, new HashMap<>());
    }

    /** Memoized per subject key, so findings sharing a subject are checked once. */
    private static boolean canView(Finding f, Map<String, Boolean> memo) {
        // Credential keys use only the owner, so all credentials of one owner share one decision;
        // for example, fullName "team/app:deploy-key" gives the key "credential:team/app". compute
        // uses nothing else for this kind.
        String key = f.subject().kind() + ":"
                + (f.subject().kind().equals("credential") ? owner(f) : f.subject().fullName());
        // computeIfAbsent caches false as well, so a denied subject is not checked again within
        // the batch.
        return memo.computeIfAbsent(key, k -> compute(f));
    }

    private static boolean compute(Finding f) {
        Jenkins j = Jenkins.get();
        switch (f.subject().kind()) {
            case "job":
                Item item = lookup(f.subject().fullName());
                // A job that does not exist even for SYSTEM is decided like a global subject: only
                // administrators see it.
                return item == null
                        ? j.hasPermission(Jenkins.ADMINISTER)
                        : item.hasPermission(Item.READ) && item.hasPermission(HygieneAuditorPermissions.VIEW);
            case "credential":
                // owner = the enclosing item full name, "" for a global credential.
                String owner = owner(f);
                // A global credential is checked against Jenkins itself. Both Jenkins and Item are
                // AccessControlled, which the casts below rely on.
                Object o = owner.isEmpty() ? j : lookup(owner);
                // The ternary evaluates the plugin check first, so CredentialsAccess is only
                // reached when the credentials plugin is installed.
                return o == null || j.getPlugin("credentials") == null
                        // Unknown owner or no credentials plugin: admins only.
                        ? j.hasPermission(Jenkins.ADMINISTER)
                        : ((AccessControlled) o).hasPermission(HygieneAuditorPermissions.VIEW)
                                && CredentialsAccess.canView((AccessControlled) o);
            default:
                // Any other subject kind: admins only.
                return j.hasPermission(Jenkins.ADMINISTER);
        }
    }

    static String owner(Finding f) {
        String n = f.subject().fullName();
        // Splits at the first colon only, so "a/b:c:d" gives "a/b"; a name with no colon gives "",
        // the global owner.
        int i = n.indexOf(':');
        return i < 0 ? "" : n.substring(0, i);
    }

    /**
     * Look up an item by full name regardless of caller READ.
     *
     * <p>{@link Jenkins#getItemByFullName} returns null for a caller without
     * READ, so the lookup runs as SYSTEM; the permission decision is then made
     * by the caller of this method.
     */
    private static Item lookup(String fullName) {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return Jenkins.get().getItemByFullName(fullName);
        }
    }
}

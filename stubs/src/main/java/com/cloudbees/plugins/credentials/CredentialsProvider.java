/*
 * Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsProvider: the
 * stores a context sees (its own and those of the folders and Jenkins above it), the VIEW
 * permission, and the fingerprints that record where credentials were used.
 */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.fingerprints.AbstractCredentialsFingerprintFacet;

import hudson.model.Fingerprint;
import hudson.model.Item;
import hudson.model.ModelObject;
import hudson.model.Run;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jenkins.model.Jenkins;

public abstract class CredentialsProvider {

    public static final PermissionGroup GROUP = new PermissionGroup(CredentialsProvider.class, null);
    public static final Permission VIEW = new Permission(GROUP, "View", null, Jenkins.ADMINISTER, PermissionScope.ITEM);

    private static final Map<ModelObject, CredentialsStore> STORES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Credentials, Fingerprint> FINGERPRINTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The store that {@code context} itself holds. */
    public static CredentialsStore storeOf(ModelObject context) {
        return STORES.computeIfAbsent(context, CredentialsStore::new);
    }

    /** The stores visible from {@code context}: its own first, then those of its ancestors. */
    public static Iterable<CredentialsStore> lookupStores(ModelObject context) {
        List<CredentialsStore> out = new ArrayList<>();
        for (ModelObject c = context; c != null; c = c instanceof Item i ? i.getParent() : null) {
            CredentialsStore s = STORES.get(c);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    public static Fingerprint getFingerprintOf(Credentials c) throws IOException {
        return FINGERPRINTS.get(c);
    }

    /** Records that {@code build} used {@code c}, at the build's time. */
    public static <C extends Credentials> C track(Run<?, ?> build, C c) {
        Fingerprint fp = FINGERPRINTS.computeIfAbsent(c, k -> new Fingerprint(new Date(build.getTimeInMillis())));
        fp.addFor(build);
        fp.getFacets().add(new AbstractCredentialsFingerprintFacet(build.getTimeInMillis()) {});
        return c;
    }
}

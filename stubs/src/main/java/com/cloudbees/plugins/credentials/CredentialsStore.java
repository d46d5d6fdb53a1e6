/*
 * Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsStore: the
 * credentials that one context (Jenkins or a folder) holds, by domain.
 */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.domains.Domain;

import hudson.model.ModelObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CredentialsStore {

    private final ModelObject context;
    private final Map<Domain, List<Credentials>> domains = new LinkedHashMap<>();

    public CredentialsStore(ModelObject context) {
        this.context = context;
        domains.put(Domain.global(), new ArrayList<>());
    }

    public ModelObject getContext() {
        return context;
    }

    public synchronized List<Domain> getDomains() {
        return List.copyOf(domains.keySet());
    }

    public synchronized List<Credentials> getCredentials(Domain domain) {
        List<Credentials> c = domains.get(domain);
        return c == null ? List.of() : List.copyOf(c);
    }

    public synchronized boolean addCredentials(Domain domain, Credentials credentials) {
        return domains.computeIfAbsent(domain, d -> new ArrayList<>()).add(credentials);
    }
}

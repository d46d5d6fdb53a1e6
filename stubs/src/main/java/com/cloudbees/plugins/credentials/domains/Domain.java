/*
 * Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.domains.Domain: a group of
 * credentials in a store; the global domain has no name.
 */
package com.cloudbees.plugins.credentials.domains;

public final class Domain {

    private static final Domain GLOBAL = new Domain(null);

    private final String name;

    public Domain(String name) {
        this.name = name;
    }

    public static Domain global() {
        return GLOBAL;
    }

    public String getName() {
        return name;
    }
}

/*
 * Stand-in for the pipeline-groovy-lib plugin's LibraryConfiguration: one configured shared
 * library.
 */
package org.jenkinsci.plugins.workflow.libs;

/**
 * Unlike the plugin's LibraryConfiguration, this one is built from a name alone, with no retriever
 * to fetch the library.
 */
public class LibraryConfiguration {

    private final String name;
    private String defaultVersion;
    private boolean implicit;

    public LibraryConfiguration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDefaultVersion() {
        return defaultVersion;
    }

    public void setDefaultVersion(String defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }
}

/*
 * Stand-in for the pipeline-groovy-lib plugin's GlobalLibraries: the libraries configured for every
 * job, saved with the global configuration.
 */
package org.jenkinsci.plugins.workflow.libs;

import hudson.Extension;
import hudson.ExtensionList;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.GlobalConfiguration;

@Extension
public class GlobalLibraries extends GlobalConfiguration {

    private List<LibraryConfiguration> libraries = new ArrayList<>();

    public GlobalLibraries() {
        load();
    }

    public static GlobalLibraries get() {
        return ExtensionList.lookupSingleton(GlobalLibraries.class);
    }

    public synchronized List<LibraryConfiguration> getLibraries() {
        return List.copyOf(libraries);
    }

    public synchronized void setLibraries(List<LibraryConfiguration> libraries) {
        this.libraries = new ArrayList<>(libraries);
        save();
    }
}

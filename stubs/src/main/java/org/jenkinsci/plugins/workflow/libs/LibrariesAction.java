/*
 * Stand-in for the pipeline-groovy-lib plugin's LibrariesAction: the libraries a run loaded,
 * recorded on the run.
 */
package org.jenkinsci.plugins.workflow.libs;

import hudson.model.Action;

import java.util.List;

public class LibrariesAction implements Action {

    private final List<LibraryRecord> libraries;

    public LibrariesAction(List<LibraryRecord> libraries) {
        this.libraries = List.copyOf(libraries);
    }

    public List<LibraryRecord> getLibraries() {
        return libraries;
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Loaded libraries";
    }

    @Override
    public String getUrlName() {
        return null;
    }
}

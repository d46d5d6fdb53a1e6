/*
 * Stand-in for the pipeline-groovy-lib plugin's FolderLibraries: the libraries configured on a
 * folder, for the jobs inside it.
 */
package org.jenkinsci.plugins.workflow.libs;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.AbstractFolderProperty;

import java.util.ArrayList;
import java.util.List;

public class FolderLibraries extends AbstractFolderProperty<AbstractFolder<?>> {

    private final List<LibraryConfiguration> libraries;

    public FolderLibraries(List<LibraryConfiguration> libraries) {
        this.libraries = new ArrayList<>(libraries);
    }

    public List<LibraryConfiguration> getLibraries() {
        return List.copyOf(libraries);
    }
}

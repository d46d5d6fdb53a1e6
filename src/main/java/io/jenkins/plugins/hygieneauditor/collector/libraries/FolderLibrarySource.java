/*
 * Reads the library configurations attached directly to one folder through its FolderLibraries
 * property and wraps each one as a ConfiguredLibrary owned by the folder's full name.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.AbstractFolderProperty;

import hudson.model.Item;

import java.util.ArrayList;
import java.util.List;

import org.jenkinsci.plugins.workflow.libs.FolderLibraries;
import org.jenkinsci.plugins.workflow.libs.LibraryConfiguration;

/** Folder-scoped libraries. */
final class FolderLibrarySource {

    private FolderLibrarySource() {
    }

    /**
     * The libraries configured on {@code item} itself when it is a folder; empty otherwise.
     */
    static List<ConfiguredLibrary> of(Item item) {
        List<ConfiguredLibrary> out = new ArrayList<>();
        // Non-folders, and folders without that property, give an empty list. Libraries of
        // enclosing folders are not included, so each folder along a path has to be asked
        // separately.
        if (item instanceof AbstractFolder<?> folder) {
            for (AbstractFolderProperty<?> p : folder.getProperties()) {
                if (p instanceof FolderLibraries fl) {
                    for (LibraryConfiguration c : fl.getLibraries()) {
                        out.add(new ConfiguredLibrary(folder.getFullName(), c.getName(),
                                c.getDefaultVersion(), c.isImplicit()));
                    }
                }
            }
        }
        return out;
    }
}

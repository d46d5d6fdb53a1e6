/*
 * Stand-in for Jenkins core's hudson.model.Item: a job or folder, named within its parent group.
 */
package hudson.model;

import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import java.io.File;

import jenkins.model.Jenkins;

public interface Item extends AccessControlled, ModelObject, Saveable {

    PermissionGroup PERMISSIONS = new PermissionGroup(Item.class, null);
    Permission READ = new Permission(PERMISSIONS, "Read", null, Jenkins.ADMINISTER, PermissionScope.ITEM);
    Permission CONFIGURE = new Permission(PERMISSIONS, "Configure", null, Jenkins.ADMINISTER, PermissionScope.ITEM);

    ItemGroup<? extends Item> getParent();

    String getName();

    String getFullName();

    String getFullDisplayName();

    /** The context-relative URL, ending in a slash. */
    String getUrl();

    File getRootDir();

    /** Removes the item from its parent. */
    void delete();
}

/*
 * Stand-in for Jenkins core's hudson.model.ManagementLink: an entry on the Manage Jenkins page,
 * shown to users holding its required permission.
 */
package hudson.model;

import hudson.ExtensionPoint;
import hudson.security.Permission;

import jenkins.model.Jenkins;

public abstract class ManagementLink implements ExtensionPoint, Action {

    public enum Category { STATUS, UNCATEGORIZED }

    public String getDescription() {
        return "";
    }

    public Category getCategory() {
        return Category.UNCATEGORIZED;
    }

    public Permission getRequiredPermission() {
        return Jenkins.ADMINISTER;
    }
}

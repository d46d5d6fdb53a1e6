/*
 * Stand-in for Jenkins core's hudson.security.Permission: a named right, implied by the holder of
 * impliedBy (and, through its chain, by ADMINISTER).
 */
package hudson.security;

import org.jvnet.localizer.Localizable;

public final class Permission {

    public final PermissionGroup group;
    public final String name;
    public final Localizable description;
    public final Permission impliedBy;
    public final PermissionScope scope;

    public Permission(PermissionGroup group, String name, Localizable description, Permission impliedBy,
            PermissionScope scope) {
        this.group = group;
        this.name = name;
        this.description = description;
        this.impliedBy = impliedBy;
        this.scope = scope;
    }

    public String getId() {
        return group.owner.getName() + "." + name;
    }
}

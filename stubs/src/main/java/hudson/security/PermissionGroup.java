/*
 * Stand-in for Jenkins core's hudson.security.PermissionGroup: the permissions one class defines.
 */
package hudson.security;

import org.jvnet.localizer.Localizable;

public final class PermissionGroup {

    public final Class<?> owner;
    public final Localizable title;

    public PermissionGroup(Class<?> owner, Localizable title) {
        this.owner = owner;
        this.title = title;
    }
}

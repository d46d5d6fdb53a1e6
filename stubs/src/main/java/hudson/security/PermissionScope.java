/*
 * Stand-in for Jenkins core's hudson.security.PermissionScope: where a permission may be granted.
 */
package hudson.security;

public enum PermissionScope {
    JENKINS,
    ITEM_GROUP,
    ITEM,
    COMPUTER
}

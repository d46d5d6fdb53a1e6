/*
 * Stand-in for Jenkins core's hudson.security.AccessControlled: an object with an ACL, checked for
 * the current user.
 */
package hudson.security;

public interface AccessControlled {

    ACL getACL();

    default boolean hasPermission(Permission p) {
        return getACL().hasPermission(p);
    }

    default void checkPermission(Permission p) {
        getACL().checkPermission(p);
    }
}

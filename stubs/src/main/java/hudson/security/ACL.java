/*
 * Stand-in for Jenkins core's hudson.security.ACL, with the host's authorization: per-user grants
 * on an object, its parent's grants covering it too. A permission is held when granted, when a
 * permission on its impliedBy chain is granted, or when ADMINISTER is granted. SYSTEM holds all.
 */
package hudson.security;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class ACL {

    public static final Authentication SYSTEM2 =
            UsernamePasswordAuthenticationToken.authenticated("SYSTEM", null, List.of());

    public abstract boolean hasPermission2(Authentication a, Permission p);

    public final boolean hasPermission(Permission p) {
        return hasPermission2(Jenkins.getAuthentication2(), p);
    }

    public final void checkPermission(Permission p) {
        Authentication a = Jenkins.getAuthentication2();
        if (!hasPermission2(a, p)) {
            throw new AccessDeniedException(a.getName() + " is missing the " + p.getId() + " permission");
        }
    }

    /** Runs the calling thread as {@code auth} until the returned context is closed. */
    public static ACLContext as2(Authentication auth) {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext next = SecurityContextHolder.createEmptyContext();
        next.setAuthentication(auth);
        SecurityContextHolder.setContext(next);
        return new ACLContext(previous);
    }

    /** The ACL of an object holding {@code grants} (user name to permissions) under {@code parent}. */
    public static ACL of(Map<String, Set<Permission>> grants, ACL parent) {
        return new ACL() {
            @Override
            public boolean hasPermission2(Authentication a, Permission p) {
                if (a == SYSTEM2) {
                    return true;
                }
                Set<Permission> held = grants.getOrDefault(a.getName(), Set.of());
                for (Permission q = p; q != null; q = q.impliedBy) {
                    if (held.contains(q)) {
                        return true;
                    }
                }
                return held.contains(Jenkins.ADMINISTER) || (parent != null && parent.hasPermission2(a, p));
            }
        };
    }
}

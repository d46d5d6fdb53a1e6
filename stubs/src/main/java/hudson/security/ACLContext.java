/*
 * Stand-in for Jenkins core's hudson.security.ACLContext: closing it restores the security context
 * that ACL.as2 replaced.
 */
package hudson.security;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class ACLContext implements AutoCloseable {

    private final SecurityContext previous;

    ACLContext(SecurityContext previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        SecurityContextHolder.setContext(previous);
    }
}

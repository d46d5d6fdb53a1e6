/*
 * Stand-in for Jenkins core's hudson.AbortException: a failure whose message is the whole story.
 */
package hudson;

import java.io.IOException;

public class AbortException extends IOException {
    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}

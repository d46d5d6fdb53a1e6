/*
 * Unchecked stop signal raised by Budget; CredentialInventory rethrows it ahead of its catch-all
 * so a budget stop still ends the scan.
 */
package io.jenkins.plugins.hygieneauditor.collector;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Thrown when a scan reaches its time, item, or finding limit.
 *
 * <p>Extends {@link RuntimeException} (not {@link InterruptedException}), so
 * {@code catch (InterruptedException)} blocks do not catch it. Suppression and the stack trace
 * are disabled.</p>
 */
public class BudgetExceededException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BudgetExceededException(@NonNull String message) {
        // Null cause, with suppression and stack-trace capture both off, keeps each throw cheap.
        super(message, null, false, false);
    }
}

/*
 * Defines the contract every delivery channel implements: NotificationService asks each registered
 * notifier whether it is configured and, if so, hands it the batch. Failures are contained per
 * notifier, and the registry is looked up on every dispatch, so channels from optional plugins
 * simply appear or not.
 */
package io.jenkins.plugins.hygieneauditor.notify;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

/**
 * Extension point: anything that can push new findings to humans (email, chat, webhooks…).
 *
 * <p>Implementations must be <em>optional extensions</em> — annotated
 * {@code @Extension(optional = true)} — so the plugin loads fine when the backing plugin
 * (Mailer, an IM plugin, …) is absent. {@link #isConfigured()} is re-checked on every dispatch,
 * so notifiers appear and disappear when their configuration changes.
 *
 * <p>Nothing here may print, log, or render a secret: destinations (mail addresses, webhook
 * URLs) are treated as potentially secret-bearing and never written to logs, error messages,
 * or email bodies.
 */
public abstract class HygieneNotifier implements ExtensionPoint {

    /** Stable channel id (lowercase) used in logs, e.g. {@code "email"}. */
    @NonNull
    public abstract String getId();

    /** Whether enough configuration exists to attempt delivery. Checked live, not at boot. */
    public abstract boolean isConfigured();

    /**
     * Sends one notification batch. A thrown exception is logged by the dispatcher and does not
     * stop delivery to other channels.
     */
    public abstract void notifyNewFindings(@NonNull NotificationBatch batch) throws Exception;

    /** All notifiers; may be empty, which simply disables delivery. */
    public static ExtensionList<HygieneNotifier> all() {
        // Returns only registered instances, so an optional notifier whose dependency is missing
        // is absent from the list rather than failing.
        return ExtensionList.lookup(HygieneNotifier.class);
    }
}

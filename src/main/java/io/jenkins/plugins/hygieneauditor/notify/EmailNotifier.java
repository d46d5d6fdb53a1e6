/*
 * Sends one plain-text email per notification batch to the configured recipients, using the
 * session and admin address from the Mailer plugin's descriptor. notifyNewFindings parses
 * recipients, builds the message through build and body, and hands it to the replaceable sender.
 * Malformed addresses are dropped, and an empty result throws so the dispatcher logs the failure.
 * The body lists at most MAX_LISTED findings, one line each.
 */
package io.jenkins.plugins.hygieneauditor.notify;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.tasks.Mailer;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.model.Finding;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Emails new findings to the addresses in the configuration, using the Mailer plugin's
 * SMTP settings.
 *
 * <p>Optional: without the Mailer plugin it simply never loads. The body is built from
 * already-redacted findings.
 *
 * <p>The session comes from {@link Mailer.DescriptorImpl#createSession()} and sending is
 * delegated to {@link Transport}, so SMTP authentication and TLS work the way administrators
 * already configured them.
 */
@Extension(optional = true)
public class EmailNotifier extends HygieneNotifier {

    private static final Logger LOGGER = Logger.getLogger(EmailNotifier.class.getName());

    /** At most this many findings are listed inline; the rest are summarised by count. */
    static final int MAX_LISTED = 50;

    /** How a message gets sent. {@link Transport#send} by default; replaceable for tests. */
    @FunctionalInterface
    interface Sender {
        void send(MimeMessage message) throws MessagingException;
    }

    /**
     * volatile so a Sender swapped in by a test is seen by whichever thread runs the dispatch.
     */
    static volatile Sender sender = Transport::send;

    @Override
    @NonNull
    public String getId() {
        return "email";
    }

    @Override
    public boolean isConfigured() {
        // Only checks that the recipient setting is non-empty; a setting with no valid address
        // still counts as configured and fails later in notifyNewFindings.
        return !HygieneAuditorConfiguration.get().getEmailRecipients().isEmpty();
    }

    @Override
    public void notifyNewFindings(@NonNull NotificationBatch batch) throws MessagingException {
        List<InternetAddress> to =
                recipients(HygieneAuditorConfiguration.get().getEmailRecipients());
        // Throwing rather than returning makes the dispatcher log this channel as failed; the
        // message names no address.
        if (to.isEmpty()) {
            throw new MessagingException("No valid recipient address");
        }
        Mailer.DescriptorImpl d = Mailer.descriptor();
        MimeMessage msg = build(d.createSession(), d.getAdminAddress(), to, batch);
        sender.send(msg);
    }

    /** Pure message construction, unit-testable without a live SMTP server. */
    static MimeMessage build(
            Session session,
            @CheckForNull String from,
            List<InternetAddress> to,
            NotificationBatch batch)
            throws MessagingException {
        MimeMessage m = new MimeMessage(session);
        try {
            // A null or blank admin address falls back to a placeholder sender; an address that
            // fails parsing is replaced by the same placeholder built without checks.
            m.setFrom(from == null || from.isBlank() ? new InternetAddress("nobody@nowhere") : new InternetAddress(from));
        } catch (AddressException e) {
            m.setFrom(new InternetAddress("nobody@nowhere", false)); // unverified last resort
        }
        m.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
        int n = batch.findings().size();
        // Singular only for exactly one, as in 1 new finding versus 3 new findings; the subject is
        // encoded as UTF-8 so non-ASCII text survives.
        m.setSubject("[Jenkins] Hygiene Auditor: " + n + " new finding" + (n == 1 ? "" : "s"),
                StandardCharsets.UTF_8.name());
        m.setText(body(batch), StandardCharsets.UTF_8.name());
        return m;
    }

    static String body(NotificationBatch batch) {
        StringBuilder sb = new StringBuilder();
        sb.append("The Hygiene Auditor found ").append(batch.findings().size())
                .append(" new finding(s) in scan ").append(batch.scan().scanId()).append(".\n");
        sb.append("Nothing has been changed; these are reports for you to review.\n\n");
        int i = 0;
        for (Finding f : batch.findings()) {
            // i counts entries already listed, so with 53 findings the 51st pass sees 50, writes
            // ... and 3 more. and stops, leaving exactly 50 listed.
            if (i++ >= MAX_LISTED) {
                sb.append("... and ").append(batch.findings().size() - MAX_LISTED).append(" more.\n");
                break;
            }
            sb.append("- [").append(f.severity()).append(" / confidence ").append(f.confidence())
                    .append("] ")
                    .append(f.type()).append("  ").append(oneLine(f.subject().displayName()))
                    .append('\n');
            String link = batch.linkTo(f);
            if (link != null) {
                sb.append("  ").append(link).append('\n');
            }
        }
        // The path is appended directly, so the root URL is expected to end in a slash.
        if (batch.instanceUrl() != null) {
            sb.append("\nAll findings: ").append(batch.instanceUrl())
                    .append("manage/hygiene-auditor/\n");
        }
        return sb.toString();
    }

    /**
     * Splits a comma-, semicolon- or whitespace-separated recipient list into valid addresses,
     * dropping (with a warning) anything malformed rather than failing the whole batch.
     */
    static List<InternetAddress> recipients(String spec) {
        List<InternetAddress> out = new ArrayList<>();
        for (String part : spec.split("[,;\\s]+")) {
            if (part.isBlank()) {
                continue;
            }
            try {
                // Strict parsing followed by validate rejects anything that does not meet the
                // address syntax rules.
                InternetAddress a = new InternetAddress(part, true);
                a.validate();
                out.add(a);
            } catch (AddressException e) {
                // The log line omits both the address and the exception, keeping destinations out
                // of logs.
                LOGGER.log(Level.WARNING, "Skipping an invalid notification address");
            }
        }
        return out;
    }

    /** Folds control characters (CR/LF especially) so each listed finding stays on one line. */
    private static String oneLine(String s) {
        // A display name containing CR and LF becomes words joined by a single space, so it cannot
        // start new lines in the body.
        return s.replaceAll("[\\p{Cntrl}]+", " ").trim();
    }
}

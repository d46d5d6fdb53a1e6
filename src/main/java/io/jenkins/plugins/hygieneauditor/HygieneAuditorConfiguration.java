/*
 * Holds the auditor's global settings as a Jenkins global configuration singleton: the constructor
 * loads persisted values over the field defaults, and every setter validates its input, throws
 * IllegalArgumentException on a bad value and saves immediately. On form submit, configure first
 * works out the disabled-collector list from per-collector checkbox fields and clears ignore rules
 * when the field is absent, then lets bindJSON call the remaining setters; any
 * IllegalArgumentException becomes a FormException. Other code reads settings through snapshot
 * methods such as jobsSettings and retentionPolicy, which copy the relevant fields under the same
 * lock the setters hold. The check endpoints validate cron and webhook input live on the form
 * after a permission check.
 */
package io.jenkins.plugins.hygieneauditor;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.scheduler.CronTab;
import hudson.scheduler.Hash;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.collector.agents.AgentsSettings;
import io.jenkins.plugins.hygieneauditor.collector.credentials.CredentialsSettings;
import io.jenkins.plugins.hygieneauditor.collector.jobs.JobsSettings;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.notify.WebhookNotifier;
import io.jenkins.plugins.hygieneauditor.policy.IgnorePolicy;
import io.jenkins.plugins.hygieneauditor.policy.IgnoreRule;
import io.jenkins.plugins.hygieneauditor.store.RetentionPolicy;
import io.jenkins.plugins.hygieneauditor.ui.Labels;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jenkins.model.GlobalConfiguration;
import jenkins.model.GlobalConfigurationCategory;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.verb.POST;

/**
 * Global configuration for the Hygiene Auditor: scan schedule, collector toggles, thresholds,
 * retention, ignore rules and notifications. Each registered
 * {@link io.jenkins.plugins.hygieneauditor.collector.HygieneCollector} is switched on or off
 * through its own form field (see {@link #formKey}).
 *
 * <p>All fields are persisted to the global config XML.
 */
@Extension
@Symbol("hygieneAuditor")
public final class HygieneAuditorConfiguration extends GlobalConfiguration {

    private String scanCron = "";
    /**
     * IDs of switched-off collectors rather than enabled ones, so a collector whose id is not
     * listed, including one registered later, runs by default.
     */
    private List<String> disabledCollectors = new ArrayList<>();

    // Thresholds
    private int staleJobDays = 365;
    /**
     * May be zero because its setter uses nonNegative, unlike the day thresholds that must be at
     * least 1.
     */
    private int neverBuiltGraceDays = 30;
    private int disabledJobDays = 180;
    private int offlineAgentDays = 30;
    private int credentialStaleUseDays = 180;

    // Retention / history
    private int maxFindings = 50_000;
    /**
     * May be zero as well, checked by nonNegative.
     */
    private int resolvedRetentionDays = 30;

    // Ignores
    private List<IgnoreRule> ignoreRules = new ArrayList<>();

    // Notifications
    private Severity notifyMinSeverity = Severity.HIGH;
    private String webhookUrl = "";
    /**
     * May be null when no secret has been set; held as a Secret so it is not written in plain text
     * to the config XML.
     */
    private Secret webhookSecret;
    private String emailRecipients = "";

    public HygieneAuditorConfiguration() {
        // Fields missing from the saved XML keep the initializer defaults above, since load() only
        // overwrites what it finds.
        load();
    }

    public static @NonNull HygieneAuditorConfiguration get() {
        return GlobalConfiguration.all().getInstance(HygieneAuditorConfiguration.class);
    }

    /** Places the section in the “Unclassified” category. */
    @Override
    public @NonNull GlobalConfigurationCategory getCategory() {
        return GlobalConfigurationCategory.get(GlobalConfigurationCategory.Unclassified.class);
    }

    // ---------------------------------------------------------------- schedule

    /**
     * Cron spec for the periodic scan, in {@link hudson.scheduler.CronTab} syntax; may span
     * several lines. Validated on save and in the form (see {@link #doCheckScanCron}).
     */
    public synchronized @NonNull String getScanCron() {
        return scanCron == null ? "" : scanCron;
    }

    @DataBoundSetter
    public synchronized void setScanCron(String value) {
        // Trimmed before validation so surrounding whitespace neither fails parsing nor gets
        // persisted.
        String v = value == null ? "" : value.trim();
        // Validate on save as well as in the form, so an invalid spec is never persisted.
        String problem = validateCron(v);
        if (problem != null) {
            throw new IllegalArgumentException(Messages.HygieneAuditorConfiguration_InvalidCron(problem));
        }
        this.scanCron = v;
        save();
    }

    // ---------------------------------------------------------------- toggles

    /** IDs of collectors that have been turned off. Empty ⇒ all collectors run. */
    public synchronized @NonNull List<String> getDisabledCollectors() {
        // Returns an unmodifiable copy, so callers can neither change the stored list nor see
        // later edits; a null field reads as empty.
        return disabledCollectors == null ? List.of() : List.copyOf(disabledCollectors);
    }

    @DataBoundSetter
    public synchronized void setDisabledCollectors(List<String> ids) {
        // Stores its own copy so later changes to the caller's list do not reach the
        // configuration.
        this.disabledCollectors = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        save();
    }

    public boolean isCollectorEnabled(@NonNull String id) {
        // With disabled list ["jobs"], isCollectorEnabled("jobs") is false and
        // isCollectorEnabled("agents") is true; the lock is taken inside the getter.
        return !getDisabledCollectors().contains(id);
    }

    // ---------------------------------------------------------------- thresholds

    public synchronized int getStaleJobDays() {
        return staleJobDays;
    }

    @DataBoundSetter
    public synchronized void setStaleJobDays(int days) {
        // A value below 1 throws before the field changes, so nothing is saved on bad input.
        this.staleJobDays = positive("staleJobDays", days);
        save();
    }

    public synchronized int getNeverBuiltGraceDays() {
        return neverBuiltGraceDays;
    }

    @DataBoundSetter
    public synchronized void setNeverBuiltGraceDays(int days) {
        this.neverBuiltGraceDays = nonNegative("neverBuiltGraceDays", days);
        save();
    }

    public synchronized int getDisabledJobDays() {
        return disabledJobDays;
    }

    @DataBoundSetter
    public synchronized void setDisabledJobDays(int days) {
        this.disabledJobDays = positive("disabledJobDays", days);
        save();
    }

    public synchronized int getOfflineAgentDays() {
        return offlineAgentDays;
    }

    @DataBoundSetter
    public synchronized void setOfflineAgentDays(int days) {
        this.offlineAgentDays = positive("offlineAgentDays", days);
        save();
    }

    public synchronized int getCredentialStaleUseDays() {
        return credentialStaleUseDays;
    }

    @DataBoundSetter
    public synchronized void setCredentialStaleUseDays(int days) {
        this.credentialStaleUseDays = positive("credentialStaleUseDays", days);
        save();
    }

    // ---------------------------------------------------------------- retention

    public synchronized int getMaxFindings() {
        return maxFindings;
    }

    @DataBoundSetter
    public synchronized void setMaxFindings(int max) {
        this.maxFindings = positive("maxFindings", max);
        save();
    }

    public synchronized int getResolvedRetentionDays() {
        return resolvedRetentionDays;
    }

    @DataBoundSetter
    public synchronized void setResolvedRetentionDays(int days) {
        this.resolvedRetentionDays = nonNegative("resolvedRetentionDays", days);
        save();
    }

    // ---------------------------------------------------------------- ignores

    public synchronized @NonNull List<IgnoreRule> getIgnoreRules() {
        return ignoreRules == null ? List.of() : List.copyOf(ignoreRules);
    }

    @DataBoundSetter
    public synchronized void setIgnoreRules(List<IgnoreRule> rules) {
        List<IgnoreRule> copy = rules == null ? new ArrayList<>() : new ArrayList<>(rules);
        // Every rule is validated before the field is replaced; if one throws, the previous rules
        // stay in place and save() is not reached.
        copy.forEach(IgnoreRule::validate);
        this.ignoreRules = copy;
        save();
    }

    // ---------------------------------------------------------------- notifications

    public synchronized @NonNull Severity getNotifyMinSeverity() {
        // A null field reads as HIGH, the same default the setter uses for null.
        return notifyMinSeverity == null ? Severity.HIGH : notifyMinSeverity;
    }

    @DataBoundSetter
    public synchronized void setNotifyMinSeverity(Severity s) {
        this.notifyMinSeverity = s == null ? Severity.HIGH : s;
        save();
    }

    public synchronized @NonNull String getWebhookUrl() {
        return webhookUrl == null ? "" : webhookUrl;
    }

    @DataBoundSetter
    public synchronized void setWebhookUrl(String url) {
        String v = url == null ? "" : url.trim();
        if (!v.isEmpty()) {
            // The parsed URL is discarded; the call only proves the text parses, and an empty
            // value skips it so notifications can be left unset.
            WebhookNotifier.parse(v); // validate on save; throws IllegalArgumentException
        }
        this.webhookUrl = v;
        save();
    }

    public synchronized @CheckForNull Secret getWebhookSecret() {
        return webhookSecret;
    }

    @DataBoundSetter
    public synchronized void setWebhookSecret(Secret secret) {
        this.webhookSecret = secret;
        save();
    }

    public synchronized @NonNull String getEmailRecipients() {
        return emailRecipients == null ? "" : emailRecipients;
    }

    @DataBoundSetter
    public synchronized void setEmailRecipients(String recipients) {
        String v = recipients == null ? "" : recipients.trim();
        for (String part : v.split("[,;\\s]+")) {
            if (!part.isEmpty() && !part.matches("[^\\s@<>,;\"]+@[^\\s@<>,;\"]+")) {
                // Control characters may come from a crafted POST — scrub them from the message.
                throw new IllegalArgumentException("Not an email address: " + part.replaceAll("\\p{Cntrl}", "?"));
            }
        }
        this.emailRecipients = v;
        save();
    }

    /** Form validation: the webhook URL must be empty or parseable; plain http gets a warning. */
    @POST
    public FormValidation doCheckWebhookUrl(@QueryParameter String value) {
        // Permission is checked before any parsing, so users without CONFIGURE get no feedback
        // about the value.
        Jenkins.get().checkPermission(HygieneAuditorPermissions.CONFIGURE);
        if (value == null || value.isBlank()) {
            return FormValidation.ok();
        }
        try {
            URL u = WebhookNotifier.parse(value.trim());
            // Only plain http gets a warning; any other scheme that parse accepts passes as ok.
            if (u.getProtocol().equalsIgnoreCase("http")) {
                return FormValidation.warning(Messages.HygieneAuditorConfiguration_WebhookPlainHttp());
            }
            return FormValidation.ok();
        } catch (IllegalArgumentException e) {
            return FormValidation.error(e.getMessage());
        }
    }

    @POST
    public ListBoxModel doFillNotifyMinSeverityItems() {
        ListBoxModel m = new ListBoxModel();
        // Users without MANAGE receive an empty list instead of an error.
        if (!Jenkins.get().hasPermission(Jenkins.MANAGE)) {
            return m;
        }
        for (Severity s : Severity.values()) {
            // The label is for display; the enum name is the submitted value, which binds back
            // through setNotifyMinSeverity.
            m.add(Labels.severity(s), s.name());
        }
        return m;
    }

    // ---------------------------------------------------------------- collectors

    public @NonNull List<HygieneCollector> getCollectors() {
        // Sorted by id so the form lists collectors in a stable order whatever the extension
        // registration order.
        return HygieneCollector.all().stream()
                .sorted(Comparator.comparing(HygieneCollector::getId))
                .toList();
    }

    /** Form-field name for a collector id (id characters are not all valid in field names). */
    public static @NonNull String formKey(@NonNull String collectorId) {
        // "jobs.stale-check" becomes "collector_jobs_stale_check"; every character outside ASCII
        // letters and digits turns into an underscore.
        return "collector_" + collectorId.replaceAll("[^A-Za-z0-9]", "_");
    }

    // ---------------------------------------------------------------- submit

    @Override
    public boolean configure(StaplerRequest2 req, JSONObject json) throws Descriptor.FormException {
        // Simple (scalar) fields are bound by reflection from the JSON…
        List<String> disabled = new ArrayList<>();
        // Becomes true as soon as any collector key appears in the submission.
        boolean sawCheckboxes = false;
        for (HygieneCollector c : HygieneCollector.all()) {
            // has(): only touch the disabled list when the submission carries collector fields
            // at all, so JSON without them does not switch every collector off.
            String key = formKey(c.getId());
            sawCheckboxes |= json.has(key);
            // An absent or false key marks the collector disabled, but that list is only applied
            // when sawCheckboxes is true.
            if (!json.optBoolean(key, false)) {
                disabled.add(c.getId());
            }
        }
        try {
            if (sawCheckboxes) {
                // Applied before bindJSON, which does not handle these checkbox fields itself.
                setDisabledCollectors(disabled);
            }
            // With no ignore rules left the field is absent, and bindJSON would not call the
            // setter — clear the rules explicitly.
            if (!json.has("ignoreRules")) {
                setIgnoreRules(List.of());
            }
            // bindJSON calls the matching setters one at a time, each saving on its own, so values
            // set before a setter throws remain applied.
            req.bindJSON(this, json);
            return true;
        } catch (IllegalArgumentException e) {
            // Reported against the field name "hygieneAuditor" so the form shows the setter's
            // message.
            throw new Descriptor.FormException(e.getMessage(), "hygieneAuditor");
        }
    }

    // ---------------------------------------------------------------- settings views

    public synchronized @NonNull JobsSettings jobsSettings() {
        // Taken under the lock so the three thresholds are read together, not interleaved with a
        // setter.
        return new JobsSettings(staleJobDays, neverBuiltGraceDays, disabledJobDays);
    }

    public synchronized @NonNull AgentsSettings agentsSettings() {
        return new AgentsSettings(offlineAgentDays);
    }

    public synchronized @NonNull CredentialsSettings credentialsSettings() {
        // The file size limit is not configurable here and always comes from the collector
        // defaults.
        return new CredentialsSettings(credentialStaleUseDays, CredentialsSettings.defaults().maxFileBytes());
    }

    public synchronized @NonNull RetentionPolicy retentionPolicy() {
        return new RetentionPolicy(maxFindings, resolvedRetentionDays);
    }

    public @NonNull IgnorePolicy ignorePolicy() {
        // Built from the getter's copy, so the policy is unaffected by later setIgnoreRules calls.
        return new IgnorePolicy(getIgnoreRules());
    }

    // ---------------------------------------------------------------- helpers

    private static int positive(String name, int v) {
        // Shared by the thresholds and maxFindings; the message names the setting so the form
        // error is specific.
        if (v < 1) {
            throw new IllegalArgumentException(name + " must be at least 1");
        }
        return v;
    }

    private static int nonNegative(String name, int v) {
        if (v < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
        return v;
    }

    /** Field-level validation so a bad cron expression is explained on the form, not a stack trace. */
    @POST
    public FormValidation doCheckScanCron(@QueryParameter String value) {
        Jenkins.get().checkPermission(HygieneAuditorPermissions.CONFIGURE);
        String problem = validateCron(value);
        if (problem != null) {
            return FormValidation.error(Messages.HygieneAuditorConfiguration_InvalidCron(problem));
        }
        // Sanity advice is only looked for after every line has parsed, and it is shown as a
        // warning, never an error.
        String advice = cronWarning(value);
        return advice == null ? FormValidation.ok() : FormValidation.warning(advice);
    }

    /**
     * Returns a human-readable problem with {@code spec} when a line does not parse as a
     * {@link hudson.scheduler.CronTab}, or {@code null} when valid. Blank lines and lines
     * starting with {@code #} are ignored; every other line must parse.
     */
    public static @CheckForNull String validateCron(String spec) {
        return inspectCron(spec, false);
    }

    /**
     * Returns the first {@code CronTab#checkSanity} advice for the lines of {@code spec}, or
     * {@code null} when there is nothing to say. Lines that do not parse are skipped, so this
     * never reports a syntax error.
     */
    public static @CheckForNull String cronWarning(String spec) {
        return inspectCron(spec, true);
    }

    /**
     * One loop serves both modes: with sanity false it returns the first parse error, with sanity
     * true the first checkSanity advice; null or blank input returns null in both.
     */
    private static @CheckForNull String inspectCron(String spec, boolean sanity) {
        if (spec == null || spec.isBlank()) {
            return null;
        }
        // Counts every line, blank and comment lines included, so the reported number matches the
        // line in the user's text.
        int line = 0;
        // \R splits on any line break sequence, so text submitted with CRLF line endings is
        // handled the same as LF.
        for (String l : spec.split("\\R")) {
            line++;
            String t = l.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            try {
                // A fixed Hash seed makes H fields resolve the same on every call; the line number
                // is passed in for error messages.
                CronTab tab = new CronTab(t, line, Hash.from("validate"));
                if (!sanity) {
                    continue; // parse already proved the line is a cron expression
                }
                String advice = tab.checkSanity();
                if (advice != null) {
                    return advice;
                }
            } catch (RuntimeException e) {
                if (!sanity) {
                    // Falls back to "line N" when the parser exception carries no message, so a
                    // failing line is never reported as valid.
                    return e.getMessage() == null ? "line " + line : e.getMessage();
                }
                // sanity advice never escalates an already-valid line into an error
            }
        }
        // Reached when every line was blank, a comment, valid, or (in sanity mode) without advice.
        return null;
    }
}

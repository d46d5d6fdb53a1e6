/*
 * Drives the System configuration section the way a form submit does, passing JSON to configure,
 * and checks what sticks. One test saves every field, restarts the host over the same home and
 * reads the values back, including the decrypted webhook secret. Others check that bad values fail
 * with the setter's message on the hygieneAuditor form field, that the live checks and drop-downs
 * answer and require rights, and that saved settings change later scans: ignore rules keep
 * findings out of the store, maxFindings caps it, and resolvedRetentionDays drops resolved
 * findings.
 */
package io.jenkins.plugins.hygieneauditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.Folder;

import hudson.model.Descriptor;
import hudson.model.FreeStyleProject;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.slaves.DumbSlave;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.policy.IgnoreRule;
import io.jenkins.plugins.hygieneauditor.scan.CollectorOutcome;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.nio.file.Files;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerRequest2;
import org.springframework.security.access.AccessDeniedException;

/** The System configuration section, as the form submit and the live checks reach it. */
class ConfigurationTest extends HostTest {

    /**
     * JSONObject.fromObject accepts the single-quoted JSON used throughout; the request carries no
     * query.
     */
    private static void submit(String json) throws Descriptor.FormException {
        config().configure(new StaplerRequest2("POST", null), JSONObject.fromObject(json));
    }

    private static List<String> ruleSubjects() {
        return config().getIgnoreRules().stream().map(IgnoreRule::getSubject).toList();
    }

    @Test
    void savesTheFormAndReadsItBackAfterARestart() throws Exception {
        // Numbers arrive as strings or numbers, the cron with surrounding spaces, and the only
        // ignore rule as a bare object rather than a list.
        submit("{'scanCron': ' H 3 * * * ', 'collector_agents': false, 'collector_jobs': true,"
                + " 'staleJobDays': '400', 'neverBuiltGraceDays': 0, 'disabledJobDays': 90, 'offlineAgentDays': 14,"
                + " 'credentialStaleUseDays': 60, 'maxFindings': 1000, 'resolvedRetentionDays': 7,"
                + " 'ignoreRules': {'category': 'jobs', 'subject': '^sandbox/', 'reason': 'playground'},"
                + " 'notifyMinSeverity': 'MEDIUM', 'webhookUrl': 'https://hooks.example.com/h',"
                + " 'webhookSecret': 'k3y', 'emailRecipients': 'ops@example.com, dev@example.com'}");
        assertEquals(List.of("^sandbox/"), ruleSubjects());
        // A second submit replaces the rules; a blank category means any, and upper-case AGENTS is
        // accepted.
        submit("{'ignoreRules': [{'category': '', 'subject': 'a'}, {'category': 'AGENTS', 'subject': 'b'}]}");
        assertEquals(List.of("a", "b"), ruleSubjects());
        // The webhook secret never reaches the saved XML as plain text.
        assertFalse(Files.readString(home.resolve(HygieneAuditorConfiguration.class.getName() + ".xml")).contains("k3y"));

        restart();
        HygieneAuditorConfiguration c = config();
        assertEquals("H 3 * * *", c.getScanCron());
        // The first form named only the agents and jobs collectors; the three it left out are
        // disabled along with agents.
        assertEquals(List.of("agents", "credentials", "libraries", "plugins"), c.getDisabledCollectors());
        assertEquals(List.of(400, 0, 90, 14, 60, 1000, 7), List.of(c.getStaleJobDays(), c.getNeverBuiltGraceDays(),
                c.getDisabledJobDays(), c.getOfflineAgentDays(), c.getCredentialStaleUseDays(), c.getMaxFindings(),
                c.getResolvedRetentionDays()));
        assertEquals(Severity.MEDIUM, c.getNotifyMinSeverity());
        assertEquals("https://hooks.example.com/h", c.getWebhookUrl());
        assertEquals("k3y", c.getWebhookSecret().getPlainText());
        assertEquals("ops@example.com, dev@example.com", c.getEmailRecipients());
        assertEquals(List.of("a", "b"), ruleSubjects());

        job("a-job", 40);
        job("other", 40);
        // Only the jobs collector runs, since the other four are disabled.
        assertEquals(List.of("jobs"), scan("").outcomes().stream().map(CollectorOutcome::collectorId).toList());
        // Rule subject a matches a-job anywhere in the name, while other contains neither a nor b,
        // so only other is stored.
        assertEquals(List.of("other"), FindingStoreHolder.get().store().all().stream()
                .map(f -> f.subject().fullName()).toList());
        // a submission without collector fields switches nothing off; an empty one clears the rules
        submit("{}");
        assertEquals(List.of("agents", "credentials", "libraries", "plugins"), config().getDisabledCollectors());
        assertEquals(List.of(), config().getIgnoreRules());
    }

    @Test
    void refusesABadValueWithTheSettersMessage() {
        // Each case pairs a submission with the start of the message it must fail with.
        String[][] cases = {
            {"{'staleJobDays': 0}", "staleJobDays must be at least 1"},
            {"{'resolvedRetentionDays': -1}", "resolvedRetentionDays must not be negative"},
            {"{'scanCron': 'H 3 * *'}", "Invalid scan schedule: line 1: expected 5 fields but found 4"},
            {"{'webhookUrl': 'ftp://example.com/'}", "Only http and https URLs are allowed"},
            {"{'emailRecipients': 'ops@example.com nobody'}", "Not an email address: nobody"},
            {"{'ignoreRules': {'category': '', 'reason': 'everything'}}",
                "An ignore rule needs at least one of category, type, subject or folder"},
            {"{'ignoreRules': {'category': 'BUILDS'}}", "Unknown category 'BUILDS'."},
        };
        for (String[] c : cases) {
            Descriptor.FormException e = assertThrows(Descriptor.FormException.class, () -> submit(c[0]), c[0]);
            assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
            // Every error is reported against the same form field.
            assertEquals("hygieneAuditor", e.getFormField());
        }
    }

    @Test
    void liveChecksAndDropDowns() {
        HygieneAuditorConfiguration c = config();
        // Comment lines and an @ shortcut are accepted, one schedule per line.
        assertEquals(FormValidation.Kind.OK, c.doCheckScanCron("# nightly\nH 3 * * *\n@weekly").kind);
        FormValidation bad = c.doCheckScanCron("H 3 * * *\n\n61 * * * *");
        assertEquals(FormValidation.Kind.ERROR, bad.kind);
        assertTrue(bad.getMessage().startsWith("Invalid scan schedule: line 3:"), bad.getMessage());
        // A schedule that fires every minute is accepted with a warning.
        assertEquals(FormValidation.Kind.WARNING, c.doCheckScanCron("* * * * *").kind);

        assertEquals(FormValidation.Kind.OK, c.doCheckWebhookUrl("https://hooks.example.com/x").kind);
        // A blank URL is fine: it means no webhook.
        assertEquals(FormValidation.Kind.OK, c.doCheckWebhookUrl(" ").kind);
        assertEquals(FormValidation.Kind.WARNING, c.doCheckWebhookUrl("http://hooks.example.com/x").kind);
        // Another scheme, credentials in the URL and a space are all errors.
        for (String bad2 : new String[] {"gopher://example.com", "https://u:p@example.com/", "https://example.com/a b"}) {
            assertEquals(FormValidation.Kind.ERROR, c.doCheckWebhookUrl(bad2).kind, bad2);
        }

        ListBoxModel severities = c.doFillNotifyMinSeverityItems();
        // Severities come in ascending order, with title-case display names.
        assertEquals(List.of("INFO", "LOW", "MEDIUM", "HIGH"), severities.stream().map(o -> o.value).toList());
        assertEquals("High", severities.get(3).name);
        ListBoxModel categories = new IgnoreRule.DescriptorImpl().doFillCategoryItems();
        assertEquals("(any category)", categories.get(0).name);
        assertEquals("", categories.get(0).value);
        // Six entries: the any-category entry and one per collector, jobs, agents, credentials,
        // libraries and plugins.
        assertEquals(6, categories.size());

        j.grant("viewer", HygieneAuditorPermissions.VIEW);
        try (ACLContext asViewer = ACL.as2(user("viewer"))) {
            // With VIEW only, the checks throw, while the severity list comes back empty instead.
            assertThrows(AccessDeniedException.class, () -> c.doCheckScanCron("H 3 * * *"));
            assertThrows(AccessDeniedException.class, () -> c.doCheckWebhookUrl("https://x.example.com"));
            assertEquals(0, c.doFillNotifyMinSeverityItems().size());
        }
    }

    @Test
    void ignoreRulesKeepMatchingFindingsOutOfTheStore() throws Exception {
        Folder sandbox = j.add(new Folder(j, "sandbox"));
        age(sandbox.add(new FreeStyleProject(sandbox, "tmp")), 40);
        job("scratch-1", 40);
        job("keep", 40);
        job("keep-too", 40);
        // The first rule exempts anything under sandbox/ in any category; the second only
        // never-built-type job findings whose subject starts with scratch-.
        submit("{'ignoreRules': [{'category': '', 'folder': 'sandbox/'},"
                + " {'category': 'JOBS', 'type': 'job.never_*', 'subject': '^scratch-'}]}");
        // Two exempted, sandbox/tmp and scratch-1; keep and keep-too match neither rule.
        assertEquals(2, scan("jobs").exemptedByPolicy());
        assertEquals(List.of("keep", "keep-too"), FindingStoreHolder.get().store().all().stream()
                .map(f -> f.subject().fullName()).sorted().toList());
    }

    @Test
    void retentionCapsTheStoreAndDropsOldResolvedFindings() throws Exception {
        DumbSlave agent = new DumbSlave("unknown");
        j.addNode(agent);
        job("a", 40);
        // Job b's only build is 800 days old, so together with the agent there are three findings
        // against a cap of 2.
        build(job("b", 500), 800);
        submit("{'maxFindings': 2, 'resolvedRetentionDays': 0}");
        // One is evicted, and the agent's finding is the one that goes.
        assertEquals(1, scan("").changes().evicted());
        assertEquals(List.of("a", "b"), FindingStoreHolder.get().store().all().stream()
                .map(f -> f.subject().fullName()).sorted().toList());

        j.getItem("a").delete();
        // Once a is deleted, a jobs scan marks its finding resolved instead of removing it.
        scan("jobs");
        Finding resolved = FindingStoreHolder.get().store().all().stream()
                .filter(f -> f.subject().fullName().equals("a")).findFirst().orElseThrow();
        assertEquals(Status.RESOLVED, resolved.status());
        // With zero retention days, the next scan drops the resolved finding.
        assertEquals(1, scan("jobs").changes().evicted());
        assertEquals(List.of("b"), FindingStoreHolder.get().store().all().stream()
                .map(f -> f.subject().fullName()).toList());
    }
}

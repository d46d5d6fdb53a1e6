package io.jenkins.plugins.hygieneauditor.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;
import com.google.gson.JsonParser;

import hudson.AbortException;
import hudson.model.FreeStyleBuild;
import hudson.model.TaskListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.HygieneAuditorPermissions;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

/** Runs hygieneScan the way a pipeline does: the step's start with a context, then the execution's. */
class HygieneScanStepTest extends HostTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private StepContext start(List<String> categories, boolean failOnHigh) throws Exception {
        HygieneScanStep step = new HygieneScanStep();
        step.setCategories(categories);
        step.setFailOnHigh(failOnHigh);
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        StepContext context = new StepContext((TaskListener) () -> out);
        step.start(context).start();
        return context;
    }

    private String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    private static Throwable failure(StepContext context) {
        return assertThrows(ExecutionException.class, () -> context.waitForOutcome(30, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void scansAndReturnsTheCounts() throws Exception {
        job("never-built", 40);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) start(List.of(), false).waitForOutcome(30, TimeUnit.SECONDS);
        String id = FindingStoreHolder.get().history().all().get(0).scanId();
        assertEquals(Map.of("scanId", id, "state", "COMPLETED", "open", 1, "high", 0, "created", 1, "resolved", 0), result);
        assertTrue(log().contains("Hygiene scan COMPLETED: 1 open finding(s), 0 HIGH severity, 1 new."), log());
    }

    @Test
    void failsOnHighFindingsUnknownCategoriesAndWithoutScan() throws Exception {
        install("credentials", UsernamePasswordCredentialsImpl.class);
        UsernamePasswordCredentialsImpl c = new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, "old", "", "u", "p");
        CredentialsProvider.storeOf(j).addCredentials(Domain.global(), c);
        CredentialsProvider.track(new FreeStyleBuild(job("user", 500), System.currentTimeMillis() - 300 * DAY), c);

        Throwable high = failure(start(List.of("credentials"), true));
        assertEquals("1 HIGH-severity hygiene finding(s)", high.getMessage());
        assertTrue(log().contains("1 HIGH severity"), log());

        int scans = FindingStoreHolder.get().history().all().size();
        Throwable unknown = failure(start(List.of("jobs, nope"), false));
        assertInstanceOf(AbortException.class, unknown);
        assertTrue(unknown.getMessage().startsWith("Unknown category 'nope'. Valid: [JOBS,"), unknown.getMessage());
        assertEquals(scans, FindingStoreHolder.get().history().all().size());

        j.grant("viewer", HygieneAuditorPermissions.VIEW);
        try (ACLContext asViewer = ACL.as2(user("viewer"))) {
            assertInstanceOf(AccessDeniedException.class, failure(start(List.of(), false)));
        }
    }

    @Test
    void waitsForARunningScanAndStartsItsOwn() throws Exception {
        StepContext context;
        String first;
        synchronized (FindingStoreHolder.get().store()) {
            first = JsonParser.parseString(serve("POST", null, (req, rsp) -> link().doScan("", false)).getBody())
                    .getAsJsonObject().get("scanId").getAsString();
            context = start(List.of("jobs"), false);
            for (int i = 0; i < 500 && !log().contains("already running"); i++) {
                Thread.sleep(10);
            }
        }
        Object result = context.waitForOutcome(30, TimeUnit.SECONDS);
        assertTrue(log().contains("A hygiene scan is already running; waiting for it to finish..."), log());
        assertNotEquals(first, ((Map<?, ?>) result).get("scanId"));
        assertEquals(first, FindingStoreHolder.get().history().all().get(0).scanId());
        assertEquals(2, FindingStoreHolder.get().history().all().size());
    }
}

/*
 * Calls the scan and cancel endpoints through serve and link and checks their status codes and
 * JSON bodies: a start answered with 202 and the scan id, a second start refused with 409, a
 * redirect for the UI form, category selection and its errors, and cancellation of a running scan.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Holding the configuration's monitor keeps a scan inside the jobs collector, which reads its
 * thresholds from there, so the scan is still running while the test acts.
 */
class ScanControlTest extends HostTest {

    private static StaplerResponse2 postScan(String categories) throws Exception {
        // The second argument false asks for the JSON answer; with true, as from the UI, the
        // answer is a 302 redirect.
        return serve("POST", null, (req, rsp) -> link().doScan(categories, false));
    }

    @Test
    void startAnswers202WithTheScanIdAndRefusesASecondWhileOneRuns() throws Exception {
        job("never-built", 40);
        StaplerResponse2 first;
        StaplerResponse2 second;
        StaplerResponse2 fromUi;
        // While the monitor is held, the first scan cannot finish, so the second API request meets
        // a running scan and the UI request is still redirected.
        synchronized (config()) {
            first = postScan("");
            second = postScan("");
            fromUi = serve("POST", null, (req, rsp) -> link().doScan("", true));
        }
        assertEquals(202, first.getStatus());
        assertEquals(409, second.getStatus());
        assertEquals("{\"error\":\"A scan is already running\"}", second.getBody());
        assertEquals(302, fromUi.getStatus());
        String id = JsonParser.parseString(first.getBody()).getAsJsonObject().get("scanId").getAsString();
        // Once the monitor is released, the scan that finishes and the first entry in the history
        // both carry the id from the 202 body.
        assertEquals(id, awaitScan().scanId());
        assertEquals(id, FindingStoreHolder.get().history().all().get(0).scanId());
    }

    @Test
    void categoriesChooseTheCollectors() throws Exception {
        // Category names are trimmed and matched without regard to case, and empty entries are
        // dropped; outcomes come back as agents then jobs, not in the order requested.
        ScanRecord r = scan("jobs, AGENTS,");
        assertEquals(List.of("agents", "jobs"), r.outcomes().stream().map(CollectorOutcome::collectorId).toList());
        // without the credentials and library plugins, their collectors do not apply
        Map<String, String> skipped = scan("credentials,shared_libraries").outcomes().stream()
                .collect(Collectors.toMap(CollectorOutcome::collectorId, o -> o.status() + " " + o.message()));
        // The shared_libraries category runs the collector whose id is libraries.
        assertEquals(Map.of("credentials", "SKIPPED Not applicable", "libraries", "SKIPPED Not applicable"), skipped);

        // An unknown category fails the whole request with 400, and the body names it in upper
        // case.
        StaplerResponse2 unknown = postScan("jobs,nope");
        assertEquals(400, unknown.getStatus());
        assertTrue(unknown.getBody().contains("NOPE"), unknown.getBody());

        // With the jobs collector disabled, a request for jobs alone matches no collector and is
        // refused with 400.
        config().setDisabledCollectors(List.of("jobs"));
        StaplerResponse2 disabled = postScan("jobs");
        assertEquals(400, disabled.getStatus());
        assertTrue(disabled.getBody().contains("No enabled collector matches"), disabled.getBody());
    }

    @Test
    void cancelStopsTheRunningScanAndIsFalseWhenIdle() throws Exception {
        job("a", 40);
        job("b", 40);
        // With no scan running, cancel answers false.
        assertEquals("{\"cancelled\":false}", serve("POST", null, (req, rsp) -> link().doCancel(false)).getBody());
        StaplerResponse2 cancel;
        // Holding the monitor keeps the scan inside the jobs collector, so the cancel reaches a
        // running scan; the plugins collector, which has not run yet, is expected as cancelled as
        // well.
        synchronized (config()) {
            postScan("");
            cancel = serve("POST", null, (req, rsp) -> link().doCancel(false));
        }
        assertEquals("{\"cancelled\":true}", cancel.getBody());
        ScanRecord r = awaitScan();
        assertEquals(ScanRecord.State.CANCELLED, r.state());
        Map<String, CollectorOutcome.Status> status = r.outcomes().stream()
                .collect(Collectors.toMap(CollectorOutcome::collectorId, CollectorOutcome::status));
        assertEquals(CollectorOutcome.Status.CANCELLED, status.get("jobs"));
        assertEquals(CollectorOutcome.Status.CANCELLED, status.get("plugins"));
    }
}

/*
 * Checks doSetStatus as a user granted SCAN and Item.READ. A reviewer acknowledges a finding,
 * ignores it with a reason and a snooze, then reopens it, and the stored finding is read back
 * after each step. fromUi picks the response: false gives a JSON body, true gives a redirect to
 * the finding's page. Bad input gets a 400 and an unknown id a 404.
 */
package io.jenkins.plugins.hygieneauditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.ACLContext;

import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerResponse2;

/** POST setStatus, by a user who may scan. */
class ReviewTest extends HostTest {

    /**
     * Sends a POST with no query; the form values reach doSetStatus as plain arguments.
     */
    private static StaplerResponse2 setStatus(String id, String status, String reason, String snooze, boolean fromUi)
            throws Exception {
        return serve("POST", null, (req, rsp) -> link().doSetStatus(id, status, reason, snooze, fromUi));
    }

    private static Finding stored(String id) throws Exception {
        return FindingStoreHolder.get().store().get(id).orElseThrow();
    }

    @Test
    void acknowledgeIgnoreWithSnoozeAndReopen() throws Exception {
        job("never-built", 40);
        scan("jobs");
        // Scanning jobs with one never-built job leaves a single finding, so index 0 is it.
        String id = FindingStoreHolder.get().store().all().get(0).id();
        j.grant("reviewer", HygieneAuditorPermissions.SCAN, Item.READ);
        try (ACLContext asReviewer = ACL.as2(user("reviewer"))) {
            // The status name is accepted in lower case; the JSON reply returns the id and the
            // upper-case status, and the acting user is recorded as the changer.
            StaplerResponse2 ack = setStatus(id, "acknowledged", null, null, false);
            assertEquals(200, ack.getStatus());
            assertEquals("{\"id\":\"" + id + "\",\"status\":\"ACKNOWLEDGED\"}", ack.getBody());
            assertEquals("reviewer", stored(id).statusChangedBy());

            // Ignoring needs a reason that is not blank; a single space is refused.
            StaplerResponse2 noReason = setStatus(id, "IGNORED", " ", null, false);
            assertEquals(400, noReason.getStatus());
            assertTrue(noReason.getBody().contains("A reason is required"), noReason.getBody());
            // A snooze that is not a whole number of days is refused even when a reason is given.
            assertEquals(400, setStatus(id, "IGNORED", "later", "soon", false).getStatus());

            assertEquals(200, setStatus(id, "IGNORED", "owner on leave", "7", false).getStatus());
            Finding ignored = stored(id);
            assertEquals("owner on leave", ignored.statusReason());
            Duration left = Duration.between(Instant.now(), ignored.snoozeUntil());
            // "7" snoozes for seven days from the call; the 5-minute window allows for the time
            // between the call and this check.
            assertTrue(left.toMinutes() > 7 * 24 * 60 - 5 && left.toMinutes() <= 7 * 24 * 60, left.toString());

            // With fromUi set, the reply is a 302 to the finding's page, relative to the link;
            // reopening also clears the snooze.
            StaplerResponse2 reopen = setStatus(id, "OPEN", null, null, true);
            assertEquals(302, reopen.getStatus());
            assertEquals("finding/" + id + "/", reopen.getHeader("Location"));
            assertEquals(Status.OPEN, stored(id).status());
            assertNull(stored(id).snoozeUntil());

            // RESOLVED cannot be set by hand, and an unknown or missing status is a 400.
            assertEquals(400, setStatus(id, "RESOLVED", null, null, false).getStatus());
            assertEquals(400, setStatus(id, "closed", null, null, false).getStatus());
            assertEquals(400, setStatus(id, null, null, null, false).getStatus());
            // A valid status with an unknown id gives 404 and a JSON error body.
            StaplerResponse2 unknown = setStatus("nope", "OPEN", null, null, false);
            assertEquals(404, unknown.getStatus());
            assertEquals("{\"error\":\"No such finding\"}", unknown.getBody());
        }
    }
}

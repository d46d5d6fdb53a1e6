/*
 * Builds freestyle jobs that differ in disabled state, configuration age and last build time, runs
 * the jobs scan, and checks which of them are reported, with which type, wording and confidence.
 * It then deletes one reported job and scans again, to check that the finding for a job that no
 * longer exists turns resolved while the others stay open.
 */
package io.jenkins.plugins.hygieneauditor.collector.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.FreeStyleProject;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JobsCollectorTest extends HostTest {

    @Test
    void reportsDisabledNeverBuiltAndStaleJobsAndResolvesOnesThatAreGone() throws Exception {
        // Two disabled jobs, aged 200 and 100 days; only the 200-day one is expected, so a
        // disabled job is reported only once its configuration is old enough.
        FreeStyleProject disabled = new FreeStyleProject(j, "disabled");
        disabled.setDisabled(true);
        age(j.add(disabled), 200);
        FreeStyleProject lately = new FreeStyleProject(j, "lately-disabled");
        lately.setDisabled(true);
        age(j.add(lately), 100);
        // A never-built job is expected to be reported at 40 days of age but not at 10.
        job("never-built", 40);
        job("new", 10);
        // Last builds 400, 800 and 10 days back: the first two count as stale and the third does
        // not.
        build(job("stale", 500), 400);
        build(job("ancient", 900), 800);
        build(job("recent", 500), 10);
        // No build is kept, but a next build number of 5 shows earlier builds once existed, so
        // this job is expected as stale with low confidence rather than as never built.
        job("discarded", 500).setNextBuildNumber(5);
        // Its only build started 400 days ago, but it is still building, so it is not expected
        // among the findings.
        build(job("running", 500), 400).setBuilding(true);

        scan("jobs");
        Map<String, Finding> found = findings();
        assertEquals(Set.of("disabled", "never-built", "stale", "ancient", "discarded"), found.keySet());

        Finding d = found.get("disabled");
        assertEquals("job.disabled", d.type());
        assertTrue(says(d, "configuration unchanged for 200 days"));
        assertEquals(Confidence.HIGH, d.confidence());
        assertEquals("job.never_built", found.get("never-built").type());
        assertTrue(says(found.get("never-built"), "Configuration last modified 40 days ago"));
        assertTrue(says(found.get("stale"), "Last build started 400 days ago"));
        assertFalse(says(found.get("stale"), "More than twice"));
        // 800 days is past twice the 365-day threshold (730), while 400 is not, which is why only
        // the stale job lacks this sentence.
        assertTrue(says(found.get("ancient"), "More than twice the staleness threshold (365 days)"));
        Finding gone = found.get("discarded");
        assertEquals("job.stale", gone.type());
        assertTrue(says(gone, "next build number 5"));
        assertEquals(Confidence.LOW, gone.confidence());

        // After the job is deleted, the next scan marks its finding resolved; the job that still
        // exists keeps its finding open.
        j.getItem("stale").delete();
        scan("jobs");
        found = findings();
        assertEquals(Status.RESOLVED, found.get("stale").status());
        assertEquals(Status.OPEN, found.get("ancient").status());
    }
}

/*
 * Checks the link's read-side endpoints against findings from a real scan: the summary JSON, the
 * filtered and paged findings JSON, a single finding and its API, the JSON and CSV exports, and
 * the removal plans. Before each test the setup builds a folder with two jobs, a disabled root
 * job, a long-offline agent and an unreferenced credential, then scans everything. Each test
 * drives link methods through serve, which runs a lambda against a request with the given method
 * and query string and returns the response. The helpers parse that response and look up finding
 * ids in the store by subject full name.
 */
package io.jenkins.plugins.hygieneauditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.slaves.DumbSlave;
import hudson.slaves.OfflineCause;

import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.rest.FindingBean;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;
import io.jenkins.plugins.hygieneauditor.ui.RemovalPlanView;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerResponse2;

/** The page's read-side actions, on the findings of a real scan. */
class LinkApiTest extends HostTest {

    /**
     * Kept from the setup so summaryApi can compare the summary's lastScanEnd with this scan's end
     * time.
     */
    private ScanRecord record;

    /** Findings: team/never-built (LOW, MEDIUM), team/ancient and disabled (LOW, HIGH), agent old (LOW, HIGH), credential (MEDIUM, MEDIUM). */
    @BeforeEach
    void instance() throws Exception {
        install("credentials", UsernamePasswordCredentialsImpl.class);
        Folder team = j.add(new Folder(j, "team"));
        age(team.add(new FreeStyleProject(team, "never-built")), 40);
        FreeStyleProject ancient = team.add(new FreeStyleProject(team, "ancient"));
        // This build, dated 800 days back, is the job's only build, and its age is what makes
        // team/ancient a finding.
        new FreeStyleBuild(ancient, System.currentTimeMillis() - 800 * DAY);
        FreeStyleProject disabled = new FreeStyleProject(j, "disabled");
        // The job is disabled before it is added, so it is already disabled when the scan reads
        // it.
        disabled.setDisabled(true);
        age(j.add(disabled), 200);
        DumbSlave old = new DumbSlave("old");
        j.addNode(old);
        // The offline cause is timestamped 100 days back, so the scan sees the agent as offline
        // for that long.
        old.toComputer().disconnect(new OfflineCause(System.currentTimeMillis() - 100 * DAY, "gone"));
        // Nothing refers to the id unused-key, so the credential is reported; its subject full
        // name shows up later as ":_:unused-key".
        CredentialsProvider.storeOf(j).addCredentials(Domain.global(),
                new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, "unused-key", "", "u", "p"));
        // The empty selection runs every collector: summaryApi finds five collectors in the
        // record.
        record = scan("");
    }

    /**
     * Parses the whole response body as one JSON object, so a body that is not an object fails the
     * test.
     */
    static JsonObject json(StaplerResponse2 rsp) {
        return JsonParser.parseString(rsp.getBody()).getAsJsonObject();
    }

    /**
     * Returns the first stored finding whose subject full name matches, for example
     * "team/never-built" or "old"; orElseThrow fails the test if none matches.
     */
    static String id(String subject) throws Exception {
        return FindingStoreHolder.get().store().all().stream()
                .filter(f -> f.subject().fullName().equals(subject)).findFirst().orElseThrow().id();
    }

    /**
     * A null query sends no parameters, so the API applies its defaults.
     */
    private static JsonObject findings(String query) throws Exception {
        return json(serve("GET", query, (req, rsp) -> {
            link().getFindings().getApi().doJson(req, rsp);
            return null;
        }));
    }

    /**
     * Keeps the API's order, so the assertions below also check sorting and paging.
     */
    private static List<String> subjects(JsonObject page) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : page.getAsJsonArray("findings")) {
            out.add(e.getAsJsonObject().get("subject").getAsString());
        }
        return out;
    }

    @Test
    void summaryApi() throws Exception {
        JsonObject o = json(serve("GET", null, (req, rsp) -> {
            link().getApi().doJson(req, rsp);
            return null;
        }));
        // From the fixture: three job findings, only the credential has MEDIUM severity, and three
        // findings (ancient, disabled, old) have HIGH confidence.
        assertEquals(3, o.getAsJsonObject("openByCategory").get("JOBS").getAsInt());
        assertEquals(1, o.getAsJsonObject("openBySeverity").get("MEDIUM").getAsInt());
        assertEquals(3, o.getAsJsonObject("openByConfidence").get("HIGH").getAsInt());
        // All five findings are still OPEN because nothing has been reviewed yet.
        assertEquals(5, o.getAsJsonObject("byStatus").get("OPEN").getAsInt());
        assertFalse(o.get("scanRunning").getAsBoolean());
        assertEquals("COMPLETED", o.get("lastScanState").getAsString());
        assertEquals(record.end().toString(), o.get("lastScanEnd").getAsString());
        // One entry per collector that ran, five in all; the first entry is agents.
        JsonArray collectors = o.getAsJsonArray("lastScanCollectors");
        assertEquals(5, collectors.size());
        assertEquals("agents", collectors.get(0).getAsJsonObject().get("collector").getAsString());
    }

    @Test
    void findingsApiFiltersAndPages() throws Exception {
        FindingStoreHolder.get().store().setStatus(id("old"), Status.ACKNOWLEDGED, null, null, "admin",
                java.time.Instant.now());
        JsonObject all = findings(null);
        assertEquals(4, all.get("total").getAsInt());
        // The credential comes first because it is the only open finding above LOW severity.
        assertEquals(List.of(":_:unused-key"), subjects(all).subList(0, 1));
        // Category, folder and a lower-case minSeverity combine; the folder filter keeps only
        // subjects under team/, which drops disabled.
        assertEquals(List.of("team/ancient", "team/never-built"),
                subjects(findings("category=JOBS&folder=team&minSeverity=low")));
        // A comma-separated list and lower-case names both work: 3 open job findings plus 1
        // credential gives 4.
        assertEquals(4, findings("category=jobs,credentials").get("total").getAsInt());
        assertEquals(4, findings("category=JOBS&category=credentials&status=OPEN").get("total").getAsInt());
        assertEquals(5, findings("status=all").get("total").getAsInt());
        assertEquals(List.of("old"), subjects(findings("status=acknowledged")));
        // An empty status value matches no finding instead of being rejected.
        assertEquals(0, findings("status=").get("total").getAsInt());
        // Only ancient and disabled are left, because old, also HIGH confidence, is acknowledged.
        assertEquals(2, findings("minConfidence=HIGH").get("total").getAsInt());
        assertEquals(List.of(":_:unused-key"), subjects(findings("minSeverity=MEDIUM")));

        // Paging leaves total at 4 and echoes offset and limit; offset 1 with limit 2 returns
        // positions 1 and 2 of the unpaged list.
        JsonObject page = findings("limit=2&offset=1");
        assertEquals(4, page.get("total").getAsInt());
        assertEquals(1, page.get("offset").getAsInt());
        assertEquals(2, page.get("limit").getAsInt());
        assertEquals(subjects(all).subList(1, 3), subjects(page));

        // An unparseable severity, a non-numeric limit, an unknown category and an unknown status
        // each give a 400 whose body starts with the same prefix; bad is passed as the message so
        // a failure names its case.
        for (String bad : new String[] {"minSeverity=huge", "limit=ten", "category=nope", "status=gone"}) {
            StaplerResponse2 rsp = serve("GET", bad, (req, r) -> {
                link().getFindings().getApi().doJson(req, r);
                return null;
            });
            assertEquals(400, rsp.getStatus(), bad);
            assertTrue(rsp.getBody().startsWith("Invalid query parameter: "), rsp.getBody());
        }
    }

    @Test
    void oneFindingAndItsApi() throws Exception {
        String id = id("team/never-built");
        FindingBean bean = link().getFinding(id);
        // The status action is relative to the finding's own page, two levels below the link, so
        // it climbs back to the link's setStatus.
        assertEquals("../../setStatus", bean.getStatusAction());
        JsonObject o = json(serve("GET", null, (req, rsp) -> {
            bean.getApi().doJson(req, rsp);
            return null;
        }));
        assertEquals(id, o.get("id").getAsString());
        assertEquals("job.never_built", o.get("type").getAsString());
        // Each evidence entry carries a weight.
        assertTrue(o.getAsJsonArray("evidence").get(0).getAsJsonObject().has("weight"));
        // An unset snooze is written as an explicit JSON null, not left out.
        assertTrue(o.get("snoozeUntil").isJsonNull());
        // An id that matches no finding gives null, not an exception.
        assertNull(link().getFinding("0123"));
    }

    @Test
    void exportsTheFilteredFindingsMostSevereFirst() throws Exception {
        // Repeated category parameters add up, so the export covers the three job findings and the
        // credential.
        StaplerResponse2 js = serve("GET", "category=JOBS&category=CREDENTIALS", (req, rsp) -> {
            link().doExportJson(req, rsp);
            return null;
        });
        // The export is served as a download with nosniff and no-store headers.
        assertEquals("application/json;charset=UTF-8", js.getContentType());
        assertEquals("attachment; filename=\"hygiene-findings.json\"", js.getHeader("Content-Disposition"));
        assertEquals("nosniff", js.getHeader("X-Content-Type-Options"));
        assertEquals("no-store", js.getHeader("Cache-Control"));
        JsonObject body = json(js);
        assertEquals(4, body.get("count").getAsInt());
        // The export is sorted most severe first, so the MEDIUM-severity credential heads the
        // list.
        assertEquals(":_:unused-key", body.getAsJsonArray("findings").get(0).getAsJsonObject()
                .getAsJsonObject("subject").get("fullName").getAsString());

        // A job named like a spreadsheet formula, given 40 as its age, then a jobs-only rescan so
        // the CSV below has a cell that needs escaping.
        age(j.add(new FreeStyleProject(j, "=HYPERLINK(1,2)")), 40);
        scan("jobs");
        StaplerResponse2 csv = serve("GET", "category=JOBS", (req, rsp) -> {
            link().doExportCsv(req, rsp);
            return null;
        });
        assertEquals("text/csv;charset=UTF-8", csv.getContentType());
        assertEquals("attachment; filename=\"hygiene-findings.csv\"", csv.getHeader("Content-Disposition"));
        String[] rows = csv.getBody().split("\r\n");
        // One header row plus four job findings (the three earlier ones and the new one), split on
        // CRLF line ends.
        assertEquals(5, rows.length);
        assertTrue(rows[0].startsWith("id,category,type,subject_kind,subject,"));
        // Going by the header, subject_kind is job and the subject cell is quoted because the name
        // contains a comma, with an apostrophe in front so a spreadsheet does not evaluate it.
        assertTrue(csv.getBody().contains(",job,\"'=HYPERLINK(1,2)\","), csv.getBody());
    }

    @Test
    void removalPlansByFilterOrForOneFinding() throws Exception {
        // With no filter beyond the format, the CLI plan lists the disabled job and the old agent
        // as commented-out delete commands with single-quoted names.
        StaplerResponse2 cli = serve("GET", "format=cli", (req, rsp) -> {
            link().doRemovalPlan(req, rsp);
            return null;
        });
        assertEquals("attachment; filename=\"hygiene-removal-plan.sh\"", cli.getHeader("Content-Disposition"));
        String plan = cli.getBody();
        assertTrue(plan.contains("# $CLI delete-job 'disabled'"), plan);
        assertTrue(plan.contains("# $CLI delete-node 'old'"), plan);
        // never-built, which has MEDIUM confidence, stays out of the default plan, while the
        // minConfidence=LOW request below plans all five findings.
        assertFalse(plan.contains("never-built"), plan);

        // An id parameter plans exactly that one finding, even though the default filter left it
        // out, and shows the folder path with " » ".
        String one = serve("GET", "format=checklist&id=" + id("team/never-built"), (req, rsp) -> {
            link().doRemovalPlan(req, rsp);
            return null;
        }).getBody();
        assertTrue(one.contains("1 finding(s)") && one.contains("team » never-built"), one);

        // An unknown format is rejected with 400.
        assertEquals(400, serve("GET", "format=pdf", (req, rsp) -> {
            link().doRemovalPlan(req, rsp);
            return null;
        }).getStatus());

        // The lambda can only set an element of an effectively final array, so the view is passed
        // out through this one-slot holder.
        RemovalPlanView[] view = new RemovalPlanView[1];
        serve("GET", "format=groovy&minConfidence=LOW", (req, rsp) -> view[0] = link().getPlan(req));
        assertEquals(5, view[0].getCount());
        // The Groovy text starts in dry-run mode.
        assertTrue(view[0].getText().contains("final boolean DRY_RUN = true"));
        // The download link goes one level up to removalPlan and keeps the request's query.
        assertEquals("../removalPlan?format=groovy&minConfidence=LOW", view[0].getDownloadUrl());
        assertEquals(400, serve("GET", "format=pdf", (req, rsp) -> link().getPlan(req)).getStatus());
    }
}

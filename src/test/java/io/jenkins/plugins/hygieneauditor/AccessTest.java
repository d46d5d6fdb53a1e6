/*
 * Checks which findings each user may see, on the global page, through FindingService and on a
 * folder's own page. Setup builds three never-built jobs in folders, one at the root, an agent and
 * a credential at the root, in team and in other, then scans every category as the administrator.
 * Each test then switches users with ACL contexts; closing one brings back the administrator
 * session HostTest opened. The grants decide what is visible: job findings need READ on the job,
 * credential findings need the credentials VIEW, an agent finding needs ADMINISTER, and the folder
 * page never shows findings from outside its folder.
 */
package io.jenkins.plugins.hygieneauditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;
import com.google.gson.JsonParser;

import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.ModelObject;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.slaves.DumbSlave;

import io.jenkins.plugins.hygieneauditor.model.Subject;
import io.jenkins.plugins.hygieneauditor.rest.FindingBean;
import io.jenkins.plugins.hygieneauditor.rest.FindingService;
import io.jenkins.plugins.hygieneauditor.ui.FindingsPanel;
import io.jenkins.plugins.hygieneauditor.ui.FolderHygieneAction;
import io.jenkins.plugins.hygieneauditor.ui.SubjectLinks;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

/** Who sees which findings, on the global page and on a folder's page. */
class AccessTest extends HostTest {

    private Folder team;
    private Folder other;

    @BeforeEach
    void instance() throws Exception {
        // The credentials plugin is installed before any credential store is used.
        install("credentials", UsernamePasswordCredentialsImpl.class);
        team = j.add(new Folder(j, "team"));
        // Each job is never built and its configuration is 40 days old, which makes every job a
        // finding; the eight-finding count below rests on this.
        age(team.add(new FreeStyleProject(team, "app")), 40);
        Folder sub = team.add(new Folder(team, "sub"));
        age(sub.add(new FreeStyleProject(sub, "deep")), 40);
        other = j.add(new Folder(j, "other"));
        age(other.add(new FreeStyleProject(other, "x")), 40);
        job("root-job", 40);
        j.addNode(new DumbSlave("old"));
        credential(j, "root-key");
        credential(team, "team-key");
        credential(other, "other-key");
        // An empty category string scans every collector, run as the administrator.
        scan("");
        // alice may look at the team folder only
        team.grant("alice", HygieneAuditorPermissions.VIEW, Item.READ, CredentialsProvider.VIEW);
    }

    /**
     * Adds a credential in the owner's global domain; its id shows in the finding subject, for
     * example team:_:team-key.
     */
    private static void credential(ModelObject owner, String id) {
        CredentialsProvider.storeOf(owner).addCredentials(Domain.global(),
                new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, id, "", "u", "p"));
    }

    /**
     * The subject full names of the findings the current user may see.
     */
    private static Set<String> visible() throws Exception {
        return FindingService.visible().stream().map(f -> f.subject().fullName()).collect(Collectors.toSet());
    }

    private static String id(String subject) throws Exception {
        return LinkApiTest.id(subject);
    }

    /**
     * Runs as the named user until the returned context is closed.
     */
    private static ACLContext as(String user) {
        return ACL.as2(user(user));
    }

    @Test
    void theFolderPageShowsThatFolderOnly() throws Exception {
        FolderHygieneAction action;
        try (ACLContext asAlice = as("alice")) {
            // No action appears on the other folder, since the team-only user holds no grant
            // there.
            assertEquals(List.of(), other.getAllActions());
            action = (FolderHygieneAction) team.getAllActions().get(0);
            assertEquals("hygiene-auditor", action.getUrlName());
            FindingsPanel[] panel = new FindingsPanel[1];
            // The query asks for the other folder and for every status, yet the panel lists the
            // team folder alone; the one-slot array carries the panel out of the lambda.
            serve("GET", "folder=other&status=all", (req, rsp) -> panel[0] = action.getPanel());
            assertEquals(Set.of("team/app", "team/sub/deep", "team:_:team-key"),
                    panel[0].getRows().stream().map(FindingBean::getSubject).collect(Collectors.toSet()));
            assertFalse(panel[0].isShowFolderFilter());
            // No status control, since this user lacks SCAN.
            assertNull(panel[0].getSelected().getStatusAction());
            String api = serve("GET", "folder=other", (req, rsp) -> {
                action.getFindings().getApi().doJson(req, rsp);
                return null;
            }).getBody();
            // The JSON API keeps the same folder limit: a total of 3, not the other folder's
            // count.
            assertEquals(3, JsonParser.parseString(api).getAsJsonObject().get("total").getAsInt());
            assertNotNull(action.getFinding(id("team/sub/deep")));
        }
        // Back as the administrator, the action still finds nothing outside its own folder.
        assertNull(action.getFinding(id("other/x")), "an admin too sees only the folder's findings here");
        try (ACLContext asBob = as("bob")) {
            // A user with no grants sees no action, and every call on the action taken earlier is
            // refused.
            assertEquals(List.of(), team.getAllActions());
            assertThrows(AccessDeniedException.class, action::getPanel);
            assertThrows(AccessDeniedException.class, action::getFindings);
            assertThrows(AccessDeniedException.class, () -> action.getFinding(id("team/app")));
        }
    }

    @Test
    void eachUserSeesOnlyWhatTheyMay() throws Exception {
        // Eight findings: the four jobs root-job, team/app, team/sub/deep and other/x, the agent
        // and the three credentials.
        assertEquals(8, visible().size());
        try (ACLContext asAlice = as("alice")) {
            assertEquals(Set.of("team/app", "team/sub/deep", "team:_:team-key"), visible());
        }
        team.grant("carol", HygieneAuditorPermissions.VIEW, CredentialsProvider.VIEW);
        try (ACLContext asCarol = as("carol")) {
            assertEquals(Set.of("team:_:team-key"), visible(), "job findings need READ on the job");
        }
        team.grant("dave", HygieneAuditorPermissions.VIEW, Item.READ);
        try (ACLContext asDave = as("dave")) {
            assertEquals(Set.of("team/app", "team/sub/deep"), visible(), "credentials need their VIEW");
        }
        // CONFIGURE alone brings SCAN and VIEW with it, as the two checks show, but not
        // ADMINISTER, so the count is 8 − 1 = 7 with the agent left out.
        j.grant("manager", HygieneAuditorPermissions.CONFIGURE, Item.READ, CredentialsProvider.VIEW);
        try (ACLContext asManager = as("manager")) {
            assertTrue(Jenkins.get().hasPermission(HygieneAuditorPermissions.SCAN));
            assertTrue(Jenkins.get().hasPermission(HygieneAuditorPermissions.VIEW));
            assertFalse(Jenkins.get().hasPermission(Jenkins.ADMINISTER));
            assertFalse(visible().contains("old"), "an agent finding needs ADMINISTER");
            assertEquals(7, visible().size());
        }
    }

    @Test
    void statusControlsAndSubjectLinksFollowPermissions() throws Exception {
        j.grant("viewer", HygieneAuditorPermissions.VIEW, Item.READ);
        j.grant("scanner", HygieneAuditorPermissions.SCAN, Item.READ);
        String rootJob = id("root-job");
        Subject agent = Subject.of("agent", "old", null);
        Subject library = Subject.of("library", ":lib", null);
        try (ACLContext asViewer = as("viewer")) {
            FindingBean bean = link().getFinding(rootJob);
            // VIEW without SCAN gives no status action; the subject path is relative to the host
            // root.
            assertNull(bean.getStatusAction());
            assertEquals("job/root-job/", bean.getSubjectPath());
            // Agent and library links need more than VIEW, so this user gets none.
            assertNull(SubjectLinks.of(agent));
            assertNull(SubjectLinks.of(library));
            assertThrows(AccessDeniedException.class, () -> link().doScan("", false));
            assertThrows(AccessDeniedException.class, () -> link().doSetStatus(rootJob, "OPEN", null, null, false));
            assertThrows(AccessDeniedException.class, () -> link().doCancel(false));
        }
        try (ACLContext asScanner = as("scanner")) {
            // The path is relative to the finding's page, two levels down.
            assertEquals("../../setStatus", link().getFinding(rootJob).getStatusAction());
            assertEquals(200, serve("POST", null, (req, rsp) -> link().doSetStatus(rootJob, "ACKNOWLEDGED", null, null,
                    false)).getStatus());
        }
        // As the administrator, both links resolve.
        assertEquals("computer/old/", SubjectLinks.of(agent).path());
        assertEquals("manage/configure", SubjectLinks.of(library).path());
        try (ACLContext asBob = as("bob")) {
            assertNull(SubjectLinks.of(Subject.of("job", "root-job", null)));
            assertThrows(AccessDeniedException.class, () -> link().getApi());
            assertThrows(AccessDeniedException.class, () -> link().getFindings());
            assertThrows(AccessDeniedException.class, () -> link().getFinding(rootJob));
            assertThrows(AccessDeniedException.class, () -> serve("GET", null, (req, rsp) -> {
                link().doExportCsv(req, rsp);
                return null;
            }));
        }
        // VIEW is what gets a user to the page at all.
        assertEquals(HygieneAuditorPermissions.VIEW, link().getRequiredPermission());
    }
}

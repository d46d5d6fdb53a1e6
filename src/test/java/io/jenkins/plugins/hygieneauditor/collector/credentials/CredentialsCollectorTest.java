/*
 * Checks the credentials collector, which reports credentials whose ids are referenced nowhere it
 * looks. References are placed in item config files, root-level XML, an agent config, pipeline
 * scripts including a loaded script, and a JCasC YAML file found through a system property. A
 * credential's own definition is not counted. Fingerprint tracking, dynamic references in scope
 * and unreadable files change the evidence and so the confidence and severity. Findings are keyed
 * as owner full name, ":_:" and the credential id, with an empty owner for the root store.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.common.IdCredentials;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;

import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Items;
import hudson.model.ModelObject;
import hudson.slaves.DumbSlave;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CredentialsCollectorTest extends HostTest {

    /**
     * Both plugins are installed before each test: credentials for the stores and workflow-cps for
     * pipeline jobs and their executions.
     */
    @BeforeEach
    void plugins() throws Exception {
        install("credentials", UsernamePasswordCredentialsImpl.class);
        install("workflow-cps", CpsFlowExecution.class);
    }

    /**
     * Adds a GLOBAL-scope username/password credential to the owner's store in the global domain
     * and returns it so tests can track its use.
     */
    private static IdCredentials credential(ModelObject owner, String id) {
        IdCredentials c = new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, id, "", "user", "pw");
        CredentialsProvider.storeOf(owner).addCredentials(Domain.global(), c);
        return c;
    }

    /**
     * Overwrites the item's config.xml on disk, so the scan sees whatever text is written here.
     */
    private static void config(Item item, String xml) throws Exception {
        Files.writeString(Items.getConfigFile(item).getFile().toPath(), xml);
    }

    /**
     * Puts the pipeline in the folder when the parent is one, otherwise at the root, and gives it
     * a run whose execution carries the script.
     */
    private WorkflowJob pipeline(ItemGroup<?> parent, String name, String script) throws Exception {
        WorkflowJob p = parent instanceof Folder f ? f.add(new WorkflowJob(f, name)) : j.add(new WorkflowJob(j, name));
        new WorkflowRun(p, System.currentTimeMillis()).setExecution(new CpsFlowExecution(script));
        return p;
    }

    @Test
    void reportsIdsReferencedNowhere() throws Exception {
        // Every credential is stored at the root, and each id names the one place the test refers
        // to it; unused and defined get no reference.
        for (String id : new String[] {"unused", "in-item", "in-root", "in-agent", "in-script", "in-loaded", "in-casc", "defined"}) {
            credential(j, id);
        }
        config(j.add(new FreeStyleProject(j, "builder")), "<project><scm><credentialsId>in-item</credentialsId></scm>"
                + "<properties><com.cloudbees.plugins.credentials.FolderCredentialsProperty><id>defined</id>"
                + "</com.cloudbees.plugins.credentials.FolderCredentialsProperty></properties></project>");
        Files.writeString(home.resolve("hudson.plugins.git.GitSCM.xml"), "<git><credentialsId>in-root</credentialsId></git>");
        Files.writeString(home.resolve("credentials.xml"), "<store><id>defined</id></store>");
        DumbSlave agent = new DumbSlave("agent");
        j.addNode(agent);
        Files.writeString(home.resolve("nodes/agent/config.xml"), "<slave><launcher credentialsId=\"in-agent\"/></slave>");
        WorkflowJob p = pipeline(j, "deploy", "withCredentials([usernamePassword(credentialsId: 'in-script')]) {}");
        ((CpsFlowExecution) p.getLastBuild().getExecution()).addLoadedScript("Script1", "def k = credentials('in-loaded')");
        // The id sits in quotes with a trailing comment on the same line.
        Path casc = Files.writeString(home.resolve("jenkins.yaml"), "unclassified:\n  git:\n    credentialsId: \"in-casc\" # note\n");
        // The property points the scan at the YAML file and is cleared in finally, so no later
        // test sees it.
        System.setProperty("casc.jenkins.config", casc.toString());
        try {
            scan("credentials");
        } finally {
            System.clearProperty("casc.jenkins.config");
        }
        Map<String, Finding> found = findings();
        // a credential's own definition is no reference to it
        assertEquals(Set.of(":_:unused", ":_:defined"), found.keySet());
        Finding f = found.get(":_:unused");
        assertEquals("credential.unused", f.type());
        assertEquals(Confidence.MEDIUM, f.confidence());
        assertEquals(Severity.MEDIUM, f.severity());
        // The evidence counts the main script and the loaded one as two pipeline scripts.
        assertTrue(says(f, "2 pipeline scripts and 1 JCasC files"), f.evidence().toString());
        // Tracking is on and records no use, which gives MEDIUM confidence and MEDIUM severity.
        assertTrue(says(f, "Fingerprint tracking is enabled and records no use"));
    }

    @Test
    void fingerprintUseSuppressesOrAddsEvidence() throws Exception {
        FreeStyleProject job = j.add(new FreeStyleProject(j, "user"));
        // Use is tracked through builds 300 and 10 days old; only the credential last used 300
        // days ago is reported, at HIGH confidence and HIGH severity.
        CredentialsProvider.track(new FreeStyleBuild(job, System.currentTimeMillis() - 300 * DAY), credential(j, "long-ago"));
        CredentialsProvider.track(new FreeStyleBuild(job, System.currentTimeMillis() - 10 * DAY), credential(j, "recent"));
        scan("credentials");
        Map<String, Finding> found = findings();
        assertEquals(Set.of(":_:long-ago"), found.keySet());
        Finding f = found.get(":_:long-ago");
        assertTrue(says(f, "Fingerprint records its last use 300 days ago"));
        assertEquals(Confidence.HIGH, f.confidence());
        assertEquals(Severity.HIGH, f.severity());
    }

    @Test
    void folderStoresAndCaveatsForDynamicAndUnreadableSources() throws Exception {
        Folder team = j.add(new Folder(j, "team"));
        Folder other = j.add(new Folder(j, "other"));
        credential(team, "team-key");
        credential(other, "other-key");
        // The id comes from a build parameter, so it cannot be matched, and it lowers to LOW the
        // confidence for credentials in the team folder's scope only.
        pipeline(team, "app", "withCredentials([string(credentialsId: \"${params.CRED}\")]) {}");
        scan("credentials");
        Map<String, Finding> found = findings();
        assertEquals(Set.of("team:_:team-key", "other:_:other-key"), found.keySet());
        Finding teamKey = found.get("team:_:team-key");
        assertTrue(says(teamKey, "1 dynamic credential reference(s) in scope"));
        assertEquals(Confidence.LOW, teamKey.confidence());
        assertFalse(says(found.get("other:_:other-key"), "dynamic"));

        // An unclosed XML file in the home directory is counted in the evidence as a source that
        // could not be read.
        Files.writeString(home.resolve("broken.xml"), "<not-closed>");
        scan("credentials");
        assertTrue(says(findings().get("other:_:other-key"), "1 source(s) could not be read"));
    }
}

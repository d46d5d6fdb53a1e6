/*
 * The start: does the host's part for the plugin and no more. It boots the Jenkins stand-in over
 * the JENKINS_HOME folder given as its argument, builds a small instance (a folder holding a
 * never-built, a stale and a disabled job beside a recently built pipeline, an offline agent, a
 * credential nobody references, a global library no job loads, a plugin that leaves no trace),
 * signs in an administrator, serves the page's POST scan, waits for the scan to end, serves
 * api/json and findings/api/json to standard output, and shuts the host down.
 */
package io.jenkins.plugins.hygieneauditor.example;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import hudson.ExtensionList;
import hudson.PluginWrapper;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.Items;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.slaves.DumbSlave;
import hudson.slaves.OfflineCause;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.libs.GlobalLibraries;
import org.jenkinsci.plugins.workflow.libs.LibraryConfiguration;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Runs one whole scan against a small instance built under the given folder and prints what the
 * page and its JSON API answer; main is the only entry point.
 */
public final class Example {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to place configuration writes and builds a
     * given number of days before now.
     */
    private static final long DAY = 86_400_000L;

    private Example() {}

    public static void main(String[] args) throws Exception {
        // Anything other than exactly one argument exits with status 2 before any folder is
        // touched.
        if (args.length != 1) {
            System.err.println("usage: Example <JENKINS_HOME folder>");
            System.exit(2);
        }
        File home = new File(args[0]);
        // Everything the scan sees is created under this home, and the finally block shuts the
        // host down even when building, scanning or printing throws.
        Jenkins j = new Jenkins(home);
        try {
            // Now is read once, so every age is measured from the same instant; the stale job's
            // only build is exactly 400 × DAY before it.
            build(j, home.toPath(), System.currentTimeMillis());
            j.grant("admin", Jenkins.ADMINISTER);
            // The link's methods check the caller's permissions, so the scan and both API reads
            // must run inside this administrator context; closing it drops the authentication
            // again.
            try (ACLContext ignored = ACL.as2(UsernamePasswordAuthenticationToken.authenticated("admin", null, List.of()))) {
                HygieneAuditorLink link = ExtensionList.lookupSingleton(HygieneAuditorLink.class);
                // The scan goes on after this call returns, so only the start is answered here;
                // null categories and false are passed as the page's POST does.
                print("POST scan", Stapler.serve(new StaplerRequest2("POST", null), (req, rsp) -> link.doScan(null, false)));
                // Polls every 50 ms until the summary reports no running scan, so the JSON below
                // describes a finished scan; the loop has no upper bound.
                while (link.getSummary().isScanRunning()) {
                    Thread.sleep(50);
                }
                // doJson writes its answer into rsp, so the handler itself returns null.
                print("GET api/json", Stapler.serve(new StaplerRequest2("GET", null), (req, rsp) -> {
                    link.getApi().doJson(req, rsp);
                    return null;
                }));
                print("GET findings/api/json", Stapler.serve(new StaplerRequest2("GET", null), (req, rsp) -> {
                    link.getFindings().getApi().doJson(req, rsp);
                    return null;
                }));
            }
        } finally {
            j.cleanUp();
        }
    }

    /**
     * Installs the plugins whose classes the collectors look for, then creates one subject per
     * kind of finding, each given the age that makes it one.
     */
    private static void build(Jenkins j, Path home, long now) throws IOException {
        install(j, home, "cloudbees-folder", Folder.class);
        install(j, home, "credentials", UsernamePasswordCredentialsImpl.class);
        install(j, home, "workflow-job", WorkflowJob.class, WorkflowRun.class);
        install(j, home, "workflow-cps", CpsFlowExecution.class);
        install(j, home, "pipeline-groovy-lib", GlobalLibraries.class, LibraryConfiguration.class);
        // A plugin that ships code but leaves no trace anywhere.
        Path theme = install(j, home, "dark-theme");
        Files.createDirectories(theme.resolve("WEB-INF/classes/io/example"));
        Files.write(theme.resolve("WEB-INF/classes/io/example/Theme.class"), new byte[] {(byte) 0xca, (byte) 0xfe});

        Folder team = j.add(new Folder(j, "team"));
        FreeStyleProject neverBuilt = team.add(new FreeStyleProject(team, "never-built"));
        age(neverBuilt, now - 100 * DAY);
        FreeStyleProject stale = team.add(new FreeStyleProject(team, "stale"));
        new FreeStyleBuild(stale, now - 400 * DAY);
        age(stale, now - 400 * DAY);
        // The job is disabled before it is added, so it enters the folder already disabled.
        FreeStyleProject disabled = new FreeStyleProject(team, "disabled");
        disabled.setDisabled(true);
        team.add(disabled);
        age(disabled, now - 200 * DAY);
        WorkflowJob pipeline = team.add(new WorkflowJob(team, "pipeline"));
        // One run a day old with a script that loads no library keeps this job recent, unlike its
        // three neighbours.
        new WorkflowRun(pipeline, now - DAY).setExecution(new CpsFlowExecution("node { echo 'hello' }"));

        DumbSlave agent = new DumbSlave("old-agent");
        j.addNode(agent);
        // The offline cause is dated 45 days back, which gives the agent its offline age.
        agent.toComputer().disconnect(new OfflineCause(now - 45 * DAY, "Disconnected by admin"));

        CredentialsProvider.storeOf(j).addCredentials(Domain.global(),
                new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, "deploy-key", "Old deploy key", "deploy", "s3cret"));
        // Replaces the global library list with this one entry, which no job's script loads.
        GlobalLibraries.get().setLibraries(List.of(new LibraryConfiguration("legacy-lib")));
    }

    private static Path install(Jenkins j, Path home, String name, Class<?>... classes) throws IOException {
        Path dir = Files.createDirectories(home.resolve("plugins").resolve(name));
        j.getPluginManager().addPlugin(new PluginWrapper(name, "1.0", name, dir.toUri().toURL()).addClasses(classes));
        return dir;
    }

    /** Sets when the item's configuration was last written. */
    private static void age(Item item, long millis) {
        // Unlike the tests' helper, millis here is an absolute epoch time, not a count of days
        // ago.
        Items.getConfigFile(item).getFile().setLastModified(millis);
    }

    /**
     * Prints the status line, then the body pretty-printed; HTML escaping is off so characters
     * such as < and > stay readable, and an empty body prints a blank line without parsing.
     */
    private static void print(String what, StaplerResponse2 rsp) {
        System.out.println("== " + what + " -> HTTP " + rsp.getStatus());
        String body = rsp.getBody();
        System.out.println(body.isEmpty() ? "" : new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(JsonParser.parseString(body)));
    }
}

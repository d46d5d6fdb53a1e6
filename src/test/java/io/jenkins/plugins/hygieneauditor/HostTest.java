/*
 * Gives each test a fresh JENKINS_HOME in a temporary folder, a host booted over it and an
 * administrator session, and closes both after the test. restart replaces the host over the same
 * home so saved state can be read back. Helpers start a scan through the link as the page does and
 * poll ScanService until it ends, date jobs and builds a number of days back, install plugins and
 * read the stored findings by subject name.
 */
package io.jenkins.plugins.hygieneauditor;

import hudson.ExtensionList;
import hudson.PluginWrapper;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.Items;
import hudson.security.ACL;
import hudson.security.ACLContext;

import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;
import io.jenkins.plugins.hygieneauditor.scan.ScanService;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/** Boots the host over a fresh JENKINS_HOME for each test, with "admin" signed in. */
public abstract class HostTest {

    protected static final long DAY = 86_400_000L;

    /**
     * JUnit creates a new folder for every test and removes it afterwards.
     */
    @TempDir
    protected Path home;
    protected Jenkins j;
    /**
     * Kept so shutDown can close the administrator context boot opened.
     */
    private ACLContext session;

    @BeforeEach
    void boot() throws IOException {
        j = new Jenkins(home.toFile());
        j.grant("admin", Jenkins.ADMINISTER);
        session = ACL.as2(user("admin"));
    }

    @AfterEach
    void shutDown() {
        session.close();
        // Shuts down whichever host is running, which after restart is not the one boot made.
        Jenkins running = Jenkins.getInstanceOrNull();
        if (running != null) {
            running.cleanUp();
        }
    }

    /** Shuts the host down and boots a new one over the same JENKINS_HOME. */
    protected void restart() throws IOException {
        // The session stays open across the restart; grants belong to the host instance, so the
        // new one needs its own.
        j.cleanUp();
        j = new Jenkins(home.toFile());
        j.grant("admin", Jenkins.ADMINISTER);
    }

    protected static Authentication user(String name) {
        // Carries no authorities; what a user may do comes only from the grants.
        return UsernamePasswordAuthenticationToken.authenticated(name, null, List.of());
    }

    protected static HygieneAuditorLink link() {
        return ExtensionList.lookupSingleton(HygieneAuditorLink.class);
    }

    protected static HygieneAuditorConfiguration config() {
        return HygieneAuditorConfiguration.get();
    }

    /** Serves one request with the host's web layer. */
    protected static StaplerResponse2 serve(String method, String query, Stapler.Handler handler) throws Exception {
        return Stapler.serve(new StaplerRequest2(method, query), handler);
    }

    /** Starts a scan as the page does (POST scan) and waits for its record. */
    protected static ScanRecord scan(String categories) throws Exception {
        // A started scan answers 202; any other status fails the test with the status and body.
        StaplerResponse2 rsp = serve("POST", null, (req, r) -> link().doScan(categories, false));
        if (rsp.getStatus() != 202) {
            throw new IllegalStateException(rsp.getStatus() + " " + rsp.getBody());
        }
        return awaitScan();
    }

    protected static ScanRecord awaitScan() throws InterruptedException {
        // Up to 2000 polls of 10 ms, about 20 seconds; after that the last record is returned even
        // if a scan is still running.
        for (int i = 0; i < 2000 && ScanService.get().status().isPresent(); i++) {
            Thread.sleep(10);
        }
        return ScanService.get().lastScan();
    }

    /** A freestyle job whose configuration was last written {@code configDaysAgo} days ago. */
    protected FreeStyleProject job(String name, long configDaysAgo) throws IOException {
        FreeStyleProject p = j.add(new FreeStyleProject(j, name));
        age(p, configDaysAgo);
        return p;
    }

    protected static FreeStyleBuild build(FreeStyleProject p, long daysAgo) {
        return new FreeStyleBuild(p, System.currentTimeMillis() - daysAgo * DAY);
    }

    protected static void age(Item item, long daysAgo) {
        // daysAgo is long, so 40 × DAY = 3,456,000,000 ms back from now is computed without
        // overflow.
        Items.getConfigFile(item).getFile().setLastModified(System.currentTimeMillis() - daysAgo * DAY);
    }

    /** The stored findings, by subject full name. */
    protected static Map<String, Finding> findings() throws IOException {
        // Two findings with the same full name make toMap throw IllegalStateException.
        return FindingStoreHolder.get().store().all().stream()
                .collect(Collectors.toMap(f -> f.subject().fullName(), Function.identity()));
    }

    /** Whether a line of the finding's evidence contains {@code text}. */
    protected static boolean says(Finding f, String text) {
        return f.evidence().stream().map(Evidence::text).anyMatch(t -> t.contains(text));
    }

    /** Installs a plugin shipping {@code classes}, with an empty plugin directory. */
    protected PluginWrapper install(String shortName, Class<?>... classes) throws IOException {
        Path dir = Files.createDirectories(home.resolve("plugins").resolve(shortName));
        PluginWrapper p = new PluginWrapper(shortName, "1.0", shortName, dir.toUri().toURL()).addClasses(classes);
        j.getPluginManager().addPlugin(p);
        return p;
    }
}

/*
 * Configures global and folder-scoped shared libraries, creates pipeline jobs whose last run holds
 * a script and sometimes a recorded library checkout on disk, and runs the shared_libraries scan.
 * The tests check that a library is reported only when no job in its scope loads it or names it,
 * that variable-based requests are counted separately, that unused global variables and classes
 * are found in the newest checkout, that a recorded directory leading outside the run's libs
 * folder is ignored, and that an older checkout is still judged when the newest one is absent.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.Folder;

import hudson.model.ItemGroup;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.libs.FolderLibraries;
import org.jenkinsci.plugins.workflow.libs.GlobalLibraries;
import org.jenkinsci.plugins.workflow.libs.LibrariesAction;
import org.jenkinsci.plugins.workflow.libs.LibraryConfiguration;
import org.jenkinsci.plugins.workflow.libs.LibraryRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SharedLibrariesCollectorTest extends HostTest {

    @BeforeEach
    void plugins() throws Exception {
        // Each test needs pipeline jobs, global libraries and folders, so their plugins are
        // installed before it runs.
        install("workflow-job", WorkflowJob.class);
        install("pipeline-groovy-lib", GlobalLibraries.class);
        install("cloudbees-folder", Folder.class);
    }

    /** A pipeline whose last run, {@code daysAgo} days ago, ran {@code script}. */
    private WorkflowRun run(ItemGroup<?> parent, String name, long daysAgo, String script) throws Exception {
        // A Folder parent gets the job inside it; any other parent puts it at the top level. The
        // run's start time is set daysAgo whole days back.
        WorkflowJob p = parent instanceof Folder f ? f.add(new WorkflowJob(f, name)) : j.add(new WorkflowJob(j, name));
        WorkflowRun r = new WorkflowRun(p, System.currentTimeMillis() - daysAgo * DAY);
        // The collector looks for library references in this script.
        r.setExecution(new CpsFlowExecution(script));
        return r;
    }

    /** Records that {@code r} loaded {@code lib} into libs/{@code dir}, holding {@code files}. */
    private static void loaded(WorkflowRun r, String lib, String dir, Set<String> vars, String... files) throws Exception {
        // The record tells the collector which library the run loaded, at version main, into which
        // directory, and with which global variable names.
        r.addAction(new LibrariesAction(List.of(new LibraryRecord(lib, "main", dir, vars))));
        Path checkout = r.getRootDir().toPath().resolve("libs").resolve(dir);
        // files holds path and content in pairs, so its length must be even: files[0] is a path,
        // files[1] its content, and so on.
        for (int i = 0; i < files.length; i += 2) {
            // normalize() resolves ".." segments, so a dir of "../evil" writes vars/evilVar.groovy
            // under the run's root directory instead of under libs.
            Path f = checkout.resolve(files[i]).normalize();
            Files.createDirectories(f.getParent());
            Files.writeString(f, files[i + 1]);
        }
    }

    private static LibraryConfiguration lib(String name) {
        return new LibraryConfiguration(name);
    }

    @Test
    void reportsLibrariesNoJobInScopeLoadsOrNames() throws Exception {
        // used-lib is loaded by the app run, named-lib is only named in a script, and idle-lib is
        // neither, so only idle-lib is expected among the global libraries.
        GlobalLibraries.get().setLibraries(List.of(lib("used-lib"), lib("named-lib"), lib("idle-lib")));
        Folder team = j.add(new Folder(j, "team"));
        // team-lib is visible only inside the folder; the named job mentions it but lives at the
        // top level, and the inside job does not use it, so it stays unreferenced.
        team.getProperties().add(new FolderLibraries(List.of(lib("team-lib"))));
        team.save();
        loaded(run(j, "app", 1, "node {}"), "used-lib", "abc1", Set.of());
        run(j, "named", 1, "@Library('named-lib@v2') _\nlibrary 'team-lib'");
        run(team, "inside", 1, "echo 'no library here'");

        scan("shared_libraries");
        Map<String, Finding> found = findings();
        // A finding key is the folder path, a colon, then the library name; global libraries have
        // an empty folder part.
        assertEquals(Set.of(":idle-lib", "team:team-lib"), found.keySet());
        Finding idle = found.get(":idle-lib");
        assertEquals("library.unreferenced", idle.type());
        // The three pipeline jobs are app, named and inside; the folder library counts only
        // inside.
        assertTrue(says(idle, "any of the 3 pipeline job(s) that could use it"));
        assertTrue(says(found.get("team:team-lib"), "any of the 1 pipeline job(s)"));
    }

    @Test
    void countsOnlyLibraryRequestsThatNameTheLibraryAtRunTimeAsDynamic() throws Exception {
        GlobalLibraries.get().setLibraries(List.of(lib("named-lib"), lib("idle-lib")));
        // Named attributes still give the library name as a literal, so this request counts as a
        // reference and not as dynamic.
        run(j, "attributes", 1, "@Library(value = 'named-lib', changelog = false) _");
        // Both requests pass a variable instead of a literal name, giving the count of 2 in the
        // idle library's wording.
        run(j, "variables", 1, "library(identifier: libName)\nlibrary otherName\n");

        scan("shared_libraries");
        Map<String, Finding> found = findings();
        assertEquals(Set.of(":idle-lib"), found.keySet());
        assertTrue(says(found.get(":idle-lib"), "2 library request(s) use a variable"));
    }

    @Test
    void reportsUnusedVariablesAndClassesOfTheNewestCheckout() throws Exception {
        GlobalLibraries.get().setLibraries(List.of(lib("acme")));
        // The script calls deploy, uses Used by its full name, and reaches Star through a star
        // import of the tools package.
        WorkflowRun newest = run(j, "deploy", 1, "@Library('acme') _\nimport org.acme.tools.*\n"
                + "deploy()\nnew org.acme.Used().go()\nStar.shine()");
        // Expected use: helperVar is called only from deploy, so it counts as used; unusedVar
        // mentions only itself. Helper is used from Used, while Unused is named only by its own
        // constructor, so only unusedVar and Unused are reported.
        loaded(newest, "acme", "acme-1", Set.of("deploy", "unusedVar", "helperVar"),
                "vars/deploy.groovy", "def call() { helperVar() }",
                "vars/unusedVar.groovy", "def call() { unusedVar }",
                "vars/helperVar.groovy", "def call() { }",
                "src/org/acme/Used.groovy", "package org.acme\nclass Used { def go() { new Helper() } }",
                "src/org/acme/Helper.groovy", "package org.acme\nclass Helper {}",
                "src/org/acme/Unused.groovy", "package org.acme\nclass Unused { Unused() {} }",
                "src/org/acme/tools/Star.groovy", "package org.acme.tools\nclass Star {}");
        // A later run records a directory name that would lead out of its libs folder: never used.
        loaded(run(j, "evil", 0, "@Library('acme') _"), "acme", "../evil", Set.of("evilVar"),
                "vars/evilVar.groovy", "def call() { }");

        scan("shared_libraries");
        Map<String, Finding> found = findings();
        // evilVar is not reported although the evil run is newer, so a checkout outside the libs
        // folder is never read.
        assertEquals(Set.of(":acme:unusedVar", ":acme:org.acme.Unused"), found.keySet());
        assertEquals("library.unused_variable", found.get(":acme:unusedVar").type());
        assertEquals("library.unused_class", found.get(":acme:org.acme.Unused").type());
    }

    @Test
    void keepsJudgingTheOlderCheckoutWhenTheNewestOneIsMissing() throws Exception {
        GlobalLibraries.get().setLibraries(List.of(lib("util")));
        // Run a, 10 days back, gives the only checkout: internalB is reached through helperA,
        // leaving the class Unused as the one finding.
        loaded(run(j, "a", 10, "@Library('util') _\nhelperA()"), "util", "util-a", Set.of("helperA", "internalB"),
                "vars/helperA.groovy", "def call() { internalB() }",
                "vars/internalB.groovy", "def call() { }",
                "src/org/util/Unused.groovy", "package org.util\nclass Unused {}");
        scan("shared_libraries");
        assertEquals(Set.of(":util:org.util.Unused"), findings().keySet());

        // A newer run loaded the library, but its checkout folder is not on disk.
        loaded(run(j, "b", 1, "@Library('util') _\nhelperA()"), "util", "util-b", Set.of("helperA", "internalB"));
        // Run b is newer but has no files on disk, so the finding from run a's checkout is
        // expected unchanged and still open rather than resolved.
        scan("shared_libraries");
        Map<String, Finding> found = findings();
        assertEquals(Set.of(":util:org.util.Unused"), found.keySet());
        assertEquals(Status.OPEN, found.get(":util:org.util.Unused").status());
    }
}

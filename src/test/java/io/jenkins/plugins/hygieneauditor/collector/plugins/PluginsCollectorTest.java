/*
 * Checks the plugins collector in two scenarios. The first reports jobs whose saved configuration
 * stamps a plugin that is not installed, or that the old-data monitor lists as unreadable. The
 * second installs plugins that each leave a different trace (a stamp in a job configuration, a
 * settings file, a class name in a configuration, a pipeline step) or are exempt for being
 * bundled, disabled or depended on, so that only the plugin with none of these is reported for
 * review.
 */
package io.jenkins.plugins.hygieneauditor.collector.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.PluginWrapper;
import hudson.diagnosis.OldDataMonitor;
import hudson.model.FreeStyleProject;
import hudson.model.Items;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.cps.nodes.StepAtomNode;
import org.jenkinsci.plugins.workflow.cps.nodes.StepStartNode;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.junit.jupiter.api.Test;

class PluginsCollectorTest extends HostTest {

    /** Classes that the test's plugins ship. */
    static final class Settings {}

    static final class Builder {}

    static final class Unused {}

    /**
     * A pipeline step descriptor named echo2 with no required context, matching the step that the
     * pipeline run records.
     */
    static final class EchoStep extends StepDescriptor {
        @Override
        public String getFunctionName() {
            return "echo2";
        }

        @Override
        public Set<? extends Class<?>> getRequiredContext() {
            return Set.of();
        }
    }

    /** A plugin whose directory holds a compiled class. */
    private PluginWrapper withCode(String name, Class<?>... classes) throws Exception {
        // Beyond installing the plugin, writes a two-byte file under its WEB-INF/classes folder so
        // the plugin has code on disk; a plugin installed plainly has no such folder.
        PluginWrapper p = install(name, classes);
        Path cls = home.resolve("plugins").resolve(name).resolve("WEB-INF/classes/Some.class");
        Files.createDirectories(cls.getParent());
        Files.write(cls, new byte[] {(byte) 0xca, (byte) 0xfe});
        return p;
    }

    @Test
    void reportsOrphanedDataFromStampsAndTheOldDataList() throws Exception {
        install("git");
        FreeStyleProject job = j.add(new FreeStyleProject(j, "builder"));
        Files.writeString(Items.getConfigFile(job).getFile().toPath(), "<project><scm plugin=\"git@5.0\"/>"
                + "<builders><hudson.plugins.gone.GoneBuilder plugin=\"gone-plugin@1.2\"/></builders></project>");
        FreeStyleProject other = j.add(new FreeStyleProject(j, "other"));
        // This job's finding comes from the old-data monitor's entry, and the expected wording
        // quotes the class named after the exception.
        OldDataMonitor.report(other, "CannotResolveClassException: org.acme.Vanished");

        scan("plugins");
        Map<String, Finding> found = findings();
        assertEquals(Set.of("builder", "other"), found.keySet());
        Finding stamped = found.get("builder");
        assertEquals("plugin.orphaned_data", stamped.type());
        assertTrue(says(stamped, "plugin(s) that are not installed: gone-plugin"));
        Finding old = found.get("other");
        assertTrue(says(old, "Jenkins reports data it cannot read: CannotResolveClassException"));
        assertTrue(says(old, "The class that cannot be found: org.acme.Vanished"));
    }

    @Test
    void reportsInstalledPluginsThatLeaveNoTrace() throws Exception {
        install("workflow-cps", CpsFlowExecution.class);
        // Each plugin here has one reason not to be reported except lonely, which ships only a
        // class that nothing refers to: stamped appears in a plugin stamp, global has a settings
        // file named after its class, classy's class name is in a job configuration, steps
        // provides the pipeline's step, bundled and disabled are exempt, needed has lonely as a
        // dependent, and no-code has no class files.
        withCode("lonely", Unused.class);
        withCode("stamped");
        withCode("global", Settings.class);
        withCode("classy", Builder.class);
        withCode("steps", EchoStep.class);
        withCode("bundled").setBundled(true);
        withCode("disabled").setEnabled(false);
        withCode("needed").addDependent("lonely");
        install("no-code");

        // The settings file in the Jenkins home is named after the class's full name plus .xml.
        Files.writeString(home.resolve(Settings.class.getName() + ".xml"), "<settings/>");
        FreeStyleProject job = j.add(new FreeStyleProject(j, "job"));
        Files.writeString(Items.getConfigFile(job).getFile().toPath(), "<project><a plugin=\"stamped@1.0\"/>"
                + "<builders class=\"" + Builder.class.getName() + "\"/></project>");
        WorkflowJob pipeline = j.add(new WorkflowJob(j, "pipeline"));
        CpsFlowExecution exec = new CpsFlowExecution("echo2 'hi'");
        // Adds one step node built from EchoStep to the execution's flow graph, so the latest run
        // of the pipeline records a step from the steps plugin.
        new StepAtomNode(exec, new EchoStep(), new StepStartNode(exec, null));
        new WorkflowRun(pipeline, System.currentTimeMillis()).setExecution(exec);

        scan("plugins");
        Map<String, Finding> found = findings();
        assertEquals(Set.of("lonely"), found.keySet());
        Finding f = found.get("lonely");
        assertEquals("plugin.needs_review", f.type());
        assertEquals(Severity.INFO, f.severity());
        // The display name pairs the plugin's name with its short name and version.
        assertEquals("lonely (lonely 1.0)", f.subject().displayName());
        // Only one pipeline job exists, hence the count of 1.
        assertTrue(says(f, "None of the steps in the latest run of 1 pipeline job(s) come from it"));
    }
}

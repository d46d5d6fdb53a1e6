/*
 * Checks which agents the agents collector reports after an agents-only scan, and with what
 * severity, confidence and evidence. The test registers agents under different retention
 * strategies and offline states (disconnected long or recently, never connected, marked
 * temporarily offline, connected) plus an ephemeral agent and a disconnected built-in node.
 * Findings are keyed by node name, and the checks compare the set of reported names first, then
 * the details.
 */
package io.jenkins.plugins.hygieneauditor.collector.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Computer;
import hudson.slaves.DumbSlave;
import hudson.slaves.EphemeralNode;
import hudson.slaves.OfflineCause;
import hudson.slaves.RetentionStrategy;
import hudson.slaves.SimpleScheduledRetentionStrategy;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.Severity;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AgentsCollectorTest extends HostTest {

    /**
     * An agent that is ephemeral only through the EphemeralNode marker; it is not reported despite
     * 100 days offline.
     */
    private static final class CloudAgent extends DumbSlave implements EphemeralNode {
        CloudAgent(String name) {
            super(name);
        }
    }

    /**
     * Sets the retention strategy before the node is added, so the node is registered with it, and
     * returns the computer so the caller can connect or disconnect it.
     */
    private Computer agent(DumbSlave node, RetentionStrategy<?> retention) throws Exception {
        node.setRetentionStrategy(retention);
        j.addNode(node);
        return node.toComputer();
    }

    /**
     * An offline cause timestamped the given number of days back.
     */
    private static OfflineCause since(long daysAgo, String reason) {
        return new OfflineCause(System.currentTimeMillis() - daysAgo * DAY, reason);
    }

    @Test
    void reportsAgentsOfflineLongOrSinceAnUnknownTime() throws Exception {
        RetentionStrategy<?> always = new RetentionStrategy.Always();
        agent(new DumbSlave("long"), always).disconnect(since(100, "unplugged"));
        agent(new DumbSlave("month"), always).disconnect(since(45, "unplugged"));
        // Five days offline is under the threshold, so this agent is not reported.
        agent(new DumbSlave("recent"), always).disconnect(since(5, "reboot"));
        // Neither connected nor given an offline cause, so the time it went offline is unknown; it
        // is reported at INFO severity.
        agent(new DumbSlave("unknown"), always);
        Computer maintenance = agent(new DumbSlave("maintenance"), always);
        // Connected first, so its offline state comes only from the temporary-offline mark.
        maintenance.connect();
        maintenance.setTemporarilyOffline(true, since(45, "disk swap"));
        // Agents with on-demand or scheduled retention are expected to go offline, so they are
        // reported with LOW confidence.
        agent(new DumbSlave("cloud"), new RetentionStrategy.Demand()).disconnect(since(45, "idle"));
        agent(new DumbSlave("nightly"), new SimpleScheduledRetentionStrategy()).disconnect(since(100, "off hours"));
        agent(new CloudAgent("ephemeral"), always).disconnect(since(100, "done"));
        agent(new DumbSlave("up"), always).connect();
        // The built-in node is not reported, even after 100 days offline.
        j.toComputer().disconnect(since(100, "built-in off"));

        scan("agents");
        Map<String, Finding> found = findings();
        assertEquals(Set.of("long", "month", "unknown", "maintenance", "cloud", "nightly"), found.keySet());

        Finding longOff = found.get("long");
        assertEquals("agent.offline", longOff.type());
        assertEquals(Severity.LOW, longOff.severity());
        assertEquals(Confidence.HIGH, longOff.confidence());
        // 100 days is more than three times the 30-day threshold, which gives HIGH confidence; 45
        // days gives MEDIUM.
        assertTrue(says(longOff, "Offline for 100 days"));
        assertTrue(says(longOff, "three times the threshold (30 days)"));
        assertEquals(Confidence.MEDIUM, found.get("month").confidence());

        Finding unknown = found.get("unknown");
        assertEquals(Severity.INFO, unknown.severity());
        assertTrue(says(unknown, "the time it went offline is not known"));
        assertTrue(says(found.get("maintenance"), "Marked temporarily offline: disk swap"));

        assertEquals(Confidence.LOW, found.get("cloud").confidence());
        assertTrue(says(found.get("cloud"), "on-demand/scheduled retention strategy"));
        assertEquals(Confidence.LOW, found.get("nightly").confidence());
    }
}

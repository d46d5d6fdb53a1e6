package io.jenkins.plugins.hygieneauditor.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.HygieneAuditorLink;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PersistenceTest extends HostTest {

    private Path dir() throws Exception {
        return Files.createDirectories(home.resolve("hygiene-auditor"));
    }

    @Test
    void findingsAndHistorySurviveARestart() throws Exception {
        job("never-built", 40);
        ScanRecord r = scan("jobs");
        List<Finding> before = FindingStoreHolder.get().store().all();
        assertEquals(1, before.size());

        restart();
        assertEquals(before, FindingStoreHolder.get().store().all());
        ScanHistoryEntry h = FindingStoreHolder.get().history().all().get(0);
        assertEquals(r.scanId(), h.scanId());
        assertEquals(List.of(new CollectorSummary("jobs", "COMPLETE", 1, 1)), h.collectors());
        HygieneAuditorLink.ScanView v = link().getLastScanView();
        assertEquals("COMPLETED", v.state());
        assertEquals(List.of(new HygieneAuditorLink.ScanChip("Jobs", "COMPLETE", "Complete", 1, 1, null)), v.chips());
    }

    @Test
    void aCorruptFileIsSetAsideAndItsStoreStartsEmpty() throws Exception {
        Files.writeString(dir().resolve("findings.json"), "{not json");
        Files.writeString(dir().resolve("history.json"), "[1, 2");
        assertEquals(List.of(), FindingStoreHolder.get().store().all());
        assertEquals(List.of(), FindingStoreHolder.get().history().all());
        try (Stream<Path> files = Files.list(dir())) {
            List<String> names = files.map(p -> p.getFileName().toString()).sorted().toList();
            assertEquals(2, names.size(), names.toString());
            assertTrue(names.get(0).startsWith("findings.json.corrupt-"), names.toString());
            assertTrue(names.get(1).startsWith("history.json.corrupt-"), names.toString());
        }
    }

    @Test
    void aFileOfANewerSchemaIsRefused() throws Exception {
        Files.writeString(dir().resolve("findings.json"), "{\"schemaVersion\": 2, \"findings\": []}");
        Files.writeString(dir().resolve("history.json"), "{\"schemaVersion\": 2, \"scans\": []}");
        assertThrows(UnsupportedSchemaException.class, () -> FindingStoreHolder.get().store());
        assertThrows(UnsupportedSchemaException.class, () -> FindingStoreHolder.get().history());
        assertTrue(Files.exists(dir().resolve("findings.json")));
    }
}

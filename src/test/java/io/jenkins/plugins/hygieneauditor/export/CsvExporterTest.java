/*
 * Checks CsvExporter.cell: a value that starts with =, +, -, @ or a tab gets a leading apostrophe,
 * a value holding a comma or a quote is wrapped in quotes with inner quotes doubled, and line
 * breaks become single spaces, so "a\r\nb\nc" gives "a b c".
 */
package io.jenkins.plugins.hygieneauditor.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CsvExporterTest {

    @Test
    void cellsAreNeutralisedFlattenedAndQuoted() {
        assertEquals("'=1+2", CsvExporter.cell("=1+2"));
        assertEquals("'+1", CsvExporter.cell("+1"));
        assertEquals("'-1", CsvExporter.cell("-1"));
        assertEquals("'@x", CsvExporter.cell("@x"));
        assertEquals("'\tx", CsvExporter.cell("\tx"));
        assertEquals("\"'=SUM(A1,A2)\"", CsvExporter.cell("=SUM(A1,A2)"));
        assertEquals("\"a\"\"b\"", CsvExporter.cell("a\"b"));
        assertEquals("a b c", CsvExporter.cell("a\r\nb\nc"));
        assertEquals("a-b", CsvExporter.cell("a-b"));
    }
}

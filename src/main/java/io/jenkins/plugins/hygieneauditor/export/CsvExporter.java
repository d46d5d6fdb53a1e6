/*
 * Writes findings as CSV. write emits the HEADER row and then one row per finding through row,
 * which joins cells with commas and ends each row with CR+LF. Every cell, header included, passes
 * through cell for line flattening, formula neutralising and quoting.
 */
package io.jenkins.plugins.hygieneauditor.export;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Flat CSV of findings. Uses RFC 4180 quoting plus {@code CR+LF} row endings.
 *
 * <p>Finding names and evidence contain user-influenced text (job names,
 * credential ids, agent descriptions), and spreadsheets treat a leading
 * {@code = + - @} or tab as a formula. Such cells are neutralised with an
 * apostrophe prefix, after which ordinary RFC 4180 quoting applies.
 */
public final class CsvExporter {

    /**
     * Column order must match the cell order built in write; both lists have twelve entries and
     * are kept in step by hand.
     */
    static final List<String> HEADER = List.of(
            "id", "category", "type", "subject_kind", "subject", "severity",
            "confidence", "status", "first_seen", "last_seen", "suggested_action", "evidence");

    private CsvExporter() {}

    public static void write(@NonNull List<Finding> findings, @NonNull Writer out) throws IOException {
        row(out, HEADER);
        for (Finding f : findings) {
            // All evidence texts share one cell, joined by " | ", so evidence a and b gives a | b;
            // the instants use their ISO-8601 toString form.
            row(out, List.of(
                    f.id(),
                    f.category().name(),
                    f.type(),
                    f.subject().kind(),
                    f.subject().fullName(),
                    f.severity().name(),
                    f.confidence().name(),
                    f.status().name(),
                    f.firstSeen().toString(),
                    f.lastSeen().toString(),
                    f.suggestedAction(),
                    f.evidence().stream().map(Evidence::text).collect(Collectors.joining(" | "))));
        }
    }

    private static void row(Writer out, List<String> cells) throws IOException {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                out.write(',');
            }
            out.write(cell(cells.get(i)));
        }
        out.write("\r\n");
    }

    /** Neutralise formula injection, then RFC 4180-quote when needed. */
    static String cell(String raw) {
        // CRLF is replaced before lone CR and LF so a Windows line break becomes one space, not
        // two. With no line breaks left, the quoting below only has to handle commas and quotes.
        String s = raw.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
        // The emptiness check guards charAt. For example, =SUM(A1,A2) becomes '=SUM(A1,A2), and
        // because of its comma it is then wrapped in double quotes.
        if (!s.isEmpty() && "=+-@\t".indexOf(s.charAt(0)) >= 0) {
            s = "'" + s;
        }
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0) {
            // Embedded quotes are doubled inside the wrapping quotes, so a"b is written as "a""b".
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}

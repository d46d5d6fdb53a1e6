/*
 * Scans script text with regular expressions and reports the identifiers used, qualified class
 * names, wildcard-imported packages and the libraries requested by @Library annotations or library
 * steps. It also counts library requests and calls that cannot be resolved from text. scan runs
 * the identifier pattern over a copy stripped of library specs, the package line and wildcard
 * imports, and runs every other pattern over the original text. lastSegments and addLibrary are
 * its helpers.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the references a shared library is expected to satisfy from a script's text.
 *
 * <p>This works on text with regular expressions, without executing any of it. Constructs that
 * hide what a script loads or calls are counted instead, so the caller can report them.
 */
public final class LibraryText {

    /** More text than this is not dissected; the scan is returned empty. */
    static final int MAX_TEXT = 4_000_000;
    /** Longer identifier runs are skipped. */
    private static final int MAX_IDENTIFIER = 128;

    /** A library a script loads, by the version expression the script wrote. */
    public record LibraryRef(@NonNull String name, @CheckForNull String version) {
    }

    /**
     * Everything the callers compare against the loaded libraries.
     *
     * @param qualifiedNames qualified class references ({@code org.example.Deploy})
     * @param dynamicLibraryRefs {@code @Library} or {@code library} calls whose libraries no
     *                  scan of text can enumerate
     * @param dynamicCallMarkers constructs that may call things no scan can see
     */
    public record Scan(@NonNull Set<String> identifiers, @NonNull Set<String> qualifiedNames,
            @NonNull Set<String> wildcardPackages, @NonNull List<LibraryRef> libraries,
            int dynamicLibraryRefs, int dynamicCallMarkers) {
    }

    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /** {@code lowercase.dotted.Path.Class}, the shape of a global class reference. */
    private static final Pattern QUALIFIED = Pattern
            .compile("\\b[a-z_][a-z0-9_]*(?:\\.[a-z_][a-z0-9_]*)*\\.[A-Z][A-Za-z0-9_]*");
    /** The package declaration: its name is not a reference to anything. */
    private static final Pattern PACKAGE_LINE = Pattern.compile("(?m)^\\s*package\\s+[\\w.]+");
    /** A wildcard import of a lowercase package, not a class. */
    private static final Pattern WILDCARD = Pattern.compile("\\bimport\\s+(?:static\\s+)?([a-z_][\\w.]*)\\.\\*");
    /**
     * [^)]* stops at the first closing parenthesis, so the captured arguments end there.
     */
    private static final Pattern ANNOTATION = Pattern.compile("@Library\\s*\\(([^)]*)\\)");
    private static final Pattern QUOTED = Pattern.compile("'([^'\\n]*)'|\"([^\"\\n]*)\"");
    /** A library step with a quoted literal argument, optionally named {@code identifier}. */
    private static final Pattern STEP_LITERAL = Pattern
            .compile("\\blibrary\\s*\\(?\\s*(?:identifier\\s*:\\s*)?(?:'([^'\\n]*)'|\"([^\"\\n]*)\")");
    /**
     * {@code library(libName)}, {@code library identifier: libName} and the like: the token names
     * a library at run time.
     */
    private static final Pattern STEP_VARIABLE = Pattern
            .compile("(?m)\\blibrary(?:\\s*\\(\\s*|[ \\t]+)(?:identifier\\s*:\\s*)?(?!['\"])([A-Za-z_][\\w.]*)\\s*(?:[,)]|$)");
    /** Constructs behind which a library or class can hide. */
    private static final Pattern DYNAMIC_CALL = Pattern
            .compile("\\b(?:evaluate|invokeMethod|getProperty|newInstance)\\s*\\("
                    + "|\\bClass\\s*\\.\\s*forName\\b"
                    + "|\\bthis\\s*\\.\\s*[\"']"
                    + "|\"\\$\\{[^}\\n]*\\}\"\\s*\\(");

    private LibraryText() {
    }

    @NonNull
    public static Scan scan(@NonNull String text) {
        Set<String> ids = new HashSet<>();
        Set<String> qualified = new HashSet<>();
        Set<String> wildcards = new HashSet<>();
        List<LibraryRef> libs = new ArrayList<>();
        // Text longer than MAX_TEXT characters gives empty sets and zero counts, exactly as a
        // script with no references would.
        if (text.length() > MAX_TEXT) {
            return new Scan(ids, qualified, wildcards, libs, 0, 0);
        }

        // Identifiers: everything except library specs (which become requirements and must not
        // also count as usages), wildcard imports, and the package declaration.
        String forWords = ANNOTATION.matcher(text).replaceAll(" ");
        forWords = STEP_LITERAL.matcher(forWords).replaceAll(" ");
        forWords = PACKAGE_LINE.matcher(forWords).replaceAll(" ");
        // Wildcard imports are stripped so that their package segments do not become identifiers.
        forWords = WILDCARD.matcher(forWords).replaceAll(" ");
        // Qualified references keep only their last segment.
        forWords = lastSegments(forWords);
        Matcher w = WORD.matcher(forWords);
        while (w.find()) {
            // Runs longer than MAX_IDENTIFIER characters are dropped, not truncated.
            if (w.end() - w.start() <= MAX_IDENTIFIER) {
                ids.add(w.group());
            }
        }

        // QUALIFIED needs every segment before the last to start lowercase and the last to start
        // uppercase, so org.example.Deploy matches and Deploy.run does not; it reads the
        // unstripped text.
        Matcher q = QUALIFIED.matcher(text);
        while (q.find()) {
            qualified.add(q.group());
        }
        Matcher wc = WILDCARD.matcher(text);
        while (wc.find()) {
            wildcards.add(wc.group(1));
        }

        int dynamicLibs = 0;
        Matcher a = ANNOTATION.matcher(text);
        while (a.find()) {
            String args = a.group(1);
            Matcher s = QUOTED.matcher(args);
            while (s.find()) {
                // Each quoted argument is one spec; for example, @Library(['a@v1', "b"]) adds a
                // with version v1 and b with no version.
                dynamicLibs += addLibrary(libs, s.group(1) != null ? s.group(1) : s.group(2));
            }
            // Arguments beyond string literals cannot be enumerated from text.
            if (!QUOTED.matcher(args).replaceAll("")
                    .replaceAll("\\b(?:value\\s*=|changelog\\s*=\\s*(?:true|false)\\b)", "")
                    .replaceAll("[\\s,\\[\\]]", "").isEmpty()) {
                // Once quoted strings, the value= and changelog=true|false attributes, whitespace,
                // commas and brackets are removed, anything left is a non-literal argument;
                // @Library(['a', libs]) leaves "libs" and counts one dynamic reference, however
                // many such arguments there are.
                dynamicLibs++;
            }
        }
        // STEP_LITERAL makes the parenthesis optional, so both library 'x@1' and
        // library(identifier: "x") match; patterns are case-sensitive, so the @Library annotation
        // is never matched here.
        Matcher st = STEP_LITERAL.matcher(text);
        while (st.find()) {
            dynamicLibs += addLibrary(libs, st.group(1) != null ? st.group(1) : st.group(2));
        }
        // STEP_VARIABLE's lookahead excludes quoted arguments, which are handled as literals, so
        // library(libName), library(identifier: cfg.name, ...) or library libName each count once
        // as dynamic.
        Matcher sv = STEP_VARIABLE.matcher(text);
        while (sv.find()) {
            dynamicLibs++;
        }

        int markers = 0;
        // DYNAMIC_CALL matches reflective calls, Class.forName, property access on this through a
        // quoted name, and a call on an interpolated string such as "${name}"(); every occurrence
        // counts once.
        Matcher d = DYNAMIC_CALL.matcher(text);
        while (d.find()) {
            markers++;
        }
        return new Scan(ids, qualified, wildcards, libs, dynamicLibs, markers);
    }

    /**
     * Replaces each qualified reference by its last segment, so package segments do not count
     * as identifiers.
     */
    private static String lastSegments(String text) {
        // The spaces around the kept segment stop it from joining neighbouring characters; for
        // example, "x=org.example.Deploy" becomes "x= Deploy ".
        Matcher m = QUALIFIED.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        while (m.find()) {
            String q = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(" " + q.substring(q.lastIndexOf('.') + 1) + " "));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Splits {@code name} or {@code name@version}; returns 1 when the spec is dynamic. */
    private static int addLibrary(List<LibraryRef> into, String spec) {
        // A '$' marks Groovy interpolation, whose value the text cannot give, and blank specs also
        // count as dynamic.
        if (spec.indexOf('$') >= 0 || spec.isBlank()) {
            return 1;
        }
        // Only the first '@' splits the spec: " foo @ main " gives name foo and version main, and
        // "foo@" gives foo with no version.
        int at = spec.indexOf('@');
        String name = (at < 0 ? spec : spec.substring(0, at)).trim();
        String version = at < 0 ? null : spec.substring(at + 1).trim();
        // A spec such as "@main" has an empty name; it is dropped without being counted as
        // dynamic.
        if (!name.isEmpty()) {
            into.add(new LibraryRef(name, version == null || version.isEmpty() ? null : version));
        }
        return 0;
    }
}

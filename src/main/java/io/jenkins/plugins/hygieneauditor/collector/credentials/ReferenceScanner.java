/*
 * Turns raw configuration text into ReferenceIndex calls. scanXml walks XML events and skips
 * credential definition blocks. It tests each short attribute value and text node as an id and
 * sends longer text through scanScript. scanScript applies regular expressions for quoted
 * literals, credentialsId keys, credentials() calls and unquoted credentials: lists, while
 * scanYaml reads only credential-id keys. Literal matches become markReferenced calls, and
 * interpolated or variable values become markDynamic calls scoped to the location.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.security.SafeXml;

import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Heuristic extraction of credential references from configuration XML, pipeline scripts
 * and JCasC files. Only id-shaped string values are recorded; arbitrary script content is
 * never stored.
 *
 * <p>Anything that looks like a credential reference but cannot be resolved to a static id
 * produces a dynamic marker for its scope instead: it never matches anything by itself,
 * but it lowers confidence.
 */
public final class ReferenceScanner {

    /** Texts longer than this are not scanned. */
    static final int MAX_TEXT = 4_000_000;

    /**
     * Text nodes of at least 20 characters are also scanned as script; shorter ones are only
     * tested whole as an id.
     */
    private static final int SCRIPT_MIN_LENGTH = 20;

    /**
     * Every single- or double-quoted string of 1 to 256 characters without backslash or newline is
     * tried as an id, such as 'deploy-key'; strings that are not ids are dropped by the index.
     */
    private static final Pattern LITERAL = Pattern.compile(
            "'([^'\\\\\\n]{1,256})'|\"([^\"\\\\\\n]{1,256})\"");

    // key = value forms: withCredentials([usernamePassword(credentialsId: 'x', ...)]) etc.
    private static final Pattern KEY = Pattern.compile(
            "(?i)credentials?Id\\s*[:=]\\s*(?:'([^'\\n]{0,256})'|\"([^\"\\n]{0,256})\"|([^\\s,)\\]}]{1,128}))");

    // credentials('id') calls
    private static final Pattern CALL = Pattern.compile(
            "(?<![A-Za-z0-9_.])credentials\\s*\\(\\s*(?:'([^'\\n]{0,256})'|\"([^\"\\n]{0,256})\"|([^\\s)'\"]{1,128}))");

    // unquoted entries in a credentials: [...] list: variables, not literal ids
    private static final Pattern LIST_VAR = Pattern.compile(
            "\\bcredentials\\s*:\\s*\\[\\s*([^'\"\\]\\s][^\\],]{0,127})");

    // id-typed YAML keys and their values
    private static final Pattern YAML_KEY = Pattern.compile(
            "(?m)^[ \\t]*(?:-[ \\t]*)?[\\w.-]*[cC]redentials?[iI]d[ \\t]*:[ \\t]*([^\\r\\n]*)$");

    private ReferenceScanner() {}

    /** Scans Jenkins configuration XML: attribute values and element text. */
    public static void scanXml(@NonNull InputStream in, @NonNull String location,
                               @NonNull ReferenceIndex idx) throws XMLStreamException {
        XMLStreamReader reader = SafeXml.factory().createXMLStreamReader(in);
        try {
            String element = "";
            int depth = 0;
            // Depth at which a credential definition block started; its contents define
            // credentials rather than reference them.
            int skipDepth = -1;
            while (reader.hasNext()) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT -> {
                        depth++;
                        // Only the outermost definition element sets skipDepth; nested ones are
                        // already inside the skipped block.
                        if (skipDepth < 0 && isCredentialDefinition(reader.getLocalName())) {
                            skipDepth = depth;
                        }
                        if (skipDepth >= 0) {
                            // continue moves to the next event, so neither the name nor the
                            // attributes of a skipped element are looked at.
                            continue;
                        }
                        element = reader.getLocalName();
                        if (element.endsWith("CredentialsParameterDefinition")) {
                            idx.markDynamic(location); // default value resolves at build time
                        }
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            String v = reader.getAttributeValue(i);
                            // Attribute values up to 256 characters are tried as ids; longer ones
                            // are ignored.
                            if (v != null && v.length() <= 256) {
                                idx.markReferenced(v.trim());
                            }
                        }
                    }
                    case XMLStreamConstants.END_ELEMENT -> {
                        // Compared before depth is decremented: a definition opened at depth 2
                        // stays skipped through its children at depth 3 and is released on its own
                        // end tag.
                        if (skipDepth == depth) {
                            skipDepth = -1;
                        }
                        depth--;
                        // Clearing the name keeps text after a closing tag from being treated as a
                        // credential field of the closed element.
                        element = "";
                    }
                    case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> {
                        if (skipDepth >= 0) {
                            continue;
                        }
                        String text = reader.getText();
                        if (text != null && !text.isBlank()) {
                            handleText(element, text, location, idx);
                        }
                    }
                    default -> { }
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Credential storage and domain definitions: references in their contents belong to
     * credential owners, not to referencing items.
     */
    private static boolean isCredentialDefinition(String localName) {
        return localName.equals("domainCredentialsMap")
                || localName.contains("CredentialsProperty");
    }

    private static void handleText(String element, String text, String location,
                                   ReferenceIndex idx) {
        String t = text.trim();
        if (t.length() <= 256) {
            String el = element.toLowerCase(Locale.ROOT);
            // Elements such as credentialsId or sshCredentialId are id fields; a $ in them, as in
            // ${CRED}, means a value resolved at run time, which becomes a dynamic marker.
            boolean credentialField = el.contains("credentialsid") || el.endsWith("credentialid");
            if (credentialField && t.indexOf('$') >= 0) {
                idx.markDynamic(location);
            } else {
                idx.markReferenced(t);
            }
        }
        // Not an else: text of 20 to 256 characters is both tried as an id and scanned as script.
        if (t.length() >= SCRIPT_MIN_LENGTH) {
            scanScript(t, location, idx);
        }
    }

    /** Scans pipeline/library script text for credential references. */
    public static void scanScript(@NonNull String text, @NonNull String location,
                                  @NonNull ReferenceIndex idx) {
        if (text.length() > MAX_TEXT) {
            idx.countUnscanned(); // too large to scan
            return;
        }
        var literalMatcher = LITERAL.matcher(text);
        while (literalMatcher.find()) {
            String s = literalMatcher.group(1) != null ? literalMatcher.group(1) : literalMatcher.group(2);
            idx.markReferenced(s);
        }
        // KEY matches credentialsId or credentialId followed by : or =, such as credentialsId:
        // 'x'; CALL matches credentials('x') unless a letter, digit, underscore or dot comes
        // before it, so foo.credentials( is skipped.
        keyed(KEY, text, location, idx);
        keyed(CALL, text, location, idx);

        // LIST_VAR matches only the first entry of a credentials: [ ... ] list, and only when it
        // starts without a quote, as in credentials: [env.KEY].
        var listMatcher = LIST_VAR.matcher(text);
        while (listMatcher.find()) {
            idx.markDynamic(location); // an unquoted list entry may resolve to any id
        }
    }

    private static void keyed(Pattern pattern, String text, String location, ReferenceIndex idx) {
        var matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Group 1 is single-quoted, which Groovy does not interpolate, so its content is taken
            // literally even if it contains $.
            if (matcher.group(1) != null) {
                idx.markReferenced(matcher.group(1));
            } else if (matcher.group(2) != null) { // double-quoted groovy string
                if (matcher.group(2).indexOf('$') >= 0) {
                    idx.markDynamic(location);
                } else {
                    idx.markReferenced(matcher.group(2));
                }
            } else if (matcher.group(3) != null && !"null".equals(matcher.group(3))) {
                // A bare token such as params.CRED is a variable; the bare word null is skipped.
                idx.markDynamic(location);
            }
        }
    }

    /** Scans JCasC (and other YAML) text for credential id keys. */
    public static void scanYaml(@NonNull String text, @NonNull ReferenceIndex idx) {
        if (text.length() > MAX_TEXT) {
            idx.countUnscanned();
            return;
        }
        var matcher = YAML_KEY.matcher(text);
        while (matcher.find()) {
            String v = matcher.group(1);
            // Only a # preceded by a space starts a comment, so a value like a#b is kept whole.
            int hash = v.indexOf(" #");
            if (hash >= 0) {
                v = v.substring(0, hash); // trailing comment
            }
            // One leading quote and one trailing quote, optionally followed by a comma, are
            // removed: "github-token", becomes github-token.
            v = v.trim().replaceAll("^[\"']|[\"'],?$", "").trim(); // quotes, flow-list comma
            // Empty values and the YAML null forms null and ~ name no credential.
            if (v.isEmpty() || "null".equals(v) || "~".equals(v)) {
                continue;
            }
            if (v.contains("${") || v.startsWith("$")) {
                // ${...} is JCasC variable substitution; the file has no item location, so the
                // marker can only be global.
                idx.markDynamic(""); // counted at global scope
            } else {
                idx.markReferenced(v);
            }
        }
    }
}

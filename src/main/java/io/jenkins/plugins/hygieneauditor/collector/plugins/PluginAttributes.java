/*
 * Streams one XML configuration file a single time and gathers two sets: plugin names from plugin
 * attributes, and dotted, identifier-shaped names from class attributes and element names. Both
 * sets keep first-seen order. The reader is closed in every case, and a parse failure reaches the
 * caller as XMLStreamException.
 */
package io.jenkins.plugins.hygieneauditor.collector.plugins;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.security.SafeXml;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads one configuration file's <em>data</em>: the plugin that wrote a
 * subtree ({@code plugin} attribute) and the class named by it
 * ({@code class} attribute, or the element name for the many persisted
 * types that use the class name as the element).
 */
final class PluginAttributes {

    /** Ceiling on the class names collected from one file. */
    static final int MAX_CLASSES = 2_000;

    /**
     * At least one dot is required, so a.b.C or a.b.C$D match while a bare element name such as
     * config does not; no segment may start with a digit.
     */
    private static final Pattern CLASS_NAME = Pattern.compile(
            "[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)+");

    record Result(@NonNull Set<String> pluginStamps, @NonNull Set<String> classNames) {}

    private PluginAttributes() {}

    /**
     * @param in a configuration file
     */
    @NonNull
    static Result scan(@NonNull InputStream in) throws XMLStreamException {
        Set<String> stamps = new LinkedHashSet<>();
        Set<String> classes = new LinkedHashSet<>();
        XMLStreamReader reader = SafeXml.factory().createXMLStreamReader(in);
        try {
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamConstants.START_ELEMENT) continue;
                // A null namespace matches the attribute by its unqualified name.
                String v = reader.getAttributeValue(null, "plugin");
                if (v != null) {
                    // "name@1.2.3": only the part before the '@' is the plugin's name
                    int at = v.indexOf('@');
                    String name = (at < 0 ? v : v.substring(0, at)).trim();
                    // Blank names and names longer than 128 characters are dropped, and repeats
                    // collapse in the set.
                    if (!name.isEmpty() && name.length() <= 128) stamps.add(name);
                }
                addClass(classes, reader.getAttributeValue(null, "class"));
                // many persisted types use the class name as the element
                addClass(classes, reader.getLocalName());
            }
        } finally {
            reader.close();
        }
        return new Result(stamps, classes);
    }

    private static void addClass(Set<String> into, String candidate) {
        // Once the set holds MAX_CLASSES names, every further candidate is ignored, even one that
        // would match.
        if (candidate == null || into.size() >= MAX_CLASSES) return;
        // only dotted, identifier-shaped names are taken as class names
        if (candidate.length() <= 256 && CLASS_NAME.matcher(candidate).matches()) {
            into.add(candidate);
        }
    }
}

/*
 * Builds a StAX input factory that reads only the document itself, with no DTD or external
 * entities, and delivers character data as single events. The two JAXP access properties are set
 * best-effort, because not every implementation accepts them.
 */
package io.jenkins.plugins.hygieneauditor.security;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;

/**
 * StAX factory with no DTD, no external entities, no external resolution,
 * and coalesced character events.
 */
public final class SafeXml {

    private SafeXml() {}

    @NonNull
    public static XMLInputFactory factory() {
        // Each call returns a new factory, so a caller's own property changes never reach another
        // caller.
        XMLInputFactory f = XMLInputFactory.newFactory();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Coalescing merges adjacent text and CDATA into one event, so a text value is never split
        // across reads.
        f.setProperty(XMLInputFactory.IS_COALESCING, true);
        trySet(f, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        trySet(f, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return f;
    }

    private static void trySet(XMLInputFactory f, String name, Object value) {
        try {
            f.setProperty(name, value);
        } catch (IllegalArgumentException ignored) {
            // Implementation may not recognize the JAXP-level access properties.
        }
    }
}

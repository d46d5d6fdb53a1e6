/*
 * Stand-in for Jenkins core's hudson.diagnosis.OldDataMonitor: the objects whose stored data
 * Jenkins could not fully read, with the message of what went wrong.
 */
package hudson.diagnosis;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.Saveable;

import java.util.LinkedHashMap;
import java.util.Map;

@Extension
public class OldDataMonitor {

    public static final class VersionRange {
        public final String extra;

        public VersionRange(String extra) {
            this.extra = extra;
        }
    }

    private final Map<Saveable, VersionRange> data = new LinkedHashMap<>();

    public synchronized Map<Saveable, VersionRange> getData() {
        return new LinkedHashMap<>(data);
    }

    /** Records that {@code obj} was loaded with unreadable data. */
    public static void report(Saveable obj, String extra) {
        OldDataMonitor odm = ExtensionList.lookupSingleton(OldDataMonitor.class);
        synchronized (odm) {
            odm.data.put(obj, new VersionRange(extra));
        }
    }
}

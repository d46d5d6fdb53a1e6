/*
 * Stand-in for Jenkins core's hudson.PluginWrapper: one installed plugin, with the classes it ships.
 */
package hudson;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which plugin ships a class is kept as a set filled by addClasses and checked by identity in
 * ships, unlike Jenkins, which matches a class's loader against the plugin's loader.
 */
public class PluginWrapper {

    /** The exploded plugin directory. */
    public final URL baseResourceURL;

    private final String shortName;
    private final String version;
    private final String displayName;
    private boolean bundled;
    private boolean enabled = true;
    private final Set<String> dependents = new TreeSet<>();
    private final Set<Class<?>> classes = new HashSet<>();

    public PluginWrapper(String shortName, String version, String displayName, URL baseResourceURL) {
        this.shortName = shortName;
        this.version = version;
        this.displayName = displayName;
        this.baseResourceURL = baseResourceURL;
    }

    public String getShortName() {
        return shortName;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isBundled() {
        return bundled;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getDependents() {
        return Collections.unmodifiableSet(dependents);
    }

    public void addDependent(String shortName) {
        dependents.add(shortName);
    }

    /** Declares classes as shipped by this plugin. */
    public PluginWrapper addClasses(Class<?>... shipped) {
        classes.addAll(List.of(shipped));
        return this;
    }

    boolean ships(Class<?> c) {
        return classes.contains(c);
    }
}

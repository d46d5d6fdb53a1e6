/*
 * Stand-in for Jenkins core's hudson.PluginManager: the installed plugins, which plugin ships a
 * class, and the class loader that sees every plugin's classes.
 */
package hudson;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {

    /** Loads classes of any plugin; here every class is on one class path. */
    public final ClassLoader uberClassLoader = PluginManager.class.getClassLoader();

    private final List<PluginWrapper> plugins = new ArrayList<>();

    public List<PluginWrapper> getPlugins() {
        return List.copyOf(plugins);
    }

    public PluginWrapper getPlugin(String shortName) {
        return plugins.stream().filter(p -> p.getShortName().equals(shortName)).findFirst().orElse(null);
    }

    public void addPlugin(PluginWrapper plugin) {
        plugins.add(plugin);
    }

    /** The plugin that ships {@code c}, or null for a core or unknown class. */
    public PluginWrapper whichPlugin(Class<?> c) {
        return c == null ? null : plugins.stream().filter(p -> p.ships(c)).findFirst().orElse(null);
    }
}

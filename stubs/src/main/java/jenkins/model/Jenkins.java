/*
 * Stand-in for Jenkins core's jenkins.model.Jenkins: the host. Constructing one over a root
 * directory boots it: it becomes Jenkins.get(), runs the @Initializer methods and schedules every
 * AsyncPeriodicWork extension; cleanUp() runs the @Terminator methods and shuts it down. It holds
 * the extensions (one instance per class, made on first lookup), the top-level items, the nodes and
 * their computers, the installed plugins, the per-user grants at the root and the root URL.
 */
package jenkins.model;

import hudson.ExtensionFinder;
import hudson.PluginManager;
import hudson.PluginWrapper;
import hudson.XmlFile;
import hudson.model.AsyncPeriodicWork;
import hudson.model.Computer;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Items;
import hudson.model.Node;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class Jenkins extends Node implements ItemGroup<Item>, AccessControlled {

    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Jenkins.class, null);
    public static final Permission ADMINISTER = new Permission(PERMISSIONS, "Administer", null, null, PermissionScope.JENKINS);
    public static final Permission MANAGE = new Permission(PERMISSIONS, "Manage", null, ADMINISTER, PermissionScope.JENKINS);
    public static final Authentication ANONYMOUS2 = new AnonymousAuthenticationToken(
            "anonymous", "anonymous", AuthorityUtils.createAuthorityList("anonymous"));

    private static volatile Jenkins instance;

    private final File root;
    private final Map<Class<?>, Object> extensions = new HashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Computer> computers = new LinkedHashMap<>();
    private final Map<String, Set<Permission>> grants = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Jenkins timer");
        t.setDaemon(true);
        return t;
    });
    private volatile String rootUrl;
    private volatile boolean quietingDown;
    private volatile boolean terminating;

    /** Boots the host over {@code root} (JENKINS_HOME). */
    public Jenkins(File root) throws IOException {
        synchronized (Jenkins.class) {
            if (instance != null) {
                throw new IllegalStateException("A Jenkins is already running");
            }
            instance = this;
        }
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create " + root);
        }
        Computer builtIn = new Computer(this);
        builtIn.connect();
        computers.put("", builtIn);
        invokeAll(ExtensionFinder.initializers());
        for (AsyncPeriodicWork w : extensions(AsyncPeriodicWork.class)) {
            long p = w.getRecurrencePeriod();
            // The first run comes a full period after boot; Jenkins core waits each work's
            // getInitialDelay() first, by default a random part of the period.
            timer.scheduleAtFixedRate(w::doRun, p, p, TimeUnit.MILLISECONDS);
        }
    }

    /** Shuts the host down: runs the @Terminator methods and stops the periodic work. */
    public void cleanUp() {
        terminating = true;
        try {
            invokeAll(ExtensionFinder.terminators());
        } finally {
            timer.shutdownNow();
            instance = null;
        }
    }

    private static void invokeAll(List<Method> methods) {
        for (Method m : methods) {
            try {
                m.invoke(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Failed in " + m, e.getCause());
            }
        }
    }

    public static Jenkins get() {
        Jenkins j = instance;
        if (j == null) {
            throw new IllegalStateException("Jenkins is not running");
        }
        return j;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    public static Authentication getAuthentication2() {
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        return a == null ? ANONYMOUS2 : a;
    }

    /** The registered extensions assignable to {@code type}, each class instantiated once. */
    public <T> List<T> extensions(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Class<?> c : ExtensionFinder.extensions()) {
            if (type.isAssignableFrom(c)) {
                out.add(type.cast(instance(c)));
            }
        }
        return out;
    }

    private Object instance(Class<?> c) {
        synchronized (extensions) {
            Object o = extensions.get(c);
            if (o != null) {
                return o;
            }
        }
        Object created;
        try {
            var ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            created = ctor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to create extension " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create extension " + c.getName(), e);
        }
        synchronized (extensions) {
            return extensions.computeIfAbsent(c, k -> created);
        }
    }

    public File getRootDir() {
        return root;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The installed and enabled plugin of that short name, or null. */
    public PluginWrapper getPlugin(String shortName) {
        PluginWrapper p = pluginManager.getPlugin(shortName);
        return p != null && p.isEnabled() ? p : null;
    }

    // ---- the root item group ----

    @Override
    public String getNodeName() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getFullDisplayName() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public synchronized Collection<Item> getItems() {
        // Lists every item whatever the user may do; Jenkins core's getItems lists only those the
        // current user may READ.
        return List.copyOf(items.values());
    }

    @Override
    public synchronized Item getItem(String name) {
        // No permission check here; Jenkins core hides an item the user may not READ, and throws
        // AccessDeniedException when they hold DISCOVER on it.
        return items.get(name);
    }

    @Override
    public synchronized void onDeleted(Item item) {
        items.remove(item.getName());
    }

    /** Adds a top-level item and writes its config.xml. */
    public <T extends Item> T add(T item) throws IOException {
        return Items.add(this, items, item);
    }

    /** The item at that full name if the current user may read it, else null. */
    public Item getItemByFullName(String fullName) {
        return getItemByFullName(fullName, Item.class);
    }

    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        ItemGroup<?> group = this;
        Item item = null;
        for (String part : fullName.split("/")) {
            if (group == null) {
                return null;
            }
            item = group.getItem(part);
            // Without READ the item counts as absent; Jenkins core throws AccessDeniedException
            // instead when the user holds DISCOVER on it.
            if (item == null || !item.hasPermission(Item.READ)) {
                return null;
            }
            group = item instanceof ItemGroup<?> g ? g : null;
        }
        return type.isInstance(item) ? type.cast(item) : null;
    }

    // ---- nodes and computers ----

    /** Adds an agent, with an offline computer, and writes nodes/<name>/config.xml. */
    public void addNode(Node node) throws IOException {
        synchronized (this) {
            computers.put(node.getNodeName(), new Computer(node));
        }
        new XmlFile(new File(new File(new File(root, "nodes"), node.getNodeName()), "config.xml")).write(node);
    }

    public synchronized Computer[] getComputers() {
        return computers.values().toArray(new Computer[0]);
    }

    public synchronized Computer getComputer(String name) {
        return computers.get(name);
    }

    // ---- security ----

    /** Grants {@code user} these permissions on Jenkins and so on everything in it. */
    public void grant(String user, Permission... permissions) {
        grants.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).addAll(List.of(permissions));
    }

    @Override
    public ACL getACL() {
        return ACL.of(grants, null);
    }

    // ---- state ----

    public String getRootUrl() {
        // Returned exactly as set, null until set; Jenkins core reads it from the location
        // configuration, may fall back to the current request and ends it with a slash.
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public boolean isQuietingDown() {
        return quietingDown;
    }

    public void doQuietDown() {
        // Sets the flag with no permission check; Jenkins core's doQuietDown requires MANAGE.
        quietingDown = true;
    }

    public void doCancelQuietDown() {
        quietingDown = false;
    }

    public boolean isTerminating() {
        return terminating;
    }
}

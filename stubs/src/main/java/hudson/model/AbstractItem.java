/*
 * Stand-in for Jenkins core's hudson.model.AbstractItem: an item with its root directory under its
 * parent's jobs/ folder, its config.xml there, and per-user grants of its own.
 */
package hudson.model;

import hudson.Util;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-user grants are kept in memory only. Unlike Jenkins, the ACL is built from those grants and
 * the parent's ACL rather than from the authorization strategy, and delete only tells the parent,
 * with no permission check, directory removal or listener calls.
 */
public abstract class AbstractItem implements Item {

    private final transient ItemGroup<? extends Item> parent;
    private final transient String name;
    private final transient Map<String, Set<Permission>> grants = new ConcurrentHashMap<>();

    protected AbstractItem(ItemGroup<? extends Item> parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public ItemGroup<? extends Item> getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getFullName() {
        String p = parent.getFullName();
        return p.isEmpty() ? name : p + "/" + name;
    }

    @Override
    public String getFullDisplayName() {
        String p = parent.getFullDisplayName();
        return p.isEmpty() ? getDisplayName() : p + " \u00bb " + getDisplayName();
    }

    @Override
    public String getUrl() {
        return parent.getUrl() + "job/" + Util.rawEncode(name) + "/";
    }

    @Override
    public File getRootDir() {
        return new File(new File(parent.getRootDir(), "jobs"), name);
    }

    /** Grants {@code user} these permissions on this item and everything inside it. */
    public void grant(String user, Permission... permissions) {
        grants.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).addAll(List.of(permissions));
    }

    @Override
    public ACL getACL() {
        return ACL.of(grants, ((AccessControlled) parent).getACL());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void delete() {
        ((ItemGroup) parent).onDeleted(this);
    }

    /** Writes config.xml. */
    @Override
    public void save() throws IOException {
        Items.getConfigFile(this).write(this);
    }
}

/*
 * Stand-in for the cloudbees-folder plugin's AbstractFolder: an item that holds items, with its
 * properties, and whose actions include what every TransientActionFactory for its type creates.
 */
package com.cloudbees.hudson.plugins.folder;

import hudson.ExtensionList;
import hudson.model.AbstractItem;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Items;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.TransientActionFactory;

public abstract class AbstractFolder<I extends Item> extends AbstractItem implements ItemGroup<I> {

    private final transient Map<String, I> items = new LinkedHashMap<>();
    private final List<AbstractFolderProperty<?>> properties = new ArrayList<>();

    protected AbstractFolder(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }

    @Override
    public synchronized Collection<I> getItems() {
        return List.copyOf(items.values());
    }

    @Override
    public synchronized I getItem(String name) {
        return items.get(name);
    }

    @Override
    public synchronized void onDeleted(I item) {
        items.remove(item.getName());
    }

    /** Adds an item to this folder and writes its config.xml. */
    public <T extends I> T add(T item) throws IOException {
        return Items.add(this, items, item);
    }

    /** The folder's properties; adding one takes effect on the next save. */
    public List<AbstractFolderProperty<?>> getProperties() {
        return properties;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Action> getAllActions() {
        List<Action> out = new ArrayList<>();
        for (TransientActionFactory f : ExtensionList.lookup(TransientActionFactory.class)) {
            if (f.type().isInstance(this)) {
                out.addAll(f.createFor(this));
            }
        }
        return out;
    }
}

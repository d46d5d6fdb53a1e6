/*
 * Stand-in for the cloudbees-folder plugin's Folder: the plain folder.
 */
package com.cloudbees.hudson.plugins.folder;

import hudson.model.Item;
import hudson.model.ItemGroup;

public class Folder extends AbstractFolder<Item> {

    public Folder(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }
}

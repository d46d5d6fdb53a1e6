/*
 * Stand-in for the cloudbees-folder plugin's AbstractFolderProperty: configuration attached to a
 * folder.
 */
package com.cloudbees.hudson.plugins.folder;

public abstract class AbstractFolderProperty<C extends AbstractFolder<?>> {}

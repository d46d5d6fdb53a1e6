/*
 * Defines the auditor's three permissions, each implied by the one declared above it, so
 * ADMINISTER grants CONFIGURE, SCAN and VIEW in turn. The fields must keep this order, because
 * each constructor reads the field above it and static initializers run from top to bottom. VIEW
 * has ITEM_GROUP scope, so it can be granted on folders, while the other two apply to Jenkins as a
 * whole.
 */
package io.jenkins.plugins.hygieneauditor;

import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import jenkins.model.Jenkins;

/**
 * The permissions this plugin defines, in a {@link PermissionGroup} of their own.
 *
 * <p>{@code ADMINISTER} implies {@link #CONFIGURE}, which implies {@link #SCAN}, which implies
 * {@link #VIEW}.</p>
 */
public final class HygieneAuditorPermissions {

    /**
     * GROUP must come first because every Permission below is created inside it.
     */
    public static final PermissionGroup GROUP =
            new PermissionGroup(HygieneAuditorPermissions.class,
                    Messages._HygieneAuditorPermissions_GroupTitle());

    /** Configure the auditor. */
    public static final Permission CONFIGURE = new Permission(GROUP, "Configure",
            Messages._HygieneAuditorPermissions_Configure_Description(),
            Jenkins.ADMINISTER,
            PermissionScope.JENKINS);

    /** Run a scan and review findings. */
    public static final Permission SCAN = new Permission(GROUP, "Scan",
            Messages._HygieneAuditorPermissions_Scan_Description(),
            HygieneAuditorPermissions.CONFIGURE,
            PermissionScope.JENKINS);

    /** Read access to the findings. */
    public static final Permission VIEW = new Permission(GROUP, "View",
            Messages._HygieneAuditorPermissions_View_Description(),
            HygieneAuditorPermissions.SCAN,
            PermissionScope.ITEM_GROUP);

    private HygieneAuditorPermissions() {}

    /**
     * Loads the class so the permissions above are registered.
     */
    @Initializer(after = InitMilestone.PLUGINS_STARTED)
    public static void register() {
        // The static initializers above do the registering.
        VIEW.getId();
    }
}

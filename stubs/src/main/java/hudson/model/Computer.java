/*
 * Stand-in for Jenkins core's hudson.model.Computer: the live side of a node, online or offline
 * with the cause recorded when it went offline.
 */
package hudson.model;

import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;
import hudson.slaves.OfflineCause;
import hudson.slaves.RetentionStrategy;

import jenkins.model.Jenkins;

/**
 * The online, temporarily-offline and cause fields change under the instance lock. Unlike Jenkins,
 * connect and disconnect take effect at once, with no channel or launcher, and return nothing
 * rather than a Future. The ACL is taken from Jenkins itself rather than from the authorization
 * strategy's ACL for this computer.
 */
public class Computer implements AccessControlled, ModelObject {

    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Computer.class, null);
    public static final Permission CONFIGURE =
            new Permission(PERMISSIONS, "Configure", null, Jenkins.ADMINISTER, PermissionScope.COMPUTER);

    private final Node node;
    private boolean online;
    private boolean temporarilyOffline;
    private OfflineCause offlineCause;

    /** A new computer is offline until it connects, with no recorded cause. */
    public Computer(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public String getName() {
        return node.getNodeName();
    }

    @Override
    public String getDisplayName() {
        return getName().isEmpty() ? "Built-In Node" : getName();
    }

    public synchronized void connect() {
        online = true;
        offlineCause = temporarilyOffline ? offlineCause : null;
    }

    public synchronized void disconnect(OfflineCause cause) {
        online = false;
        offlineCause = cause;
    }

    public synchronized void setTemporarilyOffline(boolean temporarilyOffline, OfflineCause cause) {
        this.temporarilyOffline = temporarilyOffline;
        this.offlineCause = temporarilyOffline ? cause : (online ? null : offlineCause);
    }

    public synchronized boolean isTemporarilyOffline() {
        return temporarilyOffline;
    }

    public synchronized boolean isOffline() {
        return !online || temporarilyOffline;
    }

    public synchronized OfflineCause getOfflineCause() {
        return offlineCause;
    }

    /** The reason of the offline cause, or "" when there is none. */
    public synchronized String getOfflineCauseReason() {
        return offlineCause == null ? "" : offlineCause.toString();
    }

    public RetentionStrategy<?> getRetentionStrategy() {
        return node.getRetentionStrategy();
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getACL();
    }
}

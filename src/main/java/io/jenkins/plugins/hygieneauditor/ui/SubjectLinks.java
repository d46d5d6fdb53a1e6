/*
 * Maps a finding subject to a context-relative Jenkins page and a link kind, returning null when
 * no page applies or the current viewer lacks the permission that page needs. `of` dispatches on
 * the subject's kind string. Credential and library names are composite strings split on ':' into
 * an owner path and further parts. An empty owner means the global store or configuration, and any
 * other owner is looked up as an item. The kind in each returned link is the key that
 * `Labels.openIn` turns into its hint.
 */
package io.jenkins.plugins.hygieneauditor.ui;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Util;
import hudson.model.Computer;
import hudson.model.Item;

import io.jenkins.plugins.hygieneauditor.model.Subject;

import jenkins.model.Jenkins;

/**
 * Best-effort deep links from a finding subject to the Jenkins page where the artifact is managed.
 *
 * <p>Links are computed from the live Jenkins instance and checked against the viewer's permissions: a subject
 * the viewer may not access gets no link.
 */
public final class SubjectLinks {

    /** A resolved link: context-relative path plus the kind of page it points to. */
    public record Link(@NonNull String path, @NonNull String kind) {
        @NonNull
        public String path() {
            return path;
        }

        @NonNull
        public String kind() {
            return kind;
        }
    }

    private SubjectLinks() {}

    /** Link for the finding's subject, or {@code null} when there is nowhere sensible to send the viewer. */
    @CheckForNull
    public static Link of(@NonNull Subject s) {
        // There is no link without a running Jenkins instance.
        Jenkins j = Jenkins.getInstanceOrNull();
        if (j == null) {
            return null;
        }
        String name = s.fullName();
        return switch (s.kind()) {
            case "job" -> {
                Item item = j.getItemByFullName(name);
                // `getUrl` is already context-relative, so the job's page path is used unchanged.
                yield item != null && item.hasPermission(Item.READ) ? new Link(item.getUrl(), "job") : null;
            }
            // An empty name is the built-in node, which gets no agent link.
            case "agent" -> {
                Computer c = j.getComputer(name);
                // An existing agent still gets no link unless the viewer holds
                // `Computer.CONFIGURE`, not merely read access.
                yield c != null && !name.isEmpty() && c.hasPermission(Computer.CONFIGURE)
                        ? new Link("computer/" + Util.rawEncode(name) + "/", "agent") : null;
            }
            case "credential" -> credential(j, name);
            // Every plugin subject links to the same installed-plugins page; the subject name is
            // not used.
            case "plugin" -> j.hasPermission(Jenkins.ADMINISTER)
                    ? new Link("manage/pluginManager/installed", "plugin") : null;
            case "plugin_data" -> j.hasPermission(Jenkins.ADMINISTER)
                    ? new Link("manage/administrativeMonitor/OldData/manage", "plugin_data") : null;
            // All library subjects link to the configuration page of their owner.
            case "library", "library_var", "library_class" -> library(j, name);
            default -> null;
        };
    }

    @CheckForNull
    private static Link credential(Jenkins j, String name) {
        // The name must hold at least two colons. For "team:dom:cred" the owner is "team", the
        // domain is "dom" and the id is "cred". The id takes everything after the second colon, so
        // it may itself contain colons, while the owner and domain cannot.
        int a = name.indexOf(':');
        int b = a < 0 ? -1 : name.indexOf(':', a + 1);
        if (b < 0) {
            return null;
        }
        String owner = name.substring(0, a);
        String domain = name.substring(a + 1, b);
        String id = name.substring(b + 1);
        // The domain and id are path-encoded so that characters such as '/' or spaces do not break
        // the URL.
        String tail = "domain/" + Util.rawEncode(domain) + "/credential/" + Util.rawEncode(id) + "/";
        if (owner.isEmpty()) {
            return j.hasPermission(CredentialsProvider.VIEW)
                    ? new Link("manage/credentials/store/system/" + tail, "credential") : null;
        }
        // A non-empty owner must resolve to an item the viewer can view credentials on; otherwise
        // there is no link.
        Item folder = j.getItemByFullName(owner);
        return folder != null && folder.hasPermission(CredentialsProvider.VIEW)
                ? new Link(folder.getUrl() + "credentials/store/folder/" + tail, "credential") : null;
    }

    @CheckForNull
    private static Link library(Jenkins j, String name) {
        // Only the text before the first colon is used, as the owner; the rest of the name does
        // not affect the link. A name without a colon gets no link.
        int a = name.indexOf(':');
        if (a < 0) {
            return null;
        }
        String owner = name.substring(0, a);
        if (owner.isEmpty()) {
            // The global configuration page requires `Jenkins.MANAGE`.
            return j.hasPermission(Jenkins.MANAGE)
                    ? new Link("manage/configure", "library") : null;
        }
        Item folder = j.getItemByFullName(owner);
        return folder != null && folder.hasPermission(Item.CONFIGURE)
                ? new Link(folder.getUrl() + "configure", "library") : null;
    }
}

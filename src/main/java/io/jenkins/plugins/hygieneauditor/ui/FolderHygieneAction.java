/*
 * Adds a findings page to each folder a user may view, and serves it by reusing the global list
 * machinery with the query scoped to the folder's full name. Each entry point (panel, JSON API
 * view, single-finding lookup) checks VIEW on the folder again at request time, because the
 * factory's check only decides whether the link appears. Query parameters come from the current
 * Stapler request, so these methods must run inside a request.
 */
package io.jenkins.plugins.hygieneauditor.ui;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorPermissions;
import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.rest.FindingBean;
import io.jenkins.plugins.hygieneauditor.rest.FindingQuery;
import io.jenkins.plugins.hygieneauditor.rest.FindingService;
import io.jenkins.plugins.hygieneauditor.rest.FindingsBean;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import jenkins.model.TransientActionFactory;
import jenkins.security.stapler.StaplerAccessibleType;

import org.kohsuke.stapler.Stapler;

/**
 * Folder-scoped findings action: <code>/job/&lt;folder&gt;/hygiene-auditor</code>, showing the same
 * list page as the global one with the folder filled in. Gated by
 * {@link HygieneAuditorPermissions#VIEW} on the folder.
 */
public class FolderHygieneAction implements Action {

    private final AbstractFolder<?> folder;

    FolderHygieneAction(AbstractFolder<?> folder) {
        this.folder = folder;
    }

    @CheckForNull
    @Override
    public String getIconFileName() {
        return "symbol-shield-warning";
    }

    @Override
    public String getDisplayName() {
        return Messages.HygieneAuditorLink_DisplayName();
    }

    @Override
    public String getUrlName() {
        return "hygiene-auditor";
    }

    public AbstractFolder<?> getFolder() {
        return folder;
    }

    private FindingQuery query() {
        // withFolder is applied after the request is parsed, so this action's folder sets the
        // scope.
        return FindingQuery.fromRequest(Stapler.getCurrentRequest2()).withFolder(folder.getFullName());
    }

    /** The list page scoped to this folder, without the folder filter. */
    public FindingsPanel getPanel() throws IOException {
        folder.checkPermission(HygieneAuditorPermissions.VIEW);
        FindingQuery q = query();
        // Passing false keeps the folder parameter out of generated links. The selected id is read
        // straight from the request, and the null statusAction reaches the selected finding's
        // bean.
        return new FindingsPanel(q, FindingService.query(q), false, FindingService.categoryCounts(q),
                Stapler.getCurrentRequest2().getParameter("selected"), null);
    }

    /** Scoped API jump point: <code>/findings/api/json</code>. */
    public FindingsView getFindings() {
        folder.checkPermission(HygieneAuditorPermissions.VIEW);
        return new FindingsView(this);
    }

    /** One finding by id, clamped to this folder (out-of-scope ids are not found). */
    @CheckForNull
    public FindingBean getFinding(String id) throws IOException {
        folder.checkPermission(HygieneAuditorPermissions.VIEW);
        // An id outside this folder yields null, the same as an unknown id.
        return FindingService.visible(id)
                .filter(f -> FindingQuery.all().withFolder(folder.getFullName()).matches(f))
                .map(f -> new FindingBean(f, null))
                .orElse(null);
    }

    @StaplerAccessibleType
    public static final class FindingsView {
        private final FolderHygieneAction owner;

        FindingsView(FolderHygieneAction owner) {
            this.owner = owner;
        }

        public Api getApi() throws IOException {
            // Rebuilds the query from the current request on each API call, so parameters on
            // /findings/api/json filter the result.
            return FindingsBean.api(owner.query());
        }
    }

    /** Adds the action to folders, only for users with view access. */
    @Extension(optional = true)
    public static class Factory extends TransientActionFactory<AbstractFolder> {

        @Override
        public Class<AbstractFolder> type() {
            return AbstractFolder.class;
        }

        @NonNull
        @Override
        public Collection<? extends Action> createFor(@NonNull AbstractFolder target) {
            // Users without VIEW get no action; the checks in each entry point still guard direct
            // URLs.
            return target.hasPermission(HygieneAuditorPermissions.VIEW)
                    ? List.of(new FolderHygieneAction(target))
                    : List.of();
        }
    }
}

/*
 * Wraps one page of findings and its query as a Remote API body, exporting total, offset, limit
 * and the page's findings as FindingBeans.
 */
package io.jenkins.plugins.hygieneauditor.rest;

import hudson.model.Api;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorPermissions;

import java.io.IOException;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/** Paged findings list for the Remote API {@code tree}/{@code depth} machinery. */
@ExportedBean(defaultVisibility = 999)
public class FindingsBean {
    private final FindingQuery query;
    private final FindingService.Page page;

    private FindingsBean(FindingQuery query, FindingService.Page page) {
        this.query = query;
        this.page = page;
    }

    /**
     * The findings body for the current request's query parameters. Reading findings is viewing,
     * so the VIEW permission is enforced here.
     */
    public static Api api() throws IOException {
        // Permission is checked before the request is parsed, so a caller without VIEW is refused
        // even when the parameters are bad.
        Jenkins.get().checkPermission(HygieneAuditorPermissions.VIEW);
        return api(FindingQuery.fromRequest(Stapler.getCurrentRequest2()));
    }

    /**
     * Performs no permission check; only the no-argument api() enforces VIEW before delegating
     * here.
     */
    public static Api api(FindingQuery q) throws IOException {
        return new Api(new FindingsBean(q, FindingService.query(q)));
    }

    @Exported
    public int getTotal() {
        return page.total();
    }

    @Exported
    public int getOffset() {
        return query.offset();
    }

    @Exported
    public int getLimit() {
        return query.limit();
    }

    @Exported
    public List<FindingBean> getFindings() {
        // Built with the one-argument constructor, so these beans carry no status-action mode.
        return page.items().stream().map(FindingBean::new).toList();
    }
}

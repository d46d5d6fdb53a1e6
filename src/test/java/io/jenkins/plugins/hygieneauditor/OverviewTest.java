/*
 * Checks the data behind the overview page, namely the category cards, the review-progress ring,
 * the last-scan chips and the trend SVG, and the findings panel's pills, paging, selection and
 * URLs. Everything is read through HygieneAuditorLink methods. The panel helper calls getPanel
 * inside serve, because getPanel takes no arguments and reads its filter from the current
 * request's query. Each test builds its own jobs, agents, credentials or plugin leftovers, scans,
 * and for the ring also reviews findings and rescans to see how progress and deltas are derived.
 */
package io.jenkins.plugins.hygieneauditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.domains.Domain;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;

import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Items;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.slaves.DumbSlave;
import hudson.slaves.OfflineCause;

import io.jenkins.plugins.hygieneauditor.model.Status;
import io.jenkins.plugins.hygieneauditor.rest.FindingBean;
import io.jenkins.plugins.hygieneauditor.rest.SummaryBean;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;
import io.jenkins.plugins.hygieneauditor.ui.FindingsPanel;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The overview's data and the findings panel, through the link's own methods. */
class OverviewTest extends HostTest {

    /**
     * Indexes the cards by label; Collectors.toMap throws on a duplicate key, so two cards with
     * the same label would fail every test that uses this.
     */
    private static Map<String, HygieneAuditorLink.Card> cards() throws Exception {
        return link().cardsFor(link().getSummary()).stream()
                .collect(Collectors.toMap(HygieneAuditorLink.Card::label, Function.identity()));
    }

    /**
     * Holds the result in a one-slot array because the lambda can only assign to an element of an
     * effectively final variable.
     */
    private static FindingsPanel panel(String query) throws Exception {
        FindingsPanel[] panel = new FindingsPanel[1];
        serve("GET", query, (req, rsp) -> panel[0] = link().getPanel());
        return panel[0];
    }

    @Test
    void cardsRingLastScanAndTrend() throws Exception {
        // With no findings stored yet, the ring is complete at 100% with an empty detail, and the
        // Jobs card is a grey "All clear" with count 0 that still links to its category.
        HygieneAuditorLink.Ring empty = link().ringFor(link().getSummary());
        assertEquals(100, empty.percent());
        assertEquals("Nothing to review", empty.headline());
        assertEquals("", empty.detail());
        assertEquals(new HygieneAuditorLink.Card("Jobs", 0, "All clear", "grey", "?category=JOBS"), cards().get("Jobs"));

        // The fixture gives each card one case: the credential's only tracked use is 300 days old,
        // the user job's config names a plugin "gone" that is not installed, two jobs are never
        // built, and the agent has been offline 45 days.
        install("credentials", UsernamePasswordCredentialsImpl.class);
        UsernamePasswordCredentialsImpl key = new UsernamePasswordCredentialsImpl(CredentialsScope.GLOBAL, "old-key", "", "u", "p");
        CredentialsProvider.storeOf(j).addCredentials(Domain.global(), key);
        FreeStyleProject user = j.add(new FreeStyleProject(j, "user"));
        CredentialsProvider.track(new FreeStyleBuild(user, System.currentTimeMillis() - 300 * DAY), key);
        Files.writeString(Items.getConfigFile(user).getFile().toPath(), "<project><a plugin=\"gone@1\"/></project>");
        job("never-built", 40);
        job("also-never-built", 40);
        DumbSlave agent = new DumbSlave("old");
        j.addNode(agent);
        agent.toComputer().disconnect(new OfflineCause(System.currentTimeMillis() - 45 * DAY, "off"));
        scan("");

        Map<String, HygieneAuditorLink.Card> cards = cards();
        // One credential at HIGH confidence makes the card red.
        assertEquals(new HygieneAuditorLink.Card("Credentials", 1, "1 high confidence", "red", "?category=CREDENTIALS"),
                cards.get("Credentials"));
        assertEquals("2 never built", cards.get("Jobs").pill());
        assertEquals("amber", cards.get("Jobs").tone());
        // 45 days offline is over the 30-day threshold named in the pill.
        assertEquals("Offline over 30 days", cards.get("Agents").pill());
        assertEquals("1 with orphaned data", cards.get("Plugins").pill());
        assertEquals("amber", cards.get("Plugins").tone());
        // No shared-library findings, so the card stays grey.
        assertEquals("grey", cards.get("Shared libraries").tone());

        HygieneAuditorLink.ScanView view = link().getLastScanView();
        assertEquals("COMPLETED", view.state());
        assertEquals(5, view.chips().size());
        // itemsExamined is the sum of the items counted on each collector chip.
        assertEquals(view.chips().stream().mapToLong(HygieneAuditorLink.ScanChip::items).sum(), link().itemsExamined(view));

        // Acknowledging never-built and deleting the job also-never-built before a jobs-only
        // rescan moves both findings out of OPEN.
        String id = FindingStoreHolder.get().store().all().stream()
                .filter(f -> f.subject().fullName().equals("never-built")).findFirst().orElseThrow().id();
        FindingStoreHolder.get().store().setStatus(id, Status.ACKNOWLEDGED, null, null, "admin", Instant.now());
        j.getItem("also-never-built").delete();
        scan("jobs");
        SummaryBean s = link().getSummary();
        HygieneAuditorLink.Ring ring = link().ringFor(s);
        // 2 reviewed (one acknowledged, one resolved) of 5
        assertEquals(40, ring.percent());
        assertEquals("Needs attention", ring.headline());
        assertEquals("2 of 5 findings reviewed", ring.detail());
        // The delta compares open counts between the last two scans: 5 open before, 3 now.
        assertEquals("2 fewer open than the scan before", ring.delta());
        // Only the acknowledged finding counts as decided; the resolved one does not.
        assertEquals(1, link().decidedCount(s));
        assertEquals(3, link().openTotal(s));

        // The test's default user gets the trend chart.
        assertTrue(link().getTrendSvg().startsWith("<svg"));
        j.grant("viewer", HygieneAuditorPermissions.VIEW);
        // A user granted only VIEW is refused the trend: it is not visible and its SVG is empty.
        try (ACLContext asViewer = ACL.as2(user("viewer"))) {
            assertFalse(link().isTrendVisible());
            assertEquals("", link().getTrendSvg());
        }
    }

    @Test
    void panelPillsSelectionPagingAndLinks() throws Exception {
        // Five never-built jobs and one agent that never connected give six open findings, split
        // over two categories.
        for (int i = 1; i <= 5; i++) {
            job("job" + i, 40);
        }
        j.addNode(new DumbSlave("agent"));
        scan("");

        FindingsPanel all = panel(null);
        // Pills exist for All and for each category with findings, and with no category in the
        // query only All is active.
        assertEquals(List.of("All 6 true", "Jobs 5 false", "Agents 1 false"), all.getPills().stream()
                .map(p -> p.label() + " " + p.count() + " " + p.active()).toList());

        FindingsPanel jobs = panel("category=JOBS&limit=2&offset=2");
        assertEquals(List.of("All 6 false", "Jobs 5 true", "Agents 1 false"), jobs.getPills().stream()
                .map(p -> p.label() + " " + p.count() + " " + p.active()).toList());
        // The All pill drops category and offset but keeps the default status=OPEN and the limit.
        assertEquals("?status=OPEN&limit=2", jobs.getPills().get(0).url());
        // offset 2 with limit 2 over 5 jobs shows items 3 to 4, 1-based.
        assertEquals(List.of(3, 4, 5), List.of(jobs.getFrom(), jobs.getTo(), jobs.getTotal()));
        assertTrue(jobs.isHasPrevious() && jobs.isHasNext());
        // The previous link goes to offset 2-2=0 and the next link to offset 2+2=4, both keeping
        // filter and limit.
        assertEquals("?category=JOBS&status=OPEN&limit=2&offset=0", jobs.getPreviousUrl());
        assertEquals("?category=JOBS&status=OPEN&limit=2&offset=4", jobs.getNextUrl());
        // The export query keeps only the filter, with no paging or selection.
        assertEquals("category=JOBS&status=OPEN", jobs.getExportQuery());

        FindingBean first = jobs.getRows().get(0);
        FindingBean second = jobs.getRows().get(1);
        assertTrue(jobs.isSelected(first), "nothing selected: the first row");
        // selectUrl adds the selected id to the page's full query, so the page and filter stay
        // put.
        assertEquals("?category=JOBS&status=OPEN&limit=2&offset=2&selected=" + second.getId(), jobs.selectUrl(second));
        FindingsPanel selected = panel("category=JOBS&limit=2&offset=2&selected=" + second.getId());
        assertTrue(selected.isSelected(second));
        // Only the selected row carries a status action, relative to the panel page; the other
        // rows have none.
        assertEquals("setStatus", selected.getSelected().getStatusAction());
        assertNull(selected.getRows().get(1).getStatusAction());
        assertEquals("?status=OPEN&limit=2", selected.getPills().get(0).url(), "a category change drops the selection");

        // Status all, a severity floor and a folder count as advanced filters, and the export
        // query repeats them as given.
        FindingsPanel filtered = panel("status=all&minSeverity=INFO&folder=x");
        assertTrue(filtered.isAdvancedActive());
        assertEquals("status=all&minSeverity=INFO&folder=x", filtered.getExportQuery());
        assertEquals(0, filtered.getTotal());
        // An empty result shows from 0, not 1.
        assertEquals(0, filtered.getFrom());
    }
}

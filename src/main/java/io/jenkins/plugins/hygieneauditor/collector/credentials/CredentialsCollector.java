/*
 * Reports credentials whose ids appear nowhere in the controller's stored configuration. Running
 * as the system identity, run enumerates the credentials, builds a ReferenceIndex over their ids,
 * then fills it from root settings XML, node configs, every item's config and last-build pipeline
 * scripts, and the JCasC files named by casc.jenkins.config or CASC_JENKINS_CONFIG. Each
 * credential the index never saw goes to examine. Examine weighs that static result against
 * fingerprint usage tracking, counts dynamic references in scope and unread sources as caveats,
 * and emits a finding. Limits come from settings(), which returns either a fixed test value or the
 * global configuration.
 */
package io.jenkins.plugins.hygieneauditor.collector.credentials;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.Items;
import hudson.model.Job;
import hudson.security.ACL;
import hudson.security.ACLContext;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.collector.BudgetExceededException;
import io.jenkins.plugins.hygieneauditor.collector.CollectorResult;
import io.jenkins.plugins.hygieneauditor.collector.ConfidenceScorer;
import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.collector.ScanContext;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.FindingCandidate;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import jenkins.model.Jenkins;

/**
 * Finds unused credentials: enumerated credentials that are never referenced by any
 * configuration, pipeline, or JCasC file, cross-checked against usage tracking.
 *
 * <p>Reference matching is id-based only.
 * The report never includes secret material — the index stores ids, not values.
 */
@Extension
public class CredentialsCollector extends HygieneCollector {

    public static final String ID = "credentials";

    private static final String SRC_STATIC = "static-scan";
    private static final String SRC_FP = "fingerprint";

    /**
     * Cap on the JCasC files taken from one listed directory; files past it are not added.
     */
    private static final int MAX_CASC_FILES = 500;

    /**
     * Null in production, so settings() reads the global configuration on every call; only the
     * test constructor sets it.
     */
    private final CredentialsSettings fixedSettings;

    public CredentialsCollector() {
        this.fixedSettings = null;
    }

    /** Test constructor: fixed settings instead of the global configuration. */
    CredentialsCollector(CredentialsSettings settings) {
        this.fixedSettings = settings;
    }

    private CredentialsSettings settings() {
        return fixedSettings != null ? fixedSettings : HygieneAuditorConfiguration.get().credentialsSettings();
    }

    @Override
    @NonNull
    public String getId() {
        return ID;
    }

    @Override
    @NonNull
    public Category getCategory() {
        return Category.CREDENTIALS;
    }

    @Override
    @NonNull
    public String getDisplayName() {
        return Messages.CredentialsCollector_DisplayName();
    }

    /**
     * The collector only runs when the plugin with short name credentials is installed.
     */
    @Override
    public boolean isApplicable() {
        return Jenkins.get().getPlugin("credentials") != null;
    }

    @Override
    @NonNull
    public CollectorResult collect(@NonNull ScanContext ctx) throws InterruptedException {
        // Runs the scan as the system identity so every item and store is visible; the
        // try-with-resources restores the caller's identity even when run throws.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return run(ctx);
        }
    }

    private CollectorResult run(ScanContext ctx) throws InterruptedException {
        // Cutoff in epoch milliseconds, now minus staleUseDays: with 180 days it is the instant
        // 180 days ago; it is only passed on to the inventory.
        long cutoff = ctx.clock().instant()
                .minus(Duration.ofDays(settings().staleUseDays())).toEpochMilli();
        CredentialInventory.Result inv = CredentialInventory.enumerate(ctx, cutoff);
        List<CredentialRecord> creds = inv.credentials();
        // Ids are collapsed into a set, so two stores holding the same id share one referenced
        // flag in the index.
        Set<String> ids = creds.stream().map(CredentialRecord::id).collect(Collectors.toSet());
        ReferenceIndex idx = new ReferenceIndex(ids);
        if (!ids.isEmpty()) {
            scanSources(ctx, idx); // skipped when nothing could be referenced anyway
        }

        Instant now = ctx.clock().instant();
        for (CredentialRecord r : creds) {
            // Referenced credentials are dropped without further checks; only unreferenced ones
            // can produce findings.
            if (!idx.isReferenced(r.id())) {
                examine(ctx, r, idx, now);
            }
        }
        return inv.unreadableStores() == 0
                ? CollectorResult.complete()
                : CollectorResult.partial(
                        inv.unreadableStores() + " credential store(s) could not be read");
    }

    private void examine(ScanContext ctx, CredentialRecord r, ReferenceIndex idx, Instant now) {
        List<Evidence> ev = new ArrayList<>();
        int caveats = 0;
        // Base static evidence with weight 45, quoting how many files and scripts were actually
        // scanned so the reader can judge coverage.
        ev.add(new Evidence(SRC_STATIC, "No reference to this id in " + idx.configFiles()
                + " configuration files, " + idx.scripts() + " pipeline scripts and "
                + idx.cascFiles() + " JCasC files", 45));

        if (r.tracking()) {
            if (r.lastUsed() != null) {
                // toDays truncates: a last use 179 days and 23 hours ago gives 179, which with the
                // default of 180 returns early and suppresses the finding.
                long days = Duration.between(r.lastUsed(), now).toDays();
                if (days >= settings().staleUseDays()) {
                    ev.add(new Evidence(SRC_FP,
                            "Fingerprint records its last use " + days + " days ago", 30));
                } else {
                    // used recently: never report
                    return;
                }
            } else {
                ev.add(new Evidence(SRC_FP,
                        "Fingerprint tracking is enabled and records no use (tracking may"
                                + " have been enabled recently)", 20));
            }
        } else {
            // Weight 0: without tracking the finding rests on the static scan alone.
            ev.add(new Evidence(SRC_FP,
                    "Fingerprint tracking is disabled or unreadable: no usage history", 0));
        }

        // Dynamic markers are scoped: an owner path of team counts markers recorded for team and
        // anything below it, while the path "" counts all of them.
        int dynamic = idx.dynamicInScope(r.ownerPath());
        if (dynamic > 0) {
            caveats++;
            ev.add(new Evidence(SRC_STATIC,
                    dynamic + " dynamic credential reference(s) in scope could not be"
                            + " resolved; this credential might be selected at runtime", 0));
        }
        // Unreadable sources are not scoped, so a single one adds a caveat to every finding.
        if (idx.unscanned() > 0) {
            caveats++;
            ev.add(new Evidence(SRC_STATIC,
                    idx.unscanned() + " source(s) could not be read, were too large, or are"
                            + " remote and were skipped", 0));
        }
        ev.add(new Evidence(SRC_STATIC,
                "Not scanned: shared-library sources, user-scoped credentials, external"
                        + " systems that use this id", 0));

        // Severity follows confidence: HIGH only for HIGH confidence, MEDIUM otherwise.
        Confidence confidence = ConfidenceScorer.score(ev, caveats);
        ctx.emit(new FindingCandidate("credential.unused", Category.CREDENTIALS,
                Subject.of("credential", r.subjectFullName(), r.displayName()),
                confidence == Confidence.HIGH ? Severity.HIGH : Severity.MEDIUM,
                confidence, ev, Messages.CredentialsCollector_SuggestedAction()));
    }

    private void scanSources(ScanContext ctx, ReferenceIndex idx) throws InterruptedException {
        Jenkins jenkins = Jenkins.get();
        Path root = jenkins.getRootDir().toPath();

        // Root directory: global settings files. Credential stores themselves are excluded.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root, "*.xml")) {
            for (Path p : ds) {
                // checkpoint is called before each file, item and JCasC file, giving the scan
                // context a chance to stop the scan between units of work.
                ctx.checkpoint();
                String name = fileName(p);
                // Credential store files are neither scanned nor counted; they define the ids
                // rather than reference them.
                if (name.equals("credentials.xml")
                        || name.startsWith("com.cloudbees.plugins.credentials.")) {
                    continue;
                }
                // Root and node files use location "", so dynamic references found there count at
                // global scope.
                xml(p, "", idx);
            }
        } catch (IOException e) {
            idx.countUnscanned();
        }

        // Node configurations.
        Path nodes = root.resolve("nodes");
        if (Files.isDirectory(nodes)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(nodes)) {
                for (Path dir : ds) {
                    ctx.checkpoint();
                    Path cfg = dir.resolve("config.xml");
                    if (Files.isRegularFile(cfg)) {
                        xml(cfg, "", idx);
                    }
                }
            } catch (IOException e) {
                idx.countUnscanned();
            }
        }

        // Items: config XML, plus pipeline scripts of workflow jobs.
        boolean pipelines = jenkins.getPlugin("workflow-cps") != null;
        for (Item item : Items.allItems2(ACL.SYSTEM2, jenkins, Item.class)) {
            ctx.checkpoint();
            try {
                // The item's full name, such as folder/job, is the location, so dynamic markers
                // are scoped to it and its parents.
                xml(Items.getConfigFile(item).getFile().toPath(), item.getFullName(), idx);
                // PipelineScripts uses workflow-cps classes, so it is only reached when that
                // plugin is present.
                if (pipelines && item instanceof Job<?, ?> job) {
                    for (String script : PipelineScripts.lastRunScripts(job)) {
                        ReferenceScanner.scanScript(script, item.getFullName(), idx);
                        idx.countScript();
                    }
                }
            } catch (BudgetExceededException e) {
                // Rethrown ahead of the RuntimeException handler so exhausting the budget ends the
                // scan instead of counting as an unscanned item.
                throw e;
            } catch (RuntimeException e) {
                // Any other failure on one item counts one unscanned source and the loop moves on
                // to the next item.
                idx.countUnscanned();
            }
        }
        scanCasc(ctx, idx);
    }

    private static String fileName(Path p) {
        Path last = p.getFileName();
        return last == null ? "" : last.toString();
    }

    private void xml(Path file, String location, ReferenceIndex idx) {
        try {
            if (!Files.isRegularFile(file)) {
                return;
            }
            // Size is checked before opening, so files over maxFileBytes (50 MiB by default) are
            // never read.
            if (Files.size(file) > settings().maxFileBytes()) {
                idx.countUnscanned();
                return;
            }
            try (InputStream in = Files.newInputStream(file)) {
                ReferenceScanner.scanXml(in, location, idx);
                // Counted only after the parser reached the end; a parse error lands in the catch
                // instead.
                idx.countConfigFile();
            }
        } catch (IOException | XMLStreamException e) {
            idx.countUnscanned();
        }
    }

    private void scanCasc(ScanContext ctx, ReferenceIndex idx) throws InterruptedException {
        // The system property takes precedence; the environment variable is only its default.
        String spec = System.getProperty("casc.jenkins.config",
                System.getenv("CASC_JENKINS_CONFIG"));
        if (spec == null || spec.isBlank()) {
            return;
        }
        Set<Path> files = new LinkedHashSet<>();
        for (String part : spec.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (s.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
                idx.countUnscanned(); // remote locations are never fetched
                continue;
            }
            Path p = Path.of(s);
            if (Files.isDirectory(p)) {
                // Walks at most 4 levels below the directory and keeps .yml, .yaml and .json
                // files, case-insensitively.
                try (Stream<Path> walk = Files.walk(p, 4)) {
                    walk.filter(Files::isRegularFile)
                            .filter(f -> fileName(f).matches("(?i).*\\.(ya?ml|json)"))
                            .limit(MAX_CASC_FILES)
                            .forEach(files::add);
                } catch (IOException | UncheckedIOException e) {
                    idx.countUnscanned();
                }
            } else if (Files.isRegularFile(p)) {
                files.add(p);
            } else {
                // A listed path that is neither a directory nor a regular file, for example a
                // missing one, counts as unscanned.
                idx.countUnscanned();
            }
        }
        for (Path f : files) {
            ctx.checkpoint();
            try {
                if (Files.size(f) > settings().maxFileBytes()) {
                    idx.countUnscanned();
                    continue;
                }
                // Read as UTF-8, so malformed bytes raise an IOException and count as unscanned;
                // JCasC files carry no item location.
                ReferenceScanner.scanYaml(Files.readString(f, StandardCharsets.UTF_8), idx);
                idx.countCascFile();
            } catch (IOException e) {
                idx.countUnscanned();
            }
        }
    }
}

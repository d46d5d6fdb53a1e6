/*
 * Scans the instance once, as the system user, and builds one Footprint from the root XML files,
 * each agent's config.xml and every item's config file, plus the step plugins of each pipeline
 * job's latest run. From that shared footprint it emits plugin.orphaned_data for subjects whose
 * stamps name plugins that are not installed, or that OldDataMonitor lists. It emits
 * plugin.needs_review for enabled, non-bundled plugins that have no dependents, leave no trace and
 * ship some code. Read failures never abort the scan; they are counted and shown as evidence.
 */
package io.jenkins.plugins.hygieneauditor.collector.plugins;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.PluginManager;
import hudson.PluginWrapper;
import hudson.diagnosis.OldDataMonitor;
import hudson.model.Item;
import hudson.model.Items;
import hudson.model.Job;
import hudson.model.Run;
import hudson.model.Saveable;
import hudson.security.ACL;
import hudson.security.ACLContext;

import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.collector.BudgetExceededException;
import io.jenkins.plugins.hygieneauditor.collector.CollectorResult;
import io.jenkins.plugins.hygieneauditor.collector.ConfidenceScorer;
import io.jenkins.plugins.hygieneauditor.collector.HygieneCollector;
import io.jenkins.plugins.hygieneauditor.collector.ScanContext;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.FindingCandidate;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import jenkins.model.Jenkins;

/**
 * Derives Plugins candidates from evidence already on the instance.
 *
 * <p>{@code plugin.orphaned_data} combines {@link OldDataMonitor}'s list of
 * data Jenkins could not read with the {@code plugin="name@version"}
 * attributes in stored configuration that name plugins which are not
 * installed. {@code plugin.needs_review} reports installed plugins that have
 * left no trace in configuration, global settings or the latest pipeline
 * runs: a question for whoever installed them, not a verdict.
 */
@Extension
public class PluginsCollector extends HygieneCollector {

    /**
     * The identifier getId reports for this collector.
     */
    public static final String ID = "plugins";

    /**
     * Evidence source tags: old-data-monitor also labels the general caveat note, and
     * plugin-footprint labels every needs_review line.
     */
    private static final String SRC_ORPHAN = "old-data-monitor";
    private static final String SRC_STAMP = "plugin-stamps";
    private static final String SRC = "plugin-footprint";

    /** Bounds the class names collected over the whole scan. */
    private static final int MAX_CLASSES = 20_000;

    /** Picks the class name out of a {@code CannotResolveClassException} message. */
    private static final Pattern MISSING_CLASS =
            Pattern.compile("CannotResolveClassException:\\s*([\\w.$]+)");

    /**
     * A bare file name shaped like a fully-qualified class name; nothing here
     * ever instantiates whatever name it finds.
     */
    private static final Pattern CLASS_FILE = Pattern.compile("[A-Za-z0-9_$]+(\\.[A-Za-z0-9_$]+)+");

    /**
     * Null in production, where each name is resolved against Jenkins's own
     * class loader; otherwise used in its place.
     */
    private final Function<String, String> classOwner;

    /**
     * This no-argument constructor leaves classOwner null, so owners falls back to ownerOf and the
     * class loader.
     */
    public PluginsCollector() {
        this(null);
    }

    /**
     * A non-null function replaces the class-loader lookup in owners only and must give a plugin
     * short name or null for each class name; classFileOwner still calls ownerOf directly.
     */
    PluginsCollector(@CheckForNull Function<String, String> classOwner) {
        this.classOwner = classOwner;
    }

    @Override
    @NonNull
    public String getId() {
        return ID;
    }

    @Override
    @NonNull
    public Category getCategory() {
        return Category.PLUGINS;
    }

    @Override
    @NonNull
    public String getDisplayName() {
        return Messages.PluginsCollector_DisplayName();
    }

    @Override
    @NonNull
    public CollectorResult collect(@NonNull ScanContext ctx) throws InterruptedException {
        // The whole scan runs as SYSTEM2 so every item and file is visible whoever started it; the
        // previous context comes back when the try ends, even on InterruptedException.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return run(ctx);
        }
    }

    /**
     * The evidence we could gather; both detectors need the same set, so it
     * is read from disk once instead of once per detector.
     */
    private static final class Footprint {
        /** Finding subject to the plugins stamped into its configuration. */
        final Map<String, Set<String>> stampsBySubject = new LinkedHashMap<>();

        /**
         * stamped is the union of all stamp names across subjects, classNames is capped at
         * MAX_CLASSES, and globalFiles holds plugins that own a root file named after one of their
         * classes.
         */
        final Set<String> stamped = new HashSet<>();
        final Set<String> classNames = new HashSet<>();
        final Set<String> globalFiles = new HashSet<>();
        /**
         * Per plugin, the number of jobs whose latest run used at least one of its steps;
         * runsInspected counts the jobs that gave any step plugin at all.
         */
        final Map<String, Integer> stepCounts = new HashMap<>();
        /**
         * configFiles counts only files that parsed; unreadable counts each failure to list, open,
         * parse or trace.
         */
        int configFiles;
        int runsInspected;
        int unreadable;
    }

    /**
     * The footprint must be complete before owners and the two detectors read it, because
     * needsReview clears a plugin on any trace from any source. The method always returns
     * complete; findings leave through ctx.emit.
     */
    private CollectorResult run(ScanContext ctx) throws InterruptedException {
        Jenkins jenkins = Jenkins.get();
        PluginManager pm = jenkins.getPluginManager();
        Set<String> installed = new HashSet<>();
        // Short names, the same form the stamps carry, so orphanedData can subtract one set from
        // the other.
        for (PluginWrapper p : pm.getPlugins()) installed.add(p.getShortName());

        Footprint fp = new Footprint();
        // PipelineStepPlugins is called only when the workflow-cps plugin is present.
        boolean pipelines = jenkins.getPlugin("workflow-cps") != null;

        // root config: global configuration files
        Path root = jenkins.getRootDir().toPath();
        // Only top-level *.xml files are read, each labelled like "(root) config.xml".
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root, "*.xml")) {
            for (Path p : ds) {
                ctx.checkpoint();
                Path n = p.getFileName();
                scanFile(p, "(root) " + (n == null ? "?" : n), fp);
                // A root file named like some.pkg.Type.xml credits the plugin that owns that class
                // in globalFiles.
                classFileOwner(pm, p, fp.globalFiles);
            }
        } catch (IOException e) {
            // A failure to list the directory counts once; files already scanned stay counted.
            fp.unreadable++;
        }

        // permanent agents: their definitions live under nodes/<name>/config.xml,
        // outside the items walk below
        Path nodes = root.resolve("nodes");
        if (Files.isDirectory(nodes)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(nodes)) {
                for (Path dir : ds) {
                    ctx.checkpoint();
                    Path n = dir.getFileName();
                    // Each entry under nodes is taken as an agent directory; scanFile returns
                    // quietly when config.xml is not a regular file, so stray files add nothing.
                    scanFile(dir.resolve("config.xml"), "(agent) " + (n == null ? "?" : n), fp);
                }
            } catch (IOException e) {
                fp.unreadable++;
            }
        }

        for (Item item : Items.allItems2(ACL.SYSTEM2, jenkins, Item.class)) {
            ctx.checkpoint();
            try {
                // The subject is the item's full name, the same key orphanedData builds for Item
                // holders, so both sources merge into one finding.
                scanFile(Items.getConfigFile(item).getFile().toPath(), item.getFullName(), fp);
                // plugins providing steps of the latest pipeline run count as in use
                if (pipelines && item instanceof Job<?, ?> job) {
                    Set<String> used = PipelineStepPlugins.of(job);
                    if (!used.isEmpty()) {
                        fp.runsInspected++;
                        // Each job adds one per plugin; for example, two jobs whose latest runs
                        // both used steps from foo leave foo at 2.
                        used.forEach(name -> fp.stepCounts.merge(name, 1, Integer::sum));
                    }
                }
            } catch (BudgetExceededException e) {
                // Rethrown so the budget stop is not swallowed by the RuntimeException catch
                // below.
                throw e;
            } catch (RuntimeException e) {
                // A runtime failure on one item, such as while tracing its flow graph, is counted
                // and the walk moves on to the next item.
                fp.unreadable++;
            }
        }

        // Resolved once, over the capped set gathered from every file.
        Set<String> viaClass = owners(pm, fp.classNames);
        orphanedData(ctx, installed, fp);
        needsReview(ctx, pm, fp, viaClass);

        return CollectorResult.complete();
    }

    private void orphanedData(ScanContext ctx, Set<String> installed, Footprint fp) {
        // Jenkins's own list of data it could not read, keyed by the name of its holder
        Map<String, String> odmExtra = new LinkedHashMap<>();
        OldDataMonitor odm = ExtensionList.lookupSingleton(OldDataMonitor.class);
        for (Map.Entry<Saveable, OldDataMonitor.VersionRange> e : odm.getData().entrySet()) {
            String extra = e.getValue().extra;
            // Entries without an extra message are skipped, so they produce no finding from this
            // source.
            if (extra == null || extra.isBlank()) continue;
            Saveable s = e.getKey();
            // The key is an item's full name, a run's externalizable id, or else the holder's
            // class name, so two other holders of one class share a key.
            String name = s instanceof Item i
                    ? i.getFullName()
                    : (s instanceof Run<?, ?> r ? r.getExternalizableId() : s.getClass().getName());
            // The first message seen for a key is kept.
            odmExtra.putIfAbsent(name, extra);
        }

        Map<String, Set<String>> missingBySubject = new LinkedHashMap<>();
        fp.stampsBySubject.forEach((subject, stamps) -> {
            // For example, stamps {foo, bar} with bar installed leave [foo]; the TreeSet keeps the
            // joined list in sorted order.
            Set<String> missingNames = new TreeSet<>(stamps);
            missingNames.removeAll(installed);
            if (!missingNames.isEmpty()) missingBySubject.put(subject, missingNames);
        });

        // The sorted union of both sources: a subject found in both gets one finding carrying both
        // kinds of evidence.
        Set<String> subjects = new TreeSet<>(odmExtra.keySet());
        subjects.addAll(missingBySubject.keySet());
        for (String name : subjects) {
            // Blank names and names over 1,024 characters are skipped.
            if (name.isBlank() || name.length() > Subject.MAX_NAME) continue;
            String extra = odmExtra.get(name);
            Set<String> missing = missingBySubject.get(name);

            List<Evidence> ev = new ArrayList<>();
            if (extra != null) {
                ev.add(new Evidence(
                        SRC_ORPHAN,
                        "Jenkins reports data it cannot read: " + oneLine(extra),
                        60));
                // best-effort slice of that same message for the missing class name
                if (missing == null) {
                    // Only when this subject has no missing stamps; for example,
                    // "CannotResolveClassException: a.b.Gone" yields a.b.Gone.
                    Matcher m = MISSING_CLASS.matcher(extra);
                    if (m.find()) {
                        ev.add(new Evidence(SRC_ORPHAN, "The class that cannot be found: " + m.group(1), 0));
                    }
                }
            }
            if (missing != null) {
                ev.add(new Evidence(
                        SRC_STAMP,
                        "The stored configuration marks data as written by plugin(s) that are not installed: "
                                + String.join(", ", missing),
                        55));
                ev.add(new Evidence(
                        SRC_STAMP,
                        "A plugin that was renamed leaves the same trace, and so does a plugin removed on purpose"
                                + " after its data was no longer needed",
                        0));
            }
            // This caveat is always added, whichever source raised the subject.
            ev.add(new Evidence(
                    SRC_ORPHAN,
                    "Jenkins' own list covers only data loaded since the last restart and omits items inside"
                            + " folders; the stamps stay in the XML until the item is saved again",
                    0));
            // The name serves as both the subject's id and its label.
            ctx.emit(new FindingCandidate(
                    "plugin.orphaned_data",
                    Category.PLUGINS,
                    Subject.of("plugin_data", name, name),
                    Severity.LOW,
                    ConfidenceScorer.score(ev, 0),
                    ev,
                    Messages.PluginsCollector_OrphanAction()));
        }
    }

    /**
     * The checks run from cheapest to dearest, so PluginCode.hasCode, which reads the plugin's
     * files, runs only for plugins that cleared all the others.
     */
    private void needsReview(ScanContext ctx, PluginManager pm, Footprint fp, Set<String> viaClass) {
        for (PluginWrapper p : pm.getPlugins()) {
            String name = p.getShortName();
            // Bundled and disabled plugins are never flagged.
            if (p.isBundled() || !p.isEnabled()) continue;
            // a plugin other installed plugins depend on is in use
            if (!p.getDependents().isEmpty()) continue;
            // The auditor never flags itself.
            if (name.equals("hygiene-auditor")) continue;
            // Any single trace clears the plugin: a stamp, a global settings file, an owned class
            // name, or a step in a latest run.
            if (fp.stamped.contains(name)
                    || fp.globalFiles.contains(name)
                    || viaClass.contains(name)
                    || fp.stepCounts.containsKey(name)) {
                continue;
            }
            // a plugin shipping no classes cannot hold data of its own
            if (!PluginCode.hasCode(p)) continue;

            List<Evidence> ev = new ArrayList<>();
            ev.add(new Evidence(
                    SRC,
                    "No configuration file marks data as written by this plugin or names one of its classes"
                            + " (" + fp.configFiles + " files read), and it has no persisted global settings file",
                    30));
            ev.add(new Evidence(
                    SRC,
                    "None of the steps in the latest run of " + fp.runsInspected + " pipeline job(s) come from it",
                    0));
            ev.add(new Evidence(SRC, "No other installed plugin depends on it", 0));
            ev.add(new Evidence(
                    SRC,
                    "Many plugins leave no trace in configuration (themes, UI helpers, build-time tools,"
                            + " listeners): this is a question for whoever installed it, not a verdict",
                    0));
            // The unreadable count appears only when some read failed.
            if (fp.unreadable > 0) {
                ev.add(new Evidence(
                        SRC, fp.unreadable + " file(s) could not be read; it may be used there", 0));
            }
            ev.add(new Evidence(
                    SRC,
                    "Not checked: Jenkinsfile text, older runs, extension points that need no configuration,"
                            + " users' settings",
                    0));
            // The label reads like "Foo (foo 1.0)", from the display name, short name and version.
            ctx.emit(new FindingCandidate(
                    "plugin.needs_review",
                    Category.PLUGINS,
                    Subject.of(
                            "plugin",
                            name,
                            p.getDisplayName() + " (" + name + " " + p.getVersion() + ")"),
                    Severity.INFO,
                    ConfidenceScorer.score(ev, 0),
                    ev,
                    Messages.PluginsCollector_ReviewAction()));
        }
    }

    /**
     * A missing or non-regular file returns without being counted. configFiles grows only after a
     * successful parse, so a file that fails midway adds no stamps or class names.
     */
    private void scanFile(Path file, String subject, Footprint fp) {
        try {
            if (!Files.isRegularFile(file)) return;
            try (InputStream in = Files.newInputStream(file)) {
                PluginAttributes.Result result = PluginAttributes.scan(in);
                fp.configFiles++;
                if (!result.pluginStamps().isEmpty()) {
                    // Stamps from several files with the same subject merge into one sorted set.
                    fp.stampsBySubject
                            .computeIfAbsent(subject, k -> new TreeSet<>())
                            .addAll(result.pluginStamps());
                    fp.stamped.addAll(result.pluginStamps());
                }
                for (String className : result.classNames()) {
                    // The cap is shared across all files; once it is full, further names are
                    // dropped, but the loop still runs over this file's names.
                    if (fp.classNames.size() < MAX_CLASSES) fp.classNames.add(className);
                }
            }
        } catch (IOException | XMLStreamException e) {
            // one damaged file is counted; the rest of the instance is still read
            fp.unreadable++;
        }
    }

    /** Class name to owning plugin; names that cannot be resolved leave nothing. */
    private Set<String> owners(PluginManager pm, Set<String> classNames) {
        // Either the injected function or the class-loader lookup, chosen once for the whole set.
        Function<String, String> resolve = classOwner != null ? classOwner : name -> ownerOf(pm, name);
        Set<String> out = new HashSet<>();
        for (String c : classNames) {
            String owner = resolve.apply(c);
            if (owner != null) out.add(owner);
        }
        return out;
    }

    /**
     * Resolves a class through Jenkins's {@code uberClassLoader} and returns
     * the short name of the plugin that ships it, or null.
     */
    @CheckForNull
    private static String ownerOf(PluginManager pm, String className) {
        try {
            // The name is loaded through uberClassLoader, so it can come from any installed
            // plugin; whichPlugin gives null when no plugin owns the class.
            PluginWrapper pw = pm.whichPlugin(pm.uberClassLoader.loadClass(className));
            return pw == null ? null : pw.getShortName();
        } catch (ClassNotFoundException | LinkageError e) {
            // a class removed with its plugin has no owner
            return null;
        }
    }

    /**
     * The class name a file such as {@code some.pkg.Type.xml} is named after,
     * or null when the file name is not shaped like one.
     */
    @CheckForNull
    static String classNameOf(Path file) {
        Path fileName = file.getFileName();
        // A path with no name element, such as a root, has no class name.
        if (fileName == null) return null;
        String fileNameText = fileName.toString();
        if (!fileNameText.endsWith(".xml")) return null;
        // Dropping ".xml" turns some.pkg.Type.xml into some.pkg.Type, which matches, while
        // config.xml gives config, which has no dot and yields null.
        String className = fileNameText.substring(0, fileNameText.length() - 4);
        return CLASS_FILE.matcher(className).matches() ? className : null;
    }

    private static void classFileOwner(PluginManager pm, Path file, Set<String> into) {
        String className = classNameOf(file);
        if (className == null) return;
        String owner = ownerOf(pm, className);
        if (owner != null) into.add(owner);
    }

    /** Collapses control characters so the message fits on one line. */
    private static String oneLine(String s) {
        // Each run of control characters becomes one space, so "a\r\nb" becomes "a b", and the
        // ends are trimmed.
        return s.replaceAll("\\p{Cntrl}+", " ").trim();
    }
}

/*
 * Flags configured shared libraries that the pipeline jobs in their scope neither load nor name,
 * and, within each library's newest loaded checkout, global variables and classes that nothing
 * refers to. run walks every item once as the system identity, gathering the configured libraries
 * (global ones plus folder ones), each job's run facts and the tokens found in its scripts. It
 * then resolves loads and named requests to one Usage per library key, and reads each newest
 * checkout into token counts shared across all libraries. Use from any job or from any other
 * library's file therefore counts as use. Every finding is LOW severity, with its confidence
 * scored from weighted evidence lines and a caveat count.
 */
package io.jenkins.plugins.hygieneauditor.collector.libraries;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.Items;
import hudson.model.Job;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

/**
 * Finds shared libraries that no pipeline job loads or names ({@code library.unreferenced}),
 * and, in the newest loaded checkout of a library, global variables
 * ({@code library.unused_variable}) and classes ({@code library.unused_class}) that neither
 * job scripts nor other library files refer to.
 */
@Extension
public class SharedLibrariesCollector extends HygieneCollector {

    public static final String ID = "libraries";

    /** Source tag of every evidence line. */
    private static final String SRC = "library-scan";
    /** Largest library source file that is read. */
    private static final long MAX_FILE_BYTES = 1_000_000L;
    /** {@code .groovy} files read per library checkout. */
    private static final int MAX_FILES_PER_LIBRARY = 5_000;
    /** Jobs in scope from which unused-content findings get extra weight for broad coverage. */
    private static final int BROAD = 10;

    @Override
    @NonNull
    public String getId() {
        return ID;
    }

    @Override
    @NonNull
    public Category getCategory() {
        return Category.SHARED_LIBRARIES;
    }

    @Override
    @NonNull
    public String getDisplayName() {
        return Messages.SharedLibrariesCollector_DisplayName();
    }

    @Override
    public boolean isApplicable() {
        Jenkins j = Jenkins.get();
        // Applies only when the pipeline job plugin is installed together with either of the two
        // shared-library plugins; one library plugin is enough.
        boolean libs = j.getPlugin("pipeline-groovy-lib") != null
                || j.getPlugin("workflow-cps-global-lib") != null;
        return libs && j.getPlugin("workflow-job") != null;
    }

    @Override
    @NonNull
    public CollectorResult collect(@NonNull ScanContext ctx) throws InterruptedException {
        // Runs as the system identity so that every item and build directory is visible whatever
        // the caller's permissions; the try-with-resources restores the previous identity even
        // when run throws.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return run(ctx);
        }
    }

    /** Everything known about one configured library across the instance. */
    private static final class Usage {
        final ConfiguredLibrary lib;
        /**
         * Versions reported by the runs that loaded the library, kept sorted so the evidence line
         * lists them in a stable order.
         */
        final Set<String> versions = new TreeSet<>();
        /**
         * runsInScope counts covered jobs that have a build directory, and neverRunInScope counts
         * covered jobs without one; a library whose runsInScope stays zero never gets a finding.
         */
        int runsInScope;
        int neverRunInScope;
        /** Runs that loaded it. */
        int loadedByRuns;
        /** Library requests resolved to this library in scripts reachable from the inventory. */
        int namedByScripts;
        /**
         * Time of the run that supplied newestDir; it starts at -1 so that any real run time
         * replaces it.
         */
        long newestMillis = -1;
        /**
         * Checkout of the newest loading run whose directory was found; it stays null when there
         * is none, and content checks are then skipped.
         */
        Path newestDir;
        /**
         * Global variable names reported by that newest load; the set is empty until a load is
         * recorded.
         */
        Set<String> newestVars = Set.of();

        Usage(ConfiguredLibrary lib) {
            this.lib = lib;
        }
    }

    /** A pipeline job that has never produced a build, and so cannot constitute reference data. */
    private record NeverRan(String jobFullName) {}

    /** One readable library file. */
    private record LibFile(Usage owner, boolean isVar, String name, String pkg,
                           String simple, LibraryText.Scan scan) {}

    /**
     * Everything is gathered in one item walk before any resolution, because folder libraries are
     * only all known once the walk ends, and a named request must not be resolved against a
     * partial list.
     */
    @SuppressWarnings("checkstyle:IllegalThrows")
    private CollectorResult run(ScanContext ctx) throws InterruptedException {
        Jenkins jenkins = Jenkins.get();
        // Copied into a list of its own because folder libraries are appended to it during the
        // walk.
        List<ConfiguredLibrary> configured = new ArrayList<>(LibraryInventory.global());
        boolean folderPlugin = jenkins.getPlugin("cloudbees-folder") != null;

        List<LibraryInventory.RunFacts> runs = new ArrayList<>();
        List<NeverRan> neverRan = new ArrayList<>();
        Set<String> jobIdentifiers = new HashSet<>();
        /** "Package.Class" references written in scripts reachable from the inventory. */
        Set<String> jobQualified = new HashSet<>();
        /** Wildcard-imported packages mapped to the tokens their importers mention. */
        Map<String, Set<String>> wildcardTokens = new HashMap<>();
        int dynamicLibraryRefs = 0;
        int dynamicMarkers = 0;
        int unreadable = 0;
        List<LibraryText.LibraryRef> namedRefs = new ArrayList<>();
        /** Owning job of each entry of {@code namedRefs}, for resolution once all folders are known. */
        List<String> namedRefJobs = new ArrayList<>();

        for (Item item : Items.allItems2(ACL.SYSTEM2, jenkins, Item.class)) {
            ctx.checkpoint();
            try {
                if (folderPlugin) {
                    configured.addAll(FolderLibrarySource.of(item));
                }
                if (item instanceof Job<?, ?> job) {
                    LibraryInventory.RunFacts f = LibraryInventory.examine(job);
                    // Jobs that examine returns nothing for are skipped without counting as
                    // unreadable.
                    if (f == null) {
                        continue;
                    }
                    // A job without a build directory has never run: it adds a caveat for
                    // libraries that cover it, but it contributes no script tokens.
                    if (f.buildDir() == null) {
                        neverRan.add(new NeverRan(f.jobFullName()));
                        continue;
                    }
                    runs.add(f);
                    for (String script : f.scripts()) {
                        LibraryText.Scan s = LibraryText.scan(script);
                        jobIdentifiers.addAll(s.identifiers());
                        jobQualified.addAll(s.qualifiedNames());
                        // Every identifier of a script that wildcard-imports a package is credited
                        // to that package, so a class there counts as used when the same script
                        // names it bare.
                        for (String pkg : s.wildcardPackages()) {
                            wildcardTokens.computeIfAbsent(pkg, k -> new HashSet<>())
                                    .addAll(s.identifiers());
                        }
                        // Named requests are kept together with their job and resolved after the
                        // walk; the two lists stay in step by index.
                        for (LibraryText.LibraryRef r : s.libraries()) {
                            namedRefs.add(r);
                            namedRefJobs.add(f.jobFullName());
                        }
                        dynamicLibraryRefs += s.dynamicLibraryRefs();
                        dynamicMarkers += s.dynamicCallMarkers();
                    }
                }
            } catch (BudgetExceededException e) {
                // Rethrown so that a budget stop ends the whole scan instead of being counted as
                // one unreadable item by the handler below.
                throw e;
            } catch (RuntimeException e) {
                // Any other failure on an item abandons the rest of that item and makes the final
                // result partial.
                unreadable++;
            }
        }
        // With no configured library there is nothing to judge, so even unreadable items do not
        // make the result partial.
        if (configured.isEmpty()) {
            return CollectorResult.complete();
        }

        // Keyed by library key: when two configurations share a key, the later put replaces the
        // earlier Usage.
        Map<String, Usage> usage = new HashMap<>();
        for (ConfiguredLibrary c : configured) {
            usage.put(c.key(), new Usage(c));
        }
        // Scope is decided by covers alone, whatever the library's name, and every library is
        // tested against every job.
        for (Usage u : usage.values()) {
            for (LibraryInventory.RunFacts f : runs) {
                if (u.lib.covers(f.jobFullName())) {
                    u.runsInScope++;
                }
            }
            for (NeverRan n : neverRan) {
                if (u.lib.covers(n.jobFullName())) {
                    u.neverRunInScope++;
                }
            }
        }

        for (LibraryInventory.RunFacts f : runs) {
            for (LibraryInventory.Loaded l : f.loaded()) {
                Usage u = resolve(configured, usage, f.jobFullName(), l.name());
                if (u == null) {
                    continue;
                }
                u.loadedByRuns++;
                u.versions.add(l.version());
                // Only a strictly newer run replaces the newest checkout, so on equal times the
                // first run seen keeps it. When the checkout directory is missing, the older
                // checkout stays while the load and version still count; for example, with runs at
                // times 100 and 200 and no directory for 200, the newest checkout stays at 100.
                if (f.timeMillis() > u.newestMillis) {
                    Path dir = LibraryInventory.checkoutDir(f.buildDir(), l.dirName());
                    if (dir != null && Files.isDirectory(dir)) {
                        u.newestMillis = f.timeMillis();
                        u.newestDir = dir;
                        u.newestVars = l.variables();
                    }
                }
            }
        }
        // The indexes match because both lists were appended together during the walk.
        for (int i = 0; i < namedRefs.size(); i++) {
            Usage u = resolve(configured, usage, namedRefJobs.get(i), namedRefs.get(i).name());
            if (u != null) {
                u.namedByScripts++;
            }
        }

        /* One pass over every library's newest checkout, building the file list and the
           indexes over all of them, so that use from another library counts too. */
        int[] unreadableFiles = new int[1];
        // identFileCount maps a token to how many library files list it among their identifiers,
        // and qualFileCount does the same for qualified names; each file adds one per entry, so a
        // file's own mention can be subtracted later.
        List<LibFile> files = new ArrayList<>();
        Map<String, Integer> identFileCount = new HashMap<>();
        Map<String, Integer> qualFileCount = new HashMap<>();
        for (Usage u : usage.values()) {
            if (u.newestDir == null) {
                continue;
            }
            for (LibFile lf : readCheckout(ctx, u, unreadableFiles)) {
                files.add(lf);
                lf.scan().identifiers().forEach(t -> identFileCount.merge(t, 1, Integer::sum));
                lf.scan().qualifiedNames().forEach(t -> qualFileCount.merge(t, 1, Integer::sum));
                for (String pkg : lf.scan().wildcardPackages()) {
                    wildcardTokens.computeIfAbsent(pkg, k -> new HashSet<>())
                            .addAll(lf.scan().identifiers());
                }
                // Dynamic markers in library files also feed the caveat on every content finding.
                dynamicMarkers += lf.scan().dynamicCallMarkers();
                dynamicLibraryRefs += lf.scan().dynamicLibraryRefs();
            }
        }
        // Checkout read failures join the unreadable job count, so they too make the result
        // partial and show up as a gap line.
        unreadable += unreadableFiles[0];
        Gaps gaps = new Gaps(unreadable);

        for (Usage u : usage.values()) {
            if (u.runsInScope == 0) {
                continue; // no pipeline job that could use it: nothing to accuse from
            }
            // A library that no run loaded never gets a checkout, so it can receive this finding
            // but never a content finding.
            if (u.loadedByRuns == 0 && u.namedByScripts == 0) {
                emitUnreferenced(ctx, u, dynamicLibraryRefs, gaps);
            }
            if (u.newestDir != null) {
                emitUnusedContent(ctx, u, files, jobIdentifiers, jobQualified, identFileCount,
                        qualFileCount, wildcardTokens, dynamicMarkers, gaps);
            }
        }
        if (unreadable > 0) {
            return CollectorResult.partial(unreadable + " item(s) could not be examined");
        }
        return CollectorResult.complete();
    }

    /** The covering library with the longest owner path wins, so an in-folder library shadows a global one. */
    private static Usage resolve(List<ConfiguredLibrary> configured, Map<String, Usage> usage,
                                 String jobFullName, String libName) {
        // Ties on path length keep the earlier entry of configured, where global libraries come
        // before folder ones. For example, owner paths of length 0 and 6 that both cover the job
        // resolve to the length-6 one. When no library of that name covers the job, the result is
        // null and the caller ignores the load or request.
        ConfiguredLibrary best = null;
        for (ConfiguredLibrary c : configured) {
            if (c.name().equals(libName) && c.covers(jobFullName)
                    && (best == null || c.ownerPath().length() > best.ownerPath().length())) {
                best = c;
            }
        }
        return best == null ? null : usage.get(best.key());
    }

    /** Reads one library's newest checkout, bounded in bytes and file count. */
    private List<LibFile> readCheckout(ScanContext ctx, Usage u, int[] unreadable)
            throws InterruptedException {
        List<LibFile> out = new ArrayList<>();
        // Only the vars and src directories are read: vars is listed one level deep, src is walked
        // to depth 16, and neither is entered when it is a symbolic link.
        Path vars = u.newestDir.resolve("vars");
        Path src = u.newestDir.resolve("src");
        // One budget covers both directories, and vars files take from it first.
        int budget = MAX_FILES_PER_LIBRARY;
        try {
            if (Files.isDirectory(vars, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> s = Files.list(vars)) {
                    for (Path p : (Iterable<Path>) s.filter(LibrariesPaths::isGroovy)::iterator) {
                        ctx.checkpoint();
                        String text = read(p);
                        // Because of the && order, a skipped file uses no budget; once the budget
                        // reaches zero, later files are still read but dropped.
                        if (text != null && budget-- > 0) {
                            String name = LibrariesPaths.stem(p);
                            out.add(new LibFile(u, true, name, "", name, LibraryText.scan(text)));
                        }
                    }
                }
            }
            if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> s = Files.walk(src, 16)) {
                    for (Path p : (Iterable<Path>) s.filter(LibrariesPaths::isGroovy)::iterator) {
                        ctx.checkpoint();
                        String text = read(p);
                        if (text != null && budget-- > 0) {
                            Path rel = src.relativize(p);
                            Path parent = rel.getParent();
                            // The package comes from the directory path below src, so
                            // a/b/Foo.groovy gives package a.b and name a.b.Foo, while a file
                            // directly in src gets the default package and its bare name. Both
                            // separator styles are replaced.
                            String pkg = parent == null ? "" : parent.toString()
                                    .replace('/', '.').replace('\\', '.');
                            String simple = LibrariesPaths.stem(p);
                            out.add(new LibFile(u, false,
                                    pkg.isEmpty() ? simple : pkg + "." + simple,
                                    pkg, simple, LibraryText.scan(text)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure abandons the rest of this checkout and counts once; the files
            // already read are kept.
            unreadable[0]++;
        }
        return out;
    }

    /** Reads one source file, or {@code null} when it is oversized or not a regular file. */
    private static String read(Path p) throws IOException {
        // Symbolic links fail the NOFOLLOW_LINKS regular-file test and are skipped; files over
        // 1,000,000 bytes are skipped, not truncated.
        if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                || Files.size(p) > MAX_FILE_BYTES) {
            return null;
        }
        // Malformed UTF-8 raises an IOException, which ends the read of the whole checkout.
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    /** Unreadable jobs and checkouts, carried as evidence and counted as a caveat. */
    private record Gaps(int unreadable) {
        /** Adds the gap line to {@code ev} and returns how many caveats it amounts to. */
        int apply(List<Evidence> ev) {
            // Everything readable means no gap line and no caveat; otherwise there is one line and
            // exactly one caveat, however many items failed.
            if (unreadable == 0) {
                return 0;
            }
            ev.add(new Evidence(SRC, unreadable + " job(s) or checkout(s) could not be read;"
                    + " their scripts are not in this evidence", 0));
            return 1;
        }
    }

    private void emitUnreferenced(ScanContext ctx, Usage u, int dynamicLibraryRefs, Gaps gaps) {
        List<Evidence> ev = new ArrayList<>();
        int caveats = 0;
        // Weights 35 and 25 are always present, plus 15 when at least 20 jobs were inspected; the
        // descriptive lines carry weight 0.
        ev.add(new Evidence(SRC, "Not loaded by the latest run of any of the "
                + u.runsInScope + " pipeline job(s) that could use it", 35));
        ev.add(new Evidence(SRC,
                "No @Library or library step names it in the pipeline source of those runs", 25));
        if (u.runsInScope >= 20) {
            ev.add(new Evidence(SRC, "Broad coverage: " + u.runsInScope + " jobs inspected", 15));
        }
        ev.add(new Evidence(SRC, "Configured version: "
                + (u.lib.defaultVersion() == null ? "none (scripts must name one)" : u.lib.defaultVersion())
                + (u.lib.implicit() ? "; loaded implicitly into every job" : ""), 0));
        // Unresolvable dynamic requests anywhere, and covered jobs that never ran, each add one
        // caveat, since either could account for a load of this library.
        if (dynamicLibraryRefs > 0) {
            caveats++;
            ev.add(new Evidence(SRC, dynamicLibraryRefs
                    + " library request(s) use a variable or GString name and cannot be resolved", 0));
        }
        if (u.neverRunInScope > 0) {
            caveats++;
            ev.add(new Evidence(SRC, u.neverRunInScope
                    + " pipeline job(s) in scope have never run and could use it", 0));
        }
        caveats += gaps.apply(ev);
        notChecked(ev);
        emit(ctx, "library.unreferenced", "library", u.lib.key(), u.lib.display(),
                ev, caveats);
    }

    private void emitUnusedContent(ScanContext ctx, Usage u, List<LibFile> files,
                                   Set<String> jobIdentifiers, Set<String> jobQualified,
                                   Map<String, Integer> identFileCount,
                                   Map<String, Integer> qualFileCount,
                                   Map<String, Set<String>> wildcardTokens,
                                   int dynamicMarkers, Gaps gaps) {
        // This library's var files by name, used to find a variable's own file.
        Map<String, LibFile> varFiles = new HashMap<>();
        for (LibFile f : files) {
            if (f.owner() == u && f.isVar()) {
                varFiles.put(f.name(), f);
            }
        }
        // Extra weight applies from 10 jobs in scope here, while the unreferenced finding uses 20.
        int broad = u.runsInScope >= BROAD ? 15 : 0;

        // Iterates a sorted copy so findings come out in name order. The variable's own file is
        // subtracted from the count: deploy mentioned only in vars/deploy.groovy gives 1 - 1 = 0,
        // unused unless a job names it, while one more mention in any library file gives 2 - 1 =
        // 1, used.
        for (String v : new TreeSet<>(u.newestVars)) {
            LibFile own = varFiles.get(v);
            int ownCount = own != null && own.scan().identifiers().contains(v) ? 1 : 0;
            boolean used = jobIdentifiers.contains(v)
                    || identFileCount.getOrDefault(v, 0) - ownCount > 0;
            if (!used) {
                List<Evidence> ev = new ArrayList<>();
                ev.add(new Evidence(SRC, "No pipeline source of the " + u.runsInScope
                        + " inspected job(s), and no other file of the library, mentions '" + v + "'", 50));
                if (broad > 0) {
                    ev.add(new Evidence(SRC, "Broad coverage: " + u.runsInScope + " jobs inspected", broad));
                }
                contentContext(ev, u);
                int caveats = dynamicCaveat(ev, dynamicMarkers) + gaps.apply(ev);
                emit(ctx, "library.unused_variable", "library_var",
                        u.lib.key() + ":" + v, u.lib.name() + ": " + v, ev, caveats);
            }
        }

        // Only this library's src classes are judged here; other libraries' classes are judged in
        // their own pass, using the same shared counts.
        for (LibFile f : files) {
            if (f.owner() != u || f.isVar()) {
                continue;
            }
            if (!classUsed(f, files, jobIdentifiers, jobQualified, identFileCount,
                    qualFileCount, wildcardTokens)) {
                List<Evidence> ev = new ArrayList<>();
                ev.add(new Evidence(SRC, "No pipeline source of the " + u.runsInScope
                        + " inspected job(s), and no other file of the library, refers to '"
                        + f.name() + "'", 45));
                if (broad > 0) {
                    ev.add(new Evidence(SRC, "Broad coverage: " + u.runsInScope + " jobs inspected", broad));
                }
                contentContext(ev, u);
                int caveats = dynamicCaveat(ev, dynamicMarkers) + gaps.apply(ev);
                // Reached only when some script wildcard-imports the package without naming the
                // class bare, since classUsed would otherwise have returned true; the import still
                // adds one caveat.
                if (!f.pkg().isEmpty() && wildcardTokens.containsKey(f.pkg())) {
                    caveats++;
                    ev.add(new Evidence(SRC, "Scripts import '" + f.pkg()
                            + ".*'; the class may be reached that way", 0));
                }
                // The subject key joins the library key and the class name, so the same class in
                // two libraries yields two separate findings.
                emit(ctx, "library.unused_class", "library_class",
                        u.lib.key() + ":" + f.name(), u.lib.name() + ": " + f.name(), ev, caveats);
            }
        }
    }

    /** Whether a class is referred to from job scripts or other library files. */
    private static boolean classUsed(LibFile f, List<LibFile> files, Set<String> jobIdentifiers,
                                     Set<String> jobQualified, Map<String, Integer> identFileCount,
                                     Map<String, Integer> qualFileCount,
                                     Map<String, Set<String>> wildcardTokens) {
        if (f.pkg().isEmpty()) {
            /* Default package: referenced by its bare name; the file's own
               self-reference does not count for it. */
            int own = f.scan().identifiers().contains(f.simple()) ? 1 : 0;
            return jobIdentifiers.contains(f.simple())
                    || identFileCount.getOrDefault(f.simple(), 0) - own > 0;
        }
        // Qualified references are counted less the file's own qualified self-reference: a.b.Foo
        // named only inside its own file gives 1 - 1 = 0.
        int ownQ = f.scan().qualifiedNames().contains(f.name()) ? 1 : 0;
        if (jobQualified.contains(f.name()) || qualFileCount.getOrDefault(f.name(), 0) - ownQ > 0) {
            return true;
        }
        /* Otherwise another class of the same package may name it bare. */
        for (LibFile other : files) {
            // Bare names count only from other classes of the same package in the same library,
            // never from var files or from other libraries.
            if (other != f && other.owner() == f.owner() && !other.isVar()
                    && other.pkg().equals(f.pkg()) && other.scan().identifiers().contains(f.simple())) {
                return true;
            }
        }
        /* Or a script imports its package with a wildcard and names it bare. */
        Set<String> viaWildcard = wildcardTokens.get(f.pkg());
        return viaWildcard != null && viaWildcard.contains(f.simple());
    }

    private static void contentContext(List<Evidence> ev, Usage u) {
        // Versions come out sorted from the TreeSet, and the scope-boundary line follows on every
        // content finding.
        ev.add(new Evidence(SRC, "Library " + u.lib.display()
                + "; versions loaded by recent runs: " + String.join(", ", u.versions), 0));
        notChecked(ev);
    }

    private static int dynamicCaveat(List<Evidence> ev, int dynamicMarkers) {
        // The count covers all job scripts and all library files, so one dynamic call anywhere
        // adds a single caveat to every content finding.
        if (dynamicMarkers > 0) {
            ev.add(new Evidence(SRC, dynamicMarkers + " dynamic invocation(s) "
                    + "(evaluate, invokeMethod, computed method names, Class.forName)"
                    + " could reach it", 0));
            return 1;
        }
        return 0;
    }

    /** The boundary of what the collector did not look at. */
    private static void notChecked(List<Evidence> ev) {
        ev.add(new Evidence(SRC, "Not checked: older runs, branches that never ran,"
                + " Jenkinsfiles outside Jenkins, and use by name from other systems", 0));
    }

    private void emit(ScanContext ctx, String type, String kind, String fullName, String display,
                      List<Evidence> ev, int caveats) {
        // Severity is always LOW; only the confidence varies, scored from the evidence weights and
        // the caveat count.
        ctx.emit(new FindingCandidate(type, Category.SHARED_LIBRARIES,
                Subject.of(kind, fullName, display), Severity.LOW,
                ConfidenceScorer.score(ev, caveats), ev,
                Messages.SharedLibrariesCollector_SuggestedAction()));
    }
}

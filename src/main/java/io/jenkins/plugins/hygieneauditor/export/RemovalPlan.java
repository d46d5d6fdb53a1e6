/*
 * Turns a list of findings into removal-plan text in one of three formats, chosen in generate by
 * Format; nothing here deletes anything, it only builds a String. The Groovy path writes a header,
 * the DRY_RUN and PLAN_TIME settings, a PLAN list built by groovyEntry, then the fixed GROOVY_BODY
 * that walks PLAN. The CLI path writes one commented-out command per finding, and the checklist
 * path writes Markdown. User-influenced text is flattened by line before it lands in a comment,
 * and escaped by groovyLiteral, shq or md according to where it lands.
 */
package io.jenkins.plugins.hygieneauditor.export;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Evidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Generates an operator-reviewed (preview-first) removal plan from a filtered set of
 * findings.
 *
 * <p>The plugin <b>never executes</b> any of these. Every destructive action it
 * names is emitted as commented-out or inert text for a human to read and run
 * themselves:
 * <ul>
 *   <li>{@link Format#GROOVY} — a Jenkins script that re-checks its subjects and
 *       defaults to a dry run, so executing it is a deliberate, reviewed act;</li>
 *   <li>{@link Format#CLI} — shell commands, each prefixed with {@code #} so
 *       nothing runs if the file is sourced;</li>
 *   <li>{@link Format#CHECKLIST} — a Markdown checklist for manual work.</li>
 * </ul>
 */
public final class RemovalPlan {

    /** Body of the generated Groovy script (the data block above it is generated). */
    private static final String GROOVY_BODY = """
int removed = 0
int skipped = 0
def jenkins = Jenkins.get()
def say = { String m -> println((DRY_RUN ? '[dry-run] ' : '') + m) }

PLAN.each { Map<String, String> a ->
    switch (a.kind) {
        case 'job':
            def item = jenkins.getItemByFullName(a.name)
            if (item == null) { println "already gone: job ${a.name}"; break }
            def last = (item instanceof hudson.model.Job) ? item.lastBuild : null
            if (last != null && last.timeInMillis > PLAN_TIME) {
                println "SKIPPED (built after this plan was generated): job ${a.name}"; skipped++; break
            }
            say "delete job ${a.name} -- ${a.why}"
            if (!DRY_RUN) { item.delete(); removed++ }
            break
        case 'agent':
            def node = jenkins.getNode(a.name)
            if (node == null) { println "already gone: agent ${a.name}"; break }
            if (node.toComputer()?.isOnline()) {
                println "SKIPPED (online now): agent ${a.name}"; skipped++; break
            }
            say "remove agent ${a.name} -- ${a.why}"
            if (!DRY_RUN) { jenkins.removeNode(node); removed++ }
            break
        case 'credential':
            def ctx = a.owner ? jenkins.getItemByFullName(a.owner) : jenkins
            if (ctx == null) { println "already gone: owner ${a.owner} of credential ${a.id}"; break }
            def hit = false
            for (def store : com.cloudbees.plugins.credentials.CredentialsProvider.lookupStores(ctx)) {
                if (store.context != ctx) continue
                for (def dom : store.domains) {
                    if ((dom.name ?: '_') != a.domain) continue
                    for (def cred : store.getCredentials(dom)) {
                        if (cred instanceof com.cloudbees.plugins.credentials.common.IdCredentials && cred.id == a.id) {
                            hit = true
                            say "delete credential ${a.id} (owner '${a.owner}', domain ${a.domain}) -- ${a.why}"
                            if (!DRY_RUN) { store.removeCredentials(dom, cred); removed++ }
                        }
                    }
                }
            }
            if (!hit) println "already gone: credential ${a.id}"
            break
        default:
            println "unknown kind ${a.kind}: ignored"
    }
}
println "${DRY_RUN ? 'DRY RUN: nothing was changed.' : 'Removed ' + removed + ' item(s).'} Skipped: ${skipped}."
""";

    /**
     * Pairs each format with a file extension and a content type, exposed through the accessors
     * below.
     */
    public enum Format {
        GROOVY("groovy", "text/plain"),
        CLI("sh", "text/plain"),
        CHECKLIST("md", "text/markdown");

        private final String extension;
        private final String contentType;

        Format(String extension, String contentType) {
            this.extension = extension;
            this.contentType = contentType;
        }

        public String extension() {
            return extension;
        }

        public String contentType() {
            return contentType;
        }

        /**
         * Null or blank input falls back to GROOVY. Otherwise the name is trimmed and upper-cased
         * with Locale.ROOT, which avoids locale-specific case rules, so " cli " gives CLI. An
         * unknown name makes valueOf throw IllegalArgumentException.
         */
        public static Format parse(String s) {
            if (s == null || s.isBlank()) {
                return GROOVY;
            }
            return Format.valueOf(s.trim().toUpperCase(Locale.ROOT));
        }
    }

    private RemovalPlan() {}

    @NonNull
    public static String generate(@NonNull List<Finding> findings, @NonNull Format format,
            @NonNull String requestedBy, @NonNull Instant now) {
        // The switch expression covers every Format constant with no default, so adding a constant
        // without a case here fails to compile.
        return switch (format) {
            case GROOVY -> groovy(findings, requestedBy, now);
            case CLI -> cli(findings, requestedBy, now);
            case CHECKLIST -> checklist(findings, requestedBy, now);
        };
    }

    // --- Groovy --------------------------------------------------------------

    private static String groovy(List<Finding> findings, String by, Instant now) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("// Hygiene Auditor removal plan\n");
        // The requester name goes through line so a line break in it cannot end the // comment and
        // turn the rest into live script.
        sb.append("// Generated ").append(now).append(" for ").append(line(by))
          .append(": ").append(findings.size()).append(" finding(s).\n");
        sb.append("// The Hygiene Auditor NEVER runs this. Read every entry, make a backup, then run it yourself in\n");
        sb.append("// Manage Jenkins > Script Console. It prints what it would do and changes nothing until you set\n");
        sb.append("// DRY_RUN to false. Evidence is a snapshot: confirm each item still holds.\n\n");
        sb.append("import jenkins.model.Jenkins\n\n");
        // The script starts in dry-run mode; GROOVY_BODY only calls delete, removeNode or
        // removeCredentials when DRY_RUN is false.
        sb.append("final boolean DRY_RUN = true\n");
        // Generation time in epoch milliseconds. The body skips any job whose last build has a
        // later timeInMillis, so a job built after the plan was made is left alone.
        sb.append("final long PLAN_TIME = ").append(now.toEpochMilli()).append("L\n\n");
        sb.append("final List<Map<String, String>> PLAN = [\n");
        List<String> manual = new ArrayList<>();
        for (Finding f : findings) {
            String entry = groovyEntry(f);
            // Findings that groovyEntry cannot express never enter PLAN. They are listed as
            // comments after the body instead.
            if (entry == null) {
                manual.add(line(f.type() + " " + f.subject().fullName()
                        + " (no automatic removal; see the checklist)"));
                continue;
            }
            // Every entry, the last one included, ends with a comma, which a Groovy list literal
            // accepts.
            sb.append("    ").append(entry).append(",\n");
        }
        sb.append("]\n\n");
        sb.append(GROOVY_BODY);
        if (!manual.isEmpty()) {
            sb.append("\n// Findings with no automatic removal (handle by hand):\n");
            // Manual entries were already flattened by line, so each stays on its own // line.
            manual.forEach(m -> sb.append("//   ").append(m).append('\n'));
        }
        return sb.toString();
    }

    /** One data-block entry, or {@code null} if the finding has no automatic removal. */
    private static String groovyEntry(Finding f) {
        // The why text is built once for all three kinds. With no evidence it ends in the
        // placeholder from firstEvidence.
        String why = f.type() + ", confidence " + f.confidence() + ": " + firstEvidence(f);
        switch (f.type()) {
            // All three job types produce the same job entry. The body looks each one up by full
            // name at run time and treats a missing item as already gone.
            case "job.never_built":
            case "job.stale":
            case "job.disabled":
                return "[kind: " + groovyLiteral("job")
                        + ", name: " + groovyLiteral(f.subject().fullName())
                        + ", why: " + groovyLiteral(why) + "]";
            case "agent.offline":
                return "[kind: " + groovyLiteral("agent")
                        + ", name: " + groovyLiteral(f.subject().fullName())
                        + ", why: " + groovyLiteral(why) + "]";
            case "credential.unused":
                // The subject name is "<owner-or-empty>:<domain>:<id>".
                String[] p = f.subject().fullName().split(":", 3);
                // The split limit of 3 keeps later colons in the id, so team:_:a:b gives owner
                // team, domain _, id a:b. A domain of _ matches the body's fallback for an unnamed
                // domain, and fewer than three parts sends the finding to the manual list.
                if (p.length != 3) {
                    return null;
                }
                // An empty owner stays an empty literal, which the body treats as false, so the
                // Jenkins root becomes the lookup context.
                return "[kind: " + groovyLiteral("credential")
                        + ", owner: " + groovyLiteral(p[0])
                        + ", domain: " + groovyLiteral(p[1])
                        + ", id: " + groovyLiteral(p[2])
                        + ", why: " + groovyLiteral(why) + "]";
            default:
                return null;
        }
    }

    /** A single-quoted Groovy literal; never interpolates {@code ${...}}. */
    static String groovyLiteral(String s) {
        // Single quotes make Groovy treat $ as plain text. Backslash and apostrophe become octal
        // escapes, common control characters their short escapes, and any other control character
        // or DEL a three-digit octal escape. For example, it's becomes 'it\047s' and char 1
        // becomes \001.
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\134");
                case '\'' -> sb.append("\\047");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20 || c == 0x7f) {
                        sb.append(String.format("\\%03o", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.append('\'').toString();
    }

    // --- CLI -----------------------------------------------------------------

    /**
     * jenkins-cli shell commands, every one commented out. Credential store ids
     * follow the Credentials plugin CLI documentation; operators must confirm
     * them with {@code list-credentials} before acting.
     */
    private static String cli(List<Finding> findings, String by, Instant now) {
        StringBuilder sb = new StringBuilder(2048);
        // Apart from the JENKINS_URL check and the CLI assignment, every line starts with #, so
        // running or sourcing the file executes no command.
        sb.append("#!/bin/sh\n");
        sb.append("# Hygiene Auditor removal plan, generated ").append(now).append(" for ")
          .append(line(by)).append(".\n");
        sb.append("# The Hygiene Auditor NEVER runs this. Review each line and back up first.\n");
        sb.append("# Every command is commented out; remove the leading '# ' from the ones you accept.\n");
        sb.append("# Credential store ids follow the Credentials plugin CLI documentation: confirm them against\n");
        sb.append("# 'list-credentials' first. Folder-scoped credentials are not generated here; use the Groovy format.\n");
        // The :? expansion stops the script with the message set JENKINS_URL when the variable is
        // unset or empty.
        sb.append(": \"${JENKINS_URL:?set JENKINS_URL}\"\n");
        // Every command refers to $CLI, so the server and auth options are edited once here
        // instead of on every line.
        sb.append("CLI=\"java -jar jenkins-cli.jar -s $JENKINS_URL -auth @your-credentials-file\"\n\n");
        for (Finding f : findings) {
            String why = line(f.type() + ", confidence " + f.confidence() + ": " + firstEvidence(f));
            String name = f.subject().fullName();
            // A subject name containing a control character drops the whole finding, because a
            // line break would end the # comment and leave the rest as a live command.
            if (unsafeForShell(name) || unsafeForShell(why)) {
                sb.append("# SKIPPED (unsafe characters in name): ").append(line(f.type()))
                  .append(" finding ").append(f.id()).append('\n');
                continue;
            }
            // why was flattened by line, so this comment always stays on one line.
            sb.append("# ").append(why).append('\n');
            switch (f.type()) {
                case "job.never_built":
                case "job.stale":
                case "job.disabled":
                    sb.append("# $CLI delete-job ").append(shq(name)).append("\n\n");
                    break;
                case "agent.offline":
                    sb.append("# $CLI delete-node ").append(shq(name)).append("\n\n");
                    break;
                case "credential.unused":
                    String[] p = name.split(":", 3);
                    // Only root-scope credentials, those with an empty owner, get a command; the
                    // domain and id are single-quoted as separate arguments.
                    if (p.length == 3 && p[0].isEmpty()) {
                        // Root scope in the Credentials CLI store id syntax.
                        sb.append("# $CLI delete-credentials system::system::jenkins ")
                          .append(shq(p[1])).append(' ').append(shq(p[2])).append("\n\n");
                    } else {
                        // Folder-owned credentials, and names that do not split into three parts,
                        // get only a pointer to the Groovy format.
                        sb.append("# (folder credential: use the Groovy format)\n\n");
                    }
                    break;
                default:
                    // Unknown types still get their why comment above, followed by this note.
                    sb.append("# (no automatic removal for this type)\n\n");
                    break;
            }
        }
        return sb.toString();
    }

    /** Control characters must not reach a shell at all: a leading {@code #}
     *  comments out only the text up to the next line break. */
    private static boolean unsafeForShell(String s) {
        // Any char below 0x20, or DEL, counts as unsafe, and the first hit ends the scan.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                return true;
            }
        }
        return false;
    }

    /** POSIX single-quoting; no expansion of any character, including {@code !}. */
    private static String shq(String s) {
        // Each ' closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'.
        // Inside single quotes the shell expands nothing.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    // --- Checklist -----------------------------------------------------------

    private static String checklist(List<Finding> findings, String by, Instant now) {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("# Hygiene Auditor removal checklist\n\n");
        // The requester passes through line here as in the other formats, so the header stays one
        // paragraph.
        sb.append("Generated ").append(now).append(" for ").append(line(by))
          .append(" — ").append(findings.size()).append(" finding(s).\n\n");
        sb.append("The Hygiene Auditor changes nothing. Work through this list yourself.\n\n");
        sb.append("## Before you start\n\n");
        sb.append("- [ ] Back up `JENKINS_HOME` (at least `jobs/`, `nodes/`, `credentials.xml`, `secrets/`).\n");
        sb.append("- [ ] Treat each item as a question for its owner, not a verdict: the evidence is a snapshot.\n");
        sb.append("- [ ] For credentials: revoke the secret at its source first, then delete the credential.\n\n");
        sb.append("## Items\n\n");
        for (Finding f : findings) {
            // Display name, evidence and suggested action pass through md. The type goes inside
            // backticks unchanged, and severity and confidence print through their toString.
            sb.append("- [ ] **").append(md(f.subject().displayName())).append("** — `")
              .append(f.type()).append("`, severity ").append(f.severity())
              .append(", confidence ").append(f.confidence()).append('\n');
            // Every evidence entry is listed here, unlike the Groovy and CLI formats, which use
            // only the first.
            for (Evidence e : f.evidence()) {
                sb.append("  - ").append(md(e.text())).append('\n');
            }
            sb.append("  - Suggested: ").append(md(f.suggestedAction())).append("\n\n");
        }
        return sb.toString();
    }

    // --- helpers -------------------------------------------------------------

    private static String firstEvidence(Finding f) {
        // Supplies the reason text for the Groovy and CLI formats, using a fixed placeholder when
        // the evidence list is empty.
        return f.evidence().isEmpty() ? "no evidence recorded" : f.evidence().get(0).text();
    }

    /** Flatten to one line (comment lines must not be multi-line) and trim. */
    private static String line(String s) {
        // The + collapses each run of control characters into a single space. The Unicode line and
        // paragraph separators and NEL are included because they can also break a line. For
        // example, a, CR, LF, TAB, b gives a b.
        return s.replaceAll("[\\p{Cntrl}\\u2028\\u2029\\u0085]+", " ").trim();
    }

    /** Minimal markdown neutralisation for user-influenced text. */
    private static String md(String s) {
        // Backticks become apostrophes so text cannot open a code span, and < becomes &lt; so no
        // HTML tag can form. All other Markdown characters are left as they are.
        return line(s).replace("`", "'").replace("<", "&lt;");
    }
}

/*
 * Holds one exemption rule, set up through the data-bound constructor and setters, and tests
 * findings against it. Each setter normalises its input (blank becomes null, otherwise trimmed);
 * setType and setSubject also compile the transient Pattern that matches uses. readResolve
 * rebuilds the object along the same path, so those patterns exist after loading. matches checks
 * criteria one by one and returns false at the first that fails, so only fields that are set
 * constrain the result. validate is separate from construction and must be called to reject a rule
 * with every criterion blank.
 */
package io.jenkins.plugins.hygieneauditor.policy;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Finding;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * One row in the exemption list: a set of AND-ed criteria, any subset of which
 * may be left blank (a blank criterion matches anything). A rule with every
 * match field blank is rejected by {@link #validate()} - an empty rule
 * would silently exempt everything.
 */
public class IgnoreRule extends AbstractDescribableImpl<IgnoreRule> {

    /** Longest subject string a match is attempted against. */
    private static final int MAX_NAME = 1024;

    /** Time budget for one subject regex match. */
    private static final long MATCH_TIMEOUT_MILLIS = 50;

    private static final Logger LOGGER = Logger.getLogger(IgnoreRule.class.getName());

    /**
     * Keeps the trimmed user text for display and persistence; categoryEnum holds the parsed value
     * that matching compares.
     */
    private final String category;
    private String type;
    private String subject;
    private String folder;
    private String reason;

    /**
     * Transient, so after loading it exists only because readResolve reruns the constructor.
     */
    private transient Category categoryEnum;
    /** The type wildcard pre-compiled to a regex, or {@code null}. */
    private transient Pattern typePattern;
    /**
     * Compiled subject regex; null means the subject is not constrained.
     */
    private transient Pattern subjectPattern;

    @DataBoundConstructor
    public IgnoreRule(@CheckForNull String category) {
        this.category = blankToNull(category);
        if (this.category != null) {
            try {
                // Upper-casing makes the name case-insensitive; Locale.ROOT avoids locale-specific
                // case rules such as the Turkish dotless i.
                this.categoryEnum = Category.valueOf(this.category.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // The replacement message lists every valid constant so the configuration error
                // can be corrected.
                throw new IllegalArgumentException(
                        "Unknown category '" + category + "'. Valid: " + Arrays.toString(Category.values()));
            }
        }
    }

    public @CheckForNull String getCategory() {
        return category;
    }

    public @CheckForNull String getType() {
        return type;
    }

    @DataBoundSetter
    public void setType(@CheckForNull String type) {
        this.type = blankToNull(type);
        this.typePattern = null;
        if (this.type != null) {
            // Only "*" is a wildcard; everything else is matched literally.
            String[] parts = this.type.split("\\*", -1);
            StringBuilder re = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    re.append(".*");
                }
                // Quoting makes regex characters such as '.' or '+' in a type match literally.
                re.append(Pattern.quote(parts[i]));
            }
            this.typePattern = Pattern.compile(re.toString());
        }
    }

    public @CheckForNull String getSubject() {
        return subject;
    }

    @DataBoundSetter
    public void setSubject(@CheckForNull String subject) {
        this.subject = blankToNull(subject);
        // Cleared first so a blank value drops any previously compiled pattern.
        this.subjectPattern = null;
        if (this.subject != null) {
            try {
                // Unlike type, the subject is a full regex and is later applied with find(), so it
                // matches anywhere in the name unless anchored.
                this.subjectPattern = Pattern.compile(this.subject);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(
                        "Invalid subject regex '" + subject + "': " + e.getDescription());
            }
        }
    }

    public @CheckForNull String getFolder() {
        return folder;
    }

    @DataBoundSetter
    public void setFolder(@CheckForNull String folder) {
        String f = blankToNull(folder);
        // Trailing slashes are stripped: "team/app//" becomes "team/app", and "/" becomes empty
        // and so null; a leading slash is kept.
        while (f != null && f.endsWith("/")) {
            f = f.substring(0, f.length() - 1);
        }
        this.folder = (f == null || f.isEmpty()) ? null : f;
    }

    public @CheckForNull String getReason() {
        return reason;
    }

    @DataBoundSetter
    public void setReason(@CheckForNull String reason) {
        // Informational only; matches and validate never read it.
        this.reason = blankToNull(reason);
    }

    /**
     * Reject a rule with no criteria at all, since it would silently exempt
     * everything.
     */
    public void validate() {
        // reason does not count, so a rule with only a reason is still rejected.
        if (category == null && type == null && subject == null && folder == null) {
            throw new IllegalArgumentException(
                    "An ignore rule needs at least one of category, type, subject or folder");
        }
    }

    public boolean matches(@NonNull Finding f) {
        // The cheap checks (enum compare, type pattern, folder prefix) run before the time-bounded
        // subject regex.
        if (categoryEnum != null && f.category() != categoryEnum) {
            return false;
        }
        // matches() requires the whole type to fit the pattern, not just a substring.
        if (typePattern != null && !typePattern.matcher(f.type()).matches()) {
            return false;
        }
        if (folder != null && !SubjectPaths.inFolder(f, folder)) {
            return false;
        }
        if (subjectPattern != null) {
            // For some kinds this drops the folder prefix and kind-specific parts of the full
            // name; see SubjectPaths.matchName.
            String name = SubjectPaths.matchName(f);
            // Names longer than MAX_NAME are cut to their first 1024 characters, so a pattern
            // anchored with $ sees the truncated end.
            if (name.length() > MAX_NAME) {
                name = name.substring(0, MAX_NAME);
            }
            try {
                // The matcher reads characters through DeadlineCharSequence with a 50 ms budget;
                // its MatchTimeoutException is caught below.
                return subjectPattern.matcher(new DeadlineCharSequence(name, MATCH_TIMEOUT_MILLIS)).find();
            } catch (DeadlineCharSequence.MatchTimeoutException e) {
                // A pathological pattern must not break a scan; a timeout
                // counts as no match, so the finding stays active.
                LOGGER.log(Level.WARNING, "Ignore rule regex timed out and was treated as not matching: {0}", subject);
                return false;
            }
        }
        // Every set criterion passed; a rule with none set would also reach here and match
        // everything, which is why validate exists.
        return true;
    }

    /**
     * Rebuilds the rule through the constructor and setters on deserialisation,
     * so the transient compiled patterns are restored and the category is
     * checked again.
     */
    protected Object readResolve() {
        // The constructor re-parses the category and throws on an unknown name; the setters
        // re-trim and recompile both patterns.
        IgnoreRule r = new IgnoreRule(category);
        r.setType(type);
        r.setSubject(subject);
        r.setFolder(folder);
        r.setReason(reason);
        return r;
    }

    private static String blankToNull(String s) {
        // Non-blank input is trimmed, so " build " is stored as "build".
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    @Extension
    public static class DescriptorImpl extends Descriptor<IgnoreRule> {
        @Override
        public @NonNull String getDisplayName() {
            return "Hygiene Auditor exemption";
        }

        public @NonNull ListBoxModel doFillCategoryItems() {
            ListBoxModel items = new ListBoxModel();
            // The empty value for "any category" becomes null through blankToNull in the
            // constructor.
            items.add(Messages.IgnoreRule_AnyCategory(), "");
            for (Category c : Category.values()) {
                items.add(c.name(), c.name());
            }
            return items;
        }
    }
}

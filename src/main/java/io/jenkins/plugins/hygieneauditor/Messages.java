/*
 * Gives typed static access to the plugin's localized text, with one pair of methods for each
 * resource key. The plain method looks up and formats its key right away through the shared
 * ResourceBundleHolder and returns a String. Its underscore-prefixed twin returns a Localizable
 * that carries the same key and arguments, so the text is resolved only when it is rendered, in
 * the locale in force at that moment. Methods with Object parameters pass them by position to the
 * message pattern, and the rest pass none. The only state is the single holder, so no call order
 * matters.
 */
package io.jenkins.plugins.hygieneauditor;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Access-modifier checking rejects references to this class from outside the plugin at build time,
 * so other plugins cannot come to depend on these accessors, and keys and method names stay free
 * to change within the plugin.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Loaded once when the class initializes and shared by every accessor.
     * ResourceBundleHolder.get keys on this class, so it reads the Messages bundle in this same
     * package. Each key string below must match an entry there exactly, case included, because
     * bundle lookup is case-sensitive.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * Method names mirror their keys with each dot turned into an underscore, so
     * PluginsCollector.DisplayName becomes PluginsCollector_DisplayName. Keeping that mapping lets
     * a maintainer find the accessor for any bundle entry by swapping the characters.
     */
    public static String PluginsCollector_DisplayName() {
        // Resolves and formats at call time, so the returned String is fixed in whatever locale
        // the localizer reports at that moment. Text stored in a long-lived object will not follow
        // a later viewer's language. Use the underscore variant for that.
        return holder.format("PluginsCollector.DisplayName");
    }

    /**
     * @see #PluginsCollector_DisplayName()
     */
    public static Localizable _PluginsCollector_DisplayName() {
        // Nothing is looked up here. toString() resolves the key in the locale current at
        // rendering, and toString(Locale) renders it in the given locale instead, so one instance
        // can serve viewers with different languages.
        return new Localizable(holder, "PluginsCollector.DisplayName");
    }

    /**
     * View, Scan and Configure each have their own description key, and GroupTitle is a sibling
     * entry. Adding another permission text means adding both a bundle entry and a new method pair
     * here.
     */
    public static String HygieneAuditorPermissions_View_Description() {
        return holder.format("HygieneAuditorPermissions.View.Description");
    }

    /**
     * @see #HygieneAuditorPermissions_View_Description()
     */
    public static Localizable _HygieneAuditorPermissions_View_Description() {
        // Jenkins' Permission and PermissionGroup constructors take titles and descriptions as
        // Localizable. This underscore variant supplies that form, so the text follows each
        // viewer's locale rather than the one active when the permission object was built.
        return new Localizable(holder, "HygieneAuditorPermissions.View.Description");
    }

    /**
     * Label.Type keys have two levels: an item kind, then a lower-case condition, such as
     * job.stale here. The other job conditions are never_built and disabled. The plugin, library,
     * credential and agent kinds are declared further down, not grouped together.
     */
    public static String Label_Type_job_stale() {
        return holder.format("Label.Type.job.stale");
    }

    /**
     * @see #Label_Type_job_stale()
     */
    public static Localizable _Label_Type_job_stale() {
        return new Localizable(holder, "Label.Type.job.stale");
    }

    /**
     * Takes no arguments, so any brace placeholder left in this pattern would be printed as
     * written rather than filled, since MessageFormat leaves an index with no matching argument
     * untouched.
     */
    public static String HygieneAuditorPermissions_GroupTitle() {
        return holder.format("HygieneAuditorPermissions.GroupTitle");
    }

    /**
     * @see #HygieneAuditorPermissions_GroupTitle()
     */
    public static Localizable _HygieneAuditorPermissions_GroupTitle() {
        return new Localizable(holder, "HygieneAuditorPermissions.GroupTitle");
    }

    /**
     * The Ring.Headline family has four keys: OnTrack, Nothing, Done and Needs. None takes an
     * argument, so the caller picks the headline by choosing the method, not by passing a value.
     */
    public static String Ring_Headline_OnTrack() {
        return holder.format("Ring.Headline.OnTrack");
    }

    /**
     * @see #Ring_Headline_OnTrack()
     */
    public static Localizable _Ring_Headline_OnTrack() {
        return new Localizable(holder, "Ring.Headline.OnTrack");
    }

    /**
     * ReviewAction and OrphanAction are two separate plugin action texts. The agents, jobs,
     * credentials and shared-libraries groups each have a single SuggestedAction key instead.
     */
    public static String PluginsCollector_ReviewAction() {
        return holder.format("PluginsCollector.ReviewAction");
    }

    /**
     * @see #PluginsCollector_ReviewAction()
     */
    public static Localizable _PluginsCollector_ReviewAction() {
        return new Localizable(holder, "PluginsCollector.ReviewAction");
    }

    /**
     * arg0 fills the {0} slot of the pattern. MessageFormat renders a plain {0} Number with locale
     * grouping, so passing 1234 yields 1,234 in an English locale. Pass a String to keep the
     * digits exactly as they are.
     */
    public static String Card_NeedReview(Object arg0) {
        // Because the pattern goes through MessageFormat, a literal apostrophe in the bundle text
        // must be written twice. Otherwise it opens a quoted section, and the {0} after it is
        // printed instead of substituted. A null arg0 is printed as the word null rather than
        // failing.
        return holder.format("Card.NeedReview", arg0);
    }

    /**
     * @see #Card_NeedReview(Object)
     */
    public static Localizable _Card_NeedReview(Object arg0) {
        // Same key and argument as Card_NeedReview, but formatting is deferred to rendering, so
        // one instance can be rendered in several locales.
        return new Localizable(holder, "Card.NeedReview", arg0);
    }

    public static String Label_OpenIn_plugin() {
        return holder.format("Label.OpenIn.plugin");
    }

    /**
     * @see #Label_OpenIn_plugin()
     */
    public static Localizable _Label_OpenIn_plugin() {
        return new Localizable(holder, "Label.OpenIn.plugin");
    }

    /**
     * The Label.Category family has five keys: CREDENTIALS, AGENTS, SHARED_LIBRARIES, JOBS and
     * PLUGINS. The upper-case suffix, including the underscore in SHARED_LIBRARIES, must be kept
     * exactly for the lookup to succeed.
     */
    public static String Label_Category_CREDENTIALS() {
        return holder.format("Label.Category.CREDENTIALS");
    }

    /**
     * @see #Label_Category_CREDENTIALS()
     */
    public static Localizable _Label_Category_CREDENTIALS() {
        return new Localizable(holder, "Label.Category.CREDENTIALS");
    }

    public static String Ring_Headline_Nothing() {
        return holder.format("Ring.Headline.Nothing");
    }

    /**
     * @see #Ring_Headline_Nothing()
     */
    public static Localizable _Ring_Headline_Nothing() {
        return new Localizable(holder, "Ring.Headline.Nothing");
    }

    /**
     * The Label.OpenIn family has six keys: plugin, library, plugin_data, credential, job and
     * agent. Label_OpenIn_plugin and Label_OpenIn_plugin_data differ only by the _data suffix, so
     * choosing the wrong one still compiles and only shows up in the rendered text.
     */
    public static String Label_OpenIn_library() {
        return holder.format("Label.OpenIn.library");
    }

    /**
     * @see #Label_OpenIn_library()
     */
    public static Localizable _Label_OpenIn_library() {
        return new Localizable(holder, "Label.OpenIn.library");
    }

    public static String AgentsCollector_DisplayName() {
        return holder.format("AgentsCollector.DisplayName");
    }

    /**
     * @see #AgentsCollector_DisplayName()
     */
    public static Localizable _AgentsCollector_DisplayName() {
        return new Localizable(holder, "AgentsCollector.DisplayName");
    }

    /**
     * Label.Confidence has HIGH, MEDIUM and LOW. Confidence.Note has the same three suffixes as a
     * separate family, so each confidence level has both a short label and a longer note, looked
     * up independently.
     */
    public static String Label_Confidence_HIGH() {
        return holder.format("Label.Confidence.HIGH");
    }

    /**
     * @see #Label_Confidence_HIGH()
     */
    public static Localizable _Label_Confidence_HIGH() {
        return new Localizable(holder, "Label.Confidence.HIGH");
    }

    public static String HygieneAuditorLink_DisplayName() {
        return holder.format("HygieneAuditorLink.DisplayName");
    }

    /**
     * @see #HygieneAuditorLink_DisplayName()
     */
    public static Localizable _HygieneAuditorLink_DisplayName() {
        return new Localizable(holder, "HygieneAuditorLink.DisplayName");
    }

    public static String Label_OpenIn_plugin_data() {
        return holder.format("Label.OpenIn.plugin_data");
    }

    /**
     * @see #Label_OpenIn_plugin_data()
     */
    public static Localizable _Label_OpenIn_plugin_data() {
        return new Localizable(holder, "Label.OpenIn.plugin_data");
    }

    public static String CredentialsCollector_SuggestedAction() {
        return holder.format("CredentialsCollector.SuggestedAction");
    }

    /**
     * @see #CredentialsCollector_SuggestedAction()
     */
    public static Localizable _CredentialsCollector_SuggestedAction() {
        return new Localizable(holder, "CredentialsCollector.SuggestedAction");
    }

    public static String Ring_Headline_Done() {
        return holder.format("Ring.Headline.Done");
    }

    /**
     * @see #Ring_Headline_Done()
     */
    public static Localizable _Ring_Headline_Done() {
        return new Localizable(holder, "Ring.Headline.Done");
    }

    /**
     * The Label.Status family has four keys: IGNORED, ACKNOWLEDGED, OPEN and RESOLVED. Each has
     * its own pair of methods, so a new status value needs a new bundle entry and a new pair here.
     */
    public static String Label_Status_IGNORED() {
        return holder.format("Label.Status.IGNORED");
    }

    /**
     * @see #Label_Status_IGNORED()
     */
    public static Localizable _Label_Status_IGNORED() {
        return new Localizable(holder, "Label.Status.IGNORED");
    }

    public static String IgnoreRule_AnyCategory() {
        return holder.format("IgnoreRule.AnyCategory");
    }

    /**
     * @see #IgnoreRule_AnyCategory()
     */
    public static Localizable _IgnoreRule_AnyCategory() {
        return new Localizable(holder, "IgnoreRule.AnyCategory");
    }

    /**
     * Label.Scan uses COMPLETED, while Label.Collector uses COMPLETE, and only Label.Collector has
     * SKIPPED and FAILED. A status suffix valid in one family is therefore not always a key in the
     * other.
     */
    public static String Label_Scan_PARTIAL() {
        return holder.format("Label.Scan.PARTIAL");
    }

    /**
     * @see #Label_Scan_PARTIAL()
     */
    public static Localizable _Label_Scan_PARTIAL() {
        return new Localizable(holder, "Label.Scan.PARTIAL");
    }

    /**
     * Time_Ago takes one argument and Time_JustNow takes none. The caller decides which one
     * applies and what arg0 holds, because nothing here checks or converts it before MessageFormat
     * places it in {0}.
     */
    public static String Time_Ago(Object arg0) {
        return holder.format("Time.Ago", arg0);
    }

    /**
     * @see #Time_Ago(Object)
     */
    public static Localizable _Time_Ago(Object arg0) {
        return new Localizable(holder, "Time.Ago", arg0);
    }

    public static String Label_Severity_HIGH() {
        return holder.format("Label.Severity.HIGH");
    }

    /**
     * @see #Label_Severity_HIGH()
     */
    public static Localizable _Label_Severity_HIGH() {
        return new Localizable(holder, "Label.Severity.HIGH");
    }

    public static String Card_AllClear() {
        return holder.format("Card.AllClear");
    }

    /**
     * @see #Card_AllClear()
     */
    public static Localizable _Card_AllClear() {
        return new Localizable(holder, "Card.AllClear");
    }

    /**
     * arg0, arg1 and arg2 go to {0}, {1} and {2} by position, not by meaning. A translated pattern
     * may use them in another order, so callers must keep the argument order fixed rather than
     * following an English word order.
     */
    public static String Trend_Desc(Object arg0, Object arg1, Object arg2) {
        // Each argument is formatted by its runtime type. Numbers get locale grouping, Dates use
        // the locale's default format, and null prints as the word null.
        return holder.format("Trend.Desc", arg0, arg1, arg2);
    }

    /**
     * @see #Trend_Desc(Object, Object, Object)
     */
    public static Localizable _Trend_Desc(Object arg0, Object arg1, Object arg2) {
        // Carries all three arguments with the key, keeping their order, until the Localizable is
        // rendered.
        return new Localizable(holder, "Trend.Desc", arg0, arg1, arg2);
    }

    public static String JobsCollector_DisplayName() {
        return holder.format("JobsCollector.DisplayName");
    }

    /**
     * @see #JobsCollector_DisplayName()
     */
    public static Localizable _JobsCollector_DisplayName() {
        return new Localizable(holder, "JobsCollector.DisplayName");
    }

    public static String Label_Category_AGENTS() {
        return holder.format("Label.Category.AGENTS");
    }

    /**
     * @see #Label_Category_AGENTS()
     */
    public static Localizable _Label_Category_AGENTS() {
        return new Localizable(holder, "Label.Category.AGENTS");
    }

    /**
     * The Label.Collector family has five keys: SKIPPED, COMPLETE, CANCELLED, PARTIAL and FAILED.
     * They are declared at scattered points in this class, so search by the prefix to find them
     * all.
     */
    public static String Label_Collector_SKIPPED() {
        return holder.format("Label.Collector.SKIPPED");
    }

    /**
     * @see #Label_Collector_SKIPPED()
     */
    public static Localizable _Label_Collector_SKIPPED() {
        return new Localizable(holder, "Label.Collector.SKIPPED");
    }

    /**
     * The key keeps its own underscore in orphaned_data, so this method name cannot be turned back
     * into the key by changing every underscore to a dot. The string in the body is the real key.
     */
    public static String Label_Type_plugin_orphaned_data() {
        return holder.format("Label.Type.plugin.orphaned_data");
    }

    /**
     * @see #Label_Type_plugin_orphaned_data()
     */
    public static Localizable _Label_Type_plugin_orphaned_data() {
        return new Localizable(holder, "Label.Type.plugin.orphaned_data");
    }

    public static String Label_Type_job_never_built() {
        return holder.format("Label.Type.job.never_built");
    }

    /**
     * @see #Label_Type_job_never_built()
     */
    public static Localizable _Label_Type_job_never_built() {
        return new Localizable(holder, "Label.Type.job.never_built");
    }

    public static String Label_Collector_COMPLETE() {
        return holder.format("Label.Collector.COMPLETE");
    }

    /**
     * @see #Label_Collector_COMPLETE()
     */
    public static Localizable _Label_Collector_COMPLETE() {
        return new Localizable(holder, "Label.Collector.COMPLETE");
    }

    /**
     * The Trend family has four keys: Total, High, Title and Desc. Only Desc takes arguments, so
     * the other three are fixed labels.
     */
    public static String Trend_Total() {
        return holder.format("Trend.Total");
    }

    /**
     * @see #Trend_Total()
     */
    public static Localizable _Trend_Total() {
        return new Localizable(holder, "Trend.Total");
    }

    public static String Label_Scan_CANCELLED() {
        return holder.format("Label.Scan.CANCELLED");
    }

    /**
     * @see #Label_Scan_CANCELLED()
     */
    public static Localizable _Label_Scan_CANCELLED() {
        return new Localizable(holder, "Label.Scan.CANCELLED");
    }

    public static String Label_Type_library_unused_class() {
        return holder.format("Label.Type.library.unused_class");
    }

    /**
     * @see #Label_Type_library_unused_class()
     */
    public static Localizable _Label_Type_library_unused_class() {
        return new Localizable(holder, "Label.Type.library.unused_class");
    }

    public static String Trend_High() {
        return holder.format("Trend.High");
    }

    /**
     * @see #Trend_High()
     */
    public static Localizable _Trend_High() {
        return new Localizable(holder, "Trend.High");
    }

    public static String Label_Scan_COMPLETED() {
        return holder.format("Label.Scan.COMPLETED");
    }

    /**
     * @see #Label_Scan_COMPLETED()
     */
    public static Localizable _Label_Scan_COMPLETED() {
        return new Localizable(holder, "Label.Scan.COMPLETED");
    }

    public static String Label_Confidence_MEDIUM() {
        return holder.format("Label.Confidence.MEDIUM");
    }

    /**
     * @see #Label_Confidence_MEDIUM()
     */
    public static Localizable _Label_Confidence_MEDIUM() {
        return new Localizable(holder, "Label.Confidence.MEDIUM");
    }

    public static String Label_Confidence_LOW() {
        return holder.format("Label.Confidence.LOW");
    }

    /**
     * @see #Label_Confidence_LOW()
     */
    public static Localizable _Label_Confidence_LOW() {
        return new Localizable(holder, "Label.Confidence.LOW");
    }

    public static String Trend_Title() {
        return holder.format("Trend.Title");
    }

    /**
     * @see #Trend_Title()
     */
    public static Localizable _Trend_Title() {
        return new Localizable(holder, "Trend.Title");
    }

    public static String Time_JustNow() {
        return holder.format("Time.JustNow");
    }

    /**
     * @see #Time_JustNow()
     */
    public static Localizable _Time_JustNow() {
        return new Localizable(holder, "Time.JustNow");
    }

    public static String Ring_Headline_Needs() {
        return holder.format("Ring.Headline.Needs");
    }

    /**
     * @see #Ring_Headline_Needs()
     */
    public static Localizable _Ring_Headline_Needs() {
        return new Localizable(holder, "Ring.Headline.Needs");
    }

    public static String Confidence_Note_MEDIUM() {
        return holder.format("Confidence.Note.MEDIUM");
    }

    /**
     * @see #Confidence_Note_MEDIUM()
     */
    public static Localizable _Confidence_Note_MEDIUM() {
        return new Localizable(holder, "Confidence.Note.MEDIUM");
    }

    public static String CredentialsCollector_DisplayName() {
        return holder.format("CredentialsCollector.DisplayName");
    }

    /**
     * @see #CredentialsCollector_DisplayName()
     */
    public static Localizable _CredentialsCollector_DisplayName() {
        return new Localizable(holder, "CredentialsCollector.DisplayName");
    }

    public static String Label_Status_ACKNOWLEDGED() {
        return holder.format("Label.Status.ACKNOWLEDGED");
    }

    /**
     * @see #Label_Status_ACKNOWLEDGED()
     */
    public static Localizable _Label_Status_ACKNOWLEDGED() {
        return new Localizable(holder, "Label.Status.ACKNOWLEDGED");
    }

    /**
     * Fewer and More each take one argument, while Same takes none. The direction is chosen by
     * picking the key, not by the sign of a number passed in.
     */
    public static String Ring_Delta_Fewer(Object arg0) {
        return holder.format("Ring.Delta.Fewer", arg0);
    }

    /**
     * @see #Ring_Delta_Fewer(Object)
     */
    public static Localizable _Ring_Delta_Fewer(Object arg0) {
        return new Localizable(holder, "Ring.Delta.Fewer", arg0);
    }

    public static String HygieneAuditorLink_Description() {
        return holder.format("HygieneAuditorLink.Description");
    }

    /**
     * @see #HygieneAuditorLink_Description()
     */
    public static Localizable _HygieneAuditorLink_Description() {
        return new Localizable(holder, "HygieneAuditorLink.Description");
    }

    /**
     * Library item types are unused_class, unreferenced and unused_variable. unreferenced has no
     * unused_ prefix, so it is easy to miss when matching these keys by pattern.
     */
    public static String Label_Type_library_unreferenced() {
        return holder.format("Label.Type.library.unreferenced");
    }

    /**
     * @see #Label_Type_library_unreferenced()
     */
    public static Localizable _Label_Type_library_unreferenced() {
        return new Localizable(holder, "Label.Type.library.unreferenced");
    }

    public static String Card_HighConfidence(Object arg0) {
        return holder.format("Card.HighConfidence", arg0);
    }

    /**
     * @see #Card_HighConfidence(Object)
     */
    public static Localizable _Card_HighConfidence(Object arg0) {
        return new Localizable(holder, "Card.HighConfidence", arg0);
    }

    /**
     * arg0 goes to {0} and arg1 to {1}. Swapping them at the call site swaps them in the text
     * without any error.
     */
    public static String Ring_Detail(Object arg0, Object arg1) {
        return holder.format("Ring.Detail", arg0, arg1);
    }

    /**
     * @see #Ring_Detail(Object, Object)
     */
    public static Localizable _Ring_Detail(Object arg0, Object arg1) {
        return new Localizable(holder, "Ring.Detail", arg0, arg1);
    }

    public static String Confidence_Note_LOW() {
        return holder.format("Confidence.Note.LOW");
    }

    /**
     * @see #Confidence_Note_LOW()
     */
    public static Localizable _Confidence_Note_LOW() {
        return new Localizable(holder, "Confidence.Note.LOW");
    }

    public static String Label_Category_SHARED_LIBRARIES() {
        return holder.format("Label.Category.SHARED_LIBRARIES");
    }

    /**
     * @see #Label_Category_SHARED_LIBRARIES()
     */
    public static Localizable _Label_Category_SHARED_LIBRARIES() {
        return new Localizable(holder, "Label.Category.SHARED_LIBRARIES");
    }

    public static String HygieneAuditorPermissions_Scan_Description() {
        return holder.format("HygieneAuditorPermissions.Scan.Description");
    }

    /**
     * @see #HygieneAuditorPermissions_Scan_Description()
     */
    public static Localizable _HygieneAuditorPermissions_Scan_Description() {
        return new Localizable(holder, "HygieneAuditorPermissions.Scan.Description");
    }

    public static String PluginsCollector_OrphanAction() {
        return holder.format("PluginsCollector.OrphanAction");
    }

    /**
     * @see #PluginsCollector_OrphanAction()
     */
    public static Localizable _PluginsCollector_OrphanAction() {
        return new Localizable(holder, "PluginsCollector.OrphanAction");
    }

    public static String Label_Type_credential_unused() {
        return holder.format("Label.Type.credential.unused");
    }

    /**
     * @see #Label_Type_credential_unused()
     */
    public static Localizable _Label_Type_credential_unused() {
        return new Localizable(holder, "Label.Type.credential.unused");
    }

    public static String Label_Collector_CANCELLED() {
        return holder.format("Label.Collector.CANCELLED");
    }

    /**
     * @see #Label_Collector_CANCELLED()
     */
    public static Localizable _Label_Collector_CANCELLED() {
        return new Localizable(holder, "Label.Collector.CANCELLED");
    }

    public static String Ring_Delta_More(Object arg0) {
        return holder.format("Ring.Delta.More", arg0);
    }

    /**
     * @see #Ring_Delta_More(Object)
     */
    public static Localizable _Ring_Delta_More(Object arg0) {
        return new Localizable(holder, "Ring.Delta.More", arg0);
    }

    public static String Label_OpenIn_credential() {
        return holder.format("Label.OpenIn.credential");
    }

    /**
     * @see #Label_OpenIn_credential()
     */
    public static Localizable _Label_OpenIn_credential() {
        return new Localizable(holder, "Label.OpenIn.credential");
    }

    public static String Ring_Title() {
        return holder.format("Ring.Title");
    }

    /**
     * @see #Ring_Title()
     */
    public static Localizable _Ring_Title() {
        return new Localizable(holder, "Ring.Title");
    }

    /**
     * HygieneAuditorConfiguration has three keys: DisplayName, WebhookPlainHttp and InvalidCron.
     * Only InvalidCron takes an argument.
     */
    public static String HygieneAuditorConfiguration_DisplayName() {
        return holder.format("HygieneAuditorConfiguration.DisplayName");
    }

    /**
     * @see #HygieneAuditorConfiguration_DisplayName()
     */
    public static Localizable _HygieneAuditorConfiguration_DisplayName() {
        return new Localizable(holder, "HygieneAuditorConfiguration.DisplayName");
    }

    /**
     * Severity has four levels, HIGH, MEDIUM, LOW and INFO, while confidence has only three. INFO
     * therefore has no Confidence label or note to pair with.
     */
    public static String Label_Severity_MEDIUM() {
        return holder.format("Label.Severity.MEDIUM");
    }

    /**
     * @see #Label_Severity_MEDIUM()
     */
    public static Localizable _Label_Severity_MEDIUM() {
        return new Localizable(holder, "Label.Severity.MEDIUM");
    }

    public static String SharedLibrariesCollector_SuggestedAction() {
        return holder.format("SharedLibrariesCollector.SuggestedAction");
    }

    /**
     * @see #SharedLibrariesCollector_SuggestedAction()
     */
    public static Localizable _SharedLibrariesCollector_SuggestedAction() {
        return new Localizable(holder, "SharedLibrariesCollector.SuggestedAction");
    }

    public static String Label_Collector_PARTIAL() {
        return holder.format("Label.Collector.PARTIAL");
    }

    /**
     * @see #Label_Collector_PARTIAL()
     */
    public static Localizable _Label_Collector_PARTIAL() {
        return new Localizable(holder, "Label.Collector.PARTIAL");
    }

    public static String HygieneAuditorPermissions_Configure_Description() {
        return holder.format("HygieneAuditorPermissions.Configure.Description");
    }

    /**
     * @see #HygieneAuditorPermissions_Configure_Description()
     */
    public static Localizable _HygieneAuditorPermissions_Configure_Description() {
        return new Localizable(holder, "HygieneAuditorPermissions.Configure.Description");
    }

    public static String Confidence_Note_HIGH() {
        return holder.format("Confidence.Note.HIGH");
    }

    /**
     * @see #Confidence_Note_HIGH()
     */
    public static Localizable _Confidence_Note_HIGH() {
        return new Localizable(holder, "Confidence.Note.HIGH");
    }

    public static String Label_Severity_INFO() {
        return holder.format("Label.Severity.INFO");
    }

    /**
     * @see #Label_Severity_INFO()
     */
    public static Localizable _Label_Severity_INFO() {
        return new Localizable(holder, "Label.Severity.INFO");
    }

    /**
     * Every Card key takes a single argument except AllClear, which takes none.
     */
    public static String Card_OfflineOver(Object arg0) {
        return holder.format("Card.OfflineOver", arg0);
    }

    /**
     * @see #Card_OfflineOver(Object)
     */
    public static Localizable _Card_OfflineOver(Object arg0) {
        return new Localizable(holder, "Card.OfflineOver", arg0);
    }

    public static String Card_UnusedVariables(Object arg0) {
        return holder.format("Card.UnusedVariables", arg0);
    }

    /**
     * @see #Card_UnusedVariables(Object)
     */
    public static Localizable _Card_UnusedVariables(Object arg0) {
        return new Localizable(holder, "Card.UnusedVariables", arg0);
    }

    public static String Label_Type_library_unused_variable() {
        return holder.format("Label.Type.library.unused_variable");
    }

    /**
     * @see #Label_Type_library_unused_variable()
     */
    public static Localizable _Label_Type_library_unused_variable() {
        return new Localizable(holder, "Label.Type.library.unused_variable");
    }

    public static String Card_NeverBuilt(Object arg0) {
        return holder.format("Card.NeverBuilt", arg0);
    }

    /**
     * @see #Card_NeverBuilt(Object)
     */
    public static Localizable _Card_NeverBuilt(Object arg0) {
        return new Localizable(holder, "Card.NeverBuilt", arg0);
    }

    /**
     * The one Ring.Delta key without an argument, for when no number needs to appear in the text.
     */
    public static String Ring_Delta_Same() {
        return holder.format("Ring.Delta.Same");
    }

    /**
     * @see #Ring_Delta_Same()
     */
    public static Localizable _Ring_Delta_Same() {
        return new Localizable(holder, "Ring.Delta.Same");
    }

    public static String AgentsCollector_SuggestedAction() {
        return holder.format("AgentsCollector.SuggestedAction");
    }

    /**
     * @see #AgentsCollector_SuggestedAction()
     */
    public static Localizable _AgentsCollector_SuggestedAction() {
        return new Localizable(holder, "AgentsCollector.SuggestedAction");
    }

    /**
     * Takes no argument, so the message cannot include the offending value. Any detail must
     * already be in the bundle text.
     */
    public static String HygieneAuditorConfiguration_WebhookPlainHttp() {
        return holder.format("HygieneAuditorConfiguration.WebhookPlainHttp");
    }

    /**
     * @see #HygieneAuditorConfiguration_WebhookPlainHttp()
     */
    public static Localizable _HygieneAuditorConfiguration_WebhookPlainHttp() {
        return new Localizable(holder, "HygieneAuditorConfiguration.WebhookPlainHttp");
    }

    public static String SharedLibrariesCollector_DisplayName() {
        return holder.format("SharedLibrariesCollector.DisplayName");
    }

    /**
     * @see #SharedLibrariesCollector_DisplayName()
     */
    public static Localizable _SharedLibrariesCollector_DisplayName() {
        return new Localizable(holder, "SharedLibrariesCollector.DisplayName");
    }

    public static String Label_Type_job_disabled() {
        return holder.format("Label.Type.job.disabled");
    }

    /**
     * @see #Label_Type_job_disabled()
     */
    public static Localizable _Label_Type_job_disabled() {
        return new Localizable(holder, "Label.Type.job.disabled");
    }

    public static String Label_Type_agent_offline() {
        return holder.format("Label.Type.agent.offline");
    }

    /**
     * @see #Label_Type_agent_offline()
     */
    public static Localizable _Label_Type_agent_offline() {
        return new Localizable(holder, "Label.Type.agent.offline");
    }

    public static String Label_Status_OPEN() {
        return holder.format("Label.Status.OPEN");
    }

    /**
     * @see #Label_Status_OPEN()
     */
    public static Localizable _Label_Status_OPEN() {
        return new Localizable(holder, "Label.Status.OPEN");
    }

    public static String Label_Type_plugin_needs_review() {
        return holder.format("Label.Type.plugin.needs_review");
    }

    /**
     * @see #Label_Type_plugin_needs_review()
     */
    public static Localizable _Label_Type_plugin_needs_review() {
        return new Localizable(holder, "Label.Type.plugin.needs_review");
    }

    public static String Label_Category_JOBS() {
        return holder.format("Label.Category.JOBS");
    }

    /**
     * @see #Label_Category_JOBS()
     */
    public static Localizable _Label_Category_JOBS() {
        return new Localizable(holder, "Label.Category.JOBS");
    }

    public static String Label_Collector_FAILED() {
        return holder.format("Label.Collector.FAILED");
    }

    /**
     * @see #Label_Collector_FAILED()
     */
    public static Localizable _Label_Collector_FAILED() {
        return new Localizable(holder, "Label.Collector.FAILED");
    }

    public static String Label_OpenIn_job() {
        return holder.format("Label.OpenIn.job");
    }

    /**
     * @see #Label_OpenIn_job()
     */
    public static Localizable _Label_OpenIn_job() {
        return new Localizable(holder, "Label.OpenIn.job");
    }

    public static String JobsCollector_SuggestedAction() {
        return holder.format("JobsCollector.SuggestedAction");
    }

    /**
     * @see #JobsCollector_SuggestedAction()
     */
    public static Localizable _JobsCollector_SuggestedAction() {
        return new Localizable(holder, "JobsCollector.SuggestedAction");
    }

    /**
     * Pill.All is the only Pill key, so it stands alone with no sibling labels here.
     */
    public static String Pill_All() {
        return holder.format("Pill.All");
    }

    /**
     * @see #Pill_All()
     */
    public static Localizable _Pill_All() {
        return new Localizable(holder, "Pill.All");
    }

    public static String Label_Category_PLUGINS() {
        return holder.format("Label.Category.PLUGINS");
    }

    /**
     * @see #Label_Category_PLUGINS()
     */
    public static Localizable _Label_Category_PLUGINS() {
        return new Localizable(holder, "Label.Category.PLUGINS");
    }

    /**
     * arg0 is placed in {0} as given. A String passes through MessageFormat unchanged, while a
     * Number would be regrouped for the locale.
     */
    public static String HygieneAuditorConfiguration_InvalidCron(Object arg0) {
        return holder.format("HygieneAuditorConfiguration.InvalidCron", arg0);
    }

    /**
     * @see #HygieneAuditorConfiguration_InvalidCron(Object)
     */
    public static Localizable _HygieneAuditorConfiguration_InvalidCron(Object arg0) {
        // Keeps arg0 with the key so the message can be produced later in the viewer's locale
        // rather than the one current when this runs.
        return new Localizable(holder, "HygieneAuditorConfiguration.InvalidCron", arg0);
    }

    public static String Label_OpenIn_agent() {
        return holder.format("Label.OpenIn.agent");
    }

    /**
     * @see #Label_OpenIn_agent()
     */
    public static Localizable _Label_OpenIn_agent() {
        return new Localizable(holder, "Label.OpenIn.agent");
    }

    public static String Label_Status_RESOLVED() {
        return holder.format("Label.Status.RESOLVED");
    }

    /**
     * @see #Label_Status_RESOLVED()
     */
    public static Localizable _Label_Status_RESOLVED() {
        return new Localizable(holder, "Label.Status.RESOLVED");
    }

    public static String Label_Severity_LOW() {
        return holder.format("Label.Severity.LOW");
    }

    /**
     * @see #Label_Severity_LOW()
     */
    public static Localizable _Label_Severity_LOW() {
        return new Localizable(holder, "Label.Severity.LOW");
    }

    /**
     * The last Card key. Like the other one-argument Card methods, it fills {0} from arg0.
     */
    public static String Card_OrphanedData(Object arg0) {
        return holder.format("Card.OrphanedData", arg0);
    }

    /**
     * @see #Card_OrphanedData(Object)
     */
    public static Localizable _Card_OrphanedData(Object arg0) {
        // Rendering through toString uses the locale current at that moment, which may differ from
        // the locale when this instance was created.
        return new Localizable(holder, "Card.OrphanedData", arg0);
    }


}

/*
 * Turns finding enums, enum-name strings, link kinds, finding type ids, scan and collector state
 * names and instants into display text for the views. Enum overloads map each constant to a
 * generated `Messages` accessor. The `String` overloads parse the name and fall back to the raw
 * text when nothing matches. The time helpers format an absolute UTC stamp or a relative phrase.
 */
package io.jenkins.plugins.hygieneauditor.ui;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Util;

import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Status;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Resolves finding enums to localized display text.
 */
public final class Labels {

    private Labels() {}

    @NonNull
    public static String category(@NonNull Category c) {
        // The switch expressions have no default, so adding a constant to the enum without a case
        // here fails compilation instead of showing a blank label.
        return switch (c) {
            case JOBS -> Messages.Label_Category_JOBS();
            case AGENTS -> Messages.Label_Category_AGENTS();
            case CREDENTIALS -> Messages.Label_Category_CREDENTIALS();
            case SHARED_LIBRARIES -> Messages.Label_Category_SHARED_LIBRARIES();
            case PLUGINS -> Messages.Label_Category_PLUGINS();
        };
    }

    @NonNull
    public static String severity(@NonNull Severity severity) {
        return switch (severity) {
            case INFO -> Messages.Label_Severity_INFO();
            case LOW -> Messages.Label_Severity_LOW();
            case MEDIUM -> Messages.Label_Severity_MEDIUM();
            case HIGH -> Messages.Label_Severity_HIGH();
        };
    }

    @NonNull
    public static String confidence(@NonNull Confidence c) {
        return switch (c) {
            case LOW -> Messages.Label_Confidence_LOW();
            case MEDIUM -> Messages.Label_Confidence_MEDIUM();
            case HIGH -> Messages.Label_Confidence_HIGH();
        };
    }

    @NonNull
    public static String status(@NonNull Status status) {
        return switch (status) {
            case OPEN -> Messages.Label_Status_OPEN();
            case ACKNOWLEDGED -> Messages.Label_Status_ACKNOWLEDGED();
            case IGNORED -> Messages.Label_Status_IGNORED();
            case RESOLVED -> Messages.Label_Status_RESOLVED();
        };
    }

    /** Lenient variants for callers holding enum name strings; unknown names are returned unchanged. */
    @NonNull
    public static String category(@NonNull String name) {
        try {
            // `valueOf` matches the exact, case-sensitive constant name, so "jobs" or " JOBS" is
            // returned unchanged rather than translated.
            return category(Category.valueOf(name));
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    @NonNull
    public static String severity(@NonNull String name) {
        try {
            return severity(Severity.valueOf(name));
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    @NonNull
    public static String confidence(@NonNull String name) {
        try {
            return confidence(Confidence.valueOf(name));
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    @NonNull
    public static String status(@NonNull String name) {
        try {
            return status(Status.valueOf(name));
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    /** Localized "where the subject is managed" hint for a link kind (falls back to the library hint). */
    @NonNull
    public static String openIn(@NonNull String key) {
        // `SubjectLinks` produces the kind "library" for every library subject, and it reaches
        // this default branch, as does any unrecognized kind.
        return switch (key) {
            case "job" -> Messages.Label_OpenIn_job();
            case "agent" -> Messages.Label_OpenIn_agent();
            case "credential" -> Messages.Label_OpenIn_credential();
            case "plugin" -> Messages.Label_OpenIn_plugin();
            case "plugin_data" -> Messages.Label_OpenIn_plugin_data();
            default -> Messages.Label_OpenIn_library();
        };
    }

    /** Localized short label for a finding type (falls back to the raw id). */
    @NonNull
    public static String type(@NonNull String type) {
        // Ids are matched exactly, so an unknown or misspelled type such as "job.foo" is shown as
        // the raw id.
        return switch (type) {
            case "job.never_built" -> Messages.Label_Type_job_never_built();
            case "job.stale" -> Messages.Label_Type_job_stale();
            case "job.disabled" -> Messages.Label_Type_job_disabled();
            case "agent.offline" -> Messages.Label_Type_agent_offline();
            case "credential.unused" -> Messages.Label_Type_credential_unused();
            case "library.unreferenced" -> Messages.Label_Type_library_unreferenced();
            case "library.unused_variable" -> Messages.Label_Type_library_unused_variable();
            case "library.unused_class" -> Messages.Label_Type_library_unused_class();
            case "plugin.orphaned_data" -> Messages.Label_Type_plugin_orphaned_data();
            case "plugin.needs_review" -> Messages.Label_Type_plugin_needs_review();
            default -> type;
        };
    }

    /** Localized scan state (falls back to the raw name). */
    @NonNull
    public static String scanState(@NonNull String name) {
        // Scan states use "COMPLETED" while collector statuses below use "COMPLETE", and "PARTIAL"
        // maps to a different message in each, so the two helpers are not interchangeable.
        return switch (name) {
            case "COMPLETED" -> Messages.Label_Scan_COMPLETED();
            case "PARTIAL" -> Messages.Label_Scan_PARTIAL();
            case "CANCELLED" -> Messages.Label_Scan_CANCELLED();
            default -> name;
        };
    }

    /** Localized collector status (falls back to the raw name). */
    @NonNull
    public static String collectorStatus(@NonNull String name) {
        return switch (name) {
            case "COMPLETE" -> Messages.Label_Collector_COMPLETE();
            case "PARTIAL" -> Messages.Label_Collector_PARTIAL();
            case "FAILED" -> Messages.Label_Collector_FAILED();
            case "SKIPPED" -> Messages.Label_Collector_SKIPPED();
            case "CANCELLED" -> Messages.Label_Collector_CANCELLED();
            default -> name;
        };
    }

    /**
     * The zone is required because an `Instant` carries no calendar fields, and formatting one
     * without a zone throws. The formatter is immutable, so one shared instance serves every call.
     * Seconds are dropped from the output.
     */
    private static final DateTimeFormatter SHORT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    /** Compact absolute UTC timestamp. */
    @NonNull
    public static String shortTime(@NonNull Instant t) {
        return SHORT.format(t);
    }

    /** Relative "time ago" phrase for {@code t}; anything under ten seconds reads as "just now". */
    @NonNull
    public static String ago(@NonNull Instant t) {
        // Clamping at zero makes an instant in the future, such as one from clock skew, read as
        // "just now" instead of a negative span.
        long millis = Math.max(0, System.currentTimeMillis() - t.toEpochMilli());
        if (millis < 10_000) {
            return Messages.Time_JustNow();
        }
        // For example, 90,000 ms is past the 10,000 ms cutoff, so the span is formatted by
        // `Util.getTimeSpanString` and wrapped in the `Time_Ago` message.
        return Messages.Time_Ago(Util.getTimeSpanString(millis));
    }
}

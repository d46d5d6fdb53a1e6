/*
 * Holds an already rendered removal plan, its item count and its download URL for the Stapler
 * views. From the plan format it derives a lowercase format name and a download file name. The
 * values are fixed at construction and exposed only through getters.
 */
package io.jenkins.plugins.hygieneauditor.ui;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.export.RemovalPlan;

import java.util.Locale;

import jenkins.security.stapler.StaplerAccessibleType;

/**
 * View model for the rendered removal plan the Stapler views display.
 */
@StaplerAccessibleType
public final class RemovalPlanView {

    private final RemovalPlan.Format format;
    /**
     * Stored as given; it is not checked against the contents of `text`.
     */
    private final int count;
    private final String text;
    private final String downloadUrl;

    public RemovalPlanView(@NonNull RemovalPlan.Format format, int count,
                           @NonNull String text, @NonNull String downloadUrl) {
        this.format = format;
        this.count = count;
        this.text = text;
        this.downloadUrl = downloadUrl;
    }

    public String getFormatName() {
        // `Locale.ROOT` keeps the lowercasing the same under every default locale, for example
        // avoiding the Turkish dotless i.
        return format.name().toLowerCase(Locale.ROOT);
    }

    public String getFileName() {
        // The extension comes from the format, so every format shares the same base name.
        return "hygiene-removal-plan." + format.extension();
    }

    public int getCount() {
        return count;
    }

    public String getText() {
        return text;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}

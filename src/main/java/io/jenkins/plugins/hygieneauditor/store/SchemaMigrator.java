/*
 * Upgrades a parsed JSON document one version at a time. For each version from current up to
 * target minus one, it uses the first supplied Step whose from() equals that version. A step may
 * mutate and return the same object or return a new one; the version stamp goes onto whatever it
 * returns. A newer file is rejected before any step runs, and a gap in the steps aborts with an
 * IOException, possibly after earlier steps have already changed root.
 */
package io.jenkins.plugins.hygieneauditor.store;

import com.google.gson.JsonObject;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.List;

/**
 * Per-file schema migration for JSON data files: forward-only, one step per version bump, a no-op
 * on a file already at the target. A file newer than the target is refused.
 */
public final class SchemaMigrator {

    private SchemaMigrator() {}

    /** One forward migration step: rewrites a v{@link #from()} document to v{@code from()+1}. */
    public interface Step {
        /** The version this step upgrades from. */
        int from();

        /** Rewrites {@code doc} and returns the upgraded document. */
        @NonNull
        JsonObject apply(@NonNull JsonObject doc);
    }

    /**
     * Migrates {@code root} from {@code current} to {@code target} by applying {@link Step}s in
     * order, stamping the new {@code schemaVersion} after each step. Returns {@code root} unchanged
     * when already at {@code target}.
     *
     * @throws UnsupportedSchemaException if {@code current} is newer than {@code target}
     * @throws IOException if a needed step is missing
     */
    @NonNull
    public static JsonObject migrate(@NonNull JsonObject root, int current, int target, @NonNull List<Step> steps)
            throws IOException {
        if (current > target) {
            throw new UnsupportedSchemaException(
                    "Data file schema " + current + " is newer than supported schema " + target);
        }
        JsonObject doc = root;
        // Example: current 1 and target 3 need steps with from 1 and from 2, after which
        // schemaVersion reads 3. When current equals target, the loop does not run and root comes
        // back as is.
        for (int v = current; v < target; v++) {
            int from = v;
            // If several steps share a from value, the first in list order wins.
            Step step = steps.stream()
                    .filter(s -> s.from() == from)
                    .findFirst()
                    .orElseThrow(() -> new IOException("No migration from schema " + from));
            doc = step.apply(doc);
            doc.addProperty("schemaVersion", v + 1);
        }
        return doc;
    }
}

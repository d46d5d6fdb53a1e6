/*
 * Combines ignore rules with OR: a finding is exempt as soon as any rule matches, checked in list
 * order, and NONE exempts nothing. The rule list is copied at construction, so later changes to
 * the caller's list have no effect.
 */
package io.jenkins.plugins.hygieneauditor.policy;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.model.Finding;

import java.util.List;

/**
 * A set of {@link IgnoreRule}s answering one question: is this finding exempt?
 * Immutable.
 */
public final class IgnorePolicy {

    public static final IgnorePolicy NONE = new IgnorePolicy(List.of());

    private final List<IgnoreRule> rules;

    public IgnorePolicy(@NonNull List<IgnoreRule> rules) {
        this.rules = List.copyOf(rules);
    }

    public boolean isExempt(@NonNull Finding f) {
        for (IgnoreRule r : rules) {
            if (r.matches(f)) {
                return true;
            }
        }
        return false;
    }
}

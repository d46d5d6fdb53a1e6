/*
 * Wraps a subject name for one ignore-rule regex match and gives it a time budget. Every character
 * the matcher reads checks the deadline, so a pattern that backtracks without end stops with
 * MatchTimeoutException instead of holding the scan. Sub-sequences share the same deadline.
 */
package io.jenkins.plugins.hygieneauditor.policy;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * A {@link CharSequence} that refuses to be read after its deadline.
 */
final class DeadlineCharSequence implements CharSequence {

    /** Thrown by {@link #charAt} once the time budget is spent. */
    static final class MatchTimeoutException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        MatchTimeoutException() {
            super("Regular expression match timed out", null, false, false);
        }
    }

    private final CharSequence inner;
    private final long deadlineNanos;

    /** Allows reading {@code inner} for {@code timeoutMillis} from now. */
    DeadlineCharSequence(@NonNull CharSequence inner, long timeoutMillis) {
        this(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis), inner);
    }

    private DeadlineCharSequence(long deadlineNanos, CharSequence inner) {
        this.inner = inner;
        this.deadlineNanos = deadlineNanos;
    }

    @Override
    public char charAt(int index) {
        // Compared as a difference, so the check stays right when nanoTime wraps around.
        if (System.nanoTime() - deadlineNanos > 0) {
            throw new MatchTimeoutException();
        }
        return inner.charAt(index);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new DeadlineCharSequence(deadlineNanos, inner.subSequence(start, end));
    }

    @Override
    @NonNull
    public String toString() {
        return inner.toString();
    }
}

/*
 * DeadlineCharSequence wraps a string with a time budget in milliseconds: reads within the budget
 * work normally, and any read after it ends throws MatchTimeoutException, including reads through
 * a subsequence taken before then. The second test shows that a subject regex that backtracks
 * without end is stopped, and that IgnoreRule treats the timeout as no match instead of passing
 * the exception on.
 */
package io.jenkins.plugins.hygieneauditor.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jenkins.plugins.hygieneauditor.model.Category;
import io.jenkins.plugins.hygieneauditor.model.Confidence;
import io.jenkins.plugins.hygieneauditor.model.Finding;
import io.jenkins.plugins.hygieneauditor.model.FindingCandidate;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.model.Subject;

import java.time.Instant;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DeadlineCharSequenceTest {

    /**
     * The nested quantifier forces the matcher to try every way of splitting the a's, and the
     * final $ never matches because the subject ends in "!", so the search does not end on its
     * own.
     */
    private static final String RUNAWAY = "(.*a){20}$";
    private static final String SUBJECT = "a".repeat(28) + "!";

    @Test
    void readsWithinTheBudgetAndStopsAfterIt() throws InterruptedException {
        // With a 1000 ms budget, "job$" is found in "folder/job", and characters 7 to 10 read
        // "job".
        DeadlineCharSequence s = new DeadlineCharSequence("folder/job", 1_000);
        assertTrue(Pattern.compile("job$").matcher(s).find());
        assertEquals("job", s.subSequence(7, 10).toString());

        // A 1 ms budget followed by a 5 ms sleep leaves both the sequence and its earlier
        // subsequence past their deadline.
        DeadlineCharSequence late = new DeadlineCharSequence("abc", 1);
        CharSequence tail = late.subSequence(1, 3);
        Thread.sleep(5);
        assertThrows(DeadlineCharSequence.MatchTimeoutException.class, () -> late.charAt(0));
        assertThrows(DeadlineCharSequence.MatchTimeoutException.class, () -> tail.charAt(0));
    }

    @Test
    void aRunawaySubjectRegexStopsAndCountsAsNoMatch() {
        long t0 = System.nanoTime();
        assertThrows(DeadlineCharSequence.MatchTimeoutException.class,
                () -> Pattern.compile(RUNAWAY).matcher(new DeadlineCharSequence(SUBJECT, 50)).find());
        // The rule's subject pattern is the runaway regex, and the finding's subject name is the
        // string that sets it off.
        IgnoreRule rule = new IgnoreRule(null);
        rule.setSubject(RUNAWAY);
        Finding f = Finding.observed(new FindingCandidate("job.stale", Category.JOBS,
                Subject.of("job", SUBJECT, null), Severity.LOW, Confidence.LOW, List.of(), "x"), "jobs", Instant.now());
        assertFalse(rule.matches(f));
        // The whole test must finish within 5 seconds, which is only possible if the match was cut
        // short.
        assertTrue(System.nanoTime() - t0 < 5_000_000_000L, "the match was not stopped");
    }
}

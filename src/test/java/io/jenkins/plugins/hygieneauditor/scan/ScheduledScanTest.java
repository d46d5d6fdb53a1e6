/*
 * HygieneScanPeriodicWork runs every 5 minutes, and each tick(now) starts a scan if an occurrence
 * of the configured cron lines falls between the previous tick and now. The first tick only
 * records the window start, and no scan is started during quiet-down, while a scan is running, or
 * with an empty cron. The second test checks dueBetween directly for comments, invalid lines, hash
 * forms and @daily.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.store.FindingStoreHolder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ScheduledScanTest extends HostTest {

    /**
     * A fixed instant at 10:00 in the system time zone, so the hours and minutes built from it
     * line up with the cron fields.
     */
    private static final ZonedDateTime TEN = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.systemDefault());

    private static Instant at(int hour, int minute) {
        return TEN.withHour(hour).withMinute(minute).toInstant();
    }

    @Test
    void thePeriodicWorkStartsAScanOncePerOccurrence() throws Exception {
        HygieneScanPeriodicWork work = ExtensionList.lookupSingleton(HygieneScanPeriodicWork.class);
        assertEquals(TimeUnit.MINUTES.toMillis(5), work.getRecurrencePeriod());
        config().setScanCron("# hourly\n0 * * * *");
        // The tick at 10:58 opens the window; the tick at 11:03 covers the 11:00 occurrence and
        // starts a scan.
        assertFalse(work.tick(at(10, 58)), "the first poll only primes the window");
        assertTrue(work.tick(at(11, 3)));
        assertEquals("scheduled", awaitScan().trigger());
        // The window from 11:03 to 11:08 holds no new occurrence.
        assertFalse(work.tick(at(11, 8)), "the same occurrence again");

        j.doQuietDown();
        // The 12:00 occurrence falls in this window, but quiet-down keeps the scan from starting.
        assertFalse(work.tick(at(12, 1)));
        j.doCancelQuietDown();
        // Holding the store's monitor keeps the manually started scan running while the 13:00
        // occurrence passes.
        synchronized (FindingStoreHolder.get().store()) {
            startScan();
            assertFalse(work.tick(at(13, 1)), "a scan is running");
        }
        awaitScan();
        config().setScanCron("");
        assertFalse(work.tick(at(14, 1)));
    }

    private static void startScan() throws Exception {
        assertEquals(202, serve("POST", null, (req, rsp) -> link().doScan("", false)).getStatus());
    }

    @Test
    void windowsFollowTheCronLinesHashFormsIncluded() {
        long ten = at(10, 0).toEpochMilli();
        long min = 60_000L;
        // An occurrence at the window's end counts and one at its start does not: 10:00 is due in
        // (9:55, 10:00] but not in (10:00, 10:05].
        assertTrue(HygieneScanPeriodicWork.dueBetween("0 * * * *", ten - 5 * min, ten));
        assertFalse(HygieneScanPeriodicWork.dueBetween("0 * * * *", ten, ten + 5 * min));
        // The line that does not parse is skipped and the second line still makes 10:00 due; a
        // text of only whitespace has no occurrence.
        assertTrue(HygieneScanPeriodicWork.dueBetween("not a cron\n0 10 * * *", ten - min, ten));
        assertFalse(HygieneScanPeriodicWork.dueBetween("  \n", ten - min, ten));
        int due = 0;
        // Twelve 5-minute windows cover one hour, and H resolves to one fixed minute, so exactly
        // one window is due.
        for (int i = 0; i < 12; i++) {
            if (HygieneScanPeriodicWork.dueBetween("H * * * *", ten + i * 5 * min, ten + (i + 1) * 5 * min)) {
                due++;
            }
        }
        assertEquals(1, due, "H fires once an hour");
        assertTrue(HygieneScanPeriodicWork.dueBetween("@daily", ten - 24 * 60 * min, ten));
    }
}

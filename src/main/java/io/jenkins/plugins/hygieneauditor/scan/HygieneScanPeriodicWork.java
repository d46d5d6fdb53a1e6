/*
 * Fires the scheduled scan by polling every five minutes and checking whether the configured cron
 * spec has an occurrence in the window since the previous poll. If so, it asks ScanService to
 * start an all-category scan with trigger "scheduled". The only state carried between polls is the
 * previous poll instant. A failed or refused start is logged and never retried, because the window
 * has already moved on.
 */
package io.jenkins.plugins.hygieneauditor.scan;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.AsyncPeriodicWork;
import hudson.model.TaskListener;
import hudson.scheduler.CronTab;
import hudson.scheduler.Hash;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;

import java.io.IOException;
import java.time.Instant;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

/**
 * The scheduled scan.
 *
 * <p>Schedule semantics are cron-elapsed-window: a scan starts when a cron
 * occurrence falls between the previous tick and now, and is skipped (never
 * dog-piled) when a scan is already running. The plugin evaluates the cron line
 * itself via the Jenkins cron utilities, pinned to the system time zone.
 */
@Extension
public class HygieneScanPeriodicWork extends AsyncPeriodicWork {

    private static final Logger LOGGER = Logger.getLogger(HygieneScanPeriodicWork.class.getName());

    /**
     * The poll interval also caps how often scans can run. A cron spec that fires every minute
     * still starts at most one scan per five-minute window.
     */
    private static final long TICK_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** Last tick instant; -1 until the first tick, so startup backlog never scans. */
    private long lastCheckedMillis = -1;

    public HygieneScanPeriodicWork() {
        super("Hygiene Auditor scheduled scan");
    }

    @Override
    public long getRecurrencePeriod() {
        return TICK_MILLIS;
    }

    @Override
    protected void execute(@NonNull TaskListener listener) throws IOException, InterruptedException {
        // Always reads the real clock. Tests call tick directly with chosen instants.
        tick(Instant.now());
    }

    /**
     * Testable tick body. The first tick only primes the window; afterwards a
     * scan starts when a cron occurrence lies in (previous, now], no scan is
     * already running, and the instance is not quieting down or terminating.
     *
     * @return whether a scan was started
     */
    synchronized boolean tick(Instant now) {
        long nowMillis = now.toEpochMilli();
        long previous = lastCheckedMillis;
        // The window advances before any other check, so a poll that returns early (quieting down,
        // not due, start refused) drops its occurrences rather than carrying them into the next
        // window.
        lastCheckedMillis = nowMillis;
        // A first call at 10:00 only records 10:00. A second call at 10:05 then checks the window
        // (10:00, 10:05].
        if (previous < 0) {
            return false;
        }
        Jenkins j = Jenkins.get();
        if (j.isQuietingDown() || j.isTerminating()) {
            return false;
        }
        // The cron spec is read on every poll, so configuration edits take effect at the next poll
        // without a restart.
        String cron = HygieneAuditorConfiguration.get().getScanCron();
        if (!dueBetween(cron, previous, nowMillis)) {
            return false;
        }
        try {
            // An empty category set selects every category.
            ScanService.get().start(new ScanRequest(Set.of(), "scheduled"));
            return true;
        } catch (ScanAlreadyRunningException e) {
            LOGGER.log(Level.INFO, "Scheduled hygiene scan skipped: a scan is already running");
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Scheduled hygiene scan could not start: {0}", e.getClass().getName());
        }
        return false;
    }

    /**
     * Whether any line of the cron spec has an occurrence in (fromMillis, toMillis].
     * Lines follow Jenkins cron semantics ({@code H} hashing with a stable seed).
     * A malformed line is ignored.
     */
    static boolean dueBetween(String spec, long fromMillis, long toMillis) {
        // Null or blank specs are never due, which turns scheduling off.
        if (spec == null || spec.isBlank()) {
            return false;
        }
        // Counts every physical line, including comments and blanks, so the number given to
        // CronTab matches the line's position in the spec.
        int line = 0;
        for (String l : spec.split("\\R")) {
            line++;
            String t = l.trim();
            // Blank lines and lines starting with "#" are ignored.
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            try {
                // The fixed seed makes H fields resolve to the same minutes on every poll and
                // across restarts, so occurrences stay put.
                CronTab tab = new CronTab(t, line, Hash.from("hygiene-auditor"));
                // Occurrences are computed in the JVM default time zone.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.setTimeInMillis(toMillis);
                Calendar floor = tab.floor(cal); // latest occurrence at or before toMillis
                // Strictly later than fromMillis and at or before toMillis. For "0 * * * *", the
                // window (10:55, 11:00] has floor 11:00, which is due. The next window (11:00,
                // 11:05] has floor 11:00 again, which is not due, so the boundary occurrence fires
                // once.
                if (floor != null && floor.getTimeInMillis() > fromMillis) {
                    return true;
                }
            } catch (RuntimeException e) {
                // Any runtime failure while parsing or evaluating skips only this line, and the
                // other lines are still checked.
                LOGGER.log(Level.FINE, "Ignoring invalid cron line {0}", line);
            }
        }
        return false;
    }
}

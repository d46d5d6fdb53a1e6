/*
 * Stand-in for Jenkins core's hudson.scheduler.CronTab: one line of a Jenkins cron spec, with the
 * H forms and @-aliases resolved through the Hash, evaluated by cron-utils as a Unix cron.
 */
package hudson.scheduler;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves each H form to concrete values from the hash, then has cron-utils evaluate the result
 * as Unix cron, unlike Jenkins, which parses with its own grammar.
 */
public final class CronTab {

    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));
    private static final Map<String, String> ALIASES = Map.of(
            "@yearly", "H H H H *", "@annually", "H H H H *", "@monthly", "H H H * *",
            "@weekly", "H H * * H", "@daily", "H H * * *", "@midnight", "H H(0-2) * * *", "@hourly", "H * * * *");
    /** The range an H in each field is hashed into: minute, hour, day of month, month, day of week. */
    private static final int[][] H_RANGE = {{0, 59}, {0, 23}, {1, 28}, {1, 12}, {0, 6}};
    private static final Pattern H_FORM = Pattern.compile("H(?:\\((\\d+)-(\\d+)\\))?(?:/(\\d+))?");

    private final String minuteField;
    private final ExecutionTime time;

    public CronTab(String format, int line, Hash hash) {
        String spec = ALIASES.getOrDefault(format.trim(), format.trim());
        String[] fields = spec.split("\\s+");
        if (fields.length != 5) {
            throw new IllegalArgumentException("line " + line + ": expected 5 fields but found " + fields.length);
        }
        List<String> resolved = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // A null hash fails at the first H, unlike Jenkins, where null means no spreading.
            resolved.add(resolveHash(fields[i], H_RANGE[i], hash, line));
        }
        this.minuteField = fields[0];
        try {
            this.time = ExecutionTime.forCron(PARSER.parse(String.join(" ", resolved)).validate());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("line " + line + ": " + e.getMessage(), e);
        }
    }

    private static String resolveHash(String field, int[] range, Hash hash, int line) {
        List<String> parts = new ArrayList<>();
        for (String part : field.split(",", -1)) {
            if (!part.startsWith("H")) {
                parts.add(part);
                continue;
            }
            Matcher m = H_FORM.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("line " + line + ": invalid hash form '" + part + "'");
            }
            int lo = m.group(1) == null ? range[0] : Integer.parseInt(m.group(1));
            int hi = m.group(1) == null ? range[1] : Integer.parseInt(m.group(2));
            if (hi < lo) {
                throw new IllegalArgumentException("line " + line + ": empty range in '" + part + "'");
            }
            if (m.group(3) == null) {
                parts.add(Integer.toString(lo + hash.next(hi - lo + 1)));
            } else {
                int step = Integer.parseInt(m.group(3));
                if (step < 1) {
                    throw new IllegalArgumentException("line " + line + ": step must be positive in '" + part + "'");
                }
                parts.add((lo + hash.next(Math.min(step, hi - lo + 1))) + "-" + hi + "/" + step);
            }
        }
        return String.join(",", parts);
    }

    /** The latest occurrence at or before {@code c}, or null when there is none. */
    public Calendar floor(Calendar c) {
        ZonedDateTime t = ZonedDateTime.ofInstant(c.toInstant(), c.getTimeZone().toZoneId())
                .truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime hit = time.isMatch(t) ? t : time.lastExecution(t).orElse(null);
        return hit == null ? null : GregorianCalendar.from(hit);
    }

    /** Advice for a line that fires every minute, or null. */
    public String checkSanity() {
        // Only the every-minute case is flagged, unlike Jenkins, which also suggests H over a
        // fixed minute.
        if (minuteField.equals("*") || minuteField.equals("*/1")) {
            return "This schedule runs every minute. Did you mean 'H * * * *', once an hour?";
        }
        return null;
    }
}

/*
 * Renders scan history as one inline SVG string: a filled area and line for total open findings, a
 * line for HIGH-severity open findings, axis and gridlines, start and end dates, and endpoint dots
 * with the latest counts. The Y range is rounded up by `niceCeiling`. `yOf` maps counts to pixels
 * and `points` spreads entries evenly across the plot width, both using the geometry of the chosen
 * `Dims`. Fewer than two entries yields an empty string.
 */
package io.jenkins.plugins.hygieneauditor.ui;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.hygieneauditor.Messages;
import io.jenkins.plugins.hygieneauditor.store.ScanHistoryEntry;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Inline SVG rendering of scan history. The SVG is self-contained (title/desc, explicit viewBox) and is
 * returned as markup.
 */
public final class TrendChart {

    /** Chart geometry for the full and the compact size. */
    private record Dims(int w, int h, int left, int right, int top, int bottom, boolean ticks) {}

    /**
     * The full plot spans x 40 to 664 and y 14 to 226. The wider right margin leaves room for the
     * value labels beside the endpoint dots.
     */
    private static final Dims FULL = new Dims(720, 260, 40, 56, 14, 34, true);
    /**
     * The compact plot spans x 8 to 320 and y 10 to 124. Its left margin is narrow because no tick
     * labels are drawn there.
     */
    private static final Dims COMPACT = new Dims(360, 150, 8, 40, 10, 26, false);

    /**
     * Dates are formatted in UTC, matching `Labels.shortTime`.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);

    private TrendChart() {}

    /** Full-size trend chart. */
    @NonNull
    public static String render(@NonNull List<ScanHistoryEntry> history) {
        return render(history, false);
    }

    /** Trend chart; {@code compact==true} renders it smaller, without gridlines and tick labels. */
    @NonNull
    public static String render(@NonNull List<ScanHistoryEntry> history, boolean compact) {
        // Besides the reason given, two points are needed because `points` divides by n - 1.
        if (history.size() < 2) {
            return ""; // one point is not a trend
        }
        Dims d = compact ? COMPACT : FULL;
        // Plot at most the last 120 entries.
        List<ScanHistoryEntry> pts = history.size() > 120
                ? history.subList(history.size() - 120, history.size())
                : history;
        // `max` starts at 1, so an all-zero history still gets a positive ceiling and `yOf` never
        // divides by zero.
        int max = 1;
        for (ScanHistoryEntry e : pts) {
            max = Math.max(max, e.totalOpen());
        }
        // For example, a maximum of 37 rounds to 40, 130 rounds to 200 and 7 rounds to 8.
        int top = niceCeiling(max);
        ScanHistoryEntry last = pts.get(pts.size() - 1);
        int lastTotal = last.totalOpen();
        // A missing "HIGH" key counts as zero.
        int lastHigh = last.openBySeverity().getOrDefault("HIGH", 0);

        int x0 = d.left();
        int x1 = d.w() - d.right();
        int yBase = d.h() - d.bottom();

        // The initial capacity only pre-sizes the buffer; longer output simply grows it.
        StringBuilder sb = new StringBuilder(3072);
        sb.append("<svg class=\"ha-trend").append(compact ? " ha-trend-compact" : "")
                .append("\" role=\"img\" viewBox=\"0 0 ").append(d.w()).append(' ').append(d.h())
                .append("\" aria-labelledby=\"ha-trend-t ha-trend-d\">");
        sb.append("<title id=\"ha-trend-t\">").append(Messages.Trend_Title()).append("</title>");
        sb.append("<desc id=\"ha-trend-d\">")
                .append(Messages.Trend_Desc(pts.size(), lastTotal, lastHigh))
                .append("</desc>");

        // Baseline axis; gridlines at 50%/100% of the rounded ceiling and tick labels only on the full chart.
        for (int i = 0; i <= 2; i++) {
            // For a ceiling of 40 this gives 0, 20 and 40. The ceiling is always even, so the
            // middle value is exact.
            int v = top * i / 2;
            // The compact chart keeps only the i == 0 baseline.
            if (i > 0 && !d.ticks()) {
                continue;
            }
            double y = yOf(d, v, top);
            sb.append("<line class=\"").append(i == 0 ? "ha-axis" : "ha-grid").append("\" x1=\"").append(x0)
                    .append("\" y1=\"").append(fmt(y)).append("\" x2=\"").append(x1).append("\" y2=\"")
                    .append(fmt(y)).append("\"/>");
            if (d.ticks()) {
                // Each label is right-aligned 8 units left of the plot, and the +4 roughly centres
                // the text vertically on its line.
                sb.append("<text class=\"ha-label\" x=\"").append(x0 - 8).append("\" y=\"")
                        .append(fmt(y + 4)).append("\" text-anchor=\"end\">").append(v).append("</text>");
            }
        }
        // X endpoints: first and last calendar day.
        sb.append("<text class=\"ha-label\" x=\"").append(x0).append("\" y=\"").append(d.h() - 8).append("\">")
                .append(DAY.format(pts.get(0).end())).append("</text>");
        // The right date label is end-anchored so it ends at x1 instead of overflowing the right
        // margin.
        sb.append("<text class=\"ha-label\" x=\"").append(x1).append("\" y=\"").append(d.h() - 8)
                .append("\" text-anchor=\"end\">").append(DAY.format(last.end())).append("</text>");

        // Total series: area fill plus line.
        sb.append("<polygon class=\"ha-area\" points=\"").append(fmt(x0)).append(',').append(yBase)
                .append(' ').append(points(d, pts, top, false)).append(fmt(x1)).append(',').append(yBase)
                .append("\"/>");
        // These are the same total points as the polygon above, which adds baseline corners at x0
        // and x1 so its fill closes down to the axis.
        sb.append("<polyline class=\"ha-line-total\" fill=\"none\" points=\"")
                .append(points(d, pts, top, false)).append("\"/>");
        // HIGH-severity series as its own line.
        sb.append("<polyline class=\"ha-line-high\" fill=\"none\" points=\"")
                .append(points(d, pts, top, true)).append("\"/>");

        // Right-edge endpoint dots with the current counts next to them.
        double yTotal = yOf(d, lastTotal, top);
        // The dots sit at x1, the last plotted x position, so they lie on the series ends.
        double yHigh = yOf(d, lastHigh, top);
        sb.append("<circle class=\"ha-dot-total\" cx=\"").append(x1).append("\" cy=\"").append(fmt(yTotal))
                .append("\" r=\"4\"/>");
        sb.append("<text class=\"ha-value\" x=\"").append(x1 + 9).append("\" y=\"").append(fmt(yTotal + 4))
                .append("\">").append(lastTotal).append("</text>");
        sb.append("<circle class=\"ha-dot-high\" cx=\"").append(x1).append("\" cy=\"").append(fmt(yHigh))
                .append("\" r=\"4\"/>");
        // For example, on the full chart with a ceiling of 40, a total of 20 sits at y 120.0 and a
        // HIGH count of 18 sits at y 130.6. The gap is 10.6, so the HIGH label is omitted.
        if (Math.abs(yHigh - yTotal) > 14) { // suppress the HIGH label when it would overlap the TOTAL one
            sb.append("<text class=\"ha-value ha-value-high\" x=\"").append(x1 + 9).append("\" y=\"")
                    .append(fmt(yHigh + 4)).append("\">").append(lastHigh).append("</text>");
        }

        sb.append("</svg>");
        return sb.toString();
    }

    /** Round the Y ceiling up to an even {1,2,4,6,8,10}×10^k value, so the 50% grid value is an integer. */
    static int niceCeiling(int max) {
        // Any maximum of 2 or less shares the smallest even ceiling.
        if (max <= 2) {
            return 2;
        }
        int pow = 1;
        // This finds the largest power of ten not above `max`, for example 10 for 37 and 100 for
        // 130.
        while (pow * 10 <= max) {
            pow *= 10;
        }
        for (int step : new int[]{1, 2, 4, 6, 8, 10}) {
            // The step 1 × pow is even only when pow ≥ 10, so for maxima 3 to 9 the first even
            // candidate is 2, 4, 6, 8 or 10.
            if (step * pow >= max && (step * pow) % 2 == 0) {
                return step * pow;
            }
        }
        return 10 * pow;
    }

    private static double yOf(Dims d, int value, int top) {
        // A value of 0 maps to the baseline and `top` maps to the top margin. On the full chart,
        // 20 of 40 maps to 226 − 212 × 20 / 40 = 120.0.
        return d.h() - d.bottom() - (double) (d.h() - d.bottom() - d.top()) * value / top;
    }

    private static String points(Dims d, List<ScanHistoryEntry> pts, int top, boolean high) {
        StringBuilder sb = new StringBuilder();
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            ScanHistoryEntry e = pts.get(i);
            int v = high ? e.openBySeverity().getOrDefault("HIGH", 0) : e.totalOpen();
            // The first entry lands on the left margin and the last on the right margin. With
            // three entries on the full chart, x is 40, 352 and 664.
            double x = d.left() + (double) (d.w() - d.right() - d.left()) * i / (n - 1);
            sb.append(fmt(x)).append(',').append(fmt(yOf(d, v, top))).append(' ');
        }
        return sb.toString();
    }

    private static String fmt(double d) {
        // `Locale.ROOT` guarantees a '.' decimal separator, because a comma from locales such as
        // German would corrupt the SVG coordinate lists.
        return String.format(Locale.ROOT, "%.1f", d);
    }
}

/*
 * Stand-in for Jenkins core's hudson.Util: URL path encoding and human-readable time spans.
 */
package hudson;

import java.nio.charset.StandardCharsets;

public final class Util {

    private Util() {}

    /** Percent-encodes every byte outside the unreserved URL characters. */
    public static String rawEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** The span in its two largest units, such as "3 days 4 hr" or "1 min 30 sec". */
    public static String getTimeSpanString(long millis) {
        long[] sizes = {365L * 86_400_000L, 30L * 86_400_000L, 86_400_000L, 3_600_000L, 60_000L, 1_000L};
        String[] units = {"yr", "mo", "days", "hr", "min", "sec"};
        for (int i = 0; i < sizes.length; i++) {
            if (millis >= sizes[i]) {
                String s = millis / sizes[i] + " " + units[i];
                long rest = millis % sizes[i];
                return i + 1 < sizes.length && rest >= sizes[i + 1]
                        ? s + " " + rest / sizes[i + 1] + " " + units[i + 1] : s;
            }
        }
        return millis + " ms";
    }
}

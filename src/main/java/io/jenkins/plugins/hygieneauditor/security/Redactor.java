/*
 * Masks secret material in text before it is stored or shown, and bounds its length. It knows
 * secrets by their shape: values of password, token, secret and key settings, credentials in URLs,
 * Authorization-style tokens, private key blocks and well-known token formats. describe turns an
 * exception into a line for logs and collector messages that carries no secret, no URL and no mail
 * address, because those may name a notification destination.
 */
package io.jenkins.plugins.hygieneauditor.security;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Redaction and truncation of free text, and secret-free descriptions of exceptions.
 */
public final class Redactor {

    /** What masked material is replaced by. */
    public static final String MASK = "****";

    private static final int DESCRIBE_MAX = 300;

    /** A pattern of secret material and what it is replaced by. */
    private record Rule(Pattern pattern, String replacement) {}

    /** Applied in order. */
    private static final List<Rule> RULES = List.of(
            rule("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)", MASK),
            // user:password@ or token@ right after a URL scheme
            rule("(?i)\\b([a-z][a-z0-9+.-]*://)[^/@\\s]+@", "$1" + MASK + "@"),
            rule("(?i)\\b(bearer|basic|token)(\\s+)[A-Za-z0-9._~+/=-]{8,}", "$1$2" + MASK),
            // password=..., "apiKey": "...", client_secret: ...
            rule("(?i)\\b([\\w.-]*(?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key)"
                    + "[\\w.-]*)(\"?\\s*[:=]\\s*)([\"']?)[^\\s\"',;&]+", "$1$2$3" + MASK),
            rule("\\b(?:gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,})", MASK),
            rule("\\b(?:AKIA|ASIA)[A-Z0-9]{16}\\b", MASK),
            rule("\\bxox[abprs]-[A-Za-z0-9-]{10,}", MASK),
            rule("\\bAIza[0-9A-Za-z_-]{35}", MASK),
            rule("\\beyJ[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}", MASK));

    private static final Pattern URL = Pattern.compile("(?i)\\b[a-z][a-z0-9+.-]*://\\S+");
    private static final Pattern MAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+");
    /** An IPv4 address, or a dotted host name with a port. */
    private static final Pattern HOST = Pattern.compile(
            "\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?\\b|\\b[\\w-]+(?:\\.[\\w-]+)+:\\d+\\b");

    private Redactor() {}

    private static Rule rule(String regex, String replacement) {
        return new Rule(Pattern.compile(regex), replacement);
    }

    /**
     * Masks secret material in {@code text}, then cuts it to at most {@code max} characters, the
     * last of which is an ellipsis when text was cut. Null stays null.
     */
    @CheckForNull
    public static String redactAndTruncate(@CheckForNull String text, int max) {
        if (text == null) {
            return null;
        }
        String s = text;
        for (Rule r : RULES) {
            s = r.pattern().matcher(s).replaceAll(r.replacement());
        }
        if (s.length() <= max) {
            return s;
        }
        if (max <= 1) {
            return s.substring(0, Math.max(0, max));
        }
        int cut = max - 1;
        // Never leave half of a surrogate pair before the ellipsis.
        if (Character.isHighSurrogate(s.charAt(cut - 1))) {
            cut--;
        }
        return s.substring(0, cut) + "\u2026";
    }

    /**
     * The exception's class and message for a log line, with URLs, mail addresses, hosts and secret
     * material taken out.
     */
    @NonNull
    public static String describe(@NonNull Throwable e) {
        String message = e.getMessage();
        if (message == null || message.isBlank()) {
            return e.getClass().getName();
        }
        String m = URL.matcher(message).replaceAll("<url>");
        m = MAIL.matcher(m).replaceAll("<address>");
        m = HOST.matcher(m).replaceAll("<host>");
        return redactAndTruncate(e.getClass().getName() + ": " + m, DESCRIBE_MAX);
    }
}

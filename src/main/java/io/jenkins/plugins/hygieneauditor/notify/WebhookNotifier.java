/*
 * Sends newly found hygiene findings to one configured HTTP(S) endpoint as a single JSON POST.
 * notifyNewFindings reads the global configuration and vets the URL with parse. It then builds the
 * body with payload, optionally signs those exact bytes with sign, writes them, and treats any
 * status outside 2xx as an IOException. isConfigured only checks that a URL string is present, so
 * full validation happens at send time. The signature covers the serialised bytes, so a receiver
 * must verify it against the raw request body.
 */
package io.jenkins.plugins.hygieneauditor.notify;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ProxyConfiguration;
import hudson.util.Secret;

import io.jenkins.plugins.hygieneauditor.HygieneAuditorConfiguration;
import io.jenkins.plugins.hygieneauditor.model.Finding;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POSTs new findings as a JSON payload to a configured URL.
 *
 * <p>{@link ProxyConfiguration#open} routes the call through Jenkins'
 * configured proxy. When a secret is configured the body is HMAC-SHA256 signed.
 */
@Extension
public class WebhookNotifier extends HygieneNotifier {

    /** Bound the payload - a hugely noisy scan should not become a huge POST. */
    static final int MAX_FINDINGS = 50;

    /**
     * Reused for every payload rather than created per notification.
     */
    private static final Gson GSON = new Gson();

    @Override
    @NonNull
    public String getId() {
        return "webhook";
    }

    @Override
    public boolean isConfigured() {
        // Presence only: a non-empty but malformed URL still counts as configured and fails later
        // in parse.
        return !HygieneAuditorConfiguration.get().getWebhookUrl().isEmpty();
    }

    @Override
    public void notifyNewFindings(@NonNull NotificationBatch batch) throws IOException {
        HygieneAuditorConfiguration cfg = HygieneAuditorConfiguration.get();
        // parse throws IllegalArgumentException rather than IOException, so a bad URL leaves this
        // method outside its declared exception.
        URL url = parse(cfg.getWebhookUrl());

        // Serialised once, and the same array is both signed and written, so the signature always
        // describes exactly what is sent.
        byte[] body = GSON.toJson(payload(batch)).getBytes(StandardCharsets.UTF_8);

        URLConnection raw = ProxyConfiguration.open(url);
        // The pattern both checks and casts; POST, redirect control and status codes below need
        // the HTTP subclass.
        if (!(raw instanceof HttpURLConnection connection)) {
            throw new IOException("Not an HTTP(S) connection");
        }

        try {
            connection.setRequestMethod("POST");
            // Never follow a redirect, so the body only goes to the vetted URL.
            connection.setInstanceFollowRedirects(false);
            // Values are milliseconds: up to 5 s to connect and 10 s between reads, so a stalled
            // endpoint cannot hold the caller indefinitely.
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "Jenkins-HygieneAuditor");

            Secret secret = cfg.getWebhookSecret();
            // A null secret, or one whose plain text is empty, sends no signature header at all.
            if (secret != null && !secret.getPlainText().isEmpty()) {
                connection.setRequestProperty("X-Hygiene-Signature",
                        "sha256=" + sign(secret.getPlainText(), body));
            }

            // The stream is closed before getResponseCode, which completes the request and reads
            // the status line.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int code = connection.getResponseCode();
            // Anything outside 200–299 fails, including 3xx, because redirects are not followed.
            if (code < 200 || code > 299) {
                throw new IOException("Webhook answered HTTP " + code);
            }
        } finally {
            // Runs even when writing or the status check throws, releasing the connection either
            // way.
            connection.disconnect();
        }
    }

    /** The payload sent to the webhook. */
    static JsonObject payload(NotificationBatch batch) {
        // Example: a batch of 120 findings gives count 120, a findings array of the first 50, and
        // truncated true; a batch of exactly 50 gives truncated false.
        JsonObject root = new JsonObject();
        root.addProperty("event", "hygiene.findings.new");
        root.addProperty("scanId", batch.scan().scanId());
        // The instance key and each item's url key are omitted rather than written as null when no
        // value exists.
        if (batch.instanceUrl() != null) {
            root.addProperty("instance", batch.instanceUrl());
        }
        root.addProperty("count", batch.findings().size());

        JsonArray findings = new JsonArray();
        // limit keeps the first MAX_FINDINGS in the batch's own list order; the rest appear only
        // in count.
        for (Finding f : batch.findings().stream().limit(MAX_FINDINGS).toList()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", f.id());
            item.addProperty("type", f.type());
            item.addProperty("subject", f.subject().displayName());
            item.addProperty("severity", f.severity().name());
            item.addProperty("confidence", f.confidence().name());
            String link = batch.linkTo(f);
            if (link != null) {
                item.addProperty("url", link);
            }
            findings.add(item);
        }
        root.add("findings", findings);
        root.addProperty("truncated", batch.findings().size() > MAX_FINDINGS);
        return root;
    }

    /** HMAC-SHA256 of the body, hex. */
    static String sign(String secret, byte[] body) throws IOException {
        try {
            // The key is the secret's UTF-8 bytes; the 32-byte digest becomes 64 lowercase hex
            // characters.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            // Wrapped so callers deal with a single IOException type.
            throw new IOException("HMAC unavailable", e);
        }
    }

    /**
     * Parse and vet a configured URL.
     */
    public static URL parse(String spec) {
        if (spec == null || spec.isBlank()) {
            throw new IllegalArgumentException("URL is empty");
        }
        // Rejects specs over 2048 chars and any char below 0x21 (space and ASCII controls) or
        // equal to DEL; characters above 0x7f pass this check.
        if (spec.length() > 2048 || spec.chars().anyMatch(ch -> ch < 0x21 || ch == 0x7f)) {
            throw new IllegalArgumentException("URL is too long or contains spaces or control characters");
        }
        try {
            URI uri = new URI(spec);
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                throw new IllegalArgumentException("Only http and https URLs are allowed");
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IllegalArgumentException("URL has no host");
            }
            if (uri.getUserInfo() != null) {
                throw new IllegalArgumentException("Do not put credentials in the URL; use the secret field");
            }
            return uri.toURL();
        } catch (URISyntaxException | MalformedURLException e) {
            // Both parse exceptions map to the same IllegalArgumentException as the checks above,
            // so callers handle one type.
            throw new IllegalArgumentException("Not a valid URL");
        }
    }
}

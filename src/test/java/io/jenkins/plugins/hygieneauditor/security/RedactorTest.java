package io.jenkins.plugins.hygieneauditor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;

import org.junit.jupiter.api.Test;

class RedactorTest {

    private static String redact(String s) {
        return Redactor.redactAndTruncate(s, 1000);
    }

    @Test
    void masksSecretMaterial() {
        assertEquals("password=****", redact("password=hunter2"));
        assertEquals("{\"apiKey\": \"****\"}", redact("{\"apiKey\": \"s3cr3t-value\"}"));
        assertEquals("clone https://****@git.example.com/repo.git",
                redact("clone https://bob:pa55@git.example.com/repo.git"));
        assertEquals("Authorization: Bearer ****", redact("Authorization: Bearer abcdefghijklmnop"));
        assertEquals("key ****", redact("key -----BEGIN RSA PRIVATE KEY-----\nMIIEow\n-----END RSA PRIVATE KEY-----"));
        assertEquals("used ****", redact("used ghp_abcdefghijklmnopqrstuvwxyz0123"));
        assertEquals("id **** here", redact("id AKIAABCDEFGHIJKLMNOP here"));
        assertEquals("jwt ****", redact("jwt eyJhbGciOi.eyJzdWIiOi.c2lnbmF0dXJl"));
    }

    @Test
    void leavesOrdinaryTextAlone() {
        for (String s : new String[] {
                "Last build started 400 days ago",
                "No reference to this id in 3 configuration files",
                "see https://jenkins.example.com/job/a/",
                "The password field is empty",
                "0123456789abcdef0123456789abcdef"}) {
            assertEquals(s, redact(s));
        }
    }

    @Test
    void truncatesToTheLimitWithAnEllipsis() {
        assertEquals("abc", Redactor.redactAndTruncate("abc", 3));
        assertEquals("ab\u2026", Redactor.redactAndTruncate("abcd", 3));
        assertEquals(3, Redactor.redactAndTruncate("x".repeat(50), 3).length());
        assertNull(Redactor.redactAndTruncate(null, 3));
        // the mask is applied before the cut, so a secret is never half shown
        assertEquals("token=**\u2026", Redactor.redactAndTruncate("token=abcdefghijkl", 9));
    }

    @Test
    void describeCarriesNoDestinationOrSecret() {
        assertEquals("java.net.ConnectException", Redactor.describe(new ConnectException()));
        String d = Redactor.describe(new IOException(
                "POST https://hooks.example.com/x?token=abc failed for ops@example.com at 10.0.0.5:8443 password=x"));
        assertTrue(d.startsWith("java.io.IOException: POST <url> failed for <address> at <host>"), d);
        assertFalse(d.contains("example.com") || d.contains("10.0.0.5") || d.contains("password=x"), d);
        assertTrue(Redactor.describe(new IOException("y".repeat(1000))).length() <= 300);
    }
}

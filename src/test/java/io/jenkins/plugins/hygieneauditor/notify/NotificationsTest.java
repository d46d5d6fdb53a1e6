/*
 * Starts a local HTTP server that records each webhook call to /hook and a local SMTP server, and
 * captures the lines NotificationService logs. Each test then runs real jobs scans and checks what
 * reached either server or the log: the signed payload, one call per scan with new findings,
 * failures that are logged without the URL and leave the scan completed, and mail sent only to
 * valid recipients. Setup attaches the log handler and configures the root URL, severity threshold
 * and mailer before any scan; teardown detaches the handler and stops the HTTP server.
 */
package io.jenkins.plugins.hygieneauditor.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import hudson.tasks.Mailer;
import hudson.util.Secret;

import io.jenkins.plugins.hygieneauditor.HostTest;
import io.jenkins.plugins.hygieneauditor.model.Severity;
import io.jenkins.plugins.hygieneauditor.scan.ScanRecord;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** New findings of real scans, delivered to a local HTTP server and a local SMTP server. */
class NotificationsTest extends HostTest {

    /**
     * The SMTP port is picked when the server starts, and the tests read it back for the mailer
     * configuration.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /** One received webhook call: its signature header and body. */
    private record Call(String signature, String body) {}

    /**
     * The server's handler thread adds calls and the test polls with a timeout, since delivery
     * happens after the scan returns.
     */
    private final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    /**
     * The logger is looked up by NotificationService's class name, so the handler sees exactly
     * what that class logs.
     */
    private final Logger logger = Logger.getLogger(NotificationService.class.getName());
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            // formatMessage fills in the message parameters but leaves out level and time, so a
            // whole line can be compared with a fixed string.
            log.add(new SimpleFormatter().formatMessage(r));
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };
    private HttpServer server;
    /**
     * Status code the hook answers with; a test sets it to 500 to make the webhook fail.
     */
    private int answer = 200;

    @BeforeEach
    void servers() throws IOException {
        // Port 0 lets the system choose a free port, which hook() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            calls.add(new Call(exchange.getRequestHeaders().getFirst("X-Hygiene-Signature"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        logger.addHandler(handler);
        // The root URL becomes the payload's instance field and the base of the finding links in
        // the payload and the mail.
        j.setRootUrl("https://ci.example.com/");
        // Sets the notification threshold to LOW so the jobs findings in these tests are sent.
        config().setNotifyMinSeverity(Severity.LOW);
        Mailer.DescriptorImpl mailer = Mailer.descriptor();
        mailer.setSmtpHost("127.0.0.1");
        mailer.setSmtpPort(MAIL.getSmtp().getPort());
        mailer.setAdminAddress("jenkins@example.com");
    }

    @AfterEach
    void stop() {
        logger.removeHandler(handler);
        server.stop(0);
    }

    private String hook() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
    }

    /** The next line NotificationService logs, after a scan dispatched. */
    private String nextLog() throws InterruptedException {
        // poll waits up to 10 seconds and returns null if nothing was logged, which assertNotNull
        // then reports.
        String line = log.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "nothing was logged");
        return line;
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 body, keyed by the UTF-8 secret, as lowercase hex; the
     * header is expected to be "sha256=" followed by this value.
     */
    private static String hmac(String secret, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void webhookGetsOneSignedPostPerScan() throws Exception {
        config().setWebhookUrl(hook());
        config().setWebhookSecret(Secret.fromString("s3cret"));
        job("never-built", 40);
        // The never-built job gives the one new finding the payload counts.
        ScanRecord first = scan("jobs");
        Call call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        assertEquals("sha256=" + hmac("s3cret", call.body()), call.signature());
        JsonObject payload = JsonParser.parseString(call.body()).getAsJsonObject();
        assertEquals("hygiene.findings.new", payload.get("event").getAsString());
        assertEquals(first.scanId(), payload.get("scanId").getAsString());
        assertEquals("https://ci.example.com/", payload.get("instance").getAsString());
        assertEquals(1, payload.get("count").getAsInt());
        assertFalse(payload.get("truncated").getAsBoolean());
        JsonObject finding = payload.getAsJsonArray("findings").get(0).getAsJsonObject();
        // A finding's URL is the root URL, then manage/hygiene-auditor/finding/, its id and a
        // slash.
        assertEquals("https://ci.example.com/manage/hygiene-auditor/finding/" + finding.get("id").getAsString() + "/",
                finding.get("url").getAsString());

        // With the secret cleared, the scan right after finds nothing new and sends nothing, so
        // the next call polled comes from the scan after the second job is added, counts 1, and
        // carries no signature header.
        config().setWebhookSecret(null);
        scan("jobs");
        job("another", 40);
        scan("jobs");
        call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        assertEquals(1, JsonParser.parseString(call.body()).getAsJsonObject().get("count").getAsInt(),
                "the scan that found nothing new sent nothing");
        assertNull(call.signature());
    }

    @Test
    void webhookFailuresAreLoggedWithoutTheUrlAndDoNotFailTheScan() throws Exception {
        // The hook now answers HTTP 500, yet the scan still completes and only a log line records
        // the failure.
        answer = 500;
        config().setWebhookUrl(hook());
        job("one", 40);
        assertEquals(ScanRecord.State.COMPLETED, scan("jobs").state());
        String line = nextLog();
        assertEquals("Notifier webhook failed: java.io.IOException: Webhook answered HTTP 500", line);

        int closed;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // next webhook call is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        config().setWebhookUrl("http://127.0.0.1:" + closed + "/hook");
        job("two", 40);
        assertEquals(ScanRecord.State.COMPLETED, scan("jobs").state());
        line = nextLog();
        assertTrue(line.startsWith("Notifier webhook failed: java.net.ConnectException"), line);
        // The logged failure names neither the host nor the port of the webhook URL.
        assertFalse(line.contains("127.0.0.1") || line.contains(Integer.toString(closed)), line);
    }

    @Test
    void mailGoesToTheValidRecipientsThroughTheMailerSession() throws Exception {
        // Three space-separated entries; the middle one is not a valid address, so the mail goes
        // to the other two.
        config().setEmailRecipients("ops@example.com broken(@example.com dev@example.com");
        job("never-built", 40);
        ScanRecord r = scan("jobs");
        // Waits at most 1000 × 10 ms = 10 seconds for the two copies to arrive.
        for (int i = 0; i < 1000 && MAIL.getReceivedMessages().length < 2; i++) {
            Thread.sleep(10);
        }
        MimeMessage[] received = MAIL.getReceivedMessages();
        // The SMTP server keeps one copy of a message per recipient, so one message to two
        // recipients shows up as two.
        assertEquals(2, received.length, "one message, to two recipients");
        MimeMessage m = received[0];
        assertEquals("[Jenkins] Hygiene Auditor: 1 new finding", m.getSubject());
        assertEquals("jenkins@example.com", m.getFrom()[0].toString());
        assertEquals(List.of("ops@example.com", "dev@example.com"),
                List.of(m.getRecipients(Message.RecipientType.TO)).stream().map(Object::toString).toList());
        String body = GreenMailUtil.getBody(m);
        assertTrue(body.contains("new finding(s) in scan " + r.scanId()), body);
        assertTrue(body.contains("All findings: https://ci.example.com/manage/hygiene-auditor/"), body);
    }

    @Test
    void noValidRecipientFailsOnlyTheMail() throws Exception {
        // With no valid recipient, the mail fails and is logged, while the webhook is still called
        // and no mail arrives.
        config().setEmailRecipients("broken(@example.com");
        config().setWebhookUrl(hook());
        job("never-built", 40);
        scan("jobs");
        assertEquals("Notifier email failed: jakarta.mail.MessagingException: No valid recipient address", nextLog());
        assertNotNull(calls.poll(10, TimeUnit.SECONDS), "the webhook was still called");
        assertEquals(0, MAIL.getReceivedMessages().length);
    }
}

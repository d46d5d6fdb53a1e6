/*
 * Stand-in for the Mailer plugin's hudson.tasks.Mailer: the SMTP settings and admin address, and a
 * jakarta.mail session for them.
 */
package hudson.tasks;

import hudson.Extension;
import hudson.ExtensionList;

import jakarta.mail.Session;

import java.util.Properties;

public final class Mailer {

    private Mailer() {}

    public static DescriptorImpl descriptor() {
        return ExtensionList.lookupSingleton(DescriptorImpl.class);
    }

    @Extension
    public static final class DescriptorImpl {
        private String smtpHost = "localhost";
        private int smtpPort = 25;
        private String adminAddress;

        /**
         * The session gets only host and port; the Mailer plugin's also applies its SMTP
         * authentication and SSL or TLS settings.
         */
        public Session createSession() {
            Properties p = new Properties();
            p.put("mail.smtp.host", smtpHost);
            p.put("mail.smtp.port", Integer.toString(smtpPort));
            return Session.getInstance(p);
        }

        public String getAdminAddress() {
            return adminAddress;
        }

        public void setAdminAddress(String adminAddress) {
            this.adminAddress = adminAddress;
        }

        public void setSmtpHost(String smtpHost) {
            this.smtpHost = smtpHost;
        }

        public void setSmtpPort(int smtpPort) {
            this.smtpPort = smtpPort;
        }
    }
}

/*
 * Stand-in for Jenkins core's hudson.util.Secret: a secret string that is kept encrypted in XML,
 * with AES-GCM under a key stored in the host's secrets directory.
 */
package hudson.util;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jenkins.model.Jenkins;

public final class Secret {

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    /**
     * Always takes the text as plain; Jenkins core's fromString first tries to decrypt it.
     */
    public static Secret fromString(String plain) {
        return new Secret(plain == null ? "" : plain);
    }

    public String getPlainText() {
        return value;
    }

    private static SecretKey key() throws IOException, GeneralSecurityException {
        Path f = Jenkins.get().getRootDir().toPath().resolve("secrets").resolve("secret.key");
        if (!Files.exists(f)) {
            Files.createDirectories(f.getParent());
            KeyGenerator g = KeyGenerator.getInstance("AES");
            g.init(128);
            Files.write(f, g.generateKey().getEncoded());
        }
        return new SecretKeySpec(Files.readAllBytes(f), "AES");
    }

    /** Writes a secret as the base64 of IV and ciphertext, and reads it back. */
    public static final class ConverterImpl extends AbstractSingleValueConverter {

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
            return type == Secret.class;
        }

        @Override
        public String toString(Object obj) {
            try {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                byte[] enc = c.doFinal(((Secret) obj).value.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + enc.length).put(iv).put(enc).array());
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot encrypt a secret", e);
            }
        }

        @Override
        public Object fromString(String str) {
            try {
                byte[] all = Base64.getDecoder().decode(str.trim());
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
                return new Secret(new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8));
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                // Jenkins core's reading keeps text that doesn't decrypt as a plain secret instead
                // of failing.
                throw new IllegalStateException("Cannot decrypt a secret", e);
            }
        }
    }
}

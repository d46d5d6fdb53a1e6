/*
 * Stand-in for Jenkins core's hudson.scheduler.Hash: the seed-derived numbers that the H form of a
 * cron field resolves to, the same for the same seed on every run.
 */
package hudson.scheduler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hash {

    private final int value;

    private Hash(int value) {
        this.value = value;
    }

    public static Hash from(String seed) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return new Hash(((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A number in {@code [0, n)}. */
    public int next(int n) {
        return Math.floorMod(value, n);
    }
}

/*
 * Stand-in for Jenkins core's hudson.util.AtomicFileWriter: writes into a file beside the target
 * and moves it into place on commit(); closing without commit() leaves the target as it was.
 */
package hudson.util;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AtomicFileWriter extends Writer {

    private final Path target;
    private final Path temp;
    private final Writer out;
    private boolean done;

    public AtomicFileWriter(Path target, Charset charset) throws IOException {
        this.target = target;
        Path dir = target.toAbsolutePath().getParent();
        this.temp = Files.createTempFile(dir, target.getFileName() + "-", ".tmp");
        this.out = Files.newBufferedWriter(temp, charset);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    public void commit() throws IOException {
        out.close();
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            done = true;
            Files.deleteIfExists(temp);
        }
    }

    /** Without a commit, discards what was written. */
    @Override
    public void close() throws IOException {
        if (!done) {
            done = true;
            out.close();
            Files.deleteIfExists(temp);
        }
    }
}

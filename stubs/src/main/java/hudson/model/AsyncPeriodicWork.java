/*
 * Stand-in for Jenkins core's hudson.model.AsyncPeriodicWork: work the host runs at its recurrence
 * period, logging to logs/tasks/<name>.log under the root.
 */
package hudson.model;

import hudson.ExtensionPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import jenkins.model.Jenkins;

public abstract class AsyncPeriodicWork implements ExtensionPoint {

    public final String name;

    protected AsyncPeriodicWork(String name) {
        this.name = name;
    }

    public abstract long getRecurrencePeriod();

    protected abstract void execute(TaskListener listener) throws IOException, InterruptedException;

    /** One run, as the host's timer calls it. */
    public final void doRun() {
        File log = new File(new File(Jenkins.get().getRootDir(), "logs/tasks"), name + ".log");
        log.getParentFile().mkdirs();
        try (PrintStream out = new PrintStream(new FileOutputStream(log), true, StandardCharsets.UTF_8)) {
            try {
                execute(() -> out);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace(out);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // no log file: nothing to report to
        }
    }
}

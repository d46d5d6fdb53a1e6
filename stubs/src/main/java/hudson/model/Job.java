/*
 * Stand-in for Jenkins core's hudson.model.Job: an item with numbered builds, a next build number
 * and a disabled flag.
 */
package hudson.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds are held in memory, keyed by number, under the job's lock. Unlike Jenkins, which loads
 * builds from disk and keeps the next build number in a nextBuildNumber file, both exist here only
 * in memory.
 */
public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends AbstractItem {

    private final transient TreeMap<Integer, RunT> builds = new TreeMap<>();
    private transient int nextBuildNumber = 1;
    private boolean disabled;

    protected Job(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }

    synchronized int assignBuildNumber() {
        return nextBuildNumber++;
    }

    synchronized void onBuild(int number, RunT run) {
        builds.put(number, run);
    }

    synchronized void onDelete(int number) {
        builds.remove(number);
    }

    public synchronized int getNextBuildNumber() {
        return nextBuildNumber;
    }

    public synchronized void setNextBuildNumber(int n) {
        this.nextBuildNumber = n;
    }

    public synchronized RunT getLastBuild() {
        return builds.isEmpty() ? null : builds.lastEntry().getValue();
    }

    public synchronized RunT getFirstBuild() {
        return builds.isEmpty() ? null : builds.firstEntry().getValue();
    }

    public synchronized RunT getBuildByNumber(int n) {
        return builds.get(n);
    }

    /** The newest finished build whose result is SUCCESS, or null. */
    public synchronized RunT getLastSuccessfulBuild() {
        for (Map.Entry<Integer, RunT> e : builds.descendingMap().entrySet()) {
            RunT r = e.getValue();
            if (!r.isBuilding() && r.getResult() == Result.SUCCESS) {
                return r;
            }
        }
        return null;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}

/*
 * Stand-in for Jenkins core's hudson.model.Run: one build of a job, numbered from the job's next
 * build number, with its start time, building flag, result, actions and builds/N directory.
 */
package hudson.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> implements Saveable {

    private final transient JobT project;
    private final int number;
    private final long timestamp;
    private transient boolean building;
    private Result result = Result.SUCCESS;
    private final transient List<Action> actions = new ArrayList<>();

    /** Starts build number {@code job.getNextBuildNumber()} at {@code timestamp} and adds it to the job. */
    @SuppressWarnings("unchecked")
    protected Run(JobT job, long timestamp) {
        this.project = job;
        this.timestamp = timestamp;
        this.number = job.assignBuildNumber();
        getRootDir().mkdirs();
        job.onBuild(number, (RunT) this);
    }

    public JobT getParent() {
        return project;
    }

    public int getNumber() {
        return number;
    }

    public long getTimeInMillis() {
        return timestamp;
    }

    public long getStartTimeInMillis() {
        return timestamp;
    }

    public boolean isBuilding() {
        return building;
    }

    public void setBuilding(boolean building) {
        this.building = building;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public File getRootDir() {
        return new File(new File(project.getRootDir(), "builds"), Integer.toString(number));
    }

    public String getExternalizableId() {
        return project.getFullName() + "#" + number;
    }

    public void addAction(Action a) {
        actions.add(a);
    }

    public <T extends Action> T getAction(Class<T> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Removes this build's record from its job. */
    public void delete() {
        project.onDelete(number);
    }

    /** Writes build.xml. */
    @Override
    public void save() throws IOException {
        new XmlFile(new File(getRootDir(), "build.xml")).write(this);
    }
}

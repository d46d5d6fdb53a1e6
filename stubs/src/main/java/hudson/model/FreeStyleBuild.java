/*
 * Stand-in for Jenkins core's hudson.model.FreeStyleBuild: a build of a freestyle job.
 */
package hudson.model;

public class FreeStyleBuild extends Run<FreeStyleProject, FreeStyleBuild> {

    public FreeStyleBuild(FreeStyleProject project, long timestamp) {
        super(project, timestamp);
    }
}

/*
 * Stand-in for Jenkins core's hudson.model.FreeStyleProject: the freestyle kind of job.
 */
package hudson.model;

import jenkins.model.ParameterizedJobMixIn;

public class FreeStyleProject extends Job<FreeStyleProject, FreeStyleBuild>
        implements ParameterizedJobMixIn.ParameterizedJob<FreeStyleProject, FreeStyleBuild> {

    public FreeStyleProject(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }
}

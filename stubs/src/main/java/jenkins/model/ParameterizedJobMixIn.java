/*
 * Stand-in for Jenkins core's jenkins.model.ParameterizedJobMixIn: the jobs a user can start, which
 * can be disabled.
 */
package jenkins.model;

import hudson.model.Job;
import hudson.model.Run;

public final class ParameterizedJobMixIn {

    private ParameterizedJobMixIn() {}

    public interface ParameterizedJob<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
        boolean isDisabled();
    }
}

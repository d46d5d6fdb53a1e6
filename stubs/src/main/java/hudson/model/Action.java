/*
 * Stand-in for Jenkins core's hudson.model.Action: something attached to a model object, shown as
 * a link at its URL name.
 */
package hudson.model;

public interface Action extends ModelObject {
    String getIconFileName();

    String getUrlName();
}

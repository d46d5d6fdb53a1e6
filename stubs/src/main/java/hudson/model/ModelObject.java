/*
 * Stand-in for Jenkins core's hudson.model.ModelObject: anything with a display name.
 */
package hudson.model;

public interface ModelObject {
    String getDisplayName();
}

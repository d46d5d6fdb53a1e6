/*
 * Stand-in for Jenkins core's jenkins.model.TransientActionFactory: adds actions to every model
 * object of a type when its actions are listed.
 */
package jenkins.model;

import hudson.ExtensionPoint;
import hudson.model.Action;

import java.util.Collection;

public abstract class TransientActionFactory<T> implements ExtensionPoint {

    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}

/*
 * Stand-in for Jenkins core's hudson.model.AbstractDescribableImpl: the base of things that a
 * Descriptor describes.
 */
package hudson.model;

public abstract class AbstractDescribableImpl<T extends AbstractDescribableImpl<T>> {}

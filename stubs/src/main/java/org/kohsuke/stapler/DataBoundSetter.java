/*
 * Stand-in for Stapler's org.kohsuke.stapler.DataBoundSetter: a setter that binding from form JSON calls.
 */
package org.kohsuke.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataBoundSetter {}

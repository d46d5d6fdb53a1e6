/*
 * Stand-in for Stapler's org.kohsuke.stapler.QueryParameter: a web method parameter taken from the request parameter of its name.
 */
package org.kohsuke.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface QueryParameter {}

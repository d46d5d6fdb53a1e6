/*
 * Stand-in for Jenkins core's jenkins.security.stapler.StaplerAccessibleType: marks a type that
 * web requests may reach.
 */
package jenkins.security.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StaplerAccessibleType {}

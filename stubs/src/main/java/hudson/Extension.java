/*
 * Stand-in for Jenkins core's hudson.Extension: marks a class that the host instantiates and
 * registers as an extension. An optional one is skipped when its class cannot be loaded.
 */
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {
    boolean optional() default false;
}

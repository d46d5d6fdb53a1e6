/*
 * Stand-in for Stapler's org.kohsuke.stapler.export.ExportedBean: a type the remote API writes out
 * through its @Exported getters.
 */
package org.kohsuke.stapler.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportedBean {
    int defaultVisibility() default 1;
}

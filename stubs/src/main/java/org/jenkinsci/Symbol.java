/*
 * Stand-in for the structs plugin's org.jenkinsci.Symbol: the short name of an extension in
 * scripts and configuration as code.
 */
package org.jenkinsci;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Symbol {
    String[] value();
}

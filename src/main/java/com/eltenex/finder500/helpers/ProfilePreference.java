/*
 * Runtime method annotation tying a PreferenceHelper getter to its key, readable through
 * reflection.
 */
package com.eltenex.finder500.helpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProfilePreference {
    String name();
}

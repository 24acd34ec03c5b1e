/*
 * Stand-in for the SDK's marker of public extension types, with their script name.
 */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {

    String scriptName() default "";
}

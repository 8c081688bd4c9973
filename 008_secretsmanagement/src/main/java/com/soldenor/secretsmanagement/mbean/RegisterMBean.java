package com.soldenor.secretsmanagement.mbean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to expose beans as MXBeans
 *
 * Example usage: <pre>
 * {@code @RegisterMBean(objectName = "com.foo.bar:type=Thing,quality=Thingiest", description = "this is the thing from Thingville" )
 * public class ThingMXBeanImpl implements ThingMXBean {
 *    ...
 * } </pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RegisterMBean {
    /**
     * Runtime retention lets registration code find this by reflection. Both attributes default to
     * an empty string when omitted.
     */
    String objectName() default "";

    String description() default "";
}

package com.soldenor.secretsmanagement.mbean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to export methods in MXBeans
 *
 * Example usage: <pre>
 * {@code @RegisterMBean(objectName = "com.foo.bar:type=Thing,quality=Thingiest", description = "this is the thing from Thingville" )
 * public class ThingMXBeanImpl implements ThingMXBean {
 *
 *    {@code @RegisterMBeanAttribute(description = "string representation of the thing")}
 *    public String get() {
 *    ...
 *    }
 * } </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RegisterMBeanAttribute {
    /**
     * Runtime retention on methods keeps this readable through reflection when the bean is
     * exported. The description defaults to an empty string.
     */
    String description() default "";
}

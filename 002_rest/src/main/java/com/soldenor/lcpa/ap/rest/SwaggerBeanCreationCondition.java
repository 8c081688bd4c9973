package com.soldenor.lcpa.ap.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Self-activation condition for Swagger bean creation.
 * If no class found for "springfox.documentation.spring.web.plugins.Docket" on classpath, loading of
 * Swagger related beans are skipped
 *
 */

public class SwaggerBeanCreationCondition implements Condition {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwaggerBeanCreationCondition.class);

    @Override
    public boolean matches(ConditionContext conditionContext,
                           AnnotatedTypeMetadata annotatedTypeMetadata) {
        try {
            // Class.forName also initialises the class. Only ClassNotFoundException is caught, so
            // any other loading error propagates to the caller. Returning true lets the Swagger
            // beans be created.
            Class.forName("springfox.documentation.spring.web.plugins.Docket");
        } catch (ClassNotFoundException e) {
            // there is no Swagger library ("springfox-swagger2") on classpath and we don`t need to care about it
            return false;
        }
        LOGGER.info("springfox api-doc enabled");
        return true;
    }
}

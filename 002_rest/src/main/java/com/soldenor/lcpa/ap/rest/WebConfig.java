/*
 * Sets up Spring MVC and scheduling, and adjusts the default HTTP message converters. Each Jackson
 * JSON converter gets the Java time module, and each String converter gets UTF-8 as its default
 * charset.
 */
package com.soldenor.lcpa.ap.rest;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring MVC for the REST controllers and the scheduler for the @Scheduled jobs.
 */
@Configuration
@EnableWebMvc
@EnableScheduling
public class WebConfig implements WebMvcConfigurer {

    /**
     * extendMessageConverters receives the converters that are already registered, so the settings
     * apply to them without replacing Spring's default set.
     */
    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        for (HttpMessageConverter<?> converter : converters) {
            // JavaTimeModule lets the shared ObjectMapper write java.time values such as
            // LocalDateTime, which fail without it.
            if (converter instanceof MappingJackson2HttpMessageConverter) {
                ((MappingJackson2HttpMessageConverter) converter).getObjectMapper().registerModule(new JavaTimeModule());
            }
            // the JSON text the controllers build as String is written as UTF-8, not ISO-8859-1
            if (converter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
            }
        }
    }
}

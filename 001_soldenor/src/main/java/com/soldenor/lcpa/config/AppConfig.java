/*
 * Spring configuration that scans com.soldenor for components, imports the four data-source and
 * transaction configurations, and layers properties from an external config folder and a
 * profile-named classpath file. It also registers the placeholder configurer, which adds classpath
 * config.properties as a lower-priority fallback for ${...} values.
 */
package com.soldenor.lcpa.config;

import com.soldenor.lcpa.ap.backend.common.security.CryptPropertyPersister;
import com.soldenor.lcpa.ap.backend.h2config.ArDataSourceConfig;
import com.soldenor.lcpa.ap.backend.h2config.ArTxConfig;
import com.soldenor.lcpa.ap.backend.h2config.InfoDataSourceConfig;
import com.soldenor.lcpa.ap.backend.h2config.InfoTxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

@Configuration
@ComponentScan(basePackages = "com.soldenor")
@PropertySources(
        {
                // Both sources are optional: a missing file, or one whose path placeholder cannot
                // be resolved, is skipped instead of failing startup.
                @PropertySource(value = "file:${app.destfolder}/config/config.properties", ignoreResourceNotFound = true),
                @PropertySource(value = "classpath:${spring.profiles.active}.properties", ignoreResourceNotFound = true)
        })
@Import({
        ArDataSourceConfig.class,
        ArTxConfig.class,
        InfoDataSourceConfig.class,
        InfoTxConfig.class
})
public class AppConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppConfig.class);

    // Static so Spring can create this post-processor before the configuration class itself is
    // instantiated.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer(final Environment env) {
        String profile = env.getProperty("spring.profiles.active");
        // Logs null when no profile is set.
        LOGGER.info("Spring profile: {}", profile);

        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        // Unresolvable ${...} placeholders are left as literal text rather than throwing.
        configurer.setIgnoreUnresolvablePlaceholders(true);
        // Environment sources, including both @PropertySource files, take precedence over the
        // local config.properties.
        configurer.setLocalOverride(false);
        configurer.setIgnoreResourceNotFound(true);

        // Local locations are read through CryptPropertyPersister instead of the default
        // properties reader.
        configurer.setPropertiesPersister(new CryptPropertyPersister());

        // Load the default properties
        configurer.setLocations(new Resource[]{
                new ClassPathResource("config.properties")
        });

        return configurer;
    }
}

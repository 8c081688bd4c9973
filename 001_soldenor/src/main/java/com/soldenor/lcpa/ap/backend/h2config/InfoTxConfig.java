/*
 * Provides the JPA transaction manager bound to the info database's entity manager factory.
 */
package com.soldenor.lcpa.ap.backend.h2config;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;

/**
 * transactionManagerH2INFO, named by every @Transactional that works on the info database.
 */
@Configuration
public class InfoTxConfig {

    @Bean
    public JpaTransactionManager transactionManagerH2INFO(@Qualifier("entityManagerFactoryINFO") EntityManagerFactory emf) {
        return new JpaTransactionManager(emf);
    }
}

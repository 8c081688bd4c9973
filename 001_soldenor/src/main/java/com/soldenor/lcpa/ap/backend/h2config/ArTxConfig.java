/*
 * Provides the JPA transaction manager for the archive database's entity manager factory and
 * enables annotation-driven transactions.
 */
package com.soldenor.lcpa.ap.backend.h2config;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Turns on @Transactional. transactionManagerH2AR is the default, used wherever @Transactional
 * names no transaction manager.
 */
@Configuration
@EnableTransactionManagement
public class ArTxConfig {

    @Bean
    @Primary
    public JpaTransactionManager transactionManagerH2AR(@Qualifier("entityManagerFactoryAR") EntityManagerFactory emf) {
        return new JpaTransactionManager(emf);
    }
}

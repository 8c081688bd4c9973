package com.soldenor.lcpa.ap.backend.h2config;

import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The archive database ${app.destfolder}/archive_db (page store file archive_db.h2.db, AES
 * encrypted) and its persistence unit persistenceUnitAR, the default one. ar_db_pass holds the
 * file password and the user password separated by a space, as CIPHER=AES requires. The URL's
 * INIT creates the ARCHIVE schema on a new database; Hibernate creates or updates the tables.
 */
@Configuration
@EnableJpaRepositories(basePackages = "com.soldenor.lcpa.ap.backend.repositories",
        entityManagerFactoryRef = "entityManagerFactoryAR", transactionManagerRef = "transactionManagerH2AR")
public class ArDataSourceConfig {

    private static final String DB_URL =
            "jdbc:h2:nio:--==--/archive_db;LOB_TIMEOUT=1000;IGNORECASE=TRUE;MAX_COMPACT_TIME=10000;MV_STORE=FALSE;DEFAULT_LOCK_TIMEOUT=120000;LOCK_TIMEOUT=120000;COMPRESS=TRUE;AUTO_SERVER=TRUE;CIPHER=AES;INIT=CREATE SCHEMA IF NOT EXISTS ARCHIVE";
    private static final String DB_USER_NAME = "sa";

    @Value("${app.destfolder}")
    private String destFolder;

    @Value("${ar_db_pass}")
    private String dbPass;

    /**
     * A pool keeps the database open between transactions; it is closed with the context.
     */
    @Bean(destroyMethod = "dispose")
    public JdbcConnectionPool dataSourceAR() {
        return JdbcConnectionPool.create(DB_URL.replace("--==--", destFolder), DB_USER_NAME, dbPass);
    }

    @Bean
    @Primary
    public LocalContainerEntityManagerFactoryBean entityManagerFactoryAR(@Qualifier("dataSourceAR") DataSource dataSource) {
        return entityManagerFactory(dataSource, "persistenceUnitAR", "com.soldenor.lcpa.model.entity.lcpa");
    }

    /**
     * A Hibernate unit over one of the two databases, with its tables in the ARCHIVE schema.
     */
    static LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, String unitName, String... packages) {
        LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
        emf.setDataSource(dataSource);
        HibernateJpaVendorAdapter vendor = new HibernateJpaVendorAdapter();
        vendor.setDatabase(Database.H2);
        vendor.setGenerateDdl(true);
        emf.setJpaVendorAdapter(vendor);
        emf.setPackagesToScan(packages);
        emf.setPersistenceUnitName(unitName);
        emf.setJpaProperties(jpaProperties());
        return emf;
    }

    private static Properties jpaProperties() {
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        properties.setProperty("hibernate.show_sql", "false");
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        // Unqualified entity tables resolve in the ARCHIVE schema.
        properties.setProperty("hibernate.default_schema", "ARCHIVE");
        properties.setProperty("hibernate.cache.use_second_level_cache", "false");
        properties.setProperty("hibernate.jdbc.batch_size", "10");
        properties.setProperty("hibernate.order_updates", "true");
        properties.setProperty("hibernate.jdbc.batch_versioned_data", "true");
        properties.setProperty("hibernate.enable_lazy_load_no_trans", "true");
        return properties;
    }
}

/*
 * Opens an H2 archive database in a given directory through JPA, building a separate Hibernate
 * factory for each request. entityManagerFactory configures a
 * LocalContainerEntityManagerFactoryBean by hand with the data source from getDataSource.
 * entityManager wraps the created manager in a proxy so that closing the manager also closes its
 * factory.
 */
package com.soldenor.lcpa.ap.backend.service.sa.archiveimport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.stereotype.Component;

@Component
public class JpaEntityManagerFactory {

    /**
     * Template for the archive connection; getDataSource puts the directory into it.
     */
    private final String DB_URL =
            "jdbc:h2:nio:--==--/archive_db;LOB_TIMEOUT=1000;IGNORECASE=TRUE;MAX_COMPACT_TIME=10000;MV_STORE=FALSE;DEFAULT_LOCK_TIMEOUT=120000;LOCK_TIMEOUT=120000;COMPRESS=TRUE;AUTO_SERVER=TRUE;CIPHER=AES;";
    private final String DB_USER_NAME = "sa";

    /**
     * Builds a whole new factory on every call; closing the returned manager also closes that factory.
     */
    public EntityManager entityManager(final String path, final String pass) {
        // The handler below holds this factory, so it stays open as long as the proxy has not been
        // closed.
        final EntityManagerFactory factory = entityManagerFactory(path, pass);
        final EntityManager em = factory.createEntityManager();
        return (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
                new Class<?>[] {EntityManager.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(em, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the exception from the real manager so callers see it instead
                        // of the reflection wrapper.
                        throw e.getCause();
                    } finally {
                        // Only the no-argument close releases the factory, and since this runs in
                        // finally it does so even when close throws.
                        if ("close".equals(method.getName()) && method.getParameterCount() == 0 && factory.isOpen()) {
                            factory.close();
                        }
                    }
                });
    }

    /**
     * The bean is built outside the Spring container, so afterPropertiesSet must be called before
     * getObject returns a usable factory.
     */
    public EntityManagerFactory entityManagerFactory(final String path, final String pass) {
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        properties.setProperty("hibernate.show_sql", "false");
        properties.setProperty("hibernate.hbm2ddl.auto", "none");
        // Unqualified table names in the entities resolve to the ARCHIVE schema.
        properties.setProperty("hibernate.default_schema", "ARCHIVE");
        properties.setProperty("hibernate.cache.use_second_level_cache", "false");
        properties.setProperty("hibernate.jdbc.batch_size", "10");
        properties.setProperty("hibernate.order_updates", "true");
        properties.setProperty("hibernate.jdbc.batch_versioned_data", "true");
        properties.setProperty("hibernate.order_inserts", "true");
        properties.setProperty("hibernate.connection.autocommit", "true");
        properties.setProperty("hibernate.enable_lazy_load_no_trans", "true");
        LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
        emf.setDataSource(getDataSource(path, pass));
        HibernateJpaVendorAdapter vendor = new HibernateJpaVendorAdapter();
        vendor.setDatabase(Database.H2);
        vendor.setGenerateDdl(true);
        emf.setJpaVendorAdapter(vendor);
        // Every entity class in the model package is mapped into this unit.
        emf.setPackagesToScan("com.soldenor.lcpa.model.entity.lcpa");
        emf.setPersistenceUnitName("importPersistenceUnit");
        emf.setJpaProperties(properties);
        emf.afterPropertiesSet();
        return emf.getObject();
    }

    /**
     * Every call creates a new data source; the user name is fixed, and the password comes from
     * the caller.
     */
    protected DataSource getDataSource(final String path, final String dbpass) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // the archive directory replaces the placeholder in the URL template
        dataSource.setURL(DB_URL.replace("--==--", path));
        dataSource.setUser(DB_USER_NAME);
        dataSource.setPassword(dbpass);
        return dataSource;
    }

}

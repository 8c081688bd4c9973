package com.soldenor.lcpa.ap.backend.h2config;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * The unencrypted info database ${app.destfolder}/archive_info_db (archive_info_db.h2.db) and its
 * persistence unit persistenceUnitINFO: archive status history, retry data and folder history.
 * Other archive processes read it with user sa and an empty password, through AUTO_SERVER.
 */
@Configuration
public class InfoDataSourceConfig {

    private static final String DB_URL =
            "jdbc:h2:nio:--==--/archive_info_db;LOB_TIMEOUT=1000;IGNORECASE=TRUE;MAX_COMPACT_TIME=10000;MV_STORE=FALSE;DEFAULT_LOCK_TIMEOUT=120000;LOCK_TIMEOUT=120000;COMPRESS=TRUE;AUTO_SERVER=TRUE;INIT=CREATE SCHEMA IF NOT EXISTS ARCHIVE";
    private static final String DB_USER_NAME = "sa";

    @Value("${app.destfolder}")
    private String destFolder;

    @Bean(destroyMethod = "dispose")
    public JdbcConnectionPool dataSourceINFO() {
        return JdbcConnectionPool.create(DB_URL.replace("--==--", destFolder), DB_USER_NAME, "");
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactoryINFO(@Qualifier("dataSourceINFO") DataSource dataSource) {
        return ArDataSourceConfig.entityManagerFactory(dataSource, "persistenceUnitINFO",
                "com.soldenor.lcpa.model.entity.info", "com.soldenor.lcpa.ap.backend.entity");
    }
}

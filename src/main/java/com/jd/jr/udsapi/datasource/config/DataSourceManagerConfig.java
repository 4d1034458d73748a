/*
 * Supplies DefaultDataSourceManager as the DataSourceManager bean, but only when the context
 * defines no other DataSourceManager; a custom bean replaces it.
 */
package com.jd.jr.udsapi.datasource.config;

import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.datasource.impl.DefaultDataSourceManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceManagerConfig {

    @Bean
    @ConditionalOnMissingBean
    public DataSourceManager dataSourceManager() {
        return new DefaultDataSourceManager();
    }
}

/*
 * Builds magic-api's dynamic data source as a MagicDataSourceAdapter over the manager. It
 * registers the application's own DataSource under "default" in both the adapter and the manager.
 */
package com.jd.jr.udsapi.datasource.config;

import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.datasource.adapter.MagicDataSourceAdapter;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.ssssssss.magicapi.datasource.model.MagicDynamicDataSource;

/**
 * Description: magic-api配置类
 */
@Configuration
public class MagicApiConfig {
    @Bean
    public MagicDynamicDataSource magicDynamicDataSource(DataSourceManager dataSourceManager, DataSource dataSource) {
        MagicDataSourceAdapter adapter = new MagicDataSourceAdapter(dataSourceManager);
        String defaultDatasourceKey = "default";
        adapter.put(defaultDatasourceKey, dataSource);
        // The manager registration is what the adapter's lookups read. This overload overwrites
        // any existing "default" entry and publishes no event.
        dataSourceManager.register(dataSource,defaultDatasourceKey);
        return adapter;
    }
}

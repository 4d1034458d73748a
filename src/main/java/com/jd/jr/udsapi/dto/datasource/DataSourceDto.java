/*
 * Describes a registered data source and holds its DataSource along with a JdbcTemplate built on
 * it.
 */
package com.jd.jr.udsapi.dto.datasource;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 已注册的数据源
 */
@Data
@NoArgsConstructor
public class DataSourceDto {
    private String id;
    private String name;
    private String dataSourceKey;
    private String url;
    private String userName;
    /**
     * The password and the pool objects are left out of toString, so printing the object does not
     * show them.
     */
    @ToString.Exclude
    private String password;
    @ToString.Exclude
    private DataSource dataSource;
    @ToString.Exclude
    private JdbcTemplate jdbcTemplate;

    /**
     * The id and the key both come from the config's key. The name falls back to the key when desc
     * is null or empty, so key "ds1" with no desc gives the name "ds1".
     */
    public DataSourceDto(DataSource dataSource, DataSourceConfigDto config) {
        this.id = config.getDataSourceKey();
        this.name = StringUtils.defaultIfEmpty(config.getDesc(), config.getDataSourceKey());
        this.dataSourceKey = config.getDataSourceKey();
        this.url = config.getUrl();
        this.userName = config.getUserName();
        this.password = config.getPassword();
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }
}

/*
 * Holds the settings needed to register a data source: key, URL, credentials, driver, pool type,
 * description and extra pool properties.
 */
package com.jd.jr.udsapi.dto.datasource;

import java.util.Map;

import lombok.Data;

/**
 * 注册数据源所需的配置
 */
@Data
public class DataSourceConfigDto {
    private String dataSourceKey;
    private String url;
    private String userName;
    private String password;
    private String driverClassName;
    /**
     * 连接池类的全限定名
     */
    private String dataSourceType;
    private String desc;
    private Map<String, Object> properties;
}

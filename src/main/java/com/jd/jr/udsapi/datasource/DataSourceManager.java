package com.jd.jr.udsapi.datasource;

import com.jd.jr.udsapi.dto.datasource.DataSourceConfigDto;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 数据源管理器，进行数据源管理、数据库测试连接
 */
public interface DataSourceManager {

    /**
     * 注册配置信息
     * @param dto  数据源信息
     */
    void register(DataSourceConfigDto dto);


    /**
     * 注册数据源
     * @param dataSource  数据源
     * @param dataSourceKey 数据源唯一标识
     */
    void register(DataSource dataSource, String dataSourceKey);


    /**
     * 根据数据源唯一标识获取数据源
     * @param dataSourceKey 数据源唯一标识
     * @return 数据源
     */
    DataSource getDataSource(String dataSourceKey);


    /**
     * 检查数据源key是否已经注册，如果已经注册则返回true，否则false
     * @param dataSourceKey 数据源唯一标识
     * @return boolean 是否存在
     */
    boolean exist(String dataSourceKey);

    /**
     * 返回数据源及 JdbcTemplate
     * @param dataSourceKey 数据源key
     * @return 数据源及JdbcTemplate
     */
    DataSourceDto getDataSourceInfo(String dataSourceKey);

    /**
     * 根据数据源唯一标识关闭对应的数据源，并从map中移除
     * @param dataSourceKey 数据源唯一标识
     */
    void destroy(String dataSourceKey);

    /**
     * 关闭数据源
     * @param dataSource 数据源
     */
    void destroy(DataSource dataSource);

    /**
     * 测试数据库连接
     * @param  configDto 数据源配置信息
     * @return 是否连接成功
     */
    boolean testConnect(DataSourceConfigDto configDto) throws SQLException;


    /**
     * 检查数据源是否可以正常连接
     * @param dataSourceKey 数据源key
     * @return 是否正常
     */
    boolean isHealth(String dataSourceKey);

}

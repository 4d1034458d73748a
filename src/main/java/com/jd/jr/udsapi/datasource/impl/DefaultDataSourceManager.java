/*
 * Keeps an in-memory registry from data source key to DataSourceDto. register(config) resolves the
 * data source class by name, creates it with its no-arg constructor, binds the connection and
 * extra properties onto it with Spring's Binder, stores it and publishes a REGISTER event.
 * register(DataSource, key) stores an existing instance directly. Lookups fall back to "default"
 * for an empty key. destroy(key) removes the entry, publishes UNREGISTER and closes the instance.
 * testConnect bypasses the registry and uses DriverManager, while isHealth borrows a connection
 * from a registered data source.
 */
package com.jd.jr.udsapi.datasource.impl;

import com.alibaba.csp.sentinel.util.AssertUtil;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.TDataSourceDto;
import com.jd.jr.udsapi.dto.datasource.DataSourceConfigDto;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.system.event.ActionEnum;
import com.jd.jr.udsapi.system.event.DataSourceEvent;
import com.jd.jr.udsapi.system.event.EventPublish;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jd.jr.udsapi.utils.SpringContextHolder;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertyNameAliases;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ClassUtils;

/**
 * 数据源管理器接口实现
 */
public class DefaultDataSourceManager implements DataSourceManager {

    private Logger LOGGER = LoggerFactory.getLogger(DefaultDataSourceManager.class);

    /**
     * Only register(dto) refuses a key that is already present; register(DataSource, key)
     * overwrites it and destroy(String) removes it.
     */
    private Map<String, DataSourceDto> dataSourceMap = new HashMap<>();

    @Override
    public void register(DataSourceConfigDto dto) {
        // A null config fails fast here, before the map is touched.
        AssertUtil.notNull(dto, "数据源配置信息为空，无法注册数据源");
        // The first registration of a key wins; a later one with the same key is only logged and
        // ignored.
        if (dataSourceMap.containsKey(dto.getDataSourceKey())) {
            LOGGER.warn("已存在同名称的数据源");
            return;
        }
        // Every failure from building, storing or publishing is caught and logged here, so the
        // caller is never told. If publishing fails after the put, the entry stays registered.
        try {
            DataSource dataSource = buildDataSource(dto);
            DataSourceDto dataSourceDto = new DataSourceDto(dataSource, dto);
            // 注册数据源信息
            dataSourceMap.put(dto.getDataSourceKey(), dataSourceDto);
            // 发布注册数据源事件
            EventPublish bean = SpringContextHolder.getBean(EventPublish.class);
            // The event carries only the key, not the data source or its settings.
            bean.publishEvent(new DataSourceEvent(ActionEnum.REGISTER, new TDataSourceDto(dto.getDataSourceKey())));
            LOGGER.debug("数据源注册成功！dataSourceKey:[{}],url:[{}]", dto.getDataSourceKey(), dto.getUrl());
        } catch (Exception exception) {
            exception.printStackTrace();
            LOGGER.error("数据源注册失败！");
        }

    }

    public DataSource buildDataSource(DataSourceConfigDto dto) {
        // 创建数据源实例
        Class<? extends DataSource> dataSourceClass = getDataSourceClass(dto.getDataSourceType());
        // createDataSource must run first because it writes url, username, password and
        // driverClassName back into dto's properties, so the copy taken next includes them.
        DataSource dataSource = createDataSource(dataSourceClass, dto);
        // 数据源初始化属性设置
        Map<String, Object> properties = new HashMap<>(dto.getProperties() == null ? new HashMap<>() : dto.getProperties());
        if (MapUtils.isNotEmpty(dto.getProperties())) {
            LOGGER.info("set properties for DataSource . dataSourceKey :[{}]", dto.getDataSourceKey());
            // The map is bound onto the instance's setters; a binding error surfaces as a
            // ServiceException.
            initProperty(dataSource, properties);
        }
        return dataSource;

    }

    @Override
    public void register(DataSource dataSource, String dataSourceKey) {
        // No config, name or id is recorded, and no event is published. A JdbcTemplate is built
        // over the given instance.
        DataSourceDto dataSourceDto = new DataSourceDto();
        dataSourceDto.setDataSource(dataSource);
        dataSourceDto.setDataSourceKey(dataSourceKey);
        dataSourceDto.setJdbcTemplate(new JdbcTemplate(dataSource));
        dataSourceMap.put(dataSourceKey, dataSourceDto);
    }

    @Override
    public DataSource getDataSource(String dataSourceKey) {
        // A blank key throws here, unlike getDataSourceInfo, which maps an empty key to "default".
        // An unknown key gives null.
        AssertUtil.isTrue(StringUtils.isNotBlank(dataSourceKey), "dataSourceKey不能为空！");
        DataSourceDto dataSourceInfo = getDataSourceInfo(dataSourceKey);
        if (null != dataSourceInfo) {
            return dataSourceInfo.getDataSource();
        }
        return null;
    }

    @Override
    public boolean exist(String dataSourceKey) {
        // Null or "" returns false; a key of spaces is looked up as it stands.
        if (StringUtils.isEmpty(dataSourceKey)) {
            return false;
        }
        return dataSourceMap.containsKey(dataSourceKey);
    }


    @Override
    public DataSourceDto getDataSourceInfo(String dataSourceKey) {
        // Null or "" is treated as "default", the key MagicApiConfig registers. isEmpty does not
        // trim, so "  " is looked up unchanged and normally returns null.
        if (StringUtils.isEmpty(dataSourceKey)) {
            dataSourceKey = "default";
        }
        return dataSourceMap.get(dataSourceKey);
    }

    @Override
    public void destroy(String dataSourceKey) {
        AssertUtil.isTrue(StringUtils.isNotBlank(dataSourceKey), "dataSourceKey不能为空！");
        DataSourceDto dataSourceDto = dataSourceMap.get(dataSourceKey);
        if (null == dataSourceDto) {
            LOGGER.warn("数据源不存在，无法关闭！dataSourceDto:[{}]", dataSourceKey);
            return;
        }
        DataSource dataSource = dataSourceDto.getDataSource();
        // A missing instance is only logged; the entry is still removed and the event published,
        // and destroy(null) then logs that it cannot close.
        if (null == dataSource) {
            LOGGER.warn("数据源为空，无法关闭！");
        }
        // The entry is removed and UNREGISTER published before closing, so a failed close leaves
        // no stale registry entry.
        dataSourceMap.remove(dataSourceKey);
        // 发布注销数据源事件
        EventPublish bean = SpringContextHolder.getBean(EventPublish.class);
        bean.publishEvent(new DataSourceEvent(ActionEnum.UNREGISTER, new TDataSourceDto(dataSourceKey)));

        try {
            destroy(dataSource);
        } catch (Exception exception) {
            exception.printStackTrace();
            LOGGER.error("数据源关闭失败！dataSourceKey:[{}]", dataSourceKey);
        }
    }

    @Override
    public void destroy(DataSource dataSource) {
        // Only instances implementing Closeable are closed; anything else is left open, and an
        // error is logged.
        if (dataSource instanceof Closeable) {
            try {
                ((Closeable) dataSource).close();
            } catch (Exception exception) {
                exception.printStackTrace();
                LOGGER.error("数据源关闭失败！");
            }
            return;
        }

        LOGGER.error("数据源无法关闭！");
    }

    @Override
    public boolean testConnect(DataSourceConfigDto configDto) throws SQLException {
        try {
            // Loads the driver by name, then opens and closes one connection with the raw config.
            // The method returns true or throws; it never returns false.
            Class.forName(configDto.getDriverClassName());
            Connection connection = DriverManager.getConnection(configDto.getUrl(), configDto.getUserName(), configDto.getPassword());
            connection.close();
            return true;
        } catch (SQLException exception) {
            // Only url and userName are logged, then the SQLException is rethrown. A missing
            // driver class is wrapped in a RuntimeException instead.
            LOGGER.info("测试数据库连接失败！数据库配置:url:[{}],userName:[{}]", configDto.getUrl(), configDto.getUserName());
            throw exception;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isHealth(String dataSourceKey) {
        // A null or blank key makes getDataSource throw instead of returning false; an
        // unregistered key returns false.
        DataSource dataSource = getDataSource(dataSourceKey);
        if (dataSource == null) {
            return false;
        }

        Connection tempConnect = null;
        try {
            tempConnect = dataSource.getConnection();
            // Any failure to obtain a connection returns false, not an exception.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (tempConnect != null) {
                try {
                    tempConnect.close();
                } catch (SQLException e) {
                    // The borrowed connection is always closed. An SQLException from close is
                    // rethrown and replaces the true already chosen.
                    throw new RuntimeException(e);
                }
            }
        }

    }


    /**
     * 创建数据源实例
     *
     * @param dataSourceType 数据源类型
     * @param dto 数据源配置信息，连接属性会写回其 properties
     * @return 数据源实例
     */
    @SuppressWarnings({"unchecked", "all"})
    public DataSource createDataSource(Class<? extends DataSource> dataSourceType, DataSourceConfigDto dto) {
        // 创建数据源实例
        DataSource dataSource = BeanUtils.instantiateClass(dataSourceType);

        // The instance is only constructed here; the merged map is stored in dto for
        // buildDataSource to bind. The four connection entries overwrite any same-named entries
        // supplied by the caller, for example a properties "url" is replaced by dto.getUrl().
        Map<String, Object> properties = new HashMap<>(dto.getProperties() == null ? new HashMap<>() : dto.getProperties());
        properties.put("url", dto.getUrl());
        properties.put("username", dto.getUserName());
        properties.put("password", dto.getPassword());
        properties.put("driverClassName", dto.getDriverClassName());
        dto.setProperties(properties);
        return dataSource;
    }


    public void initProperty(DataSource dataSource, Map<String, Object> properties) {
        if (dataSource == null) {
            // Binding needs an existing instance to write onto.
            throw new ServiceException(ResultCode.DATA_TYPE_CONFIG_ERROR, "dataSource is null . can not set properties");
        }
        try {
            ConfigurationPropertySource source = new MapConfigurationPropertySource(properties);
            ConfigurationPropertyNameAliases aliases = new ConfigurationPropertyNameAliases();
            // 配置别名
            aliases.addAliases("url", "jdbc-url");
            aliases.addAliases("username", "user");
            Binder binder = new Binder(source.withAliases(aliases));
            // The empty root name binds the whole map onto the instance's own properties, with
            // relaxed matching, so "driverClassName" reaches setDriverClassName.
            binder.bind(ConfigurationPropertyName.EMPTY, Bindable.ofInstance(dataSource));
        } catch (Exception ex) {
            ex.printStackTrace();
            // 日志中不输出密码
            Map<String, Object> loggedProperties = new HashMap<>(properties);
            loggedProperties.remove("password");
            LOGGER.error("faild to set properties for the dataSource, properties is :[{}]", JsonUtil.serializeObjectToJson(loggedProperties));
            // Rethrown as a ServiceException, which register(dto) catches and logs.
            throw new ServiceException(ResultCode.DATA_TYPE_CONFIG_ERROR, ex.getMessage());
        }
    }

    private Class<? extends DataSource> getDataSourceClass(String datasourceType) {
        try {
            // The name resolves through this class's loader; any failure, including a null name,
            // returns null instead of throwing.
            return (Class<? extends DataSource>) ClassUtils.forName(datasourceType, this.getClass().getClassLoader());
        } catch (Exception e) {
            return null;
        }
    }

}

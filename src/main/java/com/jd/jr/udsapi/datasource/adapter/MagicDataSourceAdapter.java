/*
 * Bridges magic-api's data source lookups to the DataSourceManager registry. Each lookup by key
 * fetches the registered DataSourceDto and wraps its data source, key, name and id in a new
 * DataSourceNode, so a node is built on every call instead of being read from the parent's own
 * map.
 */
package com.jd.jr.udsapi.datasource.adapter;

import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;

import java.lang.reflect.Constructor;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.ssssssss.magicapi.datasource.model.MagicDynamicDataSource;

public class MagicDataSourceAdapter extends MagicDynamicDataSource {

    private static final String DEFAULT_DATASOURCE_KEY = "DEFAULT";

    public MagicDataSourceAdapter() {
    }

    /**
     * Every lookup below goes through the manager passed in here.
     */
    public MagicDataSourceAdapter(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }

    private Logger LOGGER = LoggerFactory.getLogger(MagicDataSourceAdapter.class);

    private DataSourceManager dataSourceManager;

    @Override
    public DataSourceNode getDataSource(String datasourceKey) {
        DataSourceDto ds = this.dataSourceManager.getDataSourceInfo(datasourceKey);
        // An unknown key gives null instead of an exception, after a warning is logged.
        if (null == ds){
            LOGGER.warn("根据dataSourceKey未获取到数据源信息,dataSourceKey:[{}]",datasourceKey);
            return null;
        }
        Constructor<DataSourceNode> constructor =  null;
        try {
            // The node is built by reflection through its declared five-argument constructor; if
            // that constructor does not exist, the lookup fails with a RuntimeException.
            constructor =  DataSourceNode.class.getDeclaredConstructor(DataSource.class, String.class, String.class,String.class, int.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        return BeanUtils.instantiateClass(constructor, ds.getDataSource(),ds.getDataSourceKey(),ds.getName(),ds.getId(),-1);
    }
    @Override
    public DataSourceNode getDataSource() {
        // The no-argument lookup uses the "default" key, which MagicApiConfig registers in the
        // manager.
        return getDataSource("default");
    }

}

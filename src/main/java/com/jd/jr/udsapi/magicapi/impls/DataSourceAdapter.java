/*
 * Registers a DataSourceInfo adapter under MagicResourceAdapter's route key with ADAPTER_NAME as
 * the value. save and delete return false and getResource returns null without touching any stored
 * data.
 */
package com.jd.jr.udsapi.magicapi.impls;

import com.jd.jr.udsapi.magicapi.MagicResourceAdapter;
import com.jdjr.haiyi.route.Action;

import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.datasource.model.DataSourceInfo;

@Component
@Action(keyName = MagicResourceAdapter.Route_Key, keyValue = DataSourceAdapter.ADAPTER_NAME)
public class DataSourceAdapter implements MagicResourceAdapter<DataSourceInfo> {

    /**
     * The route value equals the simple name of the handled model class.
     */
    public static final String ADAPTER_NAME = "DataSourceInfo";

    @Override
    public boolean save(DataSourceInfo dataSourceInfo, String groupPath, Group group) {
        return false;
    }

    @Override
    public boolean delete(DataSourceInfo dataSourceInfo) {
        return false;
    }

    @Override
    public DataSourceInfo getResource(String id) {
        return null;
    }
}

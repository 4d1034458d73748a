/*
 * Exposes data sources for export and import. buildResourceNode lists every data source as a leaf
 * under a fixed "DATASOURCE" root and ignores the status and type filters. getResourceList asks
 * DataSourceNewService for the chosen keys. importResource inserts only data sources whose key is
 * not yet stored, leaving existing ones as they are.
 */
package com.jd.jr.udsapi.export.impls;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jd.jr.udsapi.api.DataSourceNewService;
import com.jd.jr.udsapi.dto.TDataSourceDto;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;
import com.jd.jr.udsapi.export.ResourceExport;
import com.jd.jr.udsapi.resposity.domain.TDataSource;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jdjr.haiyi.route.Action;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Action(keyName = ResourceExport.routeKey, keyValue = "DATASOURCE")
public class DataSourceExport implements ResourceExport<TDataSourceDto> {

    /**
     * Display title of the root node.
     */
    private static final String RESOURCE_NAME = "数据源";

    @Autowired
    private DataSourceNewService dataSourceService;

    @Autowired
    private DataSourceDbService dataSourceDbService;

    @Override
    public ResourceNodeDto buildResourceNode(String status, String apiType) {

        List<TDataSourceDto> dataSourceList = dataSourceService.getDataSourceList();

        ResourceNodeDto resourceNodeDto = new ResourceNodeDto();
        resourceNodeDto.setResourceType("ROOT");
        resourceNodeDto.setResourceId("DATASOURCE");
        resourceNodeDto.setTitle(RESOURCE_NAME);
        resourceNodeDto.setChildrenNode(new ArrayList<>());
        dataSourceList.forEach(x -> {
            // Leaf id is the data source key, the id later passed to getResourceList. Its type
            // "DATASOURCE" groups it on export.
            ResourceNodeDto item = new ResourceNodeDto(x.getDataSourceKey(), x.getDataSourceName(), "DATASOURCE");
            resourceNodeDto.getChildrenNode().add(item);
        });
        return resourceNodeDto;
    }

    @Override
    public List<TDataSourceDto> getResourceList(List<String> resourceIds) {
        // resourceIds here are data source keys, not database row ids.
        return dataSourceService.getDataSourceList(resourceIds);
    }

    @Override
    public boolean importResource(String resource, String importMode) {
        // importMode is not read; the same insert-if-absent rule applies in every mode.
        List<TDataSourceDto> resourceDataList = JsonUtil.deserializeJsonToObject(resource, new TypeReference<List<TDataSourceDto>>() {
        });
        for (TDataSourceDto temp : resourceDataList) {
            String dataSourceKey = temp.getDataSourceKey();
            LambdaQueryWrapper<TDataSource> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(TDataSource::getDataSourceKey, dataSourceKey);
            // A key that already exists is skipped entirely, so its stored settings and
            // credentials are not overwritten by the import.
            if (dataSourceDbService.count(queryWrapper)<1){
                TDataSource dataSourceNew = new TDataSource();
                dataSourceNew.setDataSourceKey(dataSourceKey);
                dataSourceNew.setDataSourceName(temp.getDataSourceName());
                dataSourceNew.setCreator(temp.getCreator());
                dataSourceNew.setUserName(temp.getUserName());
                dataSourceNew.setPassword(temp.getPassword());
                dataSourceNew.setDataSourceUrl(temp.getDataSourceUrl());
                dataSourceNew.setParams(temp.getParams());
                dataSourceNew.setDriverClass(temp.getDriverClass());
                dataSourceNew.setPoolType(temp.getPoolType());
                dataSourceNew.setMaxRows(temp.getMaxRows());
                dataSourceNew.setDbType(temp.getDbType());
                dataSourceDbService.save(dataSourceNew);
            }
        }
        // Returns true once the loop finishes, whether or not any row was inserted.
        return Boolean.TRUE;
    }
}

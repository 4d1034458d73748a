/*
 * Coordinates every ResourceExport implementation. getResourceTree gathers one root per injected
 * exporter. export groups the requested nodes by type and fetches each group's data through the
 * exporter the factory finds for that type. importJson reads a bundle of typed lists and passes
 * each list, as JSON again, to its exporter in one transaction, so a failure in any type rolls
 * back the whole import.
 */
package com.jd.jr.udsapi.export.impls;

import cn.hutool.core.collection.CollectionUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.export.ResourceExportDto;
import com.jd.jr.udsapi.dto.export.ResourceMetaDto;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;
import com.jd.jr.udsapi.export.ResourceExport;
import com.jd.jr.udsapi.export.ResourceExportFactory;
import com.jd.jr.udsapi.export.ResourceExportService;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jd.jr.udsapi.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultResourceExportService implements ResourceExportService {
    private static final Logger log = LoggerFactory.getLogger(DefaultResourceExportService.class);


    @Autowired
    private ResourceExportFactory factory;

    /**
     * Every ResourceExport bean, used only to build the tree; export and import instead resolve
     * exporters by type through the factory.
     */
    @Autowired
    private List<ResourceExport> resourceExports;


    @Override
    public List<ResourceNodeDto> getResourceTree(String apiStatus, String apiType) {
        List<ResourceNodeDto> result = new ArrayList<>();
        for (ResourceExport resourceExport : resourceExports) {
            ResourceNodeDto resourceNodeDto = resourceExport.buildResourceNode(apiStatus, apiType);
            // Exporters that return null, such as ApiVersionExport, add no root.
            if (resourceNodeDto != null) {
                result.add(resourceNodeDto);
            }
        }

        return result;
    }

    @Override
    public List<ResourceExportDto> export(List<ResourceMetaDto> resourceMetaList) {
        if (CollectionUtils.isEmpty(resourceMetaList)) {
            log.warn("传入的资源列表为空，无法导出!");
            throw new ServiceException(ResultCode.PARAMS_ERROR,"传入的资源列表为空，无法导出！");
        }
        List<ResourceExportDto> list = new ArrayList<>();

        // ROOT nodes are dropped and the rest grouped by type. Example: [ROOT API, API a1, API a2,
        // DATASOURCE d1] gives {API:[a1,a2], DATASOURCE:[d1]}. A null type makes groupingBy throw.
        Map<String, List<ResourceMetaDto>> resourceGroup = resourceMetaList.stream().filter(x -> !StringUtils.equals(x.getResourceType(), "ROOT")).collect(Collectors.groupingBy(ResourceMetaDto::getResourceType));
        resourceGroup.forEach((resourceType, metaList) -> {
            ResourceExport exporter = factory.getExporter(resourceType);
            // The last argument true makes CollectionUtil.map skip null resource ids.
            List<String> ids = CollectionUtil.map(metaList, ResourceMetaDto::getResourceId, true);
            List resourceList = exporter.getResourceList(ids);
            list.add(new ResourceExportDto(resourceType, resourceList));
        });


        return list;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void importJson(String jsonString, String mode) {
        try {
            List<ResourceExportDto> list = JsonUtil.deserializeJsonToObject(jsonString, new TypeReference<List<ResourceExportDto>>() {
            });
            if (CollectionUtils.isNotEmpty(list)) {
                // LinkedHashMap keeps the file's type order for the import. If a type repeats, the
                // later list replaces the earlier one in its first position.
                Map<String, List> resourceMap = list.stream()
                        .collect(LinkedHashMap::new,
                                (map, obj) -> map.put(obj.getResourceType(),obj.getResourceList()),
                                HashMap::putAll);
                resourceMap.forEach((key, value) -> {
                    ResourceExport exporter = factory.getExporter(key);
                    // The list was read without a concrete element type, so it is serialized again
                    // for the exporter to read into its own DTO class.
                    String jsonValue = JsonUtil.serializeObjectToJson(value);
                    exporter.importResource(jsonValue, mode);
                });
            }
        } catch (Exception e) {
            // Any failure, including a null exporter, is logged with its message and rethrown as
            // ServiceException, which makes the transaction roll back.
            log.error("导入异常:{}",e.getMessage());
            throw new ServiceException(ResultCode.RESOURCE_IMPORT_ERROR);
        }

    }
}

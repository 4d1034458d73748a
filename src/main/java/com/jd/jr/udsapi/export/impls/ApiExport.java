/*
 * Exports, lists and imports API definitions for the resource export feature. buildResourceNode
 * reads API groups and live APIs, finds the top-level groups and has buildNode attach the sub-APIs
 * and sub-groups under each group depth-first, below a fixed "API" root. getResourceList passes
 * the selected API ids to ApiService. importResource writes each imported API as an upsert keyed
 * by name, type and optional data source key, always offline and not deleted, and writes its
 * script content to the MagicApiFile table.
 */
package com.jd.jr.udsapi.export.impls;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jd.jr.udsapi.api.ApiService;
import com.jd.jr.udsapi.dto.export.ApiExportDto;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;
import com.jd.jr.udsapi.export.ResourceExport;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.GroupDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiStatusEnum;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jd.jr.udsapi.utils.StringUtils;
import com.jdjr.haiyi.route.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Action(keyName = ResourceExport.routeKey, keyValue = "API")
public class ApiExport implements ResourceExport<ApiExportDto> {

    private static final Logger log = LoggerFactory.getLogger(ApiExport.class);

    @Autowired
    private GroupDbService groupDbService;

    @Autowired
    private ApiDbService apiDbService;

    @Autowired
    private ApiService apiService;

    @Autowired
    private MagicApiFileDbService magicApiFileDbService;

    @Override
    public ResourceNodeDto buildResourceNode(String status, String apiType) {
        // The tree root has the fixed id "API", which the top-level groups use as their parentId
        // and DefaultResourceExportService uses as the type key.
        ResourceNodeDto result = new ResourceNodeDto();

        result.setResourceId("API");
        result.setTitle("API");
        result.setResourceType("ROOT");

        LambdaQueryWrapper<TApiGroup> groupLambdaQueryWrapper = new LambdaQueryWrapper<>();
        // The three-argument eq applies the condition only when apiType is non-empty, so an empty
        // or null apiType loads every group.
        groupLambdaQueryWrapper.eq(StrUtil.isNotEmpty(apiType), TApiGroup::getType, apiType);

        List<TApiGroup> groupList = groupDbService.list(groupLambdaQueryWrapper);
        // With no groups the bare root is returned, so no API appears even if APIs exist, because
        // APIs are only attached under groups.
        if (CollectionUtils.isEmpty(groupList)) {
            log.warn("未查询到任何分组信息！");
            return result;
        }
        LambdaQueryWrapper<TApi> queryWrapper = new LambdaQueryWrapper<>();
        // Only rows not flagged deleted are listed, and status and type narrow the list only when
        // they are given.
        queryWrapper.eq(TApi::getDeleteFlag, Boolean.FALSE);
        queryWrapper.eq(StrUtil.isNotEmpty(status), TApi::getApiStatus, status);
        queryWrapper.eq(StrUtil.isNotEmpty(apiType), TApi::getApiType, apiType);
        List<TApi> apiList = apiDbService.list(queryWrapper);

        //找到根节点
        List<TApiGroup> rootList = groupList.stream().filter(x -> StringUtils.isEmpty(x.getParentId()) || StringUtils.equals("0", x.getParentId())).collect(Collectors.toList());
        // Top-level groups are those whose parentId is empty or the string "0". Each one gets
        // "API" as its parent and is filled recursively before it is added.
        List<ResourceNodeDto> groupRoots = new ArrayList<>();
        rootList.forEach(x -> {
            ResourceNodeDto rootNode = new ResourceNodeDto();
            rootNode.setResourceId(x.getApiGroupId());
            rootNode.setTitle(x.getApiGroupName());
            rootNode.setParentId("API");
            rootNode.setResourceType("GROUP");
            buildNode(rootNode, groupList, apiList);
            groupRoots.add(rootNode);
        });
        result.setChildrenNode(groupRoots);

        return result;
    }

    @Override
    public List<ApiExportDto> getResourceList(List<String> resourceIds) {

        // Resource ids here are API ids, taken from the tree's "API" leaf nodes.
        return apiService.getApiList(resourceIds);
    }

    @Override
    public boolean importResource(String resource, String importMode) {
        // importMode is not read, so every mode behaves the same. The JSON is a list of
        // ApiExportDto, as DefaultResourceExportService serializes it for the "API" key.
        List<ApiExportDto> resourceDataList = JsonUtil.deserializeJsonToObject(resource, new TypeReference<List<ApiExportDto>>() {
        });
        for (ApiExportDto apiExportDto : resourceDataList) {
            String apiId = apiExportDto.getApiId();
            String apiName = apiExportDto.getApiName();
            String dataSourceKey = apiExportDto.getDataSourceKey();
            String apiType = apiExportDto.getApiType();
            // An existing row matches on name and type, plus data source key only when the import
            // gives one. Example: name q1, type T, empty key matches q1/T under any data source.
            LambdaQueryWrapper<TApi> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(TApi::getApiName, apiName);
            queryWrapper.eq(StrUtil.isNotEmpty(dataSourceKey), TApi::getDataSourceKey, dataSourceKey);
            queryWrapper.eq(TApi::getApiType, apiType);
            // A live row comes first; a logically deleted one with the same name is revived below.
            queryWrapper.orderByAsc(TApi::getDeleteFlag);
            // The entity is built from the DTO before the lookup and serves both branches. The id
            // is nulled so that save lets the database assign it.
            TApi tApi = new TApi();
            tApi.setApiGroupId(apiExportDto.getApiGroupId());
            tApi.setApiName(apiName);
            tApi.setComments(apiExportDto.getComments());
            tApi.setCreator(apiExportDto.getCreator());
            tApi.setDataSourceKey(apiExportDto.getDataSourceKey());
            tApi.setApiId(apiId);
            tApi.setInputArgs(apiExportDto.getInputArgs());
            tApi.setLastModifyPerson(apiExportDto.getLastModifyPerson());
            tApi.setLogicSql(apiExportDto.getLogicSql());
            tApi.setOutputArgs(apiExportDto.getOutputArgs());
            tApi.setApiType(apiType);
            tApi.setApiPath(apiExportDto.getApiPath());
            tApi.setCacheTime(apiExportDto.getCacheTime());
            tApi.setId(null);
            // Imported APIs always land offline and undeleted, whatever status they had in the
            // export.
            tApi.setApiStatus(ApiStatusEnum.OFF_LINE.getCode());
            tApi.setDeleteFlag(Boolean.FALSE);
            tApi.setMagicFilePath(apiExportDto.getMagicFilePath());
            tApi.setMagicFileContent(apiExportDto.getMagicFileContent());
            // With the second argument false, several matches do not throw; the first row after
            // ordering by deleteFlag is taken.
            TApi dbApi = apiDbService.getOne(queryWrapper, false);
            if (dbApi != null) {
                // Reusing the matched id makes updateById overwrite that row. Because deleteFlag
                // was set to false above, a logically deleted match comes back as live.
                tApi.setId(dbApi.getId());
                apiDbService.updateById(tApi);
                // On update the script file is rewritten by path for every matched API, not only
                // for MAGIC_API types.
                MagicApiFile magicApiFile = new MagicApiFile();
                magicApiFile.setFilePath(apiExportDto.getMagicFilePath());
                magicApiFile.setFileContent(apiExportDto.getMagicFileContent());
                magicApiFileDbService.updateByFilePath(magicApiFile);
            } else {
                // With no match, a new row is inserted. A script row is added only when the type
                // is MAGIC_API.
                apiDbService.save(tApi);
                //MAGIC_API类型的脚本内容同时写入MagicApiFile表
                if (ApiTypeEnum.MAGIC_API.getCode().equals(apiExportDto.getApiType())) {
                    MagicApiFile magicApiFile = new MagicApiFile();
                    magicApiFile.setFilePath(apiExportDto.getMagicFilePath());
                    magicApiFile.setFileContent(apiExportDto.getMagicFileContent());
                    magicApiFileDbService.save(magicApiFile);
                }
            }
        }
        // Returns true whenever the loop finishes; failures surface as exceptions from the DB or
        // JSON calls.
        return Boolean.TRUE;
    }

    /**
     * Recursively fills currentNode's children: first its APIs, then its sub-groups, each
     * sub-group filled before the next one. Example: group G1 holding API a1 and sub-group G2
     * yields children [a1, G2], then G2 gets its own children.
     */
    private void buildNode(ResourceNodeDto currentNode, List<TApiGroup> groupList, List<TApi> apiList) {
        //找子分组
        List<TApiGroup> subGroupList = groupList.stream().filter(x -> StringUtils.equals(currentNode.getResourceId(), x.getParentId())).collect(Collectors.toList());
        //找子接口
        List<TApi> subApiList = apiList.stream().filter(x -> StringUtils.equals(currentNode.getResourceId(), x.getApiGroupId())).collect(Collectors.toList());
        //将这些待挂载的节点挂载到当前分组下
        if (CollectionUtils.isNotEmpty(subApiList)) {
            subApiList.forEach(node -> {
                ResourceNodeDto item = new ResourceNodeDto();
                item.setResourceId(node.getApiId());
                item.setTitle(node.getApiName());
                item.setParentId(currentNode.getResourceId());
                item.setResourceType("API");
                currentNode.getChildrenNode().add(item);
            });
        }
        // A group with no sub-groups ends the recursion at this level.
        if (CollectionUtils.isEmpty(subGroupList)) {
            return;
        }
        subGroupList.forEach(node -> {
            ResourceNodeDto item = new ResourceNodeDto();
            item.setResourceId(node.getApiGroupId());
            item.setTitle(node.getApiGroupName());
            item.setParentId(currentNode.getResourceId());
            item.setResourceType("GROUP");
            currentNode.getChildrenNode().add(item);
            //递归
            buildNode(item, groupList, apiList);

        });

    }
}

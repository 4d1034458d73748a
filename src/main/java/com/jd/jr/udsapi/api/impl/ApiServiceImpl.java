/*
 * Implements the API-definition service on top of MyBatis-Plus: it lists and pages stored API
 * rows, saves and validates them, switches them online or offline, and builds the ApiInfoDto
 * description that callers read. Reads enrich TApi rows with group names, group hierarchy paths
 * and the current commit id from the version store. Writes go through apiDbService. Actions that
 * change what is served then refresh or evict the matching ApiDto in apiCache, record a version
 * when an API goes online, or publish a DELETE event per removed API.
 */
package com.jd.jr.udsapi.api.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jd.haiyi.versionframework.core.entity.VersionObject;
import com.jd.jr.udsapi.api.ApiService;
import com.jd.jr.udsapi.api.GroupService;
import com.jd.jr.udsapi.api.UdsApiService;
import com.jd.jr.udsapi.api.VersionManagerService;
import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.cache.ResourceCache;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiGroupDto;
import com.jd.jr.udsapi.dto.ApiInfoDto;
import com.jd.jr.udsapi.dto.ApiRecoveryDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.export.ApiExportDto;
import com.jd.jr.udsapi.resposity.beanutils.ApiBeanUtils;
import com.jd.jr.udsapi.resposity.domain.BaseDomain;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;
import com.jd.jr.udsapi.resposity.service.GroupDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.resposity.service.SysConfigDbService;
import com.jd.jr.udsapi.resposity.service.VersionObjectDbService;
import com.jd.jr.udsapi.system.enums.ApiStatusEnum;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.system.event.ActionEnum;
import com.jd.jr.udsapi.system.event.ApiEvent;
import com.jd.jr.udsapi.system.event.EventPublish;
import com.jd.jr.udsapi.utils.IpConfiguration;
import com.jd.jr.udsapi.utils.PageUtil;
import com.jd.jr.udsapi.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.ssssssss.magicapi.core.model.DataType;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import org.ssssssss.magicapi.function.model.FunctionInfo;

/**
 * Spring singleton whose only state is its injected collaborators; every method reads what it
 * needs from the database per call.
 */
@Service
public class ApiServiceImpl implements ApiService {

    private static final Logger log = LoggerFactory.getLogger(ApiServiceImpl.class);

    @Resource
    private ApiDbService apiDbService;
    @Resource
    private GroupService groupService;
    @Autowired
    private GroupDbService groupDbService;

    @Autowired
    private VersionManagerService versionManageService;

    @Autowired
    private MagicApiFileDbService magicApiFileDbService;

    @Autowired
    private DataSourceDbService dataSourceDbService;

    @Autowired
    private UdsApiService udsApiService;
    @Resource
    private SysConfigDbService sysConfigDbService;

    @Autowired
    private EventPublish eventPublish;

    @Autowired
    private IpConfiguration ipConfiguration;

    @Autowired
    private VersionObjectDbService versionObjectDbService;

    /**
     * Serving-side cache of API definitions; entries are reloaded from a fresh ApiDto after status
     * or cache-time changes and removed by key when an API goes offline.
     */
    @Autowired
    private ResourceCache<ApiDto> apiCache;

    @Autowired
    private MagicResourceService magicResourceService;

    @Override
    public List<ApiDto> getApiList(ApiSearchParams searchParams) {
        QueryWrapper queryWrapper = searchParams.queryWrapper();
        // Sets the wrapper's trailing raw SQL fragment to an empty string before running a
        // non-paged list.
        queryWrapper.last("");
        List<TApi> apiList =  apiDbService.list(queryWrapper);
        if (CollectionUtils.isEmpty(apiList)) {
            return Collections.emptyList();
        }
        // Group ids are deduplicated so each group is fetched once, however many APIs share it.
        List<String> groupIds = apiList.stream().map(x -> x.getApiGroupId()).distinct().collect(Collectors.toList());

        List<ApiGroupDto> groupList = groupService.getGroupList(groupIds);
        // The merge function keeps the first group if the group service returns the same id twice,
        // instead of toMap throwing.
        Map<String, ApiGroupDto> groupMap = groupList.stream().collect(Collectors.toMap(x -> x.getApiGroupId(), x -> x,(a, b) -> a));

        List<ApiDto> result = ApiBeanUtils.INSTANCE.toDto(apiList);
        result.forEach(x -> {
            ApiGroupDto apiGroupDto  = groupMap.get(x.getApiGroupId());
            x.setGroupInfo(apiGroupDto);
            // enableCache is only ever switched on here: a null or non-positive cacheTime leaves
            // whatever the mapper produced.
            if (null != x.getCacheTime() && x.getCacheTime() > 0) {
                x.setEnableCache(Boolean.TRUE);
            }
        });
        return result;
    }

    @Override
    public IPage<ApiDto> queryByParams(ApiSearchParams searchParams) {
        List<String> apiGroupIds = new ArrayList<>();
        // With the parent flag set, the filter covers the chosen group plus every id reached from
        // it; an empty group id falls back to "0" as the starting point.
        if (searchParams.getGroupParentFlag()) {
            if(StrUtil.isEmpty(searchParams.getApiGroupId())) {
                searchParams.setApiGroupId("0");
            }
            apiGroupIds = getApiGroupId(searchParams.getApiGroupId());
        }
        QueryWrapper queryWrapper = searchParams.queryWrapper();
        if (CollUtil.isNotEmpty(apiGroupIds)) {
            queryWrapper.in("api_group_id", apiGroupIds);
        }
        // Logically deleted rows are always excluded from the page, whatever the search parameters
        // say.
        queryWrapper.eq("delete_flag",Boolean.FALSE);
        Map<String,String> groupMap = getGroupMap();
        IPage<TApi> page = apiDbService.page(PageUtil.initPage(searchParams), queryWrapper);

        List<String> apiIds = page.getRecords().stream().map(TApi::getApiId).collect(Collectors.toList());
        List<VersionObject> versionList = new ArrayList<>();
        // Skips the version query on an empty page, because an IN clause needs at least one value.
        if (CollUtil.isNotEmpty(apiIds)) {
            versionList = versionObjectDbService.list(new LambdaQueryWrapper<VersionObject>().in(VersionObject::getObjectCode, apiIds));
        }
        Map<String, VersionObject> versionMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(versionList)) {
             // Builds apiId to VersionObject; if several rows share an object code, the last one
             // streamed wins, since put overwrites.
             versionMap = versionList.stream().collect(
                    LinkedHashMap::new,
                    (map, obj) -> {
                        map.put(obj.getObjectCode(), obj);
                    },
                    HashMap::putAll
            );
        }
        List<ApiDto> apiDtoList = ApiBeanUtils.INSTANCE.toDto(page.getRecords());
        Map<String, VersionObject> finalVersionMap = versionMap;
        apiDtoList.forEach(x-> {
            VersionObject vObject = finalVersionMap.get(x.getApiId());
            if (Objects.nonNull(vObject)) {
                x.setVersion(vObject.getCurrCommitId());
            }
            x.setApiTypeDesc(ApiTypeEnum.getDescByCode(x.getApiType()));
            x.setApiGroupName(groupMap.get(x.getApiGroupId()));
        });
        // Rebuilds the page around the DTOs, keeping the original current, size and total so
        // paging metadata is unchanged.
        Page<ApiDto> pageResult = new Page<>(page.getCurrent(), page.getSize(),page.getTotal());
        pageResult.setRecords(apiDtoList);
        return pageResult;
    }

    @Override
    public void saveApi(ApiDto tApi) {
        String userName = UserContext.getCurrentUser().getUsername();
        TApi domain = ApiBeanUtils.INSTANCE.toEntity(tApi);
        domain.setNeedOptimizer(tApi.getNeedOptimizer());

        // Replaces non-breaking spaces, which can come from pasted text, with ordinary spaces in
        // the stored SQL.
        domain.setLogicSql(domain.getLogicSql().replaceAll("\u00A0"," "));

        if (StringUtils.isEmpty(tApi.getApiType())) {
            domain.setApiType(ApiTypeEnum.UDS_API.getCode());
        }

        TApi existingApi = apiDbService.selectByApiNameAndKey(tApi.getApiName(), tApi.getDataSourceKey());
        // Every save, whether insert or update, leaves the API offline; it must go through
        // updateApiStatus again to be served.
        domain.setApiStatus(ApiStatusEnum.OFF_LINE.getCode());
        domain.setInputArgs(tApi.getInputArgs());
        domain.setOutputArgs(tApi.getOutputArgs());
        // Name plus data-source key must be unique. A new API (no id) clashing with a soft-deleted
        // row gets the recovery-specific error, otherwise the plain duplicate error. An update
        // only fails if the clash is with a different apiId.
        if (existingApi != null) {
            if (domain.getId() == null) {
                if (Boolean.TRUE.equals(existingApi.getDeleteFlag())){
                    throw new ServiceException(ResultCode.API_NAME_EXIST_RECOVERY);
                }
                throw new ServiceException(ResultCode.API_NAME_EXIST);
            } else {
                if (!StringUtils.equals(existingApi.getApiId(), tApi.getApiId())) {
                    throw new ServiceException(ResultCode.API_NAME_EXIST);
                }
            }
        }

        if (domain.getId() != null) {
            domain.setLastModifyPerson(userName);
            apiDbService.updateById(domain);
        } else {
            // New APIs get a dash-free random UUID as their business apiId, separate from the
            // database id.
            String apiId = IdUtil.fastSimpleUUID();
            domain.setCreator(userName);
            domain.setLastModifyPerson(userName);
            domain.setApiId(apiId);
            apiDbService.save(domain);
        }
    }

    @Override
    public ApiDto getApiByAPiId(String apiId) {
        TApi vo = apiDbService.selectByApiId(apiId);
        if (vo == null) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请输入正确的apiId");
        }
        return ApiBeanUtils.INSTANCE.toDto(vo);
    }

    @Override
    public List<ApiExportDto> getApiList(List<String> apiIdList) {
        List<TApi> list = apiDbService.list(new LambdaQueryWrapper<TApi>().in(TApi::getApiId, apiIdList));
        return ApiBeanUtils.INSTANCE.toExporDtoList(list);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delApiBatch(List<String> apiIdList) {
        // DTOs are loaded before the logical delete so each published DELETE event still carries
        // the API's data; the transaction rolls back the delete if publishing throws.
        List<ApiDto> voList = apiDbService.selectByApiIdList(apiIdList);
        apiDbService.removeLogic(apiIdList);
        for (ApiDto temp : voList) {
            eventPublish.publishEvent(new ApiEvent(ActionEnum.DELETE, temp));
        }

    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateApiStatus(String apiId, String updateBy, Boolean status, String remark) {
        LambdaQueryWrapper<TApi> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TApi::getApiId, apiId);
        TApi tApi = apiDbService.getOne(queryWrapper);
        if (tApi == null) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请传入正确的apiId");
        }

        LambdaUpdateWrapper<TApi> updateWrapper = new LambdaUpdateWrapper<>();
        // The status change and the modified date are written in one UPDATE filtered by apiId; the
        // entity's own status field is set to the matching code for the version snapshot below.
        updateWrapper.set(TApi::getApiStatus, status);
        updateWrapper.set(BaseDomain::getModifiedDate, LocalDateTime.now());
        updateWrapper.eq(TApi::getApiId, apiId);
        tApi.setApiStatus(status ? ApiStatusEnum.ON_LINE.getCode() : ApiStatusEnum.OFF_LINE.getCode());
        if (Boolean.TRUE.equals(status)) {
            // Going online requires a remark, checked before anything is written; it becomes the
            // remark of the saved version.
            if(StrUtil.isEmpty(remark)){
                throw new ServiceException(ResultCode.PARAMS_ERROR,"备注不能为空");
            }
            updateWrapper.set(TApi::getApiId, apiId);
            apiDbService.update(updateWrapper);
            // The version is saved after the row update inside the same transaction, then the
            // cache is reloaded from the freshly read DTO.
            versionManageService.saveVersionFromUds(tApi, updateBy, remark);

            ApiDto apiDto = getApiByAPiId(apiId);
            apiCache.reload(Arrays.asList(apiDto));
        } else {
            apiDbService.update(updateWrapper);
            Set<String> set = new HashSet<>();
            ApiDto apiDto = getApiByAPiId(apiId);
            // Going offline evicts only this API's cache key, derived from its current DTO.
            set.add(apiCache.getCacheKey(apiDto));
            apiCache.delete(set);
        }
    }

    @Override
    public void setApiCacheTime(String apiId, Integer cacheTime) {
        LambdaUpdateWrapper<TApi> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.set(TApi::getCacheTime, cacheTime);
        updateWrapper.set(BaseDomain::getModifiedDate, LocalDateTime.now());
        updateWrapper.eq(TApi::getApiId, apiId);
        apiDbService.update(updateWrapper);

        // Re-reads the row after the update so the cache picks up the new cacheTime.
        ApiDto apiDto = getApiByAPiId(apiId);
        if(apiDto != null){
            apiCache.reload(Arrays.asList(apiDto));
        }
    }

    @Override
    public ApiInfoDto info(String apiId) {
        LambdaQueryWrapper<TApi> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TApi::getApiId, apiId);
        TApi tApi = apiDbService.getOne(queryWrapper);
        if (tApi == null) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请传入正确的apiId");
        }
        return tApi2Info(tApi);
    }

    // 将TApi对象转换为ApiInfoDto对象
    private ApiInfoDto tApi2Info(TApi tApi){
        // 创建ApiInfoDto对象
        ApiInfoDto apiInfoDto = new ApiInfoDto();
        // 设置ApiInfoDto对象的属性
        apiInfoDto.setApiId(tApi.getApiId());
        apiInfoDto.setName(tApi.getApiName());
        apiInfoDto.setCacheTime(tApi.getCacheTime());
        apiInfoDto.setStatus(tApi.getApiStatus());
        apiInfoDto.setCreator(tApi.getCreator());

        // The request method is always reported as POST and maxRow as 100, regardless of the
        // stored row.
        apiInfoDto.setRequestMethodType("POST");
        apiInfoDto.setDesc(tApi.getComments());
        apiInfoDto.setDataSourceKey(tApi.getDataSourceKey());
        apiInfoDto.setApiName(tApi.getApiName());
        apiInfoDto.setMaxRow(100);
        apiInfoDto.setApiLogicSql(tApi.getLogicSql());

        List<TApiGroup> apiGroups = groupDbService.list();
        List<String> groupNameList = new ArrayList<>();

        // Names are collected from the API's own group up to the root, then reversed, so groups C
        // under B under A (parent "0") give "A/B/C".
        groupNameList = getApiGroupName(tApi.getApiGroupId(), groupNameList, apiGroups);
        Collections.reverse(groupNameList);
        apiInfoDto.setApiGroupName(StrUtil.join("/", groupNameList));
        apiInfoDto.setApiGroupId(tApi.getApiGroupId());
        apiInfoDto.setRequestBody(JSONObject.parse(tApi.getInputArgs()));
        apiInfoDto.setApiType(tApi.getApiType());
        String outString = tApi.getOutputArgs();
        // Output args that already contain both "code" and "message" are treated as a full
        // response body. Otherwise they are wrapped into a standard envelope: code and message
        // entries plus a "data" entry whose children are the stored output args.
        if (outString.contains("code") && outString.contains("message")) {
            apiInfoDto.setResponseBody(JSONArray.parse(tApi.getOutputArgs()));
        } else {
            JSONArray temp = JSONArray.parseArray(
                    "[{\"name\":\"code\",\"value\":\"1\",\"description\":\"\",\"required\":false,\"dataType\":\"Integer\",\"type\":null,\"defaultValue\":null,\"validateType\":\"\",\"error\":\"\",\"expression\":\"\",\"children\":[]},{\"name\":\"message\",\"value\":\"success\",\"description\":\"\",\"required\":false,\"dataType\":\"String\",\"type\":null,\"defaultValue\":null,\"validateType\":\"\",\"error\":\"\",\"expression\":\"\",\"children\":[]}]"
            );
            JSONObject jsonObject = JSONObject.parseObject("{\"name\":\"data\",\"value\":\"\",\"description\":\"\",\"required\":false,\"dataType\":\"\",\"type\":null,\"defaultValue\":null,\"validateType\":\"\",\"error\":\"\",\"expression\":\"\",\"children\":[]}");
            jsonObject.put("children", JSONArray.parse(tApi.getOutputArgs()));
            temp.add(jsonObject);
            apiInfoDto.setResponseBody(temp);
        }
        return apiInfoDto;
    }

    @Override
    public ApiInfoDto info(String apiName, String dataSourceKey) {
        TApi tApi = apiDbService.selectByApiNameAndKey(apiName, dataSourceKey);
        // Public lookup by name and key only returns APIs that exist, are not offline and are not
        // soft-deleted; all three cases give the same error.
        if (tApi == null
                || Objects.equals(ApiStatusEnum.OFF_LINE.getCode(), tApi.getApiStatus())
                || Boolean.TRUE.equals(tApi.getDeleteFlag())) {
            throw new ServiceException(ResultCode.API_NOT_ERROR_EXIST);
        }
        return tApi2Info(tApi);
    }

    @Override
    public void clearApiCache(String apiName, String dataSourceKey) {
        TApi tApi = apiDbService.selectByApiNameAndKey(apiName, dataSourceKey);
        // Unlike info, the soft-delete flag is not checked here, only existence and offline
        // status.
        if (tApi == null
                || Objects.equals(ApiStatusEnum.OFF_LINE.getCode(), tApi.getApiStatus())) {
            throw new ServiceException(ResultCode.API_NOT_ERROR_EXIST);
        }
        // Writes the row back as read, then reloads its cache entry from the database.
        apiDbService.updateById(tApi);

        ApiDto apiDto = getApiByAPiId(tApi.getApiId());
        if(apiDto != null){
            apiCache.reload(Arrays.asList(apiDto));
        }
    }

    /**
     * 递归收集分组名称（从当前分组到根分组）
     */
    private List<String> getApiGroupName(String apiGroupId, List<String> groupNameList, List<TApiGroup> apiGroups) {
        // Takes the first group with a matching id. An unknown id at the start yields an empty
        // list. An unknown parent further up ends the walk, keeping the names gathered so far,
        // because the recursive call's fresh list is discarded.
        List<TApiGroup> groupList = apiGroups.stream().filter(item -> apiGroupId.equals(item.getApiGroupId())).collect(Collectors.toList());
        if(CollUtil.isEmpty(groupList)){
            return new ArrayList<>();
        }
        TApiGroup temp = groupList.get(0);
        groupNameList.add(temp.getApiGroupName());
        // A parent id of "0" marks a root group and stops the recursion.
        if("0".equals(temp.getParentId())){
            return groupNameList;
        }
        this.getApiGroupName(temp.getParentId(), groupNameList, apiGroups);
        return groupNameList;
    }

    /**
     *获取父级id
     * @param id
     * @return
     */
    private List<String> getApiGroupId (String id) {
        // Walks level by level: the ids returned for one call are passed as input to the next
        // until an empty list comes back. For example, "A" giving [B,C], then [D], then []
        // produces [B,C,D,A], with the starting id always last.
        List<String> result = new ArrayList<>();
        List<String> groupList = groupDbService.selectApiGroupParentIds(Collections.singletonList(id));
        while (groupList.size() > 0) {
            result.addAll(groupList);
            groupList = groupDbService.selectApiGroupParentIds(groupList);
        }
        result.add(id);
        return result;
    }


    /**
     * Returns the DataType constant name that exactly matches the value's string form
     * (case-sensitive), or null for null or no match.
     */
    private String getDataTypebyName(Object name) {
        if (Objects.isNull(name)) {
            return null;
        }
        for (DataType dataType : DataType.values()) {
            if (dataType.name().equals(name.toString())) {
                return dataType.name();
            }
        }
        return null;
    }

    /**
     * Null counts as not required; otherwise the string form is compared against "true" through
     * the project's StringUtils.
     */
    private boolean getRequired(Object required) {
        if (Objects.isNull(required)) {
            return false;
        }
        return StringUtils.equalsOrNull("true", required.toString());
    }

    @Override
    public FunctionInfo getFunInfo(String funId) {
        // A blank id short-circuits to null without touching the resource service; any other id is
        // looked up and cast, so a resource that is not a FunctionInfo raises ClassCastException.
        if(StringUtils.isBlank(funId)) {
            return null;
        }
        return (FunctionInfo) magicResourceService.file(funId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recoveryApi(ApiRecoveryDto recovery) {
        // Restores the API under the given group id, inside a transaction.
        apiDbService.recoveryApi(recovery.getApiId(), recovery.getApiGroupId());
    }

    private Map<String, String> getGroupMap() {
        List<TApiGroup> groups = groupDbService.list();
        // Plain toMap: a repeated group id throws IllegalStateException, and a null group name
        // throws NullPointerException.
        return groups.stream()
                .collect(Collectors.toMap(
                        TApiGroup::getApiGroupId,
                        TApiGroup::getApiGroupName));
    }
}

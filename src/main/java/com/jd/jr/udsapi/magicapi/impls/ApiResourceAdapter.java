/*
 * Mirrors magic-api API saves and deletes into the TApi table and publishes each change as an
 * ApiEvent. On save it builds the full path, reads the stored magic file for the API id, and takes
 * the parameter and body definitions from that file's JSON header. It then rejects a name used by
 * another magic-api entry, and updates the row with that API id or inserts a new one. Delete
 * removes the row logically and publishes a DELETE event.
 */
package com.jd.jr.udsapi.magicapi.impls;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.magicapi.MagicResourceAdapter;
import com.jd.jr.udsapi.resposity.beanutils.ApiBeanUtils;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.system.enums.UdsExceptionEnum;
import com.jd.jr.udsapi.system.event.ActionEnum;
import com.jd.jr.udsapi.system.event.ApiEvent;
import com.jd.jr.udsapi.system.event.EventPublish;
import com.jdjr.haiyi.route.Action;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.exception.InvalidArgumentException;
import org.ssssssss.magicapi.core.model.ApiInfo;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.model.JsonCode;

/**
 * API节点适配器
 *
 **/
@Component
@Action(keyName = MagicResourceAdapter.Route_Key, keyValue = ApiResourceAdapter.ADAPTER_NAME)
public class ApiResourceAdapter implements MagicResourceAdapter<ApiInfo> {

    public static final String ADAPTER_NAME = "ApiInfo";

    @Autowired
    private MagicApiFileDbService magicApiFileDbService;
    @Autowired
    private ApiDbService apiDbService;
    @Autowired
    private EventPublish eventPublish;


    @Override
    public boolean save(ApiInfo entity, String groupPath, Group group) {
        // Backslashes become slashes, and a single '/' joins the group path and the API path; e.g.
        // group "/user" with "list" or with "/list" both give "/user/list".
        String path = entity.getPath().replace("\\", "/");
        if (path.startsWith("/")) {
            path = groupPath + path;
        } else {
            path = groupPath + "/" + path;
        }
        // 补充API数据
        MagicApiFile magicApiFile = magicApiFileDbService.getFromApiId(entity.getId());
        // Defaults stay in place if parsing stops early; inputArgs ends up with the keys
        // parameters and requestBodyDefinition.
        JSONObject inputArgsJSON = new JSONObject();
        JSONArray outJSONArray = new JSONArray();
        try {
            // Only the JSON part before the first separator line is parsed; a null file or null
            // content fails here too and is caught below.
            JSONObject jsonObject = JSONObject.parseObject(magicApiFile.getFileContent().split("================================")[0]);
            JSONArray parameters = jsonObject.getJSONArray("parameters");
            inputArgsJSON.put("parameters", parameters != null ? parameters : new JSONArray());
            JSONObject requestBodyDefinition = jsonObject.getJSONObject("requestBodyDefinition");
            // Only the children array of the request body is kept; an absent definition is stored
            // as an empty array.
            inputArgsJSON.put("requestBodyDefinition", requestBodyDefinition == null ? new JSONArray() : requestBodyDefinition.getJSONArray("children"));
            JSONObject responseBodyDefinition = jsonObject.getJSONObject("responseBodyDefinition");
            // children may be missing and yield null; setOutputArgs then falls back to "[]".
            outJSONArray = responseBodyDefinition == null ? new JSONArray() : responseBodyDefinition.getJSONArray("children");
        } catch (Exception e) {
            // Every lookup or parse failure becomes the same MAGIC_API_ERROR, and the cause is not
            // passed on.
            throw new ServiceException(ResultCode.MAGIC_API_ERROR);
        }

        TApi apiInfoEntity = new TApi();
        // The current user is set as both creator and last modifier; on update the stored creator
        // is restored if it is not empty.
        String username = UserContext.getCurrentUser().getUsername();
        apiInfoEntity.setCreator(username);
        apiInfoEntity.setLastModifyPerson(username);
        apiInfoEntity.setComments(entity.getDescription());
        apiInfoEntity.setApiGroupId(entity.getGroupId());
        apiInfoEntity.setApiName(entity.getName());
        apiInfoEntity.setApiType(ApiTypeEnum.MAGIC_API.getCode());
        apiInfoEntity.setApiPath(path);

        apiInfoEntity.setInputArgs(inputArgsJSON.toJSONString());
        apiInfoEntity.setOutputArgs(outJSONArray != null ? outJSONArray.toJSONString() : "[]");
        apiInfoEntity.setLogicSql(entity.getScript());

        apiInfoEntity.setMagicFilePath(magicApiFile.getFilePath());
        apiInfoEntity.setMagicFileContent(magicApiFile.getFileContent());

        apiInfoEntity.setApiId(entity.getId());
        apiInfoEntity.setDataSourceKey(ApiTypeEnum.MAGIC_API.getCode());

        // Both dates start as now; on update the created date is replaced with the stored one.
        apiInfoEntity.setCreatedDate(new Date());
        apiInfoEntity.setModifiedDate(new Date());
        apiInfoEntity.setDeleteFlag(Boolean.FALSE);
        // 校验重复
        TApi existingApi = apiDbService.getOne(new LambdaQueryWrapper<TApi>().eq(TApi::getApiName, entity.getName()).eq(TApi::getApiType, ApiTypeEnum.MAGIC_API.getCode()));
        // A magic-api row with the same name but a different API id blocks the save. If that row
        // is logically deleted, the message suggests recovery instead. A row with the same id
        // passes, so re-saving an API under its own name works.
        if (existingApi != null && !StringUtils.equals(entity.getId(), existingApi.getApiId())) {
            if (existingApi.getDeleteFlag()) {
                throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.METHOD_ERROR.getCode(), ResultCode.API_NAME_EXIST_RECOVERY.message()));
            }

            throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.METHOD_ERROR.getCode(), ResultCode.API_NAME_EXIST.message()));
        }
        // 持久化
        final TApi oldvo = apiDbService.selectByApiId(entity.getId());
        // Reusing the stored primary key makes updateById hit the existing row; otherwise a new
        // row is inserted.
        if (Objects.nonNull(oldvo)) {
            apiInfoEntity.setId(oldvo.getId());
            // 创建者不更新
            if (StrUtil.isNotEmpty(oldvo.getCreator())) {
                apiInfoEntity.setCreator(oldvo.getCreator());
            }
            // 创建时间不更新
            apiInfoEntity.setCreatedDate(oldvo.getCreatedDate());
            apiDbService.updateById(apiInfoEntity);
        } else {
            apiDbService.save(apiInfoEntity);
        }

        // MODIFY is published for both insert and update, with the DTO of the row just written.
        eventPublish.publishEvent(new ApiEvent(ActionEnum.MODIFY, ApiBeanUtils.INSTANCE.toDto(apiInfoEntity)));
        // False even after a successful write; failures show up only as exceptions.
        return false;
    }

    @Override
    public boolean delete(ApiInfo entity) {
        // The lookup runs first, so a missing API fails with API_NOT_EXIST before anything is
        // removed or published.
        TApi apiInfo = apiDbService.selectByApiId(entity.getId());
        if (apiInfo == null) {
            throw new ServiceException(ResultCode.API_NOT_EXIST);
        }
        // The event carries the row as it was read before the logical removal.
        apiDbService.removeLogic(Arrays.asList(entity.getId()));
        eventPublish.publishEvent(new ApiEvent(ActionEnum.DELETE, ApiBeanUtils.INSTANCE.toDto(apiInfo)));

        return Boolean.TRUE;
    }


    @Override
    public ApiInfo getResource(String id) {
        return null;
    }
}

/*
 * Restores an API to the state saved in a version record, overriding the rollback hook of
 * VersionConfService. The commit id leads to a record whose object code is the API id and whose
 * detail holds the saved content. The matching TApi row must exist and must not be online. For UDS
 * APIs the detail is JSON whose fields are copied back onto the row, which is then set offline.
 * For other types the detail is raw file text, written to both the magic API file and the row.
 */
package com.jd.jr.udsapi.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.jd.haiyi.versionframework.core.dto.VersionRecordListDto;
import com.jd.haiyi.versionframework.core.dto.action.RollBackVersionDto;
import com.jd.haiyi.versionframework.core.service.VersionConfService;
import com.jd.haiyi.versionframework.core.service.VersionRecordService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiStatusEnum;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class VersionRollBackService extends VersionConfService {

    private static final Logger log = LoggerFactory.getLogger(VersionRollBackService.class);

    @Lazy
    @Autowired
    private VersionRecordService versionRecordService;

    @Autowired
    private ApiDbService apiDbService;

    @Resource
    private MagicApiFileDbService magicApiFileDbService;


    /**
     * Runs in one transaction rolled back on any exception, so in the non-UDS branch the file
     * update and the row update are committed together or not at all. Returns TRUE on success; the
     * two rejections below are thrown as ServiceException with PARAMS_ERROR.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean rollback(RollBackVersionDto rollBackVersionDto) {
        String commitId = rollBackVersionDto.getCommitId();
        VersionRecordListDto record = versionRecordService.queryVersionDetail(commitId);
        String apiId = record.getObjectCode();
        LambdaQueryWrapper<TApi> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TApi::getApiId, apiId);
        TApi api = apiDbService.getOne(queryWrapper);
        if (Objects.isNull(api)) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "api不存在！");
        }
        // Rollback is refused while the API's status equals the online code.
        if (ApiStatusEnum.ON_LINE.getCode().equals(api.getApiStatus())) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "api正在上线运行中，不允许回滚版本");
        }
        if (ApiTypeEnum.UDS_API.getCode().equals(api.getApiType())) {
            // The detail must hold an inputArgs object and an outputArgs array. WriteMapNullValue
            // keeps null-valued keys when they are re-serialized, so {"a":null} is stored as
            // written instead of becoming {}.
            JSONObject jsonObject = JSONObject.parseObject(record.getDetail());
            String inputArgs = jsonObject.getJSONObject("inputArgs").toString(SerializerFeature.WriteMapNullValue);
            String outputArgs = jsonObject.getJSONArray("outputArgs").toString(SerializerFeature.WriteMapNullValue);
            String logicSql = jsonObject.getString("logicSql");
            String magicFileContent = jsonObject.getString("magicFileContent");
            api.setInputArgs(inputArgs);
            api.setOutputArgs(outputArgs);
            api.setLogicSql(logicSql);
            api.setMagicFileContent(magicFileContent);
            api.setApiStatus(ApiStatusEnum.OFF_LINE.getCode());
            apiDbService.updateById(api);
        } else {
            MagicApiFile magicApiFile = magicApiFileDbService.getFromApiId(apiId);
            magicApiFile.setFileContent(record.getDetail());
            magicApiFileDbService.updateByFilePath(magicApiFile);
            api.setMagicFileContent(record.getDetail());
            apiDbService.updateById(api);
        }

        return Boolean.TRUE;
    }


}

/*
 * Connects UDS APIs to VersionRecordService, always under the object type "uds-api" and keyed by
 * the API id. saveVersionFromUds writes a snapshot whose detail is the raw file content for magic
 * APIs. For other APIs the detail is a JSON object of inputArgs, outputArgs, logicSql and
 * magicFileContent. getVersion, compare and commitInfo read those details back and parse them in
 * the same two shapes, while listing, rollback and removal go straight to the version service. The
 * live API row comes from ApiDbService.
 */
package com.jd.jr.udsapi.api.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jd.haiyi.versionframework.core.dto.ListQueryDto;
import com.jd.haiyi.versionframework.core.dto.PageResultDto;
import com.jd.haiyi.versionframework.core.dto.VersionRecordListDto;
import com.jd.haiyi.versionframework.core.dto.action.AddVersionObjectDto;
import com.jd.haiyi.versionframework.core.dto.action.BaseVersionObjectDto;
import com.jd.haiyi.versionframework.core.dto.action.RollBackVersionDto;
import com.jd.haiyi.versionframework.core.service.VersionRecordService;
import com.jd.jr.udsapi.api.VersionManagerService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.VersionCompareDto;
import com.jd.jr.udsapi.dto.pagination.Pagination;
import com.jd.jr.udsapi.dto.query.VersionQueryDto;
import com.jd.jr.udsapi.resposity.beanutils.ApiBeanUtils;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.vo.VersionCompareVo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class VersionManagerServiceImpl implements VersionManagerService {

    private static final Logger log = LoggerFactory.getLogger(VersionManagerServiceImpl.class);

    /**
     * Injected as a lazy proxy, so the version service bean is resolved on first call rather than
     * when this service is created.
     */
    @Lazy
    @Autowired
    private VersionRecordService versionRecordService;

    @Resource
    private ApiDbService apiDbService;

    @Resource
    private MagicApiFileDbService magicApiFileDbService;

    @Override
    public PageResultDto findVersionList(Pagination<VersionQueryDto> pagination) {

        // Filters must be present; their API id picks whose history is listed.
        VersionQueryDto params = pagination.getFilters();

        ListQueryDto dto = new ListQueryDto();
        dto.setPageNum(pagination.getPageNum());
        dto.setPageSize(pagination.getPageSize());
        dto.setObjectCode(params.getApiId());
        // This object type must match the one used by saveVersionFromUds and deleteVerion, or
        // records written there are not found here.
        dto.setObjectType("uds-api");
        dto.setDetailFlag(Boolean.FALSE);
        return versionRecordService.listVersionRecord(dto);
    }

    @Override
    public String getVersion(String commitId) {
        VersionRecordListDto record = versionRecordService.queryVersionDetail(commitId);
        // An unknown commit id is reported as a parameter error instead of returning null.
        if(record == null){
            throw new ServiceException(ResultCode.PARAMS_ERROR,"请输入正确的commitId");
        }
        return record.getDetail();
    }

    @Override
    public boolean rollbackVersion(String commitId) {
        RollBackVersionDto dto = new RollBackVersionDto();
        dto.setCommitId(commitId);
        return versionRecordService.rollbackAsgdVersion(dto);
    }

    @Override
    public void deleteVerion(String apiId) {
        BaseVersionObjectDto dto = new BaseVersionObjectDto();
        dto.setObjectCode(apiId);
        dto.setObjectType("uds-api");
        // Failures are logged and swallowed, so a version-store error does not stop the caller.
        try {
            versionRecordService.removeVersionObject(dto);
        }catch (Exception e){
            log.error(e.getMessage(),e);
        }

    }

    @Override
    public void saveVersionFromUds(TApi api, String updateBy, String remark) {
        AddVersionObjectDto addVersionObjectDto = new AddVersionObjectDto();
        addVersionObjectDto.setObjectCode(api.getApiId());
        addVersionObjectDto.setObjectType("uds-api");
        addVersionObjectDto.setUserName(updateBy);
        addVersionObjectDto.setRemark(remark);
        // 如果为内存接口，直接将内存里面的代码块存入
        JSONObject jsonObject = new JSONObject();
        // Magic APIs store their file text as-is; other APIs store JSON that compare and
        // commitInfo later parse.
        if (ApiTypeEnum.MAGIC_API.getCode().equals(api.getApiType())) {
            addVersionObjectDto.setDetail(api.getMagicFileContent());
        } else {
            // inputArgs and outputArgs are stored as parsed JSON, not strings. Invalid JSON in
            // either throws here, outside the try block below, and no version is saved.
            jsonObject.put("inputArgs", JSONObject.parse(api.getInputArgs()));
            jsonObject.put("outputArgs", JSONArray.parse(api.getOutputArgs()));
            jsonObject.put("logicSql", api.getLogicSql());
            jsonObject.put("magicFileContent", api.getMagicFileContent());
            // WriteMapNullValue keeps null fields, so an API with no logic SQL is saved with
            // "logicSql":null and every snapshot carries all four keys.
            addVersionObjectDto.setDetail(JSON.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue));
        }
        // 添加版本数据存盘
        try {
            // A failed save is only logged; the caller still returns normally with no new version.
            versionRecordService.addVersionObject(addVersionObjectDto);
        }catch (Exception e){
            log.error(e.getMessage(),e);
        }
    }

    @Override
    public List<VersionCompareVo> compare(VersionCompareDto versionCompareDto) {
        // Returns exactly two entries, current first and target second. Current is the source
        // commit when it exists, otherwise the live API labelled "最新版本".
        List<VersionCompareVo> list = new ArrayList<>();
        // 比对的当前api
        TApi api = apiDbService.getByApiId(versionCompareDto.getCurrentApiId());
        if(api == null){
            throw new ServiceException(ResultCode.API_NOT_EXIST);
        }
        // 比对当前的版本
        VersionCompareVo current = new VersionCompareVo();
        // commitId 版本所要被比对的版本
        VersionCompareVo target = new VersionCompareVo();
        target.setCommitId(versionCompareDto.getTargetCommitId());
        // 存盘的接口
        VersionRecordListDto targetVersion = versionRecordService.queryVersionDetail(versionCompareDto.getTargetCommitId());

        // 获取标准对比的接口内容
        VersionRecordListDto sourceVersion = versionRecordService.queryVersionDetail(versionCompareDto.getSourceCommitId());
        // Only the target commit must exist; a missing or unknown source commit falls back to the
        // live API content.
        if(targetVersion==null){
            throw new ServiceException(ResultCode.PARAMS_ERROR,"请传入正确的版本Id");
        }

        // Magic APIs compare raw file text on both sides.
        if(ApiTypeEnum.MAGIC_API.getCode().equals(api.getApiType())){

            if(sourceVersion!=null){
                current.setCommitId(sourceVersion.getCommitId());
                current.setContent(sourceVersion.getDetail());
            }else {
                current.setCommitId("最新版本");
                current.setContent(api.getMagicFileContent());
            }
            target.setContent(targetVersion.getDetail());

        } else {
             // 将数据库里面的东西取模型出来比对
            JSONObject targetJSON = JSONObject.parseObject(targetVersion.getDetail());

            String dbContent;
            if(sourceVersion != null){
                JSONObject sourceJSON = JSONObject.parseObject(sourceVersion.getDetail());
                // magicFileContent is removed from both snapshots and left out of the live-side
                // JSON, so only arguments and SQL are compared.
                sourceJSON.remove("magicFileContent");
                current.setCommitId(sourceVersion.getCommitId());
                // Both sides use the same pretty-print options so a line diff shows only real
                // changes, and null fields stay visible.
                current.setContent(JSON.toJSONString(sourceJSON, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat));
            }else {
                JSONObject dbJSON = new JSONObject();
                dbJSON.put("inputArgs", JSONObject.parseObject(api.getInputArgs()));
                dbJSON.put("outputArgs", JSONArray.parse(api.getOutputArgs()));
                dbJSON.put("logicSql", api.getLogicSql());

                current.setCommitId("最新版本");
                dbContent = JSON.toJSONString(dbJSON, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat);
                current.setContent(dbContent);
            }
            targetJSON.remove("magicFileContent");
            String targetContent = JSON.toJSONString(targetJSON, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat);
            target.setContent(targetContent);
        }

        list.add(current);
        list.add(target);
        return list;
    }

    @Override
    public ApiDto commitInfo(String commitId) {
        VersionRecordListDto record = versionRecordService.queryVersionDetail(commitId);
        if(record == null){
            throw new ServiceException(ResultCode.PARAMS_ERROR,"请输入正确的commitId");
        }
        // The API is found through the record's object code, which saveVersionFromUds set to the
        // API id, so a deleted API raises an error.
        TApi api = apiDbService.selectByApiId(record.getObjectCode());
        if(api == null){
            throw new ServiceException(ResultCode.PARAMS_ERROR,"该api 已经不存在");
        }
        // A magic API's snapshot is its raw file content, not JSON.
        if (ApiTypeEnum.MAGIC_API.getCode().equals(api.getApiType())) {
            api.setMagicFileContent(record.getDetail());
            return ApiBeanUtils.INSTANCE.toDto(api);
        }
        // The snapshot keys match those written by saveVersionFromUds. They overwrite the loaded
        // entity only in memory and nothing is saved back, so the DTO shows the old version with
        // the current row's other fields.
        JSONObject jsonObject = JSONObject.parseObject(record.getDetail());
        String inputArgs = jsonObject.getString("inputArgs");
        String outputArgs = jsonObject.getString("outputArgs");
        String logicSql = jsonObject.getString("logicSql");
        String magicFileContent = jsonObject.getString("magicFileContent");
        api.setInputArgs(inputArgs);
        api.setOutputArgs(outputArgs);
        api.setLogicSql(logicSql);
        api.setMagicFileContent(magicFileContent);
        return ApiBeanUtils.INSTANCE.toDto(api);
    }
}

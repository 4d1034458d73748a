/*
 * Exports and imports API version history. getResourceList turns the selected commit ids into
 * DTOs, resolving each record's object id to the API id held as the version object's code.
 * importResource stores each commit under an "import-" prefixed id, skips commits already
 * imported, and creates the API's version object when it is missing. buildResourceNode gives no
 * tree node, so this type appears in exports only when commit ids are requested under the
 * API_VERSION type.
 */
package com.jd.jr.udsapi.export.impls;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jd.haiyi.versionframework.core.entity.VersionObject;
import com.jd.haiyi.versionframework.core.entity.VersionRecord;
import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.dto.export.ApiVersionExportDto;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;
import com.jd.jr.udsapi.export.ResourceExport;
import com.jd.jr.udsapi.resposity.mapper.VersionObjectMapper;
import com.jd.jr.udsapi.resposity.mapper.VersionRecordMapper;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jdjr.haiyi.route.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Action(keyName = ResourceExport.routeKey,keyValue = "API_VERSION")
public class ApiVersionExport implements ResourceExport<ApiVersionExportDto> {
    private static final Logger log = LoggerFactory.getLogger(ApiVersionExport.class);

    @Autowired
    private VersionRecordMapper versionRecordMapper;

    @Autowired
    private VersionObjectMapper versionObjectMapper;

    @Override
    public ResourceNodeDto buildResourceNode(String status, String apiType) {
        // Returns null; DefaultResourceExportService drops null roots, so version history adds
        // nothing to the resource tree.
        return null;
    }

    @Override
    public List<ApiVersionExportDto> getResourceList(List<String> resourceIds) {
        List<ApiVersionExportDto> versionExportList = new ArrayList<>();
        List<VersionObject> versionObjects = versionObjectMapper.selectList(new LambdaQueryWrapper<>());
        // Maps version-object id to its code (the API id). Objects without a code are dropped, so
        // their records are skipped below.
        Map<Long, String> versionObjectMap = versionObjects.stream().filter(x -> x.getObjectCode() != null).collect(Collectors.toMap(VersionObject::getId, VersionObject::getObjectCode));
        List<VersionRecord> versionRecords = versionRecordMapper.selectList(new LambdaQueryWrapper<VersionRecord>().in(VersionRecord::getCommitId, resourceIds));
        for (VersionRecord record : versionRecords) {
            // Records whose object is unknown or has an empty code are left out of the export.
            String apiId = versionObjectMap.get(record.getObjectId());
            if (StrUtil.isEmpty(apiId)){
                continue;
            }
            ApiVersionExportDto exportDto = new ApiVersionExportDto();
            exportDto.setRemark(record.getRemark());
            exportDto.setCommitId(record.getCommitId());
            exportDto.setDetail(record.getDetail());
            exportDto.setApiId(apiId);
            versionExportList.add(exportDto);
        }
        return versionExportList;
    }

    @Override
    public boolean importResource(String resource, String importMode) {
        List<ApiVersionExportDto> resourceDataList = JsonUtil.deserializeJsonToObject(resource, new TypeReference<List<ApiVersionExportDto>>() {
        });
        // Code-to-id map used to find the version object of each imported API. It is reloaded only
        // after an insert.
        Map<String, Long> versionObjectMap = versionObjectMap();

        for (ApiVersionExportDto exportDto : resourceDataList) {
            // The prefix keeps imported commits apart from local ones. Example: commit abc is
            // stored as import-abc, and importing the same file again finds import-abc and skips
            // it.
            String commitId = "import-" + exportDto.getCommitId();
            long count = versionRecordMapper.selectCount(new LambdaQueryWrapper<VersionRecord>()
                    .eq(VersionRecord::getCommitId, commitId));
            if (count>0){
                continue;
            }
            String apiId = exportDto.getApiId();
            //如果对象没有，就创建一个
            Long objectId = versionObjectMap.get(exportDto.getApiId());
            // A missing object is inserted with this commit as its current one, then the map is
            // reloaded to read the id the database assigned.
            if (objectId==null){
                VersionObject versionObject = new VersionObject();
                versionObject.setObjectCode(apiId);
                versionObject.setObjectType("uds-api");
                versionObject.setCurrCommitId(commitId);
                versionObjectMapper.insert(versionObject);
                versionObjectMap.clear();
                versionObjectMap = versionObjectMap();
                objectId = versionObjectMap.get(exportDto.getApiId());
            }
            //不存在就创建一个
            VersionRecord versionRecord = new VersionRecord();
            versionRecord.setDetail(exportDto.getDetail());
            versionRecord.setObjectId(objectId);
            versionRecord.setRemark(exportDto.getRemark());
            versionRecord.setCommitId(commitId);
            versionRecord.setCreateTime(new Date());
            versionRecord.setUpdateTime(new Date());
            // The current user from UserContext is recorded as the creator of each imported
            // record.
            versionRecord.setCreateUser(UserContext.getCurrentUser().getUsername());
            versionRecordMapper.insert(versionRecord);
        }
        return Boolean.TRUE;
    }

    private Map<String, Long> versionObjectMap() {
        List<VersionObject> versionObjects = versionObjectMapper.selectList(new LambdaQueryWrapper<>());
        // Collectors.toMap needs distinct object codes; a duplicate code throws
        // IllegalStateException.
        return versionObjects.stream().collect(Collectors.toMap(VersionObject::getObjectCode, VersionObject::getId));
    }
}

// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): stores and rolls back versions.
package com.jd.haiyi.versionframework.core.service;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jd.haiyi.versionframework.core.dto.ListQueryDto;
import com.jd.haiyi.versionframework.core.dto.PageResultDto;
import com.jd.haiyi.versionframework.core.dto.VersionRecordListDto;
import com.jd.haiyi.versionframework.core.dto.action.AddVersionObjectDto;
import com.jd.haiyi.versionframework.core.dto.action.BaseVersionObjectDto;
import com.jd.haiyi.versionframework.core.dto.action.RollBackVersionDto;
import com.jd.haiyi.versionframework.core.entity.VersionObject;
import com.jd.haiyi.versionframework.core.entity.VersionRecord;
import com.jd.haiyi.versionframework.core.mapper.VersionObjectStoreMapper;
import com.jd.haiyi.versionframework.core.mapper.VersionRecordStoreMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VersionRecordService {

    @Autowired
    private VersionObjectStoreMapper versionObjectMapper;

    @Autowired
    private VersionRecordStoreMapper versionRecordMapper;

    @Autowired
    private ObjectProvider<VersionConfService> versionConfService;

    /**
     * Adds a record to the object (created when missing) and makes it the current version; returns its commit id.
     */
    @Transactional(rollbackFor = Exception.class)
    public String addVersionObject(AddVersionObjectDto dto) {
        VersionObject object = findObject(dto.getObjectCode(), dto.getObjectType());
        if (object == null) {
            object = new VersionObject();
            object.setObjectCode(dto.getObjectCode());
            object.setObjectType(dto.getObjectType());
            versionObjectMapper.insert(object);
        }
        Date now = new Date();
        VersionRecord record = new VersionRecord();
        record.setObjectId(object.getId());
        record.setCommitId(IdUtil.simpleUUID());
        record.setDetail(dto.getDetail());
        record.setRemark(dto.getRemark());
        record.setCreateUser(dto.getUserName());
        record.setCreateTime(now);
        record.setUpdateTime(now);
        versionRecordMapper.insert(record);
        object.setCurrCommitId(record.getCommitId());
        versionObjectMapper.updateById(object);
        return record.getCommitId();
    }

    /**
     * Lists one page (pageNum from 1) of the object's records, newest first.
     */
    public PageResultDto listVersionRecord(ListQueryDto dto) {
        PageResultDto result = new PageResultDto();
        result.setTotal(0L);
        result.setRows(new ArrayList<>());
        VersionObject object = findObject(dto.getObjectCode(), dto.getObjectType());
        if (object == null) {
            return result;
        }
        Page<VersionRecord> page = versionRecordMapper.selectPage(new Page<>(dto.getPageNum(), dto.getPageSize()),
                new LambdaQueryWrapper<VersionRecord>().eq(VersionRecord::getObjectId, object.getId()).orderByDesc(VersionRecord::getId));
        boolean withDetail = Boolean.TRUE.equals(dto.getDetailFlag());
        result.setTotal(page.getTotal());
        result.setRows(page.getRecords().stream().map(r -> toDto(r, object, withDetail)).collect(Collectors.toList()));
        return result;
    }

    public VersionRecordListDto queryVersionDetail(String commitId) {
        VersionRecord record = findRecord(commitId);
        if (record == null) {
            return null;
        }
        return toDto(record, versionObjectMapper.selectById(record.getObjectId()), true);
    }

    /**
     * Lets the application restore the version; when it succeeds the version becomes the current one.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean rollbackAsgdVersion(RollBackVersionDto dto) {
        boolean done = Boolean.TRUE.equals(versionConfService.getObject().rollback(dto));
        if (done) {
            VersionRecord record = findRecord(dto.getCommitId());
            VersionObject object = new VersionObject();
            object.setId(record.getObjectId());
            object.setCurrCommitId(record.getCommitId());
            versionObjectMapper.updateById(object);
        }
        return done;
    }

    @Transactional(rollbackFor = Exception.class)
    public void removeVersionObject(BaseVersionObjectDto dto) {
        VersionObject object = findObject(dto.getObjectCode(), dto.getObjectType());
        if (object == null) {
            return;
        }
        versionRecordMapper.delete(new LambdaQueryWrapper<VersionRecord>().eq(VersionRecord::getObjectId, object.getId()));
        versionObjectMapper.deleteById(object.getId());
    }

    private VersionObject findObject(String objectCode, String objectType) {
        return versionObjectMapper.selectOne(new LambdaQueryWrapper<VersionObject>()
                .eq(VersionObject::getObjectCode, objectCode).eq(VersionObject::getObjectType, objectType));
    }

    private VersionRecord findRecord(String commitId) {
        return versionRecordMapper.selectOne(new LambdaQueryWrapper<VersionRecord>().eq(VersionRecord::getCommitId, commitId));
    }

    private VersionRecordListDto toDto(VersionRecord record, VersionObject object, boolean withDetail) {
        VersionRecordListDto dto = new VersionRecordListDto();
        dto.setCommitId(record.getCommitId());
        dto.setObjectCode(object == null ? null : object.getObjectCode());
        dto.setDetail(withDetail ? record.getDetail() : null);
        dto.setRemark(record.getRemark());
        dto.setCreateUser(record.getCreateUser());
        dto.setCreateTime(record.getCreateTime());
        return dto;
    }
}

/*
 * MyBatis-Plus mapper for the versioning library's VersionRecord entity, with only inherited
 * BaseMapper CRUD.
 */
package com.jd.jr.udsapi.resposity.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jd.haiyi.versionframework.core.entity.VersionRecord;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface VersionRecordMapper extends BaseMapper<VersionRecord> {
}

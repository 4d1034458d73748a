// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): mapper of version_record.
package com.jd.haiyi.versionframework.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jd.haiyi.versionframework.core.entity.VersionRecord;

public interface VersionRecordStoreMapper extends BaseMapper<VersionRecord> {
}

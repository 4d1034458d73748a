// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): mapper of version_object.
package com.jd.haiyi.versionframework.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jd.haiyi.versionframework.core.entity.VersionObject;

public interface VersionObjectStoreMapper extends BaseMapper<VersionObject> {
}

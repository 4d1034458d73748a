/*
 * Service for VersionObject rows that offers only the inherited IService operations.
 */
package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.haiyi.versionframework.core.entity.VersionObject;

public interface VersionObjectDbService extends IService<VersionObject> {
}

/*
 * Service bean for VersionObject rows; all its behavior is inherited from ServiceImpl over
 * VersionObjectMapper.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.haiyi.versionframework.core.entity.VersionObject;
import com.jd.jr.udsapi.resposity.mapper.VersionObjectMapper;
import com.jd.jr.udsapi.resposity.service.VersionObjectDbService;

import org.springframework.stereotype.Service;

@Service
public class VersionObjectDbServiceImpl extends ServiceImpl<VersionObjectMapper, VersionObject> implements VersionObjectDbService {
}

/*
 * Reads system configuration rows through SysConfigDbService and maps them to DTOs, returning
 * either all rows or only those whose code number is in the requested set.
 */
package com.jd.jr.udsapi.api.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.jd.jr.udsapi.api.SystemConfigService;
import com.jd.jr.udsapi.dto.SysConfigDto;
import com.jd.jr.udsapi.resposity.beanutils.SysConfigBeanUtils;
import com.jd.jr.udsapi.resposity.domain.SysConfig;
import com.jd.jr.udsapi.resposity.service.SysConfigDbService;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class SystemConfigServiceImpl implements SystemConfigService {

    @Resource
    private SysConfigDbService sysConfigDbService;

    @Override
    public List<SysConfigDto> getSystemConfig(Set<String> itemNos) {
        // A null or empty set means no filter, so every config row is returned.
        if (CollectionUtils.isEmpty(itemNos)) {
            return SysConfigBeanUtils.INSTALCE.toDto(sysConfigDbService.list());
        }
        List<SysConfig> sysConfigs = sysConfigDbService.list(new LambdaQueryWrapper<SysConfig>().in(SysConfig::getCodeNo, itemNos));
        return SysConfigBeanUtils.INSTALCE.toDto(sysConfigs);
    }
}

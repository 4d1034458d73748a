/*
 * Reads one sys_config entry by its item and code numbers.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.jr.udsapi.resposity.domain.SysConfig;
import com.jd.jr.udsapi.resposity.mapper.SysConfigMapper;
import com.jd.jr.udsapi.resposity.service.SysConfigDbService;

import org.springframework.stereotype.Service;

@Service
public class SysConfigDbServiceImpl extends ServiceImpl<SysConfigMapper, SysConfig> implements SysConfigDbService {

    @Override
    public SysConfig getByItemNoAndCodeNo(String itemNo, String codeNo) {
        // Both columns must match, and the arguments come in the order itemNo, then codeNo;
        // duplicates return the first row rather than throwing.
        return getOne(new LambdaQueryWrapper<SysConfig>().eq(SysConfig::getItemNo, itemNo).eq(SysConfig::getCodeNo, codeNo), false);
    }
}

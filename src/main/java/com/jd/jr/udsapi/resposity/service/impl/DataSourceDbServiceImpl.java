/*
 * Looks up one t_data_source row by its string key.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.jr.udsapi.resposity.domain.TDataSource;
import com.jd.jr.udsapi.resposity.mapper.TDataSourceMapper;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;

import org.springframework.stereotype.Service;

@Service
public class DataSourceDbServiceImpl extends ServiceImpl<TDataSourceMapper, TDataSource> implements DataSourceDbService {

    @Override
    public TDataSource getByKey(String dataSourceKey) {
        // Matches the key exactly; with several rows sharing a key, getOne with false returns the
        // first instead of throwing, and it returns null when none match.
        return getOne(new LambdaQueryWrapper<TDataSource>().eq(TDataSource::getDataSourceKey, dataSourceKey), false);
    }
}

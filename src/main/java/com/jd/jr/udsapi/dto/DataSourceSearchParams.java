/*
 * Holds data source search filters and builds a MyBatis-Plus query from them.
 */
package com.jd.jr.udsapi.dto;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.jd.jr.udsapi.resposity.domain.TDataSource;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 数据源查询条件
 */
@Data
public class DataSourceSearchParams {
    private String dataSourceKey;
    private String dataSourceName;
    private String dbType;
    private Integer pageNum;
    private Integer pageSize;

    public QueryWrapper<TDataSource> queryWrapper() {
        QueryWrapper<TDataSource> wrapper = new QueryWrapper<>();
        // The key and name match as substrings, giving LIKE '%value%', while the db type must
        // match exactly. Null or empty filters add no condition, and the paging fields stay out of
        // the query.
        wrapper.like(StringUtils.isNotEmpty(dataSourceKey), "data_source_key", dataSourceKey)
                .like(StringUtils.isNotEmpty(dataSourceName), "data_source_name", dataSourceName)
                .eq(StringUtils.isNotEmpty(dbType), "db_type", dbType);
        return wrapper;
    }
}

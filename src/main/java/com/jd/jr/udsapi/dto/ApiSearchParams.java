/*
 * Holds API search filters and turns them into a MyBatis-Plus query of equality conditions.
 */
package com.jd.jr.udsapi.dto;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.jd.jr.udsapi.resposity.domain.TApi;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * API查询条件；只查未删除的API
 */
@Data
@NoArgsConstructor
public class ApiSearchParams {
    private String apiName;
    private String dataSourceKey;
    private String apiGroupId;
    private Integer apiStatus;
    private String apiType;
    /**
     * Defaults to FALSE; when set to TRUE, the group filter is left out.
     */
    private Boolean groupParentFlag = Boolean.FALSE;
    private Integer pageNum;
    private Integer pageSize;

    public ApiSearchParams(String apiName, String dataSourceKey) {
        this.apiName = apiName;
        this.dataSourceKey = dataSourceKey;
    }

    /**
     * Each filter is added only when it is set: strings when non-empty and the status when
     * non-null. For example, apiName "x" with apiStatus 1 gives api_name = 'x' AND api_status = 1
     * AND delete_flag = false. The paging fields are not used here.
     */
    public QueryWrapper<TApi> queryWrapper() {
        QueryWrapper<TApi> wrapper = new QueryWrapper<>();
        // A TRUE groupParentFlag drops the api_group_id condition even when apiGroupId is set.
        wrapper.eq(StringUtils.isNotEmpty(apiName), "api_name", apiName)
                .eq(StringUtils.isNotEmpty(dataSourceKey), "data_source_key", dataSourceKey)
                .eq(StringUtils.isNotEmpty(apiGroupId) && !Boolean.TRUE.equals(groupParentFlag), "api_group_id", apiGroupId)
                .eq(apiStatus != null, "api_status", apiStatus)
                .eq(StringUtils.isNotEmpty(apiType), "api_type", apiType)
                .eq("delete_flag", false);
        return wrapper;
    }
}

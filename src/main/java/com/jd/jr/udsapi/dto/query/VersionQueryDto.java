/*
 * Filters version listings by API id.
 */
package com.jd.jr.udsapi.dto.query;

import lombok.Data;

/**
 * 版本列表查询条件
 */
@Data
public class VersionQueryDto {
    private String apiId;
}

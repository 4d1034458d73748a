/*
 * Names the data source and the SQL text to analyze.
 */
package com.jd.jr.udsapi.dto;

import lombok.Data;

/**
 * SQL分析请求
 */
@Data
public class ExplainDto {
    private String dataSourceKey;
    private String sql;
}

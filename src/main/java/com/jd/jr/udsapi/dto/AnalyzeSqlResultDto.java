/*
 * Carries a data source key, logic SQL and parameter map to be parsed.
 */
package com.jd.jr.udsapi.dto;

import java.util.Map;

import lombok.Data;

/**
 * 解析SQL结果列
 */
@Data
public class AnalyzeSqlResultDto {
    private String dataSourceKey;
    private String logicSql;
    private Map<String, Object> params;
}

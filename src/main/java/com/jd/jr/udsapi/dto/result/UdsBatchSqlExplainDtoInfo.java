/*
 * Bundles one data source's optimized outputs with the params and group list used to run them.
 */
package com.jd.jr.udsapi.dto.result;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 批量SQL的解析结果，可再交给 batchSqlExec 执行
 */
@Data
public class UdsBatchSqlExplainDtoInfo {
    private String dataSourceKey;
    private List<OptimizedOutput> optimizedOutputs;
    private Map<String, Object> params;
    private List<Map<String, Object>> groups;
}

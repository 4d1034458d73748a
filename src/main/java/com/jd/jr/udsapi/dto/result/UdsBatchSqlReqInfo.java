/*
 * One entry in a batch: id, data source, logic SQL, params and parameter groups.
 */
package com.jd.jr.udsapi.dto.result;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 批量SQL中的一条
 */
@Data
public class UdsBatchSqlReqInfo {
    private String id;
    private String dataSourceKey;
    private String logicSql;
    private Map<String, Object> params;
    private List<Map<String, Object>> groups;
}

/*
 * Returns, for one request id, the SQL statements used and the rows they produced.
 */
package com.jd.jr.udsapi.dto.result;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 批量SQL中一条的结果
 */
@Data
public class UdsBatchSqlRespInfo {
    private String id;
    private List<String> sql;
    private List<Map<String, Object>> data;
}

/*
 * Holds one result SQL and the maps that tie its rows back to requests and group parameters.
 */
package com.jd.jr.udsapi.dto.result;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 优化后的一条SQL：sqlIdMaps 为请求id到其字段的映射，paramsMapping 为结果列到分组参数的映射
 */
@Data
public class ResultSqlInfo {
    private String resultSql;
    private Map<String, List<String>> sqlIdMaps;
    private Map<String, String> paramsMapping;
}

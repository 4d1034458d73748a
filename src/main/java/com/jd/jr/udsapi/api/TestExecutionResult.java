/*
 * Carries what a test execution returns: optimization and execution times, the query result, and
 * the SQL at each stage, from the caller's input through the optimized form to the final form with
 * default values and sensitive fields handled, plus database type and extra rows.
 */
package com.jd.jr.udsapi.api;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class TestExecutionResult implements Serializable {
    /**
     * 优化时间
     */
    private Long optimizedTime;
    /**
     * 执行时间
     */
    private Long executionTime;
    /**
     * 最终sql查询结果
     */
    private Object result;

    /**
     * 用户传入sql
     */
    private String originalSql;

    /**
     * 用户传入sql优化后最终的sql
     */
    private String optimizedSql;

    /**
     * udf默认值处理以及敏感字段处理的sql
     */
    private String finalSql;

    private String dbType;
    /**
     * 扩展字段
     */
    private List<Map<String, Object>> expand;
}

/*
 * Carries the outcome of preparing an API's SQL: the statements to run, a result type code,
 * parameters, the optimization time in milliseconds, and optional temp-table create and drop
 * statements.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import com.bocloud.sqo.executor.OptimizedOutput;

import java.util.List;

import lombok.Data;

@Data
public class ParseSqlResult {

    /**
     * 执行的sql的信息
     */
    private List<OptimizedOutput.ResultSqlInfo> resultSqlInfos;

    /**
     * sql类型
     */
    private Integer type;

    private Object[] params;

    /**
     * sql优化花费的时间
     */
    private Long optimizedTime = 0l;

    /**
     * 不存在返回null
     */
    private String createTempTable;
    /**
     * 不存在返回null
     */
    private String dropTempTable;
}

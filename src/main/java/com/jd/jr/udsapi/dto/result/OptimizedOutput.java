/*
 * Holds the result SQLs along with the temp-table create and drop statements that run around them.
 */
package com.jd.jr.udsapi.dto.result;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * SQL优化结果
 */
@Data
public class OptimizedOutput {
    private String createTempTable;
    private String dropTable;
    /**
     * Starts empty rather than null.
     */
    private List<ResultSqlInfo> resultSqlInfos = new ArrayList<>();
}

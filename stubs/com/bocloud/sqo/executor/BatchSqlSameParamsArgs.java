// Stand-in for the SQL optimizer library com.bocloud.sqo (not obtainable): input of SqoOptimizerExecutor.batchForMutiSqlSameParams.
package com.bocloud.sqo.executor;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class BatchSqlSameParamsArgs {

    private String dialect;

    private List<Map<String, Object>> groupParams;

    private List<SqlContext> sqlContexts;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SqlContext {

        private String id;

        private String logicSql;

        private Map<String, Object> params;
    }
}

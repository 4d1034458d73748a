// Stand-in for the SQL optimizer library com.bocloud.sqo (not obtainable): statements to run for one optimization.
package com.bocloud.sqo.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class OptimizedOutput {

    /** Statement creating the temporary table the result SQL reads, or null. */
    private String createTempTable;

    private String dropTable;

    private List<ResultSqlInfo> resultSqlInfos = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class ResultSqlInfo {

        private String resultSql;

        /** Result column carrying a group value → the group key it holds. */
        private Map<String, String> paramsMapping;

        /** Request id → the result columns that belong to it. */
        private Map<String, List<String>> sqlIdMaps;

        public ResultSqlInfo(String resultSql, Map<String, String> paramsMapping) {
            this.resultSql = resultSql;
            this.paramsMapping = paramsMapping;
        }
    }
}

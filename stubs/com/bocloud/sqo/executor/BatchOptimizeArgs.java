// Stand-in for the SQL optimizer library com.bocloud.sqo (not obtainable): input of SqoOptimizerExecutor.batch.
package com.bocloud.sqo.executor;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.Data;

@Data
public class BatchOptimizeArgs {

    private String sql;

    private Map<String, Object> params;

    private List<Map<String, Object>> groupParams;

    private DataSource dataSource;
}

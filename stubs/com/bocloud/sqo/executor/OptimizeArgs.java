// Stand-in for the SQL optimizer library com.bocloud.sqo (not obtainable): input of SqoOptimizerExecutor.optimizer.
package com.bocloud.sqo.executor;

import java.util.Map;

import javax.sql.DataSource;

import lombok.Data;

@Data
public class OptimizeArgs {

    private String sql;

    private Map<String, Object> params;

    private DataSource dataSource;
}

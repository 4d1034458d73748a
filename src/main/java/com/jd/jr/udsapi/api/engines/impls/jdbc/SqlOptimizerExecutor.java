/*
 * Adds an optimizer step in front of the default executor's SQL parsing, selectable under the name
 * SqlOptimizerExecutor. Requests for APIs not flagged for optimization, and non-MySQL requests
 * without group parameters, go to the parent's parsing. Requests with neither params nor groups
 * run the logic SQL unchanged. Non-MySQL requests with groups are rejected, MySQL requests with
 * groups go to the batch optimizer, and all others go to the single-statement optimizer.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.druid.DbType;
import com.baomidou.dynamic.datasource.ds.ItemDataSource;
import com.bocloud.sqo.executor.BatchOptimizeArgs;
import com.bocloud.sqo.executor.OptimizeArgs;
import com.bocloud.sqo.executor.OptimizedOutput;
import com.bocloud.sqo.executor.SqoOptimizerExecutor;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.enums.SqlParseResultTypeEnum;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;
import com.jdjr.haiyi.route.Action;

import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Action(keyName = SqlExecutor.Route_Key, keyValue = "SqlOptimizerExecutor")
public class SqlOptimizerExecutor extends DefaultSqlExecutor implements SqlExecutor {

    @Autowired
    private DataSourceManager dataSourceManager;

    @Autowired
    private SqoOptimizerExecutor optimizerExecutor;


    /**
     * The type code tells the caller whether the SQL was left unchanged, optimized alone, or
     * optimized with group parameters; on fallback paths the parent's result is returned as it is.
     */
    @Override
    public ParseSqlResult parseSql(ExecutionContext executionContext) {
        ApiDto api = executionContext.getApi();
        UdsDbRequestInfo requestInfo = executionContext.getRequestInfo();
        // Computed once for the non-MySQL and batch branches; a null or empty group collection
        // counts as no groups.
        boolean hasGroupParams = CollectionUtil.isNotEmpty(requestInfo.getGroups());

        //不需要优化，直接执行原始sql
        if (!api.getNeedOptimizer()) {
            // Only non-empty request params are copied into the context before delegating, so an
            // empty list leaves the context's params untouched.
            if (CollUtil.isNotEmpty(executionContext.getRequestInfo().getParams())) {
                executionContext.setParams(executionContext.getRequestInfo().getParams());
            }
            return super.parseSql(executionContext);
        }
        ParseSqlResult parseSqlResult = new ParseSqlResult();

        //获取数据源
        String dataSourceKey = requestInfo.getDataSourceKey();
        // The lookup happens only after the optimizer flag check, so APIs that skip optimization
        // never resolve the data source here.
        DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);
        DataSource dataSource = dataSourceInfo.getDataSource();
        // A dynamic-datasource ItemDataSource wrapper is unwrapped so the optimizer receives the
        // real underlying DataSource.
        if (dataSourceInfo.getDataSource() instanceof ItemDataSource) {
            dataSource = ((ItemDataSource) dataSourceInfo.getDataSource()).getRealDataSource();
        }

        // This name is compared with Druid's DbType.mysql below; any other value, including null,
        // takes the non-MySQL branch.
        String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
        // Checked before the database type, so on any database a request without params and groups
        // becomes a single ResultSqlInfo of the logic SQL with a null second argument.
        if (CollUtil.isEmpty(requestInfo.getParams()) && CollUtil.isEmpty(requestInfo.getGroups())) {
            OptimizedOutput.ResultSqlInfo resultSqlInfo = new OptimizedOutput.ResultSqlInfo(api.getLogicSql(), null);
            parseSqlResult.setResultSqlInfos(Arrays.asList(resultSqlInfo));
            parseSqlResult.setType(SqlParseResultTypeEnum.NotOptimized.getCode());
            return parseSqlResult;
        } else if (!DbType.mysql.name().equals(dbType)) {
            //非mysql数据库 采用原来的校验
            if (hasGroupParams) {
                // Batch optimization is MySQL-only, and the request fails with API_EXEC_ERROR
                // rather than falling back.
                throw new ServiceException(ResultCode.API_EXEC_ERROR, "暂不支持非mysql的批量参数优化！");
            } else {
                // Unlike the branch for APIs not flagged for optimization, request params are not
                // copied into the context before delegating here.
                return super.parseSql(executionContext);
            }
        } else if (hasGroupParams) {
            //批量sql的优化
            BatchOptimizeArgs batchOptimizeArgs = new BatchOptimizeArgs();
            batchOptimizeArgs.setSql(api.getLogicSql());
            batchOptimizeArgs.setParams(requestInfo.getParams());
            batchOptimizeArgs.setGroupParams(requestInfo.getGroups());
            batchOptimizeArgs.setDataSource(dataSource);
            // The timing covers only the optimizer call and is stored in milliseconds.
            long start = System.currentTimeMillis();
            OptimizedOutput output = optimizerExecutor.batch(batchOptimizeArgs);
            parseSqlResult.setResultSqlInfos(output.getResultSqlInfos());
            parseSqlResult.setType(SqlParseResultTypeEnum.OptimizedWithGroup.getCode());
            parseSqlResult.setCreateTempTable(output.getCreateTempTable());
            parseSqlResult.setDropTempTable(output.getDropTable());
            parseSqlResult.setOptimizedTime(System.currentTimeMillis() - start);
            return parseSqlResult;
        }
        // Reached only for MySQL sources with non-empty params and no groups; this follows the
        // batch flow without group parameters and uses the Optimized type.
        OptimizeArgs optimizeArgs = new OptimizeArgs();
        optimizeArgs.setSql(api.getLogicSql());
        optimizeArgs.setParams(requestInfo.getParams());
        optimizeArgs.setDataSource(dataSource);
        long start = System.currentTimeMillis();
        OptimizedOutput output = optimizerExecutor.optimizer(optimizeArgs);
        parseSqlResult.setResultSqlInfos(output.getResultSqlInfos());
        parseSqlResult.setType(SqlParseResultTypeEnum.Optimized.getCode());
        parseSqlResult.setCreateTempTable(output.getCreateTempTable());
        parseSqlResult.setDropTempTable(output.getDropTable());
        parseSqlResult.setOptimizedTime(System.currentTimeMillis() - start);
        return parseSqlResult;
    }

}

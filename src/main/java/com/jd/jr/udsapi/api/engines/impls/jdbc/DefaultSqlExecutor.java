/*
 * Provides the default parsing step for the shared executor: the API's logic SQL is rendered as a
 * MyBatis dynamic script against the context's parameters, without any optimization. The rendered
 * SQL and its ordered bind values are returned as a single statement.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import cn.hutool.core.collection.CollUtil;

import com.bocloud.sqo.executor.OptimizedOutput;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.common.enums.SqlParseResultTypeEnum;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;
import com.jdjr.haiyi.route.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.scripting.xmltags.XMLScriptBuilder;
import org.apache.ibatis.session.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring bean and as a route action under SqlExecutor.Route_Key with the
 * value "DefaultSqlExecutor".
 */
@Component
@Action(keyName = SqlExecutor.Route_Key, keyValue = "DefaultSqlExecutor")
public class DefaultSqlExecutor extends AbstractSqlExecutor implements SqlExecutor {

    /**
     * Injected separately from the parent's private field of the same type, since that one is not
     * visible here.
     */
    @Autowired
    private DataSourceManager dataSourceManager;

    /**
     * Same rendering as the parent's per-group parse, but driven by the context's params. The type
     * is NotOptimized when the request has no params and NotOptimizedWithParams otherwise.
     * executor therefore never takes the grouped-result path for this class.
     */
    @Override
    public ParseSqlResult parseSql(ExecutionContext executionContext) {
        String dataSourceKey = executionContext.getRequestInfo().getDataSourceKey();
        DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);

        String apiLogicSql = executionContext.getApi().getLogicSql();
        String logicSql = null;
        // Existing CDATA is kept as written; otherwise the SQL is wrapped in one so comparison
        // operators survive XML parsing.
        if (apiLogicSql.contains("[CDATA[")) {
            logicSql = "<select> " + apiLogicSql.replaceAll("\u00a0", " ") + " </select>";

        } else {
            logicSql = "<select> <![CDATA[ " + apiLogicSql.replaceAll("\u00a0", " ") + "]]> </select>";

        }

        Configuration configuration = new Configuration();
        String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
        configuration.setDatabaseId(dbType);
        XPathParser xPathParser = new XPathParser(logicSql);
        XMLScriptBuilder builder = new XMLScriptBuilder(configuration, xPathParser.evalNodes("select|insert|update|delete").get(0), Map.class);
        SqlSource sqlSource = builder.parseScriptNode();
        BoundSql boundSql = sqlSource.getBoundSql(executionContext.getParams());
        String sql = boundSql.getSql();
        List<Object> temp = new ArrayList<>();
        // Bind values follow the order of the '?' marks: rendering bindings such as foreach items
        // win, and everything else is read from the context params.
        if (CollUtil.isNotEmpty(boundSql.getParameterMappings())) {
            for (ParameterMapping parameterMapping : boundSql.getParameterMappings()) {
                if (boundSql.hasAdditionalParameter(parameterMapping.getProperty())) {
                    temp.add(boundSql.getAdditionalParameter(parameterMapping.getProperty()));
                } else {
                    temp.add(executionContext.getParams().get(parameterMapping.getProperty()));
                }
            }
        }

        ParseSqlResult parseSqlResult = new ParseSqlResult();
        parseSqlResult.setParams(temp.toArray());
        OptimizedOutput.ResultSqlInfo resultSqlInfo = new OptimizedOutput.ResultSqlInfo(sql, null);
        parseSqlResult.setResultSqlInfos(Arrays.asList(resultSqlInfo));
        parseSqlResult.setType(CollUtil.isEmpty(executionContext.getRequestInfo().getParams()) ? SqlParseResultTypeEnum.NotOptimized.getCode() : SqlParseResultTypeEnum.NotOptimizedWithParams.getCode());
        return parseSqlResult;
    }

}

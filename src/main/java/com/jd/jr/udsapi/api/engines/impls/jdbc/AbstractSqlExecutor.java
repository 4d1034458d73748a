/*
 * Runs a configured API's SQL against the data source named in the request and turns the rows into
 * response maps. executor either fans grouped requests out to a shared thread pool, or asks the
 * subclass's parseSql for one or more statements and runs them one after another. Each statement
 * is wrapped for paging by processLimit and run by jdbcExec over a raw connection. Rows are then
 * reshaped by the output definitions through filterMap, with an optional magic-api function per
 * field. The "__group__" column carries a row's group position from execution to the result.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.bocloud.sqo.executor.OptimizedOutput;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.TestExecutionResult;
import com.jd.jr.udsapi.common.enums.DBPageTypeEnum;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.enums.SqlParseResultTypeEnum;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ResponseBodyDefinition;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.scripting.xmltags.XMLScriptBuilder;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.ssssssss.magicapi.core.service.MagicAPIService;

/**
 * Subclasses supply parseSql; the paging, execution, grouping and result shaping here are shared.
 */
public abstract class AbstractSqlExecutor implements SqlExecutor {

    private static final Logger log = LoggerFactory.getLogger(AbstractSqlExecutor.class);
    /**
     * Row key that holds the zero-based position of the request group a row belongs to; filterMap
     * does not carry it over, so the result methods copy it back.
     */
    private static final String GROUP_INDEX_KEY = "__group__";
    @Autowired
    private DataSourceManager dataSourceManager;

    @Autowired
    MagicAPIService magicApiService;

    /**
     * Worker threads are named sql-exec-thread-0, sql-exec-thread-1 and so on.
     */
    ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("sql-exec-thread-%d").build();
    // Common Thread Pool
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            5,
            20,
            600L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1024 * 64),
            namedThreadFactory);

    /**
     * Runs when the container destroys the bean; queued group tasks still finish, but no new ones
     * are accepted.
     */
    @PreDestroy
    public void shutdownPool() {
        threadPoolExecutor.shutdown();
    }

    /**
     * Test runs take their output definitions from the request, while live runs parse them from
     * the API's stored JSON. Grouped requests without the optimizer return straight from the
     * parallel branch. All others go through parseSql. For every type except OptimizedWithGroup,
     * the method returns after the first statement.
     */
    @Override
    public Object executor(ExecutionContext executionContext) {
        //1、解析sql、优化
        ApiDto api = executionContext.getApi();
        UdsDbRequestInfo requestInfo = executionContext.getRequestInfo();

        Boolean testFlag = executionContext.getTestFlag();
        List<ResponseBodyDefinition> outArray;
        if (testFlag) {
            outArray = requestInfo.getOutputArgs();
        } else {
            outArray = JSONObject.parseArray(api.getOutputArgs(),ResponseBodyDefinition.class);
        }
        List<String> fields = requestInfo.getFields();
        List<Map<String, Object>> groups = requestInfo.getGroups();
        String dataSourceKey = requestInfo.getDataSourceKey();
        DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);
        String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
        JdbcTemplate jdbcTemplate = dataSourceInfo.getJdbcTemplate();
        // The data source type is derived from its JDBC URL; optimization is only allowed for
        // MySQL, so other types with the optimizer flag are rejected before any SQL runs.
        if (!"mysql".equals(dbType)) {
            if (api.getNeedOptimizer()) {
                throw new ServiceException(ResultCode.PARAMS_ERROR, "目前仅支持mysql的脚本优化，请取消【执行时自动优化】");
            }
        }
        List<Object> result = new ArrayList<>();
        ParseSqlResult parseSqlResult = null;
        //分批执行标志位
        boolean hasGroupParams = CollectionUtil.isNotEmpty(groups);
        List<Map<String, Object>> queryResult = new ArrayList<>();
        // One task per group: each renders the SQL locally with the request params overlaid by
        // that group's values, so a group key replaces a request param of the same name.
        if (hasGroupParams && !executionContext.getApi().getNeedOptimizer()) {
            AtomicInteger index = new AtomicInteger(0);
            ArrayList<Future<List<Map<String, Object>>>> futures = new ArrayList<>();
            for (Map<String, Object> group : groups) {
                // The position is captured before the task is built, so the lambda tags rows with
                // its own group's index.
                int count = index.getAndAdd(1);
                FutureTask<List<Map<String, Object>>> futureTask = new FutureTask<>(() -> {
                    // Each task works on its own clone of the context rather than the shared one.
                    ExecutionContext clonedContext = ObjectUtil.clone(executionContext);
                    Map<String, Object> params = new HashMap<>();
                    if (CollUtil.isNotEmpty(requestInfo.getParams())) {
                        params.putAll(requestInfo.getParams());
                    }
                    params.putAll(group);
                    ParseSqlResult groupParseSqlResult = localParseSql(clonedContext, params);
                    //sql limit 处理
                    String groupExecuteSql = processLimit(groupParseSqlResult.getResultSqlInfos().get(0).getResultSql(), requestInfo.getPageSize(), requestInfo.getPageIndex(),  dbType);
                    return jdbcExec(jdbcTemplate, groupParseSqlResult, groupExecuteSql, groupParseSqlResult.getParams(), count);
                });
                threadPoolExecutor.execute(futureTask);
                futures.add(futureTask);
            }
            // Polls the futures in a loop until every one has finished. Rows are appended in the
            // order tasks are found done, not in group order, so only the "__group__" tag links a
            // row to its group. The first failed task ends the call with a plain ERROR code.
            while (futures.size() > 0) {
                Iterator<Future<List<Map<String, Object>>>> iterator = futures.iterator();
                while (iterator.hasNext()) {
                    Future<List<Map<String, Object>>> future = iterator.next();
                    if (future.isDone()) {
                        try {
                            queryResult.addAll(future.get());
                            iterator.remove();
                        } catch (Exception e) {
                            throw new ServiceException(ResultCode.ERROR);
                        }
                    }
                }
            }
            // Group tags set by jdbcExec survive here because processResult copies "__group__"
            // back.
            return processResult(queryResult, requestInfo.getFields(), outArray);
        }
        long parseSqlStart = System.currentTimeMillis();
        parseSqlResult = parseSql(executionContext);
        log.info("SQL优化:,出参：{}",JSONObject.toJSONString(parseSqlResult));

        Integer type = parseSqlResult.getType();
        log.info("update-sql-time:{}", System.currentTimeMillis() - parseSqlStart);
        for (OptimizedOutput.ResultSqlInfo resultSqlInfo : parseSqlResult.getResultSqlInfos()) {
            List<Map<String, Object>> expandResult = new ArrayList<>();
            // Every statement gets the request's page size and index applied before it runs.
            String executeSql = processLimit(resultSqlInfo.getResultSql(), requestInfo.getPageSize(), requestInfo.getPageIndex(),  dbType);
            Map<String, String> resultMapping = resultSqlInfo.getParamsMapping();
            long start = System.currentTimeMillis();
            queryResult = jdbcExec(jdbcTemplate, parseSqlResult, executeSql, parseSqlResult.getParams(), null);
            // Test calls on MySQL also run EXPLAIN on the same paged SQL. The EXPLAIN goes with an
            // empty ParseSqlResult so no temp table is created or dropped for it, and its time
            // counts toward the measured execution time.
            if (testFlag && "mysql".equals(dbType)) {
                expandResult = jdbcExec(jdbcTemplate, new ParseSqlResult(), StrUtil.format("EXPLAIN {}", executeSql), parseSqlResult.getParams(), null);
            }
            long time = System.currentTimeMillis() - start;
            //当结果为带组的，需要特殊处理
            if (SqlParseResultTypeEnum.OptimizedWithGroup.getCode().equals(type)) {
                // Optimized grouped statements are accumulated across all result SQL infos and
                // returned together once the loop ends.
                result.addAll((Collection<?>) processResultWithGroups(queryResult, fields, outArray, resultMapping, groups));
            }else {
                if(!testFlag){
                    return processResult(queryResult, fields, outArray);
                }
                TestExecutionResult testExecutionResult = new TestExecutionResult();
                testExecutionResult.setOptimizedTime(parseSqlResult.getOptimizedTime());
                testExecutionResult.setExecutionTime(time);
                testExecutionResult.setOriginalSql(requestInfo.getApiLogicSql());
                testExecutionResult.setOptimizedSql(resultSqlInfo.getResultSql());
                if (SqlParseResultTypeEnum.NotOptimizedWithParams.getCode().equals(type)) {
                    // Removing every '#' turns placeholders such as "#{id}" into "{id}", which
                    // StrUtil.format fills from the request params; "id = #{id}" with id=5 becomes
                    // "id = 5".
                    testExecutionResult.setFinalSql(StrUtil.format(resultSqlInfo.getResultSql().replaceAll("#", ""), requestInfo.getParams()));
                }
                testExecutionResult.setExpand(expandResult);
                // Overrides the value set above: the optimized SQL is reported only when the
                // optimizer flag is on, otherwise an empty string.
                testExecutionResult.setOptimizedSql(api.getNeedOptimizer() ? resultSqlInfo.getResultSql() : "");
                testExecutionResult.setDbType(dbType);
                testExecutionResult.setResult(processResult(queryResult, fields, outArray));
                return testExecutionResult;
            }
        }
        return result;
    }


    /**
     * Runs one query on a connection taken from the template's DataSource and returns each row as
     * a map keyed by column label. If two columns share a label, the later one wins. When
     * groupIndex is non-null, every row is tagged with it under "__group__".
     */
    private List<Map<String, Object>> jdbcExec(JdbcTemplate newJdbcTemplate, ParseSqlResult parseSqlResult, String sql, Object[] params, Integer groupIndex) {
        long parseSqlStart = System.currentTimeMillis();
        List<Map<String, Object>> queryResult = new ArrayList<>();

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            connection = newJdbcTemplate.getDataSource().getConnection();
            preparedStatement = connection.prepareStatement(sql);
            // The temp table is created on the same connection that runs the query, so the
            // session-scoped table is visible to it.
            if(StrUtil.isNotEmpty(parseSqlResult.getCreateTempTable())){
                try (Statement statement = connection.createStatement()) {
                    statement.execute(parseSqlResult.getCreateTempTable());
                }
            }
            // Parameters are bound positionally from 1, in the order the renderer listed them, so
            // the array must match the '?' marks one for one.
            if (null != params) {
                Integer paramIndex = 1;
                for (Object object : params) {
                    preparedStatement.setObject(paramIndex, object);
                    paramIndex ++;
                }
            }

            resultSet = preparedStatement.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();
            int colCount = metaData.getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> map = new HashMap<>();
                for (int i = 1; i <= colCount; i++) {
                    map.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                queryResult.add(map);
            }
            // The drop is only reached after all rows are read; an exception before this point
            // skips it and goes straight to the wrapping catch.
            if(StrUtil.isNotEmpty(parseSqlResult.getDropTempTable())){
                try (Statement statement = connection.createStatement()) {
                    statement.execute(parseSqlResult.getDropTempTable());
                }
            }
        } catch (Exception e) {
            // Any failure, SQL or otherwise, surfaces as API_EXEC_ERROR carrying the driver's
            // message.
            throw new ServiceException(ResultCode.API_EXEC_ERROR,e.getMessage());
        } finally {
            // Resources close in reverse order of opening; a close failure is printed and does not
            // replace the result or an earlier exception.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        if (groupIndex != null) {
            for (Map<String, Object> map : queryResult) {
                map.put(GROUP_INDEX_KEY, groupIndex);
            }
        }
        log.info("exec-sql:{}", sql);
        log.info("exec-sql-time:{}", System.currentTimeMillis() - parseSqlStart);

        return queryResult;
    }

    /**
     * 解析sql
     */
    public abstract ParseSqlResult parseSql(ExecutionContext executionContext);

    /**
     * 结果处理 - 分组
     */
    public Object processResultWithGroups(List<Map<String, Object>> queryResult, List<String> fields, List<ResponseBodyDefinition> outArray, Map<String, String> resultParamsMapping, List<Map<String, Object>> groups) {

        List<Map<String, Object>> returnMapList = new ArrayList<>();

        Map<String, List<Integer>> groupMaps = expandGroups(resultParamsMapping, groups);

        Set<String> keysResult = resultParamsMapping.keySet();
        for (Map<String, Object> map : queryResult) {
            Map<String, Object> temp = filterMap(map, fields, outArray);
            if (CollUtil.isNotEmpty(groupMaps)) {
                List<String> tempValue = new ArrayList<>();
                // Row keys come from the mapping's keys, in the same order expandGroups reads the
                // mapping's values, so the nth row column pairs with the nth group field; a null
                // becomes the text "null" on both sides.
                for (String tempKey : keysResult) {
                    tempValue.add(String.valueOf(map.get(tempKey)));
                }
                String tempKey = StringUtils.join(tempValue, "_");
                if (groupMaps.containsKey(tempKey)) {
                    List<Integer> indexIds = groupMaps.get(tempKey);
                    for (int i = 0; i < indexIds.size(); i++) {
                        // The first match reuses the filtered map; later matches get copies, so
                        // each emitted row carries its own group index.
                        if (i == 0) {
                            temp.put(GROUP_INDEX_KEY, indexIds.get(i));
                            returnMapList.add(temp);
                        } else {
                            Map<String, Object> newMap = new HashMap<>();
                            newMap.putAll(temp);
                            newMap.put(GROUP_INDEX_KEY, indexIds.get(i));
                            returnMapList.add(newMap);
                        }
                    }
                }
            } else {
                returnMapList.add(temp);
            }
        }
        return returnMapList;
    }

    /**
     * 结果处理
     */
    public Object processResult(List<Map<String, Object>> queryResult, List<String> fields, List<ResponseBodyDefinition> outArray) {
        List<Map<String, Object>> returnMapList = new ArrayList<>();

        for (Map<String, Object> map : queryResult) {
            Map<String, Object> temp = filterMap(map, fields, outArray);
            if (map.containsKey(GROUP_INDEX_KEY)) {
                temp.put(GROUP_INDEX_KEY, map.get(GROUP_INDEX_KEY));
            }
            returnMapList.add(temp);
        }
        return returnMapList;
    }

    /**
     * 分组展开  对上次分组后的结果进行展开
     */
    private Map<String, List<Integer>> expandGroups(Map<String, String> resultParamsMapping, List<Map<String, Object>> groups) {
        Map<String, List<Integer>> groupMaps = new HashMap<>();
        if (CollUtil.isEmpty(resultParamsMapping) || CollUtil.isEmpty(groups)) {
            return groupMaps;
        }
        Integer index = 0;
        for (Map<String, Object> group : groups) {
            List<String> temp = new ArrayList<>();
            for (Object tempKey : resultParamsMapping.values().toArray()) {
                temp.add(String.valueOf(group.get(tempKey)));
            }
            String tempKey = StringUtils.join(temp, "_");
            if (groupMaps.containsKey(tempKey)) {
                groupMaps.get(tempKey).add(index);
            } else {
                List<Integer> list = new ArrayList<>();
                list.add(index);
                groupMaps.put(tempKey, list);
            }
            index++;
        }
        return groupMaps;
    }

    /**
     * Without output definitions, every column is kept, limited to the requested fields when any
     * are given. With definitions, only the defined columns are emitted, each under its mapping
     * name if set and passed through its function if set. The field filter checks the final,
     * renamed key, and an absent column yields a null entry.
     */
    private Map<String, Object> filterMap(Map<String, Object> map, List<String> fields, List<ResponseBodyDefinition> outArray) {
        Map<String, Object> temp = new HashMap<>();

        if (CollUtil.isEmpty(outArray)) {
            for (String key : map.keySet()) {
                if (CollUtil.isEmpty(fields) || fields.contains(key)) {
                    temp.put(key, map.get(key));
                }
            }
        } else {
            for (ResponseBodyDefinition out : outArray) {
                String key = out.getName();
                String mapping = out.getMapping();
                String fun = out.getFun();
                String finalKey = StrUtil.isNotEmpty(mapping) ? mapping : key;
                Object value = StrUtil.isEmpty(fun) ? map.get(key) : execMagicApi(map.get(key), fun);

                if (CollUtil.isEmpty(fields) || fields.contains(finalKey)) {
                    temp.put(finalKey, value);
                }

            }
        }
        return temp;
    }

    /**
     * The column value is passed to the magic-api script at path fun as the single parameter
     * "input"; any failure is reported as MAGIC_FUN_EXEC_ERROR.
     */
    private Object execMagicApi(Object input, String fun) {
        Map<String, Object> params = new HashMap<>();
        params.put("input", input);
        try {
            return magicApiService.invoke(fun, params);
        } catch (Exception e) {
            throw new ServiceException(ResultCode.MAGIC_FUN_EXEC_ERROR, e.getMessage());
        }
    }

    /**
     * sql limit 处理
     */
    private String processLimit(String sql, Integer pageSize, int pageIndex, String dbType) {
            // MySQL gets a derived-table LIMIT offset,count: page 3 of size 20 becomes "limit
            // 40,20", so page indexes start at 1.
            if (StringUtils.equalsIgnoreCase("mysql", dbType)) {
                return String.format("select * from (%s) t limit %s,%s", sql, (pageIndex - 1)*pageSize, pageSize );
            }else {
                // Other types use their page template from DBPageTypeEnum with the query and a row
                // cap filled in; a missing or non-positive page size becomes 5000, the page index
                // is not used, and a type with no template runs unpaged.
                String pageTypeSql = DBPageTypeEnum.getPageStyle(dbType);
                Integer limitSize = pageSize == null || pageSize <= 0 ? 5000 : pageSize;
                if (pageTypeSql == null) {
                    return sql;
                }
                sql = pageTypeSql.replace("#{querySql}", sql);
                sql = sql.replace("#{limitSize}", limitSize.toString());
                return sql;
            }
    }


    /**
     * Renders the API's SQL with MyBatis dynamic SQL against the given params, for one group at a
     * time. The result type depends on the request's own params, not on the merged group params.
     */
    private ParseSqlResult localParseSql(ExecutionContext executionContext, Map<String, Object> params) {
        String dataSourceKey = executionContext.getRequestInfo().getDataSourceKey();
        DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);

        String apiLogicSql = executionContext.getApi().getLogicSql();
        String logicSql = null;
        // Logic that already has a CDATA section is wrapped as is; otherwise the whole text goes
        // into CDATA so '<' and '>' in the SQL don't break the XML. In both cases non-breaking
        // spaces become plain spaces first.
        if (apiLogicSql.contains("[CDATA[")) {
            logicSql = "<select> " + apiLogicSql.replaceAll("\u00a0", " ") + " </select>";

        } else {
            logicSql = "<select>  <![CDATA[ " + apiLogicSql.replaceAll("\u00a0", " ") + "]]> </select>";

        }

        Configuration configuration = new Configuration();
        String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
        // Sets the database id, which MyBatis offers to dynamic tags as _databaseId, so scripts
        // can branch on the data source type.
        configuration.setDatabaseId(dbType);
        XPathParser xPathParser = new XPathParser(logicSql);
        XMLScriptBuilder builder = new XMLScriptBuilder(configuration, xPathParser.evalNodes("select|insert|update|delete").get(0), Map.class);
        SqlSource sqlSource = builder.parseScriptNode();
        BoundSql boundSql = sqlSource.getBoundSql(params);
        String sql = boundSql.getSql();
        List<Object> temp = new ArrayList<>();
        // Each "#{...}" became a '?'; its value comes from bindings created during rendering, such
        // as foreach items, before falling back to the params map.
        if (CollUtil.isNotEmpty(boundSql.getParameterMappings())) {
            for (ParameterMapping parameterMapping : boundSql.getParameterMappings()) {
                if (boundSql.hasAdditionalParameter(parameterMapping.getProperty())) {
                    temp.add(boundSql.getAdditionalParameter(parameterMapping.getProperty()));
                } else {
                    temp.add(params.get(parameterMapping.getProperty()));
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

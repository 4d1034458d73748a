/*
 * Serves data queries: single requests go through the execution chain, while batches of logical
 * SQL are grouped by data source, params and groups, rewritten by the SQL optimizer, run over JDBC
 * and split back into per-request results. fromDbBatch optimizes and executes in one call;
 * batchSqlExplain returns the optimizer plans, and batchSqlExec runs such plans later, so a caller
 * can inspect them in between. Both executing paths share expandGroups and appendGroup, which tag
 * each result row with the index of its matching group under the __group__ key.
 */
package com.jd.jr.udsapi.api;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.fastjson.JSONObject;
import com.bocloud.limiter.api.dto.anno.LimiterResource;
import com.bocloud.sqo.executor.BatchSqlSameParamsArgs;
import com.bocloud.sqo.executor.OptimizedOutput;
import com.bocloud.sqo.executor.SqoOptimizerExecutor;
import com.bocloud.sqo.utils.MD5Utils;
import com.jd.jr.udsapi.annotation.UdsApiMonitor;
import com.jd.jr.udsapi.api.chain.ApiExecuteChain;
import com.jd.jr.udsapi.api.engines.impls.jdbc.JdbcExecSqlHandler;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.dto.result.ResultSqlInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlExplainDtoInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlReqInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlRespInfo;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.SysConfigDbService;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;
import com.jd.jr.udsapi.utils.SpringContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.service.MagicAPIService;

import reactor.core.publisher.Flux;

/**
 * Spring bean shared across calls; GROUP_INDEX is never reassigned, so no per-request state lives
 * on the instance.
 */
@Component
public class DefaultUdsApiService implements UdsApiService {

    private final static Logger log = LoggerFactory.getLogger(DefaultUdsApiService.class);

    /**
     * Row key holding the position, in the request's original groups list, of the group a result
     * row belongs to; appendGroup sets it and the per-id projection copies it.
     */
    private String GROUP_INDEX = "__group__";

    @Resource
    private DataSourceManager dataSourceManager;

    @Autowired
    private ApiExecuteChain chain;

    @Resource
    private SysConfigDbService sysConfigDbService;

    @Autowired
    private ApiDbService apiDbService;

    @Autowired
    MagicAPIService magicAPIService;

    @Autowired
    private SqoOptimizerExecutor optimizerExecutor;

    /**
     * The limiter key is built per API and data source, e.g. apiName orders with key db1 gives
     * orders_db1; fromDbHandler, named as block handler, takes the same arguments plus the
     * BlockException.
     */
    @Override
    @UdsApiMonitor
    @LimiterResource(value = "#requestInfo.apiName  + '_' + #requestInfo.dataSourceKey", blockHandler = "fromDbHandler")
    public Object fromDb(UdsDbRequestInfo requestInfo, Boolean testFlag, Boolean refreshCacheFlag, Boolean needOptimizerFlag) {
        // refreshCacheFlag is unboxed here, so callers must pass a non-null value; when true, the
        // API's cache for this data source is cleared before the chain runs.
        if (refreshCacheFlag) {
            //清除接口缓存
            ApiService apiService = SpringContextHolder.getBean(ApiService.class);
            apiService.clearApiCache(requestInfo.getApiName(), requestInfo.getDataSourceKey());
        }
        // The chain takes the flags in a different order than this method: test, optimizer, then
        // cache refresh.
        return chain.doQuery(requestInfo, testFlag, needOptimizerFlag, refreshCacheFlag);
    }

    /**
     * 限流后的处理，返回限流提示
     */
    public String fromDbHandler(UdsDbRequestInfo requestInfo, Boolean testFlag, Boolean refreshCacheFlag, Boolean needOptimizerFlag, BlockException ex) {
        // Returns the limiter message as a String in place of query data, so callers of fromDb can
        // receive either shape.
        return ResultCode.API_LIMITER_ERROR.message();
    }


    @Override
    @UdsApiMonitor
    public Flux fromDbNew(UdsDbRequestInfo requestInfo) {
        // Elapsed milliseconds around the chain call are reported in the time entry of the prefix
        // map.
        Long startTime = System.currentTimeMillis();

        // Runs the chain with the test, optimizer and cache-refresh flags all off.
        Object object = chain.doQuery(requestInfo, false, false, false);
        Flux<Object> result = Flux.empty();
        // ConcurrentHashMap rejects null values, which is why data is only put after the null
        // result has returned early.
        Map<String, Object> resultPrefixMap = new ConcurrentHashMap<>(2);
        if (object == null) {
            resultPrefixMap.put("status", "false");
            resultPrefixMap.put("time", System.currentTimeMillis() - startTime);
            // startWith on an empty Flux yields a stream of exactly one element, the prefix map.
            return result.startWith(resultPrefixMap);
        }
        DataSourceDto dto = dataSourceManager.getDataSourceInfo(requestInfo.getDataSourceKey());
        // Falls back to webIde when the data source is unknown or has no URL.
        String dbType = "webIde";
        if (dto != null && dto.getUrl() != null) {
            dbType = JdbcUrlUtils.getDbType(dto.getUrl());
        }
        int currentCount = 0;
        // Results that are not lists, such as a single map or a scalar, report a count of 0.
        if (object instanceof List) {
            currentCount = ((List)object).size();
        }
        resultPrefixMap.put("status", "ok");
        resultPrefixMap.put("returnType", dbType);
        resultPrefixMap.put("currentCount", currentCount);
        resultPrefixMap.put("time", System.currentTimeMillis() - startTime);

        resultPrefixMap.put("data", object);

        return result.startWith(resultPrefixMap);
    }


    @Override
    @UdsApiMonitor
    public Object fromDbBatch(List<UdsBatchSqlReqInfo> udsBathReqInfoList) {
        // Requests sharing data source, params and groups are bundled so each bundle needs one
        // optimizer call.
        Map<String, List<UdsBatchSqlReqInfo>> map = expandReq(udsBathReqInfoList);

        List<UdsBatchSqlRespInfo> udsBatchSqlRespList = new ArrayList<>();
        for (List<UdsBatchSqlReqInfo> infoList : map.values()) {

            String dataSourceKey = infoList.get(0).getDataSourceKey();
            DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);
            // Bundles whose data source is unknown are skipped, so their requests get no entry in
            // the response list.
            if (dataSourceInfo == null) {
                continue;
            }
            //用set接住是因为groups会有重复
            Set<Map<String, Object>> tempSet = new HashSet<>(infoList.get(0).getGroups());
            // Duplicate groups are dropped for the optimizer and HashSet loses their order; the
            // index lookups below use the first request's undeduplicated groups, so __group__
            // values point into the caller's list.
            List<Map<String, Object>> groups = new ArrayList<>(tempSet);
            //获取数据库链接，真实链接用于优化
            String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
            // This one JdbcTemplate runs every result SQL of the bundle.
            JdbcTemplate jdbcTemplate = dataSourceInfo.getJdbcTemplate();

            BatchSqlSameParamsArgs args = new BatchSqlSameParamsArgs();
            args.setDialect(dbType);
            args.setGroupParams(groups);

            List<BatchSqlSameParamsArgs.SqlContext> sqlContexts = new ArrayList<>();
            for (UdsBatchSqlReqInfo info : infoList) {
                // The request id given here comes back as a key of getSqlIdMaps and becomes the
                // response id.
                sqlContexts.add(new BatchSqlSameParamsArgs.SqlContext(info.getId(), info.getLogicSql(), info.getParams()));
            }
            args.setSqlContexts(sqlContexts);

            // Each output may carry several result SQLs that share one temp-table create and drop
            // pair.
            List<OptimizedOutput> optimizedOutputs = optimizerExecutor.batchForMutiSqlSameParams(args);
            log.info("SQL优化:入参：{},出参：{}", JSONObject.toJSONString(args), JSONObject.toJSONString(optimizedOutputs));
            for (OptimizedOutput output : optimizedOutputs) {
                for (OptimizedOutput.ResultSqlInfo resultSqlInfo : output.getResultSqlInfos()) {
                    // The output's create and drop statements are passed to jdbcExec together with
                    // each result SQL of that output.
                    List<Map<String, Object>> tempList = JdbcExecSqlHandler.jdbcExec(jdbcTemplate, output.getCreateTempTable(), output.getDropTable(), resultSqlInfo.getResultSql());
                    Map<String, String> paramsMapping = resultSqlInfo.getParamsMapping();
                    // A missing mapping is treated as empty, which makes expandGroups return an
                    // empty map and appendGroup return the rows untouched.
                    if (paramsMapping == null) {
                        paramsMapping = new HashMap<>();
                    }
                    Map<String, List<Integer>> groupMaps = expandGroups(paramsMapping, infoList.get(0).getGroups());
                    tempList = appendGroup(tempList, paramsMapping.keySet(), groupMaps);
                    // One merged query can answer several requests; each entry maps a request id
                    // to the column names it needs, and each gets its own response object.
                    for (Map.Entry<String, List<String>> entry : resultSqlInfo.getSqlIdMaps().entrySet()) {
                        UdsBatchSqlRespInfo respInfo = new UdsBatchSqlRespInfo();
                        respInfo.setId(entry.getKey());
                        List<String> sqlList = new ArrayList<>();
                        // The reported SQL list holds the temp-table statement first when present,
                        // then the result SQL; the drop statement is not reported.
                        if (StrUtil.isNotEmpty(output.getCreateTempTable())) {
                            sqlList.add(output.getCreateTempTable());
                        }
                        sqlList.add(resultSqlInfo.getResultSql());
                        respInfo.setSql(sqlList);
                        List<Map<String, Object>> result = new ArrayList<>();
                        for (Map<String, Object> temp : tempList) {
                            // Each row is projected to that request's columns; absent columns
                            // become null values, and __group__ is carried over only when the row
                            // has one and the request lists at least one column.
                            Map<String, Object> tempMap = new HashMap<>(tempList.size());
                            for (String str : entry.getValue()) {
                                tempMap.put(str, temp.get(str));
                                if (temp.containsKey(GROUP_INDEX)) {
                                    tempMap.put(GROUP_INDEX, temp.get(GROUP_INDEX));
                                }
                            }
                            result.add(tempMap);
                        }
                        respInfo.setData(result);
                        udsBatchSqlRespList.add(respInfo);
                    }

                }
            }
        }
        return udsBatchSqlRespList;
    }

    @Override
    public Object batchSqlExplain(List<UdsBatchSqlReqInfo> udsBathReqInfoList) {
        // Same bundling and optimizer call as fromDbBatch, but nothing is executed; plans are
        // returned per bundle for batchSqlExec to run.
        Map<String, List<UdsBatchSqlReqInfo>> map = expandReq(udsBathReqInfoList);

        List<UdsBatchSqlExplainDtoInfo> result = new ArrayList<>();
        for (List<UdsBatchSqlReqInfo> infoList : map.values()) {
            String dataSourceKey = infoList.get(0).getDataSourceKey();
            DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);
            if (dataSourceInfo == null) {
                continue;
            }

            //用set接住是因为groups会有重复
            Set<Map<String, Object>> tempSet = new HashSet<>(infoList.get(0).getGroups());
            List<Map<String, Object>> groups = new ArrayList<>(tempSet);
            String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
            BatchSqlSameParamsArgs args = new BatchSqlSameParamsArgs();
            args.setDialect(dbType);
            args.setGroupParams(groups);

            List<BatchSqlSameParamsArgs.SqlContext> sqlContexts = new ArrayList<>();
            for (UdsBatchSqlReqInfo info : infoList) {
                sqlContexts.add(new BatchSqlSameParamsArgs.SqlContext(info.getId(), info.getLogicSql(), info.getParams()));
            }
            args.setSqlContexts(sqlContexts);

            List<OptimizedOutput> optimizedOutputs = optimizerExecutor.batchForMutiSqlSameParams(args);
            // The optimizer's output type differs from this module's DTO, so each plan is copied
            // field by field.
            List<com.jd.jr.udsapi.dto.result.OptimizedOutput> optimizedOutputsTemp = new ArrayList<>();
            for (OptimizedOutput temp : optimizedOutputs) {
                com.jd.jr.udsapi.dto.result.OptimizedOutput newOut = new com.jd.jr.udsapi.dto.result.OptimizedOutput();
                newOut.setCreateTempTable(temp.getCreateTempTable());
                newOut.setDropTable(temp.getDropTable());
                for (OptimizedOutput.ResultSqlInfo tempSqlInfo : temp.getResultSqlInfos()) {
                    ResultSqlInfo newResult = new ResultSqlInfo();
                    newResult.setResultSql(tempSqlInfo.getResultSql());
                    newResult.setSqlIdMaps(tempSqlInfo.getSqlIdMaps());
                    newResult.setParamsMapping(tempSqlInfo.getParamsMapping());
                    newOut.getResultSqlInfos().add(newResult);
                }
                optimizedOutputsTemp.add(newOut);
            }
            UdsBatchSqlExplainDtoInfo respInfo = new UdsBatchSqlExplainDtoInfo();
            respInfo.setDataSourceKey(dataSourceKey);
            respInfo.setOptimizedOutputs(optimizedOutputsTemp);
            respInfo.setParams(infoList.get(0).getParams());
            // The undeduplicated groups are kept so batchSqlExec computes __group__ indexes
            // against the caller's original list, as fromDbBatch does.
            respInfo.setGroups(infoList.get(0).getGroups());

            result.add(respInfo);
        }
        return result;
    }

    @Override
    public Object batchSqlExec(List<UdsBatchSqlExplainDtoInfo> udsBatchSqlExplainRespInfoList) {

        List<UdsBatchSqlRespInfo> udsBatchSqlRespList = new ArrayList<>();
        for (UdsBatchSqlExplainDtoInfo info : udsBatchSqlExplainRespInfoList) {
            DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(info.getDataSourceKey());
            if (dataSourceInfo == null) {
                // Entries whose data source is unknown are skipped and produce no responses.
                continue;
            }
            JdbcTemplate jdbcTemplate = dataSourceInfo.getJdbcTemplate();

            for (com.jd.jr.udsapi.dto.result.OptimizedOutput output : info.getOptimizedOutputs()) {
                for (ResultSqlInfo resultSqlInfo : output.getResultSqlInfos()) {
                    List<Map<String, Object>> tempList = JdbcExecSqlHandler.jdbcExec(jdbcTemplate, output.getCreateTempTable(), output.getDropTable(), resultSqlInfo.getResultSql());
                    Map<String, String> paramsMapping = resultSqlInfo.getParamsMapping();
                    if (paramsMapping == null) {
                        paramsMapping = new HashMap<>();
                    }
                    // Groups come from the explain entry, i.e. the first request's original list
                    // when produced by batchSqlExplain.
                    Map<String, List<Integer>> groupMaps = expandGroups(paramsMapping, info.getGroups());
                    tempList = appendGroup(tempList, paramsMapping.keySet(), groupMaps);
                    for (Map.Entry<String, List<String>> entry : resultSqlInfo.getSqlIdMaps().entrySet()) {
                        UdsBatchSqlRespInfo respInfo = new UdsBatchSqlRespInfo();
                        respInfo.setId(entry.getKey());
                        List<String> sqlList = new ArrayList<>();
                        if (StrUtil.isNotEmpty(output.getCreateTempTable())) {
                            sqlList.add(output.getCreateTempTable());
                        }
                        sqlList.add(resultSqlInfo.getResultSql());
                        respInfo.setSql(sqlList);
                        List<Map<String, Object>> result = new ArrayList<>();
                        for (Map<String, Object> temp : tempList) {
                            Map<String, Object> tempMap = new HashMap<>(tempList.size());
                            for (String str : entry.getValue()) {
                                tempMap.put(str, temp.get(str));
                                if (temp.containsKey(GROUP_INDEX)) {
                                    tempMap.put(GROUP_INDEX, temp.get(GROUP_INDEX));
                                }
                            }
                            result.add(tempMap);
                        }
                        respInfo.setData(result);
                        udsBatchSqlRespList.add(respInfo);
                    }
                }
            }
        }
        return udsBatchSqlRespList;
    }


    //对于参数相同的，分组放在一起，
    private Map<String, List<UdsBatchSqlReqInfo>> expandReq(List<UdsBatchSqlReqInfo> udsBathReqInfoList) {
        //外key:数据源_params(分组key)
        Map<String, List<UdsBatchSqlReqInfo>> map = new HashMap<>();
        for (UdsBatchSqlReqInfo info : udsBathReqInfoList) {
            // Key is the data source key plus MD5 of the JSON of params and of groups, e.g. db1_
            // followed by two digests; requests differing only in id or SQL text land in the same
            // list.
            String key = info.getDataSourceKey() + "_" + MD5Utils.encrypt(JSONObject.toJSONString(info.getParams())) + "_" + MD5Utils.encrypt(JSONObject.toJSONString(info.getGroups()));
            if (map.containsKey(key)) {
                List<UdsBatchSqlReqInfo> list = map.get(key);
                list.add(info);
                map.remove(key);
                map.put(key, list);
            } else {
                List<UdsBatchSqlReqInfo> list = new ArrayList<>();
                list.add(info);
                map.put(key, list);
            }
        }
        // HashMap gives no bucket order, so responses across bundles need not follow input order.
        return map;
    }


    /**
     * group 为空，由于 应对sql优化经常有group by ，但是在分组迭代时会自动为by后面字段加到select里，而set里是不用的，则需要对结果取交集
     */
    private List<Map<String, Object>> appendGroup(List<Map<String, Object>> queryResult, Set<String> keysResult, Map<String, List<Integer>> groupMaps) {
        List<Map<String, Object>> respResult = new ArrayList<>();
        for (Map<String, Object> map : queryResult) {
            // With an empty groupMaps the first row returns the query result unchanged; with no
            // rows at all the empty respResult is returned.
            if (CollUtil.isNotEmpty(groupMaps)) {
                //拼接的是分组pick出来的结果
                List<String> tempValue = new ArrayList<>();
                // Builds the row's key from the columns named by the mapping keys, joined with _,
                // the same format expandGroups builds from group values; a null becomes the text
                // null on both sides.
                for (String tempKey : keysResult) {
                    tempValue.add(String.valueOf(map.get(tempKey)));
                }
                String tempKey = StringUtils.join(tempValue, "_");
                // E.g. mapping {p1: a} and groups [{a:1},{a:2},{a:1}] give groupMaps {1: [0,2], 2:
                // [1]}; a row with p1 = 1 is emitted twice, tagged 0 and 2.
                if (groupMaps.containsKey(tempKey)) {
                    List<Integer> indexIds = groupMaps.get(tempKey);
                    for (int i = 0; i < indexIds.size(); i++) {
                        // The first index is written into the original row, changing the passed-in
                        // list's maps; later indexes go into copies so each emitted row keeps its
                        // own value.
                        if (i == 0) {
                            //当前map取第一个groupIndex,后面的新生成map
                            map.put(GROUP_INDEX, indexIds.get(i));
                            respResult.add(map);
                        } else {
                            Map<String, Object> newMap = new HashMap<>();
                            newMap.putAll(map);
                            newMap.put(GROUP_INDEX, indexIds.get(i));
                            respResult.add(newMap);
                        }
                    }
                } else {
                    // Rows matching no group are kept, without a __group__ entry.
                    respResult.add(map);
                }
            } else {
                return queryResult;
            }
        }
        return respResult;
    }

    /**
     * Maps each distinct joined group key to the positions of all groups producing it, counting
     * from 0 in list order; an empty mapping or group list yields an empty map, which turns
     * tagging off.
     */
    private Map<String, List<Integer>> expandGroups(Map<String, String> resultParamsMapping, List<Map<String, Object>> groups) {

        Map<String, List<Integer>> groupMaps = new HashMap<>();

        if (CollUtil.isEmpty(resultParamsMapping) || CollUtil.isEmpty(groups)) {
            return groupMaps;
        }

        //拼接的是分组by的结果，set比较时这个key和result做集合交集
        Integer index = 0;
        for (Map<String, Object> group : groups) {
            List<String> temp = new ArrayList<>();
            // Group values are read by the mapping's values while appendGroup reads row columns by
            // its keys; the parts align because keySet and values of one map iterate in matching
            // order, and matching is on String.valueOf text, so Integer 1 and Long 1 both give 1.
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

            index = index + 1;
        }
        return groupMaps;

    }


}

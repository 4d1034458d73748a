/*
 * Integration tests for the batch SQL paths of UdsApiService, run against a fresh three-row table
 * and a data source registered for it. Each test sends three batch requests. Two of them query the
 * registered data source and one uses a key that was never registered. The tests check which
 * responses come back, how the rows split by request id, the SQL as rendered, and the __group__
 * index added when parameter groups are given. They also check that explain followed by exec
 * matches a direct batch run, and that an API with the optimizer enabled returns the same rows as
 * a plain one.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.result.ResultSqlInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlExplainDtoInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlReqInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlRespInfo;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BatchAndOptimizedSqlTest extends IntegrationTestBase {

    /**
     * Declares one Integer parameter, minId, and exposes only the id column; only the two APIs
     * registered in the optimizer test use these.
     */
    private static final String INPUT = "{\"parameters\":[{\"name\":\"minId\",\"dataType\":\"Integer\"}]}";
    private static final String OUTPUT = "[{\"name\":\"id\"}]";

    @Autowired
    private UdsApiService udsApiService;

    private String table;
    private String ds;

    @BeforeEach
    void createTable() {
        // A unique table name per test keeps runs from colliding in the shared uds_test schema.
        table = unique("t_batch_");
        jdbcTemplate.execute("create table uds_test." + table + " (id int primary key, grp varchar(10), name varchar(20))");
        // The rows are id 1/grp x, id 2/grp y and id 3/grp y, so with minId 2 request a gets ids 2
        // and 3, and request b gets two 'y' rows.
        jdbcTemplate.update("insert into uds_test." + table + " values (1, 'x', 'a'), (2, 'y', 'b'), (3, 'y', 'c')");
        ds = createDataSource();
    }

    @AfterEach
    void dropTable() {
        // "if exists" stops teardown from throwing when table creation in setup failed.
        jdbcTemplate.execute("drop table if exists uds_test." + table);
    }

    /**
     * Every request binds minId to 2 through params; an empty groups list means no grouping.
     */
    private UdsBatchSqlReqInfo req(String id, String dataSourceKey, String sql, List<Map<String, Object>> groups) {
        UdsBatchSqlReqInfo info = new UdsBatchSqlReqInfo();
        info.setId(id);
        info.setDataSourceKey(dataSourceKey);
        info.setLogicSql(sql);
        info.setParams(Map.of("minId", 2));
        info.setGroups(groups);
        return info;
    }

    /**
     * Builds three requests, not two: "c" targets a freshly generated key that matches no data
     * source, so it is expected to be left out of the result.
     */
    private List<UdsBatchSqlReqInfo> twoRequests(List<Map<String, Object>> groups) {
        return List.of(req("a", ds, "select id, name from " + table + " where id >= #{minId}", groups),
                req("b", ds, "select grp from " + table + " where id >= #{minId}", groups),
                req("c", unique("nods_"), "select 1 as one", groups));
    }

    @SuppressWarnings("unchecked")
    private Map<String, UdsBatchSqlRespInfo> byId(Object result) {
        // toMap throws on a repeated id, so this also asserts that each request id is answered
        // once.
        return ((List<UdsBatchSqlRespInfo>) result).stream().collect(Collectors.toMap(UdsBatchSqlRespInfo::getId, r -> r));
    }

    @Test
    void fromDbBatchSplitsRowsPerRequestAndSkipsUnknownDataSource() {
        Map<String, UdsBatchSqlRespInfo> resp = byId(udsApiService.fromDbBatch(twoRequests(List.of())));
        // Only a and b come back; c is dropped because its key matches no data source.
        assertEquals(Set.of("a", "b"), resp.keySet());
        // Compared as a set because the SQL has no order by.
        assertEquals(Set.of(Map.of("id", 2, "name", "b"), Map.of("id", 3, "name", "c")), new HashSet<>(resp.get("a").getData()));
        // The reported SQL shows #{minId} already replaced by its value 2.
        assertEquals(List.of("select id, name from " + table + " where id >= 2"), resp.get("a").getSql());
        assertEquals(List.of(Map.of("grp", "y"), Map.of("grp", "y")), resp.get("b").getData());
        assertEquals(List.of("select grp from " + table + " where id >= 2"), resp.get("b").getSql());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchSqlExplainThenExecMatchesFromDbBatch() {
        List<UdsBatchSqlExplainDtoInfo> explain = (List<UdsBatchSqlExplainDtoInfo>) udsApiService.batchSqlExplain(twoRequests(List.of()));
        // a and b share the same data source, params and groups, so explain merges them into one
        // entry; c does not appear.
        assertEquals(1, explain.size());
        UdsBatchSqlExplainDtoInfo info = explain.get(0);
        assertEquals(ds, info.getDataSourceKey());
        assertEquals(Map.of("minId", 2), info.getParams());
        assertEquals(List.of(), info.getGroups());
        List<ResultSqlInfo> sqls = info.getOptimizedOutputs().get(0).getResultSqlInfos();
        // Each ResultSqlInfo maps a request id to the columns it takes from the combined query: a
        // takes id and name, b takes grp.
        assertEquals(Set.of(Map.of("a", List.of("id", "name")), Map.of("b", List.of("grp"))),
                sqls.stream().map(ResultSqlInfo::getSqlIdMaps).collect(Collectors.toSet()));
        // Running the explain output must give the same responses as a direct batch call on the
        // same requests.
        assertEquals(udsApiService.fromDbBatch(twoRequests(List.of())), udsApiService.batchSqlExec(explain));
    }

    @Test
    void fromDbBatchWithGroupsTagsRowsWithGroupIndex() {
        // Group 0 (minId 3) matches id 3, and group 1 (minId 1) matches ids 1, 2 and 3, which
        // makes four rows for request a.
        List<Map<String, Object>> groups = List.of(Map.of("minId", 3), Map.of("minId", 1));
        List<Object> rows = new ArrayList<>();
        for (Object r : (List<?>) udsApiService.fromDbBatch(twoRequests(groups))) {
            if ("a".equals(((UdsBatchSqlRespInfo) r).getId())) {
                rows.addAll(((UdsBatchSqlRespInfo) r).getData());
            }
        }
        // Each row carries __group__, its index in the groups list; group values override the base
        // minId 2, which is why id 1 appears in group 1.
        assertEquals(Set.of(row(3, 0), row(1, 1), row(2, 1), row(3, 1)),
                rows.stream().map(m -> row((Integer) ((Map<?, ?>) m).get("id"), (Integer) ((Map<?, ?>) m).get("__group__"))).collect(Collectors.toSet()));
        // The size check catches duplicate rows that the set comparison would hide.
        assertEquals(4, rows.size());
    }

    private static Map<String, Object> row(int id, int group) {
        return Map.of("id", id, "__group__", group);
    }

    @Test
    void needOptimizerApiGivesSameRowsAndGroupIndexesAsPlainApi() {
        String sql = "select id from " + table + " where id >= #{minId}";
        String plain = unique("plain_");
        onlineApi(plain, ds, sql, INPUT, OUTPUT);
        // Built by hand so that needOptimizer can be set before saving; it is then looked up by
        // name to get its generated id and put online.
        ApiDto api = new ApiDto(unique("opt_"), ds);
        api.setLogicSql(sql);
        api.setInputArgs(INPUT);
        api.setOutputArgs(OUTPUT);
        api.setNeedOptimizer(true);
        apiService.saveApi(api);
        String apiId = apiService.getApiList(new ApiSearchParams(api.getApiName(), ds)).get(0).getApiId();
        apiService.updateApiStatus(apiId, "tester", true, "online");

        Set<Object> expected = Set.of(Map.of("id", 2), Map.of("id", 3));
        // Without groups, minId 2 gives ids 2 and 3 and no __group__ key.
        assertEquals(expected, new HashSet<>((List<?>) udsApiService.fromDb(call(plain, null), false, false, false)));
        assertEquals(expected, new HashSet<>((List<?>) udsApiService.fromDb(call(api.getApiName(), null), false, false, false)));
        // Group 0 (minId 3) gives id 3, and group 1 (minId 2) gives ids 2 and 3.
        Object grouped = udsApiService.fromDb(call(api.getApiName(), List.of(Map.of("minId", 3), Map.of("minId", 2))), false, false, false);
        assertEquals(Set.of(row(3, 0), row(2, 1), row(3, 1)), new HashSet<>((List<?>) grouped));
        assertEquals(3, ((List<?>) grouped).size());
    }

    private UdsDbRequestInfo call(String apiName, List<Map<String, Object>> groups) {
        UdsDbRequestInfo info = new UdsDbRequestInfo();
        info.setApiName(apiName);
        info.setDataSourceKey(ds);
        info.setParams(new HashMap<>(Map.of("minId", 2)));
        info.setGroups(groups);
        return info;
    }
}

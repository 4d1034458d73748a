/*
 * Integration tests for UdsApiService.fromDb and fromDbNew over a four-row table filtered by
 * column k. Setup registers a data source and creates the table. Most tests put an API online
 * whose SQL selects by #{k} ordered by id and whose output maps column v to the key val. The tests
 * cover field selection, paging, grouped parameters, parameter errors, caching, test-run mode with
 * explain output, app-key authorisation and the wrapped reactive response.
 */
package com.jd.jr.udsapi.api;

import com.alibaba.fastjson.JSON;
import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.api.chain.hander.AuthenticationHandler;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.InputArgs;
import com.jd.jr.udsapi.dto.ResponseBodyDefinition;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class UdsApiServiceTest extends IntegrationTestBase {

    /**
     * One String parameter, k; the output keeps id and k as they are and returns column v under
     * the key val.
     */
    private static final String K_ARGS = "{\"parameters\":[{\"name\":\"k\",\"dataType\":\"String\"}]}";
    private static final String OUT_ARGS = "[{\"name\":\"id\"},{\"name\":\"k\"},{\"name\":\"v\",\"mapping\":\"val\"}]";

    @Autowired
    private UdsApiService udsApiService;

    @Autowired
    private AuthenticationHandler authenticationHandler;

    private String ds;
    private String table;
    private String sql;

    @BeforeEach
    void createTable() {
        ds = createDataSource();
        table = "uds_test." + unique("t_i4_");
        jdbcTemplate.execute("create table " + table + " (id int primary key, k varchar(8), v varchar(8))");
        // k = 'a' matches ids 1 and 2, 'b' matches id 3, and 'c' matches id 4.
        jdbcTemplate.update("insert into " + table + " values (1,'a','x1'),(2,'a','x2'),(3,'b','y1'),(4,'c','z1')");
        // order by id makes the list comparisons below deterministic.
        sql = "select id, k, v from " + table + " where k = #{k} order by id";
    }

    @AfterEach
    void dropTable() {
        jdbcTemplate.execute("drop table if exists " + table);
    }

    private UdsDbRequestInfo request(String apiName, String k) {
        UdsDbRequestInfo info = new UdsDbRequestInfo();
        info.setApiName(apiName);
        info.setDataSourceKey(ds);
        // A null k gives empty params, which the group and missing-parameter tests rely on.
        info.setParams(k == null ? new HashMap<>() : new HashMap<>(Map.of("k", k)));
        return info;
    }

    private Object fromDb(UdsDbRequestInfo info) {
        // All three flags false is a plain call; passing true as the first flag returns a
        // TestExecutionResult instead of rows.
        return udsApiService.fromDb(info, false, false, false);
    }

    /**
     * Builds a row from alternating keys and values; an odd count of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void fromDbFiltersMapsSelectsPagesAndGroups() {
        String name = unique("api_");
        onlineApi(name, ds, sql, K_ARGS, OUT_ARGS);
        // Column v comes back under its mapped name val.
        assertEquals(List.of(row("id", 1, "k", "a", "val", "x1"), row("id", 2, "k", "a", "val", "x2")), fromDb(request(name, "a")));

        UdsDbRequestInfo fields = request(name, "a");
        // Fields are named by output keys after mapping, so "val" and not "v".
        fields.setFields(List.of("id", "val"));
        assertEquals(List.of(row("id", 1, "val", "x1"), row("id", 2, "val", "x2")), fromDb(fields));

        UdsDbRequestInfo page = request(name, "a");
        // Page size 1 with page index 2 returns the second row, id 2, so page indexes start at 1.
        page.setPageSize(1);
        page.setPageIndex(2);
        assertEquals(List.of(row("id", 2, "k", "a", "val", "x2")), fromDb(page));

        UdsDbRequestInfo groups = request(name, null);
        groups.setGroups(List.of(Map.of("k", "b"), Map.of("k", "c")));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) fromDb(groups);
        // Each row is tagged with the index of its group: b is 0 and c is 1.
        assertEquals(Map.of("b", 0, "c", 1), rows.stream().collect(Collectors.toMap(r -> (String) r.get("k"), r -> r.get("__group__"))));

        String noArgs = unique("api_");
        // With null input and output args, the raw column names come back and no parameters are
        // needed.
        onlineApi(noArgs, ds, "select id from " + table + " where k = 'c'", null, null);
        assertEquals(List.of(row("id", 4)), fromDb(request(noArgs, null)));
    }

    @Test
    void missingRequiredParamOrUnknownApiIsParamsError() {
        String name = unique("api_");
        // The required flag makes a missing k fail, and its error text becomes the exception
        // message.
        onlineApi(name, ds, sql, "{\"parameters\":[{\"name\":\"k\",\"dataType\":\"String\",\"required\":true,\"error\":\"k is required\"}]}", null);
        ServiceException e = assertThrows(ServiceException.class, () -> fromDb(request(name, null)));
        assertEquals(ResultCode.PARAMS_ERROR, e.getResultCode());
        assertEquals("k is required", e.getMessage());
        // An API name that was never registered is also reported as PARAMS_ERROR.
        e = assertThrows(ServiceException.class, () -> fromDb(request(unique("none_"), "a")));
        assertEquals(ResultCode.PARAMS_ERROR, e.getResultCode());
        UdsDbRequestInfo noDataSourceKey = request(name, "a");
        noDataSourceKey.setDataSourceKey(null);
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> fromDb(noDataSourceKey)));
    }

    @Test
    void cachedApiAnswersSecondCallFromCache() {
        String name = unique("api_");
        // onlineApi returns the API id, which is then given a cache time of 60.
        apiService.setApiCacheTime(onlineApi(name, ds, sql, K_ARGS, OUT_ARGS), 60);
        List<Map<String, Object>> expected = List.of(row("id", 3, "k", "b", "val", "y1"));
        assertEquals(expected, fromDb(request(name, "b")));
        // The row changes in the database, yet the second call still returns y1 because the answer
        // comes from the cache.
        jdbcTemplate.update("update " + table + " set v = 'changed' where k = 'b'");
        assertEquals(expected, fromDb(request(name, "b")));
    }

    @Test
    void testRunReturnsRowsDbTypeAndExplain() {
        UdsDbRequestInfo info = request(unique("test_"), "c");
        // In test-run mode the SQL and the args travel in the request itself; the API name is
        // never registered.
        info.setApiLogicSql(sql);
        info.setInputArgs(JSON.parseObject(K_ARGS, InputArgs.class));
        info.setOutputArgs(JSON.parseArray(OUT_ARGS, ResponseBodyDefinition.class));
        TestExecutionResult result = (TestExecutionResult) udsApiService.fromDb(info, true, false, false);
        assertEquals(List.of(row("id", 4, "k", "c", "val", "z1")), result.getResult());
        assertEquals("mysql", result.getDbType());
        assertFalse(result.getExpand().isEmpty());
        // Expand holds the explain rows, and select_type is a column of MySQL EXPLAIN output.
        assertTrue(result.getExpand().get(0).containsKey("select_type"));
    }

    @Test
    void appAuthNeedsGrantedKey() {
        String name = unique("api_");
        String apiId = onlineApi(name, ds, sql, K_ARGS, OUT_ARGS);
        String appKey = unique("app_");
        // Grants the app both the API (apiId + "_API") and its data source (ds + "_DATASOURCE").
        jdbcTemplate.update("insert into t_auth_app (app_key, resource_key) values (?, ?), (?, ?)",
                appKey, apiId + "_API", appKey, ds + "_DATASOURCE");
        MockHttpServletRequest http = new MockHttpServletRequest();
        // Binds a mock HTTP request to the thread so that headers can be added to it during the
        // test.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(http));
        // Turns app authentication on through reflection; the finally block turns it off again and
        // clears the request so later tests in the shared context are unaffected.
        ReflectionTestUtils.setField(authenticationHandler, "appAuthFlag", true);
        try {
            // With no appKey header the call is rejected as APP_NOT_AUTH.
            ServiceException e = assertThrows(ServiceException.class, () -> fromDb(request(name, "b")));
            assertEquals(ResultCode.APP_NOT_AUTH, e.getResultCode());
            http.addHeader("appKey", appKey);
            assertEquals(List.of(row("id", 3, "k", "b", "val", "y1")), fromDb(request(name, "b")));
        } finally {
            ReflectionTestUtils.setField(authenticationHandler, "appAuthFlag", false);
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void fromDbNewWrapsRowsWithStatus() {
        String name = unique("api_");
        onlineApi(name, ds, sql, K_ARGS, OUT_ARGS);
        // fromDbNew returns a reactive stream; collectList().block() waits for all of its items.
        List<?> items = (List<?>) udsApiService.fromDbNew(request(name, "a")).collectList().block();
        assertEquals(1, items.size());
        Map<String, Object> item = (Map<String, Object>) items.get(0);
        assertEquals("ok", item.get("status"));
        assertEquals("mysql", item.get("returnType"));
        // currentCount equals the number of rows in data, which is 2 for k = 'a'.
        assertEquals(2, item.get("currentCount"));
        assertEquals(Arrays.asList(row("id", 1, "k", "a", "val", "x1"), row("id", 2, "k", "a", "val", "x2")), item.get("data"));
    }
}

/*
 * Integration tests for the data-source service, its registration in DataSourceManager, and system
 * config lookup. The source helper builds a MySQL DTO on a Hikari pool. Tests save DTOs built this
 * way or made by createDataSource, then check rows in t_data_source, registration with the
 * manager, paging with connection status, and deletion guarded by dependent APIs. Sources saved
 * directly in a test are added to the inherited dataSourceKeys list.
 */
package com.jd.jr.udsapi.manage;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.api.SystemConfigService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.DataSourceSearchParams;
import com.jd.jr.udsapi.dto.SysConfigDto;
import com.jd.jr.udsapi.dto.TDataSourceDto;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;
import com.zaxxer.hikari.HikariDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class DataSourceAndConfigTest extends IntegrationTestBase {

    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private SystemConfigService systemConfigService;

    /**
     * Builds a MySQL DTO on a Hikari pool with user root. With TEST_DB_URL an empty password
     * connects, as the first test shows.
     */
    private static TDataSourceDto source(String key, String url, String password) {
        TDataSourceDto ds = new TDataSourceDto(key);
        ds.setDataSourceUrl(url);
        ds.setUserName("root");
        ds.setPassword(password);
        ds.setPoolType("com.zaxxer.hikari.HikariDataSource");
        ds.setDriverClass("com.mysql.cj.jdbc.Driver");
        return ds;
    }

    @Test
    void testConnectAnswersMessages() {
        TDataSourceDto ds = source("k", TEST_DB_URL, "");
        // A working connection is reported as the string "200", not as a boolean.
        assertEquals("200", dataSourceService.testConnect(ds));
        ds.setPassword("wrong");
        // A failed login returns the driver's error text rather than a result code.
        assertTrue(dataSourceService.testConnect(ds).startsWith("Access denied for user 'root'"));
        // The next three checks also show the order of validation. With only the pool type empty,
        // the pool message appears. With a null user name as well, the user message wins, so the
        // user name is checked first. With an empty URL too, the URL message wins, so the URL is
        // checked before both.
        ds.setPoolType("");
        assertEquals("数据库连接池类型不能为空！", dataSourceService.testConnect(ds));
        ds.setUserName(null);
        assertEquals("用户名不能为空！", dataSourceService.testConnect(ds));
        ds.setDataSourceUrl("");
        assertEquals("数据库连接url不能为空！", dataSourceService.testConnect(ds));
    }

    @Test
    void saveStoresRowRefusesDuplicateKeyAndBadUrl() {
        String key = createDataSource();
        // The stored db_type is derived on save; for this MySQL URL it is "mysql".
        assertEquals("mysql", jdbcTemplate.queryForObject("select db_type from t_data_source where data_source_key = ?", String.class, key));
        assertTrue(dataSourceManager.exist(key));
        assertEquals(ResultCode.RESOURCE_SOURCE_KEY_EXIST, codeOf(() -> dataSourceService.saveDataSource(source(key, TEST_DB_URL, ""))));
        // A URL with no host is refused at save time.
        assertEquals(ResultCode.RESOURCE_URL_ERROR, codeOf(() -> dataSourceService.saveDataSource(source(unique("ds_"), "jdbc:mysql:///uds_test", ""))));
        assertEquals("uds-db.example", JdbcUrlUtils.analyzeJdbcUrl("jdbc:mysql://uds-db.example:3306/uds_test").getHost());
    }

    @Test
    void paramsBindOntoThePoolOrTheSourceIsNotRegistered() {
        TDataSourceDto named = source(unique("ds_"), TEST_DB_URL, "");
        named.setParams("{\"maximumPoolSize\": 2, \"poolName\": \"uds test pool\"}");
        TDataSourceDto bad = source(unique("ds_"), TEST_DB_URL, "");
        bad.setParams("{\"maximumPoolSize\": \"many\"}");
        for (TDataSourceDto ds : List.of(named, bad)) {
            // Saving the bad source raises no error; the loop goes on and its failure shows only
            // as a missing registration.
            dataSourceService.saveDataSource(ds);
            dataSourceKeys.add(ds.getDataSourceKey());
        }
        // poolName from the params JSON reaches the live Hikari instance.
        assertEquals("uds test pool", ((HikariDataSource) dataSourceManager.getDataSource(named.getDataSourceKey())).getPoolName());
        // A non-numeric maximumPoolSize keeps the source out of the manager even though the save
        // returned normally.
        assertFalse(dataSourceManager.exist(bad.getDataSourceKey()));
    }

    @Test
    void listsAndPagesWithStatus() {
        String prefix = unique("dsp_");
        dataSourceService.saveDataSource(source(prefix + "ok", TEST_DB_URL, ""));
        dataSourceService.saveDataSource(source(prefix + "bad", TEST_DB_URL, "wrong"));
        dataSourceKeys.addAll(List.of(prefix + "ok", prefix + "bad"));
        assertTrue(dataSourceService.getDataSourceList().stream().anyMatch(x -> (prefix + "ok").equals(x.getDataSourceKey())));
        // A lookup by keys skips unknown keys, so only the bad key comes back.
        assertEquals(List.of(prefix + "bad"), dataSourceService.getDataSourceList(List.of(prefix + "bad", unique("none")))
                .stream().map(TDataSourceDto::getDataSourceKey).collect(Collectors.toList()));

        DataSourceSearchParams params = new DataSourceSearchParams();
        // The key filter matches both prefix+"ok" and prefix+"bad", so the total is 2. A page size
        // of 1 then gives one record while the total still counts both.
        params.setDataSourceKey(prefix);
        params.setPageSize(1);
        IPage<TDataSourceDto> page = dataSourceService.queryByParams(params);
        assertEquals(2, page.getTotal());
        assertEquals(1, page.getRecords().size());
        params.setPageSize(10);
        Map<String, String> status = dataSourceService.queryByParams(params).getRecords().stream()
                .collect(Collectors.toMap(TDataSourceDto::getDataSourceKey, TDataSourceDto::getStatus));
        // Status comes from a connection check per record, so the wrong password shows as
        // abnormal.
        assertEquals(Map.of(prefix + "ok", "normal", prefix + "bad", "abnormal"), status);
    }

    @Test
    void deleteRefusesWhileUsedThenRemovesAndUnregisters() {
        String key = createDataSource();
        Long id = dataSourceService.getDataSourceList(List.of(key)).get(0).getId();
        String apiId = saveApi(unique("api_"), key, "select 1 as x", "{\"parameters\":[]}", "[]").getApiId();
        // Deletion is refused while an API uses the data source.
        assertEquals(ResultCode.DATA_SOURCE_EXIT_API, codeOf(() -> dataSourceService.deleteDataSource(id)));
        // The API row is removed directly with SQL, so no API refers to the key any longer.
        jdbcTemplate.update("delete from t_api where api_id = ?", apiId);
        dataSourceService.deleteDataSource(id);
        assertTrue(dataSourceService.getDataSourceList(List.of(key)).isEmpty());
        assertFalse(dataSourceManager.exist(key));
        // A second delete of the same id reports DATA_SOURCE_NOT_FOUND.
        assertEquals(ResultCode.DATA_SOURCE_NOT_FOUND, codeOf(() -> dataSourceService.deleteDataSource(id)));
    }

    @Test
    void systemConfigByCodeNoAndAll() {
        String code = unique("cfg_");
        // Two items are stored under one code_no.
        jdbcTemplate.update("insert into sys_config (code_no, item_no, item_value) values (?, 'a', '1'), (?, 'b', '2')", code, code);
        List<SysConfigDto> rows = systemConfigService.getSystemConfig(Set.of(code));
        assertEquals(Set.of("a=1", "b=2"), rows.stream().map(x -> x.getItemNo() + "=" + x.getItemValue()).collect(Collectors.toSet()));
        Integer all = jdbcTemplate.queryForObject("select count(*) from sys_config", Integer.class);
        // An empty set of codes returns every row, checked against count(*).
        assertEquals(all, systemConfigService.getSystemConfig(Collections.emptySet()).size());
    }
}

package com.jd.jr.udsapi;

import cn.hutool.core.util.IdUtil;
import com.jd.jr.udsapi.api.ApiService;
import com.jd.jr.udsapi.api.DataSourceNewService;
import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.TDataSourceDto;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * One application context for all tests; data sources point at the local MariaDB database uds_test.
 */
@SpringBootTest
public abstract class IntegrationTestBase {

    /**
     * Every data source a test creates points here; signIn creates the database if missing.
     */
    protected static final String TEST_DB_URL = "jdbc:mysql://127.0.0.1:3306/uds_test";

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected DataSourceNewService dataSourceService;

    @Autowired
    protected ApiService apiService;

    /** Data sources a test made; removed after it with their APIs, so their pools are closed. */
    protected final List<String> dataSourceKeys = new ArrayList<>();

    @BeforeEach
    void signIn() {
        // Sets the user before each test; tester is also the name passed to updateApiStatus.
        UserContext.setCurrentUser(new UserContext.CurrentUser("tester"));
        // Runs before every test so uds_test exists even on a fresh server; "if not exists" makes
        // repeats harmless.
        jdbcTemplate.execute("create database if not exists uds_test");
    }

    @AfterEach
    void removeDataSources() {
        for (TDataSourceDto dataSource : dataSourceService.getDataSourceList(dataSourceKeys)) {
            // Deletes the source's API rows directly, logically deleted ones included, before the
            // source itself.
            jdbcTemplate.update("delete from t_api where data_source_key = ?", dataSource.getDataSourceKey());
            dataSourceService.deleteDataSource(dataSource.getId());
        }
        dataSourceKeys.clear();
    }

    /** The ResultCode of the ServiceException that the call must throw. */
    protected static ResultCode codeOf(Executable call) {
        // Fails the test if nothing is thrown or if a different exception type is thrown.
        return assertThrows(ServiceException.class, call).getResultCode();
    }

    protected static String unique(String prefix) {
        // fastSimpleUUID gives 32 hex characters; ten are kept, so "ds_" yields a 13-character
        // key.
        return prefix + IdUtil.fastSimpleUUID().substring(0, 10);
    }

    /** Registers a new data source on uds_test and returns its key. */
    protected String createDataSource() {
        TDataSourceDto dataSource = new TDataSourceDto(unique("ds_"));
        dataSource.setDataSourceName(dataSource.getDataSourceKey());
        dataSource.setDataSourceUrl(TEST_DB_URL);
        dataSource.setUserName("root");
        dataSource.setPassword("");
        dataSource.setPoolType("com.zaxxer.hikari.HikariDataSource");
        dataSource.setDriverClass("com.mysql.cj.jdbc.Driver");
        // A pool of two keeps connections per test source low.
        dataSource.setParams("{\"maximumPoolSize\": 2}");
        dataSourceService.saveDataSource(dataSource);
        // Recorded so removeDataSources deletes it and closes its pool after the test.
        dataSourceKeys.add(dataSource.getDataSourceKey());
        return dataSource.getDataSourceKey();
    }

    /** Saves an SQL API and returns it as stored (offline). */
    protected ApiDto saveApi(String apiName, String dataSourceKey, String sql, String inputArgs, String outputArgs) {
        ApiDto api = new ApiDto(apiName, dataSourceKey);
        api.setLogicSql(sql);
        api.setInputArgs(inputArgs);
        api.setOutputArgs(outputArgs);
        api.setNeedOptimizer(false);
        apiService.saveApi(api);
        // Takes the first search hit; the unique name keeps other APIs out of it.
        return apiService.getApiList(new ApiSearchParams(apiName, dataSourceKey)).get(0);
    }

    /** Saves an SQL API and puts it online; returns its apiId. */
    protected String onlineApi(String apiName, String dataSourceKey, String sql, String inputArgs, String outputArgs) {
        String apiId = saveApi(apiName, dataSourceKey, sql, inputArgs, outputArgs).getApiId();
        // tester matches the user set in signIn.
        apiService.updateApiStatus(apiId, "tester", true, "online");
        return apiId;
    }
}

/*
 * Exercises ApiAnalyzeService and ExplainService against real MySQL tables. Each test registers a
 * fresh data source on uds_test through IntegrationTestBase and creates a uniquely named table, so
 * no two tests share a table. Assertions compare joined strings, or the ResultCode taken from the
 * thrown ServiceException.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.AnalyzeSqlResultDto;
import com.jd.jr.udsapi.dto.DataStructureBatchDto;
import com.jd.jr.udsapi.dto.DataStructureBatchVo;
import com.jd.jr.udsapi.dto.ExplainDto;
import com.jd.jr.udsapi.dto.ResponseBodyDefinition;
import com.jd.jr.udsapi.dto.datasource.DataSourceConfigDto;
import com.jd.jr.udsapi.dto.query.Parameter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalyzeAndExplainTest extends IntegrationTestBase {

    @Autowired
    private ApiAnalyzeService analyzeService;
    @Autowired
    private ExplainService explainService;
    @Autowired
    private DataSourceManager dataSourceManager;

    /**
     * The unique an_ prefix keeps each table name distinct; the table and column comments feed the
     * structure assertions.
     */
    private String createTable() {
        String table = unique("an_");
        jdbcTemplate.execute("create table uds_test." + table + " (id int, name varchar(20) comment 'the name',"
                + " created datetime) comment 'analyze table'");
        return table;
    }


    /**
     * Supplies the value 1 for #{id} placeholders in the analyzed SQL.
     */
    private static AnalyzeSqlResultDto analyzeDto(String key, String sql) {
        AnalyzeSqlResultDto dto = new AnalyzeSqlResultDto();
        dto.setDataSourceKey(key);
        dto.setLogicSql(sql);
        dto.setParams(Collections.singletonMap("id", 1));
        return dto;
    }

    private static ExplainDto explainDto(String key, String sql) {
        ExplainDto dto = new ExplainDto();
        dto.setDataSourceKey(key);
        dto.setSql(sql);
        return dto;
    }

    @Test
    void analyzeSqlFindsParameters() {
        // Each #{name} placeholder becomes a parameter, in order of appearance, typed String and
        // required, and is shown as name:type:required.
        List<Parameter> params = analyzeService.analyzeSql("select * from t where a = #{a} and b = #{b}");
        assertEquals("[a:String:true, b:String:true]", params.stream()
                .map(p -> p.getName() + ":" + p.getDataType() + ":" + p.getRequired()).collect(Collectors.toList()).toString());
        // SQL without placeholders must give an empty list, not null.
        assertTrue(analyzeService.analyzeSql("select * from t").isEmpty());
    }

    @Test
    void analyzeSqlResultListsColumns() {
        String key = createDataSource();
        String table = createTable();
        List<ResponseBodyDefinition> columns = analyzeService.analyzeSqlResult(
                analyzeDto(key, "select id, name, created from " + table + " where id = #{id}"));
        // Columns of type int, varchar and datetime map to Integer, String and Date, each tagged
        // with its source table.
        assertEquals("[id:" + table + ":Integer, name:" + table + ":String, created:" + table + ":Date]", columns.stream()
                .map(c -> c.getName() + ":" + c.getTableName() + ":" + c.getDataType()).collect(Collectors.toList()).toString());
        // An unregistered key is a parameter error, while unparsable SQL on a real source is an
        // execution error.
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> analyzeService.analyzeSqlResult(analyzeDto(unique("none_"), "select 1"))));
        assertEquals(ResultCode.API_EXEC_ERROR, codeOf(() -> analyzeService.analyzeSqlResult(analyzeDto(key, "select from where"))));
    }

    @Test
    void getStructureBatchWalksDatabaseTablesColumns() {
        String key = createDataSource();
        String table = createTable();
        DataStructureBatchDto dto = new DataStructureBatchDto();
        dto.setDataSourceKey(key);
        // Each key picks a level: an empty key lists databases, a database name lists its tables,
        // and database.table lists its columns; results come back in key order.
        dto.setKeys(Arrays.asList("", "uds_test", "uds_test." + table));
        List<DataStructureBatchVo> result = analyzeService.getStructureBatch(dto);
        assertEquals("Database", result.get(0).getType());
        // Exactly one database, uds_test, must be visible through this data source.
        assertEquals("[{name=uds_test}]", result.get(0).getData().toString());
        assertEquals("Table", result.get(1).getType());
        assertTrue(result.get(1).getData().stream()
                .anyMatch(m -> table.equals(m.get("name")) && "analyze table".equals(m.get("comment"))));
        assertEquals("Column", result.get(2).getType());
        // Columns keep their definition order, so index 1 is name.
        Map<String, Object> name = result.get(2).getData().get(1);
        assertEquals(3, result.get(2).getData().size());
        // The type carries the length, varchar(20), and the comment comes from the column
        // definition.
        assertEquals("name varchar(20) the name", name.get("name") + " " + name.get("type") + " " + name.get("comment"));
    }

    @Test
    void explainAndRewriteThroughSoar() {
        String key = createDataSource();
        String table = createTable();
        String explain = explainService.explain(explainDto(key, "select * from " + table + " where id = 1"));
        // The explain output must contain the MySQL EXPLAIN column select_type and the table name;
        // the output itself is the failure message.
        assertTrue(explain.contains("select_type") && explain.contains(table), explain);
        // Rewrite collapses runs of spaces, tabs and newlines and trims both ends: "  select  *\n
        // from\t" plus the table name becomes "select * from " plus the table name.
        assertEquals("select * from " + table,
                explainService.rewrite(explainDto(key, "  select  *\n from\t" + table + " ")));
        // A blank data source key for explain and blank SQL for rewrite are both rejected as
        // parameter errors.
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> explainService.explain(explainDto("", "select 1"))));
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> explainService.rewrite(explainDto(key, ""))));

        // Registered straight into DataSourceManager rather than through dataSourceService, with a
        // postgresql URL paired with a MySQL driver class name.
        DataSourceConfigDto pg = new DataSourceConfigDto();
        pg.setDataSourceKey(unique("pg_"));
        pg.setUrl("jdbc:postgresql://127.0.0.1:5432/none");
        pg.setUserName("none");
        pg.setDriverClassName("com.mysql.cj.jdbc.Driver");
        pg.setDataSourceType("com.zaxxer.hikari.HikariDataSource");
        dataSourceManager.register(pg);
        // Explain on this PostgreSQL-URL source fails with SOAR_ONLY_SUPPORT_MYSQL.
        assertEquals(ResultCode.SOAR_ONLY_SUPPORT_MYSQL, codeOf(() -> explainService.explain(explainDto(pg.getDataSourceKey(), "select 1"))));
        DataStructureBatchDto structure = new DataStructureBatchDto();
        structure.setDataSourceKey(pg.getDataSourceKey());
        structure.setKeys(List.of(""));
        // Structure browsing on this source is rejected too, as a parameter error.
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> analyzeService.getStructureBatch(structure)));
    }

    @Test
    void soarFailuresAreNotAnEmptyResult() {
        String key = createDataSource();
        // The original values of the private fields soarPath and soarRewriteString are saved,
        // because later tests share the Spring context and this bean.
        Object path = ReflectionTestUtils.getField(explainService, "soarPath");
        Object rewrite = ReflectionTestUtils.getField(explainService, "soarRewriteString");
        try {
            ReflectionTestUtils.setField(explainService, "soarRewriteString", "sh ./none");
            // With soarRewriteString pointing at a script that does not exist, rewrite must return
            // text mentioning ./none rather than an empty result.
            assertTrue(explainService.rewrite(explainDto(key, "select 1")).contains("./none"));
            ReflectionTestUtils.setField(explainService, "soarPath", "none");
            // With an unusable soarPath, explain must throw ResultCode.ERROR rather than return
            // empty output.
            assertEquals(ResultCode.ERROR, codeOf(() -> explainService.explain(explainDto(key, "select 1"))));
        } finally {
            // Restored in finally so that a failed assertion cannot leave the broken values in
            // place for other tests.
            ReflectionTestUtils.setField(explainService, "soarPath", path);
            ReflectionTestUtils.setField(explainService, "soarRewriteString", rewrite);
        }
    }
}

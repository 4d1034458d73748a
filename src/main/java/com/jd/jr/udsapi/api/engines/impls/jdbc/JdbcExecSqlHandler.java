/*
 * Runs one query on a single borrowed connection and returns its rows as maps keyed by column
 * label. A temporary table can be created before the query and dropped after it.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import cn.hutool.core.util.StrUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs an optimizer's result SQL, with its temporary table, on one connection.
 */
public class JdbcExecSqlHandler {

    public static List<Map<String, Object>> jdbcExec(JdbcTemplate jdbcTemplate, String createTempTable, String dropTable, String sql) {
        // A ConnectionCallback keeps the create, the query and the drop on one connection, which a
        // session-scoped temporary table needs.
        return jdbcTemplate.execute((ConnectionCallback<List<Map<String, Object>>>) connection -> {
            try (Statement statement = connection.createStatement()) {
                // A null or blank create statement skips this step, so a plain query can pass no
                // temp-table SQL.
                if (StrUtil.isNotBlank(createTempTable)) {
                    statement.execute(createTempTable);
                }
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    List<Map<String, Object>> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        // LinkedHashMap keeps the columns in select order; when two columns share
                        // a label, only the last one's value is kept.
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                        }
                        rows.add(row);
                    }
                    return rows;
                } finally {
                    if (StrUtil.isNotBlank(dropTable)) {
                        statement.execute(dropTable);
                    }
                }
            }
        });
    }
}

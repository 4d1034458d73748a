/*
 * Helps build SQL-backed APIs by inspecting the SQL and the database it runs on. analyzeSql lists
 * the #{...} placeholders as parameters. analyzeSqlResult renders the SQL as a MyBatis select
 * script, binds the caller's params, and wraps it in a per-database LIMIT_SQL template. It then
 * runs it once and turns the result-set metadata into field definitions with Java type names.
 * getStructureBatch walks a dotted key (database, then table, then column, with a catalog level
 * for presto) through per-database query templates. The database type parsed from each data source
 * URL picks the LIMIT_SQL config row, the type converter and the structure template.
 */
package com.jd.jr.udsapi.api.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.generator.config.ITypeConvert;
import com.baomidou.mybatisplus.generator.config.converts.MySqlTypeConvert;
import com.baomidou.mybatisplus.generator.config.converts.OracleTypeConvert;
import com.baomidou.mybatisplus.generator.config.rules.DbColumnType;
import com.baomidou.mybatisplus.generator.config.rules.IColumnType;
import com.jd.jr.udsapi.api.ApiAnalyzeService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.AnalyzeSqlResultDto;
import com.jd.jr.udsapi.dto.DataStructureBatchDto;
import com.jd.jr.udsapi.dto.DataStructureBatchVo;
import com.jd.jr.udsapi.dto.ResponseBodyDefinition;
import com.jd.jr.udsapi.dto.SqlStructureTemplate;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.dto.query.Parameter;
import com.jd.jr.udsapi.resposity.domain.SysConfig;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;
import com.jd.jr.udsapi.resposity.service.SysConfigDbService;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.scripting.xmltags.XMLScriptBuilder;
import org.apache.ibatis.session.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.ssssssss.magicapi.core.model.DataType;

/**
 * api分析相关服务
 */
@Service
public class ApiAnalyzeServiceImpl implements ApiAnalyzeService {
    /**
     * Resolves a dataSourceKey to its URL and JdbcTemplate; every public query method starts here.
     */
    @Resource
    private DataSourceManager dataSourceManager;
    @Autowired
    private DataSourceDbService dataSourceDbService;
    /**
     * Supplies the LIMIT_SQL template, looked up by database type.
     */
    @Resource
    private SysConfigDbService sysConfigDbService;
    private static Pattern urlPattern = Pattern.compile("jdbc:(?<db>\\w+):.*((//)|@)(?<host>.+):(?<port>\\d+)(/|(;DatabaseName=)|:)(?<dbName>\\w+)\\??.*");


    /**
     * Takes the text inside each #{...}, matched non-greedily, and returns one required String
     * parameter per occurrence. Repeats are kept, so "a=#{id} or b=#{id}" yields two parameters
     * named id. SQL without placeholders yields an empty list.
     */
    @Override
    public List<Parameter> analyzeSql(String logicSql) {
        List<Parameter> result = new ArrayList<>();
        String regex = "#\\{(.+?)\\}";
        List<String> list = ReUtil.findAll(regex, logicSql, 1);
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }
        list.forEach(x -> {
            Parameter param = new Parameter();
            param.setName(x);
            param.setDataType(DataType.String.name());
            param.setRequired(true);
            result.add(param);
        });
        return result;
    }

    @Override
    public List<ResponseBodyDefinition> analyzeSqlResult(AnalyzeSqlResultDto dto) {
        Map<String, Object> params = dto.getParams();
        DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dto.getDataSourceKey());
        if (dataSourceInfo == null) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请输入正确的dataSourceKey");
        }
        JdbcTemplate jdbcTemplate = dataSourceInfo.getJdbcTemplate();
        HashSet<String> tableNameSet = new HashSet<>();
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        List<ResponseBodyDefinition> tempList = new ArrayList<>();
        // Non-breaking spaces become plain spaces, and every semicolon is removed, including any
        // inside string literals.
        String tempSql = dto.getLogicSql().replaceAll("\u00A0", " ").replaceAll(";", "");
        try {
            String logicSql = "";
            // SQL that already contains CDATA is wrapped as written, so its own XML tags are
            // parsed. Otherwise the whole text goes inside CDATA, so characters such as < are not
            // read as markup.
            if (tempSql.contains("[CDATA[")) {
                logicSql = "<select> " + tempSql + " </select>";
            } else {
                logicSql = "<select> <![CDATA[ " + tempSql + " ]]> </select>";
            }
            // A fresh Configuration is built on every call, so nothing parsed here is shared
            // between requests.
            Configuration configuration = new Configuration();
            String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
            configuration.setDatabaseId(dbType);
            XPathParser xPathParser = new XPathParser(logicSql);
            // The only element in the wrapped script is the select, so get(0) always returns it.
            XMLScriptBuilder builder = new XMLScriptBuilder(configuration, xPathParser.evalNodes("select|insert|update|delete").get(0), Map.class);
            SqlSource sqlSource = builder.parseScriptNode();
            // Binding turns each #{name} into ? and records the parameter mappings in order of
            // appearance.
            BoundSql boundSql = sqlSource.getBoundSql(params);
            String sql = boundSql.getSql();
            List<Object> temp = new ArrayList<>();
            if (CollUtil.isNotEmpty(boundSql.getParameterMappings())) {
                for (ParameterMapping parameterMapping : boundSql.getParameterMappings()) {
                    // Values are taken from params by property name in placeholder order; a name
                    // absent from params binds null.
                    temp.add(params.get(parameterMapping.getProperty()));
                }
            }
            //读取配置的LIMIT_SQL
            SysConfig limitSqlConfig = sysConfigDbService.getByItemNoAndCodeNo(dbType, "LIMIT_SQL");
            // This ServiceException is thrown inside the try, so the catch below rethrows it as
            // API_EXEC_ERROR.
            if (null == limitSqlConfig) {
                throw new ServiceException(ResultCode.PARAMS_ERROR);
            }
            String limitSql = limitSqlConfig.getItemValue();
            // Both placeholders are replaced as plain text. The 10-row cap only applies if the
            // configured template uses #{limitSize}.
            tempSql = limitSql.replace("#{querySql}", sql);
            tempSql = tempSql.replace("#{limitSize}", "10");
            ITypeConvert typeConvert = getTypeConvert(dbType);
            // The connection is taken straight from the DataSource rather than through
            // JdbcTemplate, so the finally block must close it.
            connection = jdbcTemplate.getDataSource().getConnection();
            preparedStatement = connection.prepareStatement(tempSql);
            // Positions start at 1 and follow the mapping order. This matches only while the
            // template itself adds no ? ahead of the wrapped query.
            if (null != params) {
                Integer index = 1;
                for (Object object : temp) {
                    preparedStatement.setObject(index++, object);
                }
            }
            resultSet = preparedStatement.executeQuery();
            ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            int colCount = resultSetMetaData.getColumnCount();
            for (int i = 1; i <= colCount; i++) {
                ResponseBodyDefinition column = new ResponseBodyDefinition();
                column.setName(resultSetMetaData.getColumnName(i));
                // The type name is lowercased before conversion, so for example DATETIME and
                // datetime map alike.
                String type = resultSetMetaData.getColumnTypeName(i).toLowerCase();
                column.setDataType(getColumnType(typeConvert, type));
                column.setTableName(resultSetMetaData.getTableName(i));
                tableNameSet.add(resultSetMetaData.getTableName(i));
                tempList.add(column);
            }
        } catch (Exception e) {
            throw new ServiceException(ResultCode.API_EXEC_ERROR, e.getMessage());
        } finally {
            // 释放资源
            if (resultSet != null) {
                // Resources close in reverse order of opening; a failed close is only printed, so
                // the later closes still run.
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
        return tempList;
    }

    /**
     * datetime and timestamp are forced to DATE, whose type name is Date. Other types go through
     * the converter with a null global config, and any exception falls back to STRING. So
     * "varchar" normally gives String, and a type the converter throws on also gives String.
     */
    private String getColumnType(ITypeConvert typeConvert, String type) {
        IColumnType dbColumnType = null;
        try {
            //处理 datetime
            if (type.contains("datetime") || type.contains("timestamp")) {
                dbColumnType = DbColumnType.DATE;
            } else {
                dbColumnType = typeConvert.processTypeConvert(null, type);
            }
        } catch (Exception e) {
            dbColumnType = DbColumnType.STRING;
        }
        return dbColumnType.getType();
    }

    /**
     * Only mysql and oracle have their own converters; every other type, presto and sqlServer
     * included, uses MySQL rules.
     */
    private ITypeConvert getTypeConvert(String dbType) {
        if ("mysql".equals(dbType)) {
            return new MySqlTypeConvert();
        } else if ("oracle".equals(dbType)) {
            return new OracleTypeConvert();
        }
        return new MySqlTypeConvert();
    }

    /**
     * Each key is handled on its own, and results follow key order. An empty key is level 0
     * (databases or catalogs), "shop" is level 1 and "shop.orders" is level 2. A key whose level
     * is not below the template depth fails with DATA_STRUCTURE_LEVEL_ERROR. The data source is
     * resolved again on every iteration.
     */
    @Override
    public List<DataStructureBatchVo> getStructureBatch(DataStructureBatchDto structureBatchDto) {
        List<DataStructureBatchVo> dataStructureVos = new ArrayList<>();
        for (String key : structureBatchDto.getKeys()) {
            DataStructureBatchVo dataStructureVo = new DataStructureBatchVo();
            String dataSourceKey = structureBatchDto.getDataSourceKey();
            DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);
            if (dataSourceInfo == null) {
                throw new ServiceException(ResultCode.PARAMS_ERROR, "请输入正确的dataSourceKey");
            }
            String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());
            // The URL's database name limits level 0 to that one database; it is null when the URL
            // does not match the pattern.
            String dbName = getDBName(dataSourceInfo.getUrl());
            SqlStructureTemplate template = getSqlStructureTemplate(dbType);
            if (template == null) {
                throw new ServiceException(ResultCode.PARAMS_ERROR, StrUtil.format("数据源类型[{}]不支持查询数据结构", dbType));
            }
            Integer level = StrUtil.isEmpty(key) ? 0 : StrUtil.count(key, ".") + 1;
            if (level >= template.getLevel()) {
                throw new ServiceException(ResultCode.DATA_STRUCTURE_LEVEL_ERROR);
            }

            // SQL Server keys become db..object, so "sales.orders" is queried and returned as
            // "sales..orders". A level-1 key has no dot and stays as it is.
            if ("sqlServer".equals(dbType) && key.contains(".")) {
                key = key.replace(".", "..");
            }

            // The query is picked by level and bound in one of three ways. With {}, the key is
            // spliced in as quoted identifiers. With ?, it is a bind parameter. Otherwise there is
            // no argument. For example, presto "hive.default" gives show tables from
            // "hive"."default", and mysql "shop" is bound to table_schema = ?.
            String sql = template.getArraySQL()[level];
            List<Map<String, Object>> maps;
            if (sql.contains("{}")) {
                maps = dataSourceInfo.getJdbcTemplate().queryForList(StrUtil.format(sql, quoteIdentifier(dbType, key)));
            } else if (sql.contains("?")) {
                maps = dataSourceInfo.getJdbcTemplate().queryForList(sql, key);
            } else {
                maps = dataSourceInfo.getJdbcTemplate().queryForList(sql);
            }

            String structureType = template.getStructure()[level];
            List<Map<String, Object>> nameList = new ArrayList<>();

            dataStructureVo.setType(structureType);
            dataStructureVo.setKey(key);
            // The first column of each row is the name. At level 0 for non-presto sources with a
            // known dbName, only the row equal to that name is kept: SHOW DATABASES with a URL
            // ending /shop returns just shop. Presto, deeper levels and an unknown dbName keep
            // every row.
            if ("Catalog".equals(structureType) || "Database".equals(structureType)) {
                for (Map<String, Object> temp : maps) {
                    if ("presto".equals(dbType) || level != 0 || StrUtil.isEmpty(dbName)) {
                        nameList.add(MapUtil.<String, Object>builder(new HashMap<>(1))
                                .put("name", temp.values().stream().findFirst().get().toString())
                                .build());
                        continue;
                    }
                    if (dbName.equals(temp.values().stream().findFirst().get().toString())) {
                        nameList.add(MapUtil.<String, Object>builder(new HashMap<>(1))
                                .put("name", temp.values().stream().findFirst().get().toString())
                                .build());
                    }
                }
                dataStructureVo.setData(nameList);
            } else if ("Table".equals(structureType)) {
                if (CollUtil.isNotEmpty(maps)) {
                    if (maps.get(0).containsKey("name")) {
                        dataStructureVo.setData(maps);
                    } else {
                        List<Map<String, Object>> tableMaps = new ArrayList<>();
                        for (Map<String, Object> map : maps) {
                            Map<String, Object> tableMap = new HashMap<>();
                            tableMap.put("name", map.get("Table"));
                            tableMap.put("comment", "");
                            tableMaps.add(tableMap);
                        }
                        dataStructureVo.setData(tableMaps);
                    }
                }
            } else {
                // Presto rows name their columns Column/Type/Comment, the others
                // Field/Type/Comment. The sqlServer query has no Comment column, so its comment is
                // null. JdbcTemplate row maps ignore key case, so these lookups work whatever case
                // the driver reports.
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> map : maps) {
                    if ("presto".equals(dbType)) {
                        list.add(MapUtil.<String, Object>builder(new HashMap<>())
                                .put("name", map.get("Column"))
                                .put("type", map.get("Type"))
                                .put("comment", map.get("Comment")).build());
                    } else {
                        list.add(MapUtil.<String, Object>builder(new HashMap<>())
                                .put("name", map.get("Field"))
                                .put("type", map.get("Type"))
                                .put("comment", map.get("Comment")).build());
                    }
                }
                dataStructureVo.setData(list);
            }
            dataStructureVos.add(dataStructureVo);
        }
        return dataStructureVos;
    }

    /**
     * The SQL array and the structure array are indexed by level, and the last argument is the
     * number of levels a key may reach. Presto has four levels (catalog first); mysql and
     * sqlServer have three. Any other type returns null, which the caller rejects with
     * PARAMS_ERROR.
     */
    private SqlStructureTemplate getSqlStructureTemplate(String dbType) {
        if ("mysql".equals(dbType)) {
            return new SqlStructureTemplate(new String[]{
                    "SHOW DATABASES;",
                    "select LOWER(table_name) name,table_comment comment from information_schema.tables  where table_schema= ?",
                    "show full columns from {}"
            }, new String[]{
                    "Database",
                    "Table",
                    "Column"
            }, 3);
        } else if ("presto".equals(dbType)) {
            return new SqlStructureTemplate(new String[]{
                    "show catalogs",
                    "SHOW SCHEMAS FROM {}",
                    "show tables from {}",
                    "show columns from {}",
            }, new String[]{
                    "Catalog",
                    "Database",
                    "Table",
                    "Column"
            }, 4);
        } else if ("sqlServer".equals(dbType)) {
            return new SqlStructureTemplate(new String[]{
                    "SELECT name FROM Master..SysDatabases ORDER BY name;",
                    "Select name FROM {}..SysObjects Where XType='U' orDER BY name ",
                    "SELECT syscolumns.name Field,systypes.name Type FROM syscolumns, systypes WHERE syscolumns.xusertype = systypes.xusertype AND syscolumns.id = object_id(?)"
            }, new String[]{
                    "Database",
                    "Table",
                    "Column"
            }, 3);
        }
        return null;
    }

    /**
     * Each dot-separated part is wrapped in the database's quote characters: backticks for mysql,
     * brackets for sqlServer, double quotes otherwise. A closing quote inside a part is doubled,
     * so mysql "sh`op" becomes `sh``op`. Empty parts stay empty, and split with -1 keeps trailing
     * ones, so "a..b" on sqlServer becomes [a]..[b], preserving the db..object form.
     */
    private static String quoteIdentifier(String dbType, String key) {
        String open = "\"";
        String close = "\"";
        if ("mysql".equals(dbType)) {
            open = "`";
            close = "`";
        } else if ("sqlServer".equals(dbType)) {
            open = "[";
            close = "]";
        }
        String[] parts = key.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            if (!parts[i].isEmpty()) {
                sb.append(open).append(parts[i].replace(close, close + close)).append(close);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the dbName group of the first match, or null when the URL does not fit the pattern.
     */
    private static String getDBName(String url) {
        Matcher m = urlPattern.matcher(url);
        if (m.find()) {
            return m.group("dbName");
        }
        return null;
    }
}

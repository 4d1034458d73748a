// Stand-in for the SQL optimizer library com.bocloud.sqo (not obtainable): merges nothing, only renders each statement with its values as literals.
package com.bocloud.sqo.executor;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.scripting.xmltags.XMLScriptBuilder;
import org.apache.ibatis.session.Configuration;
import org.springframework.stereotype.Component;

@Component
public class SqoOptimizerExecutor {

    private static final String GROUP_COLUMN = "sqo_group_";

    public OptimizedOutput optimizer(OptimizeArgs args) {
        OptimizedOutput output = new OptimizedOutput();
        output.getResultSqlInfos().add(new OptimizedOutput.ResultSqlInfo(render(args.getSql(), args.getParams(), null), null));
        return output;
    }

    public OptimizedOutput batch(BatchOptimizeArgs args) {
        OptimizedOutput output = new OptimizedOutput();
        for (Map<String, Object> group : new LinkedHashSet<>(args.getGroupParams())) {
            output.getResultSqlInfos().add(grouped(args.getSql(), args.getParams(), group));
        }
        return output;
    }

    public List<OptimizedOutput> batchForMutiSqlSameParams(BatchSqlSameParamsArgs args) {
        DbType dbType = DbType.of(args.getDialect());
        OptimizedOutput output = new OptimizedOutput();
        for (BatchSqlSameParamsArgs.SqlContext context : args.getSqlContexts()) {
            List<Map<String, Object>> groups = CollUtil.isEmpty(args.getGroupParams())
                    ? Collections.singletonList(null) : new ArrayList<>(new LinkedHashSet<>(args.getGroupParams()));
            for (Map<String, Object> group : groups) {
                OptimizedOutput.ResultSqlInfo info = group == null
                        ? new OptimizedOutput.ResultSqlInfo(render(context.getLogicSql(), context.getParams(), null), null)
                        : grouped(context.getLogicSql(), context.getParams(), group);
                List<String> columns = columns(render(context.getLogicSql(), context.getParams(), group), dbType);
                info.setSqlIdMaps(Collections.singletonMap(context.getId(), columns));
                output.getResultSqlInfos().add(info);
            }
        }
        return Collections.singletonList(output);
    }

    /** The statement for one group, each row also carrying the group's values in extra columns. */
    private OptimizedOutput.ResultSqlInfo grouped(String sql, Map<String, Object> params, Map<String, Object> group) {
        Map<String, String> mapping = new LinkedHashMap<>();
        StringBuilder select = new StringBuilder("select t.*");
        for (Map.Entry<String, Object> entry : group.entrySet()) {
            String column = GROUP_COLUMN + (mapping.size() + 1);
            mapping.put(column, entry.getKey());
            select.append(", ").append(literal(entry.getValue())).append(" as ").append(column);
        }
        select.append(" from (").append(render(sql, params, group)).append(") t");
        return new OptimizedOutput.ResultSqlInfo(select.toString(), mapping);
    }

    /** Result column names of the statement's (first) select list; `*` items cannot be listed and are left out. */
    private List<String> columns(String sql, DbType dbType) {
        SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(sql, dbType);
        List<String> columns = new ArrayList<>();
        for (SQLSelectItem item : statement.getSelect().getFirstQueryBlock().getSelectList()) {
            String name = item.computeAlias();
            if (name == null && !(item.getExpr() instanceof SQLAllColumnExpr)) {
                name = SQLUtils.toSQLString(item.getExpr(), dbType);
            }
            if (name != null && !"*".equals(name)) {
                columns.add(name);
            }
        }
        return columns;
    }

    /** Renders the MyBatis-style SQL as the callers do, with each parameter written as a literal. */
    private String render(String sql, Map<String, Object> params, Map<String, Object> group) {
        Map<String, Object> values = new HashMap<>();
        if (params != null) {
            values.putAll(params);
        }
        if (group != null) {
            values.putAll(group);
        }
        String text = sql.replaceAll("\u00a0", " ");
        String xml = text.contains("[CDATA[") ? "<select> " + text + " </select>" : "<select> <![CDATA[ " + text + "]]> </select>";
        Configuration configuration = new Configuration();
        BoundSql bound = new XMLScriptBuilder(configuration, new XPathParser(xml).evalNode("select"), Map.class)
                .parseScriptNode().getBoundSql(values);
        MetaObject meta = configuration.newMetaObject(values);
        Iterator<ParameterMapping> mappings = bound.getParameterMappings().iterator();
        String plain = bound.getSql();
        StringBuilder out = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (quote != 0) {
                if (c == '\\' && i + 1 < plain.length()) {
                    out.append(c);
                    c = plain.charAt(++i);
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '?' && mappings.hasNext()) {
                String property = mappings.next().getProperty();
                out.append(literal(bound.hasAdditionalParameter(property) ? bound.getAdditionalParameter(property) : meta.getValue(property)));
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }
}

/*
 * Maps a database type name to a SQL template that wraps a query so it returns at most N rows. The
 * caller fills in the #{querySql} and #{limitSize} placeholders.
 */
package com.jd.jr.udsapi.common.enums;

/**
 * 各数据库的取前N行模板，名称为 JdbcUrlUtils.getDbType 返回的类型
 */
public enum DBPageTypeEnum {
    /**
     * For example, querySql "select a from b" with limitSize 10 gives: select * from (select a
     * from b) t limit 10.
     */
    mariadb("select * from (#{querySql}) t limit #{limitSize}"),
    oracle("select * from (#{querySql}) where rownum <= #{limitSize}"),
    sqlServer("select top #{limitSize} * from (#{querySql}) t"),
    mssql2012("select top #{limitSize} * from (#{querySql}) t"),
    postgresql("select * from (#{querySql}) t limit #{limitSize}"),
    hsql("select * from (#{querySql}) t limit #{limitSize}"),
    db2("select * from (#{querySql}) t fetch first #{limitSize} rows only"),
    sqlite("select * from (#{querySql}) t limit #{limitSize}"),
    h2("select * from (#{querySql}) t limit #{limitSize}"),
    dm("select * from (#{querySql}) t limit #{limitSize}"),
    ignite("select * from (#{querySql}) t limit #{limitSize}"),
    presto("select * from (#{querySql}) t limit #{limitSize}"),
    gbase("select * from (#{querySql}) t limit #{limitSize}");

    private final String pageStyle;

    DBPageTypeEnum(String pageStyle) {
        this.pageStyle = pageStyle;
    }

    /**
     * 未知的数据库类型返回null
     */
    public static String getPageStyle(String dbType) {
        // Matching is on the exact, case-sensitive constant name: "sqlServer" matches, while
        // "sqlserver" or "MariaDB" fall through to null.
        for (DBPageTypeEnum value : values()) {
            if (value.name().equals(dbType)) {
                return value.pageStyle;
            }
        }
        return null;
    }
}

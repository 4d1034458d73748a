/*
 * Derives database facts from a JDBC URL: a type name chosen by matching known URL prefixes, and
 * the first host and port pair found in the text. The parser sets the type first, then returns the
 * filled object only when a host:port pair is present.
 */
package com.jd.jr.udsapi.utils;

import com.jd.jr.udsapi.dto.JdbcUrlDto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jdbc连接的工具类
 */
public class JdbcUrlUtils {
    private static final Logger log = LoggerFactory.getLogger(JdbcUrlUtils.class);
    /**
     * A host is letters, digits, dots and hyphens, followed by a colon and digits; the scheme
     * parts fail to match because a letter or slash follows their colons.
     */
    private static final String regex = "(?<host>[a-zA-Z0-9.-]+):(?<port>[0-9]+)";
    private static final Pattern hostPortPattern = Pattern.compile(regex);

    /**
     * 根据jdbcurl获取dbType
     * 例如 jdbc:mysql://db.example:3306/DEVELOP  获取mysql
     */
    public static String getDbType(String jdbcUrl) {
        // Each prefix ends in a colon, so jdbc:sqlserver2012: does not match jdbc:sqlserver: and
        // reaches its own branch; the first matching prefix wins.
        if (jdbcUrl.startsWith("jdbc:mysql:")
                || jdbcUrl.startsWith("jdbc:cobar:")
                || jdbcUrl.startsWith("jdbc:log4jdbc:mysql:")) {
            return "mysql";
        } else if (jdbcUrl.startsWith("jdbc:mariadb:")) {
            return "mariadb";
        } else if (jdbcUrl.startsWith("jdbc:oracle:")
                || jdbcUrl.startsWith("jdbc:log4jdbc:oracle:")) {
            return "oracle";
        } else if (jdbcUrl.startsWith("jdbc:sqlserver:")
                || jdbcUrl.startsWith("jdbc:microsoft:")
                || jdbcUrl.startsWith("jdbc:jtds:sqlserver:")) {
            return "sqlServer";
        } else if (jdbcUrl.startsWith("jdbc:sqlserver2012:")) {
            return "mssql2012";
        } else if (jdbcUrl.startsWith("jdbc:postgresql:")
                || jdbcUrl.startsWith("jdbc:log4jdbc:postgresql:")) {
            return "postgresql";
        } else if (jdbcUrl.startsWith("jdbc:hsqldb:")
                || jdbcUrl.startsWith("jdbc:log4jdbc:hsqldb:")) {
            return "hsql";
        } else if (jdbcUrl.startsWith("jdbc:db2:")) {
            return "db2";
        } else if (jdbcUrl.startsWith("jdbc:sqlite:")) {
            return "sqlite";
        } else if (jdbcUrl.startsWith("jdbc:h2:")
                || jdbcUrl.startsWith("jdbc:log4jdbc:h2:")) {
            return "h2";
        } else if (jdbcUrl.startsWith("jdbc:dm:")
                || jdbcUrl.startsWith("jdbc:log4jdbc:dm:")) {
            return "dm";
        } else if (jdbcUrl.startsWith("jdbc:ignite:thin:")) {
            return "ignite";
        } else if (jdbcUrl.startsWith("jdbc:presto:")) {
            return "presto";
        } else if (jdbcUrl.startsWith("jdbc:gbase:")) {
            return "gbase";
        } else {
            // An unmatched prefix is only logged; the method still returns UNKNOWN rather than
            // failing.
            log.warn("The jdbcUrl is " + jdbcUrl
                    + ", Cannot Read Database type or The Database's Not Supported!");
        }
        return "UNKNOWN";
    }


    /**
     * 根据连接url分析实例host
     */
    public static JdbcUrlDto analyzeJdbcUrl(String url) {
        JdbcUrlDto dto = new JdbcUrlDto();
        Matcher hostPortMatcher = hostPortPattern.matcher(url);
        dto.setDbType(getDbType(url));
        if (hostPortMatcher.find()) {
            String host = hostPortMatcher.group("host");
            String port = hostPortMatcher.group("port");
            dto.setHost(host);
            dto.setPort(port);
            return dto;
        } else {
            // With no host:port in the URL the result is null, and the type set above is
            // discarded.
            return null;
        }
    }

}

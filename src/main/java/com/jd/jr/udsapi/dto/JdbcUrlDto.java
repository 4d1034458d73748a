/*
 * Holds the database type, host and port read from a JDBC URL, with the port kept as a string.
 */
package com.jd.jr.udsapi.dto;

import lombok.Data;

/**
 * jdbc url 解析结果
 */
@Data
public class JdbcUrlDto {
    private String dbType;
    private String host;
    private String port;
}

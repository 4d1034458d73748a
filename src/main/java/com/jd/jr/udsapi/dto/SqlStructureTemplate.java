/*
 * Holds query SQL and structure names as parallel arrays, plus an int level.
 */
package com.jd.jr.udsapi.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 各层级数据结构的查询SQL
 */
@Getter
@AllArgsConstructor
public class SqlStructureTemplate {
    private String[] arraySQL;
    private String[] structure;
    private int level;
}

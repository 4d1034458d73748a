/*
 * Describes one output field: its name, type, source table, mapping and function.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 一个出参的定义
 */
@Data
public class ResponseBodyDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String dataType;
    private String tableName;
    private String mapping;
    private String fun;
}

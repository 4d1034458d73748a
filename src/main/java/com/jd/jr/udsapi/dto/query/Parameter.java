/*
 * Holds a parameter's name, type and required flag as found in SQL.
 */
package com.jd.jr.udsapi.dto.query;

import lombok.Data;

/**
 * 从SQL中解析出的参数
 */
@Data
public class Parameter {
    private String name;
    private String dataType;
    private Boolean required;
}

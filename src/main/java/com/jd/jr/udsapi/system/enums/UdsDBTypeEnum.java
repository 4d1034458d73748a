/*
 * Single lowercase constant, and valueOf is case-sensitive, so mysql matches while MySQL throws.
 */
package com.jd.jr.udsapi.system.enums;

/**
 * 支持SQL分析的数据库类型
 */
public enum UdsDBTypeEnum {
    mysql
}

/*
 * Classifies a SQL parse result as optimized or not, with or without parameters or grouping, coded
 * 0 to 3.
 */
package com.jd.jr.udsapi.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * SQL解析结果类型
 */
@Getter
@AllArgsConstructor
public enum SqlParseResultTypeEnum {
    NotOptimized(0),
    NotOptimizedWithParams(1),
    Optimized(2),
    OptimizedWithGroup(3);

    private final Integer code;
}

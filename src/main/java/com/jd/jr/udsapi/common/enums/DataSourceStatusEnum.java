/*
 * Lists a data source's connection state, normal or abnormal, each with a string code equal to its
 * name.
 */
package com.jd.jr.udsapi.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 数据源连接状态
 */
@Getter
@AllArgsConstructor
public enum DataSourceStatusEnum {
    normal("normal"),
    abnormal("abnormal");

    private final String code;
}

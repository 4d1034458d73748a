/*
 * Pairs each API type's stored code with a display description and maps codes back to
 * descriptions.
 */
package com.jd.jr.udsapi.system.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * API类型，code 即执行引擎的路由值
 */
@Getter
@AllArgsConstructor
public enum ApiTypeEnum {
    UDS_API("SQL", "SQL接口"),
    MAGIC_API("WEB_IDE", "脚本接口");

    private final String code;
    private final String desc;

    /**
     * Scans by code, not by constant name: SQL gives SQL接口, while UDS_API or null gives null.
     */
    public static String getDescByCode(String code) {
        for (ApiTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}

package com.jd.jr.udsapi.export.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导出的 magic-api 函数或函数分组：type 为 FUNCTION 或 GROUP
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FunctionResourceWrap {
    private String type;
    private String id;
    /**
     * The shape of value depends on type.
     */
    private Object value;
}

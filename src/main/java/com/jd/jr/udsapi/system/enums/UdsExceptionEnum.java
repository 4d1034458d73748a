/*
 * Error codes -1 and -2, held as primitive ints.
 */
package com.jd.jr.udsapi.system.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * magic-api 资源操作返回的错误码
 */
@Getter
@AllArgsConstructor
public enum UdsExceptionEnum {
    BIZ_ERROR(-1),
    METHOD_ERROR(-2);

    private final int code;
}

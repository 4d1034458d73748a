/*
 * Online and offline states with boxed Integer codes 1 and 0; compare the codes with equals.
 */
package com.jd.jr.udsapi.system.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * API上下线状态
 */
@Getter
@AllArgsConstructor
public enum ApiStatusEnum {
    ON_LINE(1),
    OFF_LINE(0);

    private final Integer code;
}

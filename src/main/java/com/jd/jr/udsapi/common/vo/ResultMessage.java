/*
 * Holds the common response: numeric code, success flag, message and payload.
 */
package com.jd.jr.udsapi.common.vo;

import lombok.Data;

/**
 * 接口统一响应结构
 */
@Data
public class ResultMessage {
    private Integer code;
    private Boolean success;
    private String message;
    private Object data;
}

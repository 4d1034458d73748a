/*
 * Names the request header, appKey, that carries an application's key.
 */
package com.jd.jr.udsapi.auth.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 认证相关的请求头
 */
@Getter
@AllArgsConstructor
public enum SecurityEnum {
    APP_KEY("appKey");

    private final String value;
}

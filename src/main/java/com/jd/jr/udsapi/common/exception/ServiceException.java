/*
 * Unchecked business exception that carries a ResultCode; its message is either the code's own
 * message or one the caller supplies.
 */
package com.jd.jr.udsapi.common.exception;

import com.jd.jr.udsapi.common.enums.ResultCode;

import lombok.Getter;

/**
 * 业务异常
 */
@Getter
public class ServiceException extends RuntimeException {
    private final ResultCode resultCode;

    public ServiceException(ResultCode resultCode) {
        super(resultCode.message());
        this.resultCode = resultCode;
    }

    /**
     * The custom message replaces the code's message, but the code is still kept.
     */
    public ServiceException(ResultCode resultCode, String msg) {
        super(msg);
        this.resultCode = resultCode;
    }
}

/*
 * Describes one input parameter: its type, default, validation expression and function, and error
 * message.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 一个入参的定义
 */
@Data
public class RequestBodyDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String dataType;
    private Object defaultValue;
    /**
     * Defaults to FALSE, so a parameter is optional unless marked otherwise.
     */
    private Boolean required = Boolean.FALSE;
    private String error;
    private String expression;
    private String validateFun;
    private String fun;
}

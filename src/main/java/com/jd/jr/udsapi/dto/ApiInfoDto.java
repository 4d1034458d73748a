/*
 * Holds one API's details as shown to a caller, including its SQL, status, cache time and row
 * limit.
 */
package com.jd.jr.udsapi.dto;

import lombok.Data;

/**
 * API详情
 */
@Data
public class ApiInfoDto {
    private String apiId;
    private String name;
    private String apiName;
    private String apiGroupId;
    private String apiGroupName;
    private String apiType;
    private String apiLogicSql;
    private String creator;
    private String dataSourceKey;
    private String desc;
    private String requestMethodType;
    private Integer cacheTime;
    private Integer status;
    private Integer maxRow;
    /**
     * The request and response bodies are typed as Object, so a body of any shape can be held.
     */
    private Object requestBody;
    private Object responseBody;
}

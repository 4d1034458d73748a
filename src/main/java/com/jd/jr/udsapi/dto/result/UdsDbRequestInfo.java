/*
 * Carries one API call: name and data source, params, batch groups, wanted fields, argument
 * definitions and paging.
 */
package com.jd.jr.udsapi.dto.result;

import com.jd.jr.udsapi.dto.InputArgs;
import com.jd.jr.udsapi.dto.ResponseBodyDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * API调用请求
 */
@Data
public class UdsDbRequestInfo implements Serializable {
    /**
     * A fixed serial version keeps serialized forms compatible across rebuilds that keep the same
     * field layout.
     */
    private static final long serialVersionUID = 1L;

    private String apiName;
    private String dataSourceKey;
    /**
     * 测试时直接执行的SQL
     */
    private String apiLogicSql;
    private Map<String, Object> params;
    /**
     * 批量参数，每组执行一次
     */
    private List<Map<String, Object>> groups;
    /**
     * 需要返回的字段，为空时全部返回
     */
    private List<String> fields;
    private InputArgs inputArgs;
    private List<ResponseBodyDefinition> outputArgs;
    private Integer pageSize;
    private Integer pageIndex;
}

/*
 * Pairs a page number and size with a typed filter object.
 */
package com.jd.jr.udsapi.dto.pagination;

import lombok.Data;

/**
 * 分页查询：页码、每页条数和过滤条件
 */
@Data
public class Pagination<T> {
    private Integer pageNum;
    private Integer pageSize;
    private T filters;
}

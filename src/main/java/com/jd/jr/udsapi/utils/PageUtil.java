/*
 * Builds MyBatis-Plus Page objects from search parameters, filling in missing values.
 */
package com.jd.jr.udsapi.utils;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.DataSourceSearchParams;

/**
 * 由查询参数构建分页对象，页码默认1，每页默认10条
 */
public final class PageUtil {
    private static final long DEFAULT_PAGE_NUM = 1L;
    private static final long DEFAULT_PAGE_SIZE = 10L;

    private PageUtil() {
    }

    public static <T> Page<T> initPage(ApiSearchParams params) {
        return initPage(params.getPageNum(), params.getPageSize());
    }

    public static <T> Page<T> initPage(DataSourceSearchParams params) {
        return initPage(params.getPageNum(), params.getPageSize());
    }

    private static <T> Page<T> initPage(Integer pageNum, Integer pageSize) {
        // Only null is replaced: pageNum null with pageSize 20 gives Page(1, 20), while 0 or
        // negative values pass through unchanged. A null params object throws NullPointerException
        // in the public overloads.
        return new Page<>(pageNum == null ? DEFAULT_PAGE_NUM : pageNum, pageSize == null ? DEFAULT_PAGE_SIZE : pageSize);
    }
}

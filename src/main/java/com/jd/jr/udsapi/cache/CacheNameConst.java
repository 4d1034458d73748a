package com.jd.jr.udsapi.cache;

/**
 * 缓存名称常量
 *
 */
public class CacheNameConst {

    /**
     * 数据源缓存名称
     */
    public static final String DATASOURCE = "dataSource";


    /**
     * Api缓存名称
     */
    public static final String API = "api";
}

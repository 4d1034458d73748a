package com.jd.jr.udsapi.cache;

import java.util.List;
import java.util.Set;

/**
 * 作用于：接口、数据源的本地缓存类
 *
 */
public interface ResourceCache<T> {

    /**
     * 获取指定缓存信息
     *
     * @param key 获取指定缓存对象的键，通知缓存容器指定缓存对象已经发生变化时，使该键值
     */
    public T getResource(String key);

    /**
     * 清除指定缓存信息
     *
     * @param keys 清除指定缓存对象的键，通知缓存容器指定缓存对象已经发生变化时，使该键值
     */
    public boolean delete(Set<String> keys);

    /**
     * 重新加载指定缓存信息
     */
    public boolean reload(List<T> resources);

    /**
     * 重新加载所有缓存信息
     */
    public boolean reload();

    /**
     * 获取缓存 key
     */
    public String getCacheKey(T resource);

}

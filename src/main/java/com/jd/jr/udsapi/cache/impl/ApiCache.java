/*
 * Keeps online API definitions in a JetCache cache named api, keyed by data source key and API
 * name. The cache is created by the first reload(list), which the startup reload() reaches. On a
 * miss, getResource loads the entry from ApiService by name and data source key and reuses
 * reload(list) to store it, so only online APIs land in the cache.
 */
package com.jd.jr.udsapi.cache.impl;

import com.alicp.jetcache.Cache;
import com.alicp.jetcache.CacheManager;
import com.alicp.jetcache.template.QuickConfig;
import com.jd.jr.udsapi.api.ApiService;
import com.jd.jr.udsapi.cache.CacheNameConst;
import com.jd.jr.udsapi.cache.ResourceCache;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.system.enums.ApiStatusEnum;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ApiCache implements ResourceCache<ApiDto> {

    private Cache<String, ApiDto> CACHE;
    private Logger LOGGER = LoggerFactory.getLogger(ApiCache.class);
    @Autowired
    private CacheManager cacheManager;
    @Lazy
    @Autowired
    private ApiService apiService;


    @Override
    public ApiDto getResource(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        // Locking on the interned key makes concurrent misses for the same key wait, so only the
        // first queries the database when the result is cacheable.
        synchronized (key.intern()) {
            ApiDto apiDto = CACHE.get(key);
            if (apiDto != null) {
                return apiDto;
            }
            // Keys have the form "dataSourceKey|apiName", or just "apiName" for an API without a
            // data source key; the latter is looked up by name alone.
            String[] apiCacheKey = key.split("\\|", -1);
            // Because the split keeps trailing empty parts, "ds1|" yields ["ds1", ""]: data source
            // ds1 and an empty name.
            String dataSourceKey = apiCacheKey.length > 1 ? apiCacheKey[0] : null;
            String apiName = apiCacheKey[apiCacheKey.length - 1];
            LOGGER.info("get api from db,apiName:[{}],dataSourceKey:[{}]", apiName, dataSourceKey);
            List<ApiDto> apiList = apiService.getApiList(new ApiSearchParams(apiName, dataSourceKey));
            this.reload(apiList);
            // Still null when the API is missing or offline, so such keys query the database on
            // every call.
            return CACHE.get(key);
        }
    }

    @Override
    public boolean delete(Set<String> keys) {
        for (String key : keys) {
            CACHE.remove(key);
        }
        return true;
    }

    @Override
    public boolean reload(List<ApiDto> resources) {
        if (CACHE == null) {
            QuickConfig cacheConfig = QuickConfig.newBuilder(CacheNameConst.API, CacheNameConst.API)
                    .syncLocal(true)
                    .build();
            CACHE = cacheManager.getOrCreateCache(cacheConfig);
        }
        if (CollectionUtils.isEmpty(resources)) {
            return false;
        }
        // Each key is evicted before the status check, so an API that went offline is removed
        // rather than left stale. Example: an offline record with key "ds1|getUser" only removes
        // that entry.
        resources.forEach(api -> {
            String cacheKey = getCacheKey(api);
            CACHE.remove(cacheKey);
            if (ApiStatusEnum.ON_LINE.getCode().equals(api.getApiStatus())) {
                CACHE.put(cacheKey, api);
            }
        });
        return true;
    }

    @Override
    public boolean reload() {
        List<ApiDto> apiList = apiService.getApiList(new ApiSearchParams());
        this.reload(apiList);
        LOGGER.info("API数据加载完成:共[{}]个API！", apiList.size());
        return true;
    }

    /**
     * Example: data source key ds1 and name getUser give "ds1|getUser"; an empty data source key
     * gives "getUser", the form getResource splits back apart.
     */
    @Override
    public String getCacheKey(ApiDto resource) {
        return StringUtils.isEmpty(resource.getDataSourceKey()) ? resource.getApiName() : String.format("%s|%s", resource.getDataSourceKey(), resource.getApiName());
    }
}

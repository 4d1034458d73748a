/*
 * Caches data source records in a JetCache cache named dataSource, keyed by data source key, and
 * keeps DataSourceManager registrations in step with it. reload(list) stores each record and
 * replaces its registration with a config built from the record's columns and optional JSON
 * params. reload() does this for every row at startup, and getResource does it for one row on a
 * cache miss. delete removes both the cache entry and the registration.
 */
package com.jd.jr.udsapi.cache.impl;

import com.alicp.jetcache.Cache;
import com.alicp.jetcache.CacheManager;
import com.alicp.jetcache.template.QuickConfig;
import com.google.common.collect.Maps;
import com.jd.jr.udsapi.cache.CacheNameConst;
import com.jd.jr.udsapi.cache.ResourceCache;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.datasource.DataSourceConfigDto;
import com.jd.jr.udsapi.resposity.domain.TDataSource;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;
import com.jd.jr.udsapi.utils.JsonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSourceCache implements ResourceCache<TDataSource> {

    private static final Logger log = LoggerFactory.getLogger(DataSourceCache.class);

    private Cache<String, TDataSource> CACHE;
    @Autowired
    private DataSourceManager dataSourceManager;
    @Autowired
    private CacheManager cacheManager;
    @Autowired
    private DataSourceDbService dbService;


    @Override
    public TDataSource getResource(String key) {
        if (StringUtils.isEmpty(key)) {
            log.warn("从缓存中获取数据源失败！未找到指定key:[{}]的缓存数据！", key);
            return null;
        }
        // Locking on the interned key makes concurrent misses for one key wait, so a row that
        // exists is read from the database and registered once.
        synchronized (key.intern()) {
            TDataSource tDataSource = CACHE.get(key);
            if (tDataSource != null) {
                return tDataSource;
            }
            log.info("get dataSource from db,dataSourceKey:[{}]", key);
            TDataSource byKey = dbService.getByKey(key);
            if (byKey != null) {
                this.reload(Arrays.asList(byKey));
            }
            // Null when no row has this key; the miss is then repeated on each later call.
            return CACHE.get(key);
        }
    }

    @Override
    public boolean delete(Set<String> keys) {
        keys.forEach(x -> CACHE.remove(x));
        for (String key : keys) {
            dataSourceManager.destroy(key);
        }
        return true;
    }

    @Override
    public boolean reload(List<TDataSource> resources){
        if (CACHE == null) {
            QuickConfig cacheConfig = QuickConfig.newBuilder(CacheNameConst.DATASOURCE, CacheNameConst.DATASOURCE)
                    .syncLocal(true)
                    .build();
            CACHE = cacheManager.getOrCreateCache(cacheConfig);
        }
        // All keys in the batch are evicted before any put, so putIfAbsent below stores the new
        // record. With two records sharing a key, the cache keeps the first while the manager ends
        // with the last one registered.
        Set<String> keys = resources.stream().map(x -> x.getDataSourceKey()).collect(Collectors.toSet());
        keys.forEach(x -> CACHE.remove(x));
        for (TDataSource entity : resources) {
            CACHE.putIfAbsent(getCacheKey(entity), entity);
            // The config is built before the old registration is destroyed. If the params are not
            // valid JSON, the ServiceException leaves the old registration in place with the new
            // record already cached, and the rest of the batch is skipped.
            DataSourceConfigDto dataSourceConfigDto = buildConfig(entity);
            // An existing registration under the key is destroyed before the new config is
            // registered.
            if (dataSourceManager.exist(entity.getDataSourceKey())) {
                dataSourceManager.destroy(entity.getDataSourceKey());
            }
            dataSourceManager.register(dataSourceConfigDto);
        }
        return true;
    }

    @Override
    public boolean reload() {
        List<TDataSource> dataSourceList = dbService.list();
        this.reload(dataSourceList);
        log.info("数据源加载完成:共[{}]个数据源！", dataSourceList.size());
        return true;
    }

    @Override
    public String getCacheKey(TDataSource resource) {
        return resource.getDataSourceKey();
    }

    private DataSourceConfigDto buildConfig(TDataSource datasource) {
        DataSourceConfigDto result = new DataSourceConfigDto();
        result.setDataSourceKey(datasource.getDataSourceKey());
        result.setDesc(datasource.getComments());
        result.setUrl(datasource.getDataSourceUrl());
        result.setUserName(datasource.getUserName());
        result.setPassword(datasource.getPassword());
        result.setDataSourceType(datasource.getPoolType());
        result.setDriverClassName(datasource.getDriverClass());
        // Blank params leave properties unset; params made only of white space count as blank, so
        // "  " never reaches the JSON parser.
        if (StringUtils.isNotBlank(datasource.getParams())) {
            String para = datasource.getParams();
            // Only leading and trailing white space is removed; values inside the JSON keep theirs.
            // Example: " { \"a\": \"x y\" } " becomes { "a": "x y" }.
            Pattern p = Pattern.compile("^\\s+|\\s+$");
            Matcher m = p.matcher(para);
            para = m.replaceAll("");
            Map properties = Maps.newHashMap();
            if (StringUtils.isNotEmpty(para)) {
                try {
                    properties = JsonUtil.deserializeJsonToObject(para, Map.class);
                } catch (Exception ex) {
                    // Any parse failure is reported as API_ANALYZE_ERROR without the original
                    // exception.
                    throw new ServiceException(ResultCode.API_ANALYZE_ERROR, "数据源参数格式不正确，请输入正确的Json格式的数据！");
                }
            }
            result.setProperties(properties);
        }
        return result;
    }

}

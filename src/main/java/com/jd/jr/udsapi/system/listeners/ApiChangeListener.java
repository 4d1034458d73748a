/*
 * Keeps the local API cache in step with API change events. A delete event evicts the entry under
 * the key that the cache derives from the event's API info, and every other action reloads that
 * single API into the cache.
 */
package com.jd.jr.udsapi.system.listeners;

import com.jd.jr.udsapi.cache.ResourceCache;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.system.event.ActionEnum;
import com.jd.jr.udsapi.system.event.ApiEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 监听Api变更,api的变动只会影响到本地的缓存信息
 */
@Component
public class ApiChangeListener {

    private Logger LOGGER = LoggerFactory.getLogger(ApiChangeListener.class);

    @Autowired
    private ResourceCache<ApiDto> apiCache;

    /**
     * 监听api事件 重新更新缓存的数据
     */
    @EventListener(ApiEvent.class)
    public void process(ApiEvent apiEvent) {
        // Only DELETE evicts; create, modify or any other action falls through to a reload of the
        // one API carried by the event.
        if (ActionEnum.DELETE.equals(apiEvent.getAction())) {
            Set<String> set = new HashSet<>();
            set.add(apiCache.getCacheKey(apiEvent.getApiInfo()));
            apiCache.delete(set);
        } else {
            LOGGER.info("修改Api,apiName:{}", apiEvent.getApiInfo().getApiName());
            apiCache.reload(Arrays.asList(apiEvent.getApiInfo()));
        }
    }
}

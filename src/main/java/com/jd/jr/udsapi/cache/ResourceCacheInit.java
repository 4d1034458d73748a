/*
 * Once the application is ready, fills every ResourceCache bean by calling its full reload().
 * Spring injects all such beans into the list, and the reloads run in parallel with no set order.
 */
package com.jd.jr.udsapi.cache;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ResourceCacheInit implements ApplicationListener<ApplicationReadyEvent> {

    @Resource
    private List<ResourceCache> cacheList;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        cacheList.parallelStream().forEach(x -> x.reload());
    }

}

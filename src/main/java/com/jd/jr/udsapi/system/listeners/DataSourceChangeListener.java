/*
 * Applies data-source change events to the data-source cache. Each event is logged first. A delete
 * evicts the entry by the data source's own key, while a create or modify converts the event's
 * data source into an entity and reloads it.
 */
package com.jd.jr.udsapi.system.listeners;

import com.google.common.collect.Sets;
import com.jd.jr.udsapi.cache.ResourceCache;
import com.jd.jr.udsapi.resposity.beanutils.DataSourceBeanUtils;
import com.jd.jr.udsapi.resposity.domain.TDataSource;
import com.jd.jr.udsapi.system.event.ActionEnum;
import com.jd.jr.udsapi.system.event.DataSourceEvent;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 监听数据源的变动事件,刷新数据源
 */
@Component
public class DataSourceChangeListener {

    private static final Logger log = LoggerFactory.getLogger(DataSourceChangeListener.class);

    @Autowired
    private ResourceCache<TDataSource> dataSourceCache;

    @EventListener(classes = DataSourceEvent.class)
    public void process(DataSourceEvent event) {
        log.info("数据源发生变动,dataSource:[{}]", event.getDataSource());
        // Actions other than DELETE, MODIFY and CREATE match no branch, so they are logged and
        // leave the cache unchanged.
        if (ActionEnum.DELETE.equals(event.getAction())) {
            processDelete(event);
        } else if (ActionEnum.MODIFY.equals(event.getAction()) || ActionEnum.CREATE.equals(event.getAction())) {
            processSave(event);
        }
    }

    //处理数据源删除处理
    private void processDelete(DataSourceEvent event) {
        // 获取数据源的key
        String dataSourceKey = event.getDataSource().getDataSourceKey();
        // The key is read straight from the event and not through the cache's key function, so
        // eviction works only if it equals the key the entry was cached under.
        log.info("数据源被删除,删除的数据源:[{}]", dataSourceKey);
        //从缓存中删除
        dataSourceCache.delete(Sets.newHashSet(dataSourceKey));
    }

    //处理数据源保存事件
    private void processSave(DataSourceEvent event) {

        //修改或者创建都是直接更新缓存
        dataSourceCache.reload(Arrays.asList(DataSourceBeanUtils.INSTANCE.toEntity(event.getDataSource())));
    }

}

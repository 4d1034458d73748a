/*
 * Runs API calls routed under the "WEB_IDE" key through MagicAPIService as POST requests to the
 * API's path. Without groups it makes one call with the request params. With groups it submits one
 * task per group to a shared thread pool, each merging its group's entries over its own clone of
 * the params, then polls the futures and gathers the non-null results. The pool lives as long as
 * this bean and is shut down when the bean is destroyed.
 */
package com.jd.jr.udsapi.api.engines.impls;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.engines.ApiExecuteEngine;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jdjr.haiyi.route.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.curator.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.service.MagicAPIService;

/**
 * 模拟组件调用
 *
 */
@Component
@Action(keyName = ApiExecuteEngine.ROUTE_KEY, keyValue = "WEB_IDE")
public class WebIDEExecuteEngine implements ApiExecuteEngine {

    private static final Logger log = LoggerFactory.getLogger(WebIDEExecuteEngine.class);

    @Resource
    private MagicAPIService magicAPIService;
    ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("magic-exec-thread-%d").build();
    /**
     * Thirty core threads with a queue of 65536 tasks; because the queue is bounded, threads
     * beyond 30 (up to 100) start only once it is full, and further submissions are rejected with
     * an exception that execute turns into a ServiceException.
     */
    ExecutorService pool
            = new ThreadPoolExecutor(30, 100,
            600L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(65536), namedThreadFactory);

    @PreDestroy
    public void shutdownPool() {
        pool.shutdown();
    }

    @Override
    public Object execute(ExecutionContext executionContext) {
        String apiPath = executionContext.getApi().getApiPath();
        List<Map<String, Object>> groups = executionContext.getRequestInfo().getGroups();
        Map<String, Object> params = executionContext.getRequestInfo().getParams();
        // Null or empty params become a fresh HashMap, so cloning and putAll below have a map to
        // work on.
        if (CollUtil.isEmpty(params)) {
            params = new HashMap<>();
        }
        try {
            if (CollUtil.isNotEmpty(groups)) {
                ArrayList<Future<Object>> futures = new ArrayList<>();
                for (int i = 0; i < groups.size(); i++) {
                    int finalI = i;
                    // Each task gets its own clone, so one group's keys go into that task's map
                    // and not into the shared params or another group's map.
                    Map<String, Object> finalParams = ObjectUtil.clone(params);
                    FutureTask<Object> futureTask = new FutureTask<>(() -> {
                        Map<String, Object> group = groups.get(finalI);
                        // Group entries are put last and replace params with the same key.
                        finalParams.putAll(group);
                        System.out.println(finalParams);
                        Object data = magicAPIService.execute("POST", apiPath, finalParams);
                        // Only map results are tagged with "__group__" holding the group's index
                        // (the third group gets 2); other results pass through untagged.
                        if (data instanceof LinkedHashMap) {
                            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(data);
                            jsonObject.put("__group__", finalI);
                            return jsonObject;
                        }
                        return data;
                    });
                    pool.execute(futureTask);
                    futures.add(futureTask);
                }
                List<Object> list = new ArrayList<>();
                // Spins over the futures until all are done; results therefore appear in the order
                // the polling finds them finished, not group order, which is why map results carry
                // their group index.
                while (futures.size() > 0) {
                    Iterator<Future<Object>> iterator = futures.iterator();
                    while (iterator.hasNext()) {
                        Future<Object> future = iterator.next();
                        if (future.isDone()) {
                            // Null results are dropped, so the list can be shorter than the group
                            // list; a task that threw makes get throw and aborts the whole call.
                            if (null != future.get()) {
                                list.add(future.get());
                            }
                            iterator.remove();
                        }
                    }
                }
                return list;
            }

            return magicAPIService.execute("POST", apiPath, params);
        } catch (Exception e) {
            log.error("执行失败", e);
            // Any failure, including a task's exception or a rejected submission, surfaces as
            // MAGIC_API_EXEC_ERROR with the original message.
            throw new ServiceException(ResultCode.MAGIC_API_EXEC_ERROR, e.getMessage());
        }
    }
}

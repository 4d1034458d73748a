/*
 * Runs one API query from start to finish. It resolves the API definition, wraps it with the
 * request in an ExecutionContext, and passes that context through every registered handler in list
 * order. It then hands the context to an engine chosen by the API's type. Non-test results for
 * APIs with caching enabled go through a per-API JetCache cache. Handlers are registered only when
 * the application-ready event fires, so a doQuery call made earlier finds an empty list and throws
 * ServiceException.
 */
package com.jd.jr.udsapi.api.chain;

import cn.hutool.core.util.StrUtil;

import com.alicp.jetcache.Cache;
import com.alicp.jetcache.CacheManager;
import com.alicp.jetcache.template.QuickConfig;
import com.jd.jr.udsapi.api.ApiService;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.chain.hander.AuthenticationHandler;
import com.jd.jr.udsapi.api.chain.hander.NewParameterCheckHandler;
import com.jd.jr.udsapi.api.chain.hander.ParameterConvertHandler;
import com.jd.jr.udsapi.api.chain.hander.SentinelHandler;
import com.jd.jr.udsapi.api.engines.ApiExecuteEngine;
import com.jd.jr.udsapi.api.engines.ExecuteEngineFactory;
import com.jd.jr.udsapi.cache.ResourceCache;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jd.jr.udsapi.utils.SpringContextHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.utils.JsonUtils;
import org.ssssssss.magicapi.utils.MD5Utils;

@Slf4j
@Component
@Data
public class ApiExecuteChain implements ApplicationListener<ApplicationReadyEvent> {

    /**
     * Filled by registryHandler in registration order. doQuery runs the handlers in that order and
     * refuses to run while the list is null or empty.
     */
    private List<ExecuteChainHandler> handlerList;

    @Autowired
    private ResourceCache<ApiDto> API_CACHE;

    private ApiService apiService;

    @Resource
    private ExecuteEngineFactory executeEngineFactory;

    @Autowired
    private CacheManager cacheManager;


    /**
     * testFlag makes the API come from the SQL in the request and always bypasses the cache.
     * refreshCacheFlag is only stored on the context, where AuthenticationHandler reads it.
     */
    public Object doQuery(UdsDbRequestInfo requestInfo, Boolean testFlag, Boolean needOptimizerFlag, Boolean refreshCacheFlag) {

        if (CollectionUtils.isEmpty(getHandlerList())) {
            throw new ServiceException(ResultCode.ERROR);
        }

        // Resolved before the handlers run, because each handler reads the API definition from the
        // context.
        ApiDto apiInfo = getApi(requestInfo, testFlag, needOptimizerFlag);

        ExecutionContext executionContext = new ExecutionContext(requestInfo, apiInfo, testFlag);

        executionContext.setRefreshCacheFlag(refreshCacheFlag);

        //执行前置处理器
        for (ExecuteChainHandler executeChainHandler : getHandlerList()) {
            executeChainHandler.handler(executionContext);
        }

        // Test runs never read or write the cache, so every test call executes the SQL.
        if (testFlag) {
            return executeApi(executionContext);
        }

        if (!apiInfo.isEnableCache()) {
            log.info("api:[{}]未启用缓存！", apiInfo.getApiName());
            return executeApi(executionContext);
        }

        //缓存Key
        Map<String, Object> params = executionContext.getRequestInfo().getParams();
        // These params are read after the handlers, so the key reflects the map
        // ParameterConvertHandler rebuilt, including defaults and function outputs. The key is "_"
        // plus the modified time in millis, "_", then the MD5 of the params JSON. For example,
        // modified time 1000 and params {"id":1} give "_1000_" followed by that MD5. Editing the
        // API changes the modified time, so older entries stop matching.
        String parameterString = JsonUtils.toJsonString(params);
        //修改时间:md5(参数字符串)
        String cacheKey = String.format("_%s_%s", apiInfo.getModifiedDate().getTime(), MD5Utils.encrypt(parameterString));
        //Key 空间:apiName
        QuickConfig cacheConfig = QuickConfig.newBuilder(apiInfo.getApiName())
                .expire(Duration.ofSeconds(apiInfo.getCacheTime())).syncLocal(true)
                .build();

        // One cache per API name, expiring entries after the API's cacheTime seconds.
        // getOrCreateCache returns the same named cache on later calls.
        Cache<Object, Object> cacheInstance = cacheManager.getOrCreateCache(cacheConfig);
        Object apiCacheValue = null;
        // Locks on the interned key string, so concurrent identical requests in this JVM wait
        // while the first one executes and fills the cache. Requests with different keys do not
        // block each other.
        synchronized (cacheKey.intern()) {
            apiCacheValue = cacheInstance.get(cacheKey);
            if (apiCacheValue == null) {
                Object apiExecutedValue = executeApi(executionContext);
                cacheInstance.put(cacheKey, apiExecutedValue);
                apiCacheValue = apiExecutedValue;
            }
        }

        return apiCacheValue;
    }


    /**
     * 获取API信息
     *
     * @param requestInfo      请求信息
     * @param testFlag         测试标识
     * @param needOptimizerFlag 优化器标识
     * @return ApiDto API信息
     */
    private ApiDto getApi(UdsDbRequestInfo requestInfo, Boolean testFlag, Boolean needOptimizerFlag) {
        // On the test path the definition is built from the request itself and always has type
        // UDS_API.
        ApiDto apiInfo = new ApiDto();

        if (testFlag) {
            // Non-breaking spaces in the submitted SQL are turned into ordinary spaces before
            // execution.
            apiInfo.setLogicSql(requestInfo.getApiLogicSql().replaceAll("\u00A0"," "));
            apiInfo.setApiType(ApiTypeEnum.UDS_API.getCode());
            apiInfo.setDataSourceKey(requestInfo.getDataSourceKey());
            apiInfo.setNeedOptimizer(needOptimizerFlag);
        } else {
            // Looked up by API name plus data source key. A miss leaves apiInfo null, which is
            // rejected below.
            apiInfo = API_CACHE.getResource(API_CACHE.getCacheKey(new ApiDto(requestInfo.getApiName(), requestInfo.getDataSourceKey())));
        }

        // Only the cache lookup can leave this null, since the test path always holds a new
        // object.
        if (apiInfo == null) {
            log.error("api不存在！api名称:[{}]", requestInfo.getApiName());
            throw new ServiceException(ResultCode.PARAMS_ERROR, StrUtil.format("api不存在！api名称:[{}]", requestInfo.getApiName()));
        }
        return apiInfo;
    }


    private Object executeApi(ExecutionContext executionContext) {
        ApiDto apiInfo = executionContext.getApi();
        String apiType = apiInfo.getApiType();
        // The engine is chosen purely by the API type string. An unknown type yields null and is
        // reported as API_NOT_FOUND_EXECUTE_ENGINE.
        ApiExecuteEngine apiExecuteEngine = executeEngineFactory.getQueryEngine(apiType);
        if (apiExecuteEngine == null) {
            log.error("未找到查询引擎，api类型:[{}]", apiType);
            throw new ServiceException(ResultCode.API_NOT_FOUND_EXECUTE_ENGINE, StrUtil.format("apiName:{},引擎类型:{}", apiInfo.getApiName(), apiType));
        }
        log.debug("执行查询操作,查询参数有：[{}]", JsonUtil.serializeObjectToJson(executionContext));

        return apiExecuteEngine.execute(executionContext);
    }

    /**
     * Fetches the handler bean from the Spring context by class and appends it, creating the list
     * on first use. Registering the same class twice makes it run twice.
     */
    public void registryHandler(Class<? extends ExecuteChainHandler> handlerClass) {
        if (handlerList == null) {
            handlerList = new ArrayList<>();
        }
        ExecuteChainHandler bean = SpringContextHolder.getBean(handlerClass);
        handlerList.add(bean);
        log.info("Api查询处理器注册成功:[{}]", handlerClass.getSimpleName());
    }

    /**
     * Fixes the chain order: authentication first, then SentinelHandler, then parameter checking,
     * then conversion. Conversion must come last because it replaces the params with only the
     * declared ones.
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        registryHandler(AuthenticationHandler.class);
        registryHandler(SentinelHandler.class);
        registryHandler(NewParameterCheckHandler.class);
        registryHandler(ParameterConvertHandler.class);
    }
}

/*
 * Rejects a query unless the calling app is granted it. The app is identified by an app-key header
 * and its grants are looked up through AuthAppDbService. The check runs only when the auth.app
 * property is true, and it is skipped for test and cache-refresh calls. Grants are string keys in
 * the app's resource map, one for the API and one for its data source.
 */
package com.jd.jr.udsapi.api.chain.hander;

import cn.hutool.core.util.StrUtil;

import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.chain.ExecuteChainHandler;
import com.jd.jr.udsapi.auth.enums.SecurityEnum;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.resposity.service.AuthAppDbService;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AuthenticationHandler implements ExecuteChainHandler {

    @Autowired
    private AuthAppDbService appDbService;

    /**
     * Read from the auth.app property. When false, every request passes this step.
     */
    @Value("${auth.app}")
    private boolean appAuthFlag;

    @Override
    public void handler(ExecutionContext executionContext) {

        if (!appAuthFlag) {
            //不需要认证
            return;
        }

        // Both flags are set by ApiExecuteChain.doQuery before the chain runs.
        if (executionContext.getTestFlag() || executionContext.getRefreshCacheFlag()) {
            //测试和刷新缓存操作不需要认证
            return;
        }

        // Needs an HTTP request bound to the current thread. Outside one, getRequestAttributes
        // returns null.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String appKey = request.getHeader(SecurityEnum.APP_KEY.getValue());
        if (StrUtil.isEmpty(appKey)) {
            throw new ServiceException(ResultCode.APP_NOT_AUTH);
        }

        // A null map means the app key is unknown, and the code falls through to the rejection at
        // the end.
        Map<String, String> value = appDbService.getAppResource(appKey);
        if (value != null) {
            //检查动态api
            String apiKey = StrUtil.format("{}_{}", executionContext.getApi().getApiId(), "API");
            String dataKey = StrUtil.format("{}_{}", executionContext.getApi().getDataSourceKey(), "DATASOURCE");

            if (ApiTypeEnum.MAGIC_API.getCode().equals(executionContext.getApi().getDataSourceKey()) && value.containsKey(apiKey)) {
                return;
            } else if (value.containsKey(apiKey) && value.containsKey(dataKey)) {
                return;
            }
        }

        // Reached for an unknown app or when the required grant keys are absent.
        throw new ServiceException(ResultCode.APP_NOT_AUTH);
    }
}

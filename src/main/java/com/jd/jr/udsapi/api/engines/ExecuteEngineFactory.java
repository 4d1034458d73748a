/*
 * Resolves an ApiExecuteEngine by type string, looking it up under ApiExecuteEngine.ROUTE_KEY so
 * that a type such as "SQL" or "WEB_IDE" picks the implementation whose @Action keyValue matches.
 */
package com.jd.jr.udsapi.api.engines;

import com.jdjr.haiyi.route.AbstractSpringBootFactory;
import com.jdjr.haiyi.route.ActionModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 引擎工厂
 */
@Component
public class ExecuteEngineFactory extends AbstractSpringBootFactory<ApiExecuteEngine> {

    public ApiExecuteEngine getQueryEngine(String type) {
        // A null or empty type skips the lookup entirely, so callers must handle a null engine.
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        try {
            return this.getAction(new ActionModel(ApiExecuteEngine.ROUTE_KEY, type));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the lookup throws; the exception is only printed, and the caller gets null
        // rather than an error.
        return null;
    }

}

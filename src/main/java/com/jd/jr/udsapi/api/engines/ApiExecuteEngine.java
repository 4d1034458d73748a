/*
 * Contract for engines that run one API call from its ExecutionContext, grouped for lookup under
 * ROUTE_KEY.
 */
package com.jd.jr.udsapi.api.engines;

import com.jd.jr.udsapi.api.ExecutionContext;

/**
 * api执行引擎接口
 *
 */
@FunctionalInterface
public interface ApiExecuteEngine {

    String ROUTE_KEY = "QueryEngine";

    Object execute(ExecutionContext executionContext);

}

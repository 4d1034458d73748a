/*
 * Contract for executing an API request's SQL, with implementations registered and looked up under
 * Route_Key.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import com.jd.jr.udsapi.api.ExecutionContext;

public interface SqlExecutor {

    String Route_Key = "SqlExecutor";


    /**
     * 执行sql
     */
    Object executor(ExecutionContext executionContext);

}

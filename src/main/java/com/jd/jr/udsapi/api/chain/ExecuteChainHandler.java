/*
 * One step run on each query's context before execution. The steps here reject a request by
 * throwing.
 */
package com.jd.jr.udsapi.api.chain;

import com.jd.jr.udsapi.api.ExecutionContext;

@FunctionalInterface
public interface ExecuteChainHandler {

    void handler(ExecutionContext executionContext);
}

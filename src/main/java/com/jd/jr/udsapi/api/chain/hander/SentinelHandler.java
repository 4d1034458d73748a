/*
 * Chain step with an empty body; it leaves the context unchanged, yet runs second in every chain.
 */
package com.jd.jr.udsapi.api.chain.hander;

import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.chain.ExecuteChainHandler;

import org.springframework.stereotype.Component;

@Component
public class SentinelHandler implements ExecuteChainHandler {
    @Override
    public void handler(ExecutionContext executionContext) {

    }
}

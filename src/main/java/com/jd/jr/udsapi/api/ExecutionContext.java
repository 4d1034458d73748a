/*
 * Holds the state for one API execution: the API definition, the caller's request, test and
 * cache-refresh flags, and a mutable map of user parameters that starts empty.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import lombok.Data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Data
public class ExecutionContext implements Serializable {
    /**
     * 执行协议
     */
    private ApiDto api;

    /**
     * 请求参数
     **/
    private UdsDbRequestInfo requestInfo;
    /**
     * 测试标识
     */
    Boolean testFlag;
    /**
     * 刷新缓存标识
     */
    Boolean refreshCacheFlag;

    /**
     * 用户传的参数
     */
    private Map<String, Object> params = new HashMap<>();

    public ExecutionContext() {
    }

    /**
     * Leaves refreshCacheFlag null and params as its empty map, so callers set them afterwards
     * through the Lombok setters.
     */
    public ExecutionContext(final UdsDbRequestInfo requestInfo, final ApiDto api, final Boolean testFlag) {
        this.api = api;
        this.requestInfo = requestInfo;
        this.testFlag = testFlag;
    }


}

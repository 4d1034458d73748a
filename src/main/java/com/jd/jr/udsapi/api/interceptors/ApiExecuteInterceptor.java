/*
 * Hooks run before and after a request described by UdsDbRequestInfo is executed, each answering
 * with a boolean.
 */
package com.jd.jr.udsapi.api.interceptors;

import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;

public interface ApiExecuteInterceptor {

    boolean beforeExecute(UdsDbRequestInfo requestInfo);

    boolean afterExecute(UdsDbRequestInfo requestInfo);


}

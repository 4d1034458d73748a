/*
 * Wraps every magic-api response in the project's ResultMessage. It copies code, message and data
 * unchanged and sets the success flag from the code.
 */
package com.jd.jr.udsapi.datasource.config;

import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.vo.ResultMessage;

import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.context.RequestEntity;
import org.ssssssss.magicapi.core.interceptor.ResultProvider;

/**
 * Description: magic-api响应结构配置
 */
@Component
public class MagicApiResponseConfig implements ResultProvider {
    @Override
    public Object buildResult(RequestEntity requestEntity, int code, String message, Object data) {
        ResultMessage result = new ResultMessage();
        result.setCode(code);
        // success is TRUE only when the given code equals ResultCode.SUCCESS's code; every other
        // code gives FALSE.
        result.setSuccess(ResultCode.SUCCESS.code().equals(code) ? Boolean.TRUE : Boolean.FALSE);
        result.setMessage(message);
        result.setData(data);
        return result;
    }
}

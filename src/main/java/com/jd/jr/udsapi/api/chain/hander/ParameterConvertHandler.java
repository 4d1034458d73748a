/*
 * Rebuilds the request params so they hold only the declared parameters. Each missing value is
 * filled from its default, and the parameter's Magic-API function is applied when one is set. The
 * new map is written to both the request info and the context. Because this is the last registered
 * step, the engine and the cache key in ApiExecuteChain see this map.
 */
package com.jd.jr.udsapi.api.chain.hander;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.chain.ExecuteChainHandler;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.InputArgs;
import com.jd.jr.udsapi.dto.RequestBodyDefinition;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.service.MagicAPIService;

@Component
public class ParameterConvertHandler implements ExecuteChainHandler {

    private static final Logger log = LoggerFactory.getLogger(ParameterConvertHandler.class);

    @Autowired
    MagicAPIService magicAPIService;


    @Override
    public void handler(ExecutionContext executionContext) {

        ApiDto api = executionContext.getApi();
        UdsDbRequestInfo requestInfo = executionContext.getRequestInfo();

        // With no definitions the loop adds nothing and the params become an empty map. For
        // example, request {a:1, b:2} with only a declared becomes {a:1}.
        List<RequestBodyDefinition> inputArray = new ArrayList<>();
        // Test mode takes the definitions from the request, as NewParameterCheckHandler does.
        if (executionContext.getTestFlag()) {
            inputArray = requestInfo.getInputArgs().getParameters();
        } else if (StrUtil.isNotEmpty(api.getInputArgs())) {
            String inputArgsString = api.getInputArgs();
            InputArgs inputArgs = JSONObject.toJavaObject(JSONObject.parseObject(inputArgsString), InputArgs.class);
            inputArray = inputArgs.getParameters();
        }
        Map<String, Object> requestParams = requestInfo.getParams();

        Map<String, Object> inputMap = new HashMap<>();

        //缺省值设置
        for (RequestBodyDefinition input : inputArray) {
            String fun = input.getFun();
            String key = input.getName();
            Object object = requestParams.get(key);
            // Null values fall back to the definition's default, which may itself be null.
            if (object == null) {
                object = input.getDefaultValue();
            }

            // The function receives the value under "input", and its result replaces the value
            // even when it is null. Failures become MAGIC_FUN_EXEC_ERROR.
            if (StrUtil.isNotEmpty(fun)) {
                Map<String, Object> params = new HashMap<>();
                params.put("input", object);
                try {
                    object = magicAPIService.invoke(input.getFun(), params);
                } catch (Exception e) {
                    throw new ServiceException(ResultCode.MAGIC_FUN_EXEC_ERROR, e.getMessage());
                }
            }
            inputMap.put(input.getName(), object);
        }
        // Both copies are replaced so that later readers of either object see the same converted
        // map.
        requestInfo.setParams(inputMap);
        executionContext.setParams(inputMap);
    }

}

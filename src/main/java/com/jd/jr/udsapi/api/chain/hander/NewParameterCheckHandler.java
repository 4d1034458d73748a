/*
 * Validates incoming params against the API's declared parameter definitions for every type except
 * MAGIC_API. In test mode the definitions come from the request, otherwise from the API's
 * inputArgs JSON. Each definition is checked in a fixed order: required, data type, regular
 * expression, then an optional Magic-API validation function. The first failure throws, using the
 * definition's error text if set or else a message built from the parameter name. Defaults are
 * used only for checking here; ParameterConvertHandler is what writes them into the params.
 */
package com.jd.jr.udsapi.api.chain.hander;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSONObject;
import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.chain.ExecuteChainHandler;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.InputArgs;
import com.jd.jr.udsapi.dto.RequestBodyDefinition;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.model.DataType;
import org.ssssssss.magicapi.core.service.MagicAPIService;

@Component
public class NewParameterCheckHandler implements ExecuteChainHandler {

    private static final Logger log = LoggerFactory.getLogger(NewParameterCheckHandler.class);

    @Autowired
    MagicAPIService magicAPIService;

    @Override
    public void handler(ExecutionContext executionContext) {
        // MAGIC_API queries skip all parameter validation.
        if (ApiTypeEnum.MAGIC_API.getCode().equals(executionContext.getApi().getApiType())) return;

        UdsDbRequestInfo requestInfo = executionContext.getRequestInfo();

        if (StringUtils.isEmpty(requestInfo.getApiName())) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "api名称不允许为空");
        }

        // Lookups below need a non-null map, so a missing map becomes an empty one.
        if (requestInfo.getParams() == null) {
            requestInfo.setParams(new HashMap<>());
        }

        ApiDto api = executionContext.getApi();
        List<RequestBodyDefinition> argList;

        // In test mode the definitions come from the request body, and an empty list means there
        // is nothing to check.
        if (executionContext.getTestFlag()) {
            argList = executionContext.getRequestInfo().getInputArgs().getParameters();
           if(CollUtil.isEmpty(argList)){
               return;
           }
        } else {
            String inputArgsString = api.getInputArgs();
            if (StringUtils.isEmpty(inputArgsString)) {
                return;
            }
            // The stored inputArgs string is parsed as JSON into InputArgs to get the definition
            // list.
            JSONObject jsonObject = JSONObject.parseObject(inputArgsString);
            InputArgs inputArgs = JSONObject.toJavaObject(jsonObject, InputArgs.class);
            argList = inputArgs.getParameters();
        }

        //校验参数
        Map<String, Object> params = requestInfo.getParams();
        // DataType.valueOf throws IllegalArgumentException for a name outside the enum, and that
        // exception is not caught here.
        for (RequestBodyDefinition x : argList) {
            //转换为Magic-API对应的类型
            DataType dataType = DataType.valueOf(x.getDataType());
            //获取传入的对应的参数值
            Object tempValue = params.get(x.getName());
            // Only null counts as missing, so an empty string is kept and checked as a present
            // value.
            Object value = Objects.nonNull(tempValue) ? tempValue : x.getDefaultValue();
            //检查是否必填
            if (x.getRequired() && Objects.isNull(value)) {
                // The definition's own error text wins; otherwise the message is the parameter
                // name plus a fixed suffix.
                throw new ServiceException(ResultCode.PARAMS_ERROR, Objects.nonNull(x.getError())?x.getError():x.getName() + "参数必填不能为空");
            }

            //字段存在才做如下校验
            if (Objects.nonNull(value)) {
                //检查数据类型
                boolean flag = validateDataType(dataType, value);
                // See validateDataType for which values pass each type.
                if (!flag) throw new ServiceException(ResultCode.PARAMS_ERROR, Objects.nonNull(x.getError())?x.getError():x.getName() + "参数格式不正确");

                //检查正则表达式
                String expression = x.getExpression();
                // ReUtil.isMatch must match the whole string. For example, the expression \d+
                // against "12a" fails.
                if (StringUtils.isNotEmpty(expression) && !ReUtil.isMatch(expression, value.toString())) {
                    throw new ServiceException(ResultCode.PARAMS_ERROR, Objects.nonNull(x.getError())?x.getError():x.getName() + "参数格式不正确");
                }

                //调用自定义方法校验传入的参数
                String validateFun = x.getValidateFun();
                if (StringUtils.isNotEmpty(validateFun)) {
                    Map<String, Object> validateParams = new HashMap<>();
                    validateParams.put("input", value);
                    Boolean validateFunFlag = false;
                    try {
                        // The function receives the value under the key "input" and its result is
                        // cast to Boolean. Any exception it throws becomes MAGIC_API_EXEC_ERROR.
                        validateFunFlag = (Boolean) magicAPIService.invoke(validateFun, validateParams);
                    } catch (Exception e) {
                        log.error("参数校验失败");
                        throw new ServiceException(ResultCode.MAGIC_API_EXEC_ERROR, e.getMessage());
                    }
                    if (!validateFunFlag)
                        throw new ServiceException(ResultCode.PARAMS_ERROR, Objects.nonNull(x.getError())?x.getError():x.getName() + "参数校验失败");
                }
            }
        }
    }

    /**
     * 检查数据类型
     *
     * @param dataType 数据类型
     * @param value    参数值
     * @return 参数值是否符合数据类型
     */
    public boolean validateDataType(DataType dataType, Object value) {
        // Tries to parse the value as the declared type and reports false on any exception. Types
        // with no branch here, such as String, always pass. For Integer, "12" passes and "12.5"
        // fails. For Long, an Integer 12 is not a Long but its text "12" parses, so it passes. For
        // Date the value is cast to String, so a non-String value throws ClassCastException and
        // fails.
        try {
            if (DataType.Date.equals(dataType)) {
                DateUtil.parse((String) value);
            } else if (DataType.Double.equals(dataType)) {
                if (value instanceof Double) {
                    return true;
                } else {
                    Double.parseDouble(value.toString());
                }
            } else if (DataType.Integer.equals(dataType)) {
                if (value instanceof Integer) {
                    return true;
                } else {
                    Integer.parseInt(value.toString());
                }
            } else if (DataType.Boolean.equals(dataType)) {
                if (value instanceof Boolean) {
                    return true;
                }
                // Case-sensitive, so only "true" or "false" pass; "TRUE" fails.
                return CharSequenceUtil.equalsAny(value.toString(), String.valueOf(true), String.valueOf(false));
            } else if (DataType.Long.equals(dataType)) {
                if (value instanceof Long) {
                    return true;
                } else {
                    Long.parseLong(value.toString());
                }
            }
        } catch (Exception e) {
            log.error("参数校验失败：{}", e.getMessage());
            return Boolean.FALSE;
        }
        return true;
    }
}
